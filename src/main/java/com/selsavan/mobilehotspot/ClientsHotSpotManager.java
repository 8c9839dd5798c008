/*
 * Tracks devices connected to the phone's mobile hotspot by polling the kernel ARP table on a
 * background thread. It also names those devices, caps how many may use the hotspot and turns the
 * hotspot off after inactivity. StartFinder launches MobileHotSpotThread, which after each sleep
 * broadcasts a clear, one IP-found intent per usable ARP entry and then a refresh;
 * EventBroadCastReceiver, registered in the constructor, passes these to OnClearClientsHotSpot,
 * OnAddClientHotSpot and OnRefreshUI. m_ClientHotSpot holds the current scan,
 * m_PreviousClientHotSpot holds the accepted list that screens see, and m_RejectedClientHotSpot
 * holds clients over MAX_CLIENTS, each given a drop rule through IPTablesHelper; one static lock
 * guards all three. StopFinder drops the thread reference, so the receiver ignores later intents,
 * and then clears the lists.
 */
package com.selsavan.mobilehotspot;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.selsavan.R;
import com.selsavan.activities.ActivityMobileHotspot;
import com.selsavan.app.Log;
import com.selsavan.devices.DevicesInfo;
import jcifs.netbios.NbtAddress;
import com.selsavan.root.SelsaVanRootHelper;
import com.selsavan.utils.PreferencesUtils;
import com.selsavan.widget.WidgetUpdator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClientsHotSpotManager {
	
	/**
	 * Each dotted group accepts 0 to 255 (e.g. 7, 07, 192, 249, 255; 256 fails), and group 1 holds
	 * the first octet, which the ARP reader checks.
	 */
	public static final String IPPattern = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
	/**
	 * Keys are the first six hex digits of a MAC in upper case without colons; FindNameByMAC
	 * returns the paired label when NetBIOS and the published list give no name.
	 */
	private static final String[][] MANUFACTURER_LIST = { {"1C1D67" , "Huawei Device" } , {"5CFF35" , "Asus Device" } , {"001234" , "Samsung Device" }, {"0017F2" , "Apple" }, {"001B63" , "Apple"}, {"10F96F" ,  "LG"}};
	
	public static final String TAG = "ATTAPNWidget"; 

	private Context	m_context	= null;
	private MobileHotSpotThread m_MobileHotSpotThread = null;
	
	private EventBroadCastReceiver m_Evtbroadcastreceiver 	= null;
    public static final String INTENT_EVENT_MOBILEHOTSPOT_CLEAR = "com.selsavan.mobilehotspot.clear";
    public static final String INTENT_EVENT_MOBILEHOTSPOT_IP_FOUND = "com.selsavan.mobilehotspot.ipfound";
    public static final String INTENT_EVENT_MOBILEHOTSPOT_REFRESH_UI = "com.selsavan.mobilehotspot.refreshuimhs";
    
    //Inactivity timeouts chosen on the hotspot screen (PreferencesUtils.getInactivityTimeout): 1, 2, 3; 0 never
    private static final long[] INACTIVITY_MAX_TIMES = { 0, 5 * 60 * 1000, 10 * 60 * 1000, 30 * 60 * 1000 };
	/**
	 * Sleep before each scan; it is read on every pass of the loop, so a new value takes effect on
	 * the next cycle.
	 */
	public static int ARP_REFRESH_TIME = 5000;		//5 seconds timeout
	
	public static final int MAX_CLIENTS = 10;	// connected devices shown and served at once
	
	/**
	 * Created lazily by createInstance or getInstance and read by Current, so the screens share
	 * the one manager.
	 */
	private static ClientsHotSpotManager m_Instance = null;
	
	/** The screens' view of the manager; before the hotspot service has created one, no finder runs and no client is known. */
	public static final Current INSTANCE = new Current();
	
	/**
	 * Null-safe facade: each call falls back to an empty or false result when no manager exists
	 * yet.
	 */
	public static class Current
	{
		public List<ClientHotSpot> GetClients()
		{
			return (m_Instance != null) ? m_Instance.GetClients() : new ArrayList<ClientHotSpot>();
		}
		
		public boolean IsMobileHotspotStarted()
		{
			return (m_Instance != null) && m_Instance.IsFinderRunning();
		}
		
		public int getMaxClients()
		{
			return MAX_CLIENTS;
		}
	}
	
	/**
	 * Static, so shared by every instance; it guards the three client lists, which both the finder
	 * thread and the receiver change.
	 */
	private static final Lock m_listLock = new ReentrantLock();
	/**
	 * Clients of the current scan: emptied by each clear broadcast, then refilled from IP-found
	 * broadcasts until the refresh.
	 */
	private List<ClientHotSpot> m_ClientHotSpot = new ArrayList<ClientHotSpot>();
	/**
	 * Accepted clients last published; GetClients hands this out, FindNameByIP reuses its names,
	 * and the timeouts count its entries and usage.
	 */
	private List<ClientHotSpot> m_PreviousClientHotSpot = new ArrayList<ClientHotSpot>();
	
	//No device connected timeout
	private long m_lCheckDeviceStartTime = 0; 
	
	//Rejected Users
	private List<ClientHotSpot> m_RejectedClientHotSpot = new ArrayList<ClientHotSpot>();
	

	//Data usage timeout
	private long m_lCheckDataUsageStartTime = 0;
	/**
	 * Sum of allowed clients' usage seen at the last change; a different sum restarts the traffic
	 * timer.
	 */
	private long m_lPreviousDataUsage = 0;
	
	/**
	 * Set when an inactivity timeout stops the hotspot, so StopFinder does not add its own stopped
	 * notification.
	 */
	private boolean m_bDisconnectedbyTimeout = false;
	
	public static final int MHS_ICON_ON = 1;
	public static final int MHS_ICON_OFF = 2;	
	
	/**
	 * Registers the receiver for the clear, IP-found and refresh actions on the given context; if
	 * registration throws, the error is only logged and finder broadcasts then go unhandled.
	 */
	public ClientsHotSpotManager(Context context) {
		m_context = context;
		try 
		{
			m_Evtbroadcastreceiver 	= new EventBroadCastReceiver(this);
			IntentFilter intentFilter = new IntentFilter(INTENT_EVENT_MOBILEHOTSPOT_CLEAR);
			intentFilter.addAction(INTENT_EVENT_MOBILEHOTSPOT_IP_FOUND);
			intentFilter.addAction(INTENT_EVENT_MOBILEHOTSPOT_REFRESH_UI);

			m_context.registerReceiver(m_Evtbroadcastreceiver, intentFilter);
		}
		catch(Exception e)
		{
			Log.d(TAG, "Client HotspotManager Register Error : " + e.toString());
		}		
	}

	/**
	 * Unregisters the receiver when the manager is collected; the field is nulled so a second pass
	 * does nothing.
	 */
	@Override
	protected void finalize() throws Throwable {
		if(m_Evtbroadcastreceiver != null)
		{
			try
			{
				m_context.unregisterReceiver(m_Evtbroadcastreceiver);
				m_Evtbroadcastreceiver = null;
			}
			catch(Exception e)
			{
				Log.d(TAG, "Client HotspotManager Unregister Error : " + e.toString());

			}
		}
		super.finalize();
	}	
	
	/**
	 * Looks up the name last published for this IP; the first IP match ends the search, and a
	 * missing or empty name there yields null, as does null or empty input.
	 */
	private String FindNameByIP(String ipAddress){
	 	
		String strDeviceName = null;
		if(ipAddress != null)
		{
		 	if(ipAddress.length() > 0)
		 	{		 	
				for (ClientHotSpot client : this.m_PreviousClientHotSpot)
				{
					if(client.GetIpAddress().compareTo(ipAddress) == 0)
					{
						if(client.GetDeviceName() != null)
						{
							if(client.GetDeviceName().length() > 0)
							{
								strDeviceName = client.GetDeviceName();
							}
						}
						break;
					}
				}
		 	}
		}
		
		return strDeviceName;
	 }
	
	/**
	 * Returns "" when no prefix matches or the input is null or empty, never null. Example:
	 * "aa:bb:cc:dd:ee:ff" becomes "AABBCC", matches no row and gives "".
	 */
	private String FindNameByMAC(String macAddress) {
		String strDeviceName = "";
		if(macAddress != null)
		{
			if(macAddress.length() > 0)
			{
				// Callers pass strings that matched the six-pair pattern, so at least six
				// characters remain once the colons go.
				macAddress = macAddress.replace(":", "").substring(0, 6);
				macAddress = macAddress.toUpperCase();
				int i;
				for (i = 0; i < MANUFACTURER_LIST.length; i++)
				{
					if(macAddress.equals(MANUFACTURER_LIST[i][0]))
					{
						strDeviceName = MANUFACTURER_LIST[i][1];
						break;
					}
				}
				
			}
			
		}	
		return strDeviceName;
	}
	
	/**
	 * Queries the host's NetBIOS names through jcifs and returns the host name of the first unique
	 * (non-group) entry of type 0x00, or null when none fits or the host is unknown; other
	 * exceptions reach getMacFromArpCache's catch.
	 */
	private String GetDeviceName(String ipAddress)
	{
		String strDeviceName = null;
		try
		{
			NbtAddress [] nbtAddress = null;

			
			nbtAddress = NbtAddress.getAllByAddress(ipAddress);
			if(nbtAddress.length > 0)
			{
				boolean bFound = false;
				for (int idx = 0; idx < nbtAddress.length; idx++)
				{
					int nameType = nbtAddress[idx].getNameType();
					if(nameType == 0x00 && nbtAddress[idx].isGroupAddress() == false)
					{
						 if(bFound == false)
						 {
							bFound = true;
							strDeviceName = nbtAddress[idx].getHostName();
							break;
						 }
					}
				}
			}

		} catch (UnknownHostException e) {
			e.printStackTrace();
		}	
		return strDeviceName;
	}

	/**
	 * Both factories build the manager only when none exists; later calls keep the first context.
	 */
	public static void createInstance(Context context)
    {
        if(m_Instance == null)
        {
        	m_Instance = new ClientsHotSpotManager(context);        	
        }
    }    
    public static ClientsHotSpotManager getInstance(Context context){
        if(m_Instance == null)
        {
        	m_Instance = new ClientsHotSpotManager(context);
        }
        return m_Instance;	
    } 

	/**
	 * Polling loop; Stop only sets a flag, so the thread ends after its current sleep and scan,
	 * and the scan checks the flag on each line to quit early.
	 */
	public class MobileHotSpotThread extends Thread
	{
		private Context m_context = null;
		/**
		 * volatile so that Stop, called from another thread, is seen by the loop.
		 */
		private volatile Boolean m_bTerminate = false;
		/**
		 * Counts consecutive scans that sent no client.
		 */
		private int m_nErrArpCounter = 0; 
		public MobileHotSpotThread(Context context)
		{
			this.m_context = context;
		}
		
		public void Start()
		{
			this.m_bTerminate = false;
			m_nErrArpCounter = 0;
			this.start();
		}
		public void Stop()
		{
			this.m_bTerminate = true;
		}
		
		
		public void run()
		{		
			while(!this.m_bTerminate)
			{
				// Order matters: the clear goes out before the scan's IP-found broadcasts and the
				// refresh after them, so the receiver rebuilds m_ClientHotSpot from empty before
				// comparing it.
				try {
					Thread.sleep(ARP_REFRESH_TIME);
					Intent intent = new Intent(INTENT_EVENT_MOBILEHOTSPOT_CLEAR);
					this.m_context.sendBroadcast(intent);
					// Also false when the table lists no usable client, not only on read errors.
					Boolean bErr = getMacFromArpCache();
					if(bErr == false)
					{
						Log.d(ClientsHotSpotManager.TAG, "Error when reading arp file.");
						m_nErrArpCounter++;
						// On the second false in a row, OnRefreshUI runs directly on this thread;
						// with the list just cleared, a hotspot whose clients all left can publish
						// an empty list and run the timeout checks.
						if(m_nErrArpCounter > 1)
						{
							m_nErrArpCounter = 0;
							OnRefreshUI();
						}
					}
					else
					{
						m_nErrArpCounter = 0;
						Intent intent2 = new Intent(INTENT_EVENT_MOBILEHOTSPOT_REFRESH_UI);
						this.m_context.sendBroadcast(intent2);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}			
				
			}
			
		}
		
		/**
		 * Reads /proc/net/arp line by line and broadcasts one IP-found intent per complete entry
		 * that has a MAC and a usable IP; returns true if at least one was sent. Any exception
		 * ends the read and returns what was found so far.
		 */
		private Boolean getMacFromArpCache() 
		{
			final String ARP_FILE = "/proc/net/arp";
			
			Boolean bRet = false;
			BufferedReader br = null;		
			try 
			{
				String strIP, strFlags, strHWAddress, strDevice;
				br = new BufferedReader(new FileReader(ARP_FILE));
				String line;
				while((line = br.readLine()) != null)
				{
						if(this.m_bTerminate == true)
							break;
						
						String[] splitted = line.split(" +");
						if ((splitted != null) && (splitted.length >= 4))
						{
							strIP = splitted[0];
							strHWAddress = splitted[3];
							strFlags = splitted[2];
							strDevice = splitted[5];

							if(strIP != null)
							{
								if(strIP.length() > 0)
								{
									if((strHWAddress != null) && (strHWAddress.length() > 0))
									{
										if(strHWAddress.matches("..:..:..:..:..:.."))
										{
											if(this.m_bTerminate == false)
											{
												if((strFlags != null) && (strFlags.length() > 0))
												{
													//Parse the hex value without the "0x" prefix
													int flags = Integer.parseInt(strFlags.substring(2), 16);
													// Example: "0x2" gives substring "2", parsed as 2;
													// entries with any other flags are skipped.
													if (flags == 2)		//Got an IP address
													{

														boolean bignore = false;
														Pattern ipPattern = Pattern.compile(IPPattern);
														Matcher ipMatcher = ipPattern.matcher(strIP);

														if (ipMatcher.find())
														{
															//IP is 10.x.x.x or 100.x.x.x then ignore
															if(ipMatcher.group(1).equals("10") || 
																ipMatcher.group(1).equals("100"))
																bignore = true;
														}
														else
														{
															//invalid IP, ignore
															bignore = true;
														}							
														if(!bignore)
														{		
															// Name fallback: NetBIOS first, then the name last
															// published for this IP, then the MAC prefix table;
															// the last returns "" rather than null, so a name
															// extra is always put.
															String strName = GetDeviceName(strIP);
															if(strName == null || strName.length() == 0)
															{
																strName = FindNameByIP(strIP);
															}
															if(strName == null || strName.length() == 0)
															{
																strName = FindNameByMAC(strHWAddress);
															}
															Intent intent = new Intent(INTENT_EVENT_MOBILEHOTSPOT_IP_FOUND);
															if(strName != null)
															{
																intent.putExtra("name", strName);
															}
															intent.putExtra("ip", strIP);
															intent.putExtra("mac", strHWAddress);
															this.m_context.sendBroadcast(intent);
															String strlog = "Device Name :" + strName + ", IP :" + strIP;
															if (strDevice != null) if (strDevice.length() > 0) strlog += ", device :" + strDevice;
															Log.d(ClientsHotSpotManager.TAG, strlog);
															
															// Set only for entries actually broadcast, so a
															// table holding only ignored rows counts as a
															// failure.
															bRet = true;
														}
													}
												}
											}
										}
									}
								}
							}
						}
				}	
			} 
			catch (Exception e) 
			{
				Log.d(ClientsHotSpotManager.TAG, "Read ARP Cache : Failure when reading IP and Mac addresses.");
			}
			finally
			{
				try {
					if(br != null)
						br.close();
				} catch (IOException e) {
					Log.d(ClientsHotSpotManager.TAG, "Read ARP Cache :  Failure when reading Closing reader");				
				}
			}
			return bRet;
		}		

		
	}	
	
	/**
	 * Does nothing while a thread exists. Otherwise clears all three lists, starts the thread and
	 * the usage stats, and resets both inactivity timers so timeouts count from now.
	 */
	public void StartFinder()
	{
		if(IsFinderRunning() == false)
		{
			m_listLock.lock();
			this.m_PreviousClientHotSpot.clear();
			this.m_ClientHotSpot.clear();
			this.m_RejectedClientHotSpot.clear();
			
			m_listLock.unlock();
			
			this.m_MobileHotSpotThread = new MobileHotSpotThread(this.m_context);
			if(this.m_MobileHotSpotThread != null)
			{
				this.m_MobileHotSpotThread.Start();
			}	
			
			SelsaVanRootHelper.StartStats();
			
			m_lCheckDeviceStartTime = System.currentTimeMillis();
			
			m_lPreviousDataUsage = 0;
			m_lCheckDataUsageStartTime = System.currentTimeMillis();
			
			m_bDisconnectedbyTimeout = false;			
			
			Intent intent = new Intent("com.selsavan.mobilehotspot.refresh_devices_list");
			this.m_context.sendBroadcast(intent);		
			
			//Update notification bar
			showNotification(m_context.getString(R.string.app_name), m_context.getString(R.string.mobile_hotspot_is_on), MHS_ICON_ON);
		}
		
	}
	/**
	 * bStopped records whether a thread ran before the reference is nulled; nulling it makes
	 * IsFinderRunning false at once, so the receiver drops later broadcasts.
	 */
	public void StopFinder()
	{
		boolean bStopped = false;
		if(IsFinderRunning())
			bStopped = true;
		
		if(this.m_MobileHotSpotThread != null)
		{
			this.m_MobileHotSpotThread.Stop();
		}
		this.m_MobileHotSpotThread = null;
			
		SelsaVanRootHelper.StopStats();
		
		// With the detected list emptied, the refresh sees a change against any published clients,
		// publishes an empty list and updates the widget.
		OnClearClientsHotSpot();		
		OnRefreshUI();
		
		Intent intent = new Intent("com.selsavan.mobilehotspot.refresh_devices_list");
		this.m_context.sendBroadcast(intent);		
		
		//Update notification bar
		if(bStopped == true && m_bDisconnectedbyTimeout == false) 
		{
			showNotification(m_context.getString(R.string.mobile_hotspot_has_stopped), m_context.getString(R.string.mobile_hotspot_click_here_to_turn_it_back_on), MHS_ICON_OFF);
		}
		
		m_bDisconnectedbyTimeout = false;
		
	}
	
	/**
	 * Running means a thread reference is held, not that the thread is still alive.
	 */
	public Boolean IsFinderRunning()
	{
		return(this.m_MobileHotSpotThread!=null);
	}

	/**
	 * Passes each of the three actions to the manager it was built with.
	 */
	public class EventBroadCastReceiver extends BroadcastReceiver {
		ClientsHotSpotManager instance = null;

		public EventBroadCastReceiver(ClientsHotSpotManager parent)
		{
			this.instance = parent;
		}
		
		@Override
        public void onReceive(Context context, Intent intent) {

            //Results of a scan that ends after StopFinder are dropped
            if (this.instance.IsFinderRunning() == false)
                return;
            if (intent.getAction().equals(INTENT_EVENT_MOBILEHOTSPOT_CLEAR))
            {
                    this.instance.OnClearClientsHotSpot();
            }
            else if (intent.getAction().equals(INTENT_EVENT_MOBILEHOTSPOT_IP_FOUND))
            {
                    this.instance.OnAddClientHotSpot(intent);
            }
            else if (intent.getAction().equals(INTENT_EVENT_MOBILEHOTSPOT_REFRESH_UI))
            {
                    this.instance.OnRefreshUI();
            }            
        }
    }

	public void OnClearClientsHotSpot()
	{
		m_listLock.lock();
        
        m_ClientHotSpot.clear();	
        
        m_listLock.unlock();		
		
	}
	
	/**
	 * Adds one client built from the intent extras. The name defaults to "" so names stay non-null
	 * for the change checks that call length(). Usage comes from root stats only when advanced
	 * stats exist, else 0, and the allowed flag comes from IPTablesHelper. Duplicates by IP are
	 * filtered in OnRefreshUI, not here.
	 */
	public void OnAddClientHotSpot(Intent intent)
	{
		m_listLock.lock();

		
		String strDeviceName = "";
		String strIpAddress = null; 
		String strMacAddress = null;
		long lUsage = 0;
        
        if (intent.hasExtra("name"))
        {
        	strDeviceName  = intent.getStringExtra("name");
        }
        
        strIpAddress  = intent.getStringExtra("ip");
        strMacAddress  = intent.getStringExtra("mac");
        
        if (SelsaVanRootHelper.isAdvancedStatAvailable() == true)
        {
        	lUsage = SelsaVanRootHelper.GetStats(strIpAddress);
        }
        
        boolean isAllowed = IPTablesHelper.IsIpAddressAllowed(strIpAddress);

       this.m_ClientHotSpot.add(new ClientHotSpot(strDeviceName, strIpAddress, strMacAddress, isAllowed, lUsage, 0));
        

        m_listLock.unlock();
        
        
	}
	
	/**
	 * When the detected list changes, accepts up to MAX_CLIENTS clients in scan order, rejects the
	 * rest with drop rules, lets rejected clients back in as slots free up, and publishes the
	 * accepted list if it differs. With no change it only checks the inactivity timeouts.
	 */
	public void OnRefreshUI()
	{
		if(IsDetectedClientsHasChanged() == true)
		{
	        m_listLock.lock();
	        // Runs before the accepted list is rebuilt, so newcomers are found against the list
	        // last published.
	        this.FindNewConnectedDevice();
        
	        int clientCount = 0;
	        List<ClientHotSpot> tmpClientHotSpot = new ArrayList<ClientHotSpot>();
	        // First pass: accept non-rejected clients once per IP; once ten are taken, each
	        // further new client is rejected and gets a drop rule. Example: with twelve clients
	        // and none rejected, the first ten are accepted and the last two rejected.
	        for (ClientHotSpot client : this.m_ClientHotSpot)
	    	{
	        	if(clientCount < MAX_CLIENTS)
	        	{
	        		if (IsAlreadyChecked(tmpClientHotSpot, client) == false && IsRejected(client) == false)
	        		{
	        			tmpClientHotSpot.add(client);
	        			clientCount++;
	        		}
	        	}
	        	else
	        	{        		
	        		if(IsRejected(client) == false)
	        		{
	        			if(IsAlreadyChecked(this.m_RejectedClientHotSpot, client) == false)
	        			{
	        				this.m_RejectedClientHotSpot.add(client);
	        				IPTablesHelper.AddDropRule(client.GetIpAddress());
	        			}
	        		}
	        	}
	    	}
	        // Second pass fills free slots with clients not yet accepted, readmitting rejected
	        // ones and removing their rules. Example: if one of the ten accepted leaves, nine are
	        // accepted in the first pass and the first rejected client takes the tenth slot.
	        if(tmpClientHotSpot.size() < MAX_CLIENTS)
	        {
	        	//Finish iterations
		        for (ClientHotSpot client : this.m_ClientHotSpot)
		    	{
		        	if(clientCount < MAX_CLIENTS)
		        	{
		        		if (IsAlreadyChecked(tmpClientHotSpot, client) == false)
		        		{
		        			if(IsRejected(client) == true)
		        			{
		        				this.m_RejectedClientHotSpot = RemoveRejected(client);
		        				IPTablesHelper.RemoveRule(client.GetIpAddress());
		        			}
		        			tmpClientHotSpot.add(client);
		        			clientCount++;
		        		}
		        	}
		    	}
	        }
	        else if(this.m_ClientHotSpot.size() > MAX_CLIENTS)
	        {
	        	//post rejected
		        for (ClientHotSpot client : this.m_ClientHotSpot)
		    	{
	    			if(IsAlreadyChecked(tmpClientHotSpot, client) == false)
	    			{
	    				if(IsRejected(client) == false)
	    				{
	    					this.m_RejectedClientHotSpot.add(client);
	    					IPTablesHelper.AddDropRule(client.GetIpAddress());
	    				}
	    			}
		    	}
	        	
	        }
	        
	        m_listLock.unlock();
	
			// Compared against the published list, so a detected change that leaves the accepted
			// list equal publishes nothing.
			if(IsClientsHasChanged(tmpClientHotSpot) == true)
			{
				m_listLock.lock();
	
				m_PreviousClientHotSpot.clear();
	
				this.m_PreviousClientHotSpot.addAll(tmpClientHotSpot);
		
				m_listLock.unlock();			
				
				// An empty published list restarts the no-device timer, so that timeout counts
				// from when the last client left.
				if(m_PreviousClientHotSpot.size() == 0)
				{
					m_lCheckDeviceStartTime = System.currentTimeMillis();
				}
				
				Intent intent = new Intent("com.selsavan.mobilehotspot.refresh_devices_list");
				this.m_context.sendBroadcast(intent);
	        	        	
				WidgetUpdator.updateMHS(m_context);
			}			
		}
		else
		{
			//No change detected, check device timeout
			CheckConnectedDeviceTimeout();
		}
		
	}
	
	/**
	 * Returns a new list of the rejected clients whose IP differs from the given one; the caller
	 * replaces the field with it.
	 */
	private List<ClientHotSpot> RemoveRejected(ClientHotSpot rejectedclient)	
	{
		List<ClientHotSpot> tmpClientHotSpot = new ArrayList<ClientHotSpot>();
        for (ClientHotSpot client : this.m_RejectedClientHotSpot)
    	{
        	if(client.GetIpAddress().compareTo(rejectedclient.GetIpAddress()) != 0)
        	{
        		tmpClientHotSpot.add(client);
        	}
    	}
		
		return tmpClientHotSpot;
	}

	/**
	 * Stops the hotspot after a quiet period. With no published client, that is the limit since
	 * the last client left or the finder started; with clients, it is the limit with no change in
	 * their summed usage. Both paths mark the user action disabled, broadcast the stop action and
	 * show the inactivity notification. Runs only on refreshes with no detected change.
	 */
	private void CheckConnectedDeviceTimeout() {
		int nTimeout = PreferencesUtils.getInactivityTimeout(m_context);
		// Example: index 2 gives 10 * 60 * 1000 = 600000 ms; 0 or an out-of-range index gives 0,
		// which disables both checks.
		long lMaxTime = (nTimeout > 0 && nTimeout < INACTIVITY_MAX_TIMES.length) ? INACTIVITY_MAX_TIMES[nTimeout] : 0;
		
		if(this.m_MobileHotSpotThread == null || lMaxTime == 0)
		{	
			//Stop method already called, or never
		}
		else if(this.m_PreviousClientHotSpot.size() == 0)
		{
			long lDelta = System.currentTimeMillis() - m_lCheckDeviceStartTime;
			if(lDelta >= lMaxTime)
			{
				Log.d(TAG, "No device connected, MHS is disconnected.");
	            PreferencesUtils.setMHSUserAction(this.m_context, PreferencesUtils.MHS_ACTION_DISABLED); 
	            Intent intent2 = new Intent("com.selsavan.mobilehotspot.stop");     
	            this.m_context.sendBroadcast(intent2);	
	            // Restarting the timer keeps another stop broadcast from going out on each later
	            // refresh while the list stays empty.
	            m_lCheckDeviceStartTime = System.currentTimeMillis();
	            
	            m_bDisconnectedbyTimeout = true;
	            
	            showNotification(m_context.getString(R.string.mobile_hotspot_is_off), m_context.getString(R.string.mobile_hotspot_turned_off_due_inactivity), MHS_ICON_OFF);
				
			}
		}
		else
		{
			//If at least one device is connected, data usage timeout should be checked.
			long allDataUsage = 0;
			// Only allowed clients count, so traffic from clients not allowed never keeps the
			// hotspot on.
			for (ClientHotSpot client : this.m_PreviousClientHotSpot)
	    	{
				if(client.GetAllowed() == true)
				{
					allDataUsage += client.GetUsage();
				}
	    	}			
			
			// A changed sum counts as traffic only when advanced stats exist; it then restarts the
			// timer and ends the check.
			if(allDataUsage != m_lPreviousDataUsage)
			{
				if(SelsaVanRootHelper.isAdvancedStatAvailable())
				{
					m_lPreviousDataUsage = allDataUsage;
					m_lCheckDataUsageStartTime = System.currentTimeMillis();
					return;
				}
			}
		
			long lDelta = System.currentTimeMillis() - m_lCheckDataUsageStartTime;
			if(lDelta >= lMaxTime)
			{
				if(SelsaVanRootHelper.isAdvancedStatAvailable())
				{				
					Log.d(TAG, "No traffic detected, MHS is disconnected.");
					PreferencesUtils.setMHSUserAction(this.m_context, PreferencesUtils.MHS_ACTION_DISABLED); 
		            Intent intent2 = new Intent("com.selsavan.mobilehotspot.stop");		            
		            this.m_context.sendBroadcast(intent2);
		            
		            m_bDisconnectedbyTimeout = true;
		            
		            showNotification(m_context.getString(R.string.mobile_hotspot_is_off), m_context.getString(R.string.mobile_hotspot_turned_off_due_inactivity), MHS_ICON_OFF);
		            
				}
				// Restarted whether or not the hotspot was stopped, so without advanced stats the
				// timer just rolls over each period.
				m_lCheckDataUsageStartTime = System.currentTimeMillis();
				
			}
			
		}
	}

	/**
	 * Matches by exact IP string only; the MAC is not compared.
	 */
	public boolean IsRejected(ClientHotSpot rejectedclient)
	{
		boolean bRet = false;
        for (ClientHotSpot client : this.m_RejectedClientHotSpot)
    	{
        	if(client.GetIpAddress().compareTo(rejectedclient.GetIpAddress()) == 0)
        	{
        		bRet = true;
        		break;
        	}
    	}
		
		return bRet;
	}

	/**
	 * True if any entry of clientList has the same IP string; used to keep one entry per IP.
	 */
	public boolean IsAlreadyChecked(List<ClientHotSpot> clientList, ClientHotSpot newclient)
	{
		boolean bRet = false;
        for (ClientHotSpot client : clientList)
    	{
        	if(client.GetIpAddress().compareTo(newclient.GetIpAddress()) == 0)
        	{
        		bRet = true;
        		break;
        	}
    	}
		
		return bRet;
	}	
	
	
	/**
	 * Returns the published list itself, not a copy; the lock covers only the read of the
	 * reference, so callers see later changes made by OnRefreshUI.
	 */
	public List<ClientHotSpot> GetClients()
	{
		try
		{
			m_listLock.lock();	
			return this.m_PreviousClientHotSpot;
		}
		finally
		{
			m_listLock.unlock();
		}
	}
	
	
	/**
	 * Compares the current scan with the published list. Returns true when the sizes differ, when
	 * a client matches no earlier one by MAC and IP (case-insensitive), or when a match differs in
	 * name, usage or allowed state. Side effect: a new client with an empty name takes the earlier
	 * name, and that match is then not compared further.
	 */
	private boolean IsDetectedClientsHasChanged()
	{
		boolean bRet = false;
		
		if(this.m_ClientHotSpot.size() != this.m_PreviousClientHotSpot.size())
		{
			bRet = true;
		}
		else
		{
			for (ClientHotSpot client : this.m_ClientHotSpot)
	    	{			
				String devname = client.GetDeviceName();
				String devip = client.GetIpAddress();
				String devmac = client.GetMacAddress();
				long devusage = client.GetUsage();
				boolean devallowed = client.GetAllowed();
				boolean found = false;
				for (ClientHotSpot prevclient : this.m_PreviousClientHotSpot)
		    	{
					String name = prevclient.GetDeviceName();
					String ip = prevclient.GetIpAddress();
					String mac = prevclient.GetMacAddress();
					long usage = prevclient.GetUsage();
					boolean allowed = prevclient.GetAllowed();
					
					if(devmac.compareToIgnoreCase(mac) == 0 && devip.compareToIgnoreCase(ip) == 0)
					{
						found = true;
						if(devname.length() == 0 && name.length() > 0)
							client.SetDeviceName(name);
						else
						{
							if(devname.length() == name.length() && devname.compareToIgnoreCase(name) == 0)
							{
								// Same as "usage differs or allowed state differs": if the allowed
								// state differs the right side holds, otherwise the left side
								// reduces to the usage test.
								if((devusage != usage && devallowed == allowed) || devallowed != allowed)
								{
									bRet = true;
								}
							}
							else 
								bRet = true;
						}
					}
				}
				// A device that no earlier one matches has joined, though the count stayed
				if(!found)
					bRet = true;
	    	}	
		}
		return bRet;
		
	}	

	/**
	 * Same test for the accepted list against the published one, without copying names; names
	 * differ when their case-insensitive comparison fails.
	 */
	private boolean IsClientsHasChanged(List<ClientHotSpot> clientHotSpot)
	{
		boolean bRet = false;
		
		if(clientHotSpot.size() != this.m_PreviousClientHotSpot.size())
		{
			bRet = true;
		}
		else
		{
			for (ClientHotSpot client : clientHotSpot)
	    	{			
				String devname = client.GetDeviceName();
				String devip = client.GetIpAddress();
				String devmac = client.GetMacAddress();
				long devusage = client.GetUsage();
				boolean devallowed = client.GetAllowed();
				boolean found = false;
				for (ClientHotSpot prevclient : this.m_PreviousClientHotSpot)
		    	{
					String name = prevclient.GetDeviceName();
					String ip = prevclient.GetIpAddress();
					String mac = prevclient.GetMacAddress();
					long usage = prevclient.GetUsage();
					boolean allowed = prevclient.GetAllowed();
					
					if(devmac.compareToIgnoreCase(mac) == 0 && devip.compareToIgnoreCase(ip) == 0)
					{
						found = true;
						if((devusage != usage && devallowed == allowed) || devallowed != allowed)
						{
							bRet = true;
						}
						else if((devname.length() != name.length()) || (devname.compareToIgnoreCase(name) != 0))
						{
							bRet = true;
						}
					}
				}
				// A device that no earlier one matches has joined, though the count stayed
				if(!found)
					bRet = true;
	    	}	
		}
		return bRet;
		
	}
	

	/**
	 * Shows at most one notification per refresh: for the first client whose non-empty IP no
	 * published client has, if it is not rejected and the preference allows it. The "{1}" in the
	 * message becomes the name, or the IP when the name is empty or null.
	 */
	private void FindNewConnectedDevice()
	{
		boolean bNotFound = false;
		
		for (ClientHotSpot client : this.m_ClientHotSpot)
    	{			
			String devname = client.GetDeviceName();
			String devip = client.GetIpAddress();
			
			if(devip != null)
			{
				if(devip.length() > 0)
				{
					bNotFound = true;
				}
			}
			
			for (ClientHotSpot prevclient : this.m_PreviousClientHotSpot)
	    	{
				String ip = prevclient.GetIpAddress();
				
				if(devip.compareToIgnoreCase(ip) == 0)
				{
					bNotFound = false;
					
				}
			}
			
			if(bNotFound == true)
			{
				//Check if is rejected before notification
				if(IsRejected(client) == false && PreferencesUtils.getMhsNotificationEvent(m_context))
				{
					String message = m_context.getString(R.string.device_is_now_connected_to_mobile_hotspot);
					if(devname != null)
					{
						if(devname.length() > 0)
						{
							message = message.replace("{1}", devname);
						}
						else
						{
							message = message.replace("{1}", devip);
						}
					}
					else
					{
						message = message.replace("{1}", devip);
					}
			        showNotification(m_context.getString(R.string.app_name), message, MHS_ICON_ON);
					break;
				}
			}
    	}			
	}
	
	// - CHECK DEVICE IS SUPPORTED AND CHECK MHS USER ACTION 
	public void showNotification(String title, String message, int notificationType) {	
		boolean bShow = true;
		if(DevicesInfo.getDeviceFeatures().GetDeviceIsSupported() == false)
        {
			if(PreferencesUtils.getMHSUserAction(m_context) == PreferencesUtils.MHS_ACTION_DEFAULT)
				bShow = false;
        }
		if(bShow)
		{
			int icon;
	        // Both cases use the same icon.
	        switch (notificationType) 
	        {
	        	case MHS_ICON_ON:	        		
	        		icon = R.drawable.white_icon_statusbar_mobile_hotspot;
	        		break;
	        	default:
	        		icon = R.drawable.white_icon_statusbar_mobile_hotspot;
	        		break;
	        }
	
		    Intent myIntent = new Intent(m_context, ActivityMobileHotspot.class);
		    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			myIntent.putExtra("open_tab", 1);
		    PreferencesUtils.setTabNumber(m_context,1);
			// FLAG_UPDATE_CURRENT with request code 0 makes this intent's extras replace those of
			// an earlier pending intent.
			PendingIntent pendingIntent = PendingIntent.getActivity(
		    		m_context,
		            0,
		            myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    Notification notification = new Notification(icon, message, System.currentTimeMillis());
		    // Alerts only when first posted and is removed when tapped.
		    notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		    notification.flags |= Notification.FLAG_AUTO_CANCEL;
		    notification.setLatestEventInfo(m_context, title, message, pendingIntent);
		    NotificationManager notificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
		    notificationManager.notify(R.string.tab_mobile_hotspot, notification);
		}
	}
	
}
