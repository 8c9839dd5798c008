/*
 * Reads string constants of the hidden telephony PhoneConstants class by reflection, so they can
 * be used without compiling against that class.
 */
package com.selsavan.reflect;

import com.selsavan.app.Log;

import java.lang.reflect.Field;

public class PhoneConstantsReflect {
	public static final String TAG = "ATTAPNWidget";
	
	private static String PhoneName = "com.android.internal.telephony.PhoneConstants";

	/**
	 * Looks up a public static String field by name. If the class, field or cast fails, it logs
	 * the exception and returns an empty string.
	 */
	private static String GetField(String field) {
		String retField = "";
		try {
			Class<?> clazz = Class.forName(PhoneName);
			Field fieldObj = clazz.getField(field);
			
			retField = (String) fieldObj.get(null);
			
			
		} catch (Exception ex) {
			Log.d(TAG, "Exception "+PhoneName+"."+field+" : " + ex.toString());

		}
		return retField;
	}

	public static String STATE_KEY(){
		return GetField("STATE_KEY");
	}

	public static String DATA_APN_KEY() {
		return GetField("DATA_APN_KEY");
	}

	public static String DATA_APN_TYPE_KEY() {
		return GetField("DATA_APN_TYPE_KEY");
	}

}
