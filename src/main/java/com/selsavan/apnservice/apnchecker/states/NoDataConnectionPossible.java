/*
 * State, and its own Handler, for when mobile data cannot be used. enter shows the both-APNs-down
 * UI. On non-smartphone builds with WiFi connected and a final status of -1, it also starts a
 * thread that queries the SIM through SimAPIHelper, stores the SIM state and time in preferences,
 * updates the UI and starts usage sync. While the screen is on, handler message 0 polls every
 * minute, and once WiFi is off and data is enabled, message moves to WaitConnection. leave sets
 * the abort flag and cancels the poll.
 */
package com.selsavan.apnservice.apnchecker.states;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.selsavan.R;
import com.selsavan.apnservice.IApnService;
import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine;
import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine.State;
import com.selsavan.app.Log;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.usagemeter.SimAPIHelper;
import com.selsavan.utils.APNServiceHelper;
import com.selsavan.utils.NetworkUtils;
import com.selsavan.utils.PreferencesUtils;

/**
 * this state will be used in case it is not possible to have data connection
 * <p>
 * Check consider that if data connection is not possible that means, that it is not possible to reach
 * about which operator we have current contract as well
 */
public class NoDataConnectionPossible extends Handler implements State {
	private final ApnCheckerStateMachine machine;
	private final Context context;
	private static final String TAG = "ATTAPNWidget";
	private static final long DATA_CONNECTION_POSSIBILITY_CHECK_DELAY = 60 * 1000l;
	/**
	 * Starts true, but the minute poll is armed only by screenModeChange(true), not by enter.
	 */
	private boolean screenmode = true;
	private SimAPIHelper mSimHelper = null;
	private Thread m_Thread = null;
	/**
	 * Written by leave and read by the SIM thread, hence volatile.
	 */
	private volatile boolean m_bAbortThread = false;

	public NoDataConnectionPossible(Context context, ApnCheckerStateMachine machine) {
		this.machine = machine;
		this.context = context;
		mSimHelper = new SimAPIHelper();
	}

	public void enter() {
		Log.d(TAG, "NoDataConnectionPossible, change apn to the operator and wait for some message");
		machine.UIUpdateBothApnsIsDown();

		boolean isSmartphone = context.getResources().getBoolean(R.bool.isSmartphone);
		int finalStatus = machine.getFinalStatus();
		Log.d(TAG, "finalStatus=" + finalStatus);
		if (!isSmartphone && NetworkUtils.isWiFiConnected(context) && finalStatus == -1) {
			m_Thread = new Thread() {
				public void run() {
					int retryMagCounter = 0;
					// Doubles as the loop's exit flag: true ends the loop after this round.
					boolean bSimState;
					do {
						Log.d(TAG, "NoDataConnectionPossible: checking SIM state...");
						bSimState = mSimHelper.GetSimState(context);
						if (bSimState) {
							String SubscriberNumber = mSimHelper.getSubscriberNumber();
							String SubscriberStatus = mSimHelper.getSubscriberStatus();
							boolean bSessionActive = mSimHelper.getActiveSession();

							// With an inactive session the SIM is stored as not activated. The
							// activation UI is skipped when the service reports status 5, yet the
							// loop still ends because bSimState is true.
							if (!bSessionActive) {
								PreferencesUtils.setLastSimStateDateTime(context, System.currentTimeMillis());
								PreferencesUtils.setLastSimState(context, PreferencesUtils.SIM_IS_DISACTIVATED);
								int APNStatus = getAPNStatus();
								if (APNStatus != 5) {
									machine.UIUpdateActivationApnIsActive();
								}
							} else {
								PreferencesUtils.setLastSimStateDateTime(context, System.currentTimeMillis());
								PreferencesUtils.setLastSimState(context, PreferencesUtils.SIM_IS_ACTIVATED);
								machine.UIUpdateOperationApnIsActive();

								try {
									MainUsageService.getInstance().StartSynchroIfNotSync();
								} catch (Exception e) {
									;
								}
							}
							Log.d(TAG, "NoDataConnectionPossible:GetSimState(): Subscriber Number = " + SubscriberNumber);
							Log.d(TAG, "NoDataConnectionPossible:GetSimState(): Subscriber Status = " + SubscriberStatus);
							Log.d(TAG, "NoDataConnectionPossible:GetSimState(): Active session = " + String.valueOf(bSessionActive));
						} else {
							Log.d(TAG, "NoDataConnectionPossible: trying with GetNSMState...");
							bSimState = mSimHelper.GetNSMState(context);
							if (bSimState) {
								String simStatus = mSimHelper.getSimStatus();
								String simStatusCode = mSimHelper.getSimStatusReturnCode();

								Log.d(TAG, "GetNSMState(): Sim Status \t\t \t  = " + simStatus);
								Log.d(TAG, "GetNSMState(): Sim Status Return Code = " + simStatusCode);

								// Status A is stored as not activated; with APN status 5 it
								// becomes a failed round so the loop retries.
								if (simStatus.equalsIgnoreCase("A")) {
									PreferencesUtils.setLastSimStateDateTime(context, System.currentTimeMillis());
									PreferencesUtils.setLastSimState(context, PreferencesUtils.SIM_IS_DISACTIVATED);
									int APNStatus = getAPNStatus();
									if (APNStatus != 5) {
										machine.UIUpdateActivationApnIsActive();
									} else {
										bSimState = false;// false for thread, to
										// continue retry
									}
								} else if (simStatus.equalsIgnoreCase("U")) {
									// Status U is stored as activated and starts a full synchro
									// rather than StartSynchroIfNotSync.
									PreferencesUtils.setLastSimStateDateTime(context, System.currentTimeMillis());
									PreferencesUtils.setLastSimState(context, PreferencesUtils.SIM_IS_ACTIVATED);
									machine.UIUpdateOperationApnIsActive();

									try {
										MainUsageService.getInstance().startSynchro();
									} catch (Exception e) {
										;
									}
								} else {
									bSimState = false;// false for thread, to
									// continue retry
								}
							}

							// Three failed rounds end the loop: the counter goes 1, 2, 3 and the
							// while test stops at 3. Each failed round first sleeps a minute
							// unless abort is set.
							if (!bSimState) {
								PreferencesUtils.setLastSimStateDateTime(context, System.currentTimeMillis());
								PreferencesUtils.setLastSimState(context, PreferencesUtils.SIM_IS_DISACTIVATED);

								retryMagCounter++;

								Log.d(TAG, "NoDataConnectionPossible:GetSimState() & GetNSMState() has failed. Retry " + String.valueOf(retryMagCounter));
								if (!m_bAbortThread) {
									try {
										Thread.sleep(1000 * 60);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
					} while (!bSimState && retryMagCounter < 3 && !m_bAbortThread);
				}
			};
			m_Thread.start();
		}
	}

	public void leave() {
		if (m_Thread != null && m_Thread.isAlive()) {
			// Only the flag is set. The thread checks it before sleeping and in the loop test, so
			// a SIM query already running finishes and may still update the UI.
			m_bAbortThread = true;
		}
		// Cancels the pending minute poll.
		removeMessages(0);
	}

	public void message(int message, String apnName) {
		if (NetworkUtils.isWiFiConnected(context) || !NetworkUtils.isDataEnabled(context) ) {
			// there is no possibility for data connection
			// stay in same state and do nothing
			Log.d(TAG, "There is a wifi connection");
			return;
		}
		Log.d(TAG, "NoDataConnection : message \"" + message + "\" was received. Go to initial state");
		machine.UIUpdateActivationCheckingStarted();
		// Each message arriving while data is usable starts over from a new WaitConnection.
		machine.changeStateTo(new WaitConnection(context, machine));
	}

	public void airplaneModeChange(boolean apOn) {
	}

	@Override
	public void screenModeChange(boolean screenOn) {
		screenmode = screenOn;
		// Removing first keeps at most one poll pending. Screen off cancels it, and the poll stays
		// stopped until the screen turns on again.
		if (screenmode) {
			removeMessages(0);
			sendEmptyMessageDelayed(0, DATA_CONNECTION_POSSIBILITY_CHECK_DELAY);
		} else {
			removeMessages(0);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// With the screen off, a queued poll does nothing and is not reposted.
		if (screenmode) {
			if (NetworkUtils.isWiFiConnected(context) || !NetworkUtils.isDataEnabled(context) ) {
				// there is no possibility for data connection
				// check again later and stay in same state
				sendEmptyMessageDelayed(0, DATA_CONNECTION_POSSIBILITY_CHECK_DELAY);
			} else {
				// Reuses message so the same checks and transition apply; its code only shows in
				// the log.
				message(1, "");
			}
		}
	}

	public int getAPNStatus() {
		// Returns 0 when the service call throws, which the SIM thread treats like any status
		// other than 5.
		IApnService service = APNServiceHelper.GetAPNService(context);
		int current_status = 0;
		try {
			current_status = service.getStateMachineStatus();
		} catch (Exception e) {
		}
		Log.d(TAG, "NoDataConnectionPossible:getAPNStatus() = " + current_status);
		return current_status;
	}
}
