package com.selsavan.apnservice.apnchecker.states;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine;
import com.selsavan.apnservice.apnchecker.states.check.BothApnsCheck;
import com.selsavan.app.Log;
import com.selsavan.utils.NetworkUtils;

/**
 * uses if activation is in progress - but internet is not possible using operator APN and SWITCH TO Activation APN is not successfull
 * here we will wait untill mobile data connection is back. Then check will starts
 */
public class ActivationStartedNoConnection extends ActivationApnIsActive {
	private static final long DATA_CONNECTION_POSSIBILITY_CHECK_DELAY = 10000;
	/**
	 * Polls every 10 s. Once WiFi is off and mobile data is enabled, it feeds message 1, which
	 * starts BothApnsCheck. Otherwise it re-arms itself. Only leave() stops it.
	 */
	private Handler wifiStateChangedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!NetworkUtils.isWiFiConnected(context) && NetworkUtils.isDataEnabled(context)) {
				ActivationStartedNoConnection.this.message(1, "");
			} else {
				Log.d(TAG, "There is no mobile data connection possibility");
				sendEmptyMessageDelayed(0, DATA_CONNECTION_POSSIBILITY_CHECK_DELAY);
			}
		}
	};

	public ActivationStartedNoConnection(Context context, ApnCheckerStateMachine machine) {
		super(context, machine);
	}

	@Override
	public void enter() {
		// data connection is not possible
		onDataConnectionNotPossible = this;

		// These are the targets for the BothApnsCheck in message(). Operator APN up means
		// activation completed. Activation APN up goes back to ActivationStartedState.
		onOperatorUpState = new ActivationCompletedState(context, machine);
		onActivationApnUp = new ActivationStartedState(context, machine);

		machine.UIUpdateActivationInProcessWithNoConnection();

		// start loop to check if Wifi is turn off and data connection is
		// possible or not
		wifiStateChangedHandler.sendEmptyMessageDelayed(0, DATA_CONNECTION_POSSIBILITY_CHECK_DELAY);
	}

	@Override
	public void message(int message, String apnName) {
		// Unlike the parent, this stays put and lets the poll loop keep retrying.
		if (NetworkUtils.isWiFiConnected(context) || !NetworkUtils.isDataEnabled(context)) {
			// there is no possibility for data connection
			// stay in the same state
			Log.d(TAG, "Data connection not possible stay the same state");
			return;
		}

		machine.changeStateTo(new BothApnsCheck(context, machine, onOperatorUpState, onActivationApnUp));

	}

	@Override
	public void leave() {
		super.leave();
		// Drops the pending poll so it cannot fire after the machine has moved on.
		wifiStateChangedHandler.removeMessages(0);
	}
}
