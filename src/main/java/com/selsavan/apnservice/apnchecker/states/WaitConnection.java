/*
 * Waits for a data connection after making sure activation APNs exist, then picks the next state
 * from the connected APN name. It fills in the callbacks of AbstractApnCheckerState. A connection
 * on the activation APN leads to ActivationApnIsActive, a connection on any other APN leads to
 * OperatorApnIsActive, and a timeout leads to BothApnsCheck. If the machine already knows of a
 * connection when the check starts, no waiting happens.
 */
package com.selsavan.apnservice.apnchecker.states;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine;
import com.selsavan.apnservice.apnchecker.states.check.AbstractApnCheckerState;
import com.selsavan.apnservice.apnchecker.states.check.BothApnsCheck;
import com.selsavan.app.Log;
import com.selsavan.utils.APNHelper;

public class WaitConnection extends AbstractApnCheckerState {
	private static final String TAG = "ATTAPNWidget";
	/**
	 * Timeout in milliseconds: 15000 unless the three-argument constructor supplies another value.
	 */
	private long TIMEOUT_DELAY = 15000;
	private final ApnCheckerStateMachine machine;

	public WaitConnection(Context context, ApnCheckerStateMachine machine) {
		super(context, machine);
		this.machine = machine;
	}

	public WaitConnection(Context context, ApnCheckerStateMachine machine,
			long timeout) {
		super(context, machine);
		this.machine = machine;
		this.TIMEOUT_DELAY = timeout;
	}

	@Override
	public void prepareCheck() {
		APNHelper.checkAndAddActivateApns(context);
		Log.d(TAG, "WaitConnection state choosen");
		int dataState = machine.getLastKnowConnectStatus();
		String apnName = machine.getLastKnownApnName();
		// A connected status with a null or empty APN name is not acted on; the state waits for
		// the timeout instead.
		if (dataState == TelephonyManager.DATA_CONNECTED && apnName != null
				&& !apnName.equalsIgnoreCase("")) {
			onConnectionEsablished(apnName);
		} else {
			machine.UIUpdateActivationCheckingStarted();
			setConnectionTimeOut(TIMEOUT_DELAY);
		}
	}

	@Override
	public void leave() {
		super.leave();
		Log.d(TAG, "WaitConnection state leaving");
	}

	@Override
	public void onConnectionEsablished(String apnName) {
		Log.d(TAG, "WaitConnection onConnectionEsablished");
		// The comparison ignores case, so "Phone" and "phone" both count as the activation APN.
		if (APNHelper.getActivationAPNName(context).equalsIgnoreCase(apnName))
			machine.changeStateTo(new ActivationApnIsActive(context, machine));
		else
			machine.changeStateTo(new OperatorApnIsActive(context, machine));
	}

	@Override
	public void onConnectionFailed(String apnName) {
	}

	@Override
	public void onConnectionEsablishedOnBadAPN(String apnName) {
		// A connection on an APN the base class treats as bad is still routed by name, like any
		// other connection.
		onConnectionEsablished(apnName);
	}

	@Override
	public void onTimeOut() {
		machine.changeStateTo(new BothApnsCheck(context, machine));
	}

	@Override
	public void onTimeOutNoMessage() {
	}

	@Override
	protected void onSecondConnectingMessage() {
	}

	@Override
	public boolean isCorrectAPNName(String apnName) {
		return apnName != null;
	}

	@Override
	public void screenModeChange(boolean screenOn) {
		// A screen change reruns the whole check, re-reading the last known connection and arming
		// a new timeout if there is still no usable connection.
		prepareCheck();
	}

}
