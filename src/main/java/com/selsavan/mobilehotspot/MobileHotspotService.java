/*
 * Android service that owns a MobileHotspotHelper, to which the switching and checking calls are
 * passed, and gives screens access to it. onCreate builds the helper and then publishes the
 * service in a static field, and onDestroy clears that field. The INSTANCE calls check the field,
 * so they return false or null while no service exists. The service also posts status bar
 * notifications, records them through SmsHelper, and broadcasts a refresh intent for listeners.
 */
package com.selsavan.mobilehotspot;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.selsavan.R;
import com.selsavan.activities.ActivityMobileHotspot;
import com.selsavan.app.Application;
import com.selsavan.sms.SmsHelper;
import com.selsavan.utils.AccessPointHelper.AccessPointConfig;
import com.selsavan.utils.ContextUtils;
import com.selsavan.utils.PreferencesUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class MobileHotspotService extends Service{
	
    public final static String	TAG = "ATTAPNWidget";
	public final static int ServiceMobileHotspotUnknown		= 0;
	public final static int ServiceMobileHotspotEnabled	= 1;
	public final static int ServiceMobileHotspotDisabled		= 2;
	MobileHotspotHelper 					m_MobileHotspotHelper;

	public static final String INTENT_EVENT_REFRESH_DEVICES_LIST = "com.selsavan.mobilehotspot.refresh_devices_list";
	public static final String INTENT_VALUE_STATE = "state";

	public static final String INTENT_EVENT_MOBILEHOTSPOT_REFRESH = "com.selsavan.mobilehotspot.refreshdetail";

	private final IBinder binder = new MyBinder();
	
	private NotificationManager mNM;
	
	private static MobileHotspotService s_Running = null;	// the created service, null before onCreate and after onDestroy
	
	/** The screens' handle on the service. Before the Application's start has created it, nothing runs or waits and nothing can be switched. */
	public static final Running INSTANCE = new Running();
	
	public static class Running
	{
		public boolean isWaitingAck()
		{
			// Returns false when no service exists, so callers treat a missing service as not
			// waiting.
			return ( s_Running != null ) && s_Running.m_MobileHotspotHelper.isWaitingAck();
		}
		
		public void refreshActivity()
		{
			if( s_Running != null )
			{
				s_Running.refrechActivity();
			}
		}
		
		/** Runs MobileHotspotHelper.MhsOperation values in order; the flag has no known use (callers pass false). */
		public boolean StartMhsOperation(int[] operations, boolean bUnused)
		{
			return ( s_Running != null ) && s_Running.m_MobileHotspotHelper.StartMhsOperation(operations);
		}
		
		/** Only the mobile hotspot slot (AccessPointConfig.MHS) is switched here. */
		public Boolean EnableMobileHotspot(int slot, boolean enableAP)
		{
			// Returns false for any other slot, or when there is no service, without touching the
			// hotspot.
			return ( s_Running != null ) && ( slot == AccessPointConfig.MHS ) && s_Running.EnableMobileHotspot(enableAP);
		}
		
		public MobileHotspotHelper getMobileHotspotHelper()
		{
			// Returns null when the service is not running, so callers must check before use.
			return ( s_Running != null ) ? s_Running.m_MobileHotspotHelper : null;
		}
	}
	
	/**
	 * Handed out by onBind so that a bound client in the same process can reach this service
	 * directly.
	 */
	public class MyBinder extends Binder {
		public MobileHotspotService getService() {
			return MobileHotspotService.this;
		}
	}

	public boolean GetMobileHotspotEnabled()
	{
		return m_MobileHotspotHelper.getMobileHotspotEnabled();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Get Notification manager
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The helper is created before s_Running is set, so any INSTANCE call that sees the
		// service also finds its helper.
		m_MobileHotspotHelper=new MobileHotspotHelper(MobileHotspotService.this);
		s_Running = this;
	}
	
	@Override
	public void onStart(Intent intent, int i){
		super.onStart(intent, i);

	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Cleared first so that INSTANCE calls stop reaching this service; then the Application is
		// asked to start its services again.
		s_Running = null;
		
		Application app;
		app = (Application) this.getApplicationContext();
		if (app != null){
			app.StartAllService();
		}		
	}	
	
	public MobileHotspotHelper getMobileHotspotHelper()
	{
		return m_MobileHotspotHelper;
	}
	
	public Boolean EnableMobileHotspot(boolean enableAP)
	{
		return m_MobileHotspotHelper.EnableMobileHotspot(enableAP);
	}
	
	public void StartCheckHotSpotAllowedWithMag(Handler msghandler)
	{
		m_MobileHotspotHelper.StartCheckHotSpotAllowedWithMag(msghandler);
	}
	
	public void cancelNotification(){
		mNM.cancelAll();
	}
	
	/**
	 * Tapping the notification opens the hotspot activity on tab 1, which is also stored in
	 * preferences. FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent.
	 */
	public void showNotification(int messageid) {
		CharSequence title = getText(R.string.app_name);
		CharSequence message = getText(messageid);
		Intent myIntent = new Intent(this,ActivityMobileHotspot.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myIntent.putExtra("open_tab", 1);
		PreferencesUtils.setTabNumber(this, 1);
		PendingIntent contentIntent = PendingIntent.getActivity(ContextUtils.buildContext(this), 0,
				  myIntent,PendingIntent.FLAG_UPDATE_CURRENT );

		Notification notification = new Notification(R.drawable.white_icon_statusbar_mobile_hotspot, message, System.currentTimeMillis());
	    // Auto cancel removes the notification on tap. It is posted under the fixed id
	    // R.string.tab_mobile_hotspot, so a later call replaces it instead of adding another.
	    notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
		notification.setLatestEventInfo(this, title,message,contentIntent);
		
		// Send the notification.
		mNM.notify(R.string.tab_mobile_hotspot, notification);
		
		// The same message is also kept in SmsHelper's notification list, with the current time in
		// milliseconds, typed as a Wi-Fi notification.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		SmsHelper helper = SmsHelper.getInstance(this);
		helper.insertNotification(  calendar.getTimeInMillis(), message.toString(),     title.toString(),
	      	false, SmsHelper.NOFITICATION_TYPE_WIFI, false, false);
	}
	
	public void refrechActivity(){
		Intent intent;
		intent = new Intent(INTENT_EVENT_MOBILEHOTSPOT_REFRESH);
		// The broadcast always carries state 0 under INTENT_VALUE_STATE.
		intent.putExtra(INTENT_VALUE_STATE, 0);
		sendBroadcast(intent);
	}
	
	public void StopMobileHotspot(){
		// Same as EnableMobileHotspot(false), with the result dropped.
		m_MobileHotspotHelper.EnableMobileHotspot(false);
	};
	

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}


}
