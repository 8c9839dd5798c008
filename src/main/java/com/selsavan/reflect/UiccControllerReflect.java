/*
 * Obtains the instance of the hidden UiccController class through its static getInstance method,
 * called by reflection.
 */
package com.selsavan.reflect;

import com.selsavan.app.Log;

import java.lang.reflect.Method;

public class UiccControllerReflect {
	public static final String TAG = "ATTAPNWidget";
	
	private static String uiccControllerName = "com.android.internal.telephony.uicc.UiccController";
	
	/**
	 * Returned as a plain Object because the type is not visible at compile time. Any failure is
	 * logged and gives null.
	 */
	public static Object getUiccController()
	{
		try
		{
			Class<?> uiccController = Class.forName(uiccControllerName);
			Method method = uiccController.getMethod("getInstance");
			return (Object)method.invoke(null);
		}
		catch(Exception ex)
		{
			Log.d(TAG, "Exception ServiceManagerReflect.getService"+ex.toString());
			return null;
		}
	}
	
	public static void test()
	{
		Object controller = getUiccController();
	}
	
}
