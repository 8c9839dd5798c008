/*
 * Runs as an Android bound service that owns a ConnectivityService and forwards scan,
 * authentication, auto-connect and status calls to it. onCreate creates that ConnectivityService.
 * Every forwarding method uses it, so it must have run before any of them. Clients bind, receive
 * MyBinder and call getService to reach this instance. showNotification posts a status-bar
 * notification that opens ActivityHome on its first tab, then broadcasts the current status so
 * listeners can refresh. When destroyed, the service asks the Application to start all services
 * again.
 */
package com.selsavan.wifi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.selsavan.R;
import com.selsavan.activities.ActivityHome;
import com.selsavan.app.Application;
import com.selsavan.utils.ContextUtils;
import com.selsavan.utils.PreferencesUtils;

public class MainWifiService extends Service  {

    /** For showing and hiding our notification. */
    private NotificationManager mNM;
    
    public final static String TAG = "ATTAPNWidget";
    
    ConnectivityService m_ConnectivityService;
    
    // IBinder interface
  	 public class MyBinder extends Binder {
         /**
          * Hands back the enclosing service, so a client that casts the binder can call this
          * service's methods directly.
          */
         public MainWifiService getService() {
             return MainWifiService.this;
         }
     }
  	 
  	 private final IBinder binder = new MyBinder();
  	
  	public int GetServiceStatus(){
  		// Reads ConnectivityService's last response field directly; refrechActivity sends this
  		// same value as the broadcast state.
  		return m_ConnectivityService.m_lastServiceResponse;
  	}
  	
  	public int GetLastAuthentificationError(){
  		return m_ConnectivityService.GetLastAuthentificationError();
  	}
  	
  	public boolean GetIsAuthentificationRunning(){
  		return m_ConnectivityService.GetIsAuthentificationRunning();
  	}
  	
  	 /**
  	  * Authentication status codes, from 0 (unknown) through 5 (failed).
  	  */
  	 public static final int ServiceAuthentificationUnknown = 0;
  	 public static final int ServiceAuthentificationHotSpotAvailable = 1;
  	 public static final int ServiceAuthentificationNotSupportedSpot = 2;
  	 public static final int ServiceStartAuthentificationRunning = 3;
  	 public static final int ServiceAuthentificationSuccess = 4;
  	 public static final int ServiceAuthentificationFailed = 5;
  	 
  	 /**
  	  * Broadcast action and extra key used by refrechActivity; receivers read the int status under
  	  * INTENT_VALUE_STATE.
  	  */
  	 public final static String INTENT_EVENT_WIFI_REFRESH = "com.selsavan.wifi.refreshdetail";
  	 public final static String INTENT_VALUE_STATE = "state";
     
    public MainWifiService() {
    }

    
    @Override
    public void onCreate() {
        super.onCreate();

        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        // Created once per service lifetime; the forwarding methods below dereference it, so they
        // would throw if called before onCreate.
        m_ConnectivityService = new ConnectivityService(this);

        
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Internal event for restart service
        Application appState = ((Application)getApplicationContext());
        if(appState != null){
        	appState.StartAllService();
        }
        
    }
    

    public void StartScan(){
    	m_ConnectivityService.StartScan();
    }
    
    public void StartAuthentification(){
    	m_ConnectivityService.StartAuthentification();
    }

    public void ConnectIfAvailable(){
    	m_ConnectivityService.ConnectIfAvailable();
    }
    
    public void RemoveAutoConnectProfil(){
    	m_ConnectivityService.RemoveAutoConnectProfil();
    }

    public void cancelNotification() {

    	// Clears every notification this app has posted, not only the one from showNotification.
    	mNM.cancelAll();
    }
    /**
     * Show a notification while this service is running.
     */
    public void showNotification(int messageid) {

    	 
    	// We use the same text for the ticker and the expanded notification
        CharSequence title = getText(R.string.app_name);
        CharSequence message = getText(messageid);
        
        Intent myIntent = new Intent(this, ActivityHome.class);
						
						// NEW_TASK is needed because the activity is launched from a service
						// context, which has no task of its own.
						myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						myIntent.putExtra("open_tab",0);
						// Saves tab 0 in preferences alongside the extra, so both point at the
						// first tab.
						PreferencesUtils.setTabNumber(this, 0);
		        
        // FLAG_CANCEL_CURRENT discards any earlier pending intent with request code 0, so the new
        // extras take effect.
        PendingIntent contentIntent = PendingIntent.getActivity(
        								 ContextUtils.buildContext(this), 0,
                		                 myIntent,
                		                 PendingIntent.FLAG_CANCEL_CURRENT);

        
        final Notification notification = new Notification(R.drawable.white_icon_statusbar_wispr, message,
        		System.currentTimeMillis());
        // AUTO_CANCEL removes the notification when tapped. ONLY_ALERT_ONCE keeps re-posts under
        // the same id from alerting again.
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
        notification.setLatestEventInfo(this, title, message, contentIntent);
      
        
        // Send the notification.
        mNM.notify(R.string.tab_att_wifi, notification);
        // Broadcasts after posting, so listeners update together with the notification.
        refrechActivity();
    }
    
    public void refrechActivity(){
    	Intent intent = new Intent(INTENT_EVENT_WIFI_REFRESH);
    	intent.putExtra(INTENT_VALUE_STATE, GetServiceStatus());
    	sendBroadcast(intent);
    }

	@Override
	public IBinder onBind(Intent arg0) {
		return binder ;
	}
    
}
