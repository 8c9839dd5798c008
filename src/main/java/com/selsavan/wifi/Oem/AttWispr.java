/*
 * Limits SmartClientWispr to a single hotspot SSID, compared case-insensitively after removing the
 * quotes that Android puts around SSIDs. Credentials come from the customer number returned by
 * UsageMeterUtils, trimmed. Both IsValidCredentials and GenerateCredentials refuse when the SIM is
 * absent or the number is empty.
 */
package com.selsavan.wifi.Oem;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selsavan.utils.UsageMeterUtils;
import com.selsavan.wifi.SmartClientWispr;
import com.selsavan.wifi.WisprResponse;

/**
 * WISPr client for the operator's hotspots: the user name is the line number and the password
 * its MD5 hex.
 */
public class AttWispr extends SmartClientWispr
{
	private static final String TAG = "ATTAPNWidget";
	public static final String c_strHotSpotSSID = "selsavanwifi";

	public AttWispr(Context context, WifiManager wifiManager,
			TelephonyManager telephonyManager)
	{
		super(context, wifiManager, telephonyManager);
		// context is the inherited field that GetCustomerNumber reads.
		this.context = context;
	}

	@Override
	public boolean CompatibleHotSpot(WifiInfo HotSpotInfo)
	{
		return HotSpotInfo != null && CompatibleHotSpot(HotSpotInfo.getSSID());
	}

	@Override
	public boolean CompatibleHotSpot(String strBssid)
	{
		// A quoted SSID in any letter case matches once its quotes are removed; null never
		// matches.
		return strBssid != null
				&& c_strHotSpotSSID.equalsIgnoreCase(strBssid.replace("\"", ""));
	}

	@Override
	public boolean IsValidCredentials()
	{
		return m_TelephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT
				&& GetCustomerNumber().length() != 0;
	}

	@Override
	public CredentialsWispr GenerateCredentials(WisprResponse wisprresponse)
	{
		CredentialsWispr credent = new CredentialsWispr();
		credent.strUserName = "";
		// Both fields start empty, so a failed result never carries null credentials.
		credent.strPassword = "";

		String strNumber = GetCustomerNumber();
		if (m_TelephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT
				|| strNumber.length() == 0)
		{
			Log.d(TAG, "AttWispr GenerateCredentials - no SIM number");
			// The error code tells the caller why no credentials were produced; the user name and
			// password stay empty.
			credent.Error = ErrorNoSimCard;
		}
		else
		{
			credent.Error = ErrorSuccess;
			credent.strUserName = strNumber;
			credent.strPassword = getMD5HEX(strNumber);
		}
		return credent;
	}

	private String GetCustomerNumber()
	{
		String strNumber = UsageMeterUtils.getCustomerNumber(context);
		// A null number becomes empty, which both checks treat as missing; surrounding whitespace
		// is removed before the number is used or hashed.
		return (strNumber == null) ? "" : strNumber.trim();
	}
}
