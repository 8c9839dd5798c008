/*
 * Shows a shared mobile plan's usage headline and a grid of per-device usage cards, reading
 * account and device data from a DeviceHelper. onCreate builds the plan-name spinner and the
 * coloured "used" text; getPlanData, called there, also stores plan totals and a last-sync label
 * in fields that fillDeviceList later passes to DeviceAdapter, so it must run before the grid is
 * filled. A receiver registered between onStart and onStop rebuilds the grid on a device-name
 * update action and opens the menu popup on a menu action. Clicking home or browse plans
 * broadcasts a request to populate tabs.
 */
package com.selsavan.activities.subviews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selsavan.R;
import com.selsavan.activities.ActivityUIHelper;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsageMeter;
import com.selsavan.utils.FontHelper;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class UsageByDeviceActivity extends Activity {
	/**
	 * Broadcast action that makes the registered receiver rebuild the device grid through
	 * refreshUI.
	 */
	public static String INTENT_EVENT_NAME_IS_UPDATED = "android.intent.action.update_device_name";
	/**
	 * Holds this activity as a Context; the receiver's constructor also writes it, and onReceive
	 * casts it back to the activity.
	 */
	private Context m_instance = null;
	private Handler m_handler = null;
	private ActivityUIHelper m_activityUIHelper = null;

	private ServiceBroadCastReceiver m_broadcastreceiver = null;

	private List<DeviceItem> deviceList = null;
	private DeviceSOAPV3 deviceSoapRequest = null;
	private DeviceHelper deviceInfoFromMag = null;

	// Font
	private Typeface m_FontOmnesATTRegular = null;
	private Typeface m_FontOmnesATTLight = null;
	private Typeface m_FontOmnesATTMedium = null;

	private String dateSynced;

	ImageView ivDeviceImage;
	ProgressBar pbDataConnect;
	ProgressBar pbMessagesUsed;
	ProgressBar pbMinutesUsed;
	ProgressBar pbMobileShare;
	RelativeLayout rlDataConnect;
	RelativeLayout rlMessaging;
	RelativeLayout rlMobileShare;
	RelativeLayout rlVoiceCalls;
	ToggleButton tbDataSwitch;
	TextView tvDataConnectUsed;
	TextView tvDeviceMobileShareUsed;
	TextView tvDeviceModel;
	TextView tvDeviceName;
	TextView tvDevicePhoneNumber;
	TextView tvMessagesUsed;
	TextView tvMinutesUsed;
	TextView tvMobileShareUsed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intentIt = getIntent();
		// The launching intent chooses the layout resource, which must contain spinnerFamilyPlans
		// and textViewDataUsed, since both are used without null checks.
		int nLayoutId = intentIt.getIntExtra("layout", 0);
		setContentView(nLayoutId);

		m_instance = this;

		m_handler = new Handler();

		m_activityUIHelper = new ActivityUIHelper();
		m_activityUIHelper.onCreate(this);

		deviceInfoFromMag = new DeviceHelper(m_instance);

		m_FontOmnesATTRegular = FontHelper.getFontOmnesATTRegular(m_instance);
		m_FontOmnesATTLight = FontHelper.getFontOmnesATTLight(m_instance);
		m_FontOmnesATTMedium = FontHelper.getFontOmnesATTMedium(m_instance);

		TextView tvHome = (TextView) findViewById(R.id.textViewHome);
		FontHelper.setTextviewFont(tvHome, m_FontOmnesATTRegular);
		if (tvHome != null) {
			tvHome.setOnClickListener(mViewBrowsePlans);
		}

		LinearLayout LinearLayoutBrowsePlans = (LinearLayout) findViewById(R.id.LinearLayoutBrowsePlans);
		if (LinearLayoutBrowsePlans != null) {
			LinearLayoutBrowsePlans.setOnClickListener(mViewBrowsePlans);
		}

		String[] spArrayPlans = { "" };
		// View user plan name
		spArrayPlans[0] = getMobilePlanName();
		Spinner spPlans = (Spinner) findViewById(R.id.spinnerFamilyPlans);
		ArrayAdapter<String> Plansadapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, spArrayPlans);

		spPlans.setAdapter(Plansadapter);

		// Get user plan data summary
		tvPlanGeneralInfo = (TextView) findViewById(R.id.textViewDataUsed);
		FontHelper.setTextviewFont(tvPlanGeneralInfo, m_FontOmnesATTRegular);

		// User exceed plan
		if (deviceInfoFromMag.getSharedAccountInfo().getOverageUnits() > 0.0) {
			tvPlanGeneralInfo.setText(Html.fromHtml("<font color='#ff9e52'>"
					+ getPlanData() + " </font> used"));
		}
		// User within plan (not exceeding)
		else {
			tvPlanGeneralInfo.setText(Html.fromHtml("<font color='#6ebb1f'>"
					+ getPlanData() + " </font> used"));
		}

		// The grid is filled only when at least one device exists.
		if (deviceInfoFromMag.getDeviceCount() > 0) {
			fillDeviceList();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A new receiver is made on each start and unregistered in onStop, so the two calls must
		// stay paired.
		m_broadcastreceiver = new ServiceBroadCastReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(INTENT_EVENT_NAME_IS_UPDATED);
		filter.addAction("com.selsavan.menu_popup");
		registerReceiver(m_broadcastreceiver, filter);

		m_activityUIHelper.onStart();
	}

	@Override
	protected void onStop() {
		this.unregisterReceiver(m_broadcastreceiver);
		m_broadcastreceiver = null;

		m_activityUIHelper.onStop();

		super.onStop();
	}

	@SuppressLint("NewApi")
	public void MenuPopup(Intent intentResult) {
		if (intentResult != null) {
			// A missing "tab" extra yields -1 and is ignored; only tab 0 opens a popup, anchored
			// to the menu icon in the parent activity's layout.
			int nPosition = intentResult.getIntExtra("tab", -1);
			if (nPosition == 0) {
				ImageView imageViewMenuPopup = (ImageView) getParent()
						.findViewById(R.id.imageViewMenu);
				if (imageViewMenuPopup != null) {
					PopupMenu popup = new PopupMenu(this, imageViewMenuPopup);
					m_activityUIHelper.PopulateMenu(m_instance, popup);
					popup.show();
				}
			}
		}
	}

	public String getMobilePlanName() {
		String temp = "";
		try {
			temp = "Mobile Share ";
			SharedAccountItem account = deviceInfoFromMag.getSharedAccountInfo();
			// Allotted units are read as MB, e.g. 10240 gives 10.0 and the name "Mobile Share 10.0
			// GB"; on any exception the partial text is returned.
			Double t1 = Double.valueOf(account.getAllotedUnits() / 1024.0);
			temp = temp + t1;
			temp = temp.concat(" GB");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return temp;
	}

	/**
	 * Written by getPlanData and read by fillDeviceList; used and overage are divided by 100 while
	 * plan size is kept raw.
	 */
	private double totalOverage, totalPlanSize, totalPlanUsed;
	TextView tvPlanGeneralInfo;

	public String getPlanData() {
		SharedAccountItem account = deviceInfoFromMag.getSharedAccountInfo();
		Double t1, t2;

		t1 = account.getUsedUnits();
		t2 = account.getAllotedUnits();

		totalPlanSize = t2.doubleValue();
		totalPlanUsed = account.getUsedUnits() / 100.0;
		totalOverage = account.getOverageUnits() / 100.0;

		long lLastSyncTime = 0;
		MainUsageService usageservice = MainUsageService.getInstance();
		// If the service or its meter is absent, lLastSyncTime stays 0, which
		// getLastSyncTimeToString reports as "as of now".
		if (usageservice != null) {
			if (usageservice.getUsage() != null) {
				UsageMeter usagemeter = usageservice.getUsage();
				lLastSyncTime = usagemeter.GetLastSync();

			}
		}

		dateSynced = getLastSyncTimeToString(lLastSyncTime);

		// saves in MB, but shared data screens accept GB
		if (account.getUnitOfMeasure().equalsIgnoreCase("MB")) {

			// Overage is added in raw MB before conversion, e.g. used 5120 plus overage 512 gives
			// 5632, shown as 5.50.
			if (totalOverage > 0) {
				t1 += account.getOverageUnits();
			}

			t1 = mbToGbConversion(t1);
			t2 = mbToGbConversion(t2);
		}

		// Used keeps two decimals and total none, e.g. 5.0 and 10.0 become "5.00 of 10 GB"; non-MB
		// units are formatted unconverted with the same GB suffix.
		DecimalFormat decim = new DecimalFormat("0.00");
		DecimalFormat decim2 = new DecimalFormat("0");

		String used = decim.format(t1);
		String total = decim2.format(t2);

		String temp = used.concat(" of ").concat(total).concat(" GB");

		return temp;
	}

	public String dateToString(String date) {

		// date passed in "May 05, 2013 06:04:01 PM"
		String string = "January 2, 2010";
		// The parsed values are only printed; the returned text is built from fixed character
		// positions below.
		try {
			SimpleDateFormat parser = new SimpleDateFormat("MMM dd, yyyy KK:mm:ss a", Locale.US);
			Date date1 = parser.parse(date);
			Calendar calendar = GregorianCalendar.getInstance();
			calendar.setTime(date1);
			SimpleDateFormat format = new SimpleDateFormat("MMMM d, yyyy",
					Locale.ENGLISH);
			format.parse(string);
			System.out.println("date unformatted " + date);
			System.out.println("date " + date1);

			System.out.println("hours " + calendar.get(Calendar.HOUR_OF_DAY));

		} catch (ParseException e) {

			e.printStackTrace();
		}

		// Reads fixed character positions, so an input shorter than 18 characters throws
		// StringIndexOutOfBoundsException.
		String newDate = "Usage as of ";

		// For "May 05, 2013 06:04:01 PM" this takes "May 05", then "06:04", then "pm" from index
		// 22, giving "Usage as of May 05 at 06:04 pm " with a trailing space.
		for (int i = 0; i <= 5; i++) {
			newDate += date.charAt(i);
		}
		newDate += " at ";
		for (int i = 13; i <= 17; i++) {
			newDate += date.charAt(i);
		}
		newDate += " ";
		for (int i = 22; i < date.length(); i++) {
			newDate += date.toLowerCase(Locale.US).charAt(i);
		}

		newDate += " ";

		return newDate;
	}

	private String getLastSyncTimeToString(long lLastSyncTime) {
		Date timenow = new Date();
		long lTimenow = timenow.getTime();
		long lduration = lTimenow - lLastSyncTime;
		String formattedDate = "Usage ";

		String LastSyncTimeStr;
		// Syncs within 30 minutes, or no recorded sync, read "as of now"; a sync 45 minutes old
		// uses the date-and-time text, and only ages strictly between one and two days use the
		// yesterday text.
		if ((lduration > 30 * DateUtils.MINUTE_IN_MILLIS)
				&& lLastSyncTime > 0) {

			Date dateLastSyncTime = new Date(lLastSyncTime);
			if (lduration > DateUtils.DAY_IN_MILLIS
					&& lduration < 2 * DateUtils.DAY_IN_MILLIS) {
				// The {1} placeholder in the string resource is replaced by the hour, e.g. "3 PM".
				String strdate = new SimpleDateFormat("h a")
						.format(dateLastSyncTime);
				LastSyncTimeStr = m_instance.getString(
						R.string.asofyesterdayat).replace("{1}", strdate);
			} else {
				String strday = new SimpleDateFormat("MMM d")
						.format(dateLastSyncTime);
				String strtime = new SimpleDateFormat("h a")
						.format(dateLastSyncTime);
				LastSyncTimeStr = m_instance.getString(R.string.asofdatetime)
						.replace("{1}", strday).replace("{2}", strtime);
			}
		} else {
			LastSyncTimeStr = m_instance.getString(R.string.asofnow);
		}

		formattedDate = formattedDate.concat(LastSyncTimeStr);
		return formattedDate;
	}

	/**
	 * Divides by 1024, so 2048 MB becomes 2.0 GB.
	 */
	public double mbToGbConversion(double toBeConverted) {
		return toBeConverted / 1024;
	}

	public void fillDeviceList() {
		int type = 2;

		GridView mainLayout = (GridView) findViewById(R.id.devicesGridView);
		
		// Portrait forces one column and tells the adapter type 1; otherwise the grid keeps its
		// layout's column count and type stays 2.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mainLayout.setNumColumns(1);
			type = 1;
		}

		List<DeviceItem> deviceList = deviceInfoFromMag.getAllDevices();
		// The plan totals and dateSynced are those stored by the last getPlanData call.
		DeviceAdapter adapter = new DeviceAdapter(this.m_instance, deviceList, totalPlanSize, totalPlanUsed, totalOverage, type, dateSynced);
		mainLayout.setAdapter(adapter);
	}

	public class ServiceBroadCastReceiver extends BroadcastReceiver {
		UsageByDeviceActivity m_instane;

		public ServiceBroadCastReceiver(UsageByDeviceActivity instance) {
			// This assigns the enclosing activity's m_instance, not the m_instane field, which is
			// what onReceive casts to call MenuPopup.
			m_instance = instance;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the two actions registered in onStart arrive here; others fall through both
			// checks and do nothing.
			if (intent.getAction().equals(INTENT_EVENT_NAME_IS_UPDATED)) {
				refreshUI();
			}
			else if (intent.getAction().equals("com.selsavan.menu_popup")) {
				((UsageByDeviceActivity) m_instance).MenuPopup(intent);
			}
		}
	}

	public String phoneFormatted(String unformattedNumber) {

		// Expects the formatted number to have a separator at index 3, e.g. "555-123-4567"
		// becomes "(555) 123-4567". Any other shape is returned as formatted.
		String temp = PhoneNumberUtils.formatNumber(unformattedNumber);
		if (temp == null || !temp.matches("\\d{3}\\D.*")) {
			return temp;
		}
		String number = "(";
		for (int i = 0; i < 3; i++) {
			number += temp.charAt(i);
		}
		number += ") ";
		// Starting at index 4 drops the separator that the regex required at index 3.
		for (int i = 4; i < temp.length(); i++) {
			number += temp.charAt(i);
		}

		return number;

	}

	/**
	 * Shared by the home text and the browse-plans layout; it broadcasts a populate-tabs request
	 * with "home" set to 0.
	 */
	private View.OnClickListener mViewBrowsePlans = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent("com.selsavan.populate_tabs");
			intent.putExtra("home", 0);
			m_instance.sendBroadcast(intent);
		}
	};

	/**
	 * Rebuilds only the grid; plan totals and the sync label are not recomputed, and the
	 * device-count check made in onCreate is not repeated.
	 */
	public void refreshUI() {
		fillDeviceList();
	}
}
