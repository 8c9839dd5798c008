/*
 * Waits for mobile data to become possible, then passes control to a new BothApnsCheck. Every 10
 * seconds the handler checks for Wi-Fi or disabled mobile data and re-arms itself while either
 * holds. Once data is possible, it feeds a synthetic connecting message into message(). A real
 * connection message takes the same path. leave() cancels the pending poll, so no check fires
 * after the state changes.
 */
package com.selsavan.apnservice.apnchecker.states.disconnected;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine;
import com.selsavan.apnservice.apnchecker.states.check.BothApnsCheck;
import com.selsavan.app.Log;
import com.selsavan.utils.NetworkUtils;

/**
 *	The state of the application waiting to mobile data connection regain signal
 */

public class ActivationApnDisconnected extends Handler implements ApnCheckerStateMachine.State {
	private static final String TAG = "ATTAPNWidget";
	/**
	 * Poll interval in milliseconds (10 seconds) between data-possibility checks.
	 */
	private static final long DATA_CONNECTION_POSSIBILITY_CHECK_DELAY = 10*1000;
	
	private final Context context;
	private final ApnCheckerStateMachine machine;

	public ActivationApnDisconnected(Context context, ApnCheckerStateMachine machine) {
		this.context=context;
		this.machine=machine;
	}
	
	@Override
	public void enter() {
		Log.d(TAG, "ActivationApnDisconnected due to no mobile data connection");
		this.sendEmptyMessageDelayed(0, DATA_CONNECTION_POSSIBILITY_CHECK_DELAY);
	}

	@Override
	public void leave() {
		Log.d(TAG, "ActivationApnDisconnected leaving state due mobile data connection possible");
		removeMessages(0);
	}

	@Override
	public void airplaneModeChange(boolean enable) {
		
	}
	
	@Override
	public void screenModeChange(boolean enable) {
		
	}

	@Override
	public void message(int message, String apnName) {
		if (NetworkUtils.isWiFiConnected(context) || !NetworkUtils.isDataEnabled(context)){
			Log.d(TAG,"No data connection possible, so we will stay the same state");
			return;
		}
		ApnCheckerStateMachine.State initial = new BothApnsCheck(context, machine);
		// The received status and APN name go to changeStateTo with the new state, so the event is
		// not lost on the handover.
		machine.changeStateTo(initial, message, apnName);
	}	
	
	@Override
	public void handleMessage(Message msg) {
		// The poll is re-armed only in this branch; once it calls message(), control passes to the
		// new BothApnsCheck state.
		if (NetworkUtils.isWiFiConnected(context) || !NetworkUtils.isDataEnabled(context)){
			this.sendEmptyMessageDelayed(0, DATA_CONNECTION_POSSIBILITY_CHECK_DELAY);
		}else{
			Log.d(TAG,"mobile data connection possible");
			// 1 - connecting
			message(1, "");
		}
	}
}
