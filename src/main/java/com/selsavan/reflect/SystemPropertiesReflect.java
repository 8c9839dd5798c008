/*
 * Reads a system property through the hidden SystemProperties.get(String, String) by reflection.
 */
package com.selsavan.reflect;

import com.selsavan.app.Log;

import java.lang.reflect.Method;

public class SystemPropertiesReflect {
	public static final String TAG = "ATTAPNWidget";
	
	private static String systemPropertiesName = "android.os.SystemProperties";
	
	/**
	 * defaultValue comes back when the property is unset. When the reflective call itself fails,
	 * the result is null instead.
	 */
	public static String get(String name, String defaultValue)
	{
		try
		{
			Class<?> serviceMgr = Class.forName(systemPropertiesName);
			Method method = serviceMgr.getMethod("get", String.class, String.class);
            return (String)method.invoke(null, name, defaultValue);
        }
		catch(Exception ex)
		{
			Log.d(TAG, "Exception ServicePropertiesReflect.get"+ex.toString());
			return null;
		}
	}
	
}
