/*
 * Fetches broadcast action names from the hidden TelephonyIntents class by reflection.
 */
package com.selsavan.reflect;

import com.selsavan.app.Log;

import java.lang.reflect.Field;

public class TelephonyIntentsReflect {
	public static final String TAG = "ATTAPNWidget";
	
	private static String TelephonyIntentsName = "com.android.internal.telephony.TelephonyIntents";

	/**
	 * Returns the named static String field. On any failure it logs the exception and returns an
	 * empty string instead of throwing.
	 */
	private static String GetField(String field) {
		String retField = "";
		try {
			Class<?> clazz = Class.forName(TelephonyIntentsName);
			Field fieldObj = clazz.getField(field);
			
			retField = (String) fieldObj.get(null);
			
			
		} catch (Exception ex) {
			Log.d(TAG, "Exception TelephonyIntents."+field+" : " + ex.toString());

		}
		return retField;
	}

	/**
	 * The action names come from the platform class at run time, so their values follow the
	 * device's own build.
	 */
	public static String ACTION_DATA_CONNECTION_FAILED(){
		return GetField("ACTION_DATA_CONNECTION_FAILED");
	}

	public static String ACTION_ANY_DATA_CONNECTION_STATE_CHANGED() {
		return GetField("ACTION_ANY_DATA_CONNECTION_STATE_CHANGED");
	}
	
	public static String ACTION_SERVICE_STATE_CHANGED() {
		return GetField("ACTION_SERVICE_STATE_CHANGED");
	}
	public static String ACTION_SIM_STATE_CHANGED() {
		return GetField("ACTION_SIM_STATE_CHANGED");
	}
}
