/*
 * Stores the app's settings and small pieces of runtime state in one private SharedPreferences
 * file, with a static typed getter and setter for each key, and reads a few build switches from
 * the application's manifest meta-data. Every getter passes its own default, so a key that was
 * never written or was removed reads as that default instead of failing. Setters write through
 * commit, and the clear methods delete keys so the matching getter falls back to its default. Enum
 * settings are stored as their int values and mapped back when read. The hotspot SSID and password
 * are made once with SecureRandom, and the manual sync time is kept per IMSI by adding the IMSI to
 * its key.
 */
package com.selsavan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;

import com.selsavan.activities.ActivityHome;
import com.selsavan.activities.ActivityWebview;
import com.selsavan.app.Log;
import com.selsavan.appusage.UsageStatsHelper;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsageMeter;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static accessors over one private preferences file. Every method marked synchronized locks
 * PreferencesUtils.class. That serialises check-then-write sequences such as getSSID and
 * getPassword within this process.
 */
public class PreferencesUtils
{
	/**
	 * Log tag passed to every Log.d and Log.e call in this class.
	 */
	public static final String TAG = "ATTAPNWidget";
	
    /**
     * Renaming this file name starts from an empty store, and every getter then returns its
     * default.
     */
    private static final String PREFFRENCES_NAME = "ATTAPNPreferencesDB4";

	/**
	 * Preference key names inside PREFFRENCES_NAME. Each string is the entry's name on disk, so
	 * two constants with the same text would share one entry, and changing a string leaves values
	 * saved under the old text unread. This one is only a prefix: setLastManuelMagCheckTime and
	 * getLastManuelMagCheckTime add the IMSI to it.
	 */
	public static final String LAST_MANUEL_MAG_CHECK_NAME = "lastManuelMagCheck";
    public static final String LAST_SERVER_RESPONSE_NAME = "lastServerUpdate";
    /**
     * Holds the int written by addUsageNotificationFlags and removed by clearUsageFlag.
     */
    public static final String USAGE_PREFERENCE_NAME = "usageInfo";
    public static final String ALLOCATED_DATAS = "AllocatedDatas";
    public static final String FIRST_DAY_OF_NEXT_CYCLE = "FirstDayOfNextCycle";
    public static final String OPEN_TAB_NUMBER = "OpenTabNumber";
    public static final String CURRENT_TAB_NUMBER = "CurrentTabNumber";
    public static final String CURRENT_HOME_VIEW = "CurrentHomeView";
    /**
     * Stored as ints under WIDGET_HOTSPOT_VIEW. Changing these numbers changes the meaning of
     * already saved values.
     */
    public static final int WIDGET_VIEW_LIST = 1;
    public static final int WIDGET_VIEW_MAP = 2;
    public static final String CURRENT_WIFI_TAB_NUMBER = "CurrentWiFiTabNumber";
    /**
     * Holds one of WIDGET_VIEW_LIST or WIDGET_VIEW_MAP as an int.
     */
    public static final String WIDGET_HOTSPOT_VIEW = "WidgetHotspotView";     
    public static final String HOTSPOT_SELECTED_ID = "HotspotSelectedId";      
    public static final String DONT_REMIND_ME = "DontRemindMe";
    public static final String CURRENT_ORIENTATION = "CurrentOrientation";  
    /**
     * DOMESTIC_ALERT, DOMESTIC_ALERT_VALUE and DOMESTIC_NOTIF_ALERT are three independent entries,
     * each with its own getter and setter, and clearing one leaves the others alone.
     */
    public static final String DOMESTIC_ALERT = "DomesticAlert";
    public static final String DOMESTIC_ALERT_VALUE = "DomesticAlertValue";
    public static final String DOMESTIC_NOTIF_ALERT = "DomesticNotifAlert";
    public static final String BILL_AVAILABLE = "BillAvailable";    
    public static final String DOMESTIC_ALLOTED_VALUE = "DomesticAllotedValue";    
    /**
     * Same three-entry layout as the domestic keys, for international alerts.
     */
    public static final String INTERNATIONAL_ALERT = "InternationalAlert";
    public static final String INTERNATIONAL_ALERT_VALUE = "InternationalAlertValue";
    public static final String INTERNATIONAL_NOTIF_ALERT = "InternationalNotifAlert";    
    public static final String SHOW_ALERT = "ShowAlertDialog"; 
    public static final String PROMO_MODE = "PromoMode";     
    public static final String MHS_USER_ACTION = "MHSUserAction";    
    public static final String TURN_ON_WIFI_AFTER_MHS="TurnOnWiFiAfterMHS";
    public static final String SHOW_EULA="ShowEula";
    public static final String LAST_SIM_STATE_DATETIME = "LastSimStateDateTime";
    public static final String LAST_SIM_STATE = "LastSimState";
    public static final String CURRENT_DIALOG = "CurrentDialog";
    public static final String CURRENT_ACTIVITY = "CurrentActivity";
    public static final String CURRENT_MHS_SUB_DIALOG = "CurrentMhsSubDialog";
    public static final String INACTIVITY_TIMEOUT = "InactivityTimeout";
    public static final String LAST_MHS_ERROR_AT_STARTUP = "LastMhsErrorAtStartup";
    public static final String DONT_ASK_PHONE_PERMISSION = "DontAskPhonePermission";
    public static final String DONT_ASK_SMS_PERMISSION = "DontAskSmsPermission";
    public static final String DONT_ASK_LOCATION_PERMISSION = "DontAskLocationPermission";
    public static final String FIRST_TIME_REQUEST_PERMISSION = "FirstTimeRequestPermission";
    public static final String WAITING_LOCATION_PERMISSION = "WaitingLocationPermission";
    public static final String BILL_NOTIFICATION_EVENT = "BillNotificationEvent";
    public static final String MHS_NOTIFICATION_EVENT = "MhsNotificationEvent";
    public static final String SHOW_TGUARD_SMS = "ShowTGuardSms";
    public static final String PROXY_LOG = "ProxyLog";
    public static final String GOPHONE_AUTO_LOGIN = "GoPhoneAutoLogin";
    public static final String GOPHONE_AUTO_LOGIN_DONE = "GoPhoneAutoLoginDone";
    public static final String GOPHONE_LOGIN_OPERATION = "GoPhoneLoginOperation";
    public static final String GOPHONE_LAST_URL = "GoPhoneLastUrl";
    /**
     * Read and written only as a string through getGenericPref and setGenericPref.
     */
    public static final String LOGIN_PASSWORD = "LoginPassword";
    public static final String LOGIN_COUNTER = "LoginCounter";
    public static final String APP_USAGE_OPTIONS = "AppUsageOptions";
    public static final String LAST_REQUEST_END_TIME = "LastRequestEndTime";
    public static final String CLEAR_WEBVIEW_CACHE = "ClearWebViewCache";
    public static final String FEEDBACK_URL = "FeedbackUrl";
    public static final String ACTIVATION_PLAN = "ActivationPlan";
    public static final String ACTIVATION_LAST_URL = "ActivationLastUrl";
    public static final String ACTIVATION_OPERATION = "ActivationOperation";
    public static final String WIFI_DISABLE_AFTER_ACTIVATION = "WifiDisableAfterActivation";
    public static final String WIFI_ENABLE_AFTER_ACTIVATION = "WifiEnableAfterActivation";
    public static final String NEW_SIM_STATE = "NewSimState";
    /**
     * Read through getUrlPref, so an empty stored value gives way to the caller's default URL.
     */
    public static final String MAG_URL = "MAGUrl";
    public static final String SBP_URL = "SBPUrl";
    public static final String DOMESTIC_ALERT_PROGRESS = "DomesticAlertProgress";
    public static final String PROGRESS_KIND = "ProgressKind";
    public static final String WAIT_MAG_SYNC_END = "WaitMagSyncEnd";
    public static final String MAG_SYNC_ON_RESUME = "MagSyncOnResume";
    public static final String MANUAL_SYNC_COUNTER = "ManualSyncCounter";
    public static final String NEXT_OPEN_RATING_TIME = "NextOpenRatingTime";
    /**
     * Persisted under LAST_SIM_STATE. DISACTIVATED is also the value read back when nothing is
     * stored.
     */
    public static final int SIM_IS_ACTIVATED = 1;
    public static final int SIM_IS_DISACTIVATED = 0;
    
    /**
     * Persisted under MHS_USER_ACTION. DEFAULT is returned when nothing is stored.
     */
    public static final int MHS_ACTION_DEFAULT = 0;
    public static final int MHS_ACTION_ENABLED = 1;    
    public static final int MHS_ACTION_DISABLED = 2;
    
    /**
     * Compared against the "usagemeter" meta-data integer read in GetUsageMeter, so these numbers
     * must match the manifest values.
     */
    public static final int USAGE_METER_SOAPV2 = 1;
    public static final int USAGE_METER_VIRTUAL = 2;    
    public static final int USAGE_METER_SETTINGS = 3;
    public static final int USAGE_METER_SOAPV3 = 4;
    
    /**
     * Deletes the entry rather than writing a value, so the getter then returns its -1 default. A
     * stored 0 would read back as 0.
     */
    public synchronized static void clearUsageFlag(Context context)
    {
    	// Android hands back the same SharedPreferences object for the same name within a process,
    	// so calling this in every method does not open the file again each time.
    	SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
    	Editor editor = preferences.edit();
    	editor.remove(USAGE_PREFERENCE_NAME);
    	// commit() writes synchronously on the calling thread. Every setter here uses it, and the
    	// boolean result is not checked.
    	editor.commit();
    }
    
    /**
     * putInt replaces the stored int outright and does not merge it with flags already saved. For
     * example, stored 3 and a call with 4 leaves 4. A caller that wants to add bits must OR in
     * getUsageNotificationFlags itself.
     */
    public synchronized static void addUsageNotificationFlags(Context context, int flags)
    {
    	SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
    	Editor editor = preferences.edit();
    	editor.putInt(USAGE_PREFERENCE_NAME, flags);
    	editor.commit();
    }
    
    public synchronized static int getUsageNotificationFlags(Context context)
    {
    	// -1 means no flags stored. clearUsageFlag restores that state.
    	return context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE).getInt(USAGE_PREFERENCE_NAME, -1);
    }
       
    /**
     * Reads the boolean "disableactivation" from the <meta-data> of the application entry. No
     * result is cached, so every call asks PackageManager again.
     */
    public synchronized static boolean IsDisabledActivation(Context context)
    {
		Bundle bundle = null;
		boolean bDisabledMode = false;
		try
		{
			context.getPackageManager(); 
			ApplicationInfo app = null;
			// GET_META_DATA is required here. Without it ApplicationInfo.metaData is left null and
			// the NullPointerException path below would always be taken.
			app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			bundle = app.metaData;
			// Throws NullPointerException when the manifest declares no meta-data, since metaData
			// is then null. That case, like a missing package, returns false.
			bDisabledMode = bundle.getBoolean("disableactivation", false);
		}
		catch(NameNotFoundException e)
		{
			// Missing package info is logged and the method returns false instead of throwing.
			Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
		} 
		catch(NullPointerException e)
		{
			Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
		}
    	
    	return bDisabledMode;
    }
    
    /**
     * Same lookup as IsDisabledActivation, for the "fakeusage" meta-data boolean. An absent key,
     * absent meta-data or a failed lookup all give false.
     */
    public synchronized static boolean IsFakeUsage(Context context)
    {
		Bundle bundle = null;
		boolean bFakeMode = false;
		try
		{
			context.getPackageManager(); 
			ApplicationInfo app = null;
			app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			bundle = app.metaData;
			// When metaData is null this throws NullPointerException, which the catch turns into a
			// false result.
			bFakeMode = bundle.getBoolean("fakeusage", false);
		}
		catch(NameNotFoundException e)
		{
			Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
		} 
		catch(NullPointerException e)
		{
			Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
		}
		
		return bFakeMode;
    }
    
    /**
     * Same manifest lookup, for the "withroot" meta-data boolean. An absent key, absent meta-data
     * or a failed lookup return false.
     */
    public synchronized static boolean IsRoot(Context context)
    {
		Bundle bundle = null;
		boolean bModeDemo = false;
		try
		{
			context.getPackageManager(); 
			ApplicationInfo app = null;
			app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			bundle = app.metaData;
			bModeDemo = bundle.getBoolean("withroot", false);
		}
		catch(NameNotFoundException e)
		{
			Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
		} 
		catch(NullPointerException e)
		{
			Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
		}
		
		return bModeDemo;
    }
    
    /**
     * Picks the usage meter type from manifest meta-data. Examples: "fakeusage" true gives 2
     * (VIRTUAL) whatever "usagemeter" says; "usagemeter" 1 gives 1; no "usagemeter" key gives 4.
     * With no meta-data at all, IsFakeUsage returns false, then bundle.getInt throws, and the
     * catch leaves 4. A manifest number outside 1 to 4 is returned as it is, with no range check.
     */
    public synchronized static int GetUsageMeter(Context context)
    {
    	// Stays the result when a NameNotFoundException or NullPointerException is caught.
    	int nUsageMeter = USAGE_METER_SOAPV3;
		Bundle bundle = null;
		try
		{
			context.getPackageManager();
			ApplicationInfo app = null;
			app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			bundle = app.metaData;
			// Fake usage takes priority over any "usagemeter" value. The nested call reuses the
			// class lock, which Java locks allow to be re-entered.
			if(IsFakeUsage(context) == true)
				nUsageMeter = USAGE_METER_VIRTUAL;
			else
				nUsageMeter = bundle.getInt("usagemeter", USAGE_METER_SOAPV3);
		}
		catch(NameNotFoundException e)
		{
			Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
		} 
		catch(NullPointerException e)
		{
			Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
		}
		
		return nUsageMeter;
    }
    
    /**
     * Reads ALLOCATED_DATAS as stored, with no range check on what setAllotedUnits wrote.
     */
    public synchronized static int getAllotedUnits(Context context)
    {
    	SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
    	// Defaults to 100 when no allotment has been saved.
    	return preferences.getInt(ALLOCATED_DATAS, 100);
    }
    
    public synchronized static void setAllotedUnits(Context context, int nAllocated)
    {
    	SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(ALLOCATED_DATAS, nAllocated);
		editor.commit();
    }
    
    /**
     * Returns whatever int was stored. Nothing here limits it to a valid day of the month.
     */
    public synchronized static int getFirstDayOfNextCycle(Context context)
    {
    	SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
    	// Defaults to 1 when no cycle start has been saved.
    	return preferences.getInt(FIRST_DAY_OF_NEXT_CYCLE, 1);
    }
    
    public synchronized static void setFirstDayOfNextCycle(Context context, int nFirstDay)
    {
    	SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(FIRST_DAY_OF_NEXT_CYCLE, nFirstDay);
		editor.commit();
    }

    /**
     * SharedPreferences.getString throws ClassCastException if an entry of this name exists with a
     * non-string type, so a key must not be shared with the int or boolean setters.
     */
    public synchronized static String getGenericPref(Context context, String name)
    {  
    	SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
    	// Missing keys come back as "", never null, unless a caller passes a null default to the
    	// overload.
    	return preferences.getString(name, "");
    }
    
    /**
     * Returns defaul when the key is absent, so a null defaul can give a null result.
     */
    public synchronized static String getGenericPref(Context context, String name, String defaul)
    {
        SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getString(name, defaul);
    }
    
    /**
     * Passing a null value to putString acts like removing the key, so a later getGenericPref
     * returns "".
     */
    public synchronized static void setGenericPref(Context context, String name, String value)
    {  
        SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(name, value);
        editor.commit();
    }
    
	/**
	 * lastManuelSyncTime is in milliseconds since the epoch, as new Date(long) expects. The
	 * formatted date is only logged, and only the raw long is stored.
	 */
	public synchronized static void setLastManuelMagCheckTime(Context context, long lastManuelSyncTime)
	{
		String imsi = UsageMeterUtils.getImsi(context);
		// Uses the default locale and time zone, so the logged text changes with device settings
		// while the stored value does not.
		java.text.DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
		Date lastCheckDate = new Date(lastManuelSyncTime);
		String sLastCheckDate = dateFormat.format(lastCheckDate);
		Log.d(TAG, "Last manuel server sync date is: " + sLastCheckDate);
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		// Key is suffixed with the IMSI, so each SIM keeps its own time. A null IMSI becomes the
		// literal suffix "null" under Java string concatenation.
		editor.putLong(LAST_MANUEL_MAG_CHECK_NAME + imsi, lastManuelSyncTime);
		editor.commit();
	}

	/**
	 * Looks under the same prefix-plus-IMSI key as the setter, so after a SIM change it returns 0
	 * until a time is saved for the new IMSI.
	 */
	public synchronized static long getLastManuelMagCheckTime(Context context)
	{
		
		String imsi = UsageMeterUtils.getImsi(context);
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		// The 0 default makes an absent entry look the same as a stored 0.
		long lastCheckTime = preferences.getLong(LAST_MANUEL_MAG_CHECK_NAME + imsi, 0);
		
		// A stored value of 0, or no entry at all, means no manual check has been recorded for
		// this IMSI.
		if(lastCheckTime <= 0)
		{
			// A stored negative value is also logged as absent here, but it is still returned
			// unchanged below.
			Log.d(TAG, "There is no last manual sync update date");
		}
		else
		{
			java.text.DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
			Date lastCheckDate = new Date(lastCheckTime);
			String sLastCheckDate = dateFormat.format(lastCheckDate);
			Log.d(TAG, "Last manual server sync date is: " + sLastCheckDate);
		}
	 
		return lastCheckTime;
	}
	
	/**
	 * Stored under DONT_REMIND_ME; the getter below reads it back, with false when nothing is
	 * stored.
	 */
	public synchronized static void setDontRemindMeFlag(Context context, boolean bdontremindme)
	{
    	SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(DONT_REMIND_ME, bdontremindme);
		editor.commit();		
	}

	public synchronized static boolean getDontRemindMeFlag(Context context)
    {
    	SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
    	return preferences.getBoolean(DONT_REMIND_ME, false);
    }	
	
	/**
	 * OPEN_TAB_NUMBER is its own entry, apart from CURRENT_TAB_NUMBER written by
	 * setCurrentTabNumber.
	 */
	public synchronized static void setTabNumber(Context context, int nTabNumber)
	{ 
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(OPEN_TAB_NUMBER, nTabNumber);
		editor.commit();
	}
	
	/**
	 * 0 is returned until a tab number has been saved.
	 */
	public synchronized static int getTabNumber(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		return preferences.getInt(OPEN_TAB_NUMBER, 0);
	}	
	
	public synchronized static void setCurrentTabNumber(Context context, int nTabNumber)
	{ 
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(CURRENT_TAB_NUMBER, nTabNumber);
		editor.commit();
	}
	
	public synchronized static int getCurrentTabNumber(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		return preferences.getInt(CURRENT_TAB_NUMBER, 0);
	}
	
	/**
	 * The int is stored as given; the getter returns 0 when nothing is saved.
	 */
	public synchronized static void setCurrentHomeView(Context context, int homeView)
	{ 
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(CURRENT_HOME_VIEW, homeView);
		editor.commit();
	}
	
	public synchronized static int getCurrentHomeView(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		return preferences.getInt(CURRENT_HOME_VIEW, 0);
	}
	
	/**
	 * getCurrentOrientation and setCurrentOrientation forward to this pair, so both names share
	 * CURRENT_ORIENTATION.
	 */
	public synchronized static void setLastOrientation(Context context, int nOrientation)
	{ 
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(CURRENT_ORIENTATION, nOrientation);
		editor.commit();
	}
	
	public synchronized static int getLastOrientation(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		// -1 means no orientation saved yet.
		return preferences.getInt(CURRENT_ORIENTATION, -1);
	}	
	
	/**
	 * Writes DOMESTIC_ALERT only. The NOTIF variant below uses a separate key.
	 */
	public synchronized static void setDomesticAlertFlag(Context context, boolean bAlert)
	{ 
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(DOMESTIC_ALERT, bAlert);
		editor.commit();
	}
	
	public synchronized static boolean getDomesticAlertFlag(Context context)
	{
    	SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
    	return preferences.getBoolean(DOMESTIC_ALERT, false);
	}

	/**
	 * Stored as a long, so it must be read with getDomesticAlertValue. A getInt on this key throws
	 * ClassCastException.
	 */
	public synchronized static void setDomesticAlertValue(Context context, long lValue)
	{ 
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putLong(DOMESTIC_ALERT_VALUE, lValue);
		editor.commit();
	}
	
	public synchronized static long getDomesticAlertValue(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		// -1 means no domestic alert threshold saved.
		return preferences.getLong(DOMESTIC_ALERT_VALUE, -1);
	}
	
	/**
	 * After this call getDomesticAlertFlags returns false until setDomesticAlertFlags writes
	 * again.
	 */
	public synchronized static void clearDomesticAlertFlags(Context context)
	{
    	SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);	
    	Editor editor = preferences.edit();
    	// Removes only DOMESTIC_NOTIF_ALERT. DOMESTIC_ALERT and DOMESTIC_ALERT_VALUE are left as
    	// they are.
    	editor.remove(DOMESTIC_NOTIF_ALERT);
    	editor.commit();
	}	
	
	/**
	 * Long entry, apart from the alert threshold in DOMESTIC_ALERT_VALUE.
	 */
	public synchronized static void setDomesticAllotedValue(Context context, long lValue)
	{ 
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putLong(DOMESTIC_ALLOTED_VALUE, lValue);
		editor.commit();
	}
	
	public synchronized static long getDomesticAllotedValue(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		// -1 means no domestic allotment saved.
		return preferences.getLong(DOMESTIC_ALLOTED_VALUE, -1);
	}	

	/**
	 * Reads DOMESTIC_NOTIF_ALERT, a different key from DOMESTIC_ALERT read by
	 * getDomesticAlertFlag.
	 */
	public synchronized static boolean getDomesticAlertFlags(Context context)
	{
    	SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
    	return preferences.getBoolean(DOMESTIC_NOTIF_ALERT, false);
	}

	/**
	 * Writes DOMESTIC_NOTIF_ALERT, the entry that clearDomesticAlertFlags deletes.
	 */
	public synchronized static void setDomesticAlertFlags(Context context, boolean bAlert)
	{ 
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(DOMESTIC_NOTIF_ALERT, bAlert);
		editor.commit();
	}	
	
	/**
	 * Writes INTERNATIONAL_ALERT, which clearInternationalAlertFlags leaves in place.
	 */
	public synchronized static void setInternationalAlertFlag(Context context, boolean bAlert)
	{ 
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(INTERNATIONAL_ALERT, bAlert);
		editor.commit();
	}
	
	public synchronized static boolean getInternationalAlertFlag(Context context)
	{
    	SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
    	return preferences.getBoolean(INTERNATIONAL_ALERT, false);
	}	
	
	/**
	 * After this call getInternationalAlertFlags returns false until the flag is written again.
	 */
	public synchronized static void clearInternationalAlertFlags(Context context)
	{
    	SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);	
    	Editor editor = preferences.edit();
    	// Removes only INTERNATIONAL_NOTIF_ALERT, leaving INTERNATIONAL_ALERT and its value
    	// stored.
    	editor.remove(INTERNATIONAL_NOTIF_ALERT);
    	editor.commit();
	}

	/**
	 * Reads INTERNATIONAL_NOTIF_ALERT, not the INTERNATIONAL_ALERT key of
	 * getInternationalAlertFlag.
	 */
	public synchronized static boolean getInternationalAlertFlags(Context context)
	{
    	SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
    	return preferences.getBoolean(INTERNATIONAL_NOTIF_ALERT, false);
	}

	/**
	 * Writes INTERNATIONAL_NOTIF_ALERT, the entry removed by clearInternationalAlertFlags.
	 */
	public synchronized static void setInternationalAlertFlags(Context context, boolean bAlert)
	{ 
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(INTERNATIONAL_NOTIF_ALERT, bAlert);
		editor.commit();
	}	
	
	/**
	 * Long entry; the getter returns -1 when it is absent.
	 */
	public synchronized static void setInternationalAlertValue(Context context, long lValue)
	{ 
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putLong(INTERNATIONAL_ALERT_VALUE, lValue);
		editor.commit();
	}
	
	public synchronized static long getInternationalAlertValue(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		// -1 means no international alert threshold saved.
		return preferences.getLong(INTERNATIONAL_ALERT_VALUE, -1);
	}
	
	/**
	 * Reads BILL_AVAILABLE, a different key from BILL_NOTIFICATION_EVENT read by
	 * getBillNotificationEvent, and with the opposite default.
	 */
	public synchronized static boolean getBillNotificationFlags(Context context)
	{
    	SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
    	return preferences.getBoolean(BILL_AVAILABLE, false);
	}
	
	public synchronized static void setBillNotificationFlags(Context context, boolean bAlert)
	{ 
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(BILL_AVAILABLE, bAlert);
		editor.commit();
	}
	
	public synchronized static int getWidgetHotspotView(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		// Shows the map view until a choice is saved.
		return preferences.getInt(WIDGET_HOTSPOT_VIEW, WIDGET_VIEW_MAP);
	}
	
	/**
	 * Any int is stored. Nothing limits it to WIDGET_VIEW_LIST or WIDGET_VIEW_MAP.
	 */
	public synchronized static void setWidgetHotspotView(Context context, int nView)
	{ 
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(WIDGET_HOTSPOT_VIEW, nView);
		editor.commit();
	}
	
	public synchronized static int getHotspotSelectedId(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		// -1 means no hotspot selected.
		return preferences.getInt(HOTSPOT_SELECTED_ID, -1);
	}
	
	/**
	 * Despite its name, nView is the selected hotspot id saved under HOTSPOT_SELECTED_ID.
	 */
	public synchronized static void setHotspotSelectedId(Context context, int nView)
	{ 
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(HOTSPOT_SELECTED_ID, nView);
		editor.commit();
	}
	

	/**
	 * CURRENT_WIFI_TAB_NUMBER is separate from both tab-number keys above; 0 when unset.
	 */
	public synchronized static void setCurrentWiFiTabNumber(Context context, int nTabNumber)
	{ 
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(CURRENT_WIFI_TAB_NUMBER, nTabNumber);
		editor.commit();
	}
	
	public synchronized static int getCurrentWiFiTabNumber(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		return preferences.getInt(CURRENT_WIFI_TAB_NUMBER, 0);
	}	
	
	public synchronized static boolean getShowAlertFlag(Context context)
	{
    	SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
    	// Defaults to true, so the alert shows until it is explicitly turned off.
    	return preferences.getBoolean(SHOW_ALERT, true);
	}
	
	/**
	 * Writing false stops the default of true from applying, and only writing true again brings it
	 * back.
	 */
	public synchronized static void setShowAlertFlag(Context context, boolean bAlert)
	{ 
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(SHOW_ALERT, bAlert);
		editor.commit();
	}
	
	/**
	 * 10 restricts generateRandomID to digits. 62 covers digits, A-Z and a-z.
	 */
	private final static int NUMERIC_KEY = 10;
	private final static int ALPHANUMERIC_KEY = 62;
	
	/**
	 * Returns the persisted hotspot name and creates one the first time. getGenericPref and
	 * setGenericPref re-enter the class lock this method already holds, so the check and the write
	 * happen in one hold within this process. Example: on a fresh store on a device whose
	 * Build.MANUFACTURER is "Pantech", the first call stores something like "ELEMENT-7K2Q" and
	 * later calls return it.
	 */
	public synchronized static String getSSID(Context context)
	{  
		
		String ssid_value = getGenericPref(context, "ap_ssid");
		if ((ssid_value == null) || (ssid_value.length() == 0))
		{
			Log.d(TAG, "No SSID found");
		}
		else
		{
			Log.d(TAG, "Reading SSID: " + ssid_value);
		}
		
		// Empty or absent means no name yet. A new one is generated and persisted, so later calls
		// return the same SSID.
		if ((ssid_value == null) || (ssid_value.length() == 0))
		{
			ssid_value = getUniqueNetworkName();
			setGenericPref(context, "ap_ssid", ssid_value);
		}
		else
		{
			// Reads the same key again. Under the held lock this gives the same string that was
			// just checked.
			ssid_value = getGenericPref(context, "ap_ssid");
		}
		
		return ssid_value;
	}	
	
	/**
	 * Returns the hotspot password under the class lock, so two threads of this process cannot
	 * both see the marker missing and store different passwords.
	 */
	public synchronized static String getPassword(Context context)
	{  
		String passwd_value = getGenericPref(context, "ap_initpassword");
		
		// A missing marker reads as "", so the first call always generates and stores a password.
		// Later calls return the stored one.
		if(passwd_value.equalsIgnoreCase("1"))
		{
			// If the marker is "1" but "ap_password" has been removed, this returns "" and does
			// not generate a new one.
			passwd_value = getGenericPref(context, "ap_password");
		}
		else
		{
			int idspassword_length = 8;
			// 8 characters from 0-9, A-Z and a-z, since ALPHANUMERIC_KEY allows all 62 symbols, giving 62^8 possible values.
			passwd_value = generateRandomID(ALPHANUMERIC_KEY, idspassword_length);
			// The password is stored before the "ap_initpassword" marker. If the process stops
			// between the writes, the next call generates again rather than reading an empty
			// "ap_password".
			setGenericPref(context, "ap_password", passwd_value);
			setGenericPref(context, "ap_initpassword", "1");
			// Written together with the marker; no getter in this class reads "ap_secure".
			setGenericPref(context, "ap_secure", "1");
		}
		
		return passwd_value;
	}
	
	// Picks characters from 0-9, then A-Z, then a-z; key limits how much of that range is used.
	public static String generateRandomID(int key, int length)
	{
		StringBuffer id = new StringBuffer();
		SecureRandom r = new SecureRandom();
		
		for (int x = 0; x < length; x++)
		{
			// nextInt(key) throws for key <= 0, so key must be at least 1. Keep key at most 62:
			// index 62 or above would land past 'z' in the lowercase branch. A length of 0 returns
			// an empty string.
			int index = r.nextInt(key);
			if (index < 10)
			{
				id.append((char)('0' + index));
			}
			else if ((10 <= index) && (index < 36))
			{
				index += -10;
				id.append((char)('A' + index));
			}
			else
			{
				index += -36;
				id.append((char)('a' + index));
			}
		}
		
		return id.toString();
	}
	
	/**
	 * Builds an SSID from a prefix chosen by device make or model, plus four random characters,
	 * nine or more characters in all. Branch order matters. An asus device whose model contains
	 * "Nexus 7" gets "NEXUS-7-" from the inner branch, and the later Nexus 7 test only catches
	 * other makers whose model equals "Nexus 7" exactly. Models SGH-I467 and EK-GC100 are tested
	 * before the general SAMSUNG branch, so they get their own prefixes.
	 */
	public static String getUniqueNetworkName()
	{
	    String Name;
	    // The prefix depends only on Build fields, so a given device always gets the same prefix
	    // with a new random suffix. The first match wins.
	    if(Build.MANUFACTURER.equalsIgnoreCase("asus")) {
	    	if(Build.MODEL.contains("TF300FL")) {
	    	    Name = "TRANSFORMER-EPAD-";
	    	} else if (Build.MODEL.contains("Nexus 7")) {
	    		Name = "NEXUS-7-";
	    	} else {
	    		Name = "TRANSFORMER-";
	    	}
	    } else if (Build.MANUFACTURER.equalsIgnoreCase("Pantech")) {
	    	Name = "ELEMENT-";
	    } else if (Build.MODEL.contains("SGH-I467")) {
	    	Name = "GALAXY-NOTE-";
	    } else if (Build.MODEL.contains("EK-GC100")) {
	    	Name = "GALAXY-CAMERA-";
	    } else if (Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG")) {
	    	Name = "GALAXY-TAB-";
	    }  else if (Build.MODEL.contains("Lenovo")) {
	    	Name = "IDEATAB-";
	    } else  if (Build.MODEL.equalsIgnoreCase("Nexus 7")) {
	    	Name = "NEXUS-7-";
	    } else {
	    	Name = "ACMT-";
	    }
	    // Four characters from the full 62-symbol range, then upper-cased below. Lowercase picks
	    // fold onto uppercase, so each letter comes up with odds 2/62 and each digit 1/62. For
	    // example, "a9Qz" becomes "ACMT-A9QZ".
	    Name = Name + generateRandomID(ALPHANUMERIC_KEY, 4); 
	    // Upper-casing also affects the prefix, though all prefixes above are already upper case.
	    Name = Name.toUpperCase(); 
	    return Name;
    }

	/**
	 * Same four-character scheme with a fixed prefix. The method holds no lock itself; only the
	 * final setGenericPref takes the class lock. Example result: "ATT-ALLACCESS-3QZ8".
	 */
	public static String getUnSupportedDeviceUniqueNetworkName(Context context)
	{
		String Name = "ATT-ALLACCESS-";		
	    Name = Name + generateRandomID(ALPHANUMERIC_KEY, 4); 
	    Name = Name.toUpperCase();
	    // Always overwrites "ap_ssid", replacing any name getSSID stored earlier.
	    setGenericPref(context, "ap_ssid", Name);
	    return Name;		
	}
	
	/**
	 * false until setTurnOnWiFiAfterMHSFlag stores true.
	 */
	public synchronized static boolean getTurnOnWiFiAfterMHSFlag(Context context)
	{
    	SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
    	return preferences.getBoolean(TURN_ON_WIFI_AFTER_MHS, false);
	}
	
	public synchronized static void setTurnOnWiFiAfterMHSFlag(Context context, boolean bFlag)
	{ 
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(TURN_ON_WIFI_AFTER_MHS, bFlag);
		editor.commit();
	}

	/**
	 * Reads SHOW_EULA; writing false through setShowEulaFlag is the only way the default of true
	 * stops applying.
	 */
	public synchronized static boolean getShowEulaFlag(Context context)
	{
    	SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
    	// Defaults to true, so the EULA shows until the flag is cleared.
    	return preferences.getBoolean(SHOW_EULA, true);
	}
	
	public synchronized static void setShowEulaFlag(Context context, boolean bShowEula)
	{ 
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(SHOW_EULA, bShowEula);
		editor.commit();
	}
	
	/**
	 * Stored as a long; 0 is also what a stored 0 would read as.
	 */
	public synchronized static long getLastSimStateDateTime(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		// 0 means no SIM state change time recorded.
		return preferences.getLong(LAST_SIM_STATE_DATETIME, 0);
	}
	
	public synchronized static void setLastSimStateDateTime(Context context, long ldate)
	{ 
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putLong(LAST_SIM_STATE_DATETIME, ldate);
		editor.commit();
	}	

	/**
	 * Returns SIM_IS_DISACTIVATED when nothing is saved. Any int stored by setLastSimState is
	 * returned as it is, including values other than 0 and 1.
	 */
	public synchronized static int getLastSimState(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		return preferences.getInt(LAST_SIM_STATE, SIM_IS_DISACTIVATED);
	}
	
	public synchronized static void setLastSimState(Context context, int state)
	{ 
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(LAST_SIM_STATE, state);
		editor.commit();
	}	

	/**
	 * Returns one of the MHS_ACTION_* ints when written through setMHSUserAction, or
	 * MHS_ACTION_DEFAULT when absent.
	 */
	public synchronized static int getMHSUserAction(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		return preferences.getInt(MHS_USER_ACTION, MHS_ACTION_DEFAULT);
	}	
	
	public synchronized static void setMHSUserAction(Context context, int state)
	{ 
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(MHS_USER_ACTION, state);
		editor.commit();
	}		

	/**
	 * Unsynchronized helper; the methods below that use it hold the class lock themselves.
	 */
	private static SharedPreferences getPrefs(Context context)
	{
		return context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 0 both when no dialog is stored and after ClearCurrentDialog.
	 */
	public synchronized static int GetCurrentDialog(Context context)
	{
		return getPrefs(context).getInt(CURRENT_DIALOG, 0);
	}

	public synchronized static void SetCurrentDialog(Context context, int nDialog)
	{
		// One chained edit and commit, the same effect as the longer editor form used above.
		getPrefs(context).edit().putInt(CURRENT_DIALOG, nDialog).commit();
	}

	/**
	 * Removing the key makes GetCurrentDialog return 0 again.
	 */
	public synchronized static void ClearCurrentDialog(Context context)
	{
		getPrefs(context).edit().remove(CURRENT_DIALOG).commit();
	}

	// 20 is ActivityBase.ACTIVITY_HOME.
	public synchronized static int GetCurrentActivity(Context context)
	{
		return getPrefs(context).getInt(CURRENT_ACTIVITY, 20);
	}

	/**
	 * Any int is stored; GetCurrentActivity returns it unchanged.
	 */
	public synchronized static void SetCurrentActivity(Context context, int nActivity)
	{
		getPrefs(context).edit().putInt(CURRENT_ACTIVITY, nActivity).commit();
	}

	/**
	 * 0 when unset or after ClearCurrentMhsSubDialog.
	 */
	public synchronized static int GetCurrentMhsSubDialog(Context context)
	{
		return getPrefs(context).getInt(CURRENT_MHS_SUB_DIALOG, 0);
	}

	public synchronized static void SetCurrentMhsSubDialog(Context context, int nDialog)
	{
		getPrefs(context).edit().putInt(CURRENT_MHS_SUB_DIALOG, nDialog).commit();
	}

	public synchronized static void ClearCurrentMhsSubDialog(Context context)
	{
		getPrefs(context).edit().remove(CURRENT_MHS_SUB_DIALOG).commit();
	}

	// 0 = never, 1 = 5 min, 2 = 10 min, 3 = 30 min.
	public synchronized static int getInactivityTimeout(Context context)
	{
		return getPrefs(context).getInt(INACTIVITY_TIMEOUT, 0);
	}

	/**
	 * Stores the code as given; values outside 0 to 3 are not rejected.
	 */
	public synchronized static void SetInactivityTimeout(Context context, int nTimeout)
	{
		getPrefs(context).edit().putInt(INACTIVITY_TIMEOUT, nTimeout).commit();
	}

	/**
	 * 0 until an error code is saved.
	 */
	public synchronized static int getLastMhsErrorAtStartup(Context context)
	{
		return getPrefs(context).getInt(LAST_MHS_ERROR_AT_STARTUP, 0);
	}

	public synchronized static void setLastMhsErrorAtStartup(Context context, int nError)
	{
		getPrefs(context).edit().putInt(LAST_MHS_ERROR_AT_STARTUP, nError).commit();
	}

	/**
	 * Per-permission flags kept in separate keys for phone, SMS and location; each defaults to
	 * false.
	 */
	public synchronized static boolean getUserHasCheckDoNotAskMeAgainForPhonePermission(Context context)
	{
		return getPrefs(context).getBoolean(DONT_ASK_PHONE_PERMISSION, false);
	}

	public synchronized static void setUserHasCheckDoNotAskMeAgainForPhonePermission(Context context, boolean bFlag)
	{
		getPrefs(context).edit().putBoolean(DONT_ASK_PHONE_PERMISSION, bFlag).commit();
	}

	public synchronized static boolean getUserHasCheckDoNotAskMeAgainForSmsPermission(Context context)
	{
		return getPrefs(context).getBoolean(DONT_ASK_SMS_PERMISSION, false);
	}

	public synchronized static void setUserHasCheckDoNotAskMeAgainForSmsPermission(Context context, boolean bFlag)
	{
		getPrefs(context).edit().putBoolean(DONT_ASK_SMS_PERMISSION, bFlag).commit();
	}

	/**
	 * Writes DONT_ASK_LOCATION_PERMISSION; the phone and SMS flags are not touched.
	 */
	public synchronized static void setUserHasCheckDoNotAskMeAgainForLocationPermission(Context context, boolean bFlag)
	{
		getPrefs(context).edit().putBoolean(DONT_ASK_LOCATION_PERMISSION, bFlag).commit();
	}

	/**
	 * true until setFirstTimeRequestPermission writes false.
	 */
	public synchronized static boolean getFirstTimeRequestPermission(Context context)
	{
		return getPrefs(context).getBoolean(FIRST_TIME_REQUEST_PERMISSION, true);
	}

	public synchronized static void setFirstTimeRequestPermission(Context context, boolean bFlag)
	{
		getPrefs(context).edit().putBoolean(FIRST_TIME_REQUEST_PERMISSION, bFlag).commit();
	}

	/**
	 * Stores the plan as its int value and maps it back through ActivationPlan.intToEnum. Absent,
	 * it reads as None's value. Changing the numbers behind the enum changes what stored entries
	 * mean.
	 */
	public synchronized static ActivationUtils.ActivationPlan getWaitingForLocationPermissionResult(Context context)
	{
		return ActivationUtils.ActivationPlan.intToEnum(getPrefs(context).getInt(WAITING_LOCATION_PERMISSION, ActivationUtils.ActivationPlan.None.getValue()));
	}

	public synchronized static void setWaitingForLocationPermissionResult(Context context, ActivationUtils.ActivationPlan plan)
	{
		// A null plan throws NullPointerException at plan.getValue() before anything is written.
		getPrefs(context).edit().putInt(WAITING_LOCATION_PERMISSION, plan.getValue()).commit();
	}

	// Notifications stay on until the user turns them off.
	public synchronized static boolean getBillNotificationEvent(Context context)
	{
		return getPrefs(context).getBoolean(BILL_NOTIFICATION_EVENT, true);
	}

	/**
	 * Stored under BILL_NOTIFICATION_EVENT, not BILL_AVAILABLE.
	 */
	public synchronized static void setBillNotificationEvent(Context context, boolean bFlag)
	{
		getPrefs(context).edit().putBoolean(BILL_NOTIFICATION_EVENT, bFlag).commit();
	}

	/**
	 * true by default, like the bill notification event.
	 */
	public synchronized static boolean getMhsNotificationEvent(Context context)
	{
		return getPrefs(context).getBoolean(MHS_NOTIFICATION_EVENT, true);
	}

	public synchronized static void setMhsNotificationEvent(Context context, boolean bFlag)
	{
		getPrefs(context).edit().putBoolean(MHS_NOTIFICATION_EVENT, bFlag).commit();
	}

	/**
	 * false until SetShowTGuardSms stores true.
	 */
	public synchronized static boolean IsShowTGuardSms(Context context)
	{
		return getPrefs(context).getBoolean(SHOW_TGUARD_SMS, false);
	}

	public synchronized static void SetShowTGuardSms(Context context, boolean bFlag)
	{
		getPrefs(context).edit().putBoolean(SHOW_TGUARD_SMS, bFlag).commit();
	}

	/**
	 * false until setProxyLog stores true.
	 */
	public synchronized static boolean GetProxyLog(Context context)
	{
		return getPrefs(context).getBoolean(PROXY_LOG, false);
	}

	public synchronized static void setProxyLog(Context context, boolean bFlag)
	{
		getPrefs(context).edit().putBoolean(PROXY_LOG, bFlag).commit();
	}

	/**
	 * false until setGoPhoneAutoLogin stores true.
	 */
	public synchronized static boolean IsGoPhoneAutoLogin(Context context)
	{
		return getPrefs(context).getBoolean(GOPHONE_AUTO_LOGIN, false);
	}

	public synchronized static void setGoPhoneAutoLogin(Context context, boolean bFlag)
	{
		getPrefs(context).edit().putBoolean(GOPHONE_AUTO_LOGIN, bFlag).commit();
	}

	/**
	 * Reset by ClearGoPhoneLoginOperation as well as by writing false.
	 */
	public synchronized static boolean IsGoPhoneAutoLoginDone(Context context)
	{
		return getPrefs(context).getBoolean(GOPHONE_AUTO_LOGIN_DONE, false);
	}

	public synchronized static void SetGoPhoneAutoLoginDone(Context context, boolean bFlag)
	{
		getPrefs(context).edit().putBoolean(GOPHONE_AUTO_LOGIN_DONE, bFlag).commit();
	}

	/**
	 * Maps the stored int back through intToEnum. When absent the lookup starts from NONE's value.
	 */
	public synchronized static ActivityHome.OpeCode getGoPhoneLoginOperation(Context context)
	{
		return ActivityHome.OpeCode.NONE.intToEnum(getPrefs(context).getInt(GOPHONE_LOGIN_OPERATION, ActivityHome.OpeCode.NONE.getValue()));
	}

	public synchronized static void setGoPhoneLoginOperation(Context context, ActivityHome.OpeCode operation)
	{
		// A null operation throws NullPointerException at getValue() before anything is written.
		getPrefs(context).edit().putInt(GOPHONE_LOGIN_OPERATION, operation.getValue()).commit();
	}

	// Back to NONE, and auto login may run once more.
	public synchronized static void ClearGoPhoneLoginOperation(Context context)
	{
		// Both removals go into one editor and one commit, so they are written together.
		getPrefs(context).edit().remove(GOPHONE_LOGIN_OPERATION).remove(GOPHONE_AUTO_LOGIN_DONE).commit();
	}

	/**
	 * Not synchronized itself; getGenericPref takes the lock. Returns "" when no URL is stored.
	 */
	public static String getGoPhoneLastUrl(Context context)
	{
		return getGenericPref(context, GOPHONE_LAST_URL);
	}

	public static void setGoPhoneLastUrl(Context context, String url)
	{
		setGenericPref(context, GOPHONE_LAST_URL, url);
	}

	/**
	 * Returns "" when no password is stored.
	 */
	public static String getLoginPassword(Context context)
	{
		return getGenericPref(context, LOGIN_PASSWORD);
	}

	public static void setLoginPassword(Context context, String password)
	{
		setGenericPref(context, LOGIN_PASSWORD, password);
	}

	/**
	 * 0 until AddLoginCounter has run.
	 */
	public synchronized static int getLoginCounter(Context context)
	{
		return getPrefs(context).getInt(LOGIN_COUNTER, 0);
	}

	/**
	 * getLoginCounter re-enters the class lock already held, so the read, the +1 and the write
	 * happen in one hold and threads of this process cannot lose an increment. At
	 * Integer.MAX_VALUE the +1 wraps to Integer.MIN_VALUE.
	 */
	public synchronized static void AddLoginCounter(Context context)
	{
		getPrefs(context).edit().putInt(LOGIN_COUNTER, getLoginCounter(context) + 1).commit();
	}

	public synchronized static UsageStatsHelper.AppUsageOptions getAppUsageOptions(Context context)
	{
		// Stored as the option's int; absent, it reads as CurrentBillCycle.
		return UsageStatsHelper.AppUsageOptions.intToEnum(getPrefs(context).getInt(APP_USAGE_OPTIONS, UsageStatsHelper.AppUsageOptions.CurrentBillCycle.getValue()));
	}

	public synchronized static void setAppUsageOptions(Context context, UsageStatsHelper.AppUsageOptions options)
	{
		getPrefs(context).edit().putInt(APP_USAGE_OPTIONS, options.getValue()).commit();
	}

	/**
	 * 0 when no end time has been saved.
	 */
	public synchronized static long getLastRequestEndTime(Context context)
	{
		return getPrefs(context).getLong(LAST_REQUEST_END_TIME, 0);
	}

	public synchronized static void setLastRequestEndTime(Context context, long lTime)
	{
		getPrefs(context).edit().putLong(LAST_REQUEST_END_TIME, lTime).commit();
	}

	/**
	 * false until setClearWebViewCache writes true.
	 */
	public synchronized static boolean getClearWebViewCache(Context context)
	{
		return getPrefs(context).getBoolean(CLEAR_WEBVIEW_CACHE, false);
	}

	public synchronized static void setClearWebViewCache(Context context, boolean bFlag)
	{
		getPrefs(context).edit().putBoolean(CLEAR_WEBVIEW_CACHE, bFlag).commit();
	}

	/**
	 * Returns "" when no feedback URL is stored.
	 */
	public static String getFeedbackUrl(Context context)
	{
		return getGenericPref(context, FEEDBACK_URL);
	}

	public static void setFeedbackUrl(Context context, String url)
	{
		setGenericPref(context, FEEDBACK_URL, url);
	}

	/**
	 * Same int-to-enum storage as the location-permission plan but a separate key; None when
	 * absent.
	 */
	public synchronized static ActivationUtils.ActivationPlan getActivationPlan(Context context)
	{
		return ActivationUtils.ActivationPlan.intToEnum(getPrefs(context).getInt(ACTIVATION_PLAN, ActivationUtils.ActivationPlan.None.getValue()));
	}

	public synchronized static void setActivationPlan(Context context, ActivationUtils.ActivationPlan plan)
	{
		getPrefs(context).edit().putInt(ACTIVATION_PLAN, plan.getValue()).commit();
	}

	/**
	 * After removal getActivationPlan returns None.
	 */
	public synchronized static void clearActivationPlan(Context context)
	{
		getPrefs(context).edit().remove(ACTIVATION_PLAN).commit();
	}

	/**
	 * Stored through the generic string setter under ACTIVATION_LAST_URL.
	 */
	public static void setActivationLastUrl(Context context, String url)
	{
		setGenericPref(context, ACTIVATION_LAST_URL, url);
	}

	/**
	 * Stores only the status's int value; a null status throws at getValue().
	 */
	public synchronized static void setActivationOperation(Context context, ActivityWebview.LoginStatus status)
	{
		getPrefs(context).edit().putInt(ACTIVATION_OPERATION, status.getValue()).commit();
	}

	/**
	 * WIFI_DISABLE_AFTER_ACTIVATION and WIFI_ENABLE_AFTER_ACTIVATION are independent entries, and
	 * nothing here keeps both from being true.
	 */
	public synchronized static boolean IsWifiMustbeDisableAfterActivation(Context context)
	{
		return getPrefs(context).getBoolean(WIFI_DISABLE_AFTER_ACTIVATION, false);
	}

	public synchronized static void setWifiMustbeDisableAfterActivation(Context context, boolean bFlag)
	{
		getPrefs(context).edit().putBoolean(WIFI_DISABLE_AFTER_ACTIVATION, bFlag).commit();
	}

	public synchronized static boolean IsWifiMustbeEnableAfterActivation(Context context)
	{
		return getPrefs(context).getBoolean(WIFI_ENABLE_AFTER_ACTIVATION, false);
	}

	public synchronized static void setWifiMustbeEnableAfterActivation(Context context, boolean bFlag)
	{
		getPrefs(context).edit().putBoolean(WIFI_ENABLE_AFTER_ACTIVATION, bFlag).commit();
	}

	/**
	 * NEW_SIM_STATE is separate from LAST_SIM_STATE written by setLastSimState.
	 */
	public synchronized static void setNewSimState(Context context, int state)
	{
		getPrefs(context).edit().putInt(NEW_SIM_STATE, state).commit();
	}

	// A stored URL replaces the built-in one; an empty one does not.
	private static String getUrlPref(Context context, String name, String defaultUrl)
	{
		String url = getGenericPref(context, name, defaultUrl);
		return (url == null || url.length() == 0) ? defaultUrl : url;
	}

	/**
	 * Stored URL under MAG_URL, or defaultUrl when the entry is empty or absent.
	 */
	public static String getMAGUrl(Context context, String defaultUrl)
	{
		return getUrlPref(context, MAG_URL, defaultUrl);
	}

	public static String getSBPUrl(Context context, String defaultUrl)
	{
		return getUrlPref(context, SBP_URL, defaultUrl);
	}

	/**
	 * Alias for getLastOrientation; -1 when nothing is saved.
	 */
	public static int getCurrentOrientation(Context context)
	{
		return getLastOrientation(context);
	}

	public static void setCurrentOrientation(Context context, int nOrientation)
	{
		setLastOrientation(context, nOrientation);
	}

	// 75 %, the alert level the older cursor (CustomCursor) falls back to.
	public synchronized static int getDomesticAlertProgress(Context context)
	{
		return getPrefs(context).getInt(DOMESTIC_ALERT_PROGRESS, 75);
	}

	/**
	 * nProgress is stored unclamped, so values outside 0 to 100 are kept as given.
	 */
	public synchronized static void setDomesticAlertProgress(Context context, int nProgress)
	{
		getPrefs(context).edit().putInt(DOMESTIC_ALERT_PROGRESS, nProgress).commit();
	}

	// 0 = used, 1 = remaining.
	public synchronized static int getProgressKind(Context context)
	{
		return getPrefs(context).getInt(PROGRESS_KIND, 0);
	}

	/**
	 * Any int is stored; only 0 and 1 are described for this key.
	 */
	public synchronized static void setProgressKind(Context context, int nKind)
	{
		getPrefs(context).edit().putInt(PROGRESS_KIND, nKind).commit();
	}

	/**
	 * false until setWaitMagSyncEnd writes true.
	 */
	public synchronized static boolean IsWaitMagSyncEnd(Context context)
	{
		return getPrefs(context).getBoolean(WAIT_MAG_SYNC_END, false);
	}

	public synchronized static void setWaitMagSyncEnd(Context context, boolean bFlag)
	{
		getPrefs(context).edit().putBoolean(WAIT_MAG_SYNC_END, bFlag).commit();
	}

	/**
	 * Defaults to true, so a sync on resume applies until false is stored.
	 */
	public synchronized static boolean isMagSyncOnResume(Context context)
	{
		return getPrefs(context).getBoolean(MAG_SYNC_ON_RESUME, true);
	}

	public synchronized static void setMagSyncOnResume(Context context, boolean bFlag)
	{
		getPrefs(context).edit().putBoolean(MAG_SYNC_ON_RESUME, bFlag).commit();
	}

	// True once a MAG sync has succeeded for the current SIM: a usage alert resets the last sync
	// date, the activation APN clears the server statistics, neither clears both.
	public static boolean getMagSyncDone(Context context)
	{
		// Reads live state from the running service, not from preferences. A null instance or a
		// null usage makes the result false.
		MainUsageService service = MainUsageService.getInstance();
		UsageMeter usage = (service != null) ? service.getUsage() : null;
		// Example: isSync() false and GetLastSyncSuccess() returning 0 gives false; either
		// isSync() true or a nonzero GetLastSyncSuccess() gives true.
		return (usage != null) && (usage.isSync() || usage.GetLastSyncSuccess() != 0);
	}

	// True when the app was installed fresh rather than updated over an older version.
	public static boolean getNoPreviousVersion(Context context)
	{
		try
		{
			// Flags 0 are enough, since only the install and update times are read.
			android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Equal times give true, e.g. both set at first install. After an update
			// lastUpdateTime is later, so the result is false.
			return info.firstInstallTime == info.lastUpdateTime;
		}
		catch(NameNotFoundException e)
		{
			Log.e(TAG, "Failed to load package info, NameNotFound: " + e.getMessage());
		}
		// A failed package lookup also yields true.
		return true;
	}

	/**
	 * 0 until setManualSyncCounter stores a value.
	 */
	public synchronized static int getManualSyncCounter(Context context)
	{
		return getPrefs(context).getInt(MANUAL_SYNC_COUNTER, 0);
	}

	public synchronized static void setManualSyncCounter(Context context, int nCounter)
	{
		getPrefs(context).edit().putInt(MANUAL_SYNC_COUNTER, nCounter).commit();
	}

	/**
	 * Alias that reads the IMSI-keyed LAST_MANUEL_MAG_CHECK_NAME entry, so it follows the current
	 * SIM.
	 */
	public static long getManualSyncCheckTime(Context context)
	{
		return getLastManuelMagCheckTime(context);
	}

	/**
	 * Alias for setLastManuelMagCheckTime, which also logs the formatted date.
	 */
	public static void setManualSyncCheckTime(Context context, long lTime)
	{
		setLastManuelMagCheckTime(context, lTime);
	}

	// 0 means no rating prompt scheduled.
	public synchronized static long getNextOpenRatingTime(Context context)
	{
		return getPrefs(context).getLong(NEXT_OPEN_RATING_TIME, 0);
	}

	/**
	 * Stores the time as given; nothing checks it against the current time.
	 */
	public synchronized static void setNextOpenRatingTime(Context context, long lTime)
	{
		getPrefs(context).edit().putLong(NEXT_OPEN_RATING_TIME, lTime).commit();
	}
}
