/*
 * State used while the activation APN carries the data connection. enter refreshes the UI, clears
 * usage statistics and posts an activation-required notification. message leaves for the no-data
 * state when mobile data is unusable; on codes 0 and 1 it goes through ClarifyDownState, which
 * either returns to this instance or moves on to a fresh BothApnsCheck. Subclasses replace the
 * protected successor fields in enter.
 */
package com.selsavan.apnservice.apnchecker.states;

import android.content.Context;

import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine;
import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine.State;
import com.selsavan.apnservice.apnchecker.states.check.BothApnsCheck;
import com.selsavan.apnservice.apnchecker.states.disconnected.ActivationApnDisconnected;
import com.selsavan.app.Log;
import com.selsavan.devices.DevicesInfo;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.utils.NetworkUtils;
import com.selsavan.utils.NotificationUtils;

public class ActivationApnIsActive implements State {
	protected static final String TAG = "ATTAPNWidget";
	protected final ApnCheckerStateMachine machine;
	protected State onOperatorUpState = null;
	protected final Context context;
	protected State onDataConnectionNotPossible = null;	
	protected State onActivationApnUp = null;
	private static final long RETRY_TIME = 600000;

	public ActivationApnIsActive(Context context, ApnCheckerStateMachine machine) {
		this.context = context;
		this.machine = machine;
		onOperatorUpState = new OperatorApnIsActive(context, machine);
		onDataConnectionNotPossible = new ActivationApnDisconnected(context, machine);		
		// Reconnecting returns to this same instance, keeping whatever successors a subclass set.
		onActivationApnUp = this;
	}

	@Override
	public void enter() {
		// display activation up messages
		machine.UIUpdateActivationApnIsActive();
		Log.d(TAG, "ActivationApnIsActive state choosen");
		try {
			// Any exception is swallowed, so if the first clear throws the second is skipped, but
			// the notification still posts.
			MainUsageService.getInstance().getUsage().clearStatistics();
			MainUsageService.getInstance().getUsage().clearServerStatistics();
		} catch(Exception e) {
			;
		}
		NotificationUtils.notifyActivationRequired(context);
	}

	@Override
	public void leave() {
	}

	@Override
	public void message(int message, String apnName) {
		// Tested before the switch, so any message code leaves this state while WiFi is connected
		// or data is off.
		if (NetworkUtils.isWiFiConnected(context) || !NetworkUtils.isDataEnabled(context) ) {
			// there is no possibility for data connection
			// move to appropriated state and leave from here
			machine.changeStateTo(onDataConnectionNotPossible);
			return;
		}

		switch (message) {
		case 0:
		case 1:
			State onActivationApnDown = new BothApnsCheck(context, machine, RETRY_TIME, onOperatorUpState, onActivationApnUp);
			
			if(DevicesInfo.getDeviceFeatures().GetRebootModemAfterActivation())
			{
				boolean CheckICCIDForReboot = DevicesInfo.getDeviceFeatures().GetCheckICCIDForRebootAfterActivation();
					
				((BothApnsCheck)onActivationApnDown).setDisableInitialApnsCheck(true);
				onActivationApnDown = new RestartRadioModule(context, machine, (BothApnsCheck) onActivationApnDown, CheckICCIDForReboot);
			}
			
			// check before we accept that this connection totally gone : probably it is recovering
			ClarifyDownState clarifyDisconnect = new ClarifyDownState(context, machine, onActivationApnDown, onActivationApnUp, true);
			machine.changeStateTo(clarifyDisconnect);
			break;
		default:
			break;
		}
	}

	@Override
	public void airplaneModeChange(boolean apOn) {
	}

	@Override
	public void screenModeChange(boolean screenOn) {		
	}
}
