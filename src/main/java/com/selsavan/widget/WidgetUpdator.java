/*
 * Builds the home-screen widget views for the data usage meter, the mobile hotspot toggle and the
 * hotspot list, and pushes them through AppWidgetManager to the four provider classes. A usage
 * refresh runs on an UpdateThread, which copies plan figures from the UsageMeter into static
 * fields and then renders them through getViewByStatus and getViewUsage. Rendering also makes
 * checkUsageMeter raise usage, roaming and bill notifications. Only one update thread runs at a
 * time, and at most one more waits. The hotspot toggle uses a short animation thread and a polling
 * detection thread; both are tracked in static slots guarded by the shared lock and cleared by
 * their End methods when they finish.
 */
package com.selsavan.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.selsavan.R;
import com.selsavan.apnservice.IApnService;
import com.selsavan.app.Log;
import com.selsavan.devices.DevicesInfo;
import com.selsavan.hotspotlocator.HotSpotLocation;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsageMeter;
import com.selsavan.libusagemeter.UsagePlan;
import com.selsavan.mobilehotspot.ClientsHotSpotManager;
import com.selsavan.mobilehotspot.MobileHotspotHelper;
import com.selsavan.utils.APNServiceHelper;
import com.selsavan.utils.NetworkUtils;
import com.selsavan.utils.NotificationUtils;
import com.selsavan.utils.PreferencesUtils;
import com.selsavan.utils.UsageMeterUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every member is static, so all widget kinds and threads read and write the same state, and a
 * render shows whatever the latest refresh stored.
 */
public class WidgetUpdator {
	
	private static final String TAG = "ATTAPNWidget";
	
	/**
	 * Day lengths are built from 30-minute units: 1,800,000 ms × 48 gives 86,400,000 ms for a day
	 * and 172,800,000 ms for two days. getViewUsage uses the pair to detect a sync from yesterday.
	 */
	private static final long MILLISECONDS_IN_30MIN = 30 * 60 * 1000;	
	private static final long MILLISECONDS_IN_DAY = MILLISECONDS_IN_30MIN  * 24 * 2;	
	private static final long MILLISECONDS_IN_2DAYS = MILLISECONDS_IN_DAY  * 2;	
	
	
	/* Widget info */
 	  public static int CURRENT_OPERATION = 0;	
 	  
	/**
	 * UpdateThread.run writes the usage snapshot fields below, and getViewUsage, checkUsageMeter
	 * and UpdateProgressBar read them. A value of -1 marks a value not loaded yet. The lock does
	 * not cover these fields.
	 */
	private static  long lLastSyncTime = -1;
  	  private static  long alloted = -1;
  	  private static  long used = -1;
  	  private static  long usedMag = -1;
  	  private static  long usedOverage = -1;
  	  private static  long nextcycle = -1;
  	  private static long startDateSession = -1;
  	  private static long remaining = -1;
  	  private static boolean roaming = false;
  	  private static boolean unlimited = false;
  	  private static boolean prepaid = false;
   	  /**
   	   * Unit index chosen by UsageMeterUtils.getUnit from the allotment. It is passed to every
   	   * byte-formatting call so that all figures on the widget share one unit.
   	   */
   	  private static int dataUnits = -1;
   	  private static boolean  billAvailable = false;
   	  private static long billDate = -1;
   	  private static long billDueDate = -1;
  	  private static  long sharedused = -1;
  	  private static  long sharedOverage = -1;
      private static boolean mobileShare = false;
      private static int planType = -1;
      private static String imeiType  = "";
      /**
       * Stays false while the meter has not synced. In that state checkUsageMeter raises any
       * enabled alert without comparing usage against the threshold.
       */
      private static boolean isSync = false;
	
	/**
	 * Guards the update, animation and detection thread slots, and lastMHSKnownState in
	 * clearLastEntitlementResult. Each holder releases it before any widget redraw.
	 */
	private static Lock lock = new ReentrantLock();	
	
	/**
	 * Widget kind codes passed as widgetSize. UpdateThread.run picks the provider class and the
	 * view builder from them; any other value refreshes the usage fields without redrawing
	 * anything.
	 */
	public static int WIDGET_4x1 = 1;
	public static int WIDGET_3x2 = 2;
	public static int WIDGET_1x1 = 3;
	public static int WIDGET_2x4 = 4;
	
	/* mobile HOTSPOT widget states */
	private static int MHS_STATE_UNKNOWN = 100;
	/**
	 * Animation frame codes. MHSThread counts up through them, so STEP_0 to STEP_3 must stay
	 * consecutive. getMHSViewByStatus draws a step icon only for STEP_1 to STEP_3.
	 */
	private static int MHS_STATE_STEP_0 = 101;
	private static int MHS_STATE_STEP_1 = 102;
	private static int MHS_STATE_STEP_2 = 103;
	private static int MHS_STATE_STEP_3 = 104;
	
	/**
	 * Last animation frame drawn. UpdateThread reuses it for the 1x1 widget and so does updateMHS.
	 * getMHSViewByStatus resets it to UNKNOWN once it sees the hotspot fully on or fully off.
	 */
	private static int lastMHSKnownState = MHS_STATE_UNKNOWN;
	
	/**
	 * Set by setMHSWidget. While it is false, startMHSDetection starts no poller.
	 */
	private static boolean widgetMHSEnabled = false;
	
	/* WIDGET HOTSPOTS LIST AND MAPS VARIABLES */
	private static ArrayList<HotSpotLocation> m_hotspotList = null;
	/**
	 * These map bitmaps and the location are held only for the setters and getters at the end of
	 * the class.
	 */
	private static Bitmap m_LandscapeMap = null;
	private static Bitmap m_PortraitMap = null;
	private static Location m_currentLocation  = null;
	
	/**
	 * Runs one refresh: it copies the usage figures, then redraws the widget kind it was built
	 * for. Start it through StartUpdateThread, because its finally block calls EndUpdateThread,
	 * which clears the running slot and starts any waiting thread.
	 */
	static class UpdateThread extends Thread {		
		private final int operation;
		private final Context context;
		private final int widgetSize;
		public UpdateThread(int op, Context ctx,int size) {
			operation = op;
			context = ctx;
			widgetSize = size;
		}
		
		@Override
		public void run() {
			try {		
			// An operation of -1 keeps the previous one, so a refresh with -1 redraws the last
			// shown state.
			if (operation != -1)
				CURRENT_OPERATION = operation;
			
			// With no service or no meter, the fields keep their previous values and the widget is
			// redrawn from them.
			MainUsageService usageservice = MainUsageService.getInstance();
			if (usageservice != null)
			{

				UsageMeter usagemeter = usageservice.getUsage();
				if (usagemeter != null)
				{
					lLastSyncTime = usagemeter.GetLastSync();
		
					// Plan 1 supplies the home figures. Plan 2 is used only for the roaming total
					// below.
					UsagePlan planlocal = usagemeter.GetPlan(1);
					UsagePlan planroaming = usagemeter.GetPlan(2);
					
					alloted = planlocal.Alloted;
					// Usage is the synced bytes plus the locally counted bytes. usedMag keeps the
					// synced part alone, and getViewUsage subtracts it from shared totals.
					used = planlocal.UsedSync + planlocal.UsedLocal;
					nextcycle = ((planlocal.EndDate == null) ? 0 : planlocal.EndDate.getTime());
					roaming = NetworkUtils.isRoaming(context);
					unlimited = false;
					isSync = usagemeter.IsSync;
					// A plan counts as unlimited only when the meter is synced and the allotment
					// is negative. An unsynced meter with a negative allotment is treated as
					// limited.
					if (usagemeter.IsSync && planlocal.Alloted < 0)
						unlimited = true;
					
					prepaid = planlocal.IsPrepaid;
					usedMag = planlocal.UsedSync;
					usedOverage = 0;

					// While roaming, the allotment becomes 0 and usage becomes the roaming plan
					// total. As a result the home allotment is not shown, and getUnit below
					// receives 0.
					if (roaming)
					{
						alloted = 0;
                        used = planroaming.GetUsedTotal();
					}
					
					dataUnits = UsageMeterUtils.getUnit(alloted);
					billDate = ((planlocal.BillDate == null) ? 0 : planlocal.BillDate.getTime());
					billDueDate = ((planlocal.BillDueDate == null) ? 0 : planlocal.BillDueDate.getTime());

					
					// Getting the accountType option
					String accountType = usagemeter.GetOptionString("accountType", "");
					// Checking if bill is due
					long currentDate = Calendar.getInstance().getTimeInMillis();
					billAvailable = false;
					// A bill counts as available only when both dates are set, now lies between
					// them inclusive, and the account type is non-empty and not B or G in either
					// case. For example, with billDate at day 10, billDueDate at day 25, now at
					// day 12 and type A, billAvailable becomes true.
					if(billDate>0 && billDueDate > 0 && accountType != null && !accountType.isEmpty())
					{
						if(currentDate>=billDate && currentDate<=billDueDate)
						{
							if(accountType.equalsIgnoreCase("B") || accountType.equalsIgnoreCase("G"))
							{
								billAvailable = false;
							}
							else
							{
								billAvailable = true;
							}
						}
					}

					startDateSession = ((planlocal.StartDate == null) ? 0 : planlocal.StartDate.getTime());
					
					
					sharedused = planlocal.UsedShared;
					sharedOverage = 0;
										
					mobileShare = false;
					
					// A plan counts as shared when shared usage is positive, or when its name
					// starts with MOBILESHR even if no shared bytes are used yet.
					if (sharedused > 0 || planlocal.Name.startsWith("MOBILESHR"))
						mobileShare = true;							  
					planType = usagemeter.GetPlanType(dataUnits);
					imeiType = usagemeter.getImeiType();
					
					// Days remaining are whole days rounded down, counted from now; a prepaid plan
					// whose start date lies ahead counts from that start date instead. The GMT
					// calendar does not change the epoch milliseconds. Example: a cycle end 2.5
					// days ahead gives 216,000,000 / 86,400,000 = 2.5, floored to 2. A missing end
					// date gives -1, and so does a cycle that ended less than a day ago;
					// getViewUsage shows no text for -1.
					if (nextcycle > 0)
					{
						Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
						if (prepaid){
							if ((startDateSession > 0)&&(startDateSession>cal.getTimeInMillis()))
								remaining = (long) Math.floor((1.0 * (nextcycle - startDateSession)) / MILLISECONDS_IN_DAY);
							else
								remaining = (long) Math.floor((1.0 * (nextcycle - cal.getTimeInMillis())) / MILLISECONDS_IN_DAY);
						}
						else{
							remaining = (long) Math.floor((1.0 * (nextcycle - cal.getTimeInMillis())) / MILLISECONDS_IN_DAY);
						}
					}
					else
						remaining = -1;
					
		        	Log.d(TAG,  "WidgetUpdator Received mesage android.appwidget.action.USAGE_METER_STATUS_CHANGED with values:");
		        	Log.d(TAG,  "WidgetUpdator alloted : " + alloted + " - used : " + used + " - remaining : " + nextcycle + " - roaming : " + roaming);
				}
			}
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			
			// The 4x1 and 3x2 widgets share the status-driven layouts. The 1x1 widget gets the
			// hotspot view for the last animation frame, and the 2x4 widget gets the hotspot list.
			if ( (widgetSize == WIDGET_4x1) || (widgetSize == WIDGET_3x2)) {

				ComponentName widgetComponent;
								
					if (widgetSize == WIDGET_4x1) {
						widgetComponent = new ComponentName(context, ATTWidgetProvider.class);
					}
					else {
						widgetComponent = new ComponentName(context, ATTWidget3x2Provider.class);		
					}

				appWidgetManager.updateAppWidget(widgetComponent, getViewByStatus(CURRENT_OPERATION, context, widgetSize));
			}
			else
			if (widgetSize == WIDGET_1x1) {
				ComponentName widgetComponent = new ComponentName(context, ATTWidget1x1Provider.class);
				appWidgetManager.updateAppWidget(widgetComponent, getMHSViewByStatus(lastMHSKnownState, context));
			}
			else
			if (widgetSize == WIDGET_2x4) {
				ComponentName widgetComponent = new ComponentName(context, ATTWidget2x4Provider.class);
				appWidgetManager.updateAppWidget(widgetComponent, getHotsSpotsView(context));
			}
			
			}finally {
			// Runs on every exit, including after an exception, so the running slot is freed and
			// any waiting update starts.
			EndUpdateThread();
			}
		}
	}	
	
	/*     ======= USAGE THREAD =======      */
	private static UpdateThread m_pendingThread = null;
	/**
	 * One running update thread and at most one waiting one. Both slots change only under the
	 * lock.
	 */
	private static UpdateThread m_runningThread = null;
	
	/**
	 * Starts the thread at once if none is running; otherwise parks it as the waiting thread,
	 * replacing any thread already waiting. Of several requests made during one run, only the
	 * newest runs next.
	 */
	static public void StartUpdateThread(UpdateThread thread)	
	{
		lock.lock();
		if (m_runningThread == null) {
			m_runningThread = thread;
			m_runningThread.start();
		}
		else {
			m_pendingThread = thread;
		}
		lock.unlock();
	}
	
	/**
	 * Called from the finishing thread itself, and the waiting thread is started from there.
	 * Queued updates therefore run one after another, never in parallel.
	 */
	public static void EndUpdateThread()
	{	
		lock.lock();
		m_runningThread = null;
		if (m_pendingThread != null) {
			m_runningThread = m_pendingThread;
			m_pendingThread = null;
			m_runningThread.start();
		}
		lock.unlock();
	}

	/**
	 * Queues a refresh, then blocks the caller for 500 ms. An interrupt only cuts the wait short.
	 */
	public static void updateWidget(Context context, int widgetSize, int operation)
	{
		UpdateThread thr = new UpdateThread(operation, context, widgetSize);
		WidgetUpdator.StartUpdateThread(thr);
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		
	}
	
	
	/*     ======= MOBILE HOTSPOT THREAD =======      */
	static class MHSThread extends Thread {		
		/**
		 * Volatile, so a Stop call from another thread is seen by the loop at its next check.
		 */
		private volatile boolean stop = false;
		private int state = MHS_STATE_STEP_0;
		private final Context context;
		
		public MHSThread(Context ctx) {
			context = ctx;
			}
		
		public void Stop() {
			stop = true;
			}
		
		@Override
		public void run() {
			try {
				// Draws up to 50 frames 200 ms apart, about 10 seconds in all, cycling 102, 103,
				// 104, 101, 102 and so on. The frame after STEP_3 wraps to STEP_0, which draws no
				// step icon.
				int count =  0;			
				state = MHS_STATE_STEP_1;
				do {
					if (!stop) {
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
						ComponentName widgetComponent = new ComponentName(context, ATTWidget1x1Provider.class);
						appWidgetManager.updateAppWidget(widgetComponent, getMHSViewByStatus(state, context));
						Thread.sleep(200);
						state++;
						if (state > MHS_STATE_STEP_3)
							state = MHS_STATE_STEP_0;
						count= count+1;
					}
				} while ((count < 50) && !stop);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// Always clears the slot and redraws the live hotspot state, whether the loop
					// ran out, was stopped or was interrupted.
					EndMHSThread(context);
				}
		}
		
	}
	
	private static MHSThread m_mhsThread = null;	
	
	/**
	 * Stops and forgets the animation thread, then draws the 1x1 widget from the live hotspot
	 * state. The redraw runs after the lock is released.
	 */
	public static void EndMHSThread(Context context)
	{
		lock.lock();
		if (m_mhsThread != null)
			m_mhsThread.Stop();
		m_mhsThread = null;
		lock.unlock();
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName widgetComponent = new ComponentName(context, ATTWidget1x1Provider.class);
		appWidgetManager.updateAppWidget(widgetComponent,  getMHSViewByStatus(MHS_STATE_UNKNOWN, context));
	}
	
	/** Drops the hotspot state kept from the last enabling attempt; a running animation ends and redraws the live state. */
	public static void clearLastEntitlementResult()
	{
		lock.lock();
		lastMHSKnownState = MHS_STATE_UNKNOWN;
		if (m_mhsThread != null)
			m_mhsThread.Stop();
		lock.unlock();
	}

	/**
	 * Only one animation runs at a time; a call made while one is active does nothing.
	 */
	public static void startWidgetMHS(Context context)
	{
		lock.lock();
		if (m_mhsThread == null) {
			m_mhsThread = new MHSThread(context);
			m_mhsThread.setName("WidgetMHS");
			m_mhsThread.start();
		}		
		lock.unlock();
	}	
	
	/*     ======= MOBILE HOTSPOT DETECTION =======      */
	
	static class MHSDetectThread extends Thread {	
		
		private volatile boolean stop = false;
		private final Context context;
		
		public MHSDetectThread(Context ctx) {
			context = ctx;
			}
		
		public void Stop() {
			stop = true;
			}
		
		@Override
		public void run() {
			try { 
			// Polls every 5 seconds until hotspot use is allowed and connectivity is present, or
			// until Stop is called. A stop that arrives during a sleep takes effect after the
			// sleep ends.
			do {
				if (!stop) {
					if (MobileHotspotHelper.IsMobileHotSpotAllowed(context) && NetworkUtils.IsConnectivity(context))
					{
						stop = true;
					}
					else
						Thread.sleep(5000);
				}
			} while (!stop);
			} catch (InterruptedException e) {
				e.printStackTrace();
				} finally {
					// When the poll succeeds, the slot is still set, so EndMHSDetectionThread
					// redraws the widget. If another caller already ended the poller, no second
					// redraw happens.
					WidgetUpdator.EndMHSDetectionThread(context);
				}
		}
	}
	
	private static MHSDetectThread m_mhsDetectionThread = null;
	
	/**
	 * Redraws only if a detection thread was registered. getMHSViewByStatus with UNKNOWN calls
	 * back into this method, but by then the slot is null, so the recursion stops after one level.
	 */
	public static void EndMHSDetectionThread(Context context)
	{
		boolean bUpdate = false;
		lock.lock();
		if (m_mhsDetectionThread != null) {
			m_mhsDetectionThread.Stop();
			bUpdate = true;
			}
		m_mhsDetectionThread = null;
		lock.unlock();
		
		if (bUpdate) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName widgetComponent = new ComponentName(context, ATTWidget1x1Provider.class);
			appWidgetManager.updateAppWidget(widgetComponent,  getMHSViewByStatus(MHS_STATE_UNKNOWN, context));
		}
	}
	
	/**
	 * Starts polling only when the hotspot widget is enabled and no poller already exists.
	 */
	public static void startMHSDetection(Context context)
	{
		lock.lock();
		if (m_mhsDetectionThread == null && widgetMHSEnabled) {
			m_mhsDetectionThread = new MHSDetectThread(context);
			m_mhsDetectionThread.setName("Widget1x1_MHS_Detection");
			m_mhsDetectionThread.start();
		}		
		lock.unlock();
	}
	
	/**
	 * Enabling draws the widget at once when the hotspot can be used now; otherwise it waits for
	 * that through detection. Disabling only ends detection.
	 */
	public static void setMHSWidget(Context context, boolean benable)
	{
		widgetMHSEnabled = benable;
		
		if (!benable)
			EndMHSDetectionThread(context);
		else
		if (MobileHotspotHelper.IsMobileHotSpotAllowed(context) && NetworkUtils.IsConnectivity(context)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName widgetComponent = new ComponentName(context, ATTWidget1x1Provider.class);
			appWidgetManager.updateAppWidget(widgetComponent,  getMHSViewByStatus(MHS_STATE_UNKNOWN, context));
		}
		else
			startMHSDetection(context);
}
	
	
	/**
	 * Builds the activated usage layout for the 4x1 or 3x2 widget from the static usage fields,
	 * after checkUsageMeter has sent any due notifications. Shared plans show combined and
	 * per-device figures, and other plans show this device's usage. Both then get the plan title
	 * and the days remaining.
	 */
	public static RemoteViews getViewUsage(Context context, int widgetSize) 
	{			
		RemoteViews views;
		checkUsageMeter(context);

		if (widgetSize == WIDGET_4x1)
			views = new RemoteViews(context.getPackageName(),	R.layout.appwidget4x1_provider_activated);
		else
			views = new RemoteViews(context.getPackageName(), R.layout.appwidget3x2_provider_activated);

		// The overall figure is shared + used - usedMag, and the other-devices figure is shared -
		// usedMag. Example: 3 GB shared and 1.2 GB used, of which 1 GB is synced, gives 3.2 GB
		// overall and 2 GB for the other devices.
		if (mobileShare)			
		{						
			views.setViewVisibility(R.id.layout_detail_domestic_usage_meter, View.GONE);
			views.setViewVisibility(R.id.layout_detail_mobile_share_usage_meter, View.VISIBLE);
			
			// Below the allotment, the in-range detail is shown. At or over the allotment, the
			// view switches to the over-limit block, with its text in orange.
			if ((sharedused+sharedOverage) < alloted)
			{
				 views.setViewVisibility(R.id.Layout_usage_over_limit, View.GONE);
				 views.setViewVisibility(R.id.Layout_usage_data_in_range, View.VISIBLE);
				 views.setViewVisibility(R.id.LayoutOverallUsage, View.VISIBLE);
				
				String dataUsed = context.getResources().getString(R.string.mobile_plan_useddata);
				dataUsed = dataUsed.replace("{1}", UsageMeterUtils.bytesToReadableWithoutUnitsxDigits( (sharedused + sharedOverage+used)-usedMag, dataUnits));
				dataUsed = dataUsed.replace("{2}", UsageMeterUtils.bytesToReadableWithUnits( alloted, dataUnits));
				
				 views.setTextViewText(R.id.TextViewOverallValue, dataUsed);			

					String strDevice = context.getString(R.string.deviceNameDomesticUsage);
					strDevice = strDevice.replace("{0}", DevicesInfo.getMarketingDeviceName());
					views.setTextViewText(R.id.textviewMobileShareDeviceUsage, strDevice);	
					views.setTextViewText(R.id.textviewdeviceUsage,UsageMeterUtils.bytesToReadableWithUnitsxDigits( used, dataUnits));					
					views.setTextViewText(R.id.textviewotherdeviceUsage,UsageMeterUtils.bytesToReadableWithUnitsxDigits((sharedused+sharedOverage)-usedMag, dataUnits));					
					// A missing sync time is replaced by now and stored, so later renders report
					// that same moment.
					if (lLastSyncTime <= 0)
					{
						Date timenow = new Date();	
						lLastSyncTime =  timenow.getTime();
					}
					
					Date timenow = new Date();	
					long lTimenow =  timenow.getTime();
					long lduration = lTimenow-lLastSyncTime;
					Date dateLastSyncTime = new Date(lLastSyncTime);


					String LastSyncTimeStr;
					
					// A sync between one and two days old reads as yesterday at the hour. Anything
					// else, including under a day, shows the month, day and hour. Example: a sync
					// 30 hours ago falls in the first case.
					if ((lduration>MILLISECONDS_IN_DAY) && (lduration<MILLISECONDS_IN_2DAYS))
					{
						String strdate = (new SimpleDateFormat("h a")).format(dateLastSyncTime);
						LastSyncTimeStr = context.getString(R.string.asofyesterdayat) ;
						LastSyncTimeStr = LastSyncTimeStr.replace("{1}", strdate);						
					}				
					else
					{
						String strdate = (new SimpleDateFormat("MMM d")).format(dateLastSyncTime);
						String strtime = (new SimpleDateFormat("h a")).format(dateLastSyncTime);					 					
						LastSyncTimeStr =  context.getString(R.string.widget_asofdatetime);					
						LastSyncTimeStr =  LastSyncTimeStr.replace("{1}", strdate);
						LastSyncTimeStr = LastSyncTimeStr.replace("{2}", strtime);
					}
					views.setTextViewText(R.id.textviewothedeviceasofdays, LastSyncTimeStr);		 	
			}else{
				views.setViewVisibility(R.id.Layout_usage_data_in_range, View.GONE);
				views.setViewVisibility(R.id.Layout_usage_over_limit, View.VISIBLE);
							
				// Over the limit, the overall row appears only when sharedOverage is positive.
				if (sharedOverage > 0)
				{
					views.setViewVisibility(R.id.LayoutOverallUsage, View.VISIBLE);
		         	views.setTextViewText(R.id.TextViewOverallUsage, context.getResources().getString(R.string.widget_plan_total_usage));
		         	views.setTextViewText( R.id.TextViewOverallValue, UsageMeterUtils.bytesToReadableWithUnitsxDigits((sharedused +sharedOverage+used)-usedMag-usedOverage, dataUnits));
				}
				else
					views.setViewVisibility(R.id.LayoutOverallUsage, View.GONE);
				String strdataUsed = context.getResources().getString(R.string.mobile_plan_useddata);
				strdataUsed = strdataUsed.replace("{1}", UsageMeterUtils.bytesToReadableWithoutUnitsxDigits((sharedused +sharedOverage+used)-usedMag-usedOverage, dataUnits));
				strdataUsed = strdataUsed.replace("{2}", UsageMeterUtils.bytesToReadableWithUnits(alloted, dataUnits));				
				views.setTextViewText(R.id.textviewOverLimit, strdataUsed);
				views.setTextColor(R.id.textviewOverLimit, Color.parseColor("#ff6700"));												
							}
			// The progress bar gets the combined shared figure, and UpdateProgressBar removes
			// usedMag from it.
			UpdateProgressBar(context,views,R.id.progressBarShareGreen,R.id.progressBarShareOrange,used,alloted,prepaid,sharedused+sharedOverage,usedMag);
		}
		else
		{
			views.setViewVisibility(R.id.LayoutOverallUsage, View.GONE);		
			views.setViewVisibility(R.id.layout_detail_mobile_share_usage_meter, View.GONE);
			views.setViewVisibility(R.id.layout_detail_domestic_usage_meter, View.VISIBLE);			
	
		
			String strDevice = context.getString(R.string.deviceNameDomesticUsage);
			strDevice = strDevice.replace("{0}", DevicesInfo.getMarketingDeviceName());
			views.setTextViewText(R.id.textviewDomesticDeviceUsage, strDevice);	
							
			// Unlimited plans pass zeros, which draw an empty green bar.
			if (!unlimited)
				UpdateProgressBar(context,views,R.id.progressBarGreen,R.id.progressBarOrange,used,alloted,prepaid,-1,usedMag);
			else
				UpdateProgressBar(context,views,R.id.progressBarGreen,R.id.progressBarOrange,0,0,prepaid,-1,usedMag);
		
			String strdataUsed = context.getResources().getString(R.string.mobile_plan_useddata);
			// With no positive allotment, the text reports usage without a limit, or is empty when
			// nothing has been used.
			if (alloted>0){
				strdataUsed = strdataUsed.replace("{1}", UsageMeterUtils.bytesToReadableWithoutUnitsxDigits(used, dataUnits));				
				strdataUsed = strdataUsed.replace("{2}", UsageMeterUtils.bytesToReadableWithUnits(alloted, dataUnits));
			}
			else{
				strdataUsed = context.getResources().getString(R.string.usage_meter_used_message_without_limit_mobile);
				
				if (used>0){
					String str = UsageMeterUtils.bytesToReadableWithUnitsxDigits(used,dataUnits);
					strdataUsed = strdataUsed.replace("{1}", str);
				}
				else
					strdataUsed = "";
			}
			
			views.setTextViewText(R.id.textviewDomesticdataUsed, strdataUsed);	
			// Roaming relabels the usage caption; otherwise the layout keeps its own label.
			if (roaming){
				String strlabelIntUsed = context.getResources().getString(R.string.mobile_international_Roaming_used);				
				views.setTextViewText(R.id.textviewUsed, strlabelIntUsed);
				}
		}
		
		String planName=null;
		// planType comes from UsageMeter.GetPlanType. The chosen string may hold a {1} placeholder
		// for the allotment, which is filled below.
		switch (planType) {
		case 1:
			planName = context.getString(R.string.mobile_data_connect_plan);
			break;
		case 2:
			planName = context.getString(R.string.widget_domestic_voice_and_data_gb);
			break;
		case 3:
			planName = context.getString(R.string.widget_domestic_voice_and_data_mb);
			break;
		default:
			planName = "";
			break;
		}
		// For limited plans, a shared plan replaces the title, and a positive allotment fills {1}.
		// Otherwise the title is the global data string when roaming, or empty. Because run sets
		// the allotment to 0 while roaming, a limited plan abroad gets the global title.
		if (!unlimited) {
			if (mobileShare)
				planName = context.getString(R.string.widget_share_plan);

			if (alloted>  0) {				
				planName = planName.replace("{1}", UsageMeterUtils.bytesToReadableStartSuffixe(alloted, true, dataUnits));
			} else {
				if (roaming)
				{
					planName = context.getString(R.string.widget_data_global);	
				}
				else
				{
					planName = "";
				}
			}
		}
		else
		{
			// Unlimited plans take a title chosen by IMEI type letter, with T checked first. Other
			// IMEI types keep the planType title.
			if (imeiType.contains("T"))	
			{			
				planName = context.getString(R.string.mobile_data_plan_unlimited);	
			}
			else	   if((imeiType.contains("M"))  ||   (imeiType.contains("P")))	
			{
				planName = context.getString(R.string.domestic_voice_and_data_unlimited);	
			}		
		}
		views.setTextViewText(R.id.TextViewTitle, planName);		
		String strdayremaining = "";
		// A value of -1 means no end date and gives empty text. Other negative values are clamped
		// to 0 and written back to the field, so an ended cycle shows 0 days.
		if (remaining != -1){
			if (remaining < 0 ){
				remaining = 0;
			}
			if (remaining == 1)
				strdayremaining = context.getResources().getString(R.string.mobile_singleDayRemaning);
			else
				strdayremaining = context.getResources().getString(R.string.mobile_multipleDaysRemaning);		
			
			strdayremaining = strdayremaining.replace("{1}", String.valueOf(remaining));
		}
		views.setTextViewText(R.id.TextViewRemainingDays, strdayremaining);
		// Wires the usage layout to open the app.
		ActionButtonWrapper.wrapOpenActivity(views, context);
		// Smaller text sizes on device type 7
		if(DevicesInfo.getCurrentDevice() == 7){
			reduceTextSizes(views);
		}
		return views;		
	}	
	
	/**
	 * Chooses the 4x1 or 3x2 layout for an operation status. Status 2 shows usage; 1 shows the
	 * inactive layout with the activation button; 6 or 8 shows activation in progress with a
	 * cancel button; 4 shows no SIM; 7 shows activation success. Any other value asks the APN
	 * service whether its state machine finished with 1, and shows usage if so, or the inactive
	 * layout otherwise.
	 */
	public static RemoteViews getViewByStatus(int status, Context context, int widgetSize)
	{
		MainUsageService usageservice = MainUsageService.getInstance();
		
		int currentPromoMode = 0;
		
		if (usageservice != null) {		
			currentPromoMode = usageservice.GetPromoMode();
		}
		RemoteViews views;
		
		// Promo mode overrides the status: mode 13 forces the inactive layout and mode 15 the
		// in-progress layout.
		if (currentPromoMode == 13)
			status = 1;	

		if (currentPromoMode == 15)
			status = 6;		

		if (status == 2) {
			views = getViewUsage(context, widgetSize);
		} else {
			if (status == 1) {		
				if (widgetSize == WIDGET_4x1) {
				views = new RemoteViews(context.getPackageName(),
						R.layout.appwidget4x1_provider_inactive);
				}
				else {
					views = new RemoteViews(context.getPackageName(),
							R.layout.appwidget3x2_provider_inactive);		
				}
				
				ActionButtonWrapper.wrapActivationButton(views, context);
			} else if ((status == 6) || (status == 8)) {

				if (widgetSize == WIDGET_4x1) {
					views = new RemoteViews(context.getPackageName(),
							R.layout.appwidget4x1_provider_activation_in_progress);
				} else {
					views = new RemoteViews(context.getPackageName(),
							R.layout.appwidget3x2_provider_activation_in_progress);
				}
				
				ActionButtonWrapper.wrapCancelButton(views, context);
			} else if (status == 4) {
				if (widgetSize == WIDGET_4x1) {
					views = new RemoteViews(context.getPackageName(),
							R.layout.appwidget4x1_provider_no_sim);
				} else {
					views = new RemoteViews(context.getPackageName(),
							R.layout.appwidget3x2_provider_no_sim);
				}
				
				ActionButtonWrapper.wrapOpenActivity(views, context);
			} else if (status == 7) {
				if (widgetSize == WIDGET_4x1) {
					views = new RemoteViews(context.getPackageName(),
							R.layout.appwidget4x1_provider_activation_success);
				} else {
					views = new RemoteViews(context.getPackageName(),
							R.layout.appwidget3x2_provider_activation_success);
				}
				
				ActionButtonWrapper.wrapContinueButton(views, context);
			} else {
				IApnService service = APNServiceHelper.GetAPNService(context);
				int finalstatus =0;
				// Any failure, including a null service, leaves finalstatus at 0 and so shows the
				// inactive layout.
				try{				
					finalstatus = service.getStateMachineFinalStatus();				
				}
				catch (Exception e){
				}
				if (finalstatus == 1) {					
					views = getViewUsage(context, widgetSize);
				} else {
					if (widgetSize == WIDGET_4x1) {
						views = new RemoteViews(context.getPackageName(),
								R.layout.appwidget4x1_provider_inactive);
					} else {
						views = new RemoteViews(context.getPackageName(),
								R.layout.appwidget3x2_provider_inactive);
					}		
					ActionButtonWrapper.wrapActivationButton(views, context);
				}
			}
		}
		return views;
	}
	
	/**
	 * Sends notifications based on the current usage fields and is called on every usage render.
	 * Each alert keeps a stored flag, so it fires once and cannot fire again until usage drops
	 * back under its threshold and the flag is cleared.
	 */
	private static void checkUsageMeter(Context context) 
	{
		// Roaming, or usage over a positive allotment, takes this branch. The domestic alert and
		// the percentage notices below apply only in the other case.
		if (roaming || (used>alloted && alloted>0)) {
			Log.d(TAG,  "UsageMeter Show " + (roaming ? "roaming":"overage") + " case");
			long value;
			
			if (roaming) {
				value = used;
			} else {
				value = used - alloted;
			}
			
			// No flag is checked here before notifyOverhead.
			if (used>alloted && alloted>0)
			{
				NotificationUtils.notifyOverhead(context);
			}
			
			// The allotment is 0 while roaming, so the international alert compares the usage with its own value only.
			if (roaming && PreferencesUtils.getInternationalAlertFlag(context))
			{
				long alertValue = PreferencesUtils.getInternationalAlertValue(context);
				// An unsynced meter counts as past the threshold. A negative alert value never
				// matches on usage alone.
				if((alertValue>=0 && used>=alertValue) || !isSync)				
				{
					if (! PreferencesUtils.getInternationalAlertFlags(context))
					{
						PreferencesUtils.setInternationalAlertFlags(context, true);
						NotificationUtils.notifyInternationalAlert(context);
					}
				}
				else
				{
					PreferencesUtils.clearInternationalAlertFlags(context);
					Log.e(TAG, "Clear international alert: used=" + used + ", alertValue=" + alertValue);
				}	
			}				
			
		}  else  {
			// Percentage notices need a positive allotment on a limited plan, which also keeps the
			// division below from dividing by zero.
			if (alloted>0 && !unlimited)
			{
				if (PreferencesUtils.getDomesticAlertFlag(context) && !roaming) 
				{
					long alertValue = PreferencesUtils.getDomesticAlertValue(context);

					// As with the international alert, an unsynced meter raises the domestic alert
					// whatever the stored value.
					if((alertValue>=0 && used>=alertValue) || !isSync)
					{
						if (! PreferencesUtils.getDomesticAlertFlags(context))
						{
							PreferencesUtils.setDomesticAlertFlags(context, true);
							NotificationUtils.notifyDomesticAlert(context);
						}
					}
					else
					{
						PreferencesUtils.clearDomesticAlertFlags(context);
						Log.e(TAG, "Clear domestic alert: used=" + used + ", alertValue=" + alertValue);
					}	
				}
				if (PreferencesUtils.getInternationalAlertFlag(context) && roaming) {
					long alertValue = PreferencesUtils.getInternationalAlertValue(context);

					if((alertValue>=0 && used>=alertValue) || !isSync)
					{
						if (! PreferencesUtils.getInternationalAlertFlags(context))
						{
							PreferencesUtils.setInternationalAlertFlags(context, true);
							NotificationUtils.notifyInternationalAlert(context);
						}
					}
					else
					{
						PreferencesUtils.clearInternationalAlertFlags(context);
						Log.e(TAG, "Clear international alert: used=" + used + ", alertValue=" + alertValue);
					}	
				}
			
				// The rounded percentage picks the notice: under 65 clears the usage flag, 65 to
				// 89 warns that 35% is left, and 90 or more warns that 10% is left. Example: 1.4
				// GB used of 2 GB gives 70, so the 35% notice is sent.
				double dpercent = (used*100.0)/alloted;
				int progress = (int) Math.round(dpercent);		
				if (progress<65)
				{
					PreferencesUtils.clearUsageFlag(context);
				}		
				else if (progress<90)
					NotificationUtils.notify35percentLeft(context);	
				else
					NotificationUtils.notify10percentLeft(context);
			}
			
			
		}	
		
		// The bill notice is sent once per availability window, while its Settings switch is on.
		// The flag resets whenever no bill is available.
		if (billAvailable  && (billDate != -1)) {			
			if (!PreferencesUtils.getBillNotificationFlags(context) && PreferencesUtils.getBillNotificationEvent(context)) {
				PreferencesUtils.setBillNotificationFlags(context, true);
				NotificationUtils.notifyBillAvailableWithDate(context,billDate,billDueDate);						
			}
		}
		else 
			PreferencesUtils.setBillNotificationFlags(context, false);
		
	}
	
	
	 /**
	  * Sets a text size on one view, only on device type 7; on any other device it does nothing.
	  */
	 public static void reduceText(RemoteViews views, int viewId, float sizeToChangeTo)  
		{  
			if (DevicesInfo.getCurrentDevice() == 7) {
				views.setFloat(viewId, "setTextSize", sizeToChangeTo);
			} 
		}
	 /**
	  * Titles get size 10, the days-remaining and overall rows size 9, and the device rows size
	  * 10. The check repeats the caller's, so the method does nothing on other devices.
	  */
	 public static void reduceTextSizes(RemoteViews views)
		{
			if (DevicesInfo.getCurrentDevice() == 7) {
				views.setFloat(R.id.TextViewTitle, "setTextSize", 10);
				views.setFloat(R.id.TextViewRemainingDays, "setTextSize", 9);
				views.setFloat(R.id.TextViewOverallUsage, "setTextSize", 9);
				views.setFloat(R.id.TextViewOverallValue, "setTextSize", 9);
				views.setFloat(R.id.textviewMobileShareDeviceUsage, "setTextSize", 10);
				views.setFloat(R.id.textviewdeviceUsage, "setTextSize", 10);
				views.setFloat(R.id.textviewOtherUsage, "setTextSize", 10);
				views.setFloat(R.id.textviewotherdeviceUsage, "setTextSize", 10);
				views.setFloat(R.id.textviewUsed, "setTextSize", 10);
			}
			
			
			
		}
	/**
	 * Shows the green bar while under the limit, or the orange bar filled when over it; shared
	 * plans add a secondary progress for the other devices. Any exception is printed and can leave
	 * the views partly set.
	 */
	private static void UpdateProgressBar(Context context,RemoteViews views, int greenProgressId,int orangeProgressId,long lUsedValue,long lAllotedValue, boolean bPrePaid,long lSharedValue,long lMagUsed)
	{
		if (views != null)
		{
			try
			{			
				// Byte counts are divided by 10,000 to fit the int progress API. For example,
				// 500,000,000 bytes used of 2,000,000,000 gives 50,000 of 200,000.
				int nValue = (int) (lUsedValue  / 10000);
				int nMaxValue = (int) (lAllotedValue  / 10000);				
				long lDevicesValue = -1;
				int dataUnits = UsageMeterUtils.getUnit(lAllotedValue);
				
				
				int progressMaxValue = nMaxValue;
				int progressValue = 0;
				int secondaryProgressValue = -1;

				boolean bFullProgress = false;	
				
				// Shared mode is signalled by a positive shared value or by the mobileShare field.
				// The other devices' share is the shared value minus this device's synced usage,
				// floored at 0.
				if (lSharedValue > 0 || mobileShare) {
					lDevicesValue = lSharedValue - lMagUsed;
					if (lDevicesValue < 0)
						lDevicesValue = 0;
				}
				
				if (lDevicesValue != -1)
				{
					int nDevicesValue = (int) (lDevicesValue / 10000);

					// Under the shared limit, the bar shows own usage, with the other devices
					// stacked on top as secondary progress. Example: own usage of 50,000 units and
					// devices at 100,000 give a secondary progress of 150,000.
					if (lSharedValue < lAllotedValue) {
						progressValue = nValue;
						secondaryProgressValue = nValue + nDevicesValue;
					} else {						
						progressMaxValue = nMaxValue;
					}
				}
				else
					progressValue = nValue;
						
				// Usage under the limit stays green. In this branch, the only case that turns
				// orange is a postpaid shared plan under its shared limit whose own usage reaches
				// the allotment; prepaid plans never turn orange.
				if ( (lSharedValue<=0 && lUsedValue < lAllotedValue) || (lSharedValue>0 && lSharedValue < lAllotedValue) )
				{
					if (bPrePaid) {						
							bFullProgress = false;							
						}						
					else if (lUsedValue < lAllotedValue)
					{
							bFullProgress = false;
					}
					else {
						
						bFullProgress = true;
					}
					
				}
				else
				{
					// Over a positive allotment, a postpaid plan fills the orange bar to the
					// maximum. A zero allotment, such as the unlimited zeros, stays green with a
					// maximum of 0.
					if (lAllotedValue>0) {
						
	            		if (bPrePaid) {
	            			bFullProgress = false;
	            		} else {	            			
		            		String str = context.getString(R.string.you_are_over_your_limit_by);
		            		long lOverageValue;
		            		
		            		if (lSharedValue == 0)
		            			lOverageValue = lUsedValue - lAllotedValue;
		            		else
		            			lOverageValue = lSharedValue - lAllotedValue;
		            		
		            		str.replace("{1}", UsageMeterUtils.bytesToReadableWithUnitsxDigits(lOverageValue, dataUnits));
		            		progressValue = progressMaxValue;
		            		bFullProgress = true;
	            		}  
	            	}
	            }


				if (!bFullProgress)
				{
					views.setViewVisibility(orangeProgressId, View.GONE);
					views.setViewVisibility(greenProgressId, View.VISIBLE);
					views.setProgressBar(greenProgressId, progressMaxValue, progressValue, false);			
					if (secondaryProgressValue != -1)	
						views.setInt(greenProgressId, "setSecondaryProgress", secondaryProgressValue);
					}
				else
				{
					views.setViewVisibility(greenProgressId, View.GONE);
					views.setViewVisibility(orangeProgressId, View.VISIBLE);
					views.setProgressBar(orangeProgressId, progressMaxValue, progressValue, false);			
					}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the 1x1 hotspot layout. UNKNOWN draws the live state: when the hotspot is on, it
	 * shows the off switch, the SSID and the client count from the client finder. When the hotspot
	 * is off or turning off and setup is complete, it shows the on switch; in any other case it
	 * links to the hotspot tab. A frame code draws its animation step unless the hotspot is
	 * already fully on or off.
	 */
	public static RemoteViews getMHSViewByStatus(int status, Context context)
	{
		String strSsid = MobileHotspotHelper.getSSID(context);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget1x1_mhs_off);

		if (status == MHS_STATE_UNKNOWN) {
			int iState = NetworkUtils.getMobileHotspotState(context);
			// Ends any detection poller, because the live state is drawn now.
			EndMHSDetectionThread(context);
			views.setTextViewText(R.id.textview_Ssid_MHS, strSsid);	
			
			if ((iState == MobileHotspotHelper.WIFI_AP_STATE_ENABLED) || (iState == MobileHotspotHelper.WIFI_AP_STATE2_ENABLED)) {
				views = new RemoteViews(context.getPackageName(), R.layout.appwidget1x1_mhs_on);
								
				ActionButtonWrapper.DeactivateMobileHotSpot(views, context);
				views.setTextViewText(R.id.textview_Ssid_MHS, strSsid);
				// The finder is started on demand while the hotspot is on and stopped below once
				// it is off. The badge shows the size of the finder's current client list.
				if (!ClientsHotSpotManager.getInstance(context).IsFinderRunning())
					ClientsHotSpotManager.getInstance(context).StartFinder();

				if (ClientsHotSpotManager.getInstance(context).IsFinderRunning()) {					
					views.setViewVisibility(R.id.Layout_Notification_MHS, View.VISIBLE);
					views.setTextViewText(R.id.textviewNotificationMHSCounter, String.valueOf(ClientsHotSpotManager.getInstance(context).GetClients().size()));
				}
				else
					views.setViewVisibility(R.id.Layout_Notification_MHS, View.GONE);
			}
			else
			{
				if (((iState == MobileHotspotHelper.WIFI_AP_STATE_DISABLED) || (iState == MobileHotspotHelper.WIFI_AP_STATE2_DISABLED) || (iState == MobileHotspotHelper.WIFI_AP_STATE_DISABLING) || (iState == MobileHotspotHelper.WIFI_AP_STATE2_DISABLING)) && MobileHotspotHelper.IsConfigurationComplete(context)) {
					if (ClientsHotSpotManager.getInstance(context).IsFinderRunning())
						ClientsHotSpotManager.getInstance(context).StopFinder();
					ActionButtonWrapper.ActivateMobileHotSpot(views, context);
					}
				else
					ActionButtonWrapper.ViewMobileHotSpotTab(views, context);
				lastMHSKnownState = MHS_STATE_UNKNOWN;
			}
		}
		
		else
		{
			if ((status >= MHS_STATE_STEP_1) && (status <= MHS_STATE_STEP_3)) {

			if (status == MHS_STATE_STEP_1)
				views.setInt(R.id.imageViewMobileHotspot, "setBackgroundResource", R.drawable.icon_widget_mobile_hotspot_step_1);
			else
				if (status == MHS_STATE_STEP_2)
					views.setInt(R.id.imageViewMobileHotspot, "setBackgroundResource", R.drawable.icon_widget_mobile_hotspot_step_2);
			else
				if (status == MHS_STATE_STEP_3)
					views.setInt(R.id.imageViewMobileHotspot, "setBackgroundResource", R.drawable.icon_widget_mobile_hotspot_step_3);
			}
			
			// The frame is remembered for later redraws until a fully on or fully off state resets
			// it. While the hotspot is still changing state, the animation frame stays.
			lastMHSKnownState = status;			
			int iState = NetworkUtils.getMobileHotspotState(context);
						
			if ((iState == MobileHotspotHelper.WIFI_AP_STATE_ENABLED) || (iState == MobileHotspotHelper.WIFI_AP_STATE2_ENABLED))  {
				views = new RemoteViews(context.getPackageName(), R.layout.appwidget1x1_mhs_on);				
				ActionButtonWrapper.DeactivateMobileHotSpot(views, context);
				lastMHSKnownState = MHS_STATE_UNKNOWN;
			}
			else if ((iState == MobileHotspotHelper.WIFI_AP_STATE_DISABLED) || (iState == MobileHotspotHelper.WIFI_AP_STATE2_DISABLED) || (iState == MobileHotspotHelper.WIFI_AP_STATE_DISABLING) || (iState == MobileHotspotHelper.WIFI_AP_STATE2_DISABLING))
			{
				views = new RemoteViews(context.getPackageName(), R.layout.appwidget1x1_mhs_off);
				ActionButtonWrapper.ActivateMobileHotSpot(views, context);
				lastMHSKnownState = MHS_STATE_UNKNOWN;
			}
			views.setTextViewText(R.id.textview_Ssid_MHS, strSsid);	
		}
		return views;
	}

	/**
	 * A preference value of 1 selects the list layout, with a button to the map; any other value
	 * selects the map layout, with a button to the list. Both layouts get a refresh button and a
	 * hidden progress bar.
	 */
	public static RemoteViews getHotsSpotsView(Context context)
	{
		RemoteViews views;
		if (PreferencesUtils.getWidgetHotspotView(context) == 1) {
			views = new RemoteViews(context.getPackageName(), R.layout.appwidget2x4_provider_hotspot_list);		
			ActionButtonWrapper.ShowMap(views, context);			
		}
		else {
			views = new RemoteViews(context.getPackageName(), R.layout.appwidget2x4_provider_hotspot_plan);
			ActionButtonWrapper.ShowList(views, context);
		}
		
		ActionButtonWrapper.RefreshList(views, context);
		views.setViewVisibility(R.id.progressBar, View.GONE);
			
		if (PreferencesUtils.getWidgetHotspotView(context) == 1)
		{
			views.setViewVisibility(R.id.listViewHotSpots, View.VISIBLE);
			
	        final Intent intent = new Intent(context, ATTWidget2x4Service.class);
	        // The data is set to the intent's own URI form. Data, unlike extras, is compared by
	        // Intent.filterEquals.
	        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

	        // Set up the service
	        views.setRemoteAdapter(R.id.listViewHotSpots, intent);
			
			Intent onClickIntent = new Intent(context, ATTWidget2x4Provider.class);
			onClickIntent.setAction(ATTWidget2x4Provider.CLICK_ITEM);
			onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
			// Template for list item clicks: each row's fill-in intent is merged into this
			// broadcast to the 2x4 provider with CLICK_ITEM. FLAG_UPDATE_CURRENT keeps one
			// PendingIntent for request code 0 and updates its extras.
			PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, 0, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setPendingIntentTemplate(R.id.listViewHotSpots, onClickPendingIntent);
		}
		return views;		
	}

	/**
	 * Refreshes the 4x1, 3x2 and 2x4 widgets, but not the 1x1, with the last operation. Each call
	 * blocks for 500 ms. If the first thread is still running when the third is queued, the third
	 * replaces the waiting second.
	 */
	public static void updateLast(Context context)
	{
		updateWidget(context, WIDGET_4x1, CURRENT_OPERATION);
		updateWidget(context, WIDGET_3x2, CURRENT_OPERATION);		
		updateWidget(context, WIDGET_2x4, CURRENT_OPERATION);		
	}

	/**
	 * Redraws the 1x1 widget from the last animation frame; failures are printed, not thrown.
	 */
	public static void updateMHS(Context context)
	{
		try
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName widgetComponent = new ComponentName(context, ATTWidget1x1Provider.class);
			appWidgetManager.updateAppWidget(widgetComponent, getMHSViewByStatus(lastMHSKnownState, context));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Redraws the 2x4 hotspot widget; failures are printed, not thrown.
	 */
	public static void updateHotSpot(Context context)
	{
		try
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName widgetComponent = new ComponentName(context, ATTWidget2x4Provider.class);
			appWidgetManager.updateAppWidget(widgetComponent, getHotsSpotsView(context));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}	

	/**
	 * Stores the list reference as given, so the caller and any reader of getHotspotsList share
	 * the same list object.
	 */
	public static void setHotspotsList(ArrayList<HotSpotLocation> list)
	{
		m_hotspotList = list;
	}

	public static ArrayList<HotSpotLocation> getHotspotsList()
	{
		return m_hotspotList;
	}

	
	public static void setLandscapeMap(Bitmap bitmap)
	{
		m_LandscapeMap = bitmap;
	}

	public static Bitmap getLandscapeMap()
	{
		return m_LandscapeMap;
	}

	public static void setPortraitMap(Bitmap bitmap)
	{
		m_PortraitMap = bitmap;
	}

	public static Bitmap getPortraitMap()
	{
		return m_PortraitMap;
	}
	
	public static void setLocation(Location location)
	{
		m_currentLocation = location;
	}
	
	public static Location getLocation()
	{
		return m_currentLocation;
	}
}
