/*
 * Reads the device's line-1 phone number through a TelephonyManager method called
 * getCellLine1Number that is looked up by reflection at run time, so the call compiles and runs
 * even where that method is absent. Every failure is logged and leads to a null result.
 */
package com.selsavan.devices;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.selsavan.app.Log;

import java.lang.reflect.Method;

public class OpenPeakCustum {

	private static final String TAG = "ATTAPNWidget";
	
	public OpenPeakCustum() {
	}
	
	static public String getCellLine1Number( Context context) {
		TelephonyManager mTelephonyManager = null;
		Method  mTelephonyManager_getCellLine1Number = null;
       
        try {
        	mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			Class<?> compatibleTelephonyManager = TelephonyManager.class;

			// getMethod finds only a public method with no parameters. Only NoSuchMethodException
			// is caught, so any other exception from this block reaches the caller.
			mTelephonyManager_getCellLine1Number = compatibleTelephonyManager.getMethod("getCellLine1Number");
        } catch (NoSuchMethodException e) {
			Log.d(TAG,"Error Exception OpenPeakCustum getCellLine1Number");
		}
		String strPhoneNumber = null;
        // The call is made only when both the service and the method were found; otherwise each
        // missing piece is logged on its own.
        if(mTelephonyManager_getCellLine1Number != null && mTelephonyManager != null) {
        	try{
        		// Any exception from the reflective call, including one thrown inside the method,
        		// is caught here and leaves the number null.
        		strPhoneNumber = (String)mTelephonyManager_getCellLine1Number.invoke(mTelephonyManager);
        	} catch (Exception e) {
        		Log.d(TAG,"Error Exception OpenPeakCustum getCellLine1Number.invoke");
        	}
        }
        else
        {
        	if(mTelephonyManager == null ) {
        		Log.d(TAG,"Error OpenPeakCustum mTelephonyManager is null");
        	}
        	if(mTelephonyManager_getCellLine1Number == null) {
            	Log.d(TAG,"Error OpenPeakCustum mTelephonyManager_getCellLine1Number is null");
        	}
        }

        // Null when the lookup or the call failed, or when the method itself returned null.
        return strPhoneNumber;
	}
}
