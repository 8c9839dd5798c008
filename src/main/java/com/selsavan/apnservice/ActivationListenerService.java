package com.selsavan.apnservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.selsavan.activities.ActivityWebview;
import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine;
import com.selsavan.apnservice.apnchecker.states.RestartRadioModule;
import com.selsavan.apnservice.apnchecker.states.check.BothApnsCheck;
import com.selsavan.app.Log;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsageMeter;
import com.selsavan.mobilehotspot.MobileHotspotHelper;
import com.selsavan.utils.ContextUtils;
import com.selsavan.utils.NetworkUtils;
import com.selsavan.utils.NotificationUtils;
import com.selsavan.widget.WidgetUpdator;

import java.util.ArrayList;
import java.util.List;

public class ActivationListenerService extends IApnService.Stub {
	public static final String TAG = "ATTAPNWidget";

	// STATUS
	/** The activation process is starting */
	public static final int COMMAND_ACTIVATED_STARTED = 1;
	/** The activation process has been canceled */
	public static final int COMMAND_ACTIVATION_CANCELED = 2;
	/** The activation process has been completed */
	public static final int COMMAND_ACTIVATION_FINISHED = 3;
	/** The activation process starts shortly */
	public static final int COMMAND_ACTIVATION_STARTRED = 0;

	/** Force an update of the widget */
	public static final int COMMAND_UPDATE = 4;
	/** The promo mode changed */
	public static final int COMMAND_PROMO_MODE_CHANGED = 5;
	/** The promo mode is active */
	public static final int COMMAND_PROMO_MODE_ACTIVATION = 6;
	/** The received a promo mode reactivation */
	public static final int COMMAND_PROMO_MODE_REACTIVATION_POSTPAID = 7;
	/** The received a Activation Mobile Hotspot */
	public static final int COMMAND_ACTIVATION_MOBILE_HOTSPOT = 8;
	/** The received a DesActivation Mobile Hotspot */
	public static final int COMMAND_DESACTIVATION_MOBILE_HOTSPOT = 9;
	
	/** Show UI After check is Activation is Required **/
	public static final int COMMAND_ACTIVATION_REQUIRED = 11;
	
	/** Show UI After check is Sim is Active **/
	public static final int COMMAND_SIM_ACTIVE_WITH_WIFI = 12;

	
	// / Manage the callbacks that want to be alerted when the activation
	// status changes
	private List<Messenger> callBacks = new ArrayList<Messenger>();

	// / Save the last status received
	private int lastApnStatus = 0;

	private Bundle lastUsageBundle = null;
	
	private ApnCheckerStateMachine machine = null;
	
	/**
	 * Information about the activation process
	 */
	// MARK: SIM Activation Status
	/** Cannot detect sim activation status */
	public static final int SIM_ACTIVATION_CHECKING = 0;
	/** Sim activation required */
	public static final int SIM_ACTIVATION_REQUIRED = 1;
	/** Sim activated */
	public static final int SIM_ACTIVATED = 2;
	/** unknown status */
	public static final int SIM_STATUS_UNKNOWN = 3;
	/** no sim **/
	public static final int SIM_NOT_PRESENT = 4;
	/** the sim can not be activated **/
	public static final int SIM_CAN_NOT_BE_ACTIVATED = 5;
	/** the activation is in process **/
	public static final int SIM_ACTIVATION_IN_PROCESS = 6;
	/** the activation has finished successfully **/
	public static final int SIM_ACTIVATION_SUCCESS = 7;
	/** The no connection while activating **/
	public static final int SIM_NO_CONNECTION_WHILE_ACTIVATING = 8;
	/** The airplane mode is activated **/
	public static final int SIM_AIRPLANE_MODE_ON = 9;
	
	
	/** Keep a reference to the context */
	private final Context context;
	
	private int apnStatus = SIM_ACTIVATION_CHECKING;
	
	private int previousapnStatus = -1;

	
	/** Contructor */
	public ActivationListenerService(Context context) {
		this.context = ContextUtils.buildContext(context);
		machine = new ApnCheckerStateMachine(ContextUtils.buildContext(context), apnStatusHandler);	
	}
	
	// ///// REMOTE SERVICE /////////////////////////////////////////////////

	@Override
	public int getStatus() throws RemoteException {
		return apnStatus;
	}
	
	@Override
	public int getStateMachineStatus(){
		return machine.getCurrentStatus();
	}
	@Override
	public int getStateMachineFinalStatus(){
		return machine.getFinalStatus();
	}
	
	@Override
	public int getLastKnowConnectStatus() {
		return machine.getLastKnowConnectStatus();
	}
	@Override
	public String getLastKnownApnName()
	{
		
		return machine.getLastKnownApnName();
	}

	@Override
	public void addListener(IBinder callbackMessengerBinder)
			throws RemoteException {
		Messenger callback = new Messenger(callbackMessengerBinder);
		if (callback != null && !callBacks.contains(callback))
			callBacks.add(callback);
	}
	
	/**
	 * Update the widgets with the given status. The update runs <u>in
	 * another thread!</u>
	 */
	private void fireEvent(final int status, Bundle statisticsbundle) {
		for (Messenger callback : new ArrayList<Messenger>(callBacks)) {
			Message msg = Message.obtain(null, status);
			msg.setData(statisticsbundle);
			try {
				callback.send(msg);
			} catch (RemoteException e) {
				callBacks.remove(callback);
			}
		}

		Thread thr = new Thread(){
			public void run()
			{
				WidgetUpdator.updateWidget(context, WidgetUpdator.WIDGET_4x1, status);
				WidgetUpdator.updateWidget(context, WidgetUpdator.WIDGET_3x2, status);		
			}
		};
		thr.start();	
	}
	

	@Override
	public void update(int widgetSize) throws RemoteException {
		WidgetUpdator.updateWidget(context, widgetSize, apnStatus);
	}

	@Override
	public void forceRefresh() throws RemoteException {
		machine.stop();
		machine = new ApnCheckerStateMachine(context, apnStatusHandler);
	}
	
	public void forceStop()
	{
		machine.stop();
	}
	
	@Override
	public void removeListener(IBinder callback) throws RemoteException {
		if (callback != null) {
			// The listeners are stored as Messengers wrapping the binder
			Messenger messenger = new Messenger(callback);
			if (callBacks.contains(messenger))
				callBacks.remove(messenger);
		}
	}

	@Override
	public void doCommand(int commandId) throws RemoteException {

		MainUsageService usageservice = null;
		UsageMeter usagemeter= null;
		
		usageservice = MainUsageService.getInstance();
		
		if(usageservice != null)
			usagemeter = usageservice.getUsage();
		
		Log.d(TAG,"Getting a command from widget");
		switch (commandId) {
		case COMMAND_ACTIVATION_STARTRED:
				// Once Done is accepted the MagThread follows the activation: the checker goes on from there
				if (!ActivityWebview.IsMagThreadRunning())
					machine.activationStarted();
			break;
		case COMMAND_ACTIVATED_STARTED:
			break;
		case COMMAND_ACTIVATION_CANCELED:

			Intent intent = new Intent("com.selsavan.close_webview");

			context.sendBroadcast(intent);

			if(NetworkUtils.isWiFiConnected(context))
				ActivityWebview.AbortMagThread();
			
			machine.activationCanceled();

			break;
		case COMMAND_ACTIVATION_FINISHED:
			machine.activationContinue();
			break;

		case COMMAND_UPDATE:
			WidgetUpdator.updateLast(context);
			break;

		case COMMAND_PROMO_MODE_CHANGED:
			int currentPromoMode = 0;
			
			if(usageservice != null)
				currentPromoMode = usageservice.GetPromoMode();
			
			if(currentPromoMode == 1)
			{
				apnStatus = SIM_ACTIVATION_CHECKING;
				
				previousapnStatus = apnStatus;
				
				machine.UIUpdateOperationApnIsActive();
				
				fireEvent(apnStatus, lastUsageBundle);
			}
			break;
		
		case COMMAND_PROMO_MODE_ACTIVATION:
			previousapnStatus = apnStatus;
			
			apnStatus = SIM_ACTIVATION_REQUIRED;
			
			machine.UIUpdateActivationApnIsActive();
			
			fireEvent(apnStatus, lastUsageBundle);
			
			break;
			
		case COMMAND_PROMO_MODE_REACTIVATION_POSTPAID:
			
			// Add Promo mode
			
			if(usagemeter != null)
				usagemeter.SetPromoMode(15);
			
			final Intent intentpromo= new Intent("com.selsavan.promo_mode_activation_running");

			context.sendBroadcast(intentpromo);
			
			Thread thr = new Thread(){
				public void run()
				{
					MainUsageService usageservice = null;
					UsageMeter usagemeter= null;
					
					usageservice = MainUsageService.getInstance();
					
					if(usageservice != null)
						usagemeter = usageservice.getUsage();
					try {
						sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(usagemeter != null)
						usagemeter.SetPromoMode(11);
					
					apnStatus = SIM_ACTIVATION_CHECKING;
					
					previousapnStatus = apnStatus;
					
					machine.UIUpdateOperationApnIsActive();
					
					fireEvent(apnStatus, lastUsageBundle);
					
			
				}
				
			};
			
			thr.start();
			
			break;
		case COMMAND_ACTIVATION_MOBILE_HOTSPOT:
			
			boolean isenable = MobileHotspotHelper.setMobileHotspot(context, true);

			if(isenable)
				WidgetUpdator.startWidgetMHS(context);
			else
				WidgetUpdator.updateMHS(context);

			break;
		case COMMAND_DESACTIVATION_MOBILE_HOTSPOT:
			 
			MobileHotspotHelper.setMobileHotspot(context, false);

			WidgetUpdator.updateMHS(context);
			break;
			
		case COMMAND_ACTIVATION_REQUIRED:
			// Show UI
			machine.UIUpdateActivationApnIsActive();
			
			break;
			
		case COMMAND_SIM_ACTIVE_WITH_WIFI:
			// Show UI
			machine.UIUpdateOperationApnIsActive();
			
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * ApnStatus Event Handler
	 */
	private Handler apnStatusHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if(msg.what == 0)
			{
				Log.d(TAG, "new activation status is "+msg.what );
				// Map the state machine status to the sim activation status
				switch(msg.arg1)
				{
				
				case -1:
					apnStatus = SIM_ACTIVATION_CHECKING;
					
					break;
				case 0:
					apnStatus = SIM_ACTIVATION_REQUIRED;
					
					break;
				case 1:
					apnStatus = SIM_ACTIVATED;
					
					break;
				case 8:
					apnStatus = SIM_AIRPLANE_MODE_ON;
					
					break;
				case 2:
					apnStatus = SIM_STATUS_UNKNOWN;
					
					break;
				case 3:
					apnStatus = SIM_NOT_PRESENT;
					
					break;
				case 4:
					apnStatus = SIM_CAN_NOT_BE_ACTIVATED;
					
					break;
				case 5:
					apnStatus = SIM_ACTIVATION_IN_PROCESS;

					break;
				case 7:
					apnStatus = SIM_NO_CONNECTION_WHILE_ACTIVATING;
					
					break;
				case 6:
					NotificationUtils.notifyActivated(context);
					apnStatus = SIM_ACTIVATION_SUCCESS;
					
					break;
				}
				
				lastApnStatus = apnStatus;
				
				lastUsageBundle = msg.getData();
				
				fireEvent(apnStatus, msg.getData());
				
				
			}
		}
	};
	

	@Override
	public void clearLocalStatistics() throws RemoteException {

		
	}
	@Override
	public void clearPromoStatistics() throws RemoteException {
		
		
	}
	@Override
	public void ActivatePromoMode() throws RemoteException {
		
	}
	@Override
	public void DisablePromoMode() throws RemoteException {

		
	}
	@Override
	public Bundle getStatistics() throws RemoteException {
		
		return null;
	}

	@Override
	public void ReStartModuleRadio() throws RemoteException {
		ApnCheckerStateMachine.State restartRilState =new RestartRadioModule(context, machine, new BothApnsCheck(context, machine), false);
		machine.changeStateTo(restartRilState);
	}
}
