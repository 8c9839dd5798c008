/*
 * Publishes and looks up the app's APN service, choosing the channel from PreferencesUtils.IsRoot.
 * With root, the service goes through the system ServiceManager under "com.selsavan.IApnService";
 * without it, the service is stored on the Application object. Registration and lookup both branch
 * on the same setting, so both must see the same value.
 */
package com.selsavan.utils;

import android.content.Context;

import com.selsavan.apnservice.ActivationListenerService;
import com.selsavan.apnservice.IApnService;
import com.selsavan.app.Application;
import com.selsavan.app.Log;
import com.selsavan.reflect.ServiceManagerReflect;

public class APNServiceHelper {

    public static final String TAG = "ATTAPNWidget";
    
	public static void RegisterAPNService(Context context,ActivationListenerService apnService){
		    if(PreferencesUtils.IsRoot(context))
		    {
		        // Registers only when the name is not already bound, so a repeated call keeps the
		        // first instance.
		        if(ServiceManagerReflect.checkService("com.selsavan.IApnService") == null)
		        {
		            Log.d(TAG,"registering com.selsavan.IApnService");
		            ServiceManagerReflect.addService("com.selsavan.IApnService", apnService);	            
		        }
		    }
		    else
		    {
		        Application localApp = (Application)context.getApplicationContext();
		        if(localApp != null)
		        {
		        	ActivationListenerService localApnService = apnService;
		        	localApp.setActivationListenerService(localApnService);
		        }
		    }
	}
	
	public static IApnService GetAPNService(Context context)
	{
		    IApnService service;
		    if(PreferencesUtils.IsRoot(context))
		    {
		        // asInterface wraps the raw binder, and a null binder yields a null service.
		        service = IApnService.Stub.asInterface(ServiceManagerReflect.getService("com.selsavan.IApnService"));
		    }
		    else
		    {
		        Application localApp = (Application) context.getApplicationContext();
		        service = localApp == null ? null : localApp.getActivationListenerService();
		    }
		    return service;
	}
}
