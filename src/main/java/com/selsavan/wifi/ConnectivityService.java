/*
 * Watches Wi-Fi, connectivity and SIM broadcasts for MainWifiService, and drives automatic
 * connection and logon to hotspots that m_Wispr reports as compatible. Scan results can start a
 * WifiConnectThread, which runs ConnectToSSID off the receiver thread. A new connection, or a SIM
 * state change, starts a MsisdnHandler retry chain. That chain waits for a customer number and
 * then calls StartAuthentification or StartScan. Authentification runs run() on m_Thread and
 * reports through handler message codes. Those codes are kept in m_lastServiceResponse and trigger
 * notifications, logs or activity refreshes on the service. m_lastReconnect is shared between the
 * scan and disconnect paths to throttle reconnect attempts.
 */
package com.selsavan.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.selsavan.R;
import com.selsavan.devices.DevicesInfo;
import com.selsavan.reflect.TelephonyIntentsReflect;
import com.selsavan.reporting.ReportingManager;
import com.selsavan.utils.PreferencesUtils;
import com.selsavan.utils.UsageMeterUtils;
import com.selsavan.wifi.Oem.AttWispr;

import java.util.Calendar;
import java.util.List;

public class ConnectivityService extends BroadcastReceiver implements Runnable
{
    private static  final String TAG="ATTAPNWidget";

    
	/**
	 * Owning service: supplies system services and receives refresh and notification calls.
	 */
	MainWifiService m_Service;

	WifiManager 	m_WifiManager;
	SmartClientWispr	m_Wispr;
	TelephonyManager	m_TelephonyManager;
	/**
	 * True while the last NETWORK_STATE_CHANGED seen was connected. It lets a disconnect cancel
	 * the notification only once.
	 */
	boolean	m_bLastConnectionState =	false;	
	/**
	 * Time in ms of the last enableNetwork call, or 0 after a connection. Scan-triggered
	 * autoconnect is blocked until 10 s past this value.
	 */
	private long    m_lastReconnect=0;
	private static	final long TIMEOUT_RECONNECT= 10*1000;  // 10 Secondes reconnect timeout, to avoid reconnect loop 
    private static	final long TIMEOUT_RECONNECT_AFTER_DISCONNECT= 5*1000;  // 5 Secondes  Used to decreased reconnect loop when there is a disconnect
	/**
	 * Last compatible SSID seen in a scan, or "" if none. ConnectIfAvailable connects to it.
	 */
	private String	m_lastKnowSSID=""; 
	/**
	 * Last SIM readiness seen. The scan chain restarts only when this value flips.
	 */
	boolean	m_LastSimReady	=	false;
	
	/**
	 * msisdnHandler ends its chain by calling StartAuthentification; msisdnScanHandler ends its
	 * chain by calling StartScan.
	 */
	private MsisdnHandler msisdnHandler = new MsisdnHandler(false);
	private MsisdnHandler msisdnScanHandler = new MsisdnHandler(true);
	
	
	
	/**
	 * Created with no looper argument, so messages run on the thread that constructed this object.
	 * run() posts its results here from m_Thread.
	 */
	private Handler	handler=new Handler()
	{
			@Override
			public void	handleMessage(Message msg)
			{
				// Every code is stored first so GetServiceStatus can report it: 3 means logon
				// started, 4 success, 5 failure. Codes 0 and 1 fall through to the refresh branch.
				m_lastServiceResponse =	msg.what;
		        Log.d(TAG,"handleMessage:"+String.valueOf(m_lastServiceResponse));
				if (msg.what == 3)
				{
				}
				else if	(msg.what == 4) // Success
				{
					ReportingManager.getInstance(m_Service).AddGlobalLog("wifi_wispr",1L,true);
				}		
				else if	(msg.what == 5) // Failed
				{
					m_Service.showNotification(R.string.wifi_notification_failed);
					ReportingManager.getInstance(m_Service).AddErrorLog("WISPR_FAILED");				
				}
				else
				{
					// refresh other case
					m_Service.refrechActivity();
				}
			}
	}; 

	
	/**
	 * Last handler message code, reset to 0 on disconnect.
	 */
	int m_lastServiceResponse =	0; // Unknow state
	/**
	 * Return value of the last logon attempt. It is -1 while unknown, 1 means success, and
	 * StartAuthentification resets it to -1 before each run.
	 */
	int m_lastWisprResponse =	-1; // Unknow state
	Thread m_ConnectThread;
	Thread m_Thread = null;

	/**
	 * Registers this object as a receiver on the service and fires an initial scan. That scan's
	 * results come back through onReceive as SCAN_RESULTS_AVAILABLE_ACTION.
	 */
	public ConnectivityService(MainWifiService service)
	{
		m_Service=service;
		
		m_WifiManager=(WifiManager)m_Service.getSystemService(Context.WIFI_SERVICE); 
       	m_TelephonyManager = (TelephonyManager)m_Service.getSystemService(Context.TELEPHONY_SERVICE);

   		// m_Wispr is used for compatibility and credential checks on the receiver path. run()
   		// builds its own AttWispr for each logon.
   		m_Wispr = new AttWispr(m_Service,m_WifiManager,m_TelephonyManager);
        
	    IntentFilter filter	=new IntentFilter();
	    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	    filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
	    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
	    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		
	    // register sim change 
	    filter.addAction(TelephonyIntentsReflect.ACTION_SIM_STATE_CHANGED());
	    
	    m_Service.registerReceiver(this, filter);
			   
        // Start first scan     
        m_WifiManager.startScan();
	}

	/**
	 * Each call starts a new thread and overwrites m_ConnectThread. Earlier threads are not
	 * stopped.
	 */
	public	void StartConnectThread(String ssid)
	{
		m_ConnectThread	=new Thread(new WifiConnectThread(ssid));
    	m_ConnectThread.start();
        Log.d(TAG, "Connection Thread started"); 	
	}

	
	public int GetServiceStatus()
	{
		return	m_lastServiceResponse;
	}
	
	public int GetLastAuthentificationError()
	{
		return	m_lastWisprResponse;
	}

	public boolean GetIsAuthentificationRunning()
	{
		return (m_Thread!= null && m_Thread.isAlive());
	}

	
	
	
	
	@Override 
	public void onReceive(Context context,Intent intent) 
	{ 
        String action = intent.getAction();
        // Scan results are ignored entirely unless credentials are valid and the device is
        // supported. In that case neither autoconnect nor m_lastKnowSSID is updated.
        if (action.equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        {
            Log.d(TAG, "receive SCAN_RESULTS_AVAILABLE_ACTION");
            if (m_Wispr.IsValidCredentials() && DevicesInfo.getDeviceFeatures().GetDeviceIsSupported())
            {
            	boolean autoconnect = WifiPreferences.GetAutoConnect(m_Service);
            	Log.d(TAG, "AutoConnect = "+String.valueOf(autoconnect));
            	// Example: enableNetwork called at t=100000 ms blocks autoconnect for any scan
            	// arriving before t=110000 ms.
            	if (m_lastReconnect+TIMEOUT_RECONNECT>Calendar.getInstance().getTimeInMillis())
            	{
            		// Reconnect timeout
            		autoconnect=false;
                	Log.d(TAG, "AutoConnect is disabled. Time out reached.");            		
            	}
            	String connectedssid=getSSID();
            		            	
                // Compatible hotspot available ?
                List<ScanResult> results = null;
                results	= m_WifiManager.getScanResults();
                String availablessid="";
                if (results != null)
                {
                    for	(ScanResult	res	: results)
                    {
                		if (res==null)
                            Log.d(TAG, "Wifi Scaan Result is null");
            			
                		if (res !=	null)
                		{
                            // Only the first compatible result starts a connect thread when nothing
                            // is connected. availablessid ends up holding the last compatible SSID in
                            // scan order.
                            if (m_Wispr.CompatibleHotSpot(res.SSID))
                            {
                            	availablessid=res.SSID;
                            	// Auto connection procedure
                            	if ((connectedssid==null || connectedssid.compareToIgnoreCase("")==0)&&(autoconnect==true))
                            	{
                                    Log.d(TAG, "-> StartConnectThread");
                                    StartConnectThread(res.SSID);
                                    // Clearing autoconnect stops later compatible results in the
                                    // same scan from starting more connect threads.
                                    autoconnect=false;
                            	}
                            }
                		}
                    }
                    
                    // Posts only when the compatible SSID changes: 1 if one is now present, 0 if
                    // none. Both codes make the handler refresh the activity.
                    if (!TextUtils.equals(m_lastKnowSSID, availablessid))
                    {
                    	m_lastKnowSSID=availablessid;
                    	if (m_lastKnowSSID.compareToIgnoreCase("")!=0)
                    		handler.sendEmptyMessage(1);
                    	else
                    		handler.sendEmptyMessage(0);                    	
                    }
					else
						Log.d(TAG, "last Know SSID is : <"+m_lastKnowSSID+">"); 	                    	
                }
                else
                    Log.d(TAG, "Scan result is empty"); 
            }
            else
            	Log.d(TAG, "IsValidCredentials() = false"); 
        }
        else if (action.equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION))
        {
            Log.d(TAG, "receive WIFI_STATE_CHANGED_ACTION");
        }
        else if (action.equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        { 
            Log.d(TAG, "receive NETWORK_STATE_CHANGED_ACTION");
            
            NetworkInfo network=(NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO); 
            // On connection, the reconnect throttle is cleared and the msisdn chain is restarted.
            // removeMessages(0) drops a pending step so only one chain runs at a time.
            if(network.isConnected()) 
            { 
            	// reset so the reconnect time out is not waited for
            	m_lastReconnect = 0;
            	
            	m_bLastConnectionState	=	true;
            	
            	String wifissid =getSSID();
            	Log.d(TAG, "Connectivity NETWORK_STATE_CHANGED "+wifissid+" Connected"); 
							
            	// Call auto authentifcation if needed
            	msisdnHandler.resetCountTry();
        		msisdnHandler.removeMessages(0);
        		msisdnHandler.sendEmptyMessageDelayed(0, 500);
            }
            else 
            { 
            	// TIMEOUT ON RECONNECT
            	if (m_lastReconnect+TIMEOUT_RECONNECT<Calendar.getInstance().getTimeInMillis())
            	{
       				// Timeout reached
            		 m_lastReconnect = Calendar.getInstance().getTimeInMillis()-TIMEOUT_RECONNECT+TIMEOUT_RECONNECT_AFTER_DISCONNECT;
            	}            	
            		
           	
            	Log.d(TAG, "Connectivity NETWORK_STATE_CHANGED Disconnected"); 
            	m_lastServiceResponse =	0;
				m_Service.refrechActivity();
				
				// Cancels the notification only on the transition from connected to disconnected,
				// not on repeated disconnect broadcasts.
				if (m_bLastConnectionState)
					m_Service.cancelNotification();

				m_bLastConnectionState	=	false;
            } 
        } 
        else if(intent.getAction().equals(TelephonyIntentsReflect.ACTION_SIM_STATE_CHANGED()))
        {
            Log.d(TAG, "----------------------------------------------------------");
        	Log.d(TAG,"WIFI Sim state change ss:"+intent.getStringExtra("ss"));
        	boolean simReady=false;
        	// Uses the "ss" extra when present, where READY or LOADED count as ready. Otherwise it
        	// falls back to asking TelephonyManager for SIM_STATE_READY.
        	if (intent.hasExtra("ss"))
        	{
                Log.d(TAG,"Sim state change ss:"+intent.getStringExtra("ss"));
            	if (intent.getStringExtra("ss").equalsIgnoreCase("READY")||intent.getStringExtra("ss").equalsIgnoreCase("LOADED"))
            	{
            		simReady=true;
            	}
        	}
        	else
        	{
            	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                Log.d(TAG,"Sim state change SimState : "+tm.getSimState());
                
        		if (tm.getSimState()==TelephonyManager.SIM_STATE_READY)
            	{
            		simReady=true;
            	}
        	}
        	
        	if (m_LastSimReady!=simReady)
        	{
        		m_LastSimReady=simReady;
        		// Call auto scan procedure
        		msisdnScanHandler.resetCountTry();
        		msisdnScanHandler.removeMessages(0);
        		msisdnScanHandler.sendEmptyMessageDelayed(0, 500);
        	}
        }
		
	}
	
	/**
	 * Returns the current SSID with quotes removed, or null when there is no Wi-Fi manager or
	 * connection info, or when SSID or BSSID is null. The value "0x", which is marked as an empty
	 * SSID, is also mapped to null.
	 */
	public	String getSSID()
	{
        String currentSSID = null;
        if(m_WifiManager != null)
        {
            WifiInfo info = m_WifiManager.getConnectionInfo();
            if (info != null)
            {
                if ((info.getSSID() != null) && (info.getBSSID() != null))
                {
                    currentSSID =info.getSSID();
                }
            }
            if (currentSSID != null)
            {
               currentSSID = currentSSID.replace("\"","");
               // Empty SSID
               if (currentSSID.equals("0x"))
                   currentSSID=null;
            }   
        }
        if (currentSSID!=null)
            Log.d(TAG, "Current wifi ssid is <"+currentSSID+">, length="+String.valueOf(currentSSID.length())); 
        else
        	Log.d(TAG, "Current wifi ssid is null"); 
        
        return	currentSSID;
	}
	
	

	/**
	 * Does nothing but log when no compatible SSID has been seen yet. Otherwise it runs
	 * ConnectToSSID on the calling thread.
	 */
	public void ConnectIfAvailable()
	{
		if (m_lastKnowSSID.compareToIgnoreCase("")==0)
			Log.d(TAG, "Last known ssid is empty"); 		
		else
			ConnectToSSID(m_lastKnowSSID);
	}
	
	/**
	 * Reuses a saved network whose SSID matches with or without quotes, ignoring case; the last
	 * match with a valid id wins. If none matches, it adds an open network (KeyMgmt.NONE).
	 * addNetwork returns -1 on failure, and no connection is attempted then.
	 */
	public void ConnectToSSID(String ssid)
	{
        Log.d(TAG, "Start Connection to <" + ssid + ">");

        // Get potential AP profils
		int config_id=-1;
        List<WifiConfiguration>	configurednetworks 	= m_WifiManager.getConfiguredNetworks();
        if (configurednetworks != null)
        for	(WifiConfiguration config :	configurednetworks)
        {
        	String	quotedssid	="\""+ssid+"\"";
        	// Is ATT profile available
        	boolean	bSSIDMatchWithQuote	=	(quotedssid.compareToIgnoreCase(config.SSID)==0); 	
        	boolean	bSSIDMatchWithoutQuote	=	(ssid.compareToIgnoreCase(config.SSID)==0); 
        	if (!(bSSIDMatchWithQuote||bSSIDMatchWithoutQuote))
        		continue;
        	
        	if (config.networkId !=  -1) // profile already exist
        	{
				Log.d(TAG, "Connectivity Wifi Profil already exist, use it");
				config_id=config.networkId;
        	}
        }
        
        // Create Wifi profil if needed
        if (config_id ==-1)
        {
			Log.d(TAG, "Connectivity Create new ATT hotspot profil");
			WifiConfiguration netConfig = new WifiConfiguration();
			netConfig.SSID="\""+ssid+"\"";
			netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config_id	=m_WifiManager.addNetwork(netConfig);        	
        }

        // Launch wifi connection
        if (DevicesInfo.getCurrentDevice() ==  1)
        {
        	Log.d(TAG, "HTC Reconnect wifi case");
        }
        else
        {
	        if (config_id !=  -1)
	        {
				Log.d(TAG, "Connectivity Launch reconnect");
				// The true argument asks the system to disable the other saved networks while
				// connecting. The timestamp then starts the 10 s autoconnect throttle.
				m_WifiManager.enableNetwork(config_id,true);
				m_lastReconnect = Calendar.getInstance().getTimeInMillis();
	        }
        }
	}
	
	public void	StartScan()
	{
		m_WifiManager.startScan();
	}
	
	/**
	 * Starts at most one logon thread. A call while m_Thread is alive only logs, and the previous
	 * result is kept.
	 */
	public	void StartAuthentification()
	{
		if (m_Thread != null && m_Thread.isAlive())
		{
	        Log.d(TAG, "Connectivity StartAuthentification, Already running");
		}
		else
		{
	        Log.d(TAG, "Connectivity StartAuthentification");
	        m_lastWisprResponse = -1;	// Reset result
	        m_Thread=new Thread(this);
	        m_Thread.start();
		}
	}
	
	/**
	 * Removes every saved network whose SSID, with surrounding quotes stripped, is compatible. It
	 * returns false if any removal fails, and true when there are no saved networks.
	 */
	public	boolean RemoveAutoConnectProfil()
	{
        boolean	resultremove =	true;
        // Get potential AP profils
        List<WifiConfiguration>	configurednetworks 	= m_WifiManager.getConfiguredNetworks();
        if (configurednetworks !=  null)
        {
            for	(WifiConfiguration config :	configurednetworks)
            {
            	String 	ssid = config.SSID;
            	// Quotes are stripped only when both are present and the SSID is longer than 2
            	// characters.
            	if (ssid.length()>2 && ssid.startsWith("\"") && ssid.endsWith("\""))
            		ssid=ssid.substring(1, ssid.length()-1);

            	if (m_Wispr.CompatibleHotSpot(ssid))
            	{
            		if (config.networkId !=  -1)
            		{
						Log.d(TAG, "Connectivity Wifi Profil already exist, use it");
	            		boolean	res = m_WifiManager.removeNetwork(config.networkId);
	            		if (!res)
	            		{
	            			resultremove	=	false;
	    					Log.d(TAG, "Can't remove wifi profil");
	            		}
            		}
            	}
            }
        }
        
        return resultremove;
	}
	
	@Override
	public void run()
	{
        // Runs on m_Thread. Posts 0 when not connected. When connected to a compatible SSID with
        // valid credentials, it posts 3, then 4 or 5 depending on whether the logon returned 1.
        String	strSSIDConnection = getSSID();
        if (strSSIDConnection ==  null)
        {
        	handler.sendEmptyMessage(0);
        }
        else
        {
        	SmartClientWispr wispr = new AttWispr(m_Service,m_WifiManager,m_TelephonyManager);
            
        	if (!wispr.CompatibleHotSpot(strSSIDConnection))
        	{
            	Log.d(TAG, "hotspot <"+strSSIDConnection+"> is not compatible"); 
        	}
        	else if (!wispr.IsValidCredentials())
        	{
        		msisdnHandler.resetCountTry();
        		msisdnHandler.removeMessages(0);
        		// Missing credentials restart the msisdn chain with a 5 s first delay. The chain
        		// calls StartAuthentification again once a number is found.
        		msisdnHandler.sendEmptyMessageDelayed(0, 5000);
            	Log.d(TAG, "No Valid Credentials");            		
        	}
        	else
        	{
        		handler.sendEmptyMessage(3);		// Start Connection
	            // The URL comes from the WisprTestUrl preference, falling back to the literal
	            // default shown.
	            m_lastWisprResponse =	wispr.StartAuthentification("no","no",PreferencesUtils.getGenericPref(m_Service, "WisprTestUrl", "http://www.google.fr"));
	            if (m_lastWisprResponse == 1)
	            {           
	                Log.d(TAG, "ServiceAuthentification Success");
	        		handler.sendEmptyMessage(4);	// Logon success
	            }
	            else
	            {
	                Log.d(TAG, "ServiceAuthentification Failed : Err = "+String.valueOf(m_lastWisprResponse));
	        		handler.sendEmptyMessage(5);	// Logon Failed
	            }
        	}
        }
	}
	
	public class WifiConnectThread implements Runnable
	{
		String m_ssid = "";
		public WifiConnectThread(String ssid)
		{
			m_ssid = ssid;
		}
		
		@Override
		public void run()
		{
	        ConnectToSSID(m_ssid);
		}
		
	}
	
	/**
	 * Polls for the customer number, so later calls can be made once it is known. modeScan chooses
	 * whether the chain ends in StartScan or StartAuthentification. tryCount is reset by callers
	 * before each chain starts.
	 */
	public class MsisdnHandler extends Handler
	{
		boolean modeScan = false;
		int tryCount = 0;
		public MsisdnHandler(boolean mode)
		{
			modeScan = mode;
		}
		
		public void resetCountTry()
		{
			tryCount = 0;
		}
		
		@Override
		public void handleMessage(Message msg)
		{
    		Log.d(TAG, "Wifi Wispr, try to obtain msdin number "+tryCount);	

    		String msisdn = UsageMeterUtils.getCustomerNumber(m_Service);
    		TelephonyManager tm = (TelephonyManager) m_Service.getSystemService(Context.TELEPHONY_SERVICE);
    		boolean connectedMobile = tm.getDataState() == TelephonyManager.DATA_CONNECTED;
    		
            // Stops when a number exists and mobile data is not connected, or after four retries.
            // With tryCount 4 and a number present, it proceeds even if mobile data is connected.
            // With no number it simply ends.
            if ((msisdn != null && !connectedMobile) || tryCount >= 4)
            {
            	// Call auto scan procedure
        		if (msisdn != null)
        		{
            		Log.d(TAG, "Wifi Wispr, msdin found "+tryCount);	
            		if (modeScan)
             		   StartScan();
            		else
            			StartAuthentification();
        		}
            }
            else
            {
            	// Retry delays: the first two failures wait 5 s, later ones 10 s. Trace from
            	// tryCount 0: 5 s, 5 s, 10 s, 10 s, then the fifth run stops the chain.
            	tryCount++;
    			if (tryCount >= 3)
    				sendEmptyMessageDelayed(0, 10000);
    			else
    				sendEmptyMessageDelayed(0, 5000);
            }
		}
	}
}
