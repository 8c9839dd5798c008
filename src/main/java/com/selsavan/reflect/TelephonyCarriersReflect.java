/*
 * Exposes the column names and content URI of the APN table in the Telephony Carriers provider by
 * reflection on its nested Carriers class. Each accessor repeats the class and field lookup on
 * every call, so nothing is cached.
 */
package com.selsavan.reflect;

import android.net.Uri;

import com.selsavan.app.Log;

import java.lang.reflect.Field;

public class TelephonyCarriersReflect {
	public static final String TAG = "ATTAPNWidget";
	
	/**
	 * The dollar sign is the binary-name form that Class.forName needs for a nested class.
	 */
	private static String TelephonyCarriersName = "android.provider.Telephony$Carriers";

	/**
	 * Returns the named public static String field. When the class, field or cast fails, it logs
	 * the exception and returns an empty string.
	 */
	private static String GetField(String field) {
		String retField = "";
		try {
			Class<?> clazz = Class.forName(TelephonyCarriersName);
			Field fieldObj = clazz.getField(field);
			
			retField = (String) fieldObj.get(null);
			
			
		} catch (Exception ex) {
			Log.d(TAG, "Exception Telephony.Carriers."+field+" : " + ex.toString());
		}
		return retField;
	}
	
	/**
	 * Does the same lookup for the Uri-typed CONTENT_URI, but a failure yields null, so callers
	 * must check before querying.
	 */
	public static Uri CONTENT_URI() {
		try {
			Class<?> clazz = Class.forName(TelephonyCarriersName);
			Field fieldObj = clazz.getField("CONTENT_URI");
			
			return (Uri)fieldObj.get(null);
			
			
		} catch (Exception ex) {
			Log.d(TAG, "Exception Telephony.Carriers.CONTENT_URI : "+ ex.toString());
		}
		return null;
	}
	
	public static String NUMERIC() {
		return GetField("NUMERIC");
	}
	
	public static String MCC() {
		return GetField("MCC");
	}
	
	public static String MMSC() {
		return GetField("MMSC");
	}
	
	public static String MNC() {
		return GetField("MNC");
	}
	
	public static String NAME() {
		return GetField("NAME");
	}
	
	public static String APN() {
		return GetField("APN");
	}
	
	public static String USER() {
		return GetField("USER");
	}
	
	public static String SERVER() {
		return GetField("SERVER");
	}
	
	public static String PASSWORD() {
		return GetField("PASSWORD");
	}
	
	public static String PROXY() {
		return GetField("PROXY");
	}
	
	public static String PORT() {
		return GetField("PORT");
	}
	
	public static String MMSPROXY() {
		return GetField("MMSPROXY");
	}
	
	public static String MMSPORT() {
		return GetField("MMSPORT");
	}

	public static String TYPE() {
		return GetField("TYPE");
	}
	public static String AUTH_TYPE() {
		return GetField("AUTH_TYPE");
	}
}
