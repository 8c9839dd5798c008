/*
 * Calls static methods of the hidden ServiceManager class by reflection to look up or register
 * system service binders by name.
 */
package com.selsavan.reflect;

import android.os.IBinder;

import com.selsavan.app.Log;

import java.lang.reflect.Method;

public class ServiceManagerReflect {
	public static final String TAG = "ATTAPNWidget";
	
	private static String serviceManagerName = "android.os.ServiceManager";
	
	/**
	 * Returns the binder registered under name. Any reflection or invocation failure is logged and
	 * turned into null, so callers must check for null.
	 */
	public static IBinder getService(String name)
	{
		try
		{
			Class<?> serviceMgr = Class.forName(serviceManagerName);
			Method method = serviceMgr.getMethod("getService", String.class);
			return (IBinder)method.invoke(null, name);
		}
		catch(Exception ex)
		{
			Log.d(TAG, "Exception ServiceManagerReflect.getService"+ex.toString());
			return null;
		}
	}
	
	/**
	 * Does the same lookup through checkService and gives the same null result on failure.
	 */
	public static IBinder checkService(String name)
	{
		try
		{
			Class<?> serviceMgr = Class.forName(serviceManagerName);
			Method method = serviceMgr.getMethod("checkService", String.class);
			return (IBinder)method.invoke(null, name);
		}
		catch(Exception ex)
		{
			Log.d(TAG, "Exception ServiceManagerReflect.checkService"+ex.toString());
			return null;
		}
	}
	
	/**
	 * Registration returns nothing, so a failure shows only as a debug log line.
	 */
	public static void addService(String name, IBinder bind)
	{
		try
		{
			Class<?> serviceMgr = Class.forName(serviceManagerName);
			Method method = serviceMgr.getMethod("addService", String.class, IBinder.class);
			method.invoke(null, name, bind);
		}
		catch(Exception ex)
		{
			Log.d(TAG, "Exception ServiceManagerReflect.addService"+ex.toString());
		}
	}
}
