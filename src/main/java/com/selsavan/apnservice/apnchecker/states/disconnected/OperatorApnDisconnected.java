package com.selsavan.apnservice.apnchecker.states.disconnected;

import android.content.Context;

import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine;
import com.selsavan.apnservice.apnchecker.states.ClarifyDownState;
import com.selsavan.apnservice.apnchecker.states.OperatorApnIsActive;
import com.selsavan.apnservice.apnchecker.states.check.BothApnsCheck;
import com.selsavan.app.Log;
import com.selsavan.utils.NetworkUtils;

/**
 *	The state that happens when is known to the application
 *	that there is no operator apn connectivity, and no point of re-checking it.
 *	In this state application will not do any checks, will print message to user stating such, and wait for external event
 */
public class OperatorApnDisconnected implements ApnCheckerStateMachine.State {
	/**
	 * Has no timers; leaves only on a status message that arrives while mobile data is possible.
	 */
	private static final String TAG = "ATTAPNWidget";
	
	private final Context context;
	private final ApnCheckerStateMachine machine;

	public OperatorApnDisconnected(Context context, ApnCheckerStateMachine machine) {
		this.context=context;
		this.machine=machine;
	}
	
	@Override
	public void enter() {
		machine.UIUpdateBothApnsIsDown();
		Log.d(TAG, "OperatorApnDisconnected due to no mobile data connection");
	}

	@Override
	public void leave() {
		Log.d(TAG, "OperatorApnDisconnected leaving state due mobile data connection possible");
	}

	@Override
	public void airplaneModeChange(boolean enable) {
		
	}
	
	@Override
	public void screenModeChange(boolean enable) {
		
	}

	@Override
	public void message(int message, String apnName) {
		// Messages arriving while Wi-Fi is connected or mobile data is disabled are ignored, so
		// the state persists.
		if (NetworkUtils.isWiFiConnected(context) || !NetworkUtils.isDataEnabled(context)){
			Log.d(TAG,"No data connection possible, so we will stay the same state");
			return;
		}
		ApnCheckerStateMachine.State initial = new BothApnsCheck(context, machine);
		ApnCheckerStateMachine.State connectedstate = new OperatorApnIsActive(context, machine);
		// Re-entry goes through ClarifyDownState with a fresh BothApnsCheck, the operator up-state
		// and false, matching the operator path in BothApnsCheck.
		ApnCheckerStateMachine.State clarify = new ClarifyDownState(context, machine,
				initial, 
				connectedstate,
				false);
		
		// The triggering status and APN name are forwarded with the transition.
		machine.changeStateTo(clarify, message, apnName);
	}	
		
}
