/*
 * Checks which APN, the operator one or the activation one, gets a mobile data connection, and
 * picks the next state from it. The base class arms a 30-second no-message timer and calls
 * prepareCheck on entry, then sorts each connection message (0 disconnected, 1 connecting, 2
 * connected) into the callbacks here. Failures are counted per APN until both reach numberOfTries,
 * and a separate connection timeout set in prepareCheck ends the check. The setters must be called
 * before the state is entered, because prepareCheck reads their flags.
 */
package com.selsavan.apnservice.apnchecker.states.check;

import android.content.Context;

import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine;
import com.selsavan.apnservice.apnchecker.states.ActivationApnIsActive;
import com.selsavan.apnservice.apnchecker.states.BothApnsDown;
import com.selsavan.apnservice.apnchecker.states.ClarifyDownState;
import com.selsavan.apnservice.apnchecker.states.NoDataConnectionPossible;
import com.selsavan.apnservice.apnchecker.states.OperatorApnIsActive;
import com.selsavan.apnservice.apnchecker.states.RestartRadioModule;
import com.selsavan.app.Log;
import com.selsavan.utils.APNHelper;
import com.selsavan.utils.NetworkUtils;
import com.selsavan.utils.PreferencesUtils;

public class BothApnsCheck extends AbstractApnCheckerState {
	private static final String TAG = "ATTAPNWidget";
	/**
	 * Failure limit per APN; the time-based constructors pass Integer.MAX_VALUE, so there only the
	 * connection timeout ends the check.
	 */
	private final int numberOfTries;
	private final long timeOfTries;
	private int activationTryCont = 0;
	private int operatorTryCount = 0;
	/**
	 * When true and the machine last saw status 2 (connected), prepareCheck replays that status
	 * instead of starting a new check.
	 */
	private boolean checkInitialConnectivity = true;
	/**
	 * One-shot flag: prepareCheck clears it after switching to RestartRadioModule once.
	 */
	private boolean forceRebootModem = false;
	
	private boolean disableInitialApnsCheck = false;

	private final ApnCheckerStateMachine.State onOperatorUpState;
	private final ApnCheckerStateMachine.State onActivationUpState;
	
	/**
	 * Set only when the connected status came from the replayed last-known status; it makes
	 * onConnectionEsablished skip ClarifyDownState.
	 */
	private boolean initialConnected = false;
	private BothApnsCheck(Context context, ApnCheckerStateMachine machine,
			int numberOfTries, long timeOfTries,
			ApnCheckerStateMachine.State onOperatorUpState,
			ApnCheckerStateMachine.State onActivationUpState) {
		super(context, machine);
		this.timeOfTries = timeOfTries;
		this.numberOfTries = numberOfTries;
		this.onOperatorUpState = onOperatorUpState;
		this.onActivationUpState = onActivationUpState;
	}

	/**
	 * Default: 2 failures per APN, and timeOfTries -1, so the 2-minute default timeout is used.
	 */
	public BothApnsCheck(Context context, ApnCheckerStateMachine machine) {
		this(context, machine, 2, -1,
				new OperatorApnIsActive(context, machine), new ActivationApnIsActive(
						context, machine));
	}
	
	public BothApnsCheck(Context context, ApnCheckerStateMachine machine, int numberOfTries) {
		this(context, machine, numberOfTries, -1,
				new OperatorApnIsActive(context, machine), new ActivationApnIsActive(
						context, machine));
	}
	
	public BothApnsCheck(Context context, ApnCheckerStateMachine machine, long timeOfTries,
			ApnCheckerStateMachine.State onOperatorUpState,
			ApnCheckerStateMachine.State onActivationApnUp){
		this(context, machine, Integer.MAX_VALUE, timeOfTries,
				onOperatorUpState, onActivationApnUp);
	}
	
	public BothApnsCheck(Context context, ApnCheckerStateMachine machine, long timeOfTries){
		this(context, machine, Integer.MAX_VALUE, timeOfTries,
				new OperatorApnIsActive(context, machine),
				new ActivationApnIsActive(context, machine));
	}
	
	public BothApnsCheck(Context context, ApnCheckerStateMachine machine,
			ApnCheckerStateMachine.State onOperatorUpState,
			ApnCheckerStateMachine.State onActivationApnUp) {
		this(context, machine, 2, -1,
				onOperatorUpState, onActivationApnUp);
	}
	
	public void setForceRebootModem(boolean reboot) {
		forceRebootModem = reboot;
	}

	public void setDisableInitialApnsCheck(boolean initcheck) {
		disableInitialApnsCheck = initcheck;
	}

	public void setCheckInitialConnectivity(boolean initcheck) {
		checkInitialConnectivity = initcheck;
	}

	//check if needed to do apns check
	public void prepareCheck() {
		activationTryCont = 0;
		operatorTryCount = 0;

		int dataState = machine.getLastKnowConnectStatus();
		// Example: last status 2 on an operator APN sets initialConnected, and message(2, name)
		// ends in onConnectionEsablished, which moves straight to onOperatorUpState.
		if (checkInitialConnectivity && dataState == 2) {
			String apnName = machine.getLastKnownApnName();
			initialConnected = true;
			message(dataState, apnName);
		} 
		else if (!PreferencesUtils.IsDisabledActivation(context)) {
			// Turned back on so that a later prepareCheck on this instance checks the last-known
			// status again.
			checkInitialConnectivity = true;
			if (forceRebootModem) {
				forceRebootModem = false;
				// This instance is handed to RestartRadioModule, so the next prepareCheck here
				// skips APNHelper.initialApnsCheck once.
				disableInitialApnsCheck = true;
				
				ApnCheckerStateMachine.State restartRilState = new RestartRadioModule(
						context, machine, this, false);
				machine.changeStateTo(restartRilState);
				
			} else {
				machine.UIUpdateActivationCheckingStarted();
				if (disableInitialApnsCheck)
					disableInitialApnsCheck = false;
				else
					APNHelper.initialApnsCheck(context);
				
				// A positive timeOfTries overrides the 2-minute default; zero or -1 falls back to
				// it.
				if (timeOfTries > 0)
					setConnectionTimeOut(timeOfTries);
				else
					setDefaultConnectionTimeOut();
			}
		}
		else{
			// With activation disabled, only the timeout is armed; no APN setup or UI update is
			// done.
			if (timeOfTries > 0)
				setConnectionTimeOut(timeOfTries);
			else
				setDefaultConnectionTimeOut();
		}
		
	}

	@Override
	public void onConnectionFailed(String apnName) {
		APNHelper.checkAndAddActivateApns(context);
		Log.d(TAG, "ConnectionFailed : " + apnName + " APN connection failed");
		Log.d(TAG, "ConnectionFailed operatorTryCount : " + operatorTryCount
				+ "/" + numberOfTries);
		Log.d(TAG, "ConnectionFailed activationTryCont : " + activationTryCont
				+ "/" + numberOfTries);
		// The name is compared case-insensitively with the activation APN; any other non-null name
		// counts as an operator failure.
		if (APNHelper.getActivationAPNName(context).equalsIgnoreCase(apnName))
			activationTryCont++;
		else if (apnName == null)
			machine.changeStateTo(new BothApnsDown(context, machine));
		else
			operatorTryCount++;
		// Both counters must reach the limit: with numberOfTries 2, two activation failures and
		// one operator failure keep the check running.
		if ((operatorTryCount >= numberOfTries)
				&& (activationTryCont >= numberOfTries))
			machine.changeStateTo(new BothApnsDown(context, machine));
		
	}

	@Override
	public void onConnectionEsablished(String apnName) {
		Log.d(TAG, "Initial state: " + apnName + " APN connection established");
		// With activation disabled, every connection is treated as the operator APN.
		if (!PreferencesUtils.IsDisabledActivation(context)){
			if (!APNHelper.getActivationAPNName(context).equalsIgnoreCase(apnName)) { //operator apn
				// A connection seen live goes through ClarifyDownState with this state as
				// fallback; the boolean is false for the operator APN and true for the activation
				// APN.
				if(!initialConnected){
					machine.changeStateTo(new ClarifyDownState(context, machine, this, 
							onOperatorUpState, false));
				} else {
					machine.changeStateTo(onOperatorUpState);
				}
			}
			else 
				if(apnName != null)
				{
					if(!initialConnected){
						machine.changeStateTo(new ClarifyDownState(context, machine, this, 
								onActivationUpState, true));
					} else {
						machine.changeStateTo(onActivationUpState);
					}
				}
		} else
			machine.changeStateTo(onOperatorUpState);
	}

	@Override
	public boolean isCorrectAPNName(String apnName) {
		return apnName != null;
	}

	/**
	 * Runs from the base handler after 30 seconds with no message; it does not re-arm that timer,
	 * only the next message() does.
	 */
	@Override
	public void onTimeOutNoMessage() {
		if (!NetworkUtils.isWiFiConnected(context) && NetworkUtils.isDataEnabled(context)){
			APNHelper.checkAndAddActivateApns(context);
		} else {
			Log.d(TAG, "There is a wifi connection");
			machine.changeStateTo(new NoDataConnectionPossible(context, machine));
		}
	}

	@Override
	public void onConnectionEsablishedOnBadAPN(String apnName) {
		Log.d(TAG, "onConnectionEsablishedOnBadAPN BUG CASE");
	}

	/**
	 * Fired by the handler from setConnectionTimeOut once the check runs past its time limit.
	 */
	@Override
	public void onTimeOut() {
		Log.d(TAG, "APN Check Time out");
		machine.changeStateTo(new BothApnsDown(context, machine));
	}
}
