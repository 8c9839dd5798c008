/*
 * Each broadcast makes this receiver read the current SIM state from TelephonyManager and write
 * debug log lines that describe it. It changes no state and sends nothing. For a ready SIM it also
 * reads the SIM operator numeric system property to report the MCC and MNC. States without a case
 * of their own fall to the default branch and log nothing.
 */
package com.selsavan.apnservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.selsavan.app.Log;
import com.selsavan.reflect.SystemPropertiesReflect;
import com.selsavan.reflect.TelephonyPropertiesReflect;

public class WaitForSimReadyLogs extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (tm.getSimState()) {
        default:
        	break;
        case TelephonyManager.SIM_STATE_UNKNOWN:
        	Log.d("ATTAPNSimState", "SimState state unknown, wait for another message");
        	break;
        case TelephonyManager.SIM_STATE_ABSENT:
        	Log.d("ATTAPNSimState", "there is no SIM card at the Device");
        	Log.d("ATTAPNSimState", "go to no sim card state");
            break;
        case TelephonyManager.SIM_STATE_PIN_REQUIRED:
        case TelephonyManager.SIM_STATE_PUK_REQUIRED:
        	Log.d("ATTAPNSimState", "SimState state require unlock wait for another message");
        	// we have sim card but locked, go to wait
        	Log.d("ATTAPNSimState", "wait for user interaction");
        	break;
        case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
        	Log.d("ATTAPNSimState", "network is locked");
        	Log.d("ATTAPNSimState", "go to NoMobileDataConnection");
        	break;
        case TelephonyManager.SIM_STATE_READY:
        	Log.d("ATTAPNSimState", "SimState ready. See mcc and mnc values");
        	// The property name and value are read through reflection helpers. The empty default
        	// means a missing property and an unset one take the same "no values yet" branch
        	// below.
        	String mccMnc = SystemPropertiesReflect.get(TelephonyPropertiesReflect.PROPERTY_ICC_OPERATOR_NUMERIC(), "");
    		if ("".equals(mccMnc)) {
    			Log.d("ATTAPNSimState", "There is no mcc and mnc values yet");
    		} else {
    			Log.d("ATTAPNSimState", "mcc and mnc values: " + mccMnc);
    			Log.d("ATTAPNSimState", "go to checking APNS");
			}
    		break;
        }
    }
}
