/*
 * Marks the operator APN as the live mobile connection: entering starts reporting and usage sync
 * and refreshes the UI, and leaving stops reporting, so reporting runs only while this state is
 * current. Machine messages with code 0 or 1 mean the connection dropped. The state then either
 * settles on OperatorApnDisconnected or hands off to ClarifyDownState, which is given a
 * BothApnsCheck and a fresh OperatorApnIsActive to choose between.
 */
package com.selsavan.apnservice.apnchecker.states;

import android.content.Context;
import android.net.TrafficStats;

import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine;
import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine.State;
import com.selsavan.apnservice.apnchecker.states.check.BothApnsCheck;
import com.selsavan.apnservice.apnchecker.states.disconnected.OperatorApnDisconnected;
import com.selsavan.app.Log;
import com.selsavan.devices.DevicesInfo;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.reporting.ReportingManager;
import com.selsavan.utils.NetworkUtils;

public class OperatorApnIsActive implements State {

	private static final String TAG = "ATTAPNWidget";
	protected final Context context;
	protected final ApnCheckerStateMachine machine;

	public OperatorApnIsActive(Context context, ApnCheckerStateMachine machine) {
		this.context = context;
		this.machine = machine;
	}

	@Override
	public void enter() {
		Log.d(TAG,
				"Operator Apn is active. State machine changed it's state to OperatorApnIsActive");
		Log.d(TAG, "traffic usage for operation APN is : received :"
				+ TrafficStats.getMobileRxBytes() + "sent :"
				+ TrafficStats.getMobileTxBytes());

		ReportingManager.getInstance(context).Start();
		// An exception from starting the sync is discarded, so displayStatus still runs and entry
		// always reaches the UI update.
		try {
			MainUsageService.getInstance().StartSynchroIfNotSync();
		} catch (Exception e) {
		}

		displayStatus();
	}

	/**
	 * Protected, so a subclass can show a different status while keeping the same enter and leave
	 * behaviour.
	 */
	protected void displayStatus() {
		machine.UIUpdateOperationApnIsActive();
	}

	@Override
	public void leave() {
		ReportingManager.getInstance(context).Stop();
	}

	@Override
	public void airplaneModeChange(boolean isAirplaneModeOn) {

	}

	@Override
	public void screenModeChange(boolean screenOn) {

	}

	private void clarifyDisconnected() {
		// Wi-Fi or disabled mobile data already accounts for the drop, so no APN check is started
		// in that case.
		if (NetworkUtils.isWiFiConnected(context)
				|| !NetworkUtils.isDataEnabled(context)) {
			machine.changeStateTo(new OperatorApnDisconnected(context, machine));
		} else {
			BothApnsCheck checkApns = new BothApnsCheck(context, machine);

			// When the device feature flag asks for a modem reboot after plan expiry, the check is
			// built with a forced reboot.
			if (DevicesInfo.getDeviceFeatures()
					.GetRebootModemAfterPlanExperation()) {
				checkApns.setForceRebootModem(true);
			}

			OperatorApnIsActive newoperatorActive = new OperatorApnIsActive(
					context, machine);

			machine.changeStateTo(new ClarifyDownState(context, machine,
					checkApns, newoperatorActive, false));
		}
	}

	@Override
	public void message(int message, String apnName) {
		// Only codes 0 and 1 trigger a re-evaluation; every other code is ignored while the
		// operator APN is active.
		switch (message) {
		case 0:
		case 1:
			Log.d(TAG,
					"Operator Apn is down. Wait for recconection and if it will fail go to check both apns again");
			clarifyDisconnected();
			break;
		default:
			break;
		}
	}

}
