package com.selsavan.apnservice.apnchecker.states;

import android.content.Context;

import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine;
import com.selsavan.utils.NetworkUtils;

/**
 * this state is used in case activation is in progress. Found correct APN is
 * NOT an operator APN
 */
public class ActivationStartedState extends ActivationApnIsActive {

	public ActivationStartedState(Context context, ApnCheckerStateMachine machine) {
		super(context, machine);
	}

	@Override
	public void enter() {
		// Overrides the parent's targets. An operator APN now means activation is completed, and
		// losing data goes to the polling no-connection state.
		onOperatorUpState = new ActivationCompletedState(context, machine);
		onDataConnectionNotPossible = new ActivationStartedNoConnection(context, machine);

		// With WiFi already up on entry, this leaves at once, and the started message is shown
		// only on mobile data.
		if (NetworkUtils.isWiFiConnected(context)) {
			machine.changeStateTo(new ActivationStartedNoConnection(context, machine));
		} else {
			machine.UIUpdateActivationStartedMsg();
		}
	}

	@Override
	public void leave() {
	}

}
