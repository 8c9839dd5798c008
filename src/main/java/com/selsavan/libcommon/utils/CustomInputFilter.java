package com.selsavan.libcommon.utils;

import android.text.InputFilter;
import android.text.Spanned;

public class CustomInputFilter {

    public static class AlphaNumericInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Only keep characters that are alphanumeric, '-', '_' or space
            boolean bRemovedChars = false;
            StringBuilder builder = new StringBuilder();
            for (int i = start; i < end; i++) {
                char ch = source.charAt(i);

                if ((Character.isLetterOrDigit(ch) == true) || (ch == '-') || (ch == '_') || (ch == ' ')) {
                    builder.append(ch);
                } else {
                    bRemovedChars = true;
                }
            }

            // If all characters are accepted then return null, otherwise return the new characters
            if (bRemovedChars == true) {
                return builder.toString();
            } else {
                return null;
            }
        }
    }
}
