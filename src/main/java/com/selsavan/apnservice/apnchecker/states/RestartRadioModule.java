/*
 * Restarts the radio by toggling airplane mode through the root helper, then moves the machine to
 * a given next state. enter() first runs the initial APN check. It skips the restart when the
 * restart is limited to SIMs without a customer number and one is present. Otherwise it turns
 * airplane mode on and schedules a delayed message, and handleMessage then steps through a
 * two-phase sequence driven by currentRebootState. The machine's automatic airplane-mode and
 * SIM-state handling is off during the restart; leave() turns it back on and broadcasts
 * completion.
 */
package com.selsavan.apnservice.apnchecker.states;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine;
import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine.State;
import com.selsavan.app.Log;
import com.selsavan.root.SelsaVanRootHelper;
import com.selsavan.utils.APNHelper;
import com.selsavan.utils.UsageMeterUtils;

public class RestartRadioModule extends Handler implements State {
	private static final String TAG = "ATTAPNWidget";

	private final ApnCheckerStateMachine machine;
	private final Context context;
	private final State newState;
	/**
	 * Phase of the restart, -1 until enter() starts one. handleMessage switches on this field, not
	 * on msg.what, so the message code sent does not pick the phase.
	 */
	private int currentRebootState = -1;
	private final int STOPPING = 0;
	private final int STARTING = 1;
	private boolean rebootOnlyIfSimAsNoNumber;

	public RestartRadioModule(Context context, ApnCheckerStateMachine machine,
			State newState, boolean rebootOnlyIfSimAsNoNumber) {
		this.machine = machine;
		this.context = context;
		this.newState = newState;
		this.rebootOnlyIfSimAsNoNumber = rebootOnlyIfSimAsNoNumber;

	}

	@Override
	public void enter() {
		APNHelper.initialApnsCheck(context);
		// The restart runs when it is unconditional, or when the stored customer number is null or
		// blank after trimming; for example, a number of "   " counts as missing.
		if (!rebootOnlyIfSimAsNoNumber
				|| UsageMeterUtils.getCustomerNumber(context) == null
				|| UsageMeterUtils.getCustomerNumber(context).trim().length() <= 0)
		{
			// Automatic airplane-mode and SIM-state handling stay off for the whole restart and
			// are restored only in leave().
			machine.SetAutoChangeAirplaneMode(false);
			machine.SetAutoChangeSimState(false);
			Log.d(TAG, "Turning on AIRPlane mode");
			setAirplaneMode(context, true);

			currentRebootState = STOPPING;
			// After 3 seconds handleMessage turns airplane mode off, and 10 seconds after that it
			// moves to newState, so a full restart takes about 13 seconds.
			sendEmptyMessageDelayed(STOPPING, 3000);
		} else {
			Log.d(TAG, "the sim card has number \""
					+ UsageMeterUtils.getCustomerNumber(context) + "\"");
			Log.d(TAG, "the Restart ril logic will not be invoked");
			// With a number present, the state passes straight to newState, and leave() still
			// sends both completion broadcasts.
			machine.changeStateTo(newState);
		}
	}

	@Override
	public void leave() {
		machine.SetAutoChangeAirplaneMode(true);
		machine.SetAutoChangeSimState(true);

		// The completion broadcasts go out on every leave(): the radio restarted, the APNs reset in enter().
		Intent intent = new Intent("com.selsavan.statemachine.rebootradio.completed");
		context.sendBroadcast(intent);
		context.sendBroadcast(new Intent("com.selsavan.statemachine.resetapn.completed"));
	}

	@Override
	public void message(int message, String apnName) {
	}

	@Override
	public void airplaneModeChange(boolean isAirplaneModeOn) {
	}

	@Override
	public void screenModeChange(boolean screenOn) {
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (currentRebootState) {
		case STOPPING:
			Log.d(TAG, "Starting radio");
			setAirplaneMode(context, false);
			currentRebootState = STARTING;
			sendEmptyMessageDelayed(STOPPING, 10000);

			break;
		case STARTING:
			machine.changeStateTo(newState);
			break;
		}
	}

	private boolean isAirplaneModeOn(Context context) {
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	private void setAirplaneMode(Context context, boolean status) {
		SelsaVanRootHelper.SetAirPlaneMode(context, status);
	}

}
