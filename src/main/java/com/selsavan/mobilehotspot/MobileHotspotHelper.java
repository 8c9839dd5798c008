/*
 * Tracks and drives the device's Wi-Fi hotspot. It listens for system hotspot-state broadcasts and
 * for its own stop, sync-end and group-play broadcasts, switches the hotspot through hidden
 * WifiManager methods called by reflection, and reads or writes the hotspot name, password and
 * security both in preferences and in the system configuration. Hotspot state is kept twice:
 * m_LastKnownStatusAP holds the last system state received, while m_TempStatusAP marks a switch
 * this class started until a settled state arrives. StartMhsOperation runs an ordered list of
 * steps: an eligibility check, done on a worker thread that waits for a usage-meter sync and
 * answers by Handler message, and the hotspot start, which waits for the enabled broadcast. Each
 * wait has a main-looper timeout, and the outcome is broadcast to the screens.
 */
package com.selsavan.mobilehotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.selsavan.R;
import com.selsavan.apnservice.IApnService;
import com.selsavan.app.Log;
import com.selsavan.devices.DevicesInfo;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsageMeter;
import com.selsavan.reporting.ReportingManager;
import com.selsavan.utils.APNServiceHelper;
import com.selsavan.utils.AccessPointHelper;
import com.selsavan.utils.AccessPointHelper.AccessPointConfig;
import com.selsavan.utils.AccessPointHelper.AccessPointField;
import com.selsavan.utils.NetworkUtils;
import com.selsavan.utils.PreferencesUtils;
import com.selsavan.widget.WidgetUpdator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Acts both as the receiver registered in the constructor and as the Runnable of the eligibility
 * worker thread, so onReceive and run share this instance's fields.
 */
public class MobileHotspotHelper extends BroadcastReceiver implements Runnable {
	public static final String 	INTENT_EVENT_MOBILEHOTSPOT_STOP							= "com.selsavan.mobilehotspot.stop";
	public static final String 	INTENT_EVENT_TEDC_GROUPPLAY_STARTED							= "com.TEDC.GROUPPLAY_STARTED";
	public static final String 	INTENT_EVENT_TEDC_GROUPPLAY_STOPPED							= "com.TEDC.GROUPPLAY_STOPPED";

	public static final String		ActiveApnName 							= "broadband";
	public static final String[]	MHS_APN_NAMES							= { ActiveApnName, "firstnet-broadband", "cricket-broadband" };	// default, FirstNet, Cricket
	
	private static final String	INTENT_EVENT_ENTITLEMENT_RESULT			= "com.selsavan.mobilehotspot.Entitlement.Result";
	private static final String	INTENT_EVENT_HIDE_ELIGIBILITY			= "com.selsavan.mobilehotspot.hide.Eligibility";
	private static final String	INTENT_EVENT_UPDATE_ELIGIBILITY			= "com.selsavan.mobilehotspot.update.Eligibility";
	private static final String	INTENT_EVENT_COMMAND					= "com.selsavan.mobilehotspot.command";
	/**
	 * System hotspot states come in two numberings, 0 to 4 and 10 to 14, and every state test in
	 * this class accepts both.
	 */
	public static final int			WIFI_AP_STATE_DISABLING				= 0;
    public static final int 		WIFI_AP_STATE_DISABLED					= 1;
    public static final int 		WIFI_AP_STATE_ENABLING					= 2;
    public static final int 		WIFI_AP_STATE_ENABLED					= 3;
    public static final int 		WIFI_AP_STATE_FAILED					= 4;
    public static final int 		WIFI_AP_STATE2_DISABLING				= 10;
    public static final int 		WIFI_AP_STATE2_DISABLED					= 11;
    public static final int 		WIFI_AP_STATE2_ENABLING					= 12;
    public static final int 		WIFI_AP_STATE2_ENABLED					= 13;
    public static final int 		WIFI_AP_STATE2_FAILED					= 14;
    /**
     * A separate scale used only for m_TempStatusAP; its values 0 to 2 overlap the system states
     * above, so the two scales must not be compared with each other.
     */
    public static final int 		WIFI_AP_STATE_NOTHING					= 0;
    public static final int 		WIFI_AP_STATE_CLOSING					= 1;
    public static final int 		WIFI_AP_STATE_STARTING					= 2;


    /**
     * Message codes that run() sends to the validity handler: 2 when the sync timed out, 3 when
     * not eligible, 4 when eligible.
     */
    public static final int 			WIFI_AP_SERVERELIGIBILITY_CHECK		= 1;
    public static final int 			WIFI_AP_SERVERELIGIBILITY_FAILED	= 2;
    public static final int 			WIFI_AP_SERVERELIGIBILITY_NO		= 3;
    public static final int 			WIFI_AP_SERVERELIGIBILITY_OK		= 4;
    
    private int							m_lastServerResponse				= 0;
    /**
     * Written by onReceive when the sync-end broadcast arrives and polled by the worker thread in
     * run(); volatile makes the write visible to that loop.
     */
    private volatile boolean			m_bMagRequestCompleted				= false;
	/**
	 * NOTHING, STARTING or CLOSING; set by EnableMobileHotspot and reset when a settled state is
	 * seen by onReceive or IsWifiApEnabled.
	 */
	private int							m_TempStatusAP						= WIFI_AP_STATE_NOTHING;
	/**
	 * Last state from the WIFI_AP_STATE_CHANGED broadcast; onReceive only acts when a new value
	 * differs from this one, so repeated events are ignored.
	 */
	private int							m_LastKnownStatusAP					= WIFI_AP_STATE_NOTHING;
	private MobileHotspotService 		m_Context;
	private Handler						m_ValidityHandler;
	private Thread						m_Thread;
	/**
	 * Static so that the static IsMobileHotSpotAllowed can read it; while true, eligibility is
	 * granted and stop requests are ignored.
	 */
	private static boolean              m_bMHSStartedByGroupPlay            = false;         //!< If MHS was started using Group Play  
	
	// Minimum delay between two real MAG checks. (3 minutes)
	private static final long MAG_REQUEST_DELAY         = 3 * 60 * 1000;
	// Longest waits of StartMhsOperation: the eligibility answer (the MAG wait itself ends at 30 s) and the hotspot coming up.
	private static final long CHECK_TIMEOUT             = 40 * 1000;
	private static final long MHS_TIMEOUT               = 30 * 1000;
	
	/** Steps of StartMhsOperation, run in the order given. */
	public enum MhsOperation
	{
		/**
		 * Each step is identified in the int array given to StartMhsOperation by its ordinal, so
		 * ENTITLEMENT_CHECK is 0 and ENABLE_MHS is 1.
		 */
		ENTITLEMENT_CHECK, ENABLE_MHS;
		
		public int getValue()
		{
			return ordinal();
		}
	}
	
	/**
	 * Doubles as the busy flag: non-null exactly while a sequence runs, which StartMhsOperation
	 * and isWaitingAck test.
	 */
	private int[]						m_MhsOperations						= null;		//!< running sequence, null when none
	private int							m_MhsNextOperation					= 0;
	/**
	 * True while an eligibility answer is awaited; OnEntitlementResult drops any answer arriving
	 * when it is false, such as a late worker reply after the timeout has fired.
	 */
	private boolean						m_bCheckPending						= false;
	/**
	 * True while the enable step waits for an enabled or stopped broadcast; read by
	 * OnMhsStateChanged.
	 */
	private boolean						m_bAckPending						= false;
	/**
	 * Bound to the main looper, so the worker's eligibility reply and both timeouts are handled on
	 * the main thread; each message's what code goes straight to OnEntitlementResult.
	 */
	private final Handler				m_MhsHandler						= new Handler(Looper.getMainLooper(), msg -> { OnEntitlementResult(msg.what); return true; });
	/**
	 * Posted for 40 s by the check step; firing it reports code 2, which OnEntitlementResult turns
	 * into eligibility 2 and an ended sequence.
	 */
	private final Runnable				m_CheckTimeout						= () -> OnEntitlementResult(WIFI_AP_SERVERELIGIBILITY_FAILED);
	/**
	 * Posted for 30 s by the enable step; if no settled state arrives first, the sequence ends as
	 * failed.
	 */
	private final Runnable				m_MhsTimeout						= () -> EndMhsOperation(false);
    
    /**
     * Registers this object for five actions and creates the ClientsHotSpotManager instance that
     * onReceive later starts and stops.
     */
    public MobileHotspotHelper(MobileHotspotService context) {
    	m_Context = context;
    	IntentFilter f = new IntentFilter(
                "android.net.wifi.WIFI_AP_STATE_CHANGED");
    	f.addAction(MobileHotspotHelper.INTENT_EVENT_MOBILEHOTSPOT_STOP);
    	f.addAction("com.selsavan.libusagemeter.syncend");
    	f.addAction(MobileHotspotHelper.INTENT_EVENT_TEDC_GROUPPLAY_STARTED);
    	f.addAction(MobileHotspotHelper.INTENT_EVENT_TEDC_GROUPPLAY_STOPPED);
    	
    	context.registerReceiver(this, f);
    	
    	ClientsHotSpotManager.createInstance(context);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
		// Locks the instance so that the state fields are updated as one unit for each broadcast.
		synchronized (this)
		{
	    if (intent.getAction().equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
	    	// A missing extra reads as 0, which is DISABLING in the first numbering: it falls
	    	// through both branches below but is still recorded as the last known state.
	    	int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);	
	    	
	    	if (m_LastKnownStatusAP != state)
	    	{
		    	// Mobile Hotspot is On
				if (state == WIFI_AP_STATE_ENABLED || state == WIFI_AP_STATE2_ENABLED)
				{
					//- Get a Temp value
					boolean isSmartphone = m_Context.getResources().getBoolean(R.bool.isSmartphone);
					// Devices whose isSmartphone resource is true keep the hotspot without any
					// eligibility check; other devices need IsMobileHotSpotAllowed, or else the
					// hotspot is stopped unless m_bMHSStartedByGroupPlay is set.
					if( isSmartphone || IsMobileHotSpotAllowed(m_Context) )
					{
						//- The switch is over, clear the temporary state
						m_TempStatusAP = WIFI_AP_STATE_NOTHING;
						
						//- Log : the customer is using the MHS feature
						ReportingManager.getInstance(m_Context).AddGlobalLog("mhs_feature_activated", 1L, true);
						
						//- Start Client Hotspot
						ClientsHotSpotManager.getInstance(m_Context).StartFinder();
					}
					else if( !m_bMHSStartedByGroupPlay )
					{
						Log.d("ATTAPNWidget","MHS is not allowed, MHS is disconnected.");
						m_Context.StopMobileHotspot();
					}

					// The stored user action is reset whether the hotspot was kept or stopped.
					PreferencesUtils.setMHSUserAction(m_Context, PreferencesUtils.MHS_ACTION_DEFAULT);
					
				}
			  //- Mobile Hotspot is Off
				else if (state == WIFI_AP_STATE_DISABLED || state == WIFI_AP_STATE2_DISABLED)
			    {
					// Mobile stopped
					m_TempStatusAP = WIFI_AP_STATE_NOTHING;
	
					// Release any Tedc event
					ClientsHotSpotManager.getInstance(m_Context).StopFinder();
					
					//Restart Wifi ?
					boolean isWifiOn = PreferencesUtils.getTurnOnWiFiAfterMHSFlag(m_Context);
					Log.d("ATTAPNWidget","Is Wifi must be reactivated after MHS : " + String.valueOf(isWifiOn));
					// The flag is cleared before Wi-Fi is turned back on, so a later disabled
					// event does not restore Wi-Fi a second time.
					PreferencesUtils.setTurnOnWiFiAfterMHSFlag(m_Context, false);
					if( isWifiOn )
					{
						NetworkUtils.EnableWifi(m_Context);
					}
					
					PreferencesUtils.setMHSUserAction(m_Context, PreferencesUtils.MHS_ACTION_DEFAULT);
			    }
	    		
		    	Log.d("ATTAPNWidget","Wifi AP State Event : "+state);
		    	// Recorded before OnMhsStateChanged runs, so a step started from there sees the
		    	// new state through getMobileHotspotConnected and getMobileHotspotEnabled.
		    	m_LastKnownStatusAP = state;
		    	// Lets a waiting StartMhsOperation sequence move on or fail; this call is reached
		    	// only when the state has changed.
		    	OnMhsStateChanged(state);
		    	m_Context.refrechActivity();
		    	WidgetUpdator.updateMHS(m_Context);
	    	}
	    }
	    else if (intent.getAction().equals(MobileHotspotHelper.INTENT_EVENT_MOBILEHOTSPOT_STOP))
	    {
	    	// A stop request is ignored while a group-play session holds the hotspot.
	    	if( !m_bMHSStartedByGroupPlay )
	    	{
	    		m_Context.StopMobileHotspot();
	    	}
	    }
	    else if (intent.getAction().equals("com.selsavan.libusagemeter.syncend"))
	    {
	    	// Ends run()'s wait early; run() clears this flag before it asks for a new sync, so an
	    	// older sync end does not count.
	    	m_bMagRequestCompleted = true;
	    }
	    else if (intent.getAction().equals(MobileHotspotHelper.INTENT_EVENT_TEDC_GROUPPLAY_STARTED ))
	    {
	    	m_bMHSStartedByGroupPlay = true;
	    }
	    else if (intent.getAction().equals(MobileHotspotHelper.INTENT_EVENT_TEDC_GROUPPLAY_STOPPED ))
	    {
	    	m_bMHSStartedByGroupPlay = false;
	    }
		}
    }
	
	/**
	 * Returns the temporary scale (NOTHING, CLOSING or STARTING), not a system state.
	 */
	public int getMobileHotspotStatus()
	{
		return m_TempStatusAP;
	}
    public boolean getIsMobileHotspotWorking()	//!< This function checks only the temp status and will return the right value also when device is currently switching the MHS
    {
    	// True while a switch started by EnableMobileHotspot is still in progress, that is, while
    	// the value is STARTING or CLOSING.
    	return( m_TempStatusAP != 0 ? true : false );
    }	

    public boolean getMobileHotspotEnabled()		//!< This function checks the last know state from the event receiver and also the current temp status.
	{
		boolean bIsEnabled = false;
		
		// A pending switch started here overrides the last broadcast state, so the answer follows
		// the requested direction before the system confirms it.
		if( m_TempStatusAP == WIFI_AP_STATE_CLOSING )	//! If device is closing wifi become false
		{
			bIsEnabled = false;
		}
		else if( m_TempStatusAP == WIFI_AP_STATE_STARTING )	//! If device is starting wifi become true
		{
			bIsEnabled = true;
		}
		else if(( m_LastKnownStatusAP == WIFI_AP_STATE_ENABLING ) || ( m_LastKnownStatusAP == WIFI_AP_STATE_ENABLED ) ||
				( m_LastKnownStatusAP == WIFI_AP_STATE2_ENABLING ) || ( m_LastKnownStatusAP == WIFI_AP_STATE2_ENABLED ))	//! If enabling or enabled wifi become true
		{
			bIsEnabled = true;
		}
		
		return bIsEnabled;
	}    
    
	public boolean IsWifiApEnabled(Context _context)	//!< This function return the native(device) enabled/disabled mobile hotspot
	{
        boolean bWifiAPEnabled = false;
        
        // Besides returning the live state, this clears m_TempStatusAP when the system reports a
        // settled enabled or disabled state.
        int state = NetworkUtils.getMobileHotspotState(_context);
        
        // Mobile Hotspot is On
        if( ( state == WIFI_AP_STATE_ENABLED ) || ( state == WIFI_AP_STATE2_ENABLED ) )
        {
        	bWifiAPEnabled = true;
        }
        //- Settled state (enabled or disabled) : clear the temporary state
        if( ( state == WIFI_AP_STATE_ENABLED ) || ( state == WIFI_AP_STATE2_ENABLED ) ||
		    ( state == WIFI_AP_STATE2_DISABLED ) || ( state == WIFI_AP_STATE_DISABLED ) )
		 {
			 m_TempStatusAP = WIFI_AP_STATE_NOTHING;
		 }
        
        return bWifiAPEnabled;
	}
    
    public boolean getMobileHotspotConnected()	//!< This function return the connection state to the mobile hotspot
	{
		boolean bIsConnected = false;
		
		// Unlike getMobileHotspotEnabled, only a confirmed ENABLED broadcast counts here; a
		// pending switch and ENABLING both give false.
		if(( m_LastKnownStatusAP == WIFI_AP_STATE_ENABLED ) || ( m_LastKnownStatusAP == WIFI_AP_STATE2_ENABLED ) )
		{
			bIsConnected = true;
		}
		else
		{
			bIsConnected = false;
		}
		
		return bIsConnected;
	}
    
	public Boolean EnableMobileHotspot(boolean enableAP)
	{
		Boolean bRes = false;
		
		// Don't do anything if it is already the same state
		if( ( getMobileHotspotEnabled() == true && enableAP == true ) || ( getMobileHotspotEnabled() == false && enableAP == false ) )
		{
			bRes = true;
		}
		else
		{
			Log.d("ATTAPNWidget","EnableMobileHotspot("+String.valueOf(enableAP)+")");
			
			//- Default return value is FALSE : there is an error while attempting to change the MHS state
			bRes = false;
			
			WifiManager wifi = (WifiManager)m_Context.getSystemService(Context.WIFI_SERVICE);
			
			//- Disable WiFi
			if( enableAP )
			{
				// Station Wi-Fi is switched off before the hotspot is started; nothing is changed
				// here when disabling.
				wifi.setWifiEnabled(false);
			}
			
			// The hotspot is started with the configuration built from preferences, not with the
			// one stored in the system.
			WifiConfiguration netConfig = getInternalConfiguration();
			
			try {
				// setWifiApEnabled is not public API, so it is looked up by name; a missing
				// method, a refused call or a null result (which fails the Boolean unboxing) all
				// land in the catch and return false.
				Method method = wifi.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
				Object retobj = method.invoke(wifi, netConfig, enableAP);
				Boolean ret = (Boolean) retobj;
				if(ret)
				{
					if( enableAP )
					{
						// Stays STARTING or CLOSING until onReceive or IsWifiApEnabled sees a
						// settled state.
						m_TempStatusAP = WIFI_AP_STATE_STARTING;
					}
					else
					{
						m_TempStatusAP = WIFI_AP_STATE_CLOSING;
					}
					
					bRes = true;
				}
				else
				{
					bRes = false;
					m_TempStatusAP = WIFI_AP_STATE_NOTHING;
				}
				
				Log.d("ATTAPNWidget","EnableMobileHotspot result="+retobj.toString());
			}
			catch (Exception e) {
				bRes = false;
				m_TempStatusAP = WIFI_AP_STATE_NOTHING;
				Log.d("ATTAPNWidget","EnableMobileHotspot failed: "+e.toString());
			}
		}
		return bRes;
	}
	
	/**
	 * Bit indexes for WifiConfiguration.allowedKeyManagement; bit 4 is set as SECURITY_WPA2_PSK
	 * next to the public KeyMgmt values.
	 */
	public static class SecurityKey
	{
		public static final int SECURITY_NONE 	 = 0;
		public static final int SECURITY_WPA_PSK = 1;
		public static final int SECURITY_WPA_EAP = 2;
		public static final int SECURITY_WPA2_PSK = 4;
		private SecurityKey()
		{
			
		}
	}
	
	private boolean IsHTC()
	{
		boolean bResult = false;
		// True only when the manufacturer matches and the model is one of two names, both compared
		// ignoring case.
		if(Build.MANUFACTURER.equalsIgnoreCase("HTC"))
		{
			if (Build.MODEL.equalsIgnoreCase("HTC One") || Build.MODEL.equalsIgnoreCase("HTC One mini")){
				bResult = true;
			}
			
		}
		return bResult;
	}
	
	private WifiConfiguration getHtcWifiApConfiguration(WifiConfiguration configStandard)
	{
		// Works on the same object it was given, so the caller's configuration is modified in
		// place; on any failure it is returned with whatever fields had been copied by then.
		WifiConfiguration htcWifiConfig = configStandard;
		Log.d("ATTAPNWidget","Reading HTC wifi config");
		try {
			// Reads a private profile object from the configuration by reflection and copies its
			// SSID, key and security type onto the standard fields.
			Field mWifiApProfile = Class.forName(configStandard.getClass().getName()).getDeclaredField("mWifiApProfile");
			mWifiApProfile.setAccessible(true);
			Object obj_mWifiapProfile = mWifiApProfile.get(configStandard);
			
			Class<?> hotspotConfig = Class.forName(obj_mWifiapProfile.getClass().getName());
			Field SSID = hotspotConfig.getDeclaredField("SSID");
			SSID.setAccessible(true);
			htcWifiConfig.SSID = (String)SSID.get(obj_mWifiapProfile);
			
			Field KEY = hotspotConfig.getDeclaredField("key");
			KEY.setAccessible(true);
			htcWifiConfig.preSharedKey = (String)KEY.get(obj_mWifiapProfile);
			
			Field Security = hotspotConfig.getDeclaredField("secureType");
			Security.setAccessible(true);
			String secur = (String)Security.get(obj_mWifiapProfile);
			// Any security type other than open is mapped to bit 4.
			if (secur.equalsIgnoreCase("open"))
			{
				htcWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			}
			else
			{
				htcWifiConfig.allowedKeyManagement.set(SecurityKey.SECURITY_WPA2_PSK);
			}
			
			Log.d("ATTAPNWidget","HTC SSID     : "+htcWifiConfig.SSID);
			Log.d("ATTAPNWidget","HTC password : "+(htcWifiConfig.preSharedKey != null ? "****" : "null"));
			Log.d("ATTAPNWidget","HTC Security : "+secur);
			
			
		} catch (Exception e) {
			Log.d("ATTAPNWidget", "getHtcWifiApConfiguration failed: "+e.getMessage());
		}
	
		
		return htcWifiConfig;
	}
	
	public WifiConfiguration getWifiApConfiguration()
	{
		WifiManager wifi = (WifiManager)m_Context.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration configuration = null;
		try{
			Method method = wifi.getClass().getMethod("getWifiApConfiguration");
			// Any failure, including a missing hidden method, gives null; callers test for null.
			Object obj = method.invoke(wifi); // call the method on wifi object
			configuration = (WifiConfiguration) obj;
			
			// On the models matched by IsHTC the standard fields are refilled from the private
			// profile.
			if (IsHTC())
			{
				configuration = getHtcWifiApConfiguration(configuration);
			}
			
        }catch (Exception e) {
        	e.printStackTrace();
        	configuration = null;
        }
		
		return configuration;
	}
	
	public void setWifiApConfiguration(WifiConfiguration config)
	{
		WifiManager wifi = (WifiManager)m_Context.getSystemService(Context.WIFI_SERVICE);
        try{
        	Method method = wifi.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
        	// Errors are only printed, so callers get no signal that the system configuration was
        	// not written.
        	method.invoke(wifi, config);
        }catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	public void DisconnectCurrentWifi(Context context)
	{
		WifiManager m_WifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		m_WifiManager.disconnect();
	}
	

	public static Boolean IsAPNSelected(Context context)
	{
		String currentAPNName = "";
		// Without the APN service, or when the remote call fails, the name stays empty and the
		// result is false.
		IApnService apnservice = APNServiceHelper.GetAPNService(context);
		if( apnservice != null )
		{
			try {
				currentAPNName = apnservice.getLastKnownApnName();
			} catch (RemoteException e) {
				// Nothing...
			}				
			
		}
		
		// The comparison ignores case; a null name returns false.
		if( currentAPNName != null && currentAPNName.compareToIgnoreCase(ActiveApnName) == 0 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static String getCurrentAPNSelected(Context context)
	{
		// Returns an empty string when the service is unavailable or the remote call fails.
		String currentAPNName = "";
		IApnService apnservice = APNServiceHelper.GetAPNService(context);
		if( apnservice != null )
		{
			try {
				currentAPNName = apnservice.getLastKnownApnName();
			} catch (RemoteException e) {
				// Nothing...
			}				
			
		}
		
		return currentAPNName;
	}

	
	/**
	 * Decides in this order: the group-play flag grants at once; a missing APN service or a
	 * failing remote call refuses; an available promo mode grants; otherwise the APN must be the
	 * active name or empty and the usage meter must be synced, and then its isMHS option (false
	 * when absent) decides.
	 */
	public static Boolean IsMobileHotSpotAllowed(Context context)
	{
		Boolean	bRet = false;
		
		Log.i("ATTAPNWidget",">>> IsMobileHotSpotAvailable()");
		
		if( m_bMHSStartedByGroupPlay )
		{
			Log.i("ATTAPNWidget","<<< IsMobileHotSpotAvailable()=true, MHS started by Group Play");
			bRet = true;
		}
		else
		{
			IApnService apnservice = APNServiceHelper.GetAPNService(context);
			if( apnservice == null )
			{
				Log.i("ATTAPNWidget","<<< IsMobileHotSpotAvailable()=false: GetAPNService() return null");
				bRet = false;
			}
			else
			{
				String currentAPNName;
				int	 dataState;
				try {
					currentAPNName = apnservice.getLastKnownApnName();
					dataState = apnservice.getLastKnowConnectStatus();
				} catch (RemoteException e) {
					bRet = false;
					Log.i("ATTAPNWidget","<<< IsMobileHotSpotAvailable()=false:" + e.getMessage());
					return bRet;
				}
	
				MainUsageService usageservice = MainUsageService.getInstance();
				if (usageservice !=null && usageservice.GetIsPromoModeAvailable())
				{
					bRet = true;
				}
				else
				{
					UsageMeter usagemeter = MainUsageService.getInstance().getUsage();
					// An empty APN name is accepted as well as the active name, compared ignoring
					// case.
					if( ( currentAPNName != null ) && ( ( currentAPNName.compareToIgnoreCase(ActiveApnName) == 0 ) || (currentAPNName.length() == 0) ) )
					{
						if( ( usagemeter != null ) && ( usagemeter.IsSync ) )
						{
							// Only a synced meter is consulted; an unsynced or missing meter
							// returns false at once below.
							bRet = usagemeter.GetOptionBool("isMHS",false);
							Log.i("ATTAPNWidget","MHS Flag ="+bRet);
						}
						else
						{
							if( usagemeter == null  )
							{
								Log.i("ATTAPNWidget","usagemeter is Null");
							}
							else
							{
								Log.i("ATTAPNWidget","IsServerSync is false");
							}
							Log.i("ATTAPNWidget","<<< IsMobileHotSpotAvailable()=false");
							bRet = false;
							return bRet;
						}
					}
					else
					{
						Log.i("ATTAPNWidget","Invalid APN name");
						if (currentAPNName != null)
						{
							Log.i("ATTAPNWidget","currentAPNName="+currentAPNName);
						}
						else
						{
							Log.i("ATTAPNWidget","currentAPNName is null");
						}
						Log.i("ATTAPNWidget","getLastKnowConnectStatus="+String.valueOf(dataState));
					}
					
					Log.i("ATTAPNWidget","<<< IsMobileHotSpotAvailable()="+bRet);
				}
			}
		}

		return bRet;
	}

	/**
	 * The handler is replaced on every call, even while a worker is still running; run() reads it
	 * only at the end, so a running check answers the most recent caller and no second thread is
	 * started.
	 */
	public void StartCheckHotSpotAllowedWithMag(Handler handler)
	{
		m_ValidityHandler = handler;
		if( ( m_Thread == null ) || ( m_Thread.isAlive() == false ) )
		{
			m_Thread = new Thread(this);
			m_Thread.start();
		}
	}

	@Override
	public void run() {
		// Cleared first so that a sync end received before this check does not end the wait below.
		m_bMagRequestCompleted = false;
		
		boolean bSimulateMAGCheck = false;
		
		// A real MAG check is only requested if the last one is more than 3 minutes old.
		long lLastMagCheckTime = PreferencesUtils.getLastManuelMagCheckTime(m_Context);
		// Example: a check recorded 2 minutes ago gives 120000 ms, under the 180000 ms limit, so
		// no sync is requested and the answer is simulated; at 4 minutes a real sync starts and
		// the new time is stored.
		if( ( System.currentTimeMillis() - lLastMagCheckTime ) < MAG_REQUEST_DELAY )
		{
			bSimulateMAGCheck = true;
		}
		else
		{
			PreferencesUtils.setLastManuelMagCheckTime(m_Context,System.currentTimeMillis());
		}
		
		if( !bSimulateMAGCheck )
		{
			MainUsageService usageservice = MainUsageService.getInstance();
			usageservice.startSynchro();
		}
		else
		{
			Log.d("ATTAPNWidget","Simulate MAG check...");
		}
		
		boolean bEndCheck = false;
		long lStartTime = System.currentTimeMillis();
		long lDelta = System.currentTimeMillis(); 
		boolean bTimeout=false;
		
		// Polls the clock and the flag with no pause: a simulated check ends after 5 s and never
		// times out, while a real one ends when the sync-end broadcast sets the flag or after 30
		// s.
		do
		{
			lDelta = System.currentTimeMillis() -  lStartTime;
			
			if( bSimulateMAGCheck )		// Simulate the delay of a response from the MAG
			{
				if( lDelta >= 5000 )	// Wait 5 seconds to simulate the response of the MAG
				{
					bEndCheck = true;
				}
			}
			else
			{
				// Wait 30 seconds to get the response from the MAG. Normally the MAG reply as soon as possible
				if( lDelta >= 30000 )
				{
					bTimeout=true;
					bEndCheck = true;
				}
				else
				{
					bEndCheck = m_bMagRequestCompleted;
				}
			}
			
		} while ( bEndCheck == false );
		
		
		// Evaluated on every path, but its result is used only when the wait did not time out.
		boolean validsim = IsMobileHotSpotAllowed(m_Context);
		
		Message msg;
		if( bTimeout )
		{
			// If the MAG does not answer in time, the eligibility check has failed.
			msg = m_ValidityHandler.obtainMessage(WIFI_AP_SERVERELIGIBILITY_FAILED);
			Log.d("ATTAPNWidget","MAG not responding. Eligibility check has failed.");
		}
		else
		{
			if (validsim) 
				msg = m_ValidityHandler.obtainMessage(WIFI_AP_SERVERELIGIBILITY_OK);
			else
				msg = m_ValidityHandler.obtainMessage(WIFI_AP_SERVERELIGIBILITY_NO);
		}
		// When the handler is m_MhsHandler, the message reaches OnEntitlementResult on the main
		// thread.
		m_ValidityHandler.sendMessage(msg);
	}   
	
	/**
	 * Runs the MhsOperation values in order and reports to the screens through the Entitlement.Result,
	 * update.Eligibility, hide.Eligibility and command broadcasts. False if a sequence already runs.
	 */
	public boolean StartMhsOperation(int[] operations)
	{
		// The array is kept by reference and must not be null; an empty array ends at once as a
		// success.
		if( m_MhsOperations != null )
		{
			return false;
		}
		m_MhsOperations = operations;
		m_MhsNextOperation = 0;
		RunNextMhsOperation();
		return true;
	}
	
	public boolean isWaitingAck()
	{
		return m_MhsOperations != null;
	}
	
	private void RunNextMhsOperation()
	{
		// Example: for {0, 1} the first call runs the check, its eligible answer runs the enable
		// step, and the enabled broadcast calls this again with the index at 2, which ends the
		// sequence as a success.
		if( m_MhsNextOperation >= m_MhsOperations.length )
		{
			EndMhsOperation(true);
		}
		else if( m_MhsOperations[m_MhsNextOperation++] == MhsOperation.ENTITLEMENT_CHECK.getValue() )
		{
			m_bCheckPending = true;
			// The 40 s timeout is posted before the worker starts; the worker's own wait ends at
			// 30 s, so its answer normally comes first and removes the timeout.
			m_MhsHandler.postDelayed(m_CheckTimeout, CHECK_TIMEOUT);
			StartCheckHotSpotAllowedWithMag(m_MhsHandler);
		}
		else
		{
			Intent intent = new Intent(INTENT_EVENT_UPDATE_ELIGIBILITY);
			intent.putExtra("title", m_Context.getString(R.string.mhs_hotspot_title));
			intent.putExtra("message", m_Context.getString(R.string.mhs_activation_in_progress));
			m_Context.sendBroadcast(intent);
			
			// A refused or failed switch ends the sequence as failed without waiting.
			if( !EnableMobileHotspot(true) )
			{
				EndMhsOperation(false);
			}
			else if( getMobileHotspotConnected() )
			{
				RunNextMhsOperation();
			}
			else
			{
				//- Wait for the WIFI_AP_STATE_CHANGED event (OnMhsStateChanged)
				m_bAckPending = true;
				m_MhsHandler.postDelayed(m_MhsTimeout, MHS_TIMEOUT);
			}
		}
	}
	
	private void OnEntitlementResult(int what)
	{
		if( m_bCheckPending )
		{
			m_bCheckPending = false;
			m_MhsHandler.removeCallbacks(m_CheckTimeout);
			
			//- eligibility: 1 eligible, 2 no answer in time, 3 not eligible
			int eligibility = ( what == WIFI_AP_SERVERELIGIBILITY_OK ) ? 1 : ( ( what == WIFI_AP_SERVERELIGIBILITY_NO ) ? 3 : 2 );
			Intent intent = new Intent(INTENT_EVENT_ENTITLEMENT_RESULT);
			intent.putExtra("eligibility", eligibility);
			m_Context.sendBroadcast(intent);
			
			if( eligibility == 1 )
			{
				RunNextMhsOperation();
			}
			else
			{
				// A refused or failed check ends the sequence here without the command and
				// hide.Eligibility broadcasts that EndMhsOperation sends; screens learn the
				// outcome only from Entitlement.Result.
				m_MhsOperations = null;
			}
		}
	}
	
	private void OnMhsStateChanged(int state)
	{
		boolean bEnabled = ( state == WIFI_AP_STATE_ENABLED ) || ( state == WIFI_AP_STATE2_ENABLED );
		// FAILED counts as stopped, so a failed start ends the sequence at once instead of waiting
		// for the timeout.
		boolean bStopped = ( state == WIFI_AP_STATE_DISABLED ) || ( state == WIFI_AP_STATE2_DISABLED ) ||
						   ( state == WIFI_AP_STATE_FAILED ) || ( state == WIFI_AP_STATE2_FAILED );
		if( m_bAckPending && ( bEnabled || bStopped ) )
		{
			m_bAckPending = false;
			// The timeout is removed so that it cannot later end a sequence that has already moved
			// on.
			m_MhsHandler.removeCallbacks(m_MhsTimeout);
			if( bEnabled )
			{
				RunNextMhsOperation();
			}
			else
			{
				EndMhsOperation(false);
			}
		}
	}
	
	private void EndMhsOperation(boolean bSuccess)
	{
		// Clears the busy state first, so StartMhsOperation accepts a new sequence even while
		// these broadcasts are being handled.
		m_MhsOperations = null;
		m_bAckPending = false;
		if( !bSuccess )
		{
			//- Shown by the hotspot screen as a network issue
			PreferencesUtils.setLastMhsErrorAtStartup(m_Context, 14);
		}
		
		Intent intent = new Intent(INTENT_EVENT_COMMAND);
		intent.putExtra("ShowProgress", false);
		m_Context.sendBroadcast(intent);
		
		intent = new Intent(INTENT_EVENT_HIDE_ELIGIBILITY);
		// On failure the screens are told to disable the switch; on success it is left enabled.
		intent.putExtra("DisableSwitch", !bSuccess);
		m_Context.sendBroadcast(intent);
	}
	
	/** Stops waiting for the hotspot to come up; the running sequence ends without a result. */
	public void StopAsyncTaskMhsTimeout()
	{
		if( m_bAckPending )
		{
			m_bAckPending = false;
			// Removing the timeout keeps it from later calling EndMhsOperation and storing the
			// failure code; no broadcast is sent here.
			m_MhsHandler.removeCallbacks(m_MhsTimeout);
			m_MhsOperations = null;
		}
	}
	
	/** Drops the pending eligibility check; its answer is ignored and the running sequence ends. */
	public void StopAsyncTaskCheckNewApiTimeout()
	{
		if( m_bCheckPending )
		{
			m_bCheckPending = false;
			// Removing the timeout keeps it from sending a failed result after the check has been
			// dropped.
			m_MhsHandler.removeCallbacks(m_CheckTimeout);
			m_MhsOperations = null;
		}
	}
    

	public String GetSSID()
	{
		String SSID;
		
		// While the hotspot is confirmed on, a non-empty SSID from the system configuration is
		// used; otherwise supported devices read the stored name, and other devices try the system
		// configuration and then a generated unique name.
		if( getMobileHotspotConnected() )
		{
			WifiConfiguration config = getWifiApConfiguration();
			if( config != null && config.SSID != null && !config.SSID.isEmpty() )
			{
				return config.SSID;
			}
		}
		
		if(DevicesInfo.getDeviceFeatures().GetDeviceIsSupported())
		{
			SSID =  PreferencesUtils.getSSID(m_Context);
		}
		else
		{
			WifiConfiguration config;
			
			config = getWifiApConfiguration();
			if (config != null && config.SSID != null && !config.SSID.isEmpty())
			{
				SSID = config.SSID;
			}
			else
			{
				SSID = PreferencesUtils.getUnSupportedDeviceUniqueNetworkName(m_Context);
			}
		}
		
		return SSID;
	}

	public String GetPassword(Context context)
	{
		String Password;
		
		// Same order as GetSSID; on unsupported devices without a stored system key the result is
		// an empty string.
		if( getMobileHotspotConnected() )
		{
			WifiConfiguration config = getWifiApConfiguration();
			if( config != null && config.preSharedKey != null && !config.preSharedKey.isEmpty() )
			{
				return config.preSharedKey;
			}
		}
		
		if(DevicesInfo.getDeviceFeatures().GetDeviceIsSupported())
		{
			Password =  PreferencesUtils.getPassword(context);
		}
		else
		{
			Password = "";
			WifiConfiguration config;
			
			config = getWifiApConfiguration();
			if (config != null && config.preSharedKey != null && !config.preSharedKey.isEmpty())
			{
				Password = config.preSharedKey;
			}
		}
		
		return Password;
	}    
   
	public boolean GetIsSecurity(Context context)
	{
		boolean bIsSecurity;
		
		// When the hotspot is off on a supported device the stored flag decides, with an unset
		// flag read as secured; otherwise the system configuration is secured if the WPA_PSK bit
		// or bit 4 is set.
		if( !getMobileHotspotConnected() && DevicesInfo.getDeviceFeatures().GetDeviceIsSupported())
		{
			bIsSecurity = PreferencesUtils.getGenericPref(context,"ap_secure","1").compareToIgnoreCase("1") == 0;
		}
		else
		{
			WifiConfiguration config = getWifiApConfiguration();
			boolean hasWpaPsk = config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK);
			boolean hasWpa2Psk = config.allowedKeyManagement.get(SecurityKey.SECURITY_WPA2_PSK);
			bIsSecurity = hasWpaPsk | hasWpa2Psk;
		}
		
		return bIsSecurity;
	}
	
	public boolean GetIsPasswordHidden()
	{
		// An unset preference reads as "1", so the password is hidden by default.
		return PreferencesUtils.getGenericPref(m_Context,"ap_hidepassword","1").compareToIgnoreCase("1") == 0;
	}
	public void setPasswordHiddenConfiguration(boolean hidePassword)
	{
		PreferencesUtils.setGenericPref(m_Context, "ap_hidepassword", hidePassword ? "1" : "0" );
	}
	
	public WifiConfiguration getInternalConfiguration()
	{
		WifiConfiguration config = new WifiConfiguration();
		
		// Builds the configuration that EnableMobileHotspot passes to the system from the
		// unslotted preferences, with the password taken from GetPassword.
		config.SSID = PreferencesUtils.getGenericPref(m_Context,"ap_ssid");
		
		config.allowedKeyManagement.clear();
		String secured = PreferencesUtils.getGenericPref(m_Context,"ap_secure");
		if( secured.equalsIgnoreCase("1") )
		{
			// Apply HTC security workaround for HTC One and One X only if SDK version is <= 4.1
			if( Build.MODEL.equals("LG-P700") || Build.MODEL.equals("HTC One") || Build.MODEL.equals("HTC One X") )
			{
				boolean bUseWorkaround = false;
				if( ( Build.MODEL.equals("HTC One") || Build.MODEL.equals("HTC One X") ) && ( Build.VERSION.SDK_INT <= 16 ) )
				{
					bUseWorkaround = true;
				}
				
				if( bUseWorkaround )
				{
					Log.d("ATTAPNWidget","Applying security workaround");
					config.allowedKeyManagement.set(6);	//! HTC workaround key management value
				}
				else
				{
					config.allowedKeyManagement.set(SecurityKey.SECURITY_WPA2_PSK);	
				}
			}
			else
			{
				config.allowedKeyManagement.set(SecurityKey.SECURITY_WPA2_PSK);
			}
			// The open authentication algorithm is set only on the secured path.
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		}
		else
		{
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		config.preSharedKey = GetPassword(m_Context);
		// The SSID is hidden when the MHS slot's broadcast flag is off; an unset flag reads as
		// "1", so by default the SSID is broadcast.
		config.hiddenSSID = !IsCurrentBroadcast(m_Context, AccessPointConfig.MHS);
		
		return config;
	}
	public void setInternalConfiguration(String ssid, boolean secure, String password, boolean hidepassword)
	{
		// Writes only the four unslotted keys that getInternalConfiguration reads; the slot-keyed
		// values are written by the static overload.
		PreferencesUtils.setGenericPref(m_Context, "ap_ssid", ssid);
		PreferencesUtils.setGenericPref(m_Context, "ap_secure", secure ? "1" : "0" );
		PreferencesUtils.setGenericPref(m_Context, "ap_password", password );
		PreferencesUtils.setGenericPref(m_Context, "ap_hidepassword", hidepassword ? "1" : "0" );
	}
	
	public boolean setConfiguration(String ssid, boolean secure, String password)
	{
		boolean bRes = false;
		
		// A null or empty SSID returns false with nothing written; otherwise the result is true
		// even if the system write fails, because setWifiApConfiguration swallows its errors.
		if( ( ssid != null ) && ( ssid.length() > 0 ) )
		{
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = ssid;
			config.allowedKeyManagement.clear();
			if( secure )
			{
				config.allowedKeyManagement.set(SecurityKey.SECURITY_WPA2_PSK);
			}
			else
			{
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			}
			config.preSharedKey = password;
			
			setWifiApConfiguration(config);
			
			bRes = true;
		}
		
		return bRes;
	}
	
	   /**
	    * Fills a missing stored SSID as a side effect, but readiness depends only on security and
	    * password: a secured setting with a null or empty password is incomplete, and an open one
	    * is always complete.
	    */
	   public static boolean IsConfigurationComplete(Context context)
	   {
	       boolean bReady = false;
	       
	    	try {
		    		WifiConfiguration netConfig = new WifiConfiguration();
		    		    		
		    		String SSID = PreferencesUtils.getGenericPref(context,"ap_ssid");
		    		netConfig.SSID = SSID;
		    		netConfig.allowedKeyManagement.clear();
		    		String secured = PreferencesUtils.getGenericPref(context,"ap_secure");
		    		if( secured.equalsIgnoreCase("1") )
		    		{
		    			netConfig.allowedKeyManagement.set(SecurityKey.SECURITY_WPA2_PSK);
		    		}
		    		else
		    		{
		    			netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		    		}
		    		netConfig.preSharedKey = PreferencesUtils.getPassword(context);
	            
		    		// A missing SSID is replaced by a generated unique name on supported devices,
		    		// or by the system hotspot SSID on others; an empty string is stored when that
		    		// lookup fails.
		    		if( SSID == null || SSID.length() == 0 )
		    		{
		    			if(DevicesInfo.getDeviceFeatures().GetDeviceIsSupported())
		    			{
		    				String ssidname = PreferencesUtils.getUniqueNetworkName();
		    				PreferencesUtils.setGenericPref(context, "ap_ssid", ssidname );
		    			}
		    			else
		    			{
		    				WifiConfiguration config;
		    				String ssidname = "";
		    				
		    				WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		    				try{
		    		        	Method method = wifi.getClass().getMethod("getWifiApConfiguration");
		    		        	Object retobj = method.invoke(wifi);
		    		        	config = (WifiConfiguration) retobj;
		    		        	if( !config.SSID.isEmpty() )
		    					{
		    		        		ssidname = config.SSID;
		    					}
		    	            }
		    				catch (Exception e) {
		    		        	e.printStackTrace();
		    		        }
		    				
		    				PreferencesUtils.setGenericPref(context, "ap_ssid", ssidname );
		    			}
		    		}
							
	            	bReady = true;	
	            	// Example: ap_secure "1" with an empty password sets bit 4 but not NONE, so
	            	// the result is false; with ap_secure "0" the NONE bit is set and the result
	            	// is true whatever the password.
	            	if((netConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)==false) && ((netConfig.preSharedKey == null) || (netConfig.preSharedKey.length() == 0)))
	            	{
	            		bReady = false;
	            	}
	            	        	    			
	        } catch (Exception e) {
	            e.printStackTrace();
	            Log.e("ATTAPNWidget","IsConfigurationComplete exception: "+e.getMessage());
	        }
	        Log.i("ATTAPNWidget","IsConfigurationComplete: "+bReady);
	  
	        return bReady;
	   }

	   public static String getSSID(Context context)
	   {
	   		String SSID = PreferencesUtils.getGenericPref(context,"ap_ssid");
	   		
	   		return SSID;
	   }

	   /**
	    * Switches the hotspot like EnableMobileHotspot, but without checking the current state,
	    * without touching any temporary status, and with a configuration built only from the
	    * stored SSID, security and password.
	    */
	   public static boolean setMobileHotspot(Context context ,boolean enableAP)
	   {
		   boolean bSucceed = false;
		   
		   try {
				WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				
				if( enableAP )
				{
            		wifi.setWifiEnabled(false);
				}
				
        		WifiConfiguration netConfig = new WifiConfiguration();
        		
        		netConfig.SSID = PreferencesUtils.getGenericPref(context,"ap_ssid");
        		
        		netConfig.allowedKeyManagement.clear();
        		String secured = PreferencesUtils.getGenericPref(context,"ap_secure");
        		if( secured.equalsIgnoreCase("1") )
        		{
        			netConfig.allowedKeyManagement.set(SecurityKey.SECURITY_WPA2_PSK);
        		}
        		else
        		{
        			netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        		}
        		netConfig.preSharedKey = PreferencesUtils.getPassword(context);
        
		        Method method = wifi.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
				Object retobj = method.invoke(wifi, netConfig, enableAP);
				Boolean ret = (Boolean) retobj;
				// True only when the hidden call itself returns true; any exception leaves false.
				if(ret)
				{
					bSucceed = true;
				}
				Log.i("ATTAPNWidget","setMobileHotspot("+enableAP+")="+bSucceed);
			}
			catch (Exception e) {
	            e.printStackTrace();
	            Log.e("ATTAPNWidget","setMobileHotspot exception: "+e.getMessage());
	        }
			
			return bSucceed;
	   }
	   
	   /** IsConfigurationComplete's check, which fills in a missing SSID and password; callers pass false and no use of true is known. */
	   public static boolean CheckConfig(Context context, boolean bUnused)
	   {
		   return IsConfigurationComplete(context);
	   }
	   
	   //- Slot-keyed settings (AccessPointConfig.MHS or SCREEN_SHARE), stored under AccessPointHelper's names
	   private static String getKeyName(int slot, String name)
	   {
		   // Maps a slot and a field name to its preference key; every slot-keyed getter and
		   // setter below goes through this.
		   return AccessPointHelper.getFieldNameFromKeyName(slot, name, false);
	   }
	   
	   private static boolean IsCurrentFlag(Context context, int slot, String name)
	   {
		   // An unset flag reads as true; any stored value other than "1", compared ignoring case,
		   // reads as false.
		   return PreferencesUtils.getGenericPref(context, getKeyName(slot, name), "1").compareToIgnoreCase("1") == 0;
	   }
	   
	   private static void setCurrentFlag(Context context, int slot, String name, boolean value)
	   {
		   PreferencesUtils.setGenericPref(context, getKeyName(slot, name), value ? "1" : "0");
	   }
	   
	   public static String getCurrentSSID(Context context, int slot)
	   {
		   return PreferencesUtils.getGenericPref(context, getKeyName(slot, AccessPointField.AP_SSID_NAME));
	   }
	   
	   public static String getCurrentPassword(Context context, int slot)
	   {
		   return PreferencesUtils.getGenericPref(context, getKeyName(slot, AccessPointField.AP_PASSWORD_NAME));
	   }
	   
	   public static boolean IsCurrentSecurity(Context context, int slot)
	   {
		   return IsCurrentFlag(context, slot, AccessPointField.AP_SECURITY_NAME);
	   }
	   
	   public static boolean IsCurrentPasswordHidden(Context context, int slot)
	   {
		   return IsCurrentFlag(context, slot, AccessPointField.AP_HIDEPASSWORD_NAME);
	   }
	   
	   public static boolean IsCurrentBroadcast(Context context, int slot)
	   {
		   return IsCurrentFlag(context, slot, AccessPointField.AP_BROADCAST_NAME);
	   }
	   
	   public static void setCurrentPasswordHidden(Context context, int slot, boolean hidePassword)
	   {
		   setCurrentFlag(context, slot, AccessPointField.AP_HIDEPASSWORD_NAME, hidePassword);
	   }
	   
	   /**
	    * Writes the slot's SSID and password as given and stores the three booleans as "1" or "0".
	    */
	   public static void setInternalConfiguration(Context context, int slot, String ssid, boolean secure, String password, boolean hidepassword, boolean broadcast)
	   {
		   PreferencesUtils.setGenericPref(context, getKeyName(slot, AccessPointField.AP_SSID_NAME), ssid);
		   PreferencesUtils.setGenericPref(context, getKeyName(slot, AccessPointField.AP_PASSWORD_NAME), password);
		   setCurrentFlag(context, slot, AccessPointField.AP_SECURITY_NAME, secure);
		   setCurrentFlag(context, slot, AccessPointField.AP_HIDEPASSWORD_NAME, hidepassword);
		   setCurrentFlag(context, slot, AccessPointField.AP_BROADCAST_NAME, broadcast);
	   }
	   
	   /** Writes the system hotspot configuration; a hotspot that does not broadcast hides its SSID. */
	   public static boolean setConfiguration(Context context, String ssid, boolean secure, String password, boolean broadcast)
	   {
		   boolean bRes = false;
		   
		   // A null or empty SSID returns false with nothing written.
		   if( ( ssid != null ) && ( ssid.length() > 0 ) )
		   {
			   WifiConfiguration config = new WifiConfiguration();
			   config.SSID = ssid;
			   config.hiddenSSID = !broadcast;
			   config.allowedKeyManagement.set(secure ? SecurityKey.SECURITY_WPA2_PSK : WifiConfiguration.KeyMgmt.NONE);
			   config.preSharedKey = password;
			   
			   WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			   try {
				   Method method = wifi.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
				   method.invoke(wifi, config);
				   // Unlike the instance setConfiguration, true here means the hidden call
				   // completed without throwing.
				   bRes = true;
			   }
			   catch (Exception e) {
				   Log.e("ATTAPNWidget","setConfiguration exception: "+e.getMessage());
			   }
		   }
		   
		   return bRes;
	   }
}
