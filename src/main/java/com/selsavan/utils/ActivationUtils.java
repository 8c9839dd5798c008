package com.selsavan.utils;

import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.telephony.TelephonyManager;

import com.selsavan.activities.ActivityWebview;
import com.selsavan.app.Log;

/**
 * Static launch helpers for the activation and account pages. Every launch sets
 * FLAG_ACTIVITY_NEW_TASK because callers may pass a context that is not an Activity.
 */
public class ActivationUtils 
{
	private static final String TAG = "ATTAPNWidget"; 
	
	private static final boolean ENABLE_WEBVIEW = true;
	private static final String SHOW_MYACCOUNT_FORMAT_STRING = "https://sessions.carrier.example/sbd/unauth/ShowLogin"; 

	private static final String SHOW_MYACCOUNT_POSTPAID_FORMAT_STRING = "https://www.carrier.example/olam"; 
	
	private static final String SHOW_MYACCOUNT_POSTPAID_BUSINESS_FORMAT_STRING = "https://www.carrier.example/premier"; 	
	
	
	/**
	 * Use this class to access your data members such as 
	 * bUseWebUI which determines if you want to use legacy (browser) UI or
	 * newer (WebView) UI 
	 *
	 */
	public static class ActivationConfigFile
	{
		public boolean bUseWebUI;
		public String wanUserAgentString;
		
		public ActivationConfigFile()
		{
			bUseWebUI = true; 
			wanUserAgentString = "";
		}
	};

	/** Returns the ActivationConfigFile object
	 *  read @see ActivationConfigFile to 
	 *  get the parameters 
	 * @return ActivationConfigFile
	 */
	public static ActivationConfigFile GetConfigFromFile()
	{
		ActivationConfigFile obj = new ActivationConfigFile(); 
		try 
		{
			// As written, bUseWebUI always ends up true, so ShowAddDataBrowserinWebUI always opens
			// the WebView activity.
			obj.bUseWebUI = true; 
		} catch (Exception e) 
		{ e.printStackTrace(); }
		return obj;
	}
	
	
	/**
	 * The plan the user activates for; its value is stored and passed as an int.
	 */
	public enum ActivationPlan
	{
		None(0), EAPPostpaidPlan(1), GoPhonePrepaidPlan(2);

		private final int m_value;

		ActivationPlan(int value)
		{
			m_value = value;
		}

		public int getValue()
		{
			return m_value;
		}

		public static ActivationPlan intToEnum(int value)
		{
			for (ActivationPlan plan : values())
			{
				if (plan.m_value == value)
					return plan;
			}
			return None;
		}
	}

	public static String buildActivationURL(Context context) 
	{
		return buildActivationURL(context, ActivationPlan.None);
	}

	public static String buildActivationURL(Context context, ActivationPlan plan) 
	{
		// The pattern is filled by position: %1$s takes the ICCID, %2$s the IMEI and %3$s the
		// version, %5$s the plan value. A pattern without one of these slots leaves that value out.
		String strSBPUrl = 
			com.selsavan.utils.PreferencesUtils.getSBPUrl(context,
				"https://sessions.carrier.example/sbd/unauth/InitiateSBD.action?ICCID=%1$s&IMEI=%2$s&version=%3$s");

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// Either identifier can be null, for example with no SIM. %s then writes the text "null"
		// into the URL.
		String imei = telephonyManager.getDeviceId();
		String iccId = telephonyManager.getSimSerialNumber();
		String version = "2.2";

		// String.format ignores surplus arguments, so the timestamp appears only if the pattern
		// has a %4$ slot.
		String sUri = String.format(strSBPUrl, 
				iccId, 
				imei,
				version,
				System.currentTimeMillis(),
				plan.getValue()
				);

		Uri webpage = Uri.parse(sUri);

		Log.d(TAG, "URI to activate = "+ webpage); 

		return sUri;
	}
	
	public static void ShowAddDataBrowser(Context context)
	{
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(buildActivationURL(context)));
		
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// A new application id on each launch keeps the browser from reusing a window opened
		// earlier under the same id.
		myIntent.putExtra(Browser.EXTRA_APPLICATION_ID, Long.toString(System.currentTimeMillis()));
		PendingIntent pi = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_ONE_SHOT);
		
		// A cancelled PendingIntent is only logged, and the page then does not open.
		try {
			pi.send();
		} catch (CanceledException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * ShowAddDataBrowserinWebUI
	 *	
	 * bUseWebUI of the configuration controls the activation page 
	 * (a) if it is true then WebView is embedded in the Activity 
	 * (b) if it is false then it displays the normal activation page in the browser.
	 * 
	 * @param context
	 */
	public static void ShowAddDataBrowserinWebUI(Context context)
	{
		ShowAddDataBrowserinWebUI(context, PreferencesUtils.getActivationPlan(context));
	}

	/** As above, for the given plan; the web view gets the plan only when one is chosen. */
	public static void ShowAddDataBrowserinWebUI(Context context, ActivationPlan plan)
	{
		{
			ActivationConfigFile afigfile = GetConfigFromFile();
			if (afigfile.bUseWebUI)
			{
				// The application context has no task of its own, which is why NEW_TASK is set
				// before starting.
				Context contextapp = context.getApplicationContext();
				Intent myIntent = new Intent(contextapp, ActivityWebview.class);
				try {
					myIntent.putExtra("url", new EncryptDecrypt().encrypt(buildActivationURL(context, plan)));
				} catch (Exception e) {
					Log.e(TAG, "Could not build the activation url");
				}
				if (plan != ActivationPlan.None)
					myIntent.putExtra("plan", plan);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				contextapp.startActivity(myIntent);
			}
			else
			{
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(buildActivationURL(context)));
				
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				myIntent.putExtra(Browser.EXTRA_APPLICATION_ID, Long.toString(System.currentTimeMillis()));
				PendingIntent pi = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_ONE_SHOT);
				
				try {
					pi.send();
				} catch (CanceledException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void ShowMyAccountBrowser(Context context)
	{
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SHOW_MYACCOUNT_FORMAT_STRING));
		
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myIntent.putExtra(Browser.EXTRA_APPLICATION_ID, Long.toString(System.currentTimeMillis()));
		PendingIntent pi = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_ONE_SHOT);
		
		try {
			pi.send();
		} catch (CanceledException e) {
			e.printStackTrace();
		}
	}
	
	public static void ShowMyAccountPostPaidBrowser(Context context)
	{
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SHOW_MYACCOUNT_POSTPAID_FORMAT_STRING));
		
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myIntent.putExtra(Browser.EXTRA_APPLICATION_ID, Long.toString(System.currentTimeMillis()));
		PendingIntent pi = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_ONE_SHOT);
		
		try {
			pi.send();
		} catch (CanceledException e) {
			e.printStackTrace();
		}
		
	}
	
	public static void ShowMyAccountPostPaidBusinessBrowser(Context context)
	{
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SHOW_MYACCOUNT_POSTPAID_BUSINESS_FORMAT_STRING));
		
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myIntent.putExtra(Browser.EXTRA_APPLICATION_ID, Long.toString(System.currentTimeMillis()));
		PendingIntent pi = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_ONE_SHOT);
		
		try {
			pi.send();
		} catch (CanceledException e) {
			e.printStackTrace();
		}
		
	}
}
