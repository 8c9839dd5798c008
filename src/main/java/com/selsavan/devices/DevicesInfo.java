/*
 * Identifies the running handset from Build.MANUFACTURER and Build.MODEL and records a device code
 * and a DeviceFeatures object in static fields that the getters return. init must run before the
 * getters; until then getCurrentDevice returns -1 and getDeviceFeatures returns null.
 * getMarketingDeviceName does not depend on init and reads Build.MODEL on every call.
 */
package com.selsavan.devices;

import android.os.Build;

import com.selsavan.app.Log;

public class DevicesInfo {
	private static final String TAG = "ATTAPNWidget";
	
	public static final int UNKNOWN = 1;
	public static final int HTC = 1;
	public static final int OPEN_PEAK = 2;
	public static final int SAMSUNG_GALAXY_TAB_2 = 3;
	public static final int SONY_CRYSTAL = 4;
	public static final int VIZIO = 5;
	public static final int HUAWEI_MEDIAPAD = 6;
	public static final int PANTECH = 7;
	public static final int SAMSUNG_Expresso = 8;
	public static final int NEXUS_7 = 9;
	public static final int SAMSUNG_KONA = 10;
	public static final int SAMSUNG_SANTOS = 11;
	public static final int ASUS_ME302KL = 12;
	public static final int ASUS_TF300FL = 13;
	public static final int LENOVO = 14;
	public static final int SAMSUNG_CAMERA = 15;
	
	/**
	 * init never assigns UNKNOWN, so a model that matches no branch leaves this at -1, or at
	 * whatever an earlier init call stored.
	 */
	private static int m_CurrentDevice = -1;
	private static DeviceFeatures m_CurrentFeatures;
	
	public static void init(){
		Log.d(TAG,"Device info init...");
        Log.d(TAG, "MANUFACTURER : " + Build.MANUFACTURER);
        Log.d(TAG, "MODEL : " + Build.MODEL);
(DevicesInfo.m_CurrentFeatures) = new DeviceFeatures();        
		// Branches are tested in order and only the first match applies. Some compare the whole
		// model ignoring case, others use case-sensitive contains, so "SAMSUNG-SGH-I467" matches
		// the "SGH-I467" branch and becomes SAMSUNG_KONA.
		if ((Build.MANUFACTURER.equalsIgnoreCase("HTC") && Build.MODEL.equalsIgnoreCase("PG09410"))
				|| (Build.MANUFACTURER.equalsIgnoreCase("HTC") && Build.MODEL.equalsIgnoreCase("HTC PG09410"))) {
			m_CurrentDevice = HTC;
			m_CurrentFeatures.SetLTE(true);
			// Setting false repeats the default; together with the next two calls it states the
			// full reboot policy for this device.
			m_CurrentFeatures.SetRebootModemAfterPlanExperation(false);
			m_CurrentFeatures.SetRebootModemAfterActivation(true);
    		m_CurrentFeatures.SetCheckICCIDForRebootAfterActivation(false);
		} else if (Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I957")) {
			m_CurrentDevice = SAMSUNG_GALAXY_TAB_2;
			m_CurrentFeatures.SetLTE(true);
			m_CurrentFeatures.SetRebootModemAfterPlanExperation(false);
			m_CurrentFeatures.SetRebootModemAfterActivation(true);
    		m_CurrentFeatures.SetCheckICCIDForRebootAfterActivation(false);
    		m_CurrentFeatures.SetDeviceIsSupported(true);
		} else if (Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I497")) {
			m_CurrentDevice = SAMSUNG_Expresso;
			m_CurrentFeatures.SetLTE(true);
			m_CurrentFeatures.SetRebootModemAfterPlanExperation(false);
			m_CurrentFeatures.SetRebootModemAfterActivation(true);
    		m_CurrentFeatures.SetCheckICCIDForRebootAfterActivation(false);
    		m_CurrentFeatures.SetSwitchToActivationApnWhenReceiveCauseCode(true);
    		m_CurrentFeatures.SetDeviceIsSupported(true);
		} else if (Build.MODEL.contains("SGH-I467")) {
			m_CurrentDevice = SAMSUNG_KONA;
			m_CurrentFeatures.SetLTE(true);
			m_CurrentFeatures.SetRebootModemAfterPlanExperation(false);
			m_CurrentFeatures.SetRebootModemAfterActivation(true);
    		m_CurrentFeatures.SetCheckICCIDForRebootAfterActivation(false);
    		m_CurrentFeatures.SetDeviceIsSupported(true);
		} else if (Build.MODEL.contains("SM-T217A")) {
			m_CurrentDevice = SAMSUNG_SANTOS;
			m_CurrentFeatures.SetLTE(true);
			m_CurrentFeatures.SetRebootModemAfterPlanExperation(false);
			m_CurrentFeatures.SetRebootModemAfterActivation(true);
    		m_CurrentFeatures.SetCheckICCIDForRebootAfterActivation(false);
    		m_CurrentFeatures.SetDeviceIsSupported(true);
		} else if (Build.MODEL.contains("EK-GC100")) {
			// Only the supported flag changes, so reboot after activation and the ICCID check keep
			// their default true here.
			m_CurrentDevice = SAMSUNG_CAMERA;
			m_CurrentFeatures.SetDeviceIsSupported(true);
		} else if ((Build.MANUFACTURER.equalsIgnoreCase("cisco") && Build.MODEL.equalsIgnoreCase("cius"))
				|| (Build.MANUFACTURER.equalsIgnoreCase("cisco") && Build.MODEL.equalsIgnoreCase("ciusSP"))
				|| (Build.MANUFACTURER.equalsIgnoreCase("cisco") && Build.MODEL.equalsIgnoreCase("CIUS-7-AT"))
				|| (Build.MANUFACTURER.equalsIgnoreCase("intel") && Build.MODEL.equalsIgnoreCase("ivydale_sp1"))) {
			// These cisco and intel models only allow a null APN type and are not marked as
			// supported.
			m_CurrentDevice = OPEN_PEAK;
			m_CurrentFeatures.SetAllowNullApnType(true);
		} else if (Build.MODEL.equalsIgnoreCase("Sony Tablet P")) {
			// No flags change, so this device keeps every DeviceFeatures default.
			m_CurrentDevice = SONY_CRYSTAL;
		} else if (Build.MODEL.equalsIgnoreCase("VTAB1008")
				|| Build.MANUFACTURER.equalsIgnoreCase("Vizio")) {
			m_CurrentDevice = VIZIO;
			m_CurrentFeatures.SetAllowNullApnType(true);
		} else 
		  if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") 
				  && (Build.MODEL.equalsIgnoreCase("MediaPad") || Build.MODEL.equalsIgnoreCase("Huawei S7-312u"))) {
			  m_CurrentDevice = HUAWEI_MEDIAPAD;
		} else if (Build.MODEL.equalsIgnoreCase("PantechP4100")) {
			m_CurrentDevice = PANTECH;
			m_CurrentFeatures.SetLTE(true);
			m_CurrentFeatures.SetRebootModemAfterPlanExperation(false);
			m_CurrentFeatures.SetRebootModemAfterActivation(true);
    		m_CurrentFeatures.SetCheckICCIDForRebootAfterActivation(false);
    		m_CurrentFeatures.SetDeviceIsSupported(true);
		} else if (Build.MODEL.equalsIgnoreCase("Nexus 7")) {
			m_CurrentDevice = NEXUS_7;
    		m_CurrentFeatures.SetDeviceIsSupported(true);
		} else if (Build.MODEL.contains("ME302KL")) {
			m_CurrentDevice = ASUS_ME302KL;
			m_CurrentFeatures.SetLTE(true);
			m_CurrentFeatures.SetRebootModemAfterPlanExperation(false);
			m_CurrentFeatures.SetRebootModemAfterActivation(true);
    		m_CurrentFeatures.SetCheckICCIDForRebootAfterActivation(false);
    		m_CurrentFeatures.SetDeviceIsSupported(true);
		} else if (Build.MODEL.contains("TF300FL")) {
			m_CurrentDevice = ASUS_TF300FL;
			m_CurrentFeatures.SetLTE(true);
			m_CurrentFeatures.SetRebootModemAfterPlanExperation(false);
			m_CurrentFeatures.SetRebootModemAfterActivation(true);
    		m_CurrentFeatures.SetCheckICCIDForRebootAfterActivation(false);
    		m_CurrentFeatures.SetDeviceIsSupported(true);
		} else if (Build.MODEL.contains("Lenovo")) {
			m_CurrentDevice = LENOVO;
    		m_CurrentFeatures.SetDeviceIsSupported(true);
		}
	}

	public static int getCurrentDevice() {
		return m_CurrentDevice;
	}
	
		
	/**
	 * Returns the shared instance, so changes a caller makes through its setters are seen by every
	 * other caller.
	 */
	public static DeviceFeatures getDeviceFeatures(){
		return m_CurrentFeatures;
	}
	
	/**
	 * Maps known model substrings to a short display name, checking them in order so the first
	 * match wins. Any other model longer than 14 characters is cut to its first 12 characters plus
	 * "...", so a 16-character model becomes 15 characters; models of 14 characters or fewer are
	 * returned unchanged.
	 */
	public static String getMarketingDeviceName() {
		String strDeviceName = Build.MODEL;
		if(strDeviceName.indexOf("Pantech Element") != -1 || strDeviceName.indexOf("PantechP4100") != -1) {
			strDeviceName = "Element";
		}
		else if(strDeviceName.indexOf("Samsung Galaxy Tab") != -1 || strDeviceName.indexOf("Samsung Galaxy Tablet 10.1") != -1 ||
				strDeviceName.indexOf("SAMSUNG-SGH-I957") != -1 || strDeviceName.indexOf("SAMSUNG-SGH-I497") != -1 || strDeviceName.indexOf("SM-T217A") != -1) {
			strDeviceName = "Galaxy Tab";
		}
		else if(strDeviceName.indexOf("TF300TL") != -1 || strDeviceName.indexOf("TF300FL") != -1 ) {
			strDeviceName = "Transformer Pad";
		}
		else if(strDeviceName.indexOf("Lenovo") != -1) {
			strDeviceName = "IdeaTab";
		}
		else if(strDeviceName.indexOf("Nexus 7") != -1) {
				strDeviceName = "Nexus 7";
		} else
		if (strDeviceName.indexOf("SGH-I467") != -1)
			strDeviceName = "Galaxy Note";
		else
		if (strDeviceName.indexOf("EK-GC100") != -1)
			strDeviceName = "Galaxy Camera";
		else
		if (strDeviceName.indexOf("ME302KL") != -1)
			strDeviceName = "MeMO Pad FHD 10";		
		else
		  if (strDeviceName.length()>14)
			  strDeviceName = strDeviceName.substring(0, 12) + "...";
		return strDeviceName;
	}
}
