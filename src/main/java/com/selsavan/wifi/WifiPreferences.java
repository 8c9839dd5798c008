/*
 * Stores the auto-connect switch as a boolean in an app-private shared preferences file, and reads
 * it back as true until it is first set.
 */
package com.selsavan.wifi;

import android.content.Context;
import android.content.SharedPreferences;

public class WifiPreferences {
	
	/**
	 * Both helpers open the same preferences file by name, so a value written by SetPrefGeneric is
	 * read back here.
	 */
	private static boolean GetPrefGeneric(Context context, String pref, boolean defaultvalue) {
        SharedPreferences settings = context.getSharedPreferences("selsavan_pref", Context.MODE_PRIVATE);
        return settings.getBoolean(pref, defaultvalue);
    }
	
	/**
	 * commit() writes the change synchronously before returning.
	 */
	private static void SetPrefGeneric(Context context, String pref, boolean value) {
        SharedPreferences settings = context.getSharedPreferences("selsavan_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(pref, value);

        // Commit the edits!
        editor.commit();
    }
	
	public static boolean GetAutoConnect(Context context) {
        return GetPrefGeneric(context, "autoconnect", true);
    }
	
	public static void SetAutoConnect(Context context, boolean value) {
		SetPrefGeneric(context, "autoconnect", value);
    }
}
