/*
 * BothApnsCheck variant used after both APNs failed. It builds the check with a five-minute retry
 * delay, skips the initial APN check and shows that activation status could not be obtained. Both
 * timeout callbacks do nothing.
 */
package com.selsavan.apnservice.apnchecker.states;

import android.content.Context;

import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine;
import com.selsavan.apnservice.apnchecker.states.check.BothApnsCheck;
import com.selsavan.app.Log;

/**
 * SYSTEM STATE in case both APN was DOWN.
 * Wait for some message change apn and RETRY checking
 */
public class BothApnsDown extends BothApnsCheck {
	private static final String TAG = "ATTAPNWidget";
	private static final long RETRY_DELAY = 1000 * 60 * 5;

	public BothApnsDown(Context context, ApnCheckerStateMachine machine) {	
		super(context, machine, RETRY_DELAY);
	}

	@Override
	public void prepareCheck() {		
		
		// Set before the parent prepareCheck runs so the parent sees it.
		super.setDisableInitialApnsCheck(true);
		super.prepareCheck();
		
		Log.d(TAG, "Both apns was down, change apn to the operator and wait for some message");
		machine.UIUpdateCouldNotGetActivationStatus();
	}

	@Override
	public void onTimeOut() {
	}

	@Override
	public void onTimeOutNoMessage() {
	}
}
