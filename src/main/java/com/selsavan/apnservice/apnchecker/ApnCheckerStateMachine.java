/*
 * Drives a connectivity state machine by receiving data-connection, SIM, airplane-mode, screen,
 * vendor cause-code and forced-radio-reboot broadcasts and forwarding them to one current State
 * object. The constructor registers the activation receiver and polls for the APN list. After
 * that, start() registers this receiver and chooses the first state. States move the machine on
 * through changeStateTo and publish a status code through the UIUpdate methods. Each published
 * code is kept in currentStateInt, posted to the widget handler and broadcast, and the two
 * active-APN codes are also saved per IMSI in shared preferences. stop() undoes the registrations
 * and clears the static instance.
 */
package com.selsavan.apnservice.apnchecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.selsavan.apnservice.ActivationStateReceiver;
import com.selsavan.apnservice.apnchecker.states.ActivationApnIsActive;
import com.selsavan.apnservice.apnchecker.states.ActivationStartedState;
import com.selsavan.apnservice.apnchecker.states.AirPlaneModeOnState;
import com.selsavan.apnservice.apnchecker.states.RestartRadioModule;
import com.selsavan.apnservice.apnchecker.states.WaitConnection;
import com.selsavan.apnservice.apnchecker.states.WaitForSimReady;
import com.selsavan.apnservice.apnchecker.states.check.BothApnsCheck;
import com.selsavan.app.Log;
import com.selsavan.devices.DevicesInfo;
import com.selsavan.reflect.PhoneConstantsReflect;
import com.selsavan.reflect.PhoneReflect;
import com.selsavan.reflect.TelephonyIntentsReflect;
import com.selsavan.reporting.ReportingManager;
import com.selsavan.utils.APNHelper;
import com.selsavan.utils.NetworkUtils;
import com.selsavan.utils.UsageMeterUtils;

/**
 * State machine responsable to check network availability.
 * 
 */
public class ApnCheckerStateMachine extends BroadcastReceiver {

	/**
	 * Extra key holding the int state in both broadcasts this class sends: the data-state one and
	 * the status refresh one.
	 */
	public static final String INTENT_VALUE_STATE = "state";
	
	public static final int ACTIVATION_STATUS = 0;
	
	/**
	 * Re-broadcast with the translated data state each time a default or wildcard APN reports a
	 * change.
	 */
	public static final String INTENT_EVENT_DATA_CONNECTION_STATE_CHANGED = "com.selsavan.data_connection_has_changed";
	/**
	 * Broadcast carrying every status code published through UIUpdateSendEventStatusToTarget.
	 */
	public static final String INTENT_EVENT_REFRESH = "com.selsavan.apncheckerstate.refreshdetail";
	public static final String INTENT_EVENT_PROMO_MODE_ACTIVATION_RUNNING = "com.selsavan.promo_mode_activation_running";
	public static final String INTENT_FORCE_REBOOT_RADIO = "com.selsavan.statemachine.force.rebootradio";
	public static final String INTENT_REBOOT_RADIO_COMPLETED = "com.selsavan.statemachine.rebootradio.completed";

	/**
	 * Set by the constructor and reset to null by stop().
	 */
	public static ApnCheckerStateMachine instance;

	private static final String TAG = "ATTAPNWidget";

	/**
	 * Last status code published. The initial -1 equals APN_CHECKING_IN_PROGRESS, so before the
	 * first publish the status reads as checking.
	 */
	private int currentStateInt = -1;
	
	/**
	 * IMSI that keys the saved final status. It starts empty and is only overwritten with
	 * non-empty IMSIs, so it keeps the last one seen after the SIM goes away.
	 */
	private String lastImsi="";
	
	/**
	 * Decides whether turning airplane mode on forces a move to AirPlaneModeOnState; the change is
	 * still forwarded to the current state either way.
	 */
	private boolean autoChangeAirplaneEnabled = true;
	
	/**
	 * Decides whether a SIM that is not ready (with airplane mode off) forces a move to
	 * WaitForSimReady.
	 */
	private boolean autoChangeSimStateEnabled = true;

	private final Context context;

	/**
	 * Status codes passed to UIUpdateSendEventStatusToTarget; -1 means a check is still running.
	 */
	public static final int APN_STATE_READY = 1;
	public static final int BOTH_APNS_DOWN = 2;
	public static final int APN_NO_SIM_CARD = 3;
	public static final int APN_COULD_NOT_GET_STATUS = 4;
	public static final int APN_CHECKING_IN_PROGRESS = -1;
	public static final int ACTIVATION_APN_ACTIVE = 0;
	public static final int OPERATION_APN_ACTIVE = 1;
	public static final int ACTIVATION_APN_ACTIVATION_IN_PROCESS = 5;
	public static final int APN_ACTIVATION_FINISHED = 6;
	public static final int APN_ACTIVATION_IN_PROGRESS_WITH_NO_CONNECTION = 7;
	public static final int APN_AIRPLANE_MODE_ON = 8;

	/**
	 * Message used by the handler waiting for the APN list
	 */
	public static final int WAIT_APN_LIST_STATE = 0;

	/**
	 * Contract for states: enter() runs when a state becomes current, and leave() runs before it
	 * is replaced or the machine stops. message() receives a data state such as
	 * TelephonyManager.DATA_CONNECTED along with the APN name.
	 */
	public interface State {
		void enter();

		void leave();

		void message(int message, String apn);
		
		void airplaneModeChange(boolean toOn);
		
		void screenModeChange(boolean onOrOff);
	}

	/**
	 * Null before start() picks a state and after stop(); every forward to it checks for null
	 * first.
	 */
	State currentState = null;

	private Handler handler = null;

	/**
	 * Last data state reported for a default or wildcard APN, or for the connected mobile network
	 * found at start.
	 */
	private int lastKnowConnectStatus = TelephonyManager.DATA_DISCONNECTED;
	/**
	 * Null while no APN is known; getLastKnownApnName maps null to an empty string.
	 */
	private String lastKnownApnName = null;
	private ActivationStateReceiver activationStateReceiver;

	/** Whether cause code broadcasts may trigger recovery actions */
	private boolean m_AllowCauseCodeLogic = true;	
	
	/**
	 * Does not start the machine. It stores the static instance, registers the activation
	 * receiver, reads the IMSI and schedules the first APN-list poll. start() runs later from
	 * m_waitApnHandler, so until then no broadcast reaches onReceive.
	 */
	public ApnCheckerStateMachine(Context context, Handler handler) {
		instance = this;
		DevicesInfo.init();
		this.handler = handler;
		this.context = context;
		activationStateReceiver = new ActivationStateReceiver(this);
		activationStateReceiver.register(context);
		String imsi = UsageMeterUtils.getImsi(context);
		if ((imsi==null)||(imsi.isEmpty())) {
		} else {
			lastImsi = imsi;
		}
		// First poll after 1000 ms. If the APNs are loaded, start() follows 3000 ms later; if not,
		// the poll repeats every 5000 ms, and the fifth poll (at about 21 s) starts the machine
		// anyway.
		m_waitApnHandler.sendEmptyMessageDelayed(WAIT_APN_LIST_STATE, 1000);
	}	
	
	/** The running state machine, or null when it is stopped */
	public static ApnCheckerStateMachine getInstance() {
		return instance;
	}

	public void SetAutoChangeAirplaneMode(boolean toOn){
		autoChangeAirplaneEnabled = toOn;
	}

	public void SetAutoChangeSimState(boolean toOn){
		autoChangeSimStateEnabled = toOn;
	}
	
	private void start() {
		Log.d(TAG, "State machine start");
        
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // An empty current APN name means the APN provider gave none. The name is then reset to
        // null and recovered only from an active, connected mobile NetworkInfo whose extra info
        // carries it.
        lastKnownApnName = APNHelper.getCurrentApnName(context);
        if (!lastKnownApnName.isEmpty()) {
            lastKnowConnectStatus = tm.getDataState();
        } else {
        	lastKnownApnName = null;
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nInfo = cm.getActiveNetworkInfo();
        	// fall back to the active mobile network info
            if  (nInfo!=null)
	            if (nInfo.getType()==ConnectivityManager.TYPE_MOBILE) {
	            	if (nInfo.isConnected()) {
	            		String extra = nInfo.getExtraInfo();
	            		if (extra!=null)
	            		{
	    		        	lastKnowConnectStatus = TelephonyManager.DATA_CONNECTED;
	    		        	lastKnownApnName = extra;
	            		}
	            	}
	            }
        }

		String imsi = UsageMeterUtils.getImsi(context);
		if ((imsi==null)||(imsi.isEmpty())) {
		} else {
			lastImsi = imsi;
		}

		// Registers for every action onReceive handles, including the vendor cause-code actions
		// that ReadCauseCode acts on.
		IntentFilter filter = new IntentFilter(TelephonyIntentsReflect.ACTION_ANY_DATA_CONNECTION_STATE_CHANGED());
        // sent when a data connection attempt fails
        filter.addAction(TelephonyIntentsReflect.ACTION_DATA_CONNECTION_FAILED());
		// start listen to sim card change state
		filter.addAction(TelephonyIntentsReflect.ACTION_SIM_STATE_CHANGED());
		// allow listen to widget update
		filter.addAction("com.selsavan.libusagemeter.usageupdated");
		// start listen to airplane mode change
		filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		// start listen to screen on off
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// start listen cause code states. This allow to learn that it's necesary to do 
		// an action at activation or operation apn based on the cause code even the apn connection is
		// lost
		filter.addAction("com.htc.MMLocationCause"); 
		filter.addAction("com.Samsung.CauseCode");
		filter.addAction("com.Pantech.CauseCode");
		filter.addAction("com.asus.CauseCode");
		filter.addAction("com.Asus.CauseCode");
		filter.addAction("com.Selsavan.CauseCode");
		filter.addAction(ApnCheckerStateMachine.INTENT_FORCE_REBOOT_RADIO);
		context.registerReceiver(this, filter);
		
		// Used directly when the SIM is known, or handed to WaitForSimReady as the state that
		// follows.
		State startState = new WaitConnection(context, this);
		// first check is the airplane mode is on
		if (NetworkUtils.isAirPlaneMode(context))
			this.changeStateTo(new AirPlaneModeOnState(this.context, this));
		else
		{
			// The SIM counts as not ready when its state is unknown or the APN helper reports an
			// empty numeric operator code.
			if ((tm.getSimState()==TelephonyManager.SIM_STATE_UNKNOWN) || ("".equals(APNHelper.getNumeric(context)))) {
				this.changeStateTo(new WaitForSimReady(this.context, this, startState));
	        } else {
	            UIUpdateActivationCheckingStarted();
				changeStateTo(startState);
			}
		}
	}

	/**
	 * Pending polls are removed so start() cannot run after stopping. Unregistering this receiver
	 * throws IllegalArgumentException if start() never ran, and that exception is caught. The
	 * current state gets leave() before it is dropped.
	 */
	public void stop() {
		m_waitApnHandler.removeCallbacksAndMessages(null);
		try {
			context.unregisterReceiver(this);
		} catch (IllegalArgumentException e) {
			// not registered yet: start() has not run
		}
		if (currentState != null)
			currentState.leave();
		currentState = null;
		instance = null;
		context.unregisterReceiver(activationStateReceiver);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Serializes broadcast handling with setFinalStatusPref, which also locks this; every
		// state change made from a broadcast runs under the lock.
		synchronized (this) {
			if (intent.getAction().equals(TelephonyIntentsReflect.ACTION_ANY_DATA_CONNECTION_STATE_CHANGED())) {
				// Each extra key is taken from PhoneReflect and falls back to
				// PhoneConstantsReflect when it is null or empty, so the key can be resolved on
				// both kinds of platform build.
				String STATE_KEY = PhoneReflect.STATE_KEY();
				if ((STATE_KEY==null)||STATE_KEY.isEmpty())
					STATE_KEY = PhoneConstantsReflect.STATE_KEY();
				String DATA_APN_KEY = PhoneReflect.DATA_APN_KEY();
				if ((DATA_APN_KEY==null)||DATA_APN_KEY.isEmpty())
					DATA_APN_KEY = PhoneConstantsReflect.DATA_APN_KEY();
				String DATA_APN_TYPE_KEY = PhoneReflect.DATA_APN_TYPE_KEY();
				if ((DATA_APN_TYPE_KEY==null)||DATA_APN_TYPE_KEY.isEmpty())
					DATA_APN_TYPE_KEY = PhoneConstantsReflect.DATA_APN_TYPE_KEY();
				
				String stateStr = intent.getStringExtra(STATE_KEY);
				if (stateStr == null)
			    {
					Log.d(TAG,"Critic Error : ACTION_ANY_DATA_CONNECTION_STATE_CHANGED - STATE_KEY is Null ");
			    }
				else
				{
					// Converts the platform's state string into a TelephonyManager DATA_* int that
					// the states understand.
					int state = PhoneReflect.convertFromStateStrToInt(stateStr);
					String apnName = intent.getStringExtra(DATA_APN_KEY);
					String apnType;
					try
					{
						apnType = intent.getStringExtra(DATA_APN_TYPE_KEY);
					}
					catch (Exception ee)
					{
						Log.d(TAG,"Failed Get DATA_APN_TYPE_KEY set to default in : "+stateStr+"("+state+") on APN "+apnName );
						apnType = "default";
					}
					// A missing APN type counts as "default", so the event is treated as
					// concerning the main data APN.
					if (apnType==null)
						apnType = "default";
						
					Log.d(TAG,"Getting message "+stateStr+"("+state+") on APN "+apnName+" Apntype:"+apnType );
					// Nothing can be said without an APN name, either from the intent or
					// remembered from an earlier connected or connecting event.
					if ((apnName == null) && (lastKnownApnName == null)) {
						Log.d(TAG, "apn name is unknown. Skip this message");
					} else {
						// Only default or "*" APN types update the status. Events for other types,
						// such as an MMS-only APN, are logged and dropped.
						if ("default".equalsIgnoreCase(apnType)||"*".equalsIgnoreCase(apnType)) {
							lastKnowConnectStatus = state;
							Intent intentState = new Intent(INTENT_EVENT_DATA_CONNECTION_STATE_CHANGED);
							intentState.putExtra(INTENT_VALUE_STATE, state);
							context.sendBroadcast(intentState);
							// use the last known apn name when the intent carries none
							if (apnName == null)
								apnName = lastKnownApnName;
							// Reaching DATA_CONNECTED re-enables the cause-code handling that
							// ReadCauseCode and airplane-mode-on switch off.
							if (state == TelephonyManager.DATA_CONNECTED) {
								m_AllowCauseCodeLogic = true;
							}
							// The name is remembered only while connected or connecting. Any other
							// state clears it, so a later nameless event is skipped until a named
							// one arrives.
							if ((state == TelephonyManager.DATA_CONNECTED) || (state == TelephonyManager.DATA_CONNECTING))
								lastKnownApnName = apnName;
							else {
								lastKnownApnName = null;
							}
							if ((state == TelephonyManager.DATA_CONNECTED) && NetworkUtils.isRoaming(context))
							{
				        		ReportingManager.getInstance(context).AddGlobalLog("roaming_acmt",1, false);
							}
							sendMessage(state, apnName);
						}
					}
				}
			}
			else if (intent.getAction().equals(TelephonyIntentsReflect.ACTION_DATA_CONNECTION_FAILED())) {
				// Reads the keys from PhoneReflect only, with no fallback. A failure always
				// reaches the current state as DATA_DISCONNECTED.
				String apnName = intent.getStringExtra(PhoneReflect.DATA_APN_KEY());
				String reason = intent.getStringExtra(PhoneReflect.FAILURE_REASON_KEY());
				Log.d(TAG,"Received "+ intent.getAction() + " broadcast" + (reason == null ? "" : "("+reason+")"));
				sendMessage(TelephonyManager.DATA_DISCONNECTED, apnName);
			} 
			else if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
				Log.d(TAG, "Air plane mode on event");
				// Airplane on blocks cause-code handling until the next DATA_CONNECTED. Airplane
				// off is only forwarded to the current state.
				boolean airplane = NetworkUtils.isAirPlaneMode(context);
				if (airplane)
				{
					m_AllowCauseCodeLogic = false;
				}
				if (currentState!=null)
					currentState.airplaneModeChange(airplane);
				if (autoChangeAirplaneEnabled)
				{
					if (airplane) 
						changeStateTo(new AirPlaneModeOnState(this.context, this));
				}
			}
			else if (intent.getAction().equals(TelephonyIntentsReflect.ACTION_SIM_STATE_CHANGED())) {
				String imsi2 = UsageMeterUtils.getImsi(context);
				if ((imsi2==null)||(imsi2.isEmpty())) {
				} else {
					lastImsi = imsi2;
				}

				// With an "ss" extra, any value other than READY or LOADED (ignoring case) counts
				// as not ready. Without the extra, only SIM_STATE_READY from TelephonyManager
				// counts as ready.
				boolean SimStateOff = true;
				if (intent.hasExtra("ss")) {
					String ss = intent.getStringExtra("ss");
					Log.d(TAG,"Sim state change ss:"+intent.getStringExtra("ss"));
					SimStateOff = !(ss.equalsIgnoreCase("READY")||ss.equalsIgnoreCase("LOADED"));
				} else
				{
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					Log.d(TAG,"Sim state change SimState : "+tm.getSimState());
					SimStateOff = !(tm.getSimState() == TelephonyManager.SIM_STATE_READY);
				}
				
				boolean airplane = NetworkUtils.isAirPlaneMode(context);
				Log.d(TAG,"Sim state change info : "+Boolean.toString(autoChangeSimStateEnabled)+":"+Boolean.toString(SimStateOff)+":"+Boolean.toString(airplane));
				// Every not-ready SIM broadcast replaces the current state with a fresh
				// WaitForSimReady that wraps a new WaitConnection.
				if (autoChangeSimStateEnabled&&SimStateOff&&(!airplane)) {
					Log.d(TAG,"Intent Sim state change, sim not ready");
					State bothapn = new WaitConnection(context, this);
					State waitsim = new WaitForSimReady(context, this, bothapn);
					changeStateTo(waitsim);
				}
			}
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				Log.d(TAG, "Event Screen ON");
				if (currentState!=null)
					currentState.screenModeChange(true);
			}
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				Log.d(TAG, "Event Screen OFF");
				if (currentState!=null)
					currentState.screenModeChange(false);
			}			
			else if (intent.getAction().equalsIgnoreCase("com.htc.MMLocationCause"))
			{
				// This action carries the code in "rejectCause"; a missing extra gives 0, which
				// ReadCauseCode logs as an unmanaged code.
				int rejectCause = intent.getIntExtra("rejectCause", 0);
				ReadCauseCode(rejectCause, getLastKnownApnName());
			}
			else if (intent.getAction().equalsIgnoreCase("com.Pantech.CauseCode")
				  || intent.getAction().equalsIgnoreCase("com.Samsung.CauseCode")
				  || intent.getAction().equalsIgnoreCase("com.asus.CauseCode")
				  || intent.getAction().equalsIgnoreCase("com.Asus.CauseCode")
				  || intent.getAction().equalsIgnoreCase("com.Selsavan.CauseCode"))
			{
				// These actions carry "CauseCode" and an optional "ApnName". A missing or empty
				// name falls back to the last known APN, which may itself be empty.
				int rejectCause = intent.getIntExtra("CauseCode", 0);
				String ApnName = intent.getStringExtra("ApnName");
				if (ApnName==null||ApnName.isEmpty())
				{
		    		Log.d(TAG,"Cause code with no ApnInfo, use internal info");
		    		ApnName = getLastKnownApnName();
				}
				ReadCauseCode(rejectCause, ApnName);
			}
			else if (intent.getAction().equalsIgnoreCase("com.selsavan.libusagemeter.usageupdated"))
			{
				SendWidgetUpdate();
			}
			else if (intent.getAction().equalsIgnoreCase(ApnCheckerStateMachine.INTENT_FORCE_REBOOT_RADIO))
			{
				// Forces a radio restart whatever the current state is, with a BothApnsCheck
				// passed to the restart state.
				State restartRilState = new RestartRadioModule(context, this, new BothApnsCheck(context, this), false);
				changeStateTo(restartRilState);				
			}
			else
				Log.d(TAG,"BroadcastReceiver Unknow Action code : "+intent.getAction());
		}
	}
	
	/**
	 * Only two codes are acted on. Cause 7 moves to a BothApnsCheck that forces a modem reboot and
	 * skips the initial connectivity check. Cause 33 switches APN: for example "Broadband"
	 * compares equal to "broadband" ignoring case, so the activation APN is selected and a
	 * WaitConnection with 60000 follows. Each handled code clears m_AllowCauseCodeLogic, so
	 * further cause codes are ignored until a default APN reaches DATA_CONNECTED.
	 */
	private void ReadCauseCode(int rejectCause, String ApnName)
	{
		if (ApnName==null)
			ApnName = "";
		Log.d(TAG, "Reject cause code : " + rejectCause);
		if (!m_AllowCauseCodeLogic)
		{
			Log.d(TAG, "Skip cause code logic wait connect event, fix loop event");
			return;
		}
		if (rejectCause == 7) {
			m_AllowCauseCodeLogic = false;
			Log.d(TAG, "Reboot modem by cause code reason");
			BothApnsCheck bothapn = new BothApnsCheck(context, this);
			bothapn.setForceRebootModem(true);
			bothapn.setCheckInitialConnectivity(false);
			changeStateTo(bothapn);
		} else if (rejectCause == 33) {
			if (ApnName.compareToIgnoreCase("broadband")==0) // Operation
			{
				Log.d(TAG, "Cause code : switch to Activation APN");
				m_AllowCauseCodeLogic = false;
				APNHelper.switchToActivationApn(context);
				WaitConnection waitConnection = new WaitConnection(context, this, 60000);
				changeStateTo(waitConnection);
			}
			else if (ApnName.compareToIgnoreCase("lwaactivate")==0) // Activation
			{
				Log.d(TAG, "Cause code : switch to Operator APN");						 										
				m_AllowCauseCodeLogic = false;
				APNHelper.switchToOperatorApn(context);
				WaitConnection waitConnection = new WaitConnection(context, this, 60000);
				changeStateTo(waitConnection);
			}
			else
			{
				Log.d(TAG, "Skip cause code : Last APNName not found");						 										
			}
		}
		else
		{
			Log.d(TAG, "Skip cause code : Not managed code");						 										
		}
	}

	/**
	 * Events that arrive while no state is current are dropped.
	 */
	private void sendMessage(int message, String apnName) {
		if (currentState != null) {
			Log.d(TAG,"Send message "+message+" whith APN "+apnName );
			currentState.message(message, apnName);
		}
	}

	public int getLastKnowConnectStatus() {
		return lastKnowConnectStatus;
	}

	public String getLastKnownApnName() {
		return (lastKnownApnName == null) ? "" : lastKnownApnName; // not return NULL
	}

	/**
	 * UsageMeterUtils.Init runs first. The old state leaves before the new state enters, and the
	 * log reads the old class before the field is overwritten.
	 */
	public void changeStateTo(State nextState) {
		UsageMeterUtils.Init();
		if (currentState != null) {
			currentState.leave();
			Log.d(TAG,"CHANGE STATE old : " +currentState.getClass().getName()+" - new : "+nextState.getClass().getName() );
		}
		else
		{
			Log.d(TAG,"CHANGE STATE old : NULL - new : "+nextState.getClass().getName() );
		}
		currentState = nextState;
		currentState.enter();
	}

	/**
	 * Same switch without UsageMeterUtils.Init. Right after enter(), the new state gets
	 * startMessage, so the event that caused the switch also reaches it.
	 */
	public void changeStateTo(State nextState, int startMessage, String startApn) {
		if (currentState != null) {
			currentState.leave();
			Log.d(TAG,"CHANGE STATE MESSAGE : " +startMessage+" - "+startApn+" : old : " +currentState.getClass().getName()+" - new : "+nextState.getClass().getName() );
		}
		else
		{
			Log.d(TAG,"CHANGE STATE MESSAGE : " +startMessage+" - "+startApn+" : old : NULL - new : "+nextState.getClass().getName() );
		}
		currentState = nextState;
		currentState.enter();
	
		currentState.message(startMessage, startApn);
	}

	public void activationStarted() {
		// Already started and shown so: entering again would report the same status, which restarts
		// the flow. After the web flow's Cancel (status 0) it starts again.
		if (currentState instanceof ActivationStartedState && currentStateInt == ACTIVATION_APN_ACTIVATION_IN_PROCESS) return;
		State nextState = new ActivationStartedState(context, this);
		changeStateTo(nextState);
	}

	public void activationCanceled() {
		State nextState = new ActivationApnIsActive(context, this);
		changeStateTo(nextState);
	}

	public void activationContinue() {
		// Only a machine whose last published status is APN_ACTIVATION_FINISHED republishes, this
		// time as OPERATION_APN_ACTIVE.
		if (currentStateInt == ApnCheckerStateMachine.APN_ACTIVATION_FINISHED) {
			UIUpdateOperationApnIsActive();
		}
	}

	public int getCurrentStatus() {
		return currentStateInt;
	}
	
	/**
	 * Returns the status saved under "mode" plus the last IMSI. With no IMSI known, or nothing
	 * saved for it, the result is APN_CHECKING_IN_PROGRESS.
	 */
	public int getFinalStatus() {
		int retValue = ApnCheckerStateMachine.APN_CHECKING_IN_PROGRESS;
		if (!(lastImsi.isEmpty())) {
			SharedPreferences preferences = context.getSharedPreferences("lastFinalState_pref", Context.MODE_PRIVATE);
			retValue = preferences.getInt("mode"+lastImsi, ApnCheckerStateMachine.APN_CHECKING_IN_PROGRESS);
		}
		return retValue;
	}

	/**
	 * Writes synchronously with commit. Nothing is saved while no IMSI has been seen.
	 */
	private synchronized void setFinalStatusPref(int finalstate) {
		if (!(lastImsi.isEmpty())) {
			SharedPreferences preferences = context.getSharedPreferences("lastFinalState_pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor= preferences.edit();
			editor.putInt("mode"+lastImsi, finalstate);
			editor.commit();
		}
	}
	
    public void UIUpdateActivationApnCheckin() {
		UIUpdateSendEventStatusToTarget(ApnCheckerStateMachine.APN_CHECKING_IN_PROGRESS);
	}

	public void UIUpdateActivationApnIsActive() {
		UIUpdateSendEventStatusToTarget(ApnCheckerStateMachine.ACTIVATION_APN_ACTIVE);
	}

	/** After a cancelled activation the activation APN is the active one */
	public void UIUpdateActive() {
		UIUpdateActivationApnIsActive();
	}

	public void UIUpdateOperationApnIsActive() {
		UIUpdateSendEventStatusToTarget(ApnCheckerStateMachine.OPERATION_APN_ACTIVE);
	}

	public void UIUpdateBothApnsIsDown() {
		UIUpdateSendEventStatusToTarget(ApnCheckerStateMachine.BOTH_APNS_DOWN);
	}

	public void UIUpdateCouldNotGetActivationStatus() {
		UIUpdateSendEventStatusToTarget(ApnCheckerStateMachine.APN_COULD_NOT_GET_STATUS);
	}

	public void UIUpdateActivationCheckingStarted() {
		UIUpdateSendEventStatusToTarget(ApnCheckerStateMachine.APN_CHECKING_IN_PROGRESS);
	}

	public void UIUpdateNoSimCardPresent() {
		UIUpdateSendEventStatusToTarget(ApnCheckerStateMachine.APN_NO_SIM_CARD);
	}

	public void UIUpdateActivationStartedMsg() {
		UIUpdateSendEventStatusToTarget(ApnCheckerStateMachine.ACTIVATION_APN_ACTIVATION_IN_PROCESS);
	}

	public void UIUpdateActivationInProcessWithNoConnection() {
		UIUpdateSendEventStatusToTarget(ApnCheckerStateMachine.APN_ACTIVATION_IN_PROGRESS_WITH_NO_CONNECTION);
	}

	public void UIUpdateActivationFinished() {
		UIUpdateSendEventStatusToTarget(ApnCheckerStateMachine.APN_ACTIVATION_FINISHED);
	}
	
	public void UIUpdateAirplaneModeOn() {
		UIUpdateSendEventStatusToTarget(ApnCheckerStateMachine.APN_AIRPLANE_MODE_ON);
	}
	

	/**
	 * The order matters: the code is recorded first, so the handler message and the broadcast both
	 * carry it. Only ACTIVATION_APN_ACTIVE (0) and OPERATION_APN_ACTIVE (1) are saved as the final
	 * status.
	 */
	public void UIUpdateSendEventStatusToTarget(int msg) {
        currentStateInt = msg;
        if ((msg==ApnCheckerStateMachine.ACTIVATION_APN_ACTIVE)||(msg==ApnCheckerStateMachine.OPERATION_APN_ACTIVE))
            setFinalStatusPref(msg); /*Save last final status for the current IMSI*/
        
        /*Send update to the widget handler*/
        SendWidgetUpdate();
        
		Intent intent = new Intent(INTENT_EVENT_REFRESH);
		intent.putExtra(INTENT_VALUE_STATE, msg);
        context.sendBroadcast(intent);
	}
	
	public void SendWidgetUpdate() {
		// Posts what 0 with the current status in arg1 to the handler given to the constructor. It
		// also runs on each usage-updated broadcast.
		Message m = handler.obtainMessage(0);
		m.arg1 = currentStateInt;
		m.sendToTarget();
	}

	/**
	 * Waits for the APN list to be loaded before starting the state machine
	 */
	Handler m_waitApnHandler = new Handler() {
		// Counts only WAIT_APN_LIST_STATE polls. Reaching 4, or any message with what 1, falls to
		// start().
		private int counter = 0;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if ((msg.what == WAIT_APN_LIST_STATE) && (counter<4)) {
				counter++;
				if (APNHelper.isApnsLoaded(context)) {
					sendEmptyMessageDelayed(1, 3000);
				} else {
					sendEmptyMessageDelayed(0, 5000);
				}
			}
			else
			{
				start();	
			}			
		}
	};
}
