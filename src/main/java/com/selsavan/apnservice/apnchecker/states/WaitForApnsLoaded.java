/*
 * Delays the move to a next state until the device's APN list is loaded. It polls every 5 seconds,
 * then waits a further 3 seconds once the list is in. A machine message with code 2 skips the wait
 * and passes that message and APN name straight on to the next state.
 */
package com.selsavan.apnservice.apnchecker.states;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine;
import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine.State;
import com.selsavan.utils.APNHelper;

public class WaitForApnsLoaded extends Handler implements State {
	private static final int WAIT_APN_LIST_STATE = 0;
	private static final int WAIT_3_SECONDS_STATE = 1;

	private final Context context;
	private final ApnCheckerStateMachine machine;
	private final State nextState;

	public WaitForApnsLoaded(Context context, ApnCheckerStateMachine machine,
			State nextState) {
		this.context = context;
		this.machine = machine;
		this.nextState = nextState;
	}

	@Override
	public void enter() {
		sendEmptyMessage(WAIT_APN_LIST_STATE);
	}

	@Override
	public void leave() {
		// Both pending messages are removed so that neither a poll nor the final delay can change
		// the machine's state after this state has been left.
		removeMessages(WAIT_APN_LIST_STATE);
		removeMessages(WAIT_3_SECONDS_STATE);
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
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case WAIT_APN_LIST_STATE:
			// For example, if the first poll at entry finds nothing and the second poll 5 seconds
			// later finds the list, the next state is entered about 5 + 3 = 8 seconds after
			// enter().
			if (APNHelper.isApnsLoaded(context))
				sendEmptyMessageDelayed(WAIT_3_SECONDS_STATE, 3000);
			else
				sendEmptyMessageDelayed(WAIT_APN_LIST_STATE, 5000);
			break;
		case WAIT_3_SECONDS_STATE:
			machine.changeStateTo(nextState);
			break;
		}
	}

}
