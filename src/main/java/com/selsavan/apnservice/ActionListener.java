package com.selsavan.apnservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.selsavan.app.Application;
import com.selsavan.app.Log;
import com.selsavan.utils.APNServiceHelper;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ActionListener extends Service {

	public static final String TAG = "ATTAPNWidget";

	private static ActivationListenerService activationListener = null;
	private static final Lock startupLock = new ReentrantLock();
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		if(startupLock.tryLock())
		{
			//If this thread is the one that should start the service
			if(activationListener==null)
			{
				//If the service has not been created yet, create a new instance
				Log.d(TAG, "Creating ActionListener service on process " + getApplicationInfo().processName);
				
				ActionListener.activationListener = new ActivationListenerService(this);
			}
			APNServiceHelper.RegisterAPNService(this,activationListener);
			
			//Unlock it because it is ready
			startupLock.unlock();
		}
		else
		{
			Log.d(TAG, "The system is starting at this moment");
		}
		
	}
	
	@Override
	public void onStart(Intent intent,int  startId) {

		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	
		Application app = ((Application)getApplicationContext());
		
        if(app != null)
        {
        	app.StartAllService();
        }
	}

}
