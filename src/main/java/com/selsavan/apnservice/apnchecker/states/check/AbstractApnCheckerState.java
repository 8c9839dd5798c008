package com.selsavan.apnservice.apnchecker.states.check;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine;
import com.selsavan.apnservice.apnchecker.states.NoDataConnectionPossible;
import com.selsavan.app.Log;
import com.selsavan.utils.NetworkUtils;

/**
 * This state is for check APN state. 
 *
 */
public abstract class AbstractApnCheckerState extends Handler implements ApnCheckerStateMachine.State {
	private static final String TAG = "ATTAPNWidget";
	private static final long FORCE_NO_MESSAGE_DELAY = 30*1000; // 30sec
	private static final long CONNECTION_TIMEOUT_DELAY = 2*60*1000; // 2minutes
	
	protected final ApnCheckerStateMachine machine;
	protected final Context context;
	private Handler timeoutHandler = null; 
	private boolean isConnectingState = false;
	private boolean hadDisconnectedMessage = false;
/**
 * 
 * @param context for checks
 * @param machine for change state
 */
	public AbstractApnCheckerState(Context context, ApnCheckerStateMachine machine) {
		this.context = context;
		this.machine = machine;
	}
	/**
	 * Prepares the check once the state has been entered with a possible mobile data connection
	 */
	protected abstract void prepareCheck();
		
	@Override
	public final void enter() {
		boolean res = true;
		if (NetworkUtils.isWiFiConnected(context) || !NetworkUtils.isDataEnabled(context)) {
			Log.d(TAG, "There is a wifi connection");
			machine.changeStateTo(new NoDataConnectionPossible(context, machine));
			res = false;
		}	
		if(res){
			// Arms the 30s no-message watchdog before prepareCheck, because prepareCheck may call
			// message() itself, which cancels and rearms it.
			this.sendEmptyMessageDelayed(0, FORCE_NO_MESSAGE_DELAY);
			prepareCheck();
		}
	}

	@Override
	public void airplaneModeChange(boolean enable) {
	}
	@Override
	public void screenModeChange(boolean enable) {
	}
	@Override
	public final void message(int message, String apnName) {
		// Each status message restarts the 30s watchdog, so handleMessage fires only after 30s
		// with no messages at all.
		this.removeMessages(0);
		this.sendEmptyMessageDelayed(0, FORCE_NO_MESSAGE_DELAY);
		if (NetworkUtils.isWiFiConnected(context) || !NetworkUtils.isDataEnabled(context)){
			Log.d(TAG, "There is a wifi connection");
			machine.changeStateTo(new NoDataConnectionPossible(context, machine));
			return;
		}
		// 0 - disconnected, 1 - connecting, 2 - connected
		if(!isCorrectAPNName(apnName) && message == 2){
			onConnectionEsablishedOnBadAPN(apnName);
		}else if (!isCorrectAPNName(apnName)) {
			Log.d(TAG, "not correct APN. mesage from " + apnName + " was received");
		} else {
			switch (message) {
			case 0:
				// A single disconnect is not yet a failure. Failure is reported when a disconnect
				// follows a connecting message or an earlier disconnect, e.g. disconnected,
				// disconnected means failure on the second.
				if (isConnectingState || hadDisconnectedMessage)
					onConnectionFailed(apnName);
				hadDisconnectedMessage = true;
				isConnectingState = false;
				break;
			case 1:
				// Two connecting messages with no disconnect or connect between them count as a
				// retry.
				if (isConnectingState)
					onSecondConnectingMessage();
				isConnectingState = true;
				break;
			case 2:
				onConnectionEsablished(apnName);				
				// Connected clears both flags, so a later failure again needs a connecting message
				// or two disconnects.
				hadDisconnectedMessage = false;
				isConnectingState = false;								
				break;
			}
		}
	}

	/**
	 * Before an action - check the APN name 
	 * @param apnName - name of connected apn 
	 * @return true - action may be performed
	 */
	public abstract boolean isCorrectAPNName(String apnName);
	
	/**
	 * Called when no connection message was received within the delay
	 */
	public abstract void onTimeOutNoMessage(); 
	
	/**
	 * Called when a connecting message is received while already in connecting state
	 */
	protected void onSecondConnectingMessage() {;
	}	
	
	/**
	 * What state we could enter after connection failure to APN
	 * @param apnName - what apn caused the event
	 */
	public abstract void onConnectionFailed(String apnName);
	
	/**
	 * What state we could enter after connection established succesfully on APN
	 * @param apnName - what apn caused the event
	 */
	public abstract void onConnectionEsablished(String apnName);
	
	/*
	 * A connected message was received for an APN name that is not accepted by isCorrectAPNName.
	 */
	public abstract void onConnectionEsablishedOnBadAPN(String apnName);
	
	/**
	 * What state we could enter after connection timeout
	 */
	public abstract void onTimeOut();
	
	/**
	 * provide connection timeout timer using default 
	 */
	protected void setDefaultConnectionTimeOut() {
		setConnectionTimeOut(CONNECTION_TIMEOUT_DELAY);
	}
	
	/**
	 * provide connection timeout timer
	 * @param timeoutMills
	 */
	protected void setConnectionTimeOut(long timeoutMills) {
		// A zero or negative timeout is ignored and leaves any running timer in place.
		if (timeoutMills > 0) {
			// Only one connection timeout is pending at a time; the earlier one is cancelled
			// before it is replaced.
			if (timeoutHandler != null)
				timeoutHandler.removeMessages(0);
			timeoutHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.d(TAG, "Conection timed out");
					onTimeOut();
				}
			};
			Log.d(TAG, "AbstactAPNCheck : register timeout:" + timeoutMills);
			timeoutHandler.sendEmptyMessageDelayed(0, timeoutMills);
		}
	}

	@Override
	public void leave() {
		// Cancels both the connection timeout and the watchdog so neither fires after the state is
		// left.
		if(timeoutHandler != null){
			timeoutHandler.removeMessages(0);
		}
		this.removeMessages(0);
	}
	
	@Override
	public void handleMessage(Message msg) {
	   super.handleMessage(msg);
	   	// Only what 0 is sent to this handler, so every delivery is the no-message watchdog. It is
	   	// not rearmed here; it fires once per 30s of silence.
	   	onTimeOutNoMessage();	
	}
}
