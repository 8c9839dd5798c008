/*
 * Operator-APN state shown once activation has finished. enter resets the usage service's last
 * sync date, when that service exists, before running the parent enter.
 */
package com.selsavan.apnservice.apnchecker.states;

import android.content.Context;

import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.reporting.ReportingManager;

/**
 * system state in case activation is fully completed and activation apn and operator apn works
 */
public class ActivationCompletedState extends OperatorApnIsActive {

	public ActivationCompletedState(Context context, ApnCheckerStateMachine machine) {
		super(context, machine);
	}

	@Override
	protected void displayStatus() {

		// Any nonzero current status shows activation finished and logs a global report entry;
		// zero keeps the parent display.
		if (machine.getCurrentStatus() != 0) {
			machine.UIUpdateActivationFinished();
			ReportingManager.getInstance(context).AddGlobalLog("simota", 1L, true);
		} else {
			super.displayStatus();
		}
	}

	@Override
	public void enter() {
		MainUsageService usageservice = MainUsageService.getInstance();
		if (usageservice != null) {
			usageservice.ResetLastSyncDate();
		}
		super.enter();
	}
}
