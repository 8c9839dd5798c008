/*
 * Runs a long-lived Android service that meters mobile data for the SIM in use and schedules
 * background synchronisation of that usage. A SIM-state receiver builds a UsageMeter for each new
 * IMSI and stores the IMSI in preferences, so the next start can reload it. A data-activity
 * listener feeds a Handler that polls TrafficStats every few seconds while traffic flows and adds
 * the byte deltas to the home or roaming plan. Each poll also checks whether the sync delay has
 * passed and, if so, runs a UsageSync object on its own thread; finishSynchro then records success
 * or schedules a retry. Results reach the UI as broadcasts.
 */
package com.selsavan.libusagemeter;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.selsavan.reflect.TelephonyIntentsReflect;
import com.selsavan.utils.UsageMeterUtils;

import java.lang.reflect.Constructor;
import java.util.Calendar;

public class MainUsageService extends Service {

	static final public String TAG = "UsageMeterService";
	/**
	 * Set in the constructor and cleared in onDestroy only while it still points to that object,
	 * so Helper and getInstance see null whenever no service exists.
	 */
	static private MainUsageService m_Instance = null;

	/**
	 * These retry delays are applied by finishSynchro through LastSync rather than by timers, so
	 * they take effect only when checkAndStartSynchro next runs.
	 */
	static final public long RETRY_SYNC_DELAY_30SEC             = (1000*30);    //30 sec
	static final public long RETRY_SYNC_DELAY_3MIN              = (60000*3);    //3 min
	static final public long RETRY_SYNC_DELAY_5MIN              = (60000*5);    //5 min
	static final public long DEFAULT_SERVER_SYNC_DELAY          = (60000*60*4); //4 hour

	static final public String INTENT_EVENT_USAGE_UPDATED = "com.selsavan.libusagemeter.usageupdated";
	static final public String INTENT_EVENT_USAGE_ALERT   = "com.selsavan.libusagemeter.usagealert";
	static final public String INTENT_EVENT_SYNC_END      = "com.selsavan.libusagemeter.syncend";
	static final public String INTENT_EVENT_SYNC_START    = "com.selsavan.libusagemeter.syncstart";

	/** Entry point of the activities: works on the running service, starting it when there is none. */
	static final public Helper INSTANCE = new Helper();

	private String 	m_CurrentImsi  = "";
	/**
	 * Meter of the current SIM; null until a known IMSI is loaded in onCreate or reported by the
	 * SIM receiver, and the methods that use it check for that.
	 */
	private UsageMeter m_ActiveUsageMeter = null;
	
	/**
	 * Thread of the sync in progress; a null or dead thread means a new sync may start.
	 */
	private Thread m_Thread = null;

	//Is enable automatic next cycle management
	private boolean m_IsEnableAutoNextCycle = true;

	public MainUsageService()
    {
		// The static instance is set on construction and cleared on destroy.
		m_Instance = this;
		Log.d(TAG,"Create Usage Meter service ");
	}
	
	static public MainUsageService getInstance()
    {
		return m_Instance;
	}

	static public void setRetryCounter(Context context, int counter)
	{
		m_retryCounter = counter;
	}

	static public final class Helper {
		private Helper() {}

		/**
		 * startService only queues the start, so m_Instance can still be null when this returns
		 * and the methods below then fall back to false, null or 0.
		 */
		public void Init(Context context) {
			if (m_Instance == null) {
				context.startService(new Intent(context, MainUsageService.class));
			}
		}

		public boolean startSynchro(Context context) {
			Init(context);
			return m_Instance != null && m_Instance.startSynchro();
		}

		public boolean isSyncRunning() {
			return m_Instance != null && m_Instance.isSyncRunning();
		}

		public void ResetSyncDelay(Context context) {
			Init(context);
			UsageMeter usage = getUsage();
			if (usage != null) {
				usage.setCustomSyncDelay(0);
			}
		}

		public UsageMeter getUsage() {
			return (m_Instance != null) ? m_Instance.getUsage() : null;
		}

		public int GetPromoMode() {
			return (m_Instance != null) ? m_Instance.GetPromoMode() : 0;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG,"Start Usage Meter service ");
	
		//If auto load last know sim is required load
		UsageSync usagesync = getUsageSyncObj();
		// getUsageSyncObj never returns null, so this depends only on the flag; reloading the last
		// IMSI lets usage be metered before any SIM event arrives.
		if (usagesync != null && usagesync.IsAutoLoadLastKnowSim()){
			String lastImsi = MainUsageService.getLastImsi(this);
			if (lastImsi != null && TextUtils.isEmpty(lastImsi) == false) {
				m_ActiveUsageMeter = new UsageMeter(this,lastImsi);
			}
		}
		
		//Refresh activity
		refrechActivity();
		
		//Register broadcast receiver on SIM changes
		IntentFilter filter = new IntentFilter(TelephonyIntentsReflect.ACTION_SIM_STATE_CHANGED());
		registerReceiver(m_BroadcastReceiver, filter);

		//Register listener data activity
		TelephonyManager telephonyManager = (TelephonyManager) 
		     getSystemService(Context.TELEPHONY_SERVICE); 
		
		// Data-activity events drive the whole counting loop: without them there is no polling and
		// no periodic sync check.
		telephonyManager.listen(m_PhoneStateListener, 
		    		PhoneStateListener.LISTEN_DATA_ACTIVITY); 
	}

	@Override
	public void onDestroy() {
		Log.d(TAG,"Destroy Usage Meter service ");
		unregisterReceiver(m_BroadcastReceiver);
		
		//Unregister listener data activity
	    TelephonyManager telephonyManager = (TelephonyManager) 
	    getSystemService(Context.TELEPHONY_SERVICE);
	    
	    telephonyManager.listen(m_PhoneStateListener, 
	    		PhoneStateListener.LISTEN_NONE); 
	    // The polling loop ends here; the usage counted since its last save is kept first.
	    if (m_ActiveUsageMeter != null) m_ActiveUsageMeter.SaveToDB();
	    // Dropping queued messages ends the 5 second UPDATING chain that would otherwise keep
	    // calling into a destroyed service.
	    trafficHandler.removeCallbacksAndMessages(null);

		if (m_Instance == this) {
			m_Instance = null;
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// 0 is START_STICKY_COMPATIBILITY.
		return 0;
	}
	
	static public boolean isRoaming(Context context){
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.isNetworkRoaming();		
	}
	
	/**
	 * Result 0 marks success, 3 means the sync was not ready (no IMSI or on Wi-Fi), and any other
	 * value counts as a server failure with growing delays.
	 */
	public void finishSynchro(final int result){
		sendSyncEnd();
		if (m_ActiveUsageMeter != null){

			final long SYNC_DELAY = m_ActiveUsageMeter.getSyncDelay();

			if (result == 0) {
				m_retryCounter = 0;
				m_ActiveUsageMeter.IsSync        = true;
				m_ActiveUsageMeter.LastSync      = Calendar.getInstance().getTimeInMillis();
				m_ActiveUsageMeter.LastSyncSuccess = Calendar.getInstance().getTimeInMillis();
				m_ActiveUsageMeter.SaveToDB();	
			}else if (result == 3) {
				//Wifi one, retry in 30 sec
				Log.i(TAG, "Sync Not Ready Imsi not available or Wifi one, retry in 30 sec");
				// Backdating LastSync makes checkAndStartSynchro see the delay as nearly over:
				// with a 4 hour delay LastSync becomes now minus 3 h 59 min 30 s, so a poll 30 s
				// later finds 4 h elapsed and starts again. This path leaves m_retryCounter
				// unchanged.
				m_ActiveUsageMeter.LastSync    = (Calendar.getInstance().getTimeInMillis() - 
						                          (SYNC_DELAY - RETRY_SYNC_DELAY_30SEC));
			}else{
				m_retryCounter++;
				// Failures step through 30 s, 3 min and 5 min; the fourth resets the counter and
				// sets LastSync to now, so the next try waits the full sync delay and the sequence
				// starts over.
				switch(m_retryCounter){
					case 1: {
						Log.i(TAG, "Server Response has failed, retry in 30 sec");
						m_ActiveUsageMeter.LastSync = (Calendar.getInstance().getTimeInMillis() - 
										              (SYNC_DELAY - RETRY_SYNC_DELAY_30SEC));
						break;
					}
					case 2: {
						Log.i(TAG, "Server Response has failed, retry in 3 min");
						m_ActiveUsageMeter.LastSync = (Calendar.getInstance().getTimeInMillis() - 
								              (SYNC_DELAY - RETRY_SYNC_DELAY_3MIN));
						break;
					}
					case 3: {
						Log.i(TAG, "Server Response has failed, retry in 5 min");
						m_ActiveUsageMeter.LastSync = (Calendar.getInstance().getTimeInMillis() - 
								              (SYNC_DELAY - RETRY_SYNC_DELAY_5MIN));
						break;
					}
					default: {
						Log.i(TAG, "Server Response has failed, retry in 4 hours");
						m_retryCounter = 0;
						m_ActiveUsageMeter.LastSync = Calendar.getInstance().getTimeInMillis();
						break;
					}
				}
			}
			refrechActivity();
		}
	}
		
	/**
	 * Loads the class named by the usagemeterclass meta-data in the app manifest; it must extend
	 * UsageSync and have a public constructor taking this service. Any failure, such as missing
	 * meta-data or class, falls back to UsageSyncVirtual, so the result is never null, and each
	 * call builds a new object.
	 */
	private UsageSync getUsageSyncObj(){
		UsageSync usageobj = null;
		try{
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);  
	        String className = ai.metaData.getString("usagemeterclass");  
	        Class<?> class_ = getClassLoader().loadClass(className); 
	        Constructor<?> ctor = class_.getConstructor(MainUsageService.class);  
	        usageobj = (UsageSync)ctor.newInstance(this);
		}catch (Exception e) {
			Log.e("Selsavan","Error Get UsageMeter Instance");
		}
		
		if (usageobj == null){
			usageobj = new UsageSyncVirtual(this);
		}
		
		return usageobj;
	}
	
	public boolean startSynchro(){
		boolean isok = true;
		if (m_ActiveUsageMeter != null){
			// Only one sync thread runs at a time; a request while one runs still returns true,
			// and false comes only from a missing meter.
			if (m_Thread == null || m_Thread.isAlive() == false){
				UsageSync usage = getUsageSyncObj();
				usage.SetUsageMeterToSync(m_ActiveUsageMeter);
 	        	Log.i(TAG,"startSynchro: Start Thread Sync");
	        	sendSyncStart();
	        	// The UsageSync, with the meter set above, is the thread's Runnable; SYNC_START is
	        	// broadcast before the thread starts.
	        	m_Thread = new Thread(usage);
	        	m_Thread.start();
			}else{
	        	Log.i(TAG,"startSynchro: Sync already running");
				
			}
		}else{
			Log.i(TAG,"startSynchro: UsageMeter is null");
			isok=false;
		}
			
		return isok;
	}
	
	public boolean isSyncRunning(){
		return m_Thread != null && m_Thread.isAlive();
	}

	public void StartSynchroIfNotSync(){
		// IsSync is set true only by a successful finishSynchro in this file, so afterwards this
		// does nothing; LastSync is not consulted here.
		if (m_ActiveUsageMeter != null && (m_Thread == null || m_Thread.isAlive() == false) && m_ActiveUsageMeter.IsSync == false){
			startSynchro();
		}
	}
	
	public void checkAndStartSynchro(){
				
		if (m_ActiveUsageMeter == null || (m_Thread != null && m_Thread.isAlive() == true)){
			return;
		}
		
 		long timeNow = Calendar.getInstance().getTimeInMillis();
		// A LastSync in the future, for example after the clock is set back, is clamped to now so
		// the wait can never exceed one delay.
		if (m_ActiveUsageMeter.LastSync > timeNow){
			m_ActiveUsageMeter.LastSync = timeNow;
		}
 		
 		// Example: LastSync 4 h ago gives 14,400,000 ms, which meets a 4 h delay, so the sync
 		// starts.
 		long timeleftfromlastSync = (timeNow - m_ActiveUsageMeter.LastSync);
 		if (timeleftfromlastSync >= m_ActiveUsageMeter.getSyncDelay()) {
 	        startSynchro();
		}	
	}
	
	public UsageMeter getUsage(){
		return m_ActiveUsageMeter;
	}
	
	public int GetPromoMode(){
		return (m_ActiveUsageMeter != null) ? m_ActiveUsageMeter.GetPromoMode() : 0;
	}
	
	public boolean GetIsPromoModeAvailable(){
		return (m_ActiveUsageMeter != null) ? m_ActiveUsageMeter.GetIsPromoModeAvailable() : false;
	}
	
	public boolean GetIsPromoModeActivated(){
		return (m_ActiveUsageMeter != null) ? m_ActiveUsageMeter.GetIsPromoModeActivated() : false;
	}
	
	public void ResetLastSyncDate(){
		if (m_ActiveUsageMeter != null) {
			m_ActiveUsageMeter.ResetLastSyncDate();
		}
	}
	
	public void refrechActivity(){
		Intent intent = new Intent(INTENT_EVENT_USAGE_UPDATED);
		sendBroadcast(intent);
	}
	
	public void sendSyncStart(){
		sendBroadcast(new Intent(INTENT_EVENT_SYNC_START));
	}

	public void sendSyncEnd(){
		Intent intent = new Intent(INTENT_EVENT_SYNC_END);
		sendBroadcast(intent);
	}
	
	public void sendAlertUsage(long level){
		Intent intent = new Intent(INTENT_EVENT_USAGE_ALERT);
		intent.putExtra("level",level);
		sendBroadcast(intent);
	}
	
	/**
	 * Message codes of trafficHandler: START and UPDATING both count usage and reschedule a poll;
	 * STOP saves and ends the poll chain.
	 */
	private static final int USAGE_DATA_STOP     = 0;
	private static final int USAGE_DATA_UPDATING = 1;
	private static final int USAGE_DATA_START    = 2;

	/**
	 * UPDATE_DELAY is both the poll interval and the minimum gap before a STOP is accepted (5 s);
	 * UPDATE_SAVE limits database saves during traffic to one per 10 minutes.
	 */
	long UPDATE_DELAY = 5000;
	long UPDATE_SAVE  = 600000;

	/**
	 * Count of consecutive failed syncs; static, so it is shared by every instance and can be set
	 * from outside through setRetryCounter.
	 */
	static int m_retryCounter = 0;
	
	private PhoneStateListener m_PhoneStateListener = new PhoneStateListener() 
	{
	    int m_lastMsgDirection = -1;
	    long m_lastDirectionTime = 0;

	    @Override 
	    public void onDataActivity(int direction) 
	    { 
	    	Log.i(TAG, "Data Activity Detected : " + direction );
	    	super.onDataActivity(direction);
	    	
	    	// NONE maps to STOP, every other direction to START. A START is sent whenever the last
	    	// sent message was not START; a STOP also needs UPDATE_DELAY since the last sent one.
	    	// Example: START at 0 s, NONE at 3 s is dropped, NONE at 6 s sends STOP.
	    	int sendMsg = (direction == TelephonyManager.DATA_ACTIVITY_NONE) ? USAGE_DATA_STOP : USAGE_DATA_START;
	    	if ((sendMsg == USAGE_DATA_START && sendMsg != m_lastMsgDirection) || 
	    		(sendMsg == USAGE_DATA_STOP  && sendMsg != m_lastMsgDirection && (m_lastDirectionTime + UPDATE_DELAY) <= Calendar.getInstance().getTimeInMillis())
	    	   ) {
	    		
	    		m_lastDirectionTime = Calendar.getInstance().getTimeInMillis();
	    		m_lastMsgDirection  = sendMsg;
	    	 	
	    		// The message is handled on the looper thread trafficHandler was created on, the
	    		// service's main thread, so counting never runs inside the listener call.
	    		trafficHandler.obtainMessage(sendMsg).sendToTarget();
	    	 
	    	}
	    	
	    } 
	}; 
	
	Handler trafficHandler = new Handler() {
	
	    /*
	     * handleMessage() defines the operations to perform when the
	     * Handler receives a new Message to process.
	     */
	    @Override
	    public void handleMessage(Message inputMessage) {
		    //Check and start synchro if need
		    checkAndStartSynchro();
		    
	        // Every message, STOP included, first runs checkAndStartSynchro, so sync timing is
	        // checked once per poll.
	        switch (inputMessage.what) {
	            // Data activity: account mobile usage and poll again
	            case USAGE_DATA_UPDATING:
	            case USAGE_DATA_START: {
			    	// m_lastSavedData starts at 0, so the first START saves at once; later saves
			    	// happen at most every 10 minutes.
			    	if (m_lastSavedData + UPDATE_SAVE <= Calendar.getInstance().getTimeInMillis()) {
				    	//Saved to DB
				    	m_lastSavedData = Calendar.getInstance().getTimeInMillis();
				    	if (m_ActiveUsageMeter != null) m_ActiveUsageMeter.SaveToDB();
			    	}

			    	long UsedAllSaved = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
			    	
			    	long MobileUsedDelta = 0;
			    	// The first sample only sets the baseline; afterwards the delta is the bytes
			    	// since the previous poll, e.g. 1,250,000 minus 1,000,000 gives 250,000. A
			    	// zero or negative delta is not counted but still replaces the baseline.
			    	if (m_UsedLocalSaved > 0){
			    		MobileUsedDelta = UsedAllSaved - m_UsedLocalSaved;
			    	}
			    	m_UsedLocalSaved = UsedAllSaved;
			    	
			    	if (MobileUsedDelta > 0 && m_ActiveUsageMeter != null){
			    		//Manage automatic change bill cycle
			    		if (m_IsEnableAutoNextCycle) {
			    			m_ActiveUsageMeter.ChangeNextBillCycleIfNeed();
			    		}
			    		
			    		//Switch Home Plan or ROAMING plan
			    		UsagePlan plan = isRoaming(MainUsageService.this) ? m_ActiveUsageMeter.GetPlan(2) : m_ActiveUsageMeter.GetPlan(1);
	
				    	// Plan 2 is used while roaming and plan 1 at home; if that plan is missing
				    	// the bytes are not counted.
				    	if (plan != null) {
				    		plan.AddDeltaUsed(MainUsageService.this,MobileUsedDelta);
				    		
				    		// A positive level from CheckAlert is both broadcast and passed to a
				    		// new UsageSync holding the current meter.
				    		long AlertLevel = plan.CheckAlert();
				    		if (AlertLevel > 0) {
				    			sendAlertUsage(AlertLevel);
								UsageSync usagesync = getUsageSyncObj();
								usagesync.SetUsageMeterToSync(m_ActiveUsageMeter);
								if (usagesync != null) {
				    				usagesync.SendAlertUsage(AlertLevel);
								}
				    		}
				    		
				    		
				    	}
				    	//Refresh application
				    	refrechActivity();

			    	}
			    	// Reposting UPDATING keeps polling every 5 s, even when no bytes moved, until
			    	// a STOP removes it.
			    	sendMessageDelayed(obtainMessage(USAGE_DATA_UPDATING), UPDATE_DELAY);
	            	break;
	            }
	            case USAGE_DATA_STOP: {
	            	if (m_ActiveUsageMeter != null)  m_ActiveUsageMeter.SaveToDB();
	            	
	            	// With the queued UPDATING removed, no poll runs again until the next START.
	            	removeMessages(USAGE_DATA_UPDATING);
	            	break;
	            }

	        }
	    }
	    
    	// Baseline of mobile rx plus tx bytes at the last poll and time of the last throttled
    	// save; both belong to the Handler and change only on its thread.
    	long m_UsedLocalSaved = 0;
    	long m_lastSavedData = 0;

	};
	

	private BroadcastReceiver m_BroadcastReceiver  = new BroadcastReceiver()
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	if (intent.getAction().equals(TelephonyIntentsReflect.ACTION_SIM_STATE_CHANGED())){
	    		//SIM Changed retrieve if new one
				String imsi = UsageMeterUtils.getImsi(MainUsageService.this);
				 
				// m_CurrentImsi starts empty, so the first SIM event with a readable IMSI always
				// builds a new meter, even for the IMSI loaded in onCreate; later events act only
				// when the IMSI differs, ignoring case.
				if (imsi != null && TextUtils.isEmpty(imsi) == false && 
				    (m_CurrentImsi == null || TextUtils.isEmpty(m_CurrentImsi) == true || imsi.compareToIgnoreCase(m_CurrentImsi) != 0)){
					
				    if (m_ActiveUsageMeter != null) {
				    	//When sim is changed do not delete previous usage meter
				    	m_ActiveUsageMeter.SaveToDB();			    	
				    } 
				    m_ActiveUsageMeter = null;
					m_ActiveUsageMeter = new UsageMeter(MainUsageService.this,imsi);
					m_CurrentImsi = imsi;	
					
					 
				    UsageSync usagesync = getUsageSyncObj();
					if (usagesync != null){
						// The auto next cycle flag is read from the UsageSync class only on a SIM
						// change; until then the default true holds.
						m_IsEnableAutoNextCycle = usagesync.IsEnableAutoNextCycle();						
					}					
				    
				    // Stored so that onCreate can reload this SIM's meter at the next start when
				    // auto load is on.
				    setLastImsi(MainUsageService.this, m_CurrentImsi);
				    refrechActivity();
				    checkAndStartSynchro();
				}
	    	}
	    }
	};
	
	public static synchronized void setLastImsi(Context context, String lastImsi) {
		String prefName = "usagemeter_pref";
		SharedPreferences settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("last_imsi", lastImsi);
	    // commit writes synchronously, and both accessors synchronize on the class, so a read
	    // never overlaps a write made through them.
	    editor.commit();
	}
	
	public static synchronized String getLastImsi(Context context) {
		String prefName = "usagemeter_pref";
		SharedPreferences settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	    String lastImsi = settings.getString("last_imsi", "");
	    
        // A missing or empty stored value is returned as null.
        if (TextUtils.isEmpty(lastImsi)){
        	lastImsi = null;
        }
	    return lastImsi;
	}

	public class MyBinder extends Binder {
		/**
		 * Clients bound in this process get the service object itself and can call its methods
		 * directly.
		 */
		public MainUsageService getService() {
			return MainUsageService.this;
		}
	}

	private final IBinder binder = new MyBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
