/*
 * Answers questions about connectivity and the SIM by reading the telephony, Wi-Fi, connectivity
 * and settings services, and can toggle Wi-Fi, airplane mode and mobile data. Each check is a
 * fresh read on every call; IsConnectivity and isDataEnabled combine several of them. Hidden
 * platform methods for the mobile-data and hotspot state are reached by reflection. When that
 * fails, they fall back to fixed values: true for mobile data and 0 for the hotspot state. Other
 * helpers identify the SIM by ICCID format or operator codes, or open a URL in a browser.
 */
package com.selsavan.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.selsavan.R;
import com.selsavan.app.Log;
import com.selsavan.mobilehotspot.MobileHotspotHelper;
import com.selsavan.root.SelsaVanRootHelper;

import java.lang.reflect.Method;

public class NetworkUtils 
{
	private static final String TAG = "ATTAPNWidget"; 
	public static boolean isSIMCardPresent(Context context)
	{
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// Any state other than ABSENT counts as present, including locked or unknown states.
		return !(tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT);
	}
	
	static public Boolean IsConnectivity(Context context)
	{
		// True only when Wi-Fi is not fully associated, the mobile network is connected and
		// airplane mode is off. For example, Wi-Fi COMPLETED with mobile connected gives false.
		return !NetworkUtils.isWiFiConnected(context) && NetworkUtils.isDataConnection(context) && !NetworkUtils.isAirPlaneMode(context);
	}
	
	/**
	 * True, if WiFi is connected
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWiFiConnected(Context context)
	{
		boolean res = false;
		
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		
		if (wifiManager.isWifiEnabled())
		{
		    WifiInfo info = wifiManager.getConnectionInfo();
			
			if (info != null)
			{
			    SupplicantState wstate = info.getSupplicantState();
				
				// Only the COMPLETED supplicant state counts. Scanning, associating or
				// authenticating states leave the result false.
				if (wstate == SupplicantState.COMPLETED)
				{
					res = true;
				}
			}
		}
		
		return res;
	}

	public static boolean isRoaming(Context context)
	{
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		return tm.isNetworkRoaming();
	}
	public static boolean isAirPlaneMode(Context context)
	{
		// A missing setting reads as 0, which means airplane mode is off.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}
	
	public static void setAirplaneMode(Context context, boolean status)
	{
		try
		{
			// The setting stores 1 or 0, while the broadcast carries the boolean itself under the
			// "state" extra.
			int newStatus = (status ? 1 : 0);

			// Update the current airplane mode mode setting.
			android.provider.Settings.System.putInt
				(context.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, newStatus);

			// Broadcast an intent to inform other application services of the update.
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", status);
			// The setting is written before the broadcast, so receivers that read it see the new
			// value. Any exception from either step is only logged.
			context.sendBroadcast(intent);

			if (status)
			{
				Log.d(TAG, "Airplane ON");
			}
			else
			{
				Log.d(TAG, "Airplane OFF");
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception : " + e.toString());
		}
	}
	
	public static boolean isDataEnabled(Context context)
	{
		boolean result = false;
		
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (cm != null)
		{
			NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			
			if (ni != null)
			{
				boolean roaming = ni.isRoaming();
				boolean dataInRoamingEnabled = false;
				
				try
				{
					// Without a default, getInt throws when the setting is absent. The flag then
					// stays false, so data while roaming is treated as off.
					dataInRoamingEnabled = (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DATA_ROAMING) > 0); 
				}
				catch (Settings.SettingNotFoundException e)
				{
					e.printStackTrace();
				}

				final boolean dataEnabled = isDataMobileEnabled(context);
				// Example: mobile data on, roaming, roaming setting 0, airplane off gives false.
				// The same case without roaming gives true.
				result = (dataEnabled && (!roaming || dataInRoamingEnabled) && !isAirPlaneMode(context));
			}
		}
		
		return result;
	}

	public static boolean isDataMobileEnabled(Context context)
	{
		// The value starts as true, so any reflection failure reports mobile data as enabled.
		boolean dataEnabled = true;

		try
		{
			final Object connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE);   
			final Class<?> connectivityManagerClass = Class.forName(connectivityManager.getClass().getName()); 
			// getDeclaredMethod finds only methods declared on the exact runtime class, not
			// inherited ones. If the lookup fails, the exception is caught below.
			final Method getMobileDataMethod = connectivityManagerClass.getDeclaredMethod("getMobileDataEnabled"); 
			dataEnabled = (Boolean)getMobileDataMethod.invoke(connectivityManager);
		}
		catch (Exception e)
		{
			Log.d(TAG, "Exception isDataMobileEnabled : " + e.toString());
		}

		return dataEnabled;
	}

	public static boolean isDataConnection(Context context)
	{
		boolean result = false;
		Boolean temp = false;
		
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (cm != null)
		{
			NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			
			if (ni != null)
			{
				// This reflects only the mobile network's connected flag; Wi-Fi is not considered.
				temp = ni.isConnected();
				result = temp;
			}
		}
		
		return result;
	}
	
	public  static void DisableWifi(Context context)
	{
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		if (wifiManager.isWifiEnabled()) 
		{
			// The call is made only when the state differs from the target, so calling it again is
			// harmless. EnableWifi follows the same pattern.
			wifiManager.setWifiEnabled(false); 
		} 
	}

	public  static void EnableWifi(Context context) 
	{
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		if (!wifiManager.isWifiEnabled()) 
		{
			wifiManager.setWifiEnabled(true); 
		}
	}

	public static void setMobileDataEnabled(Context context, boolean enabled)
	{
		SelsaVanRootHelper.EnableMobileNetwork(context, enabled);
	}

	public static boolean isMobileNetwork(Context context)
	{
		boolean result = false;
		
		try
		{
			Boolean bEnabled = false; 

			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null)
				return result;

			NetworkInfo.State mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			// CONNECTING counts as well as CONNECTED, so a mobile link still being set up returns
			// true. Any exception, including a missing mobile network entry, leaves the result
			// false.
			if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING)
			{
				bEnabled = true;
			}

			if (bEnabled)
			{
				result = true;
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "Exception isMobileNetwork : " + e.toString());
		}
		
		return result;
	}
	
	public static boolean IsDeviceHasWiFiAnd3G(Context context)
	{
		return true; 
	}

	public static int getMobileHotspotState(Context context)
	{
		int nState = 0;
		
		try
		{
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		
			if (wifiManager != null)
			{
				Method method = wifiManager.getClass().getMethod("getWifiApState");
				if (method != null)
				{
					// getWifiApState is looked up by name at runtime and its Integer result is
					// unboxed. Any failure, such as the method not existing, yields 0.
					nState = ((Integer)method.invoke(wifiManager)).intValue();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			nState = 0;
		}

		return nState;
	}

	public static boolean IsMobileHotSpotRunning(Context context)
	{
		int state = getMobileHotspotState(context);

		// Either of the two enabled codes defined by MobileHotspotHelper counts as running.
		return (state == MobileHotspotHelper.WIFI_AP_STATE_ENABLED) || (state == MobileHotspotHelper.WIFI_AP_STATE2_ENABLED);
	}

	/**
	 * Tablet layouts (sw600dp) set the isSmartphone resource to false.
	 */
	public static boolean isTablet(Context context)
	{
		return !context.getResources().getBoolean(R.bool.isSmartphone);
	}

	/**
	 * The primary (owner) user is user 0; an app's uid is user id * 100000 + app id.
	 */
	public static boolean isAdminUser(Context context)
	{
		// Example: uid 10123 divided by 100000 is 0, so this returns true. Uid 1010123 gives 10,
		// so it returns false.
		return (android.os.Process.myUid() / 100000) == 0;
	}

	/**
	 * An ICCID (ITU-T E.118) is 19 or 20 digits starting with the telecom prefix 89. bLog logs why
	 * it is refused.
	 */
	public static boolean isIccidValid(Context context, boolean bLog)
	{
		String iccid = UsageMeterUtils.getIccid(context);
		// The null check runs first, so matches is never called on null. matches must cover the
		// whole string, so spaces or letters make it fail.
		boolean bValid = (iccid != null) && iccid.matches("89[0-9]{17,18}");

		if (!bValid && bLog)
		{
			Log.d(TAG, "ICCID missing or invalid");
		}
		return bValid;
	}

	/**
	 * SIM operator (MCC*1000+MNC) 313100.
	 */
	public static boolean isFirstNetSimCard(Context context)
	{
		return (UsageMeterUtils.getMcc(context) == 313) && (UsageMeterUtils.getMnc(context) == 100);
	}

	/**
	 * SIM operator (MCC*1000+MNC) 310150.
	 */
	public static boolean isCricketWirelessSimCard(Context context)
	{
		return (UsageMeterUtils.getMcc(context) == 310) && (UsageMeterUtils.getMnc(context) == 150);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context. The timestamp makes the
	 * browser extra differ on each call.
	 */
	public static void OpenBrowser(Context context, String url)
	{
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myIntent.putExtra("com.android.browser.application_id", Long.toString(System.currentTimeMillis()));
		// The one-shot PendingIntent is sent at once. A CanceledException is only printed, and no
		// browser opens.
		PendingIntent pi = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_ONE_SHOT);
		try
		{
			pi.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			e.printStackTrace();
		}
	}
}
