package com.selsavan.app;

import android.content.Intent;

import com.selsavan.apnservice.ActionListener;
import com.selsavan.apnservice.ActivationListenerService;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.mobilehotspot.MobileHotspotService;
import com.selsavan.sms.MainSmsService;
import com.selsavan.wifi.MainWifiService;

/**
 * The app's Application (manifest android:name). It starts the app's background services and
 * holds the APN service when it is not published system-wide (APNServiceHelper).
 */
public class Application extends android.app.Application {

	public static final String TAG = "ATTAPNWidget";

	private ActivationListenerService m_ActivationListenerService = null;

	@Override
	public void onCreate() {
		super.onCreate();
		StartAllService();
	}

	/** Starts each background service; a service that already runs is left as it is. */
	public void StartAllService() {
		Log.d(TAG, "Start all services");
		startService(new Intent(this, ActionListener.class));
		startService(new Intent(this, MainUsageService.class));
		startService(new Intent(this, MainSmsService.class));
		startService(new Intent(this, MainWifiService.class));
		startService(new Intent(this, MobileHotspotService.class));
	}

	public ActivationListenerService getActivationListenerService() {
		return m_ActivationListenerService;
	}

	public void setActivationListenerService(ActivationListenerService service) {
		m_ActivationListenerService = service;
	}
}
