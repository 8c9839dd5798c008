/*
 * Decodes text written as four-hex-digit code point groups; a length not divisible by four makes
 * substring throw.
 */
package com.selsavan.libcommon.utils;

public class StringHelper {

    public static String HexaStringToString(String s) {
        StringBuilder output = new StringBuilder();

        for (int i = 0; i < s.length(); i += 4) {
            String str = s.substring(i, i + 4);
            output.append(Character.toChars(Integer.parseInt(str, 16)));
        }

        return output.toString();
    }
}
