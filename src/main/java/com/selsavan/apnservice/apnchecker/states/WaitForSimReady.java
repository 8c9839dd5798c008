/*
 * Holds the machine until the SIM reports ready, then moves to a given next state. enter()
 * registers this receiver for SIM state changes and schedules a first check, and each broadcast
 * schedules another. Every check runs 500 ms later on the handler and reads the SIM state from
 * TelephonyManager. A ready SIM moves on to the next state, a network-locked SIM moves to
 * BothApnsDown, an absent SIM updates the UI, and other states keep waiting. The machine's
 * automatic SIM-state handling is off while this state is current.
 */
package com.selsavan.apnservice.apnchecker.states;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine;
import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine.State;
import com.selsavan.app.Log;
import com.selsavan.reflect.TelephonyIntentsReflect;

public class WaitForSimReady extends BroadcastReceiver
		implements State {

	private static final String TAG = "ATTAPNWidget";

	private final Context context;
	private final ApnCheckerStateMachine machine;
	private final State nextState;
	/**
	 * Set in enter(), so leave() unregisters only a receiver that was registered.
	 */
	private boolean registered = false;
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that constructs this state.
	 */
	private EventCustomHandler mEventHandler = new EventCustomHandler();

	class EventCustomHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			parseSimEvent(context);
		}
	}

	public WaitForSimReady(Context context, ApnCheckerStateMachine machine,
			State nextState) {
		this.context = context;
		this.machine = machine;
		this.nextState = nextState;
	}

	@Override
	public void enter() {
		machine.SetAutoChangeSimState(false);
		IntentFilter filter = new IntentFilter();

		filter.addAction(TelephonyIntentsReflect.ACTION_SIM_STATE_CHANGED());

		registered = true;
		context.registerReceiver(this, filter);

		// check current state

		mEventHandler.sendEmptyMessageDelayed(0, 500);

	}

	@Override
	public void leave() {
		machine.SetAutoChangeSimState(true);
		// Pending checks are removed so that none can change state after leaving.
		mEventHandler.removeMessages(0);
		if (registered)
			context.unregisterReceiver(this);
	}

	@Override
	public void message(int message, String apnName) {
		if (message == 2) {
			machine.changeStateTo(nextState, message, apnName);
		}
	}

	@Override
	public void airplaneModeChange(boolean isAirplaneModeOn) {

	}

	@Override
	public void screenModeChange(boolean screenOn) {

	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Each broadcast only schedules a check; the intent's contents are not read.
		mEventHandler.sendEmptyMessageDelayed(0, 500);
	}

	public void parseSimEvent(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);

		switch (tm.getSimState()) {
		case TelephonyManager.SIM_STATE_ABSENT:
			Log.d(TAG, "there is no SIM card at the Device");
			// The state is kept, so a later SIM state broadcast can still lead to ready.
			machine.UIUpdateNoSimCardPresent();
			
			break;
		case TelephonyManager.SIM_STATE_READY:
			Log.d(TAG, "SimState ready.");
			machine.changeStateTo(nextState);
			break;
		case TelephonyManager.SIM_STATE_UNKNOWN:
			Log.d(TAG, "SimState state unknown,"
					+ " wait for another message");
			break;
		case 4: // TelephonyManager.SIM_STATE_NETWORK_LOCKED
			Log.d(TAG, "network is locked");
			machine.changeStateTo(new BothApnsDown(context, machine));
			break;
		// PIN and PUK states both only log and wait for the next broadcast.
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:

		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			Log.d(TAG, "SimState state require unlock"
					+ " wait for another message");
			break;

		}
	}

}
