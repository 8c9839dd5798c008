/*
 * Turns broadcast intents into commands for the activation service or into activity launches.
 * onReceive looks up the IApnService through APNServiceHelper. It then compares the intent's
 * action with each ACTION_ constant in turn and forwards the matching ActivationListenerService
 * COMMAND_ id through doCommand. The plan and home-page actions start ActivityHome instead, and
 * the start actions call ActivationUtils.ShowAddDataBrowserinWebUI. The activation, account and
 * plan branches, and any unmatched action, also clear the notification. register and deregister
 * add and remove this instance as a runtime receiver, so both must be called on the same context.
 */
package com.selsavan.apnservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import com.selsavan.activities.ActivityHome;
import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine;
import com.selsavan.app.Log;
import com.selsavan.utils.APNServiceHelper;
import com.selsavan.utils.ActivationUtils;
import com.selsavan.utils.NotificationUtils;
import com.selsavan.utils.PreferencesUtils;

/** This broadcast receiver handles every action that can be done from the notification bar or the sim activator widget */
public class ActivationStateReceiver extends BroadcastReceiver {
    // MARK: ACTIVATION
	private static final String TAG = "ATTAPNWidget";

	/** The activation process is about to start */
	public static final String ACTION_ACTIVATION_STARTED = "com.selsavan.ACTIVATION_STARTED";

	/** The activation starts now for the plan given in the extra "plan" (ActivationUtils.ActivationPlan) */
	public static final String ACTION_ACTIVATION_NOW_STARTED = "com.selsavan.ACTIVATION_NOW_STARTED";
	
	public static final String ACTION_ACTIVATED_STARTED = "com.selsavan.ACTIVATED_STARTED";

	/** The activation process has been cancelled */
	public static final String ACTION_ACTIVATION_CANCELED = "com.selsavan.ACTIVATION_CANCELED";

	/** The activation process has finished */
	public static final String ACTION_ACTIVATION_FINISHED = "com.selsavan.ACTIVATION_FINISHED";

	
    public static final String ACTION_EMPTY_ACTION = "com.selsavan.ACTIVATION_EMPTY_ACTION";
	
	public static final String ACTION_OPEN_PLAN = "com.selsavan.ACTIVATION_OPEN_PLAN";

	public static final String ACTION_UPDATE_WIDGET = "com.selsavan.ACTION_UPDATE_WIDGET";

	public static final String ACTION_PROMO_MODE_ACTIVATION = "com.selsavan.ACTION_PROMO_MODE_ACTIVATION";
	
	public static final String ACTION_PROMO_MODE_REACTIVATION_POSTPAID = "com.selsavan.ACTION_PROMO_MODE_REACTIVATION_POSTPAID";
	
	public static final String ACTION_ACTIVATION_MOBILE_HOTSPOT = "com.selsavan.ACTION_ACTIVATION_MOBILE_HOTSPOT";
	 
	public static final String ACTION_DESACTIVATION_MOBILE_HOTSPOT = "com.selsavan.ACTION_DESACTIVATION_MOBILE_HOTSPOT";
	
	public static final String ACTION_OPEN_HOME_PAGE = "com.selsavan.ACTION_OPEN_HOME_PAGE";
	
	public static final String ACTION_VIEW_MY_ACCOUNT = "com.selsavan.VIEW_MY_ACCOUNT";
	
	public static final String ACTION_ACTIVATION_REQUIRED = "com.selsavan.ACTION_ACTIVATION_REQUIRED";
	
	public static final String ACTION_SIM_ACTIVE_WITH_WIFI = "com.selsavan.ACTION_SIM_ACTIVE_WITH_WIFI";
	
	/**
	 * When set, onReceive skips the APNServiceHelper lookup.
	 */
	private ApnCheckerStateMachine machine = null;
	
	/**
	 * Leaves machine null so onReceive fetches the service itself; the system needs a public
	 * no-argument constructor to create a receiver declared in the manifest.
	 */
	public ActivationStateReceiver()
	{
		machine = null;
		
	}
	
	public ActivationStateReceiver(ApnCheckerStateMachine machine)
	{
		this.machine = machine;
	}

	@Override
	public void onReceive(final Context context, Intent intent) {

		
		Log.d(TAG, "receive a command from a widger");
		
		IApnService service = null;
		
		// The service is looked up only when no machine was passed in, and the lookup may still
		// return null, which is handled just below.
		if(machine == null)
			service = APNServiceHelper.GetAPNService(context);
		
		// A missing service drops the intent entirely, even for the branches that only start
		// activities or clear the notification.
		if (service == null) {
			Log.d(TAG, "the activation listener service is not responding");
		} else {
			// Both start actions share this branch, and the presence of the plan extra decides
			// which ShowAddDataBrowserinWebUI overload runs.
			if (ACTION_ACTIVATION_STARTED.equals(intent.getAction()) || ACTION_ACTIVATION_NOW_STARTED.equals(intent.getAction())) {
				// Close notification
				NotificationUtils.clearNotification(context);
				
				// The extra must hold a Serializable ActivationUtils.ActivationPlan, or the cast
				// throws ClassCastException.
				if (intent.hasExtra("plan"))
					ActivationUtils.ShowAddDataBrowserinWebUI(context, (ActivationUtils.ActivationPlan) intent.getSerializableExtra("plan"));
				else
					startBrowser(context);

				// Inform the service
				try {
					// Sent after the browser is opened; the service then calls
					// machine.activationStarted() unless the webview's MagThread is already
					// running.
					service.doCommand(ActivationListenerService.COMMAND_ACTIVATION_STARTRED);
				} catch (RemoteException e) {
					Log.d(TAG, "Could not send a command to a ActivationListenerService");
				}
			} else if (ACTION_ACTIVATED_STARTED.equals(intent.getAction())) {
				
				// Unlike the branch above, no command is sent to the service here.
				startBrowser(context);
				
				NotificationUtils.clearNotification(context);
			} else if (ACTION_ACTIVATION_CANCELED.equals(intent.getAction())) {
				NotificationUtils.clearNotification(context);

				try {
					// The service broadcasts the close-webview intent, aborts the MagThread when
					// WiFi is connected, and cancels the state machine's activation.
					service.doCommand(ActivationListenerService.COMMAND_ACTIVATION_CANCELED);
				} catch (RemoteException e) {
					Log.d(TAG,
							"Could not send a command to a ActivationListenerService");
				}
			} else if (ACTION_ACTIVATION_FINISHED.equals(intent.getAction())) {
				NotificationUtils.clearNotification(context);

				try {
					// The service answers this by calling activationContinue on the state machine.
					service.doCommand(ActivationListenerService.COMMAND_ACTIVATION_FINISHED);
				} catch (RemoteException e) {
					Log.d(TAG,
							"Could not send a command to a ActivationListenerService");
				}
			} else if (ACTION_VIEW_MY_ACCOUNT.equals(intent.getAction())) {
				
				viewMyAccount(context);

				// Hide the notification if any
				NotificationUtils.clearNotification(context);
			} else if (ACTION_OPEN_PLAN.equals(intent.getAction())) {

				Intent myIntent = new Intent(context,
						ActivityHome.class);

				// Required because the receiver's context is not an Activity; without this flag
				// startActivity throws.
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Tab 0 is fixed here, while the home-page action below reopens the tab saved in
				// preferences.
				myIntent.putExtra("open_tab", 0);
				context.startActivity(myIntent);

				NotificationUtils.clearNotification(context);

			} else if (ACTION_UPDATE_WIDGET.equals(intent.getAction())) {

				// The service acts on this only when the usage service reports promo mode 1,
				// resetting the status to checking and firing an event.
				try {
					service.doCommand(ActivationListenerService.COMMAND_PROMO_MODE_CHANGED);

				} catch (Exception ex) {

					// This branch and the later ones catch Exception rather than only
					// RemoteException, so runtime errors from the service call are logged as well.
					Log.d(TAG,"Could not send a updatecommand to a ActivationListenerService");
				}
			} else if (ACTION_PROMO_MODE_ACTIVATION.equals(intent.getAction())) {

				try {
					service.doCommand(ActivationListenerService.COMMAND_PROMO_MODE_ACTIVATION);
				} catch (Exception ex) {
					Log.d(TAG,"Could not send a promo activation to a ActivationListenerService");
				}
				
			} else if (ACTION_PROMO_MODE_REACTIVATION_POSTPAID.equals(intent.getAction())) {

				try {
					// The service sets promo mode 15, then on a background thread sleeps 5000 ms,
					// sets mode 11 and resets the status to checking.
					service.doCommand(ActivationListenerService.COMMAND_PROMO_MODE_REACTIVATION_POSTPAID);
				} catch (Exception ex) {
					Log.d(TAG,"Could not send a promo reactivation postpaid to a ActivationListenerService");
				}
				
			} else if (ACTION_ACTIVATION_MOBILE_HOTSPOT.equals(intent.getAction())) {


				try {
					// The service tries to enable the hotspot and refreshes the hotspot widget
					// whether or not that succeeds.
					service.doCommand(ActivationListenerService.COMMAND_ACTIVATION_MOBILE_HOTSPOT);
				} catch (Exception ex) {
					Log.d(TAG,"Could not send activate mhs to a ActivationListenerService");
				}
			}
			else if (ACTION_DESACTIVATION_MOBILE_HOTSPOT.equals(intent.getAction())) {


				try {
					service.doCommand(ActivationListenerService.COMMAND_DESACTIVATION_MOBILE_HOTSPOT);
				} catch (Exception ex) {
					Log.d(TAG,"Could not send desactivate mhs to a ActivationListenerService");
				}
			} else if (ACTION_OPEN_HOME_PAGE.equals(intent.getAction())) {

				// The tab number comes from preferences, so the home screen reopens where it was
				// left.
				int currentTab = PreferencesUtils.getCurrentTabNumber(context);
				Intent myIntent = new Intent(context, ActivityHome.class);

				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				myIntent.putExtra("open_tab", currentTab);
				context.startActivity(myIntent);
			} else if (ACTION_ACTIVATION_REQUIRED.equals(intent.getAction())) {


				try {
					service.doCommand(ActivationListenerService.COMMAND_ACTIVATION_REQUIRED);
				} catch (Exception ex) {
					Log.d(TAG,"Could not send activation required to a ActivationListenerService");
				}
			} else if (ACTION_SIM_ACTIVE_WITH_WIFI.equals(intent.getAction())) {


				try {
					service.doCommand(ActivationListenerService.COMMAND_SIM_ACTIVE_WITH_WIFI);
				} catch (Exception ex) {
					Log.d(TAG,"Could not send Sim is active with WiFi on to a ActivationListenerService");
				}
			} else {
				// Any action not matched above, ACTION_EMPTY_ACTION included, only clears the
				// notification.
				NotificationUtils.clearNotification(context);
			}
		}
	}

	
	private void startBrowser(final Context context){
		
		ActivationUtils.ShowAddDataBrowserinWebUI(context);
		
	}

	public void viewMyAccount(final Context context)
	{
	}
	
	/**
	 * Register this broadcast in the context that is passed.
	 * 
	 * @param context
	 *            The application context
	 */
	public void register(Context context) {
		// Only these nine actions reach this runtime registration; the hotspot, home-page,
		// account, now-started, activation-required and WiFi actions handled in onReceive are not
		// in the filter.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_ACTIVATED_STARTED);
		intentFilter.addAction(ACTION_ACTIVATION_CANCELED);
		intentFilter.addAction(ACTION_ACTIVATION_STARTED);
		intentFilter.addAction(ACTION_ACTIVATION_FINISHED);
		intentFilter.addAction(ACTION_EMPTY_ACTION);
		intentFilter.addAction(ACTION_OPEN_PLAN);
		intentFilter.addAction(ACTION_UPDATE_WIDGET);
		intentFilter.addAction(ACTION_PROMO_MODE_ACTIVATION);
		intentFilter.addAction(ACTION_PROMO_MODE_REACTIVATION_POSTPAID);
		context.registerReceiver(this, intentFilter);
	}

	/**
	 * Removes this broadcast receiver from the given context
	 * 
	 * @param context
	 *            The application context
	 */
	public void deregister(Context context) {
		// unregisterReceiver throws IllegalArgumentException if this instance was not registered
		// on that context.
		context.unregisterReceiver(this);
	}

}
