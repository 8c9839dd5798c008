/*
 * Reads the PROPERTY_ICC_OPERATOR_NUMERIC key from the hidden TelephonyProperties class by
 * reflection. The result is a property key, not its value, and can be passed to
 * SystemPropertiesReflect.get.
 */
package com.selsavan.reflect;

import com.selsavan.app.Log;

import java.lang.reflect.Field;

public class TelephonyPropertiesReflect {
	public static final String TAG = "ATTAPNWidget";
	
	private static String TelephonyPropertiesName = "com.android.internal.telephony.TelephonyProperties";

	/**
	 * Gives an empty string on any failure, after a debug log.
	 */
	private static String GetField(String field) {
		String retField = "";
		try {
			Class<?> clazz = Class.forName(TelephonyPropertiesName);
			Field fieldObj = clazz.getField(field);
			
			retField = (String) fieldObj.get(null);
			
			
		} catch (Exception ex) {
			Log.d(TAG, "Exception "+TelephonyPropertiesName+"."+field+" : " + ex.toString());
		}
		return retField;
	}
	public static String PROPERTY_ICC_OPERATOR_NUMERIC(){
		return GetField("PROPERTY_ICC_OPERATOR_NUMERIC");
	}
}
