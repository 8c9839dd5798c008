package com.selsavan.apnservice.apnchecker.states;

import android.content.Context;
import android.os.Message;

import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine;
import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine.State;
import com.selsavan.apnservice.apnchecker.states.check.AbstractApnCheckerState;
import com.selsavan.app.Log;
import com.selsavan.utils.APNHelper;

/**
 * When network disconnect message was arrived
 */
public class ClarifyDownState extends AbstractApnCheckerState {
	private static final String TAG = "ATTAPNWidget";
	/**
	 * No event declares the connection down within 15 s of prepareCheck(). The overall timeout
	 * defaults to 30 s and can be changed by SetClarifyGlobalTimeOut before prepareCheck() runs.
	 */
	private static final long MIN_RECONNECTION_TIME = 15000;
	private final ApnCheckerStateMachine machine;
	private final State onReconectState;
	private final State onDownState;
	private long startTime;
	private long TIMEOUT_DELAY = 30000;
	private int secondConnectingCounter = 0;
	boolean lwaactivateMode = false;

	/**
	 * This is some magic for supporting different network configurations.
	 * Sometimes instead of Connection Failed we obtain only two times connecting message. 
	 * And sometimes we obtain two times network failed message after connecting failed.
	 * Also sometimes there is only timeout where is possible 
	 */
	private int disconnectedCounter = 0;

	public ClarifyDownState(Context context, ApnCheckerStateMachine machine, State onDownState, State onReconectState, boolean lwaactivatemode) {
		super(context, machine);
		this.machine = machine;
		this.onDownState = onDownState;
		this.onReconectState = onReconectState;
		lwaactivateMode = lwaactivatemode;
	}

	public void SetClarifyGlobalTimeOut(long timeout) {
		TIMEOUT_DELAY = timeout;
	}

	public static final int NO_RECONNECTION_PENDING = 1;

	public void prepareCheck() {
		Log.d(TAG, "ClarifyDownState state choosen");
		// set connection timeout
		setConnectionTimeOut(TIMEOUT_DELAY);
		// After 15 s, handleMessage() checks whether the connection quietly came back.
		sendEmptyMessageDelayed(NO_RECONNECTION_PENDING, MIN_RECONNECTION_TIME);
		startTime = System.currentTimeMillis();
	}

	public void leave() {
		super.leave();
		Log.d(TAG, "ClarifyDownState state leaving");
		removeMessages(NO_RECONNECTION_PENDING);
	}

	@Override
	public void onConnectionEsablished(String apnName) {
		machine.changeStateTo(onReconectState);
		Log.d(TAG, "Reconnection succeed");
	}

	@Override
	public void onConnectionFailed(String apnName) {
		Log.d(TAG, "Reconnection fails");
		disconnectedCounter ++;
		
		// If mobile network restart immediate -- it could fail 
		// during first connection attempt when mobile network still 
		// not completly established. We have to try second time to check it 
		// and clarify that we are really disconnected
		
		// Second condition is obvious -- if we didn't have time to wait -- repeat checking
		if (disconnectedCounter >= 2 && System.currentTimeMillis() - startTime > MIN_RECONNECTION_TIME) {
			machine.changeStateTo(onDownState);
		} else {
			Log.d(TAG, "This is first connection fail(using Disconnected event). Skip this and wait for next attempt");
		}

		// Otherwise do nothing! we should recieve NO_RECONNECTION_PENDING
		// event soon.
	}

	/**
	 * on this state we don't care about this
	 */
	@Override
	public void onConnectionEsablishedOnBadAPN(String apnName) {
		// A connection on the wrong APN counts as down.
		machine.changeStateTo(onDownState);		
	}

	@Override
	public void onTimeOut() {		
		machine.changeStateTo(onDownState);
	}

	@Override
	public void onTimeOutNoMessage() {
		// DO NOTHING
		// we will catch it on next cycle
	}

	@Override
	protected void onSecondConnectingMessage() {
		super.onSecondConnectingMessage();
		secondConnectingCounter ++;
		
		// on some network device it is possible to get two times
		// connecting messages and only then connection failed
		if (secondConnectingCounter >= 2 && System.currentTimeMillis() - startTime > MIN_RECONNECTION_TIME) {
			machine.changeStateTo(onDownState);
		} else {
			Log.d(TAG, "This is first connection fail(using Connecting event). Skip this and wait for next attempt");
		}
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case NO_RECONNECTION_PENDING:
			String apnName = machine.getLastKnownApnName();
			// 2 is the connected status
			if (machine.getLastKnowConnectStatus() == 2 && isCorrectAPNName(apnName)) {
				machine.changeStateTo(onReconectState);
			}
			break;
		default:
			super.handleMessage(msg);
		}
	}

	@Override
	public void screenModeChange(boolean screenOn) {		
		// A screen change re-arms the timeout and the 15 s check and resets startTime. The failure
		// and connecting counters are kept.
		prepareCheck();		
	}

	@Override
	public boolean isCorrectAPNName(String apnName) {
		// A null name never matches.
		if (apnName != null) {
			// In activation mode only the activation APN counts. Otherwise any APN except the
			// activation one counts.
			if (lwaactivateMode) {
				return apnName.equalsIgnoreCase(APNHelper.getActivationAPNName(context));
			} else {
				return !apnName.equalsIgnoreCase(APNHelper.getActivationAPNName(context));				
			}
		}

		return false;
	}
}
