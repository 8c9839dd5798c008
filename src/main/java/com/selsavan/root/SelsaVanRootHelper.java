/*
 * Wraps calls to a root-side binder service, found by name through ServiceManagerReflect, in
 * static methods that never throw. Each wrapper fetches the binder again with getService and skips
 * the call when it is absent. Any exception becomes a log entry and a default result of false, an
 * empty string or 0. The APN-name, operator-switch, airplane and mobile-data methods first read
 * the root package's version code with getVersion. Below 9 they do the work in-process through
 * SelsaVanRootHelperCompatibilty instead of the service.
 */
package com.selsavan.root;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.selsavan.app.Log;
import com.selsavan.reflect.ServiceManagerReflect;
import com.smartcomroot.services.IAPNWidgetRootService;

public class SelsaVanRootHelper {
	public static final String TAG = "ATTAPNWidget";
    private static String serviceManagerName = "android.os.ServiceManager";
    /**
     * Name the binder is registered under; getService and isRootServiceExist both look it up with
     * this string.
     */
    private static String serviceSelsavanName = "com.selsavan.root.APNWidgetRootService";
    
    
    /**
     * Looks the binder up afresh on every call with no caching, so callers see the service as soon
     * as it is registered. The generated Stub.asInterface returns null for a null binder, so a
     * missing service gives null rather than an exception.
     */
    public static IAPNWidgetRootService getService()
    {
    	IAPNWidgetRootService localService = null;
        try {
             IBinder service = null;            
             service = ServiceManagerReflect.getService(serviceSelsavanName);
             localService = IAPNWidgetRootService.Stub.asInterface(service);
        } catch (Exception e) {
            Log.d(TAG, "Exception ServiceManagerReflect.getService" + e.toString());
        }
        return localService;
    }
    
    
    /**
     * Performs the same lookup as getService but calls no method on the result. A registered
     * service counts as present even if its calls would fail.
     */
    public static boolean isRootServiceExist()
    {
        IAPNWidgetRootService ser;
    	try {
             IBinder service = null;
             service = ServiceManagerReflect.getService(serviceSelsavanName);
             ser = IAPNWidgetRootService.Stub.asInterface(service);
             if(ser != null)
             	return true;
             else
             	return false;
        } catch (Exception e) {
            Log.d(TAG, "Exception ServiceManagerReflect.getService" + e.toString());
        }
        return false;
    }
    
    /**
     * Returns 0 when the package is not installed, because the lookup's exception is swallowed.
     * The version-gated methods below then take the in-process fallback on devices without that
     * package.
     */
    public static int getVersion(Context context)
    {
    	PackageManager pm = context.getPackageManager();
    	int versionCode = 0;
    	try {
			PackageInfo pInfo = pm.getPackageInfo("com.smartcomroot", PackageManager.GET_ACTIVITIES);
			if(pInfo != null)
				versionCode = pInfo.versionCode;				
		} catch (Exception e) {
			
		}
		return versionCode;
    }
            
    
    /**
     * Returns false both when the service is missing and when the remote call fails, so callers
     * cannot tell absence from a negative answer.
     */
    public static boolean isIptablesBlockingAvailable()
    {
    	boolean ret = false;
    	IAPNWidgetRootService service = getService();
    	if(service != null)
    	{
    		try {
				ret = service.isIptablesBlockingAvailable();
			} catch (Exception e) {
				Log.d(TAG, "Exception SelsaVanRootHelper.isIptablesBlockingAvailable" + e.toString());
			}
    	}
    	return ret;
    }

    
    public static boolean isAdvancedStatAvailable()
    {
    	boolean ret = false;
    	IAPNWidgetRootService service = getService();
    	if(service != null)
    	{
    		try {
				ret = service.isAdvancedStatAvailable();
			} catch (Exception e) {
				Log.d(TAG, "Exception SelsaVanRootHelper.isAdvancedStatAvailable" + e.toString());
			}
    	}
    	return ret;
    }
    
    /**
     * Returns an empty string, not null, when the service is missing or the call fails.
     */
    public static String GetFirewallRule ()
    {
    	String ret = "";
    	IAPNWidgetRootService service = getService();
    	if(service != null)
    	{
    		try {
    			ret = service.GetFirewallRule();
			} catch (Exception e) {
				Log.d(TAG, "Exception SelsaVanRootHelper.AddFirewallRule" + e.toString());
			}
    	}
    	return ret;
    }    
    
    public static void AddFirewallRule (String iface)
    {
    	IAPNWidgetRootService service = getService();
    	if(service != null)
    	{
    		try {
    			service.AddFirewallRule(iface);
			} catch (Exception e) {
				Log.d(TAG, "Exception SelsaVanRootHelper.AddFirewallRule" + e.toString());
			}
    	}
    }
        
    
    public static void StartStats()
    {
    	IAPNWidgetRootService service = getService();
    	if(service != null)
    	{
    		try {
				service.StartStats();
			} catch (Exception e) {
				Log.d(TAG, "Exception SelsaVanRootHelper.StartStats" + e.toString());
			}
    	}
    }
    
    public static void StopStats()
    {
    	IAPNWidgetRootService service = getService();
    	if(service != null)
    	{
    		try {
				service.StopStats();
			} catch (Exception e) {
				Log.d(TAG, "Exception SelsaVanRootHelper.StartStats" + e.toString());
			}
    	}
    }
    
    /**
     * Returns 0 when no service is reachable, the same value a real zero count would give.
     */
    public static long GetStats(String iface)
    {
    	long ret = 0;
    	IAPNWidgetRootService service = getService();
    	if(service != null)
    	{
    		try {
				ret = service.GetStats(iface);
			} catch (Exception e) {
				Log.d(TAG, "Exception SelsaVanRootHelper.GetStats" + e.toString());
			}
    	}
    	return ret;
    }
  
        
    /**
     * Unlike the version-gated methods further down, this has no in-process path: without the
     * service nothing is inserted.
     */
    public static void InsertApn(String carrier, String apn, String type, String authtype)
    {
    	IAPNWidgetRootService service = getService();
    	if(service != null)
    	{
    		try {
				service.InsertApn(carrier, apn, type, authtype);
			} catch (Exception e) {
				Log.d(TAG, "Exception SelsaVanRootHelper.InsertApn" + e.toString());
			}
    	}
    }
    
    /**
     * Logs and returns early when the service is missing, so its absence shows in the log, unlike
     * the silent wrappers above.
     */
    public static void NotifyReconnect()
    {
    	IAPNWidgetRootService service = getService();
    	if(service == null)
    	{
    		Log.d(TAG, "NotifyReconnect service not found");
    		return;
    	}
    	try {
   			service.NotifyReconnect();
		} catch (Exception e) {
			Log.d(TAG, "Exception SelsaVanRootHelper.NotifyReconnect" + e.toString());
		}
    }
    
    public static void SetNoDefaultApn()
    {
    	IAPNWidgetRootService service = getService();
    	if(service == null)
    	{
    		Log.d(TAG, "SetNoDefaultApn service not found");
    		return;
    	}    		
    	try {
   			service.SetNoDefaultApn();
		} catch (Exception e) {
			Log.d(TAG, "Exception SelsaVanRootHelper.SetNoDefaultApn" + e.toString());
		}
    }
    
    public static void SetDefaultApn(int id)
    {
    	IAPNWidgetRootService service = getService();
    	if(service != null)
    	{
    		try {
   				service.SetDefaultApn(id);
			} catch (Exception e) {
				Log.d(TAG, "Exception SelsaVanRootHelper.SetDefaultApn" + e.toString());
			}
    	}    	
    }
    
    
    /**
     * Example: with version code 8, or 0 when the package is absent, the name is resolved
     * in-process. With 9 or higher it goes to the service, and nothing happens if that is not
     * registered. One catch covers both paths, so exceptions from the fallback are logged too.
     */
    public static void SetDefaultApnName(Context context, String apnname)
    {
    	try {
	    	if(getVersion(context) < 9)
	    	{    	
	    		SelsaVanRootHelperCompatibilty.setDefaultApnName(context, apnname);
	    	}
	    	else
	    	{
		    	IAPNWidgetRootService service = getService();
		    	if(service != null)
		    	{
		    		service.SetDefaultApnName(apnname);
		    	}
	    	}
    		
    	} catch (Exception e) {
			Log.d(TAG, "Exception SelsaVanRootHelper.SetDefaultApnName" + e.toString());
    	}
    }

    
    public static void SwitchToOperatorApn(Context context, String apnActivate)
    {
    	try {
    		if(getVersion(context) < 9)
    		{
    			SelsaVanRootHelperCompatibilty.switchToOperatorApn(context, apnActivate);
    		}
    		else
    		{
		    	IAPNWidgetRootService service = getService();
		    	if(service != null)
		    	{
		    		service.SwitchToOperatorApn(apnActivate);
		    	}
    		}
    		
    	} catch (Exception e) {
			Log.d(TAG, "Exception SelsaVanRootHelper.SwitchToOperatorApn" + e.toString());
    	}
    }
        
    public static void SetAirPlaneMode(Context context, boolean status)
    {
    	try
    	{
    		if(getVersion(context) < 9)
    		{
    			SelsaVanRootHelperCompatibilty.SetAirPlaneMode(context, status);
    		}
    		else
    		{
		    	IAPNWidgetRootService service = getService();
		    	if(service != null)
		    	{
		    		service.SetAirPlaneMode(status);
		    	}
    		}
    		
    	} catch (Exception e) {
			Log.d(TAG, "Exception SelsaVanRootHelper.SetAirPlaneMode" + e.toString());
    	}
    }
    
    /**
     * Uses the same version gate as above. On the fallback path, mobile data is toggled by
     * reflection on ConnectivityManager instead of through the service.
     */
    @SuppressWarnings("boxing")
	public static void EnableMobileNetwork(Context context, boolean enabled)
    {
    	try {    		
    		if(getVersion(context) < 9)
    		{
    			SelsaVanRootHelperCompatibilty.EnableMobileNetwork(context, enabled);
    		}
    		else
    		{
		    	IAPNWidgetRootService service = getService();
		    	if(service != null)
		    	{		    		
		    		service.EnableMobileNetwork(enabled);
		    	}
    		}
    		
    	} catch (Exception e) {
    		Log.d(TAG, "Exception SelsaVanRootHelper.EnableMobileNetwork" + e.toString());
    	}
    }
}
