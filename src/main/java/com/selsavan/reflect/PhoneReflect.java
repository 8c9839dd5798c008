/*
 * Maps data connection state names to small integers and reads string keys of the hidden Phone
 * class by reflection.
 */
package com.selsavan.reflect;

import java.lang.reflect.Field;

public class PhoneReflect {
	public static final String TAG = "ATTAPNWidget";
	
	private static String PhoneName = "com.android.internal.telephony.Phone";
	
	/**
	 * Takes any enum by its constant name, so a state enum whose type is not on the compile path
	 * can be passed as a raw Enum.
	 */
	public static int convertFromStateToInt(Enum EnumObj)
	{
		String state = EnumObj.name();
		return convertFromStateStrToInt(state);
	}

	// Maps a data state name to 0 (disconnected/unknown), 1 (connecting), 2 (connected) or 3 (suspended)
	public static int convertFromStateStrToInt(String state)
	{
		// Names other than the four matched ones, such as UNKNOWN, keep this default 0, which is
		// the same value as DISCONNECTED. Matching ignores case, so "connected" gives 2.
		int int_state = 0;

		if (state.equalsIgnoreCase("CONNECTED"))
		{
			int_state = 2;
		}
		else if (state.equalsIgnoreCase("DISCONNECTED"))
		{
			int_state = 0;
		}
		else if (state.equalsIgnoreCase("CONNECTING"))
		{
			int_state = 1;
		}
		else if (state.equalsIgnoreCase("SUSPENDED"))
		{
			int_state = 3;
		}	
			
		return int_state;
	}

	/**
	 * Failures here are not logged; any exception leaves the empty-string default.
	 */
	private static String GetField(String field) {
		String retField = "";
		try {
			Class<?> clazz = Class.forName(PhoneName);
			Field fieldObj = clazz.getField(field);
			
			retField = (String) fieldObj.get(null);
			
			
		} catch (Exception ex) {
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
	
	public static String FAILURE_REASON_KEY() {
		return GetField("FAILURE_REASON_KEY");
	}
}
