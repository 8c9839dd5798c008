/*
 * Collects per-app mobile data usage over a chosen time window and keeps the latest result in
 * memory and in a private SQLite table. A single enum instance holds the request state, and each
 * public entry point first calls Init, which creates the table and restores the last end time from
 * preferences. getUsageStatsList works out a start and end from the option and asks
 * UsageStatsManager which packages were active. It then sums mobile bytes once per distinct uid
 * into a grand total, and walks the installed applications to build one AppUsageItem per uid that
 * has traffic, writing each one to the table as well. Cancel sets a volatile flag that both loops
 * check, and GetPreviousUsage reads the stored rows back.
 */
package com.selsavan.appusage;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Size;

import com.selsavan.libcommon.log.Logger;
import com.selsavan.utils.UsageMeterUtils;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsageMeter;
import com.selsavan.utils.PreferencesUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public enum UsageStatsHelper{	
	INSTANCE;
	
	private static final String TAG = "UsageStatsHelper";
	/**
	 * One day is 86,400,000 ms. The constant is a long, so products such as MILLISECONDS_IN_DAY *
	 * 30 are computed in long arithmetic.
	 */
	private static final long MILLISECONDS_IN_DAY = 1000 * 60 * 60 * 24;
	private static final String APP_USAGE_DB_NAME = "appusageDB";
	@SuppressLint("SimpleDateFormat")
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("M-d-yyyy HH:mm:ss", Locale.US);
	
	/**
	 * The int value of each constant matches the index used by intToEnum and toString, and it is
	 * what gets stored in the table's options column.
	 */
	public enum AppUsageOptions  {
	    CurrentBillCycle(0),
	    Today(1),
	    Last_7_days(2), 
	    Last_14_days(3),
	    Last_30_days(4);  

		private final int value;
		   
		private AppUsageOptions(int value) { 
		    this.value = value;  
		}

		public int getValue() { 
		    return value; 
		} 
	

	    /**
	     * Any value outside 0..4 falls back to CurrentBillCycle, so intToEnum(7) returns
	     * CurrentBillCycle.
	     */
	    public static AppUsageOptions intToEnum(int i) {
	        switch(i) {
	            case 0: return CurrentBillCycle;
	            case 1: return Today;
	            case 2: return Last_7_days;
	            case 3: return Last_14_days;
	            case 4: return Last_30_days;
	            default: return CurrentBillCycle;
	        }
	    }

		/**
		 * A static overload that takes an int index, not the enum. Unknown indexes get the
		 * bill-cycle label, matching intToEnum.
		 */
		public static String toString(int i) {
			switch(i) {
	            case 0: return "Current Bill Cycle";
	            case 1: return "Today";
	            case 2: return "Last 7 days";
	            case 3: return "Last 14 days";
	            case 4: return "Last 30 days";
	            default: return "Current Bill Cycle";
	        }
		}
	}
	
	/**
	 * Set to the wall-clock time at the start of every fresh request and zeroed by
	 * ClearLastRequest.
	 */
	private long m_LastRequestStartTime = 0;
	/**
	 * Written only when a request finishes without being canceled, and persisted so that it
	 * survives the process.
	 */
	private long m_LastRequestEndTime;
	/**
	 * Compared with the new option so that a cached list is reused only for the same window type.
	 */
	private AppUsageOptions m_LastRequestOptions = AppUsageOptions.Today;
	/**
	 * Volatile because Cancel can be called from a thread other than the AsyncTask worker that
	 * reads it inside the loops.
	 */
	private volatile boolean m_bIsCanceled = false;
	private boolean m_Initialized = false;
	/**
	 * Holds the last completed result. It is cleared at the start of each fresh query and refilled
	 * only when the run is not canceled.
	 */
	private List<AppUsageItem> m_LastAppUsageItems = new ArrayList<>(); 

	private UsageStatsHelper() // prevent instantiation of the class
	{
    }
    	
	private void Init(Context context) //  delayed initialization if class has not been initialized
	{
		if (m_Initialized)
			return;

		// The flag is set before any work, so Init runs at most once even if a later step throws.
		m_Initialized = true;

		InitDataBase(context);
		
		m_LastRequestEndTime = PreferencesUtils.getLastRequestEndTime(context);	
	}
	
	public void Cancel() {
		m_bIsCanceled = true;
	}
	
	public boolean IsCanceled() {
		return m_bIsCanceled;
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	public boolean IsAppUsageAllowed(Context context){
		Init(context);

		boolean bRetVal = false;
		
		if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return bRetVal;
		
		Logger.d(TAG, "Checking permission...");

		AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		if (appOpsManager != null) {
			int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
					context.getPackageName());

			// The numeric cases follow AppOpsManager's MODE_ALLOWED, MODE_IGNORED, MODE_ERRORED
			// and MODE_DEFAULT and are used only for logging.
			switch (mode) {
				case 0: {
					Logger.i(TAG, "get_usage_stats=MODE_ALLOWED");
					break;
				}
				case 1: {
					Logger.i(TAG, "get_usage_stats=MODE_IGNORED");
					break;
				}
				case 2: {
					Logger.i(TAG, "get_usage_stats=MODE_ERRORED");
					break;
				}
				case 3: {
					Logger.i(TAG, "get_usage_stats=MODE_DEFAULT");
					break;
				}
				default: {
					Logger.d(TAG, "IsAppUsageAllowed() mode ignored: " + mode);
					break;
				}
			}

			if (mode == AppOpsManager.MODE_DEFAULT) {
				// Need to double check the usage permission
				try {
					final UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

					if (usm != null) {
						final long currentTimeMillis = Calendar.getInstance().getTimeInMillis();

						final Calendar cal = Calendar.getInstance();
						// HOUR is the 12-hour field, so HOUR 0 together with AM sets the time to
						// midnight today. Milliseconds are not reset, so the start keeps the
						// current sub-second part.
						cal.set(Calendar.HOUR, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.AM_PM, Calendar.AM);

						// For example, midnight today minus 30 × 86,400,000 ms gives midnight 30
						// days ago.
						final long Offset = cal.getTimeInMillis() - (MILLISECONDS_IN_DAY * 30); // 30 days ago
						final Map<String, UsageStats> stats = usm.queryAndAggregateUsageStats(Offset, currentTimeMillis);

						if (stats != null && stats.size() > 0) {
							bRetVal = true;
							for (Map.Entry<String, UsageStats> entry : stats.entrySet()) {
								Logger.i(TAG, "Package name : " + entry.getKey());
							}
						}
					}
				}
				catch (Exception ex) {
					Logger.e(TAG, "IsAppUsageAllowed() error: " + ex.getMessage());
				}
			}
			else
				bRetVal = (mode == AppOpsManager.MODE_ALLOWED);
		}
		
		Logger.d(TAG, "Permission checked: " + bRetVal);
		
		return bRetVal;
	}
	
	public void ClearLastRequest(Context context) {
		// Leaves the cached list in place. Only the timing and the cancel flag are reset, and the
		// end time is reloaded from preferences.
		Init(context);

		m_LastRequestStartTime = 0;
		m_LastRequestEndTime = PreferencesUtils.getLastRequestEndTime(context);
		m_bIsCanceled = false;
	}
	
	private void SetEndRequest(Context context) {
		Init(context);

		// Called only after a run that was not canceled, so the stored end time always belongs to
		// a complete result.
		m_LastRequestEndTime = (new Date()).getTime();
		PreferencesUtils.setLastRequestEndTime(context, m_LastRequestEndTime);
	}
	
	public long getLastRequestEndTime() {
		return m_LastRequestEndTime;
	}
	
	public void UpdateUsageStatsList(Context context, AppUsageOptions Options, long m_NextBillCycleDate) {
		Init(context);

        // Runs the query on an AsyncTask. The returned list is only logged, so callers get the
        // data from the table or from a later direct call.
        new UsageStatsTask(this, Options, m_NextBillCycleDate).execute(context);
    }

	// static inner class doesn't hold an implicit reference to the outer class
	private static class UsageStatsTask extends AsyncTask<Context, Void, List<AppUsageItem>> {

        /**
         * The task holds the helper only through a weak reference and reads it back in the
         * background.
         */
        private WeakReference<UsageStatsHelper> myClassWeakReference;
        private AppUsageOptions mOptions;
        private long mlNextCycleDate;
        
        UsageStatsTask(UsageStatsHelper context, AppUsageOptions Options, long nextCycleDate) {
            myClassWeakReference = new WeakReference<>(context);
            this.mOptions = Options;
            mlNextCycleDate = nextCycleDate;
        }

        protected List<AppUsageItem> doInBackground(Context... params) {
            // Only the first context passed to execute is used.
            Context context = params[0];
            UsageStatsHelper task = myClassWeakReference.get();

            Thread.currentThread().setName("UsageStats (AsyncTask)");
            
            Logger.i(TAG, "Collecting data in background...");
            
            return task.getUsageStatsList(context, mOptions, mlNextCycleDate);
        }

        protected void onPostExecute(List<AppUsageItem> result) {
        	// Logs the entry count and treats a null result as zero entries.
        	Logger.i(TAG, "Data collected in background. " + String.valueOf(result != null ? result.size() : 0 ) + " Entries found.");
        }
    }
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	public List<AppUsageItem> getUsageStatsList(Context context, AppUsageOptions Options, long m_NextBillCycleDate){
		// Returns null below API 23, when UsageStatsManager is unavailable, when the run is
		// canceled, or when anything in the body throws.
		Init(context);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return null;

		List<AppUsageItem> usageResults = null;
		
		m_bIsCanceled = false;
		// After this line the start time is never 0, so the reuse check really depends on the
		// stored end time and the option.
		m_LastRequestStartTime = (new Date()).getTime();
		
		if (m_LastRequestStartTime != 0 && m_LastRequestEndTime != 0 && Options == m_LastRequestOptions) {
			// Integer seconds: if the last end was 10:00:00.500 and this start is 10:00:02.400,
			// DeltaTime is 1 and a copy of the cache is returned. A gap of 3 s, or a negative gap
			// after a clock change, re-queries.
			long DeltaTime = (m_LastRequestStartTime - m_LastRequestEndTime) / 1000; // in seconds
			if (DeltaTime >= 0 && DeltaTime <= 2 && m_LastAppUsageItems != null && m_LastAppUsageItems.size() > 0) // avoid to use heavy system call too much often
				return new ArrayList<>(m_LastAppUsageItems);
			
			Logger.i(TAG, "Last operation time: " + DeltaTime);
		}
		
		// Clearing here means a run that fails or is canceled leaves nothing to reuse.
		m_LastAppUsageItems.clear();
		m_LastRequestOptions = Options;
		
		try {
			final UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
			if (usm == null)
				return null;
	
			// Request options
			long currentTimeMillis = 0;
			long Offset = 0;
			final Calendar cal = Calendar.getInstance();
 
			// Each case sets Offset as the range start and currentTimeMillis as the range end. The
			// last-N-days cases start N days before midnight today, so the range covers N whole
			// days plus today so far.
			switch (Options) {
				case Today: {
		    		cal.set(Calendar.HOUR, 0);
		    		cal.set(Calendar.MINUTE, 0);
		    		cal.set(Calendar.SECOND, 0);
		    		cal.set(Calendar.AM_PM, Calendar.AM);
					
		    		Offset = cal.getTimeInMillis();
		    		currentTimeMillis = Calendar.getInstance().getTimeInMillis();
		    		
					Logger.i(TAG, "getUsageStatsList for Today");
					break;
				}
					
				case Last_7_days: {
		    		currentTimeMillis = Calendar.getInstance().getTimeInMillis();
		    		cal.set(Calendar.HOUR, 0);
		    		cal.set(Calendar.MINUTE, 0);
		    		cal.set(Calendar.SECOND, 0);
		    		cal.set(Calendar.AM_PM, Calendar.AM);
					
		    		Offset = cal.getTimeInMillis() - (MILLISECONDS_IN_DAY * 7);
						
					Logger.i(TAG, "getUsageStatsList for Last 7 days");
					break;
				}
				
				case Last_14_days: {
		    		currentTimeMillis = Calendar.getInstance().getTimeInMillis();
		    		cal.set(Calendar.HOUR, 0);
		    		cal.set(Calendar.MINUTE, 0);
		    		cal.set(Calendar.SECOND, 0);
		    		cal.set(Calendar.AM_PM, Calendar.AM);
					
		    		Offset = cal.getTimeInMillis() - (MILLISECONDS_IN_DAY * 14);

					Logger.i(TAG, "getUsageStatsList for Last 14 days");
					break;
				}

				case Last_30_days: {
		    		currentTimeMillis = Calendar.getInstance().getTimeInMillis();
		    		cal.set(Calendar.HOUR, 0);
		    		cal.set(Calendar.MINUTE, 0);
		    		cal.set(Calendar.SECOND, 0);
		    		cal.set(Calendar.AM_PM, Calendar.AM);
					
		    		Offset = cal.getTimeInMillis() - (MILLISECONDS_IN_DAY * 30);

					Logger.i(TAG, "getUsageStatsList for Last 30 days");
					break;
				}
					
				// CurrentBillCycle. With no next bill date the range is the last 30 days up to
				// now, not aligned to midnight. Otherwise the range ends at the next bill date and
				// starts at the stored cycle start, or one calendar month earlier when that is 0.
				default: {
					long dCurrentBeginCycleDate = 0;
					UsageMeter usage = MainUsageService.INSTANCE.getUsage();
					if (usage != null)
						dCurrentBeginCycleDate = usage.GetOptionInt("CurrentBeginCycleDate", 0); // in milliseconds

					if (m_NextBillCycleDate == 0) { // use last 30 days
						currentTimeMillis = Calendar.getInstance().getTimeInMillis();
						Offset = currentTimeMillis - (MILLISECONDS_IN_DAY * 30); 
					}
						
					else {
						// The range ends at the next bill date, where the next cycle starts, so
						// the cycle's last day is counted too.
						cal.setTimeInMillis(m_NextBillCycleDate);
						// The end can lie in the future. The range is still passed as it is to
						// both the usage query and the network query.
						currentTimeMillis = cal.getTime().getTime();
						
						if (dCurrentBeginCycleDate != 0)
							Offset = dCurrentBeginCycleDate;
						else {
							cal.setTimeInMillis(m_NextBillCycleDate);
							// Calendar clamps the day of month, so a next bill date of 31 March
							// gives a start on the last day of February.
							cal.add(Calendar.MONTH, -1);
							Date d = cal.getTime();
							Offset = d.getTime();
							
							// this should not happen but just in case
							Date Now = new Date();
							// Keeps the start from being later than now. For example, a next bill
							// date two months ahead would otherwise put the start one month in the
							// future.
							if (Offset > Now.getTime()) {
								Logger.i(TAG, "Date found is in the future, we use today date as the starting date");
								Offset = Now.getTime();
							}									
						}
					}
					
					Logger.i(TAG, "getUsageStatsList for CurrentBillCycle");								
					break;
				}
			}
			
			// Drops and recreates the table before querying, so afterwards it holds only the rows
			// written by this run.
			ResetDataBase(context);
			
			String strStart = dateFormat.format(Offset);
			String strEND = dateFormat.format(currentTimeMillis);

			Logger.i(TAG, "Range start:" + strStart);
			Logger.i(TAG, "Range end  :" + strEND);

			// The map is keyed by package name and only tells which packages were active in the
			// range. Traffic comes from NetworkStatsManager.
			final Map<String, UsageStats> stats = usm.queryAndAggregateUsageStats(Offset, currentTimeMillis);
			usageResults = new ArrayList<>();

			// With no stats the empty list is still cached, marked as finished and returned.
			if (stats != null && stats.size() > 0) {
				// total bytes used by all applications of the usage stats
				long usedbytestotal = 0;
				// A uid that several packages share is counted once.
				final Set<Integer> countedUids = new HashSet<>();

				final NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
				// The subscriber id from UsageMeterUtils selects the mobile subscription for each
				// per-uid network query.
				String subscriberId = UsageMeterUtils.getImsi(context);

				for (Map.Entry<String, UsageStats> stat : stats.entrySet()) {

					// Check for canceling
					if (m_bIsCanceled)
						break;

					String key = stat.getKey();
					if (!TextUtils.isEmpty(key)) {
						NetworkStats networkStats = null;

						try {
							// getApplicationInfo throws for a package that is no longer installed;
							// that exception is caught and the package is skipped. countedUids.add
							// returns false for a uid already seen, so two packages sharing uid
							// 10050 add its bytes only once.
							int uid = context.getPackageManager().getApplicationInfo(key, 0).uid;
							if (uid != 0 && networkStatsManager != null && countedUids.add(uid)) {
								networkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, subscriberId, Offset, currentTimeMillis, uid);
								if (null != networkStats) {
									final NetworkStats.Bucket bucket = new NetworkStats.Bucket();

									while (networkStats.hasNextBucket()) {
										networkStats.getNextBucket(bucket);

										// Buckets are filtered to the queried uid before their
										// sent and received bytes are added to the total.
										if (bucket.getUid() == uid) {
											usedbytestotal += bucket.getTxBytes() + bucket.getRxBytes();
										}
									}
								}
							}
						} 
						catch (Exception ex) {
							Logger.e(TAG, "An error has occurred when getting datas used by all applications : " + ex.getMessage());
						} 
						finally {
							// The finally block closes the NetworkStats even when iterating its
							// buckets throws.
							if (networkStats != null) {
								networkStats.close();
							}
						}
					}
				}

				// Data used per installed application
				{ 
					// network traffic
					long totalrxbytes = 0;
					long totaltxbytes = 0;

					final PackageManager pm = context.getPackageManager();
					// The second pass covers every installed application, not only those in the
					// usage map. Only the grand total depends on the first pass.
					final List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);

					// May be null if the app's own icon cannot be loaded. getBestIconSize then
					// fails on the size and returns the icon unscaled.
					Size IconSize = getIconSize(context);
					
					for (ApplicationInfo app : applications) {

						// Check for canceling
						if (m_bIsCanceled)
							break;
						
						final String packageName = app.packageName;
						
						String applicationName;
						try {
							final Resources res = pm.getResourcesForApplication(packageName);
							// The label comes from labelRes when it is set. Otherwise loadLabel is
							// used, except for the tethering package with an empty name, which is
							// shown as "Mobile Hotspot". The catch block applies the same
							// fallback.
							if (app.labelRes != 0) {
								applicationName = res.getString(app.labelRes);
							} else {
								String appname = app.name;
								if (!TextUtils.isEmpty(appname) || !app.packageName.equals("com.qualcomm.qti.tetherservice"))
									applicationName = app.loadLabel(pm).toString();
								else
									applicationName = "Mobile Hotspot";
							}
						} catch (Exception e) {
							String appname = app.name;
							if (!TextUtils.isEmpty(appname) || !app.packageName.equals("com.qualcomm.qti.tetherservice"))
								applicationName = app.loadLabel(pm).toString();
							else
								applicationName = "Mobile Hotspot";
						}
						
						// Entries with no package name or no label are skipped before any icon or
						// traffic lookup.
						if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(applicationName))
							continue;
								
						// getting app icon
					    Drawable iconDrawable = null;
					    try {
							iconDrawable = getBestIconSize(context, packageName, IconSize);
					    }
					    catch (Exception ex) {
					    	Logger.e(TAG, "Error in getBestIconSize():" + ex.getMessage());
					    }
					    					
						int uid = app.uid;

						// application traffic
						if (uid != 0 && networkStatsManager != null && iconDrawable != null) {
							totaltxbytes = 0;
							totalrxbytes = 0;
							
							NetworkStats networkStats = null;

							try {
								networkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, subscriberId, Offset, currentTimeMillis, uid);
								if (networkStats != null) {
									final NetworkStats.Bucket bucket = new NetworkStats.Bucket();
									totaltxbytes = 0;
									totalrxbytes = 0;
									
									while (networkStats.hasNextBucket()) {
										networkStats.getNextBucket(bucket);

										if (bucket.getUid() == uid) {
											totaltxbytes += bucket.getTxBytes();
											totalrxbytes += bucket.getRxBytes();
										}
									}

									// Apps with no mobile traffic in the range are not listed.
									if (totaltxbytes != 0 || totalrxbytes != 0) {
										// The first package seen for a uid wins. The two packages
										// exempted in IsAppAlReadyAdd are added even when their
										// uid already has an entry.
										if (!IsAppAlReadyAdd(usageResults, uid, packageName)) {
											// Each item carries the same grand total from the
											// first pass, next to its own sent and received bytes.
											AppUsageItem item = new AppUsageItem(applicationName, iconDrawable, uid, packageName, totaltxbytes, totalrxbytes, usedbytestotal);

											Logger.i(TAG, "Usage for: " + applicationName + ",," + packageName + "," + uid + "," + app.processName);
											usageResults.add(item);
											
											// Mirrors the item into the table, tagged with the
											// current option's int value.
											AddAppUsage(context, m_LastRequestOptions.getValue(), applicationName, uid, totaltxbytes, totalrxbytes, usedbytestotal, packageName);
										}
										else {
											Logger.i(TAG, "Ignored: " + applicationName + ",," + packageName + "," + uid + "," + app.processName);
										}
									}
								}
							} 
							catch (Exception ex) {
								Logger.e(TAG, "An error occurred when getting usage for application \"" + applicationName + "\" : " + ex.getMessage());
							} 
							finally {
								if (networkStats != null) {
									networkStats.close();
								}
							}
						}
					}
				}
			}
			
			Logger.i(TAG, "getUsageStatsList(): " + String.valueOf(usageResults.size())  + " Entries found.");
			// Counts the rows now in the table, which are the rows this run wrote.
			Logger.i(TAG, String.valueOf(getCacheEntries(context))  + " Entries in cache.");
			
			// A canceled run discards its results and empties the table. The in-memory cache was
			// already cleared, so nothing stale can be reused.
			if (!m_bIsCanceled) {
				// The cache gets its own copy of the items, while the caller receives the list
				// object itself.
				m_LastAppUsageItems.addAll(usageResults);
				SetEndRequest(context);
				return usageResults;
			}
			
			ResetDataBase(context);
			return null;
		}
		catch (Exception ex) {
			Logger.e(TAG, "An error occurred in getUsageStatsList() : " + ex.getMessage());
			return null;
		}
	}
	
    private SQLiteDatabase OpenDatabase(Context pContext) {
		// Each caller opens its own handle and closes it again through CloseDataBase.
		SQLiteDatabase DataBase = pContext.openOrCreateDatabase(APP_USAGE_DB_NAME, Context.MODE_PRIVATE, null);
		
       	return DataBase;
	}
		      
    /**
     * Creates the table if needed. GetPreviousUsage reads the columns by position (1 name, 2
     * appuid, 3 txbytes, 4 rxbytes, 5 totalused, 6 packageName), so the column order must stay as
     * it is.
     */
    private void InitDataBase(Context pContext) {
		try {
			SQLiteDatabase DataBase = OpenDatabase(pContext);

			if (DataBase != null) {	                
	            final String pFIELD_ID        = "name";
	            String vCreate = "CREATE TABLE IF NOT EXISTS `lastusageperapp` (";
	            vCreate += " `options`			integer NOT NULL,";
	            vCreate += " `" + pFIELD_ID   + "`			TEXT NOT NULL,";
	            vCreate += " `appuid`			integer NOT NULL,";
	            vCreate += " `txbytes`			integer NOT NULL,";
	            vCreate += " `rxbytes`			integer NOT NULL,";
	            vCreate += " `totalused`		integer NOT NULL,";
	            vCreate += " `packageName`		TEXT NOT NULL"; 
	            vCreate += " )";
	                
	            DataBase.execSQL(vCreate);          
	            CloseDataBase(DataBase);
			}	            
		} 
		catch (Exception ex) {
			Logger.e(TAG, "Error in OpenDataBase(): " + ex.getMessage());
		}		
	}
	
	public void ResetDataBase(Context context) {
		// On the very first call, Init creates the table and this method then drops and recreates
		// it. Errors are logged, not thrown.
		Init(context);

		Logger.i(TAG, "Reset DataBase()");

		try {
			SQLiteDatabase DataBase = OpenDatabase(context);

			if (DataBase != null) {	                
				String vDrop = "DROP TABLE IF EXISTS `lastusageperapp`"; 
				DataBase.execSQL(vDrop);
				CloseDataBase(DataBase);
			}
			
			InitDataBase(context);
		} 
		catch (Exception ex) {
			Logger.e(TAG, "Error in ResetDataBase(): " + ex.getMessage());
		}	
	}
	
	/**
	 * Numbers are bound as strings. SQLite's INTEGER column affinity stores numeric text as
	 * integers. Failures are logged and the row is lost.
	 */
	private void AddAppUsage(Context pContext, int options, String applicationName, int uid, long txbytes, long rxbytes, long usedbytestotal, String packageName) 
	{
		try {
			SQLiteDatabase DataBase = OpenDatabase(pContext);

			if (DataBase != null) {
		        String vInsert = "INSERT INTO lastusageperapp(\"options\", name, appuid, txbytes, rxbytes, totalused, packageName)  VALUES(?, ?, ?, ?, ?, ?, ?)";

				String vOptions = String.valueOf(options);
				String vName = applicationName; 
				String vAppUid = String.valueOf(uid);
				String vTxBytes = String.valueOf(txbytes);
				String vRxBytes = String.valueOf(rxbytes);
				String vTotalUsed = String.valueOf(usedbytestotal);
				String vPackageName = packageName; 

				DataBase.execSQL(vInsert, new String[] {vOptions, vName, vAppUid, vTxBytes, vRxBytes, vTotalUsed, vPackageName });
				CloseDataBase(DataBase);
			}	            
		}
		catch (Exception ex) {
			Logger.e(TAG, "Error in AddAppUsage(): " + ex.getMessage());
		}		
	}
	
	private void CloseDataBase(SQLiteDatabase pDataBase) {		
        // Accepts null so that callers need not check before closing.
        if ( pDataBase != null ) {
            pDataBase.close();
        }
	}
	
    /*******************************************************
     * 
     *  retrieve values from database.
     *  
     ****************************************************/
	
	public List<AppUsageItem> GetPreviousUsage(Context pContext) {

		// Rebuilds an item from every row, whatever its options value, and loads the icon again. A
		// row whose icon or item creation throws is logged and skipped. Errors while opening or
		// querying propagate to the caller after the cursor is closed.
		List<AppUsageItem> usageResults = new ArrayList<>();

		Cursor cursor = null;
		Init(pContext);
		
		try {
			SQLiteDatabase DataBase = OpenDatabase(pContext);

			cursor = DataBase.rawQuery("SELECT * FROM lastusageperapp", null);

			if(cursor != null) {
				// On an empty result moveToFirst leaves the cursor after the last row, so the loop
				// does not run and an empty list is returned.
				cursor.moveToFirst();

				Size IconSize = getIconSize(pContext);
				
				while (!cursor.isAfterLast()) {		
				    final String applicationName = cursor.getString(1);
				    final int UID = cursor.getInt(2);
				    final long txBytes = cursor.getLong(3);
				    final long rxBytes = cursor.getLong(4);
				    final long usedBytes = cursor.getLong(5);
				    final String packageName = cursor.getString(6);
				    
				    try {
						final Drawable IconDrawable = getBestIconSize(pContext, packageName, IconSize);

						AppUsageItem item = new AppUsageItem(applicationName, IconDrawable, UID, packageName, txBytes, rxBytes, usedBytes);
						usageResults.add(item);
					} catch (Exception e) {
						Logger.e(TAG, "Error when retrieving app icon:" + e.getMessage());
					}

					cursor.moveToNext();
				}	
			}
			
			CloseDataBase(DataBase);
		} 
		finally {
			if(cursor != null)
				cursor.close();
			
			if (usageResults.size() == 0)
				Logger.i(TAG, "No Previous Usage");			
		}

		return usageResults;
	}
	
	public boolean IsPreviousUsage(Context pContext)
	{
		// Walks the cursor to count the rows and returns true when there is at least one. Errors
		// while opening or querying are not caught here.
		boolean bRetVal = false;
		Cursor cursor = null;
		long lCount = 0;
		
		Init(pContext);

		try {
			SQLiteDatabase DataBase = OpenDatabase(pContext);

			cursor = DataBase.rawQuery("SELECT * FROM lastusageperapp", null);

			if(cursor != null) {
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {		
				    lCount++;
				    cursor.moveToNext();	
				}
			}
			
			if (lCount > 0)
				bRetVal = true;

			CloseDataBase(DataBase);
		} 
		finally {
			if(cursor != null)
				cursor.close();

			Logger.i(TAG, "IsPreviousUsage()=" + bRetVal);
		}
		
		return bRetVal;
	}
		
	/**
	 * Counts the rows by walking the cursor. The finally block closes both the cursor and the
	 * database even when the query throws.
	 */
	private long getCacheEntries(Context pContext)
	{
		long lCount = 0;
		Cursor cursor = null;
		SQLiteDatabase DataBase = null;

		Init(pContext);
		
		try {
			DataBase = OpenDatabase(pContext);

			cursor = DataBase.rawQuery("SELECT * FROM lastusageperapp", null);

			if(cursor != null) {
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {		
				    lCount++;
				    cursor.moveToNext();	
				}
			}
		} 
		finally {
			if(cursor != null)
				cursor.close();
			
			if (DataBase != null) {
				CloseDataBase(DataBase);						
			}
		}	
		
		return lCount;
	}

	/**
	 * Takes the size of this app's own icon and clamps each dimension into 32..192. For example,
	 * 48x48 stays as it is, 256x256 becomes 192x192, and 20x100 becomes 32x32 because the lower
	 * check replaces both sides. Returns null if the lookup fails.
	 */
	@SuppressLint("NewApi")
	private Size getIconSize(Context context) {
		Size IconSize = null;
		try {
	    	Drawable drawable = context.getPackageManager().getApplicationIcon(context.getPackageName());
	    	if (drawable != null) {
	    		IconSize = new Size(drawable.getMinimumWidth(), drawable.getMinimumHeight()); 
	    		
	    		if (IconSize.getWidth() > 192 || IconSize.getHeight() > 192)
	    			IconSize = new Size(192, 192);

	    		if (IconSize.getWidth() < 32 || IconSize.getHeight() < 32)
	    			IconSize = new Size(32, 32);
	    	}
		}
		catch (Exception ex) {
			Logger.e(TAG, "Error in getIconSize(): " + ex.getMessage());
		}
    	
    	return IconSize;
	}

	/**
	 * Rescales the icon to the target size when it differs. If the drawable is not a
	 * BitmapDrawable, the cast throws and the original unscaled icon is returned, because it was
	 * assigned first. If scaling gives a non-positive size, the icon is fetched again. The result
	 * is null only when the first icon lookup itself fails.
	 */
	@SuppressLint("NewApi")
	private Drawable getBestIconSize(Context context, String packageName, Size Width_Height) {
		Drawable drawable = null;
		try {
	    	drawable = context.getPackageManager().getApplicationIcon(packageName);

	    	if (drawable.getMinimumWidth() != Width_Height.getWidth() || drawable.getMinimumHeight() != Width_Height.getHeight()) {
				Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
				drawable = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, Width_Height.getWidth(), Width_Height.getHeight(), true));

	    		if (drawable.getMinimumWidth() <= 0 || drawable.getMinimumHeight() <= 0)
					drawable = context.getPackageManager().getApplicationIcon(packageName);
	    	}
		}
		catch (Exception ex) {
			Logger.e(TAG, "Error in getBestIconSize(): " + ex.getMessage());
		}
    	
    	return drawable;
	}
		
	/**
	 * Linear scan by uid. A match is reported as already added unless the new package is one of
	 * the two exempted ones, which are always allowed through.
	 */
	private boolean IsAppAlReadyAdd(List<AppUsageItem> usageResults, int uid, String packageName) {
		if (usageResults != null) {
			for (AppUsageItem item : usageResults) {
				if (item != null && item.getApplicationUID() == uid) {
					if (packageName.equals("com.qualcomm.qti.tetherservice"))
						return false;
					if (packageName.equals("com.google.android.gms"))
						return false;
					return true;
				}
			}
		}
		
		return false;
	}
}
