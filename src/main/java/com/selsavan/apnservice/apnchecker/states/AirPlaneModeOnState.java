/*
 * State held while airplane mode is on. Entering shows the airplane UI and leaving shows the
 * activation checking UI. Once airplane mode is off, it waits for the SIM and then waits for a
 * connection.
 */
package com.selsavan.apnservice.apnchecker.states;

import android.content.Context;

import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine;
import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine.State;
import com.selsavan.app.Log;
import com.selsavan.utils.NetworkUtils;

public class AirPlaneModeOnState implements State {
	private final ApnCheckerStateMachine machine;
	private final Context context;

	public AirPlaneModeOnState(Context context, ApnCheckerStateMachine machine) {
		this.context = context;
		this.machine = machine;
	}

	@Override
	public void enter() {
		machine.UIUpdateAirplaneModeOn();		
	}

	@Override
	public void leave() {
		machine.UIUpdateActivationApnCheckin();
	}

	@Override
	public void message(int message, String apnName) {
		Log.d("ATTAPNWidget", "AIRPLANE APN message");
		// Any connection message re-reads airplane mode and is handled as a mode change.
		airplaneModeChange( NetworkUtils.isAirPlaneMode(context));
	}

	@Override
	public void airplaneModeChange(boolean apOn) {
		if (!apOn) {

			Log.d("ATTAPNWidget", "AIRPLANE in OFF");			
			// WaitForSimReady receives WaitConnection as the state to move to next.
			State bothcheck = new WaitConnection(context, machine);
			machine.changeStateTo(new WaitForSimReady(context, machine, bothcheck));

		} else {
			Log.d("ATTAPNWidget", "AIRPLANE mode is still on");									
		}
	}

	@Override
	public void screenModeChange(boolean screenOn) {		
	}
}
