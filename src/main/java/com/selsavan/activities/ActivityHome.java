/*
 * Runs the app's home screen. Each RefreshUI reads permission, SIM, APN-status and usage-meter
 * state, picks a layout from LAYOUT_LIST for that state and fills it: the usage ring, breakdown
 * rows, warnings, footer links and notification rows. Lifecycle methods, widget listeners, the
 * SimAPIService connection and the ServiceBroadCastReceiver, registered between onStart and
 * onStop, all lead back to it. A second path drives an embedded web login from a four-digit pin
 * pad: the current OpeCode step is kept in preferences, WebViewClient callbacks advance it by
 * injecting scripts, and two mHandler deadlines turn stalls into errors sent back through the
 * receiver. Manual syncs go through StartManuelSync, whose counter withholds the retry link for a
 * day after two attempts.
 */
package com.selsavan.activities;
import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.selsavan.R;
import com.selsavan.apnservice.ActivationStateReceiver;
import com.selsavan.appusage.UsageStatsHelper;
import com.selsavan.control.CircleView;
import com.selsavan.control.CircularProgressBar;
import com.selsavan.control.CircularProgressControl;
import com.selsavan.control.CustomAlertDialog.OnAlertDialogListener;
import com.selsavan.control.CustomAlertDialog;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.libcommon.network.HTTPRequestHelper;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsageMeter;
import com.selsavan.libusagemeter.UsagePlan;
import com.selsavan.mobilehotspot.ClientsHotSpotManager;
import com.selsavan.notifications.NotificationItem;
import com.selsavan.sms.SmsHelper;
import com.selsavan.usagemeter.SimAPIService;
import com.selsavan.utils.ActivationUtils;
import com.selsavan.utils.FontHelper;
import com.selsavan.utils.NetworkUtils;
import com.selsavan.utils.PermissionUtils;
import com.selsavan.utils.PreferencesUtils;
import com.selsavan.utils.UsageMeterUtils;
import com.selsavan.utils.ViewManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * Every widget listener, WebViewClient callback and mHandler post below runs on the main thread.
 * The two worker threads, the buy-URL check and the temporary-password wait, hand their results
 * back through a broadcast or through mHandler, though the wait thread also removes the operation
 * deadline and stores the login step itself.
 */
@SuppressWarnings({"PointlessBooleanExpression", "unused", "ConstantConditions"})
public class ActivityHome extends ActivityBase {
	private static final String TAG                                            = "ActivityHome";
	// Ninety seconds, the same delay SetTimeoutPage posts as 90 * 1000 for
	// pageLoadTimeOutRunnable.
	private static final int    TIMEOUT_PAGE_LOAD                              = 90000;
	// Fifteen seconds, the deadline ResetPassword passes as a literal to SetTimeoutOperation when
	// it starts the reset.
	private static final int    TIMEOUT_RESET_PASSWORD                         = 15000;
	// Fifteen seconds, the deadline armed as a literal when the forgot-password page arrives and
	// the request form is submitted.
	private static final int    TIMEOUT_REQUEST_TEMPORARY_PASSWORD             = 15000;
	// Forty seconds, the literal deadline armed when the request-new-password page arrives and the
	// wait for the SMS begins.
	private static final int    TIMEOUT_WAITING_TEMPORARY_PASSWORD             = 40000;
	// Fifteen seconds, the literal deadline SendTempPassword arms before it submits the temporary
	// password.
	private static final int    TIMEOUT_INPUT_NEW_PASSWORD						= 15000;
	
	// Static, so one lock is shared by every instance and by the static messageUpdated and
	// deleteItem, which hold it around their SmsHelper read-state updates and deletions so those
	// never interleave.
	private static final Lock             updateMessageLock        = new ReentrantLock();

	/**
	 * This event is raised when User try to update messages list
	 */
	public static final String INTENT_EVENT_REFRESH_CONTENT_NOTIFICATION_LIST = "com.selsavan.refresh_content_notifications_list";
	/**
	 * This event is raised when User try to read message
	 */
	public static final String INTENT_EVENT_OPEN_NOTIFICATION_VIEW            = "com.selsavan.open_notification_view";
	/**
	 * This event is raised when messages list has been updated
	 */
	public static final String INTENT_EVENT_MESSAGE_IS_UPDATED                = "com.selsavan.notifications_message_is_updated";
	/**
	 * This event is raised when the activation process need an update
	 */
	public static final String INTENT_EVENT_START_UPDATE_IF_NEEDED			  = "com.selsavan.activation_start_update";
	/**
	 * This event is raised when the activation process need to restart a manual sync
	 */
	public static final String	INTENT_EVENT_ACTIVATION_START_MANUAL_SYNC	  = "com.selsavan.activation_start_manual_sync";
	/**
	 * This event is raised when the activation process started a manual sync
	 */
	public static final String	INTENT_EVENT_ACTIVATION_MANUAL_SYNC_STARTED	  = "com.selsavan.activation_manual_sync_started";
	/**
	 * This event is raised when the activation process failed to activate the app
	 * Parameter: ErrCode
	 */
	public static final String	INTENT_EVENT_ACTIVATION_APP_FAILED			  = "com.selsavan.activation_app_failed";
	
	/**
	 * This event is raised when the WiFi location permission has been granted
	 */
	public static final String	INTENT_EVENT_WIFI_PERMISSION_GRANTED		  = "com.selsavan.wifi_location_permission_granted";
	
	/**
	 * This event is raised when connecting to the mobile network
	 */
	public static final String INTENT_EVENT_CONNECTING_TO_MOBILE_NETWORK      = "com.selsavan.connecting_to_mobile_network_please_wait";
	/**
	 * This event is raised to close the permissions dialog
	 */
	public static final String	INTENT_EVENT_CLOSE_PERMISSIONS_DIALOG		  = "com.selsavan.close_permissions_dialog";
	
	/**
	 * This event carries the result of the GoPhone buy URL check.
	 */
	public static final String	INTENT_EVENT_GOPHONE_BUY_URL_CHECK_RESULT        = "com.selsavan.gophone_buy_url_check_result";
	
	/**
	 * This event is raised to show the GoPhone login error.
	 */
	public static final String	INTENT_EVENT_GOPHONE_SHOW_LOGIN_ERROR        = "com.selsavan.gophone_show_login_error";
	
	// Sent by the AutoLogin runnable, which writes the same literal, one second after the second
	// successful login; the receiver answers by showing the automatic-login question through
	// AskForAutoLogin.
	public static final String	INTENT_EVENT_GOPHONE_SHOW_AUTO_LOGIN        = "com.selsavan.gophone_show_auto_login";
	
	// Carries the received SMS text in the msg extra; the receiver hands it to
	// GetTemporaryPassword, which pulls the temporary password out of it for the reset flow.
	public static final String INTENT_EVENT_TEMPORARY_PASSWORD_RECEIVED     = "com.selsavan.gophone_temporary_password";


	// Thirty seconds, the same limit the polling thread in WaitingForTemporaryPassword writes as
	// 30000.
	private static final long   TIMEOUT_SMS_RECEIVING                          = 30000L;  // 30 seconds
	// One day; ShowWarningOrError computes the same 24-hour window itself when it decides whether
	// the retry link may be offered again.
	private static final long MINIMAL_MANUAL_SYNC_ATTEMPT_DELAY                = 24L * 1000 * 60 * 60; // 24 hours
	// 86,400,000 ms. IsUsageExceedPlan divides a millisecond distance by it to get whole days; the
	// long literal keeps the product in long arithmetic.
	public static final long MILLISECONDS_IN_DAY                               = 24L * 1000 * 60 * 60; // 24 hours

	// Pairs each index passed to m_viewManager.ShowView or ShowSubLayout with the layout it
	// reveals, e.g. 13 for the no-SIM layout, 7 for the usage layout and 3 and 6 for its domestic
	// and shared sub-layouts. The indices are sparse and unrelated to position, so a new layout
	// needs its own pair here and a call that uses the same index.
	private static final int[][]                LAYOUT_LIST                                    =
	                                                                                           {
	        					{ 7, R.id.LayoutUsageDataPlan },
	                            { 13, R.id.LayoutNoSimCard },
	                            { 14, R.id.LayoutPrimaryUser },
	                            { 3, R.id.LinearLayoutDomesticPlan },
	                            { 6, R.id.LinearLayoutSharePlan },
	                            { 11, R.id.LayoutGoPhoneMessage },
	                            { 12, R.id.LayoutGoPhoneNoApn },
	                            { 16, R.id.LayoutActivationWizard },
	                            { 17, R.id.LayoutGoPhoneActivation },
	                            { 18, R.id.LayoutCricketWirelessMessage },
	                                                                                           };

	// The container passed as the second argument of every ShowView, ShowSubLayout and
	// HideAllViews call, which write it out directly rather than using this constant.
	private static final int                    Home_Main_Layout                               = R.id.HomeMainLayout;
	// *************** Members

	private ActivityHome               m_activity                                     = null;

	// *************** Managers & Handlers
	private ViewManager                m_viewManager                                  = null;
	// Set by mSimAPIConnection once the bind completes and cleared on disconnect or in
	// doUnbindService; it is null until then, so callers of getSimAPIService test it first, as
	// OpenActivationWizard does.
	private SimAPIService              mBoundSimAPIService                            = null;

	// *************** Listener & Receiver
	private ActivityHome.ServiceBroadCastReceiver m_broadcastreceiver                            = null;
	// *************** Usage Views
	private CircularProgressBar        m_CircularProgress                             = null;

	// Found only in RefreshUIUsageMeter, so it stays null until the usage layout has been shown.
	// The seek-bar callbacks test it, while mOnRefreshListener, which is only ever attached to
	// this container, uses it directly.
	private SwipeRefreshLayout         m_SwipeContainer                               = null;
	// *************** Radio Buttons
	private RadioGroup                 m_RadioGroup_data_usage                        = null;
	// *************** Kind of progress
	private int                        m_CirProgressKind                              = 0;

	// Found once in InitControls. RefreshUIUsageMeter, UpdateDomesticAlert and DisplayUsageMeter
	// call isChecked on it without a null test, so the layout is expected to contain the switch.
	private SwitchCompat             m_Switch_alarm_usage                           = null;

	// *************** Dialog
	private Dialog                     m_dialogDisclaimer                             = null;

	// Non-null while a built EULA dialog has not been accepted; RefreshUI shows this same dialog
	// again instead of building a second one, and the accept handler clears it.
	private Dialog m_eulaDialog = null;

    // The four pin digits, each either empty or one character. addPinCode fills the first empty
    // one, SetPin keeps each in step with its box, and getPinCode concatenates them, so an empty
    // code means no digit has been entered. They live only in this object, so a recreated activity
    // starts with none.
    private String mPin1 = "";
    private String mPin2 = "";
    private String mPin3 = "";
    private String mPin4 = "";
    // Display boxes for the digits; InitPinPad makes them non-clickable and removes their key
    // listener, so only the pad buttons, through SetPin, change their text.
    private EditText mEditPin1 = null;
    private EditText mEditPin2 = null;
    private EditText mEditPin3 = null;
    private EditText mEditPin4 = null;
    // The pad and web page containers that the ShowWebView method swaps; both are found when the
    // pin-pad view is refreshed, and that method does nothing until both exist.
    private ViewGroup mLayoutPad = null;
    private ViewGroup mLayoutWebView = null;
    // Created by InitWebView during the pin-pad refresh and null before it, which is why
    // dispatchKeyEvent and onHomeClicked test it. Login and ResetPassword use it directly, so they
    // are only reached after that refresh has run.
    private WebView mWanWebView;
    // Created with the no-argument constructor while the activity object is built, so it posts to
    // the main thread's looper. Every delayed step and deadline below goes through it, and
    // removeCallbacks on it is how the deadlines are cancelled.
    private Handler mHandler = new Handler();
    // Written by GetTemporaryPassword from the receiver and polled by the thread in
    // WaitingForTemporaryPassword; each new wait resets the flag to false and the password to
    // empty before polling starts, so an SMS that arrived earlier does not count.
    private boolean mTemporaryPasswordHasBeenReceived = false;
    private String mTemporaryPassword = "";

	// Non-null while the permissions dialog is up. onResume skips restoring the recorded dialog
	// while it is set, ShowAllPermissionsNotset uses it to avoid a second one, and the dialog's
	// button or ClosePermissionsDialog clears it.
	private Dialog m_dialogPermissions = null;
	
	// Posted three seconds after RefreshUI while the bar still ignores touches from startup. It
	// only turns that flag off, so a post left over from an earlier refresh changes nothing
	// further.
	private final Runnable EnableCircularProgressevents = new Runnable() {
		public void run() {
			// Activates the events
			if (m_CircularProgress != null)
				m_CircularProgress.SetIgnoreTouchEventAtStartup(false);
		}
	};

	// Second attempt posted 20 s after a manual sync could not start, from ActivateApp with retry,
	// DisplayUpdateScreen and the start-manual-sync broadcast. If this attempt also fails it only
	// logs and hides the progress dialog; nothing schedules a third try.
	private Runnable ShowMagSyncStartedRunnable = new Runnable() {
		public void run() {

            if (!StartManuelSync())
			{
				Logger.e(TAG, "New attempt to mag sync has failed");

				ActivityUIHelper.INSTANCE.HideProgressDialog();
			}
		}
	};

	// Link that ShowWarningOrError attaches when the last error code is 0. Before API 23 it goes
	// straight to ActivateApp. From 23 on the phone-state and SMS permissions are settled first,
	// and ActivateApp is reached only when neither status is DENIED.
	private View.OnClickListener mOnClickTapHeretoActivatetheApp = new View.OnClickListener() {
		/**
		 * called when clicked on this button
		 */
		public void onClick(final View v) {
			Logger.i(TAG, "Link <Tap Here to Activate the App> clicked");
			
			// The tests run from the most specific: both denied with both do-not-ask flags opens
			// settings; both denied with neither flag requests both at once; then each denied
			// permission whose flag is clear is requested alone; any denial left opens settings.
			// Example: both denied, phone flag set and SMS flag clear fails the first three tests
			// and requests only SMS.
			if (Build.VERSION.SDK_INT >= 23)
			{	
					boolean phoneNoNeverAskAgain = PreferencesUtils.getUserHasCheckDoNotAskMeAgainForPhonePermission(m_activity);
					boolean smsNoNeverAskAgain = PreferencesUtils.getUserHasCheckDoNotAskMeAgainForSmsPermission(m_activity);
					PermissionUtils.PermissionStatus phoneStatus = PermissionUtils.getPermissionStatus(m_activity, Manifest.permission.READ_PHONE_STATE);
					PermissionUtils.PermissionStatus smsStatus = PermissionUtils.getPermissionStatus(m_activity, Manifest.permission.READ_SMS);
					if ((phoneStatus == PermissionUtils.PermissionStatus.DENIED) && (smsStatus == PermissionUtils.PermissionStatus.DENIED) && phoneNoNeverAskAgain && smsNoNeverAskAgain)
					{
						Logger.i(TAG, "User has checked do not ask me again for phone & sms, we open App settings");
						ActivityUIHelper.INSTANCE.OpenApplicationSettings(m_activity);
						
						return;
					}
					else if ((phoneStatus == PermissionUtils.PermissionStatus.DENIED) && (smsStatus == PermissionUtils.PermissionStatus.DENIED) && (!phoneNoNeverAskAgain) && (!smsNoNeverAskAgain))
					{
						Logger.i(TAG, "User request for phone & sms Permissions");

						ActivityUIHelper.INSTANCE.RequestAllPermissions(m_activity);
						
						return;
					}
					else if ((phoneStatus == PermissionUtils.PermissionStatus.DENIED) && (!phoneNoNeverAskAgain))
					{
						Logger.i(TAG, "User request for phone Permission");
						
						ActivityUIHelper.INSTANCE.RequestPermission(m_activity, Manifest.permission.READ_PHONE_STATE);
						return;
					}
					else if ((smsStatus == PermissionUtils.PermissionStatus.DENIED) && (!smsNoNeverAskAgain))
					{
						Logger.i(TAG, "User request for sms Permission");
						ActivityUIHelper.INSTANCE.RequestPermission(m_activity, Manifest.permission.READ_SMS);
						
						return;
					}
					else if ((phoneStatus == PermissionUtils.PermissionStatus.DENIED) || (smsStatus == PermissionUtils.PermissionStatus.DENIED))
					{
						Logger.i(TAG, "User has checked do not ask me again for phone or sms, we open App settings");
						ActivityUIHelper.INSTANCE.OpenApplicationSettings(m_activity);
						
						return;
					}
			} 
			
			ActivateApp("Link <Tap Here to Activate the App>",false);
		}
	};

	// Link attached when the last error code is not 0 and the 24-hour lockout allows it. Off Wi-Fi
	// it starts a manual sync and, when that cannot start, broadcasts the activation-failed event
	// with ErrCode 1, which the receiver turns into the update-failed dialog. On Wi-Fi no sync is
	// attempted at all.
	private View.OnClickListener mOnClickTapHereToTryAgain = new View.OnClickListener() {	    

	    /**
	     * called when clicked on this button
	     */
	    @Override
	    public void onClick(final View v) {

	        Logger.i(TAG, "Link <Tap Here to Try Again> clicked");

	    	// only for WAN
	        if (!NetworkUtils.isWiFiConnected( m_instance))
	        {
	            if (!StartManuelSync())
	            {
	            	Intent errorIntent = new Intent(ActivityHome.INTENT_EVENT_ACTIVATION_APP_FAILED);
	            	
	            	errorIntent.putExtra("ErrCode", 1);
					ActivityHome.this.sendBroadcast(errorIntent);
	            }
	        }
	        else // WiFi connected: a message is shown
	        {
	            ActivityUIHelper.INSTANCE.DialogManager(m_activity, 10); // WIFI dialog
	        }
	    }
	};
	
	// Listener for the second warning link, which ShowWarningOrError shows only for its two listed
	// error groups; it opens a chooser for a mailto intent to the support address.
	private View.OnClickListener mOnClickAttmail = new View.OnClickListener() {

		/**
		 * called when clicked on this button
		 */
		public void onClick(final View v) {
			Logger.i(TAG, "Link <" + "support@mail.example" + "> clicked");
			Intent sendEmail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
			ActivityHome.this.startActivity(Intent.createChooser(sendEmail, "support@mail.example"));
		}
	};

	private View.OnClickListener                mOnClickDataUsageDisclaimer                    = new View.OnClickListener()
	                                                                                      {

		                                                                                      /**
		                                                                                       * called when clicked on
		                                                                                       * data usage disclaimer
		                                                                                       */
		                                                                                      @Override
		                                                                                      public void onClick(
		                                                                                              final View v)
		                                                                                      {

			                                                                                      // At most one disclaimer is open at a time: the
			                                                                                      // field is set when the dialog is built and cleared
			                                                                                      // only by its close button, so taps while it is
			                                                                                      // showing return here.
			                                                                                      if (m_dialogDisclaimer != null)
				                                                                                      return;

			                                                                                      String message = getString(R.string.mobile_plan_disclaimer_infos);
			                                                                                      int mode = MainUsageService.INSTANCE.GetPromoMode();
			                                                                                      UsageMeter um = MainUsageService.INSTANCE.getUsage();
			                                                                                      if(um != null) {
			                                                                                          String type = um.GetOptionString("accountType", "");
			                                                                                          String subtype = um.GetOptionString("accountSubType", "");
			                                                                                          // Account type B with subtype U overrides the mode
			                                                                                          // with 11, which is above 1, so those accounts
			                                                                                          // always get the promo wording whatever GetPromoMode
			                                                                                          // returned; without a meter only the promo mode
			                                                                                          // decides.
			                                                                                          if(subtype.equals("U") && type.equals("B")) {
			                                                                                              mode = 11;
			                                                                                          }
			                                                                                      }
			                                                                                      if(mode > 1) {
			                                                                                          message = getString(R.string.mobile_plan_disclaimer_infos_promo_mode);
			                                                                                      }                                        
			                                                                                      
			                                                                                      CustomAlertDialog dlg = new CustomAlertDialog(
			                                                                                              m_instance);

			                                                                                      dlg.setContentMessage(fromHtml(message));
				                                                                                  dlg.setContentMessageWithLink(true);
				                                                                                  
			                                                                                      dlg.setOnAlertDialogListener(
			                                                                                                                   new CustomAlertDialog.OnAlertDialogListener()
			                                                                                              {
				                                                                                              /**
				                                                                                               * called
				                                                                                               * when
				                                                                                               * User
				                                                                                               * clicked
				                                                                                               * on
				                                                                                               * Positive
				                                                                                               * Button
				                                                                                               * in
				                                                                                               * dialog
				                                                                                               */
				                                                                                              @Override
				                                                                                              public void onPositiveButtonClicked(
				                                                                                                                                  Dialog dialog)
					                                                                                          {
				                                                                                                  // Clearing the field here is what lets a later tap
				                                                                                                  // build the dialog again.
				                                                                                                  dialog.cancel();
				                                                                                                  m_dialogDisclaimer = null;
					                                                                                          }

				                                                                                              /**
				                                                                                               * called
				                                                                                               * when
				                                                                                               * User
				                                                                                               * clicked
				                                                                                               * on
				                                                                                               * Negative
				                                                                                               * Button
				                                                                                               * in
				                                                                                               * dialog
				                                                                                               */
				                                                                                              @Override
				                                                                                              public void onNegativeButtonClicked(
				                                                                                                                                  Dialog dialog)
					                                                                                          {
					                                                                                          // nothing
					                                                                                          // to
					                                                                                          // do
					                                                                                      }

					                                                                                      /**
					                                                                                       * called
					                                                                                       * when
					                                                                                       * User
					                                                                                       * clicked
					                                                                                       * on
					                                                                                       * Neutral
					                                                                                       * Button
					                                                                                       * in
					                                                                                       * dialog
					                                                                                       */
				                                                                                              @Override
				                                                                                              public void onNeutralButtonClicked(
				                                                                                                      Dialog dialog)
				                                                                                              {

				                                                                                              }
			                                                                                          });

			                                                                                      m_dialogDisclaimer = dlg.CreateDialog(
			                                                                                              false,
			                                                                                              R.string.usage_close_button,
					                                                                                      0,
					                                                                                      0,
					                                                                                      R.layout.layout_dialog_title,
					                                                                                      R.string.usage_data_usage_disclaimer_dialog);

			                                                                                      m_dialogDisclaimer.show();
		                                                                                      }
	                                                                                      };

    // Both wizard buttons go through OpenActivationWizard with their own plan; it ignores the tap
    // while another plan is already stored.
    private View.OnClickListener mButtonMonthlyPlanActivateNowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OpenActivationWizard(ActivationUtils.ActivationPlan.EAPPostpaidPlan);
        }
    };

    private View.OnClickListener mButtonGophonePrepaidPlanActivateNowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OpenActivationWizard(ActivationUtils.ActivationPlan.GoPhonePrepaidPlan);
        }
    };

    // Kind 0 means used, and any other checked id sets kind 1, remaining. CalculateAlarmValue runs
    // before RefreshUI so the saved alert percent is first flipped to the new kind, e.g. an alert
    // at 30% used is saved as 70% remaining, and the bar is then redrawn with it.
    private RadioGroup.OnCheckedChangeListener mRadioGroupDataUsage = new RadioGroup.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			if (checkedId ==  R.id.RadioButton_Used)
				m_CirProgressKind = 0;
			else
				m_CirProgressKind = 1;

			// We Update the Alert Value according to the new Kind
			CalculateAlarmValue(m_CirProgressKind);

			RefreshUI();
		}
	};

	private CompoundButton.OnCheckedChangeListener mSwitchAlarmUsage = new CompoundButton.OnCheckedChangeListener()
	{

		/**
		 * The change listener that will be called when the data 
		 * alarm usage status of the {@code m_Switch_alarm_usage} calls back.
		 *
		 * @see CompoundButton.OnCheckedChangeListener
		 */
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked)
		{
			// The seek bar follows the switch and is drawn in the current kind; Update_Alarm then
			// refreshes the alert text and the bar's alarm mark before the switch state is saved.
			if (m_CircularProgress != null)
				m_CircularProgress.ShowSeekBar(isChecked, m_CirProgressKind);

			Update_Alarm(isChecked);
			
			//Keep in memory the alarm state
			PreferencesUtils.setDomesticAlertFlag(m_instance, isChecked);
			
			// Refresh the UI
			RefreshUI();
		}
	};

	private CircularProgressBar.OnCircularSeekBarChangeListener mOnCircularSeekBarChangeListener = new CircularProgressBar.OnCircularSeekBarChangeListener() {

		@Override
		public void onProgressChanged(CircularProgressBar circularSeekBar,
				int progress, boolean fromUser) {

			// Each position change recomputes and saves the alert byte value, so the stored value
			// tracks the thumb while it moves rather than only when it is released.
			UpdateDomesticAlert();
		}

		@Override
		public void onStartTrackingTouch(CircularProgressBar seekBar) {
			// Pull-to-refresh is turned off while the thumb is dragged, so a vertical drag on the
			// circle cannot trigger a sync; the stop callback turns it back on.
			Logger.i(TAG, "Starts Alarm tracking.");

			if (m_SwipeContainer != null)
				m_SwipeContainer.setEnabled(false);
		}

		@Override
		public void onStopTrackingTouch(CircularProgressBar seekBar) {

			// StopTracking saves the percent in the current kind and recomputes the byte value, so
			// the figures read back for the log line are the final ones.
			StopTracking();

			int progress = PreferencesUtils.getDomesticAlertProgress(m_instance);
			long value = PreferencesUtils.getDomesticAlertValue(m_instance);
			Logger.i(TAG,
					String.format(Locale.US, "Alarm set at %d %%, value = %d (%s)", progress, value,
							UsageMeterUtils.bytesToReadableWithUnitsxDigits(value, 3)));

			if (m_SwipeContainer != null) {
				m_SwipeContainer.setEnabled(true);
			}
		}
	};
	
	private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() 
	{
		public void onRefresh() 
		{
			// Pull-down calls startSynchro directly rather than StartManuelSync, so it changes
			// neither the manual-sync counter behind the retry lockout nor the wait flag. With
			// app-usage access granted, the per-app figures are refreshed up to the next cycle
			// date too. The spinner is stopped at once, not when the sync ends.
			Logger.i(TAG, "Pull down to force an Mag sync.");
			Logger.i(TAG, "Manual Sync Started after pull down = " + MainUsageService.INSTANCE.startSynchro(m_activity));
			if (UsageStatsHelper.INSTANCE.IsAppUsageAllowed(m_activity)) {
				UsageStatsHelper.INSTANCE.UpdateUsageStatsList(m_activity, PreferencesUtils.getAppUsageOptions(m_activity), 
						ActivityUIHelper.INSTANCE.getNextCycleDate()); 
			}
			m_SwipeContainer.setRefreshing(false);
		}
	};
	
	private boolean m_bLoginAborted = false;

	private View.OnClickListener mPadOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Each digit button adds its digit; addPinCode ignores presses once four digits are
			// held, and the fourth press itself starts the login.
			switch (view.getId()) {
				case R.id.Button_1:
					addPinCode("1");
					break;
				case R.id.Button_2:
					addPinCode("2");
					break;
				case R.id.Button_3:
					addPinCode("3");
					break;
				case R.id.Button_4:
					addPinCode("4");
					break;
				case R.id.Button_5:
					addPinCode("5");
					break;
				case R.id.Button_6:
					addPinCode("6");
					break;
				case R.id.Button_7:
					addPinCode("7");
					break;
				case R.id.Button_8:
					addPinCode("8");
					break;
				case R.id.Button_9:
					addPinCode("9");
					break;
				case R.id.Button_0:
					addPinCode("0");
					break;
				default:
					Logger.d(TAG, "PadOnClickListener ignored : " + view.getId());
					break;
			}
		}
	};

	private View.OnClickListener mDeleteOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// All four digits are cleared rather than only the last one, so the next press starts
			// again in the first box.
			SetPin(1, "");
			SetPin(2, "");
			SetPin(3, "");
			SetPin(4, "");
		}
	};

	// Guards that keep each deadline runnable posted at most once: the Set methods return early
	// while their flag is true and the Remove methods while it is false. A second
	// SetTimeoutOperation while one is pending keeps the first deadline, which is why the flow
	// removes the old one before arming a new one.
	private boolean m_bTimeoutPageLoad = false;
	private boolean m_bTimeoutOperation = false;

	// Step of the web login flow, stored through PreferencesUtils so it outlives this activity
	// object. NONE is the idle pad; LOGIN, LOGIN_SUBMITTED and LOGGED form the login path;
	// RESET_PASSWORD through INPUT_NEW_PASSWORD form the reset path, which also ends in LOGGED.
	public enum OpeCode {
		NONE(0), LOGIN(1), LOGIN_SUBMITTED(2), LOGGED(3), RESET_PASSWORD(4), REQUEST_TEMPORARY_PASSWORD(5), WAITING_TEMPORARY_PASSWORD(6), INPUT_NEW_PASSWORD(7);
		private final int value;

		private OpeCode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * An instance method, so it is called on any constant, e.g. NONE.intToEnum(3) returns
		 * LOGGED; values outside 1 to 7, including 0, give NONE.
		 */
		public OpeCode intToEnum(int i) {
			switch (i) {
				case 1:  return LOGIN;
				case 2:  return LOGIN_SUBMITTED;
				case 3:  return LOGGED;
				case 4:  return RESET_PASSWORD;
				case 5:  return REQUEST_TEMPORARY_PASSWORD;
				case 6:  return WAITING_TEMPORARY_PASSWORD;
				case 7:  return INPUT_NEW_PASSWORD;
				default: return NONE;
			}
		}
	}

	// Fires 90 s after SetTimeoutPage unless RemoveTimeoutPage runs first. It stops the load and
	// raises error 3 with the pin cleared, which comes back through the receiver as the
	// loading-failed message. The armed flag stays true here; the pad reset that the error leads
	// to calls RemoveTimeoutPage, which clears it.
	private Runnable pageLoadTimeOutRunnable = new Runnable() {
		@Override
		public void run() {
			Logger.e(TAG, "Time out occured when loading page.");
			if (mWanWebView != null) {
				mWanWebView.stopLoading();
			}
			RaiseError(true, 3);
		}
	};
	// Fires when the operation deadline passes. During any reset step it raises error 10, the
	// reset-password error message; during any other step it resets the pad at once with no
	// message. Both ways end in the pad reset, which calls RemoveTimeoutOperation and so clears
	// the armed flag.
	private Runnable operationTimeOutRunnable = new Runnable() {
		@Override
		public void run() {
			OpeCode op = PreferencesUtils.getGoPhoneLoginOperation(m_instance);
			Logger.e(TAG, "Time out occured during operation " + op);

			ActivityUIHelper.INSTANCE.HideProgressDialog();
			switch (op) {
				case RESET_PASSWORD:
				case REQUEST_TEMPORARY_PASSWORD:
				case WAITING_TEMPORARY_PASSWORD:
					RaiseError(true, 10);
					break;
				default:
					InitGoPhoneActivation(true, 0);
					break;
			}
		}
	};

    // This field shares its name with the ShowWebView(boolean) method; postDelayed(ShowWebView,
    // ...) passes this runnable. It hides the progress dialog and swaps the pad for the web page.
    private final Runnable ShowWebView = new Runnable() {
    public void run() {
    	m_bLoginAborted = false;
    	Logger.d(TAG, "GoPhone Pin Pad: Show WebView.");
    	ActivityUIHelper.INSTANCE.HideProgressDialog();
    	ShowWebView(true);
      }
    };

    // These three are posted by JsInterface about a second after it reads the page's error text.
    // Codes 1, 4 and 2 become the invalid-password, account-error and system-error messages when
    // the pad is reset, always with the pin cleared.
    private final Runnable LoginError = new Runnable() {
        public void run() {
            RaiseError(true, 1);
        }
    };

    private final Runnable AccountError = new Runnable() {
        public void run() {
            RaiseError(true, 4);
        }
    };

    private final Runnable LoginErrorDelayed = new Runnable() {
        public void run() {
            RaiseError(true, 2);
        }
    };

	// set temporary password
	private final Runnable SendTempPassword = new Runnable()
	{
		public void run()
		{
			// Posted 5 s after the temporary password arrived. It arms a 15 s operation deadline,
			// moves to INPUT_NEW_PASSWORD, then fills and submits the passcode form;
			// escapeJsString keeps the password inside the quoted script string. The web view is
			// shown after 2 s whatever the page does, and the next finished page ends the reset.
			if( mTemporaryPasswordHasBeenReceived == true )
			{
				// set time out for operation
				SetTimeoutOperation(15000);
				SetOperation( OpeCode.INPUT_NEW_PASSWORD );
				mWanWebView.loadUrl("javascript: {document.getElementById('login-temporary-pin-number').value = '" + escapeJsString(mTemporaryPassword) + "';" +
						"var frms = document.getElementsByName('verifyPasscode');" +
						"frms[0].submit(); };");

				mHandler.postDelayed( ShowWebView , 2000 );
			}
		}

	};

	// initiate password reset
	private View.OnClickListener mForgotPasswordOnClickListener = new View.OnClickListener()
	{
		public void onClick( View v )
		{
			// The forgot-password text asks for confirmation first; only the OK button starts the
			// reset.
			ConfirmResetPassword();
		}
	};

	// web client
	private WebViewClient mWebViewClient = new WebViewClient()
	{
		@Override
		public boolean shouldOverrideUrlLoading( WebView view , String url )
		{
			// Every link is loaded in this same web view after scrolling to the top, and returning
			// true tells the view not to load it a second time itself, so navigation stays inside
			// the app.
			view.scrollTo( 0 , 0 );
			view.loadUrl( url );
			return true;
		}

		@Override
		public void onPageStarted( WebView view , String url , Bitmap favicon )
		{
			// set timeout for page
			Logger.i(  "ActivityHome" , "GoPhone Pin Pad: onPageStarted():" + url );
			// Each page start arms the 90 s page deadline; while one is already armed the call
			// does nothing, so redirects do not push the deadline back.
			SetTimeoutPage();
			
			super.onPageStarted( view , url , favicon );
		}

		@Override
		@SuppressLint( "DefaultLocale" )
		public void onPageFinished( WebView view , String pageUrl )
		{
			// The URL and every page name read from resources are lowercased, so pages are matched
			// by case-insensitive substring. The lowercase copy is also what super receives, while
			// the saved last URL keeps the original case.
			String url = pageUrl.toLowerCase();

			OpeCode operation = PreferencesUtils.getGoPhoneLoginOperation( m_instance );
			Logger.i( "ActivityHome" , "GoPhone Pin Pad operation=" + operation + ", onPageFinished(" + url + ")" );

			// Any finished page cancels the pending page deadline; the branches that expect
			// another page arm it again.
			RemoveTimeoutPage();

			if( !TextUtils.isEmpty( url ) )
			{
				// The logoff page is checked before the URL is saved, so it is never stored as the
				// last URL; it resets the pad with the pin and last URL cleared.
				if(	url.contains(m_instance.getResources().getString(R.string.activation_gophone_loggoff_page ).toLowerCase()) )
				{
					// logoff page: restart the activation
					InitGoPhoneActivation( true, 0 );

					super.onPageFinished( view , url );
					return;
				}

				// Saved so the pin-pad refresh can reload this page when the activity comes back
				// in the middle of a login.
				PreferencesUtils.setGoPhoneLastUrl( m_instance , pageUrl );

				switch( operation )
				{
					case NONE:
						break;

					case LOGIN:
					case LOGIN_SUBMITTED:
					{
						String loginPage = m_instance.getResources().getString( R.string.activation_gophone_login_page ).toLowerCase();
						String homePage = m_instance.getResources().getString( R.string.activation_gophone_home_page ).toLowerCase();

						String logonPage = m_instance.getResources().getString( R.string.activation_gophone_logon_page ).toLowerCase();
						String loginFormPage = m_instance.getResources().getString( R.string.activation_gophone_loginform_page ).toLowerCase();
						String newUserLoginPage = m_instance.getResources().getString( R.string.activation_gophone_newuserlogin_page ).toLowerCase();
						String createProfileFormPage = m_instance.getResources().getString( R.string.activation_gophone_createprofileform_page ).toLowerCase();

						// On the login page the phone number and pin are filled in and the first
						// button with that class list is clicked. The step becomes LOGIN_SUBMITTED
						// and a page deadline guards the answer. Because LOGIN_SUBMITTED shares
						// this case, landing on the login page again submits again.
						if( url.contains( loginPage ) )
						{
							view.loadUrl("javascript: {document.getElementById('login-phone-phone-number').value = '" + UsageMeterUtils.getCustomerNumber(m_instance) + "';" +
									"document.getElementById('login-pin-pin-number').value = '" + getPinCode() + "';" +
									"var submit = document.getElementsByClassName('button medium block unselected no-toggle');" +
									"submit[0].click(); };");

							Logger.i( "ActivityHome" , "GoPhone Pin Pad: login with phoneNumber & pinCode sent" );

							SetTimeoutPage();
							SetOperation(OpeCode.LOGIN_SUBMITTED);

						} else if( url.contains( homePage ) )
						{
							// logged
							
							RemoveTimeoutOperation();
							
							// The home page means the login worked: the progress is hidden, the
							// page revealed after 2 s, and the pin stored as the login password
							// that the pin-pad refresh reads for automatic login. Marking
							// automatic login done afterwards keeps that refresh from logging in
							// by itself again.
							ActivityUIHelper.INSTANCE.HideProgressDialog();
							mHandler.postDelayed( ShowWebView , 2000 );

							// save login password
							PreferencesUtils.setLoginPassword( m_instance , getPinCode() );
							PreferencesUtils.AddLoginCounter( m_instance );

							// auto login
							int counter = PreferencesUtils.getLoginCounter( m_instance );
							Logger.i( "ActivityHome" , "Auto Login Counter = " + counter );
							// The question is asked only when the counter is exactly 2 and
							// automatic login is still off: the first success gives 1 and no
							// question, the second gives 2, and later ones are above 2. AutoLogin
							// goes through a broadcast to AskForAutoLogin.
							if( counter == 2 && !PreferencesUtils.IsGoPhoneAutoLogin( m_instance ) )
							{
								mHandler.postDelayed( AutoLogin , 1000 );
							}

							SetOperation( OpeCode.LOGGED );

							PreferencesUtils.SetGoPhoneAutoLoginDone( m_instance , true );
							
						} else if( url.contains(logonPage) )
						{
							// read the error message from the page
							SetTimeoutPage();

							view.loadUrl("javascript: {var html = document.getElementById(\"error\").innerHTML;" +
									"window.NativeApp.processHTML(html); };");

						} else if( url.contains( loginFormPage ) || url.contains( newUserLoginPage ) || url.contains( createProfileFormPage ) )
						{
							// These pages need the user's own input, so the step is treated as
							// LOGGED and the web view shown after a second.
							ActivityUIHelper.INSTANCE.HideProgressDialog();
							
							SetOperation( OpeCode.LOGGED );

							// delay to show web view
							mHandler.postDelayed( ShowWebView , 1000 );

						} else
						{
							// start timeout task
							SetTimeoutPage();

						}
					}
						break;

					case RESET_PASSWORD:
					{
						// Reset step 1: ResetPassword loaded the forgot-password page for this
						// number. When it arrives its request form is submitted, the step moves on
						// and a fresh 15 s deadline replaces the old one. Any other page during
						// this step changes nothing.
						if( url.contains(m_instance.getResources().getString(R.string.activation_gophone_forgot_password_page).toLowerCase()) )
						{
							// remove timeout task
							RemoveTimeoutOperation();

							// sent request temporary password
							view.loadUrl("javascript: {" +
									"var frms = document.getElementsByName('requestNewPasscode');" +
									"frms[0].submit(); };");

							SetOperation( OpeCode.REQUEST_TEMPORARY_PASSWORD );
							Logger.i( "ActivityHome" , "GoPhone Pin Pad: request new password (submit)" );

							// set timeout operation
							SetTimeoutOperation(15000);
						}
					}
						break;

					case REQUEST_TEMPORARY_PASSWORD:
					{
						// Reset step 2: the request-new-password page means the SMS was requested.
						// The deadline is replaced by a 40 s one and WaitingForTemporaryPassword
						// starts polling for the SMS on another thread.
						if( url.contains(m_instance.getResources().getString( R.string.activation_gophone_request_new_password_page ).toLowerCase()) )
						{
							// remove timeout task
							RemoveTimeoutOperation();

							SetOperation(OpeCode.WAITING_TEMPORARY_PASSWORD);
							// set timeout operation
							SetTimeoutOperation(40000);
							
							WaitingForTemporaryPassword();
						}
						break;
					}

					case WAITING_TEMPORARY_PASSWORD:
					{
						// Pages finishing while the SMS is awaited change nothing;
						// SendTempPassword is what moves the step on.
						Logger.i( "ActivityHome" , "GoPhone Pin Pad: Waiting temporary password..." );
						break;
					}
					
					case INPUT_NEW_PASSWORD:
					{
						// The page after the passcode submit ends the reset: deadline removed,
						// progress hidden, web view shown after a second and the step set to
						// LOGGED. Without a break this case runs on into LOGGED, which does
						// nothing.
						RemoveTimeoutOperation();
						
						ActivityUIHelper.INSTANCE.HideProgressDialog();
						mHandler.postDelayed( ShowWebView , 1000 );
						SetOperation( OpeCode.LOGGED );
					}
					
						
					case LOGGED:
						// nothing to do when logged
						break;
				}
			} else
			{
				// start timeout task
				SetTimeoutPage();
			}

			// call super method
			super.onPageFinished( view , url );
		}

		// Reached directly on old platforms and from the overload below for main-frame errors. A
		// description containing ERR_NAME_NOT_RESOLVED resets the pad with error 3. During login
		// the web view is shown after half a second so the page's own error stays visible; in any
		// other step the pad is reset with no message.
		@Override
		public void onReceivedError( WebView view , int errorCode , String description , String failingUrl )
		{
			super.onReceivedError( view , errorCode , description , failingUrl );

			// remove task timeout if there is one
			RemoveTimeoutPage();

			Logger.e( "ActivityHome" , "GoPhone Pin Pad: Error code=" + errorCode + ", " + description + ", url=" + failingUrl );
			// update UI
			if( !TextUtils.isEmpty( description ) && description.contains("ERR_NAME_NOT_RESOLVED") )
			{
				// host name could not be resolved
				InitGoPhoneActivation( true, 3 );
			}
			else 
			{
				OpeCode operation = PreferencesUtils.getGoPhoneLoginOperation( m_instance );

				// display gophone page webview
				if( operation == OpeCode.LOGIN || operation == OpeCode.LOGIN_SUBMITTED )
				{
					ActivityUIHelper.INSTANCE.HideProgressDialog();
					mHandler.postDelayed( ShowWebView , 500 );
				}
				else 
					InitGoPhoneActivation( true, 0 );
			}
		}

		@TargetApi( 23 )
		@Override
		public void onReceivedError( WebView view , WebResourceRequest request , WebResourceError error )
		{
			// Only main-frame failures are forwarded, so a failed image or script inside a page
			// does not disturb the flow; the legacy arguments are rebuilt from the request and the
			// error.
			if( request.isForMainFrame() )
				onReceivedError( view , error.getErrorCode() , error.getDescription().toString() , request.getUrl().toString() );
		}
	};

	// auto login
	private final Runnable AutoLogin = new Runnable()
	{
		public void run()
		{
			// Same action string as the show-auto-login constant; the receiver answers with
			// AskForAutoLogin, so the question is shown from there.
			Intent intent = new Intent( "com.selsavan.gophone_show_auto_login" );
			m_instance.sendBroadcast( intent );
		}
	};
	// Set from bindService's return value and again when the connection arrives; doUnbindService
	// unbinds only while it is true. A disconnect clears the service reference but not this flag,
	// so the next doUnbindService still unbinds.
	private boolean		    							mIsBoundSimAPIService	= false;

	private ServiceConnection mSimAPIConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name , IBinder binder )
		{
			// The binder is cast to SimAPIService.MyBinder, so this connection expects that
			// service's binder; the screen is refreshed once the service is available.
			mBoundSimAPIService = ( (SimAPIService.MyBinder) binder ).getService();
			mIsBoundSimAPIService = true;
			RefreshUI();
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			mBoundSimAPIService = null;
		}
	};

	public ActivityHome()
	{
		super( R.layout.activity_home, R.string.app_name );
	}
	
	// Opens the same dialog as onMobileHotspot, id 2, when open_dialog is 1, then removes the
	// extra so a later pass over the same intent does not reopen it; onCreate runs this for the
	// launch intent. The log reads the extra after it is gone, so its Open dialog part always
	// prints false.
	@Override
	public void onNewIntent( Intent intent)
	{
		boolean openMhs = false;
		
		if( intent != null ) 
		{
			if( intent.hasExtra( "open_dialog" ) ) 
			{
				openMhs = intent.getIntExtra( "open_dialog", 0) == 1 ? true : false;
				intent.removeExtra( "open_dialog" );
			}
			
			Logger.i( "ActivityHome" , "onNewIntent() : Open dialog=" + String.valueOf( intent.hasExtra( "open_dialog" ) ) + ", Open Mhs=" + openMhs );
		}
		
		if( openMhs ) 
		{
			ActivityUIHelper.INSTANCE.DialogManager( this, 2 );
		}
	}
	
	// m_activity is set before InitControls and the listeners that use it, and the view manager is
	// built before HideAllViews is called on it.
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// set context
		m_activity = this;

		// set current activity
		PreferencesUtils.SetCurrentActivity(ActivityHome.this, 20);

		m_viewManager = new ViewManager( this , LAYOUT_LIST );

		// init controls
		InitControls();
		
		// show main layout
		m_viewManager.HideAllViews( R.id.HomeMainLayout );
		
		// only with a SIM card, a valid ICCID and a customer number
		String sCustomerNumber = com.selsavan.utils.UsageMeterUtils.getCustomerNumber(this);
		if( NetworkUtils.isSIMCardPresent( m_instance ) && com.selsavan.utils.NetworkUtils.isIccidValid( m_instance, true ) && !TextUtils.isEmpty(sCustomerNumber) ) 
		{
			String showFeedback = PreferencesUtils.getGenericPref( this, "show_feedback" );
			// The show_feedback preference steps through 1, 2 and 0. At 1 it moves to 2 once the
			// EULA has been accepted; at 2 it moves to 0 and records dialog 12, which onResume
			// then opens through DialogManager. Any other case, including 1 with the EULA still
			// pending, checks the rating time instead.
			if( showFeedback.equalsIgnoreCase("1") && !PreferencesUtils.getShowEulaFlag(m_instance) )
			{
				PreferencesUtils.setGenericPref( this, "show_feedback", "2" );
			}
			else if( showFeedback.equalsIgnoreCase("2") ) 
			{
				PreferencesUtils.setGenericPref( this, "show_feedback", "0" );
				if( m_dialogPermissions == null) 
					PreferencesUtils.SetCurrentDialog( m_activity , 12 );
				
			} else
			{
				// prompt rating dialog once the next rating time has passed
				long time = PreferencesUtils.getNextOpenRatingTime( m_activity );
				// A time of 0 means no rating prompt is scheduled; it is cleared before prompting,
				// so each scheduled time prompts once.
				if( time > 0L && Calendar.getInstance().getTime().getTime() > time )
				{
					PreferencesUtils.setNextOpenRatingTime( m_activity , 0L );

					// rating dialog
					ActivityUIHelper.INSTANCE.PromptForRatingDialog( m_activity );
				}
			}
		}

		// Reusing onNewIntent lets the open_dialog extra work both for a fresh launch and for an
		// intent delivered to a running screen.
		onNewIntent( getIntent() );
	}

	// Closes the dialogs kept by ActivityUIHelper and cancels the page deadline; the try keeps a
	// failure there from skipping super.onDestroy.
	@Override
	protected void onDestroy()
	{
		try
		{
			// close Wi-Fi selector dialog
			ActivityUIHelper.INSTANCE.CloseDialogWiFiSelector();
			
			// close progress dialog
			ActivityUIHelper.INSTANCE.HideProgressDialog();
			
			// close popup dialog
			ActivityUIHelper.INSTANCE.ClosePopupDialog();
			
			// remove time out page
			RemoveTimeoutPage();
		}
		catch( Exception e )
		{
			Logger.e( "ActivityHome" , e.getMessage() );
		}
		super.onDestroy();
	}

	// The receiver is registered here and removed in onStop, so broadcasts reach the screen only
	// while it is started; each action equals one of the constants above or an action sent
	// elsewhere in the app. From API 33 it is registered as not exported; before that, senders
	// need RECEIVER_PERMISSION. The SIM service is bound last.
	@Override
	protected void onStart()
	{
		super.onStart();
		// register broadcast receiver
		m_broadcastreceiver = new ActivityHome.ServiceBroadCastReceiver( this );
		IntentFilter iff = new IntentFilter( "com.selsavan.apncheckerstate.refreshdetail" );
		iff.addAction( "com.selsavan.libusagemeter.usageupdated" );
		iff.addAction( "com.selsavan.refresh_content_notifications_list" );
		iff.addAction( "com.selsavan.notifications_message_is_updated" );
		iff.addAction( "com.selsavan.notifications_delete_item" );
		iff.addAction( "com.selsavan.Logger.saved" );
		iff.addAction( "com.selsavan.mobilehotspot.refreshdetail" );
		iff.addAction( "com.selsavan.mobilehotspot.refresh_devices_list" );
		iff.addAction( "com.selsavan.gophone_temporary_password" );
		iff.addAction( "com.selsavan.gophone_show_login_error" );
		iff.addAction( "com.selsavan.gophone_show_auto_login" );
		iff.addAction( "com.selsavan.gophone_buy_url_check_result" );
		iff.addAction( "com.selsavan.libusagemeter.syncstart" );
		iff.addAction( "com.selsavan.libusagemeter.syncend" );
		iff.addAction( "com.selsavan.activation_app_failed" );
		iff.addAction( "com.selsavan.activation_start_manual_sync" );
		iff.addAction( "com.selsavan.activation_manual_sync_started" );
		iff.addAction( "com.selsavan.connecting_to_mobile_network_please_wait" );
		iff.addAction( "com.selsavan.activation_start_update" );  
		iff.addAction( "com.selsavan.open_notification_view" );
		iff.addAction( "com.selsavan.close_permissions_dialog" );
		iff.addAction( "com.selsavan.wifi_location_permission_granted" );
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
			registerReceiver( m_broadcastreceiver , iff , Context.RECEIVER_NOT_EXPORTED );
		else
			registerReceiver( m_broadcastreceiver , iff , RECEIVER_PERMISSION , null );
		
		doBindService();
	}

	@Override
	protected void onStop()
	{
		// Unbinds first, then unregisters; the field is nulled so a later onStop without an
		// onStart in between does not unregister again.
		doUnbindService();
		// check if broadcast receiver is set, if yes unregister it
		if( m_broadcastreceiver != null ) unregisterReceiver( m_broadcastreceiver );
		m_broadcastreceiver = null;
		
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		// Dialogs tied to the window are closed on pause; the recorded current dialog stays in
		// preferences, and onResume restores it.
		super.onPause();
		// remove animation
		ActivityUIHelper.INSTANCE.RemoveAnimationDialog();

		// close progress dialog
		ActivityUIHelper.INSTANCE.HideProgressDialog();
		
		// close update failed dialog
		ActivityUIHelper.INSTANCE.CloseUpdateHasFailedDialog();
	} 

	@Override
	protected void onResume()
	{
		// While the permissions dialog is open nothing else is restored. Otherwise a recorded
		// dialog 10 is closed rather than shown again once usage counts as synced by the weak test
		// of IsUsageSync, and any other recorded id, including 0, goes to DialogManager.
		super.onResume();
		// check for events through date
		CheckForEventThroughDate();
    	
		RefreshUI();
		
		if( m_dialogPermissions == null ) 
		{
			int currentDialog = PreferencesUtils.GetCurrentDialog( m_instance );
			if( currentDialog == 10 && IsUsageSync( false ) ) 
			{
				ActivityUIHelper.INSTANCE.CloseDisconnectWiFiDialog( m_activity );
			}
			else 
				// restore last informations dialog
				ActivityUIHelper.INSTANCE.DialogManager( m_activity, currentDialog );
		}
	}

	// Tablets only: a touch-down while a dialog is open, or while the recorded dialog is 1, 2, 6
	// or 7, the ids onNotifications, onMobileHotspot, onUsageByApp and onSettings open, closes the
	// popup and consumes the touch so it does not reach the views beneath. Phones and other events
	// pass through.
	@Override
	public boolean dispatchTouchEvent( MotionEvent ev )
	{
		// get current action
		if( ev.getAction() == MotionEvent.ACTION_DOWN ) 
		{
			Logger.i( "ActivityHome" , "dispatchTouchEvent Touch Down" );
			
			if( com.selsavan.utils.NetworkUtils.isTablet( m_instance ) )
			{
				// close displayed dialog
				int currentDialog = PreferencesUtils.GetCurrentDialog(m_instance);
				boolean isDialogOpened = ActivityUIHelper.INSTANCE.IsDialogOpen( m_activity );
				
				Logger.i( "ActivityHome" , "Current dialog : " + currentDialog + ", IsDialogOpen()=" + isDialogOpened );
	
				// close the popup if a dialog is open
				if( isDialogOpened || currentDialog == 1 || currentDialog == 2
						|| currentDialog == 6 || currentDialog == 7 )
				{
					ActivityUIHelper.INSTANCE.ClosePopupDialog( m_activity );
					return true;
				}
			} 
			else 
				Logger.i( "ActivityHome" , "Ignored for Smartphone" );
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * dispatchKeyEvent() Intercepts hardware key events: volume keys and back key.
	 * 
	 * @param event the key event
	 * @return true if the event was consumed
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		int action = event.getAction();
		int keyCode = event.getKeyCode();

		// set hard keys action
		switch (keyCode)
		{
			// Volume keys only record whether they are held, true on down and repeats and false on
			// up, and are then passed on to the default handling.
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if( action == KeyEvent.ACTION_UP )
					ActivityUIHelper.INSTANCE.setVolumeDown( false );
				else
					ActivityUIHelper.INSTANCE.setVolumeDown( true );
				return super.dispatchKeyEvent( event );
			case KeyEvent.KEYCODE_VOLUME_UP:
				if( action == KeyEvent.ACTION_UP )
					ActivityUIHelper.INSTANCE.setVolumeUp( false );
				else
					ActivityUIHelper.INSTANCE.setVolumeUp( true );
				return super.dispatchKeyEvent( event );
			// While the login step is LOGGED, back walks the page history and is consumed even
			// when no history is left, so it does not leave the screen from there. Otherwise, with
			// no dialog recorded, resetToHome runs and the key still goes to the default handling.
			case KeyEvent.KEYCODE_BACK:

				// when logged, back navigates inside the web view
				if( mWanWebView != null && PreferencesUtils.getGoPhoneLoginOperation( m_instance ) == ActivityHome.OpeCode.LOGGED )
				{
					if( mWanWebView.canGoBack() )
					{
						mWanWebView.goBack();
					}
					return true;
				}

				// no dialog displayed: back to home
				if( PreferencesUtils.GetCurrentDialog(m_activity) == 0 )
				{
					resetToHome();
				}
				break;

			default:
				Logger.d( "ActivityHome" , "dispatchKeyEvent Ignored " );
				break;
		}
		
		// default call
		return super.dispatchKeyEvent(event);

	}
	
	// Two strengths of synced. With false, a finished sync or a plan with a non-zero allotment is
	// enough; with true, the meter must be synced, the plan must exist and the last successful
	// sync time must be non-zero. Without a meter both give false. onResume uses the weak form and
	// the sync-end handler the strong one.
	private boolean IsUsageSync( boolean isGPSEnabled ) 
	{
		boolean isSync = false;

		// usage meter created
		if( MainUsageService.INSTANCE.getUsage() != null ) 
		{
			UsageMeter usage = MainUsageService.INSTANCE.getUsage();
			UsagePlan planModel = usage.GetOrCreatePlan( 1 );
			// check if sync is already done or usage plan was set
			if( !isGPSEnabled )
			{
				if( usage.isSync() || ( planModel != null && planModel.getAlloted() != 0 ) )
				{
					isSync = true;
				}
			}
			else 
			{
				if( usage.isSync() && planModel != null && usage.getLastSyncSuccess() != 0 )
				{
					isSync = true;
				}
			}
		} 
		
		return isSync;
	}
	
	private boolean isSyncRunning() 
	{
		// Thin wrapper that logs each answer; the retry link, the overlay and the Wi-Fi dialog
		// decisions use it to see whether a sync is in progress.
		boolean isSyncRunning = MainUsageService.INSTANCE.isSyncRunning();
		Logger.i( "ActivityHome" , "isSyncRunning()=" + isSyncRunning );
		return isSyncRunning;
	}

    // Runs once from onCreate. Styles the circular bar on a 0 to 100 scale, restores the
    // used/remaining choice and the alarm switch from preferences, and attaches each listener only
    // after the initial state is set, so restoring does not fire them. The bar is not stored in
    // m_CircularProgress here, so Update_Alarm only updates the alert text; the refresh methods
    // look the bar up later.
    private void InitControls() {
        /****************************************************************************************************************
         * Circular Progress
         ****************************************************************************************************************/
        CircularProgressBar circularProgress = (CircularProgressBar)findViewById(R.id.circularProgressBar);
        if (circularProgress != null) {

            circularProgress.setPaintProgressBackground(ActivityUIHelper.getColor(m_instance, R.color.attLightGray));
            circularProgress.setPaintProgressForegroundMyDevice(ActivityUIHelper.getColor(m_instance, R.color.attDarkBlue));
            circularProgress.setPaintBackground(ActivityUIHelper.getColor(m_instance, R.color.White));

            circularProgress.setTextSize(120);
            circularProgress.setTextColor(ActivityUIHelper.getColor(m_instance, R.color.attDarkBlue));
            circularProgress.setTextBold(false);

            circularProgress.setText2Size(24);
            circularProgress.setText2Color(ActivityUIHelper.getColor(m_instance, R.color.attGray1));
            circularProgress.setText2("");

            circularProgress.setTextMarginTop(50);

            circularProgress.setValues(0, 0);
            circularProgress.setMax(100);
            circularProgress.setRatio(0.74f);
        }

        /****************************************************************************************************************
         * radio Group
         ****************************************************************************************************************/

        m_RadioGroup_data_usage = (RadioGroup) findViewById(R.id.RadioGroup_data_usage);
        if (m_RadioGroup_data_usage != null) {
            m_CirProgressKind = PreferencesUtils.getProgressKind(m_instance); // 0: used, otherwise remaining
            if(m_CirProgressKind == 0 ) {
                m_RadioGroup_data_usage.check(R.id.RadioButton_Used);
            } else {
                m_RadioGroup_data_usage.check(R.id.RadioButton_Remaining);
            }

            m_RadioGroup_data_usage.setOnCheckedChangeListener(mRadioGroupDataUsage);
        }

        /****************************************************************************************************************
         * Check Box
         ****************************************************************************************************************/
        m_Switch_alarm_usage = (SwitchCompat) findViewById(R.id.switch_alarm_usage);
        if (m_Switch_alarm_usage != null) {
            m_Switch_alarm_usage.setChecked(PreferencesUtils.getDomesticAlertFlag(m_instance));
            m_Switch_alarm_usage.setOnCheckedChangeListener(mSwitchAlarmUsage);

            Update_Alarm(m_Switch_alarm_usage.isChecked());
        }
    }

    // True when a plan is stored and the web activation has left NONE. In that case it also
    // re-sends ACTIVATION_NOW_STARTED with the plan to ActivationStateReceiver, so each refresh
    // during an activation announces it again and returns before a home layout is drawn.
    private boolean IsActivationAlwaysRunning() {

        ActivationUtils.ActivationPlan plan = PreferencesUtils.getActivationPlan(m_instance);
        if(plan != ActivationUtils.ActivationPlan.None) {
            if( ActivityWebview.getActivationProgress() != ActivityWebview.ActivationProgressState.NONE) {
                Logger.i("ActivityHome", "Activation always running for plan : " + plan + ", State=" + ActivityWebview.getActivationProgress());

                Intent broadcastIntent = new Intent(m_instance, ActivationStateReceiver.class);
                broadcastIntent.setAction("com.selsavan.ACTIVATION_NOW_STARTED");
                broadcastIntent.putExtra("plan", plan);
                this.sendBroadcast(broadcastIntent);

                return true;
            }
        }

        return false;
    }

    // The central redraw, called from lifecycle methods, listeners, the service connection and the
    // receiver. It shows the pending EULA first, then chooses one layout by permissions, SIM and
    // operator, SIM type and APN status, then refreshes the notification rows, footer links,
    // permission dialog and sync overlay. An activation still running makes it return before those
    // final updates.
    public void RefreshUI() {

        // ShowEula  dialogue
        if (m_eulaDialog == null) {
            if (PreferencesUtils.getShowEulaFlag(m_instance)) {
                ShowEulaDialog();
            }
        } else  {
            m_eulaDialog.show();
        }

        // Both statuses are logged, at error level unless both are 100.
        int nApnStatus      = ActivityUIHelper.INSTANCE.getAPNStatus(m_activity);
        int nApnFinalStatus = ActivityUIHelper.INSTANCE.getAPNFinalStatus(m_activity);

        String strApnStatus      = "APNStatus      = " + String.valueOf(nApnStatus);
        String strApnFinalStatus = "APNFinalStatus = " + String.valueOf(nApnFinalStatus);

        if (nApnStatus == 100 && nApnFinalStatus == 100) {

            Logger.i("ActivityHome", "================================================================");
            Logger.i("ActivityHome", strApnStatus);
            Logger.i("ActivityHome", strApnFinalStatus);
            Logger.i("ActivityHome", "================================================================");
        } else {

            Logger.e("ActivityHome", "================================================================");
            Logger.e("ActivityHome", strApnStatus);
            Logger.e("ActivityHome", strApnFinalStatus);
            Logger.e("ActivityHome", "================================================================");
        }

        // Get current usage
        UsageMeter um = MainUsageService.INSTANCE.getUsage();

        // When either permission is missing and the first-request flag is false, the usage layout,
        // index 7, is drawn in its empty form. With the flag true the regular layouts are drawn
        // and ChecksForPermissions runs at the end instead.
        if( ( ! PermissionUtils.isPermissionGranted( m_instance, Manifest.permission.READ_PHONE_STATE ) || !PermissionUtils.isPermissionGranted( m_instance, Manifest.permission.READ_SMS ) )
                && ! PreferencesUtils.getFirstTimeRequestPermission(m_instance) ) {
            RefreshUIWhenThereisNoPermission(7);
        } else {

            // A missing SIM, an invalid ICCID or an unsupported operator all lead to the no-SIM
            // layout, which checks the permissions again to swap in a welcome text.
            if( ! NetworkUtils.isSIMCardPresent(m_instance) || ! com.selsavan.utils.NetworkUtils.isIccidValid(m_instance, true) || ! UsageMeterUtils.isOperatorSupported(m_instance) ) {

                RefreshUINoSim();
            } else {

                if( NetworkUtils.isCricketWirelessSimCard( m_instance ) ) {
                    RefreshCricketWirelessView();
                } else {

                    // The branches test the APN status in this order: 7 or a GoPhone detection,
                    // then 100, the activation APN (0), and 2 or 4. Any other value takes the same path as 100.
                    if ( nApnStatus == 7 || ActivityUIHelper.INSTANCE.IsGoPhoneDetected()) {
                        RefreshUiGoPhoneActivation();
                    } else if (nApnStatus == 100) {
                        if(IsActivationAlwaysRunning()) { return; } // If still running activation!!

                        // Admin users get the usage meter in layout 7; other user profiles get the
                        // message that usage is shown only for the primary user.
                        if( com.selsavan.utils.NetworkUtils.isAdminUser(m_instance) ) {
                            RefreshUIUsageMeter(7, um);
                        } else {
                            RefreshUIDataUsageAvailableOnlyForPrimaryUser();
                        }
                    } else if (nApnStatus == com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine.ACTIVATION_APN_ACTIVE) {
                        RefreshUiActivationWizard();

                    } else if (nApnStatus == 2 || nApnStatus == 4) {

                        // Status 2 or 4 with a stored plan announces the activation again unless
                        // its web view is already open. Without a plan no layout call is made, so
                        // the previously shown layout stays.
                        ActivationUtils.ActivationPlan plan = PreferencesUtils.getActivationPlan(m_instance);
                        if(plan != ActivationUtils.ActivationPlan.None) {
                            if( ! ActivityWebview.s_bWebViewOpen ) {

                                Intent broadcastIntent = new Intent(m_instance, ActivationStateReceiver.class);
                                broadcastIntent.setAction("com.selsavan.ACTIVATION_NOW_STARTED");
                                broadcastIntent.putExtra("plan", plan);
                                this.sendBroadcast(broadcastIntent);
                            }
                        }
                    } else {
                        if(IsActivationAlwaysRunning()) { return; } // If still running activation!!

                        if( com.selsavan.utils.NetworkUtils.isAdminUser(m_instance) ) {
                            RefreshUIUsageMeter(7, um);
                        } else {
                            RefreshUIDataUsageAvailableOnlyForPrimaryUser();
                        }
                    }
                }
            }
        }


        // The notification rows are refreshed on every path that gets this far, whatever layout
        // was chosen.
        UpdateNotificationsView();

        TextView ltxt = (TextView) findViewById(R.id.textviewManageMyAccount);
        if(ltxt != null) {
            ltxt.setText(fromHtml( m_instance.getResources().getString(R.string.usage_manage_myaccount)));
            FontHelper.setTextviewFont(ltxt, getRobotoRegularFont());
        }

        Button lbtn = (Button) findViewById(R.id.ButtonTermsConditions);
        if(lbtn != null) {
            FontHelper.setButtonFont(lbtn, getRobotoRegularFont());
        }

        ltxt = (TextView) findViewById(R.id.textviewViewDevices);
        if(ltxt != null) {
            ltxt.setText(fromHtml(m_instance.getResources().getString(R.string.usage_view_devices)));
            FontHelper.setTextviewFont(ltxt, getRobotoRegularFont());
        }

        // While the bar still ignores touches from startup, they are enabled three seconds after
        // this refresh.
        if(m_CircularProgress != null && m_CircularProgress.isIgnoreTouchEventAtStartup()) {
            mHandler.postDelayed(EnableCircularProgressevents, 3000);
        }

        int nCURRENT_DIALOG = PreferencesUtils.GetCurrentDialog(m_instance);

        // The permissions dialog is raised only after the EULA is accepted, with a permission
        // missing, the first-request flag set and no other dialog recorded. Otherwise an open
        // permissions dialog is closed and the sync overlay is updated from CheckForProgress.
        if(((!PreferencesUtils.getShowEulaFlag(m_instance) && (!PermissionUtils.isPermissionGranted(m_instance, Manifest.permission.READ_PHONE_STATE) || !PermissionUtils.isPermissionGranted(m_instance, Manifest.permission.READ_SMS))) && PreferencesUtils.getFirstTimeRequestPermission(m_instance)) && nCURRENT_DIALOG == 0) {
            ChecksForPermissions();
        }
        else {
            if(m_dialogPermissions != null) {
                ClosePermissionsDialog();
            }

            ShowProgressSync(CheckForProgress());
        }
    }

    // Acts only from API 23. Location status is logged, but the dialog depends only on the
    // phone-state and SMS permissions, either one being DENIED.
    private void ChecksForPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtils.PermissionStatus phoneStatus = PermissionUtils.getPermissionStatus( m_activity, Manifest.permission.READ_PHONE_STATE );
            PermissionUtils.PermissionStatus smsStatus   = PermissionUtils.getPermissionStatus( m_activity, Manifest.permission.READ_SMS );
            PermissionUtils.PermissionStatus locationStatus = PermissionUtils.getPermissionStatus( m_activity, Manifest.permission.ACCESS_COARSE_LOCATION );

            Logger.i("ActivityHome", "Phone status \t: " + phoneStatus );
            Logger.i("ActivityHome", "Sms status   \t: " + smsStatus );
            Logger.i("ActivityHome", "Location status : " + locationStatus);

            if( phoneStatus == PermissionUtils.PermissionStatus.DENIED || smsStatus == PermissionUtils.PermissionStatus.DENIED) {
                ShowAllPermissionsNotset();
            }
        }
    }

    // Public so the close-permissions broadcast can reach it; it does nothing when no dialog is
    // open.
    public void ClosePermissionsDialog() {

        if(m_dialogPermissions != null) {
            m_dialogPermissions.dismiss();
            m_dialogPermissions = null;
        }
    }

    // Skipped while a permissions dialog is up or ActivityUIHelper is already requesting
    // permissions, so dialogs do not pile up over a running request. Its single button cancels it,
    // requests both permissions and clears the field. The custom view fills options 1 and 2 from
    // HTML strings and hides option 3 and the second message.
    private void ShowAllPermissionsNotset() {

        if( m_dialogPermissions == null && ! ActivityUIHelper.INSTANCE.IsRequestingPermissions() ) {
            CustomAlertDialog myAlert = new CustomAlertDialog( m_instance );
            View view = myAlert.SetCustomView( R.layout.ui_dialog_permission_not_set );
            myAlert.setOnAlertDialogListener( new CustomAlertDialog.OnAlertDialogListener() {

                @Override
                public void onPositiveButtonClicked(Dialog dialog) {
                    dialog.cancel();
                    Logger.i("ActivityHome", "User has clicked on Continue button to request all permissions.");

                    ActivityUIHelper.INSTANCE.RequestAllPermissions( m_activity );
                    m_dialogPermissions = null;
                }

                @Override
                public void onNegativeButtonClicked(Dialog dialog) {
                }

                @Override
                public void onNeutralButtonClicked(Dialog dialog) {
                }
            });

            m_dialogPermissions = myAlert.CreateDialog( false, R.string.settings_usage_permission_not_set_button, 0, 0, R.layout.layout_dialog_title, R.string.settings_usage_permission_not_set_title );

            if(view != null) {

                TextView textView = (TextView)view.findViewById(R.id.TextView_Option1);
                if( textView != null ) {
                    textView.setText(fromHtml(m_instance.getResources().getString(R.string.settings_usage_permission_not_set_option_1)));
                }

                textView = (TextView)view.findViewById(R.id.TextView_Option2);
                if( textView != null ) {
                    textView.setText(fromHtml(m_instance.getResources().getString(R.string.settings_usage_permission_not_set_option_2)));
                }

                textView = (TextView)view.findViewById(R.id.TextView_Option3);
                if( textView != null ) {
                    textView.setVisibility( View.GONE );
                }

                textView = (TextView)view.findViewById(R.id.TextView_Message2);
                if( textView != null ) {
                    textView.setText("");
                    textView.setVisibility( View.GONE);
                }
            }
            m_dialogPermissions.show();
        }
    }

    // Shows the given layout, only 7 is passed, in an empty state: no-plan title, days-left and
    // plan-used rows hidden, roaming, breakdown and shared panels hidden, radios and alarm
    // disabled, and the bar drawn as TYPE_NO_USAGE with touches ignored. The warning frame gets
    // the code-0 texts, whose link starts activation.
    private void RefreshUIWhenThereisNoPermission(int nWillViewIndex) {

        Logger.i("ActivityHome", "Local usage & not activate View currently in display");
        m_viewManager.ShowView(nWillViewIndex, R.id.HomeMainLayout);

        // init fonts
        {
            {
                View view1 = findViewById(R.id.LinearLayoutInternationalRoaming);

                if (view1 != null) {
                    view1.setVisibility(View.GONE);
                }

                FontHelper.setTextviewFont((TextView) findViewById(R.id.Textview_titleusage_information), getRobotoMediumFont());

                TextView m_txtDataPlanName = (TextView) findViewById(R.id.textviewDataPlanName);
                if (m_txtDataPlanName != null) {
                    m_txtDataPlanName.setText(getResources().getString(R.string.error_no_data_plan_available_title));
                }
            }

            {
                View view = findViewById(R.id.Layout_data_usage_plan_used);

                if (view != null) {
                    view.setVisibility(View.GONE);
                }

                view = findViewById(R.id.Layout_data_usage_DaysLeft);

                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            {

                m_CircularProgress = (CircularProgressBar) findViewById(R.id.circularProgressBar);
                if (m_CircularProgress != null)
                    m_CircularProgress.setProgress(PreferencesUtils.getDomesticAlertProgress(m_instance));

                // The ratio comes from a dimension resource read as a float, so it can differ per
                // screen configuration.
                ProgressItems progress = new ProgressItems();

                TypedValue typedValue = new TypedValue();
                m_instance.getResources().getValue(R.dimen.ratioProgressBar, typedValue, true);
                progress.setRatio(typedValue.getFloat());
                progress.setProgressctrl(CircularProgressControl.CONTROL.TYPE_NO_USAGE);
                // Marking the plan unlimited makes DisplayCircularProgress copy the empty progress
                // text onto the bar, clearing any figure left from an earlier drawing.
                progress.setUnlimitedPlan(true);

                View view = findViewById(R.id.LinearLayoutAlarm);

                TextView lOneTextView = (TextView) findViewById(R.id.textviewWiFiInformation);
                if (lOneTextView != null) {
                    FontHelper.setTextviewFont(lOneTextView, getRobotoRegularFont());
                    lOneTextView.setVisibility(View.VISIBLE);
                }

                ViewGroup layout2 = (ViewGroup) findViewById(R.id.LinearLayoutWarning);
                if (layout2 != null) {
                    layout2.setVisibility(View.VISIBLE);

                    ShowWarningOrError(0.0, "");
                }

                ShowDataUsageControls(false);

                if (view != null) {
                    view.setVisibility(View.GONE);
                }

                EnableRadios(false);
                EnableSwitchAlarm(false);

                lOneTextView = (TextView) findViewById(R.id.TextViewTotalDomesticUsed);
                if (lOneTextView != null) {
                    lOneTextView.setVisibility(View.GONE); // Hide this
                }

                progress.setProgressText("");

                ViewGroup vgUsedDomesticLayout = (ViewGroup) findViewById(R.id.LinearLayoutUsedDomesticPlan);
                ViewGroup vgRemainingDomesticLayout = (ViewGroup) findViewById(R.id.LinearLayoutRemainingDomesticPlan);
                ViewGroup vgSharePlan = (ViewGroup) findViewById(R.id.LinearLayoutSharePlan);
                ViewGroup vgViewDevice = (ViewGroup) findViewById(R.id.RelativeLayoutViewDevices);

                if (vgUsedDomesticLayout != null) {
                    vgUsedDomesticLayout.setVisibility(View.GONE);
                }

                if (vgRemainingDomesticLayout != null) {
                    vgRemainingDomesticLayout.setVisibility(View.GONE);
                }

                if (vgViewDevice != null) {
                    vgViewDevice.setVisibility(View.GONE);
                }

                if (vgSharePlan != null) {
                    vgSharePlan.setVisibility(View.GONE);
                }

                if (m_CircularProgress != null) {
                    m_CircularProgress.SetIgnoreTouchDown(true);
                }
                progress.setDataUsageCtrlVisible(false);
                DisplayCircularProgress(progress);

                // track account socket and disclaimer are not displayed here
                ShowTrackAndDisclaimer(false);
            }

        }
    }

    // Layout 13. From API 23, when either permission is missing, the error title and message are
    // hidden and a welcome text shown instead.
    private void RefreshUINoSim() {

        m_viewManager.ShowView(13, R.id.HomeMainLayout);

        TextView errorTitle = (TextView) findViewById(R.id.textView_error_title);
        if (errorTitle != null) {
            FontHelper.setTextviewFont(errorTitle, getRobotoRegularFont());
        }

        TextView errorMessage = (TextView) findViewById(R.id.textView_error_message);
        if (errorMessage != null) {
            FontHelper.setTextviewFont(errorMessage, getRobotoRegularFont());
        }

        resetToHome();

        if (Build.VERSION.SDK_INT >= 23) {
            if (!PermissionUtils.isPermissionGranted(m_instance, Manifest.permission.READ_PHONE_STATE) || !PermissionUtils.isPermissionGranted(m_instance, Manifest.permission.READ_SMS)) {

                if (errorTitle != null) {
                    errorTitle.setVisibility(View.GONE);
                }

                if (errorMessage != null) {
                    errorMessage.setVisibility(View.GONE);
                }

                TextView welcomeMessage = (TextView) findViewById(R.id.textView_welcome_message);
                if (welcomeMessage != null) {
                    FontHelper.setTextviewFont(welcomeMessage, getRobotoRegularFont());
                    welcomeMessage.setVisibility(View.VISIBLE);
                }

                Logger.d("ActivityHome", "Welcome View currently in display");
            } else {
                Logger.d("ActivityHome", "No Sim Card View currently in display");
            }
        } else {
            Logger.d("ActivityHome", "No Sim Card View currently in display");
        }
    }

    // Run on every pin-pad refresh, so listeners are simply set again. Each digit button gets its
    // digit as content description for screen readers, and the digit boxes lose clicking and key
    // input so only the pad fills them.
    private void InitPinPad() {
        ImageButton button;

        button = (ImageButton) findViewById(R.id.Button_0);
        if(button != null) {
            button.setContentDescription("0");
            button.setOnClickListener(mPadOnClickListener);
        }

        button = (ImageButton) findViewById(R.id.Button_1);
        if(button != null) {
            button.setContentDescription("1");
            button.setOnClickListener(mPadOnClickListener);
        }

        button = (ImageButton) findViewById(R.id.Button_2);
        if(button != null) {
            button.setContentDescription("2");
            button.setOnClickListener(mPadOnClickListener);
        }

        button = (ImageButton) findViewById(R.id.Button_3);
        if(button != null) {
            button.setContentDescription("3");
            button.setOnClickListener(mPadOnClickListener);
        }

        button = (ImageButton) findViewById(R.id.Button_4);
        if(button != null) {
            button.setContentDescription("4");
            button.setOnClickListener(mPadOnClickListener);
        }

        button = (ImageButton) findViewById(R.id.Button_5);
        if(button != null) {
            button.setContentDescription("5");
            button.setOnClickListener(mPadOnClickListener);
        }

        button = (ImageButton) findViewById(R.id.Button_6);
        if(button != null) {
            button.setContentDescription("6");
            button.setOnClickListener(mPadOnClickListener);
        }

        button = (ImageButton) findViewById(R.id.Button_7);
        if(button != null) {
            button.setContentDescription("7");
            button.setOnClickListener(mPadOnClickListener);
        }

        button = (ImageButton) findViewById(R.id.Button_8);
        if(button != null) {
            button.setContentDescription("8");
            button.setOnClickListener(mPadOnClickListener);
        }

        button = (ImageButton) findViewById(R.id.Button_9);
        if(button != null) {
            button.setContentDescription("9");
            button.setOnClickListener(mPadOnClickListener);
        }

        mEditPin1 = (EditText) findViewById(R.id.EditText_PIN1);
        if(mEditPin1 != null) {
            mEditPin1.setClickable(false);
            mEditPin1.setKeyListener(null);
        }

        mEditPin2 = (EditText) findViewById(R.id.EditText_PIN2);
        if(mEditPin2 != null) {
            mEditPin2.setClickable(false);
            mEditPin2.setKeyListener(null);
        }

        mEditPin3 = (EditText) findViewById(R.id.EditText_PIN3);
        if(mEditPin3 != null) {
            mEditPin3.setClickable(false);
            mEditPin3.setKeyListener(null);
        }

        mEditPin4 = (EditText) findViewById(R.id.EditText_PIN4);
        if(mEditPin4 != null) {
            mEditPin4.setClickable(false);
            mEditPin4.setKeyListener(null);
        }

        Button deleteButton = (Button) findViewById(R.id.Button_Delete);
        if(deleteButton != null) {
            FontHelper.setButtonFont(deleteButton, getRobotoRegularFont());
            deleteButton.setOnClickListener(mDeleteOnClickListener);
        }
    }

    // Exposed to page scripts as NativeApp by InitWebView. WebView calls its methods on its own
    // background thread, so the results are posted to mHandler. Matching is on lowercase text: the
    // busy message posts error 2 and returns; otherwise the invalid-password and
    // disconnected-account texts each post their own error, so a page containing both posts two.
    private class JsInterface
    {
        @JavascriptInterface
        @SuppressLint("DefaultLocale")
        public void processHTML(String html)
        {
            Logger.d("ActivityHome", html);
            String lowCaseHtml = html.toLowerCase();
            if (lowCaseHtml.contains("the system cannot log you in at this time") ||
                    lowCaseHtml.contains("try again in 60 minutes"))
            {
                // System busy (Try again in 60 minutes)
                mHandler.postDelayed(LoginErrorDelayed, 1000);
                return;
            }
            if (lowCaseHtml.contains("invalid password") ||
                    lowCaseHtml.contains("the system could not log you on") ||
                    lowCaseHtml.contains("try again."))
            {
                Logger.e("ActivityHome", "Invalid password.");
                mHandler.postDelayed(LoginError, 1000);

            }
            if (lowCaseHtml.contains("account has been disconnected"))
            {
                Logger.e("ActivityHome", "Account error.");
                mHandler.postDelayed(AccountError, 1000);
            }
        }
    }

    // Run on every pin-pad refresh. JavaScript and DOM storage are enabled for the injected login
    // scripts; form-data saving and file access are off and the cache is bypassed. Hardware layers
    // are used from KitKat, software before. mWanWebView is used without a null test, so the
    // layout must contain the page view.
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    private void InitWebView()
    {
        mWanWebView = (WebView) findViewById(R.id.wan_page);
        mWanWebView.getSettings().setJavaScriptEnabled(true);
        mWanWebView.addJavascriptInterface(new JsInterface(), "NativeApp");
        mWanWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWanWebView.getSettings().setSupportZoom(true);
        mWanWebView.getSettings().setSaveFormData(false);
        mWanWebView.getSettings().setDomStorageEnabled(true);
        mWanWebView.getSettings().setBuiltInZoomControls(true);
        mWanWebView.getSettings().setDisplayZoomControls(false);
        mWanWebView.getSettings().setAllowFileAccess(false);
        mWanWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            mWanWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            mWanWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWanWebView.setWebViewClient(mWebViewClient);
    }

    // Layout 18, a message for one SIM type. Its link turns gray once tapped and opens the
    // configured site in the browser.
    private void RefreshCricketWirelessView()
    {
        Logger.i("ActivityHome", "Cricket Wireless View currently in display");
        m_viewManager.ShowView(18, R.id.HomeMainLayout);

        // Cricket Wireless title
        TextView tv_cricket_title = (TextView) findViewById(R.id.tv_cricket_title);
        FontHelper.setTextviewFont(tv_cricket_title, getRobotoRegularFont());

        // Cricket Wireless message
        TextView tv_cricket_message = (TextView) findViewById(R.id.tv_cricket_message);
        FontHelper.setTextviewFont(tv_cricket_message, getRobotoRegularFont());

        // Cricket Wireless link
        final TextView tv_cricket_link = (TextView) findViewById(R.id.tv_cricket_link);
        if (tv_cricket_link != null)
        {
            FontHelper.setTextviewFont(tv_cricket_link, getRobotoRegularFont());
            tv_cricket_link.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    tv_cricket_link.setTextColor(ActivityUIHelper.getColor(m_instance,R.color.attGray2));
                    String cricket_site = m_instance.getResources().getString(R.string.cricket_wireless_url);
                    com.selsavan.utils.NetworkUtils.OpenBrowser(m_instance, cricket_site);
                }
            });
        }
    }

    // Shows layout 17, rebuilds the pad and web view, then resumes the step saved in preferences.
    // Step NONE shows the pad and may log in automatically; the login steps reload the last URL,
    // the reset steps show the resetting progress, and LOGGED shows the web view and reloads the
    // same way.
    private void RefreshUiGoPhoneActivation()
    {
        Logger.i("ActivityHome", "GoPhone Pin Pad View currently in display");
        m_viewManager.ShowView(17, R.id.HomeMainLayout);
        FontHelper.setTextviewFont((TextView) findViewById(R.id.tv_go_phone_pin_pad), getRobotoRegularFont());
        FontHelper.setTextviewFont((TextView) findViewById(R.id.tv_go_phone_pin_pad_message), getRobotoRegularFont());
        FontHelper.setTextviewFont((TextView) findViewById(R.id.tv_go_phone_invalid_password_message), getRobotoRegularFont());
        FontHelper.setTextviewFont((TextView) findViewById(R.id.tv_go_phone_forgot_your_password), getRobotoRegularFont());


        InitPinPad();
        resetToHome();

        // insert forgot password clickable text
        TextView tv_go_phone_forgot_your_password = (TextView) findViewById(R.id.tv_go_phone_forgot_your_password);
        if (tv_go_phone_forgot_your_password != null)
        {
            FontHelper.setTextviewFont(tv_go_phone_forgot_your_password, getRobotoRegularFont());
            tv_go_phone_forgot_your_password.setOnClickListener(mForgotPasswordOnClickListener);
        }

        mLayoutPad = (ViewGroup) findViewById(R.id.LayoutGoPhonePinPad);
        mLayoutWebView = (ViewGroup) findViewById(R.id.LayoutGoPhoneWebView);
        InitWebView();

        final OpeCode previousOperation = PreferencesUtils.getGoPhoneLoginOperation(m_instance);
        Logger.d("ActivityHome", "GoPhone Pin Pad: previous operation=" + previousOperation);
        if (previousOperation == OpeCode.NONE)
        {
            ShowWebView(false);

            if (PreferencesUtils.IsGoPhoneAutoLogin(m_instance) &&
                    !PreferencesUtils.IsGoPhoneAutoLoginDone(m_instance))
            { // Auto Login
                PreferencesUtils.SetGoPhoneAutoLoginDone(m_instance, true);
                final String strPassword = PreferencesUtils.getLoginPassword(m_instance);
                // The saved password must be exactly four characters, e.g. 1234 gives digits 1, 2,
                // 3 and 4. Automatic login is marked done before this check, so a bad saved value
                // is not tried again.
                if (TextUtils.isEmpty(strPassword) || (strPassword.length() != 4))
                {
                    Logger.e("ActivityHome", "GoPhone Pin Pad Auto Login enabled, " +
                            "but password is empty or invalid.");
                    return;
                }
                Logger.i("ActivityHome", "GoPhone Pin Pad Auto Login enabled. Try to login automatically.");
                mPin1 = strPassword.substring(0, 1);
                mPin2 = strPassword.substring(1, 2);
                mPin3 = strPassword.substring(2, 3);
                mPin4 = strPassword.substring(3, 4);
                if (!TextUtils.isEmpty(mPin1) && !TextUtils.isEmpty(mPin2) &&
                        !TextUtils.isEmpty(mPin3) && !TextUtils.isEmpty(mPin4))
                {
                    Login("Automatic login");
                }
            }
            else
            {
                Logger.i("ActivityHome", "GoPhone Pin Pad manual Login.");
            }
        }
        else
        {
            int res_message = R.string.goPhonePinPad_logging;
            switch (previousOperation)
            {
                case LOGIN:
                case LOGIN_SUBMITTED:
                {
                    // The digits live only in this object, so after the activity is recreated the
                    // code is empty; the step then drops back to NONE with the last URL cleared
                    // and the pad shown.
                    final String strPinCode = getPinCode();
                    if (TextUtils.isEmpty(strPinCode))
                    {
                        Logger.i("ActivityHome", "GoPhone Pin Pad, No previous Pin Code -> manual Login.");
                        PreferencesUtils.setGoPhoneLoginOperation(m_instance, OpeCode.NONE);
                        PreferencesUtils.setGoPhoneLastUrl(m_instance, ""); // Empty URL
                        ShowWebView(false);
                        return;
                    }
                    // get last url
                    String reloadUrl = PreferencesUtils.getGoPhoneLastUrl(m_instance);
                    if (TextUtils.isEmpty(reloadUrl))
                        reloadUrl = m_instance.getResources().getString(R.string.activation_gophone_login_url);
                    // check if page is loaded without url
                    if (mWanWebView != null && TextUtils.isEmpty(mWanWebView.getUrl()))
                    {
                        // Reached only while the web view has no page yet, so a refresh in the
                        // middle of a login does not restart a page that is already loaded.
                        Logger.i("ActivityHome", "Reload Login url: " + reloadUrl);
                        mWanWebView.loadUrl(reloadUrl); //Restore last url
                    }
                    break;
                }
                case RESET_PASSWORD:
                case REQUEST_TEMPORARY_PASSWORD:
                case WAITING_TEMPORARY_PASSWORD:
                    res_message = R.string.goPhonePinPad_resetting_password;
                    break;
                case LOGGED:
                    ShowWebView(true);
                    // get last url
                    String reloadUrl = PreferencesUtils.getGoPhoneLastUrl(m_instance);
                    if (TextUtils.isEmpty(reloadUrl))
                        reloadUrl = m_instance.getResources().getString(R.string.activation_gophone_login_url);
                    // check if page is loaded without url
                    if (mWanWebView != null && TextUtils.isEmpty(mWanWebView.getUrl()))
                    {
                        Logger.i("ActivityHome", "Reload Login url: " + reloadUrl);
                        mWanWebView.loadUrl(reloadUrl); //Restore last url
                    }
                    return;
                case NONE:
                default:
                    // Empty
                    break;
            }
            // Login or reset is running.
            ActivityUIHelper.INSTANCE.ShowProgressDialog(m_activity, res_message, false);
            // Only the web container is made visible; the progress dialog covers the page while
            // the saved step runs on, and the pad's own visibility is left as it was.
            mLayoutWebView.setVisibility(View.VISIBLE);
        }
    }

    // Layout 14; the message string is read only for the log line.
    private void RefreshUIDataUsageAvailableOnlyForPrimaryUser()
    {
        m_viewManager.ShowView(14, R.id.HomeMainLayout);
        TextView textView_error_message = (TextView) findViewById(R.id.textView_error_message);
        if (textView_error_message != null)
            FontHelper.setTextviewFont(textView_error_message, getRobotoRegularFont());
        String widget_data_usage_available_on_primary_user_profile = m_instance.getResources().getString(R.string.widget_data_usage_available_on_primary_user_profile);
        resetToHome();
        Logger.d("ActivityHome", widget_data_usage_available_on_primary_user_profile + " View currently in display");
    }

    // Layout 16, skipped while an activation runs. Everything is filled only when the title view
    // exists: the title gets the device model in place of {1}, the menu is shown, the in-progress
    // panel hidden, the info texts set from HTML strings, and each plan button wired to
    // OpenActivationWizard.
    private void RefreshUiActivationWizard()
    {
        if (IsActivationAlwaysRunning())
            return;
        m_viewManager.ShowView(16, R.id.HomeMainLayout);
        resetToHome();
        TextView TextView_activation_wizard_title =
                (TextView) findViewById(R.id.TextView_activation_wizard_title);
        if (TextView_activation_wizard_title != null)
        {
            String title = getString(R.string.activation_wizard_title).replace("{1}", Build.MODEL);
            TextView_activation_wizard_title.setText(title);
            FontHelper.setTextviewFont(TextView_activation_wizard_title, getRobotoMediumFont());

            ViewGroup LinearLayoutActivationMenu
                    = (ViewGroup) findViewById(R.id.LinearLayoutActivationMenu);
            if (LinearLayoutActivationMenu != null)
                LinearLayoutActivationMenu.setVisibility(View.VISIBLE);
            ViewGroup LinearLayoutActivationInProgress
                    = (ViewGroup) findViewById(R.id.LinearLayoutActivationInProgress);
            if (LinearLayoutActivationInProgress != null)
                LinearLayoutActivationInProgress.setVisibility(View.GONE);

            FontHelper.setTextviewFont((TextView)
                    findViewById(R.id.TextView_activation_wizard_monthly_plan_option), getRobotoRegularFont());

            TextView TextView_activation_wizard_postpaid_info1 =
                    (TextView) findViewById(R.id.TextView_activation_wizard_postpaid_info1);
            if (TextView_activation_wizard_postpaid_info1 != null)
            {
                FontHelper.setTextviewFont(TextView_activation_wizard_postpaid_info1, getRobotoRegularFont());
                TextView_activation_wizard_postpaid_info1.setText
                        (fromHtml(getString(R.string.activation_wizard_postpaid_info1)));
            }
            TextView TextView_activation_wizard_postpaid_info2 =
                    (TextView) findViewById(R.id.TextView_activation_wizard_postpaid_info2);
            if (TextView_activation_wizard_postpaid_info2 != null)
            {
                FontHelper.setTextviewFont(TextView_activation_wizard_postpaid_info2, getRobotoRegularFont());
                TextView_activation_wizard_postpaid_info2.setText
                        (fromHtml(getString(R.string.activation_wizard_postpaid_info2)));
            }
            TextView TextView_activation_wizard_postpaid_info3 =
                    (TextView) findViewById(R.id.TextView_activation_wizard_postpaid_info3);
            if (TextView_activation_wizard_postpaid_info3 != null)
            {
                FontHelper.setTextviewFont(TextView_activation_wizard_postpaid_info3, getRobotoRegularFont());
                TextView_activation_wizard_postpaid_info3.setText
                        (fromHtml(getString(R.string.activation_wizard_postpaid_info3)));
            }

            FontHelper.setTextviewFont((TextView)
                    findViewById(R.id.TextView_activation_wizard_gophone_prepaid_plan_option), getRobotoRegularFont());

            TextView TextView_activation_wizard_prepaid_info1 =
                    (TextView) findViewById(R.id.TextView_activation_wizard_prepaid_info1);
            if (TextView_activation_wizard_prepaid_info1 != null)
            {
                FontHelper.setTextviewFont(TextView_activation_wizard_prepaid_info1, getRobotoRegularFont());
                TextView_activation_wizard_prepaid_info1.setText
                        (fromHtml(getString(R.string.activation_wizard_prepaid_info1)));
            }
            TextView TextView_activation_wizard_prepaid_info2 =
                    (TextView) findViewById(R.id.TextView_activation_wizard_prepaid_info2);
            if (TextView_activation_wizard_prepaid_info2 != null)
            {
                FontHelper.setTextviewFont(TextView_activation_wizard_prepaid_info2, getRobotoRegularFont());
                TextView_activation_wizard_prepaid_info2.setText
                        (fromHtml(getString(R.string.activation_wizard_prepaid_info2)));
            }
            TextView TextView_activation_wizard_prepaid_info3 =
                    (TextView) findViewById(R.id.TextView_activation_wizard_prepaid_info3);
            if (TextView_activation_wizard_prepaid_info3 != null)
            {
                FontHelper.setTextviewFont(TextView_activation_wizard_prepaid_info3, getRobotoRegularFont());
                TextView_activation_wizard_prepaid_info3.setText
                        (fromHtml(getString(R.string.activation_wizard_prepaid_info3)));
            }

            Button button_monthly_plan_activation = (Button) findViewById(R.id.button_monthly_plan_activation);
            Button button_gophone_prepaid_plan_activation = (Button) findViewById(R.id.button_gophone_prepaid_plan_activation);

            if (button_monthly_plan_activation != null)
            {
                FontHelper.setButtonFont(button_monthly_plan_activation, getRobotoRegularFont());
                button_monthly_plan_activation.setOnClickListener(mButtonMonthlyPlanActivateNowListener);
            }
            if (button_gophone_prepaid_plan_activation != null)
            {
                FontHelper.setButtonFont(button_gophone_prepaid_plan_activation, getRobotoRegularFont());
                button_gophone_prepaid_plan_activation.setOnClickListener(mButtonGophonePrepaidPlanActivateNowListener);
            }

            TextView TextView_activation_wizard_lte_disclaimer =
                    (TextView) findViewById(R.id.TextView_activation_wizard_lte_disclaimer);
            if (TextView_activation_wizard_lte_disclaimer != null)
            {
                FontHelper.setTextviewFont(TextView_activation_wizard_lte_disclaimer, getRobotoRegularFont());
                TextView_activation_wizard_lte_disclaimer.setText
                        (fromHtml(getString(R.string.activation_wizard_lte_disclaimer)));
            }
        }
        Logger.i("ActivityHome", "Activation Wizard View currently in display");
    }

    // Picks the domestic sub-layout 3 or the shared one 6, then lets DisplayUsageMeter fill them.
    // Usage counts as available when the meter is synced or the domestic plan has a non-zero
    // allotment. An allotment of 0 or less means local usage and below 0 unlimited, but only with
    // usage available and the SIM activated or airplane mode on; otherwise local usage is assumed.
    private void RefreshUIUsageMeter(int usageLayoutId, UsageMeter usageMeter)
    {
        if (usageMeter == null)
            return;
        boolean usageAvailable = true;
        final UsagePlan usageDomesticPlan = usageMeter.GetOrCreatePlan(1);

        if (!usageMeter.isSync() && ((usageDomesticPlan == null) || (usageDomesticPlan.getAlloted() == 0)))
            usageAvailable = false;

        boolean bLocalUsage = true;
        boolean bUnlimited = false;
        if (usageAvailable &&
                (ActivityUIHelper.INSTANCE.IsSimActivated(m_activity) || com.selsavan.utils.NetworkUtils.isAirPlaneMode(m_instance)))
        {
            bLocalUsage = usageDomesticPlan.getAlloted() <= 0;
            if (usageDomesticPlan.getAlloted() < 0)
            { // Unlimited
                bLocalUsage = false;
                bUnlimited = true;
            }
        }

        m_viewManager.ShowView(usageLayoutId, R.id.HomeMainLayout);

        int layoutUsage = 3;
        ViewGroup linearLayoutInternationnalRoaming = (ViewGroup) findViewById(R.id.LinearLayoutInternationalRoaming);

        // A non-empty sharedDataIndicator decides alone, P or S in any case meaning shared. Only
        // when it is empty does a postpaid plan that is not unlimited count as shared, through
        // shared usage above 0 or a name starting MOBILESHR.
        String usagePlanIndicator = usageMeter.GetOptionString("sharedDataIndicator", "");
        boolean bSharedPlan = false;
        if (!TextUtils.isEmpty(usagePlanIndicator))
        {
            if (usagePlanIndicator.equalsIgnoreCase("P") || usagePlanIndicator.equalsIgnoreCase("S"))
                bSharedPlan = true;
        }
        else if ((usageDomesticPlan != null) && !usageDomesticPlan.isPrepaid() && !bUnlimited)
        { // Support Shared Plan
            if ((usageDomesticPlan.getUsedShared() > 0) || usageDomesticPlan.Name.startsWith("MOBILESHR"))
                bSharedPlan = true;
        }

        // IsMobileSharePlan needs usage available and shared, and rules out prepaid and local
        // usage; e.g. a synced postpaid plan with indicator S and a positive allotment gets
        // sub-layout 6.
        if ((usageDomesticPlan != null) &&
                IsMobileSharePlan(usageAvailable, usageDomesticPlan.isPrepaid(), bSharedPlan, bLocalUsage))
        {
            layoutUsage = 6;
            m_viewManager.ShowSubLayout(layoutUsage, R.id.HomeMainLayout);
            Logger.d("ActivityHome", "Mobile Share Plan View currently in display");
        }
        else
        {
            m_viewManager.ShowSubLayout(layoutUsage, R.id.HomeMainLayout);
            if (!bUnlimited && !bLocalUsage)
                Logger.d("ActivityHome", "Domestic Plan View currently in display");
            else if (bUnlimited)
                Logger.d("ActivityHome", "Unlimited Plan View currently in display");
            else
                Logger.d("ActivityHome", "Local Usage View currently in display");
        }

        if (NetworkUtils.isRoaming(m_instance))
        {
            if (linearLayoutInternationnalRoaming != null)
                linearLayoutInternationnalRoaming.setVisibility(View.VISIBLE);
        }
        else
        {
            if (linearLayoutInternationnalRoaming != null)
                linearLayoutInternationnalRoaming.setVisibility(View.GONE);
        }

        FontHelper.setTextviewFont((TextView) findViewById(R.id.Textview_titleusage_information), getRobotoMediumFont());
        FontHelper.setTextviewFont((TextView) findViewById(R.id.Textview_usage_information), getRobotoRegularFont());
        FontHelper.setRadioButtonFont((RadioButton) findViewById(R.id.RadioButton_Used), getRobotoRegularFont());
        FontHelper.setRadioButtonFont((RadioButton) findViewById(R.id.RadioButton_Remaining), getRobotoRegularFont());

        // The bar is looked up on every refresh, its alert percent restored from preferences and
        // the seek listener attached, so dragging works only after this layout has been shown.
        m_CircularProgress = (CircularProgressBar) findViewById(R.id.circularProgressBar);
        if (m_CircularProgress != null)
        {
            int progresvalue = PreferencesUtils.getDomesticAlertProgress(m_instance);
            m_CircularProgress.setProgress(progresvalue);
            m_CircularProgress.setOnSeekBarChangeListener(mOnCircularSeekBarChangeListener);
            Update_Alarm(m_Switch_alarm_usage.isChecked());
        }

        // The pull-to-refresh listener is attached here, which is also where m_SwipeContainer
        // first gets a value.
        m_SwipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        if (m_SwipeContainer != null)
            m_SwipeContainer.setOnRefreshListener(mOnRefreshListener);

        DisplayUsageMeter(usageMeter);
    }

    // Keeps the saved alert percent in the current kind. Example: bar at 30, saved kind 0 and new
    // kind 1 saves 70 and kind 1; with no kind change the bar's value is saved as is. Nothing
    // happens before the bar has been found.
    private void CalculateAlarmValue(int newProgresKind)
    {
        if (m_CircularProgress != null)
        {
            int progress = m_CircularProgress.getProgress();
            int progressKind = PreferencesUtils.getProgressKind(m_instance);
            if (progressKind != newProgresKind)
            {
                progress = 100 - progress; // invert progress %
                PreferencesUtils.setProgressKind(m_instance, newProgresKind);
            }
            PreferencesUtils.setDomesticAlertProgress(m_instance, progress);
        }
    }

    // Turns the bar position into the alert byte value and saves it, then updates the alert text
    // with the percent as drawn on the bar.
    private void UpdateDomesticAlert()
    {
        if (m_CircularProgress != null)
        {
            long Alert;
            int progress = m_CircularProgress.getProgress();
            long alloted = m_CircularProgress.getAlloted();
            // Multiplying before dividing keeps precision, and long arithmetic truncates. 2000 at
            // 30% gives 600, and 333 at 50% gives 166. Kind 1 measures progress from the other end
            // of the bar, so it is flipped to used-percent first, as in DisplayUsageMeter.
            Alert = (alloted * (m_CirProgressKind == 1 ? 100 - progress : progress)) / 100;
            PreferencesUtils.setDomesticAlertValue(m_instance, Alert);
            Update_Alarm_Text(m_Switch_alarm_usage.isChecked(), progress);
        }
    }


	// Fills the usage layout from the meter: plan name, days left, warning or success frame, ring
	// values, texts and colours, breakdown rows, roaming text, the alert seek bar and the footer
	// links. It first classifies the plan as synced, local, unlimited, shared or prepaid, then
	// takes one of three branches: shared plan, limited plan, or unlimited and local usage, each
	// with its own on-track, caution or overage forms. displaySuccess, rewritten along the way,
	// finally decides whether the alert seek bar is usable.
	@SuppressLint("DefaultLocale")
	private void DisplayUsageMeter(UsageMeter meter) {
		if (meter == null) {
			return;
		}

		final UsagePlan plan = meter.GetOrCreatePlan(1);
		UsagePlan planGlobal = meter.GetOrCreatePlan(2);

		boolean isSync = true;
		if (!meter.isSync()) {
			// Without a finished sync, a plan with a non-zero allotment still counts as synced for
			// display; a missing plan does not.
			isSync = (plan != null) && (plan.getAlloted() != 0);
		}

		long allotedAmount = 0;
		if ((plan != null)
				&& (plan.getAlloted() != 0)) {
			allotedAmount = plan.getAlloted();
		}
		long usedDomesticTotal = 0;
		long usedDomesticShared = 0;
		boolean SharedIndicator = false;
		boolean showRoamingUsageandRemaining = false;
		boolean unlimitedPlan = false;
		boolean localUsage = true;
		boolean PrePaid = false;
		boolean MobileShare = false;

		// The plan is classified only when synced and the SIM is activated or airplane mode is on;
		// otherwise the defaults mean local usage, not prepaid and not shared. An allotment of 0
		// or less means local counting and below 0 unlimited; prepaid plans clear
		// showRoamingUsageandRemaining, which gates the billing-cycle text and the usage advice.
		if ((isSync && (ActivityUIHelper.INSTANCE.IsSimActivated(m_activity) || com.selsavan.utils.NetworkUtils.isAirPlaneMode(m_instance)))) {

			localUsage = plan.getAlloted() <= 0;
			PrePaid = plan.isPrepaid();
			showRoamingUsageandRemaining = !PrePaid;
			if (plan.getAlloted() < 0) {
				unlimitedPlan = true;
				localUsage = false;
			}

			String sharedDataIndicator = meter.GetOptionString("sharedDataIndicator", "");
			Logger.i("ActivityHome", "shared Data Indicator = [" + sharedDataIndicator + "]");

			// Here the indicator only sets SharedIndicator and the fallback test sets MobileShare
			// directly; IsMobileSharePlan below then makes a shared indicator count as MobileShare
			// for a synced, postpaid, non-local plan that is not unlimited.
			if (TextUtils.isEmpty(sharedDataIndicator) == false) {
				if (sharedDataIndicator.equalsIgnoreCase("P") || sharedDataIndicator.equalsIgnoreCase("S")) {
					SharedIndicator = true;
				}
			} else if (!PrePaid && !unlimitedPlan) {
				// Without a shared indicator, shared usage or a Mobile Share plan name marks a Mobile Share plan
				if (plan.getUsedShared() > 0 || plan.Name.startsWith("MOBILESHR")) {
					MobileShare = true;
				}
			}

			if (IsMobileSharePlan(isSync, PrePaid, SharedIndicator, localUsage)) {
				if (!unlimitedPlan) {
					MobileShare = true;
				}
			}
		}

		Logger.i("ActivityHome", "isSync=" + isSync);
		Logger.i("ActivityHome", "LocalUsage=" + localUsage);
		Logger.i("ActivityHome", "UnlimitedPlan=" + unlimitedPlan);
		Logger.i("ActivityHome", "MobileShare=" + MobileShare);
		Logger.i("ActivityHome", "PrePaid=" + PrePaid);
		Logger.i("ActivityHome", "Alloted=" + allotedAmount);

		resetToHome();

		// Display the last meter update
		final long m_LastSyncDate;
		// A meter that has never synced shows the current time as its last update.
		final long lastSync = meter.GetLastSync();
		if (lastSync <= 0) {
			m_LastSyncDate = new Date().getTime();
		} else {
			m_LastSyncDate = lastSync;
		}
		String lastSyncTimeStampToString = ActivityUIHelper.INSTANCE.getLastSyncTimeStampToString(m_activity, m_LastSyncDate, true);

		// This holds the plan's allotment and is the denominator of every percentage below; this
		// device's use is synced plus local usage.
		final long m_TotalUsedDomestic = plan.getAlloted();
		usedDomesticTotal = plan.getUsedSync() + plan.getUsedLocal();
		usedDomesticShared = plan.getUsedShared();
		boolean roaming = NetworkUtils.isRoaming(m_instance);
		long usedGlobalTotal = 0;
		// Global usage is read only while roaming, so it stays 0 otherwise.
		if (roaming) {
			usedGlobalTotal = planGlobal.GetUsedTotal();
		}
		final int unit = UsageMeterUtils.getUnit(m_TotalUsedDomestic);

		final long m_NextCycleDate;
		if (plan.getEndDate() == null) {
			m_NextCycleDate = 0;
		} else {
			m_NextCycleDate = plan.getEndDate().getTime();
		}

		final long m_StackedDataDate;
		if (plan.getStartDate() == null) {
			m_StackedDataDate = 0;
		} else {
			m_StackedDataDate = plan.getStartDate().getTime();
		}

		// Plan Name
		String PlanName = plan.Name;
		Logger.i("ActivityHome", "Usage plan name: [" + PlanName + "]");

		long EventDate = 0;
		// Set the next cycle date
		ActivityUIHelper.INSTANCE.setNextCycleDate(m_NextCycleDate);
		// A positive eventThroughDate option replaces the last-update time in the shared plan's
		// as-of text.
		if (meter.GetOptionInt("eventThroughDate", 0) > 0) {
			EventDate = meter.GetOptionInt("eventThroughDate", 0);
		}

		String AccountType = meter.GetOptionString("accountType", "");
		String AccountSubType = meter.GetOptionString("accountSubType", "");
		boolean rolloverAmount = meter.GetOptionBool("planDetailsDisplayRollover", false);
		double TotalErrorCode = GetLastErrorCode(meter);
		String agent_sync_reason = GetLastErrorMessage(meter);
		boolean IsTokenExpired = IsTokenExpiredOrNotFound();
		boolean displaySuccess = true;

		boolean blGoPhoneDetected = ActivityUIHelper.INSTANCE.IsGoPhoneDetected();
		// The error frame is shown only when no pin-pad plan was detected and either a token
		// exists or an error code is set; the condition reduces to !detected && (!expired || code
		// != 0). With code 0 the manual-sync counter is reset, which lifts the retry-link lockout.
		if (!blGoPhoneDetected && (!IsTokenExpired || (IsTokenExpired && TotalErrorCode != 0))) {
			if (TotalErrorCode != 0) {
				Logger.i("ActivityHome", "Display Error: tGuard Error " + TotalErrorCode + ", " + agent_sync_reason);
				ShowWarningOrError(TotalErrorCode, meter.GetOptionString("responseErrorCode", ""));
				displaySuccess = false;
			} else {
				Logger.i("ActivityHome", "No error, manual sync counter set to 0.");
				PreferencesUtils.setManualSyncCounter(m_instance, 0);
			}
		}

		// displaySuccess picks one of the two panels here; the branches below reuse it for the
		// alert controls.
		if (displaySuccess) {
			ShowWarningFrame(false);
			ShowTrackAndDisclaimer(true);
		} else {
			ShowTrackAndDisclaimer(false);
			ShowWarningFrame(true);
		}

		boolean isUnlimitedPlanNoShared = false;
		// The unlimited plan name is used only when no other device shares the usage.
		if (unlimitedPlan && (usedDomesticShared <= 0)) {
			isUnlimitedPlanNoShared = true;
		}
		DisplayPlanName(meter, isSync, unit, isUnlimitedPlanNoShared, MobileShare, m_TotalUsedDomestic, rolloverAmount, PlanName);
		// The postpaid flag is passed as the synchronized argument, so postpaid plans get the
		// billing-cycle text and prepaid plans the prepaid end text; stacked sessions are passed
		// only for prepaid. An unclassified plan has both flags false and gets an empty days text.
		DisplayRemainingDays(m_NextCycleDate, showRoamingUsageandRemaining, PrePaid, PrePaid ? plan.getStackedSessions() : 0);

		ProgressItems progressItems = new ProgressItems();

		TypedValue outValue = new TypedValue();
		m_instance.getResources().getValue(R.dimen.ratioProgressBar, outValue, true);
		float ratioProgressBar = outValue.getFloat();
		progressItems.setRatio(ratioProgressBar);

		progressItems.setIsSync(isSync);
		progressItems.setProgressctrl(CircularProgressControl.CONTROL.TYPE_USAGE);
		// Defaults: controls, alarm group, radios and switch on; the branches below turn them off
		// where usage cannot be tracked against an allotment.
		ShowDataUsageControls(true);
		ViewGroup alarmgroup = (ViewGroup) findViewById(R.id.LinearLayoutAlarm);
		if (alarmgroup != null) {
			alarmgroup.setVisibility(View.VISIBLE);
		}
		EnableRadios(true);
		EnableSwitchAlarm(true);

		ViewGroup layoutUsageInfo = (ViewGroup) findViewById(R.id.RelativeLayout_usage_information);
		CircleView circleGraphUsage = (CircleView) findViewById(R.id.imageview_graph_usage);
		TextView textviewTitleUsage = (TextView) findViewById(R.id.Textview_titleusage_information);
		TextView textviewUsageInfo = (TextView) findViewById(R.id.Textview_usage_information);
		ViewGroup rlayoutViewDevices = (ViewGroup) findViewById(R.id.RelativeLayoutViewDevices);

		ViewGroup layoutDataDaysLeft = (ViewGroup) findViewById(R.id.Layout_data_usage_DaysLeft);
		ViewGroup layoutDataPlanUsed = (ViewGroup) findViewById(R.id.Layout_data_usage_plan_used);

		TextView textviewWifiInfo = (TextView) findViewById(R.id.textviewWiFiInformation);

		// default visibilities
		if (layoutDataDaysLeft != null) {
			layoutDataDaysLeft.setVisibility(View.VISIBLE);
		}
		if (textviewWifiInfo != null) {
			textviewWifiInfo.setVisibility(View.GONE);
		}

		long otherDevicesUsed = 0;
		long totalSharedUsed = 0;
		int myDeviceUsedPercent = 0;
		int otherDevicesUsedPercent = 0;
		// For shared use, total shared is shared plus local usage and other devices get that minus
		// this device's use, floored at 0; both percentages are of the allotment, rounded.
		// Example: allotment 10 GB, this device 2 GB, shared 5 GB and local 1 GB give a total of 6
		// GB, 4 GB for others, 20% mine and 40% others.
		if (MobileShare || (unlimitedPlan && usedDomesticShared > 0)) {
			totalSharedUsed = usedDomesticShared + plan.getUsedLocal();
			otherDevicesUsed = totalSharedUsed - usedDomesticTotal;
			if (otherDevicesUsed < 0) otherDevicesUsed = 0;

			otherDevicesUsedPercent = (int) Math.round((otherDevicesUsed * 100.0) / m_TotalUsedDomestic);
			myDeviceUsedPercent = (int) Math.round((usedDomesticTotal * 100.0) / m_TotalUsedDomestic);
		}

		if (MobileShare) {
			if (layoutUsageInfo != null) {
				layoutUsageInfo.setVisibility(View.VISIBLE);
			}
			if (textviewUsageInfo != null) {
				textviewUsageInfo.setVisibility(View.VISIBLE);
			}
			if (rlayoutViewDevices != null) {
				rlayoutViewDevices.setVisibility(View.VISIBLE);
			}

			String devicesUsed = String.format("Mobile Share plan : My device: %d %%, Other device(s): %d %% ", myDeviceUsedPercent, otherDevicesUsedPercent);
			// The split is logged as an error once shared plus local usage reaches the allotment.
			if (usedDomesticShared + plan.getUsedLocal() < m_TotalUsedDomestic) {
				Logger.i("ActivityHome", devicesUsed);
			} else {
				Logger.e("ActivityHome", devicesUsed + "  Overage.");
			}

			progressItems.setProgressCircularMyDevice(myDeviceUsedPercent);
			progressItems.setProgressCircularOtherDevice(otherDevicesUsedPercent);

			String strUsageInfo = m_instance.getResources().getString(R.string.youdwontexceedyourdataplan);

			long date = 0;
			if (EventDate > 0) {
				date = EventDate;
				lastSyncTimeStampToString = ActivityUIHelper.INSTANCE.getLastSyncTimeStampToString(m_activity, date, true);
			}

			int TitleText = R.string.youreontrack;
			// While both shared usage alone and shared plus local usage stay below the allotment
			// the plan is on track or in caution; otherwise the overage form is drawn. The + 0
			// leaves the value unchanged.
			if ((usedDomesticShared + 0) < m_TotalUsedDomestic && (usedDomesticShared + plan.getUsedLocal()) < m_TotalUsedDomestic) {

				progressItems.setProgressctrl(CircularProgressControl.CONTROL.TYPE_SHARED_USAGE);
				if (circleGraphUsage != null) {
					circleGraphUsage.setImageDrawable(R.drawable.on_track_full);
				}

				// IsUsageExceedPlan receives the cycle end time, the shared total and the
				// allotment, and reports whether the current pace would pass the allotment by the
				// end of a 30-day cycle.
				if ((m_TotalUsedDomestic > 0) && (m_TotalUsedDomestic > usedDomesticTotal)
						&& IsUsageExceedPlan(m_NextCycleDate, usedDomesticShared + plan.getUsedLocal(), m_TotalUsedDomestic)) {
					TitleText = R.string.yourenotontrack;
					strUsageInfo = getString(R.string.youexceedyourdataplan);
					if (circleGraphUsage != null) {
						circleGraphUsage.setImageDrawable(R.drawable.caution_full);
					}
				}
				if (m_CircularProgress != null) {
					m_CircularProgress.SetIgnoreTouchDown(false);
				}

				// display mobile share data usage
				setProgressText2ForMobileSharePlan(layoutDataPlanUsed, progressItems, m_CirProgressKind, meter, unit, false,
						m_TotalUsedDomestic, usedDomesticShared, plan.getUsedLocal(), plan.getUsedShared() + plan.getUsedLocal(), rolloverAmount);

				if (textviewUsageInfo != null) {
					textviewUsageInfo.setText(strUsageInfo);
				}
				displaySuccess = true;
			} else {
				// Overage forces the used kind in the field while the saved preference keeps its
				// value, sets a larger ratio of 0.94, hides the alert controls and makes the bar
				// ignore touches; the info text becomes the learn-more HTML with clickable links.
				Double newRatio = 0.94;
				float floatRatio = (float) newRatio.doubleValue();
				progressItems.setRatio(floatRatio);
				m_CirProgressKind = 0;
				progressItems.setProgressCircularMyDevice(myDeviceUsedPercent);
				progressItems.setProgressCircularOtherDevice(otherDevicesUsedPercent);
				progressItems.setProgressctrl(CircularProgressControl.CONTROL.TYPE_SHARED_USAGE);
				progressItems.setProgressOverageText(m_instance.getResources().getString(R.string.usage_label_overage));
				progressItems.setProgressTextColor(ActivityUIHelper.getColor(m_instance, R.color.progresstext1));
				if (circleGraphUsage != null) {
					circleGraphUsage.setImageDrawable(R.drawable.overage_full);
				}

				displaySuccess = false;
				ShowDataUsageControls(false);
				if (alarmgroup != null) {
					alarmgroup.setVisibility(View.GONE);
				}

				// display mobile share overage data usage
				setProgressText2ForMobileSharePlan(layoutDataPlanUsed, progressItems, m_CirProgressKind, meter, unit, true, m_TotalUsedDomestic,
						usedDomesticShared, plan.getUsedLocal(), plan.getUsedShared() + plan.getUsedLocal(), rolloverAmount);

				if (m_CircularProgress != null) {
					m_CircularProgress.SetIgnoreTouchDown(true);
				}
				textviewUsageInfo.setText(fromHtml(getString(R.string.learn_more_about_data_plans)));
				textviewUsageInfo.setMovementMethod(LinkMovementMethod.getInstance());
				TitleText = R.string.youreinoverage;
			}
			if (textviewTitleUsage != null) {
				textviewTitleUsage.setText(m_instance.getResources().getString(TitleText));
			}
			DisplayMobileShareUsageBreakDown(plan, unit, usedDomesticTotal, m_TotalUsedDomestic, usedDomesticShared, plan.getUsedLocal(),
					lastSyncTimeStampToString, m_CirProgressKind, myDeviceUsedPercent, otherDevicesUsedPercent);
		} else {
			if (rlayoutViewDevices != null) {
				rlayoutViewDevices.setVisibility(View.GONE);
			}

			// Limited plan counted on this device alone, postpaid or prepaid.
			if (!unlimitedPlan && !localUsage) {
				// domestic plan
				progressItems.setProgressctrl(CircularProgressControl.CONTROL.TYPE_USAGE);
				if (layoutUsageInfo != null) {
					// Advice is shown only for postpaid plans with a positive allotment, in three
					// cases: below the allotment but on pace to pass it (caution), above it
					// (overage, with the used kind forced and colours changed), or otherwise on
					// track. Usage exactly equal to the allotment falls into on track.
					if ((m_TotalUsedDomestic > 0) && showRoamingUsageandRemaining) {
						layoutUsageInfo.setVisibility(View.VISIBLE);

						textviewUsageInfo.setVisibility(View.VISIBLE);

						if ((m_TotalUsedDomestic > 0) && (usedDomesticTotal < m_TotalUsedDomestic) && IsUsageExceedPlan(m_NextCycleDate, usedDomesticTotal, m_TotalUsedDomestic)) {
							if (textviewTitleUsage != null) {
								textviewTitleUsage.setText(m_instance.getResources().getString(R.string.yourenotontrack));
							}
							textviewUsageInfo.setText(getString(R.string.youexceedyourdataplan));

							if (circleGraphUsage != null) {
								circleGraphUsage.setImageDrawable(R.drawable.caution_full);
							}
						} else if ((usedDomesticTotal > m_TotalUsedDomestic)) {
							// In overage state
							m_CirProgressKind = 0;
							Double newRatio = 0.94;
							float floatRatio = (float) newRatio.doubleValue();
							progressItems.setRatio(floatRatio);
							progressItems.setProgressctrl(CircularProgressControl.CONTROL.TYPE_OVERAGE);
							progressItems.setProgressOverageText(m_instance.getResources().getString(R.string.usage_label_overage));
							progressItems.setProgressTextColor(ActivityUIHelper.getColor(m_instance, R.color.progresstext1));
							progressItems.setProgressBkGroundColor(ActivityUIHelper.getColor(m_instance, R.color.my_device));
							progressItems.setProgressForeGroundColorMyDevice(ActivityUIHelper.getColor(m_instance, R.color.my_device));
							if (textviewTitleUsage != null) {
								textviewTitleUsage.setText(m_instance.getResources().getString(R.string.youreinoverage));
							}
							textviewUsageInfo.setText(fromHtml(getString(R.string.learn_more_about_data_plans)));
							textviewUsageInfo.setMovementMethod(LinkMovementMethod.getInstance());

							if (circleGraphUsage != null) {
								circleGraphUsage.setImageDrawable(R.drawable.overage_full);
							}
						} else {
							if (textviewTitleUsage != null) {
								textviewTitleUsage.setText(m_instance.getResources().getString(R.string.youreontrack));
							}
							textviewUsageInfo.setText(getString(R.string.youdwontexceedyourdataplan));
							if (circleGraphUsage != null) {
								circleGraphUsage.setImageDrawable(R.drawable.on_track_full);
							}
						}
					} else {
						layoutUsageInfo.setVisibility(View.GONE);

						textviewUsageInfo.setVisibility(View.GONE);
					}
					if (m_CircularProgress != null) {
						m_CircularProgress.SetIgnoreTouchDown(false);
					}
				}

				// Acts only for prepaid plans, where it replaces the advice area with the
				// stacked-plan texts.
				DisplayStackedPlan(PrePaid, plan, m_NextCycleDate,
						circleGraphUsage, m_StackedDataDate);

				// Example: 1.5 GB used of 2 GB gives 75.
				int usedDomesticPercent = (int) Math.round((usedDomesticTotal * 100.0) / m_TotalUsedDomestic);
				progressItems.setProgressCircularMyDevice(usedDomesticPercent);

				// display domestic plan
				setProgressText2ForDomesticOrPrePaidPlan(layoutDataPlanUsed, progressItems, m_CirProgressKind, meter, unit, PrePaid,
						usedDomesticTotal, m_TotalUsedDomestic, rolloverAmount);
				// The alert stays usable only while the allotment is positive and above the usage.
				if ((m_TotalUsedDomestic > 0) && (m_TotalUsedDomestic > usedDomesticTotal)) {
					displaySuccess = true;
				} else {
					displaySuccess = false;
				}
				ShowDataUsageControls(displaySuccess);
				if (alarmgroup != null) {
					alarmgroup.setVisibility(displaySuccess ? View.VISIBLE : View.GONE);
				}
				EnableRadios(displaySuccess);
				EnableSwitchAlarm(displaySuccess);

				DisplayDomesticUsageBreakDown(unit, usedDomesticTotal, m_TotalUsedDomestic, m_CirProgressKind, usedDomesticPercent);

			} else {
				// Unlimited plans or local counting, where no allotment applies: the plan-used row
				// and the alert group are hidden.
				progressItems.setProgressctrl(CircularProgressControl.CONTROL.TYPE_UNLIMITED);
				progressItems.setUnlimitedPlan(true);
				if (layoutDataPlanUsed != null) {
					layoutDataPlanUsed.setVisibility(View.GONE);
				}

				ShowDataUsageControls(false);
				if (alarmgroup != null) {
					alarmgroup.setVisibility(View.GONE);
				}

				// Usage is shown with a valid token or a synced meter, and only for an unlimited or
				// a metered plan.
				if ((!IsTokenExpired || isSync) && (!localUsage || unlimitedPlan)) {

					if (textviewWifiInfo != null) {
						textviewWifiInfo.setVisibility(View.GONE);
					}

					if (!localUsage && unlimitedPlan) {
						// unlimited plan, possibly shared with other devices
						if (layoutDataPlanUsed != null) {
							layoutDataPlanUsed.setVisibility(View.GONE);
						}
						if (layoutUsageInfo != null) {
							layoutUsageInfo.setVisibility(View.GONE);
						}
						progressItems.setProgressForeGroundColorMyDevice(ActivityUIHelper.getColor(m_instance, R.color.my_device));

						progressItems.setProgressctrl(CircularProgressControl.CONTROL.TYPE_UNLIMITED_OR_UNLIMITED_SHARE_USAGE);
						// For unlimited shared use the percentages are of the combined total
						// rather than an allotment: this device at 2 GB of a combined 8 GB gives
						// 25%, and 75% for the others.
						if (unlimitedPlan && usedDomesticShared > 0) {
							otherDevicesUsedPercent = (int) Math.round((otherDevicesUsed * 100.0) / totalSharedUsed);
							myDeviceUsedPercent = (int) Math.round((usedDomesticTotal * 100.0) / totalSharedUsed);
							progressItems.setProgressCircularMyDevice(myDeviceUsedPercent);
							progressItems.setProgressCircularOtherDevice(otherDevicesUsedPercent);
							progressItems.setProgressText(UsageMeterUtils.bytesToReadableWithoutUnitsxDigits(totalSharedUsed, 3));
						} else {
							// Without sharing the ring is full whenever there is usage, used over
							// used, and empty at none, 0 over 100.
							long denominator;
							if (usedDomesticTotal > 0) {
								denominator = usedDomesticTotal;
							} else {
								denominator = 100;
							}
							int myUsedPercent = (int) Math.round((usedDomesticTotal * 100.0) / denominator);
							progressItems.setProgressCircularMyDevice(myUsedPercent);
							progressItems.setProgressText(UsageMeterUtils.bytesToReadableWithoutUnitsxDigits(usedDomesticTotal, 3));
						}
						setProgressText2ForUnlimitedOrLocalUsage(progressItems, unlimitedPlan, localUsage, roaming, usedGlobalTotal);
						ShowFrameBreakDown(true);
						// Only the used row is shown, in display unit 3, with no remaining row.
						DisplayUnlimitedUsageBreakDown(3, usedDomesticTotal);
					} else {
						if ((localUsage) && (roaming)) {
							progressItems.setProgressText(UsageMeterUtils.bytesToReadableWithoutUnitsxDigits(usedGlobalTotal, UsageMeterUtils.getUnit(usedGlobalTotal)));
						} else {
							progressItems.setProgressText(UsageMeterUtils.bytesToReadableWithoutUnitsxDigits(usedDomesticTotal, 3));
						}

						setProgressText2ForUnlimitedOrLocalUsage(progressItems, unlimitedPlan, localUsage, roaming, usedGlobalTotal);

						TextView mTextViewTotalDomesticUsed = (TextView) findViewById(R.id.TextViewTotalDomesticUsed);
						if (mTextViewTotalDomesticUsed != null) {
							if (localUsage || unlimitedPlan) {
								mTextViewTotalDomesticUsed.setVisibility(View.GONE);
							} else {
								mTextViewTotalDomesticUsed.setVisibility(View.VISIBLE);
								String strTotalUsed = getResources().getString(R.string.usage_total_used);
								strTotalUsed = strTotalUsed.replace("{1}", UsageMeterUtils.bytesToReadableWithUnitsxDigits(usedDomesticTotal, 3));
								FontHelper.setTextviewFont(mTextViewTotalDomesticUsed, getRobotoRegularFont());
								mTextViewTotalDomesticUsed.setText(strTotalUsed);
							}
						}

						progressItems.setProgressTextColor(ActivityUIHelper.getColor(m_instance, R.color.progresstext1));
						progressItems.setProgressText2Color(ActivityUIHelper.getColor(m_instance, R.color.progresstext2));
						progressItems.setProgressBkGroundColor(ActivityUIHelper.getColor(m_instance, R.color.attDarkBlue));
						progressItems.setProgressForeGroundColorMyDevice(ActivityUIHelper.getColor(m_instance, R.color.attDarkBlue));
						ShowWarningFrame(false);
						ShowFrameBreakDown(false);
					}
				} else {
					// app is not activated, display no usage info
					Logger.i("ActivityHome", "Display Error: App Not Activated");
					// The Wi-Fi usage ring is used when a token exists, an error is set, the meter
					// is synced, or the plan is not local or is unlimited; only an expired token
					// with no error on an unsynced local plan gets TYPE_NO_USAGE.
					if (!IsTokenExpired || (IsTokenExpired && TotalErrorCode != 0) || isSync || !localUsage || unlimitedPlan) {
						progressItems.setProgressctrl(CircularProgressControl.CONTROL.TYPE_WIFI_USAGE);
					} else {
						progressItems.setProgressctrl(CircularProgressControl.CONTROL.TYPE_NO_USAGE);
					}
					progressItems.setUnlimitedPlan(false);
					TextView textviewDataPlanName = (TextView) findViewById(R.id.textviewDataPlanName);
					if (textviewDataPlanName != null) {
						textviewDataPlanName.setText(getResources().getString(R.string.error_no_data_plan_available_title));
					}
					if (layoutDataDaysLeft != null) {
						layoutDataDaysLeft.setVisibility(View.GONE);
					}
					if (textviewWifiInfo != null) {
						FontHelper.setTextviewFont(textviewWifiInfo, getRobotoRegularFont());
						textviewWifiInfo.setVisibility(View.VISIBLE);
					}

					ShowTrackAndDisclaimer(false);
					ShowWarningFrame(true);

					// With code 0 the warning shows the not-activated texts and their activation
					// link; a non-zero code keeps what the earlier error check put there.
					if (TotalErrorCode == 0) {
						ShowWarningOrError(TotalErrorCode, "");
					}

					ShowDataUsageControls(true);
					if (alarmgroup != null) {
						alarmgroup.setVisibility(View.VISIBLE);
					}
					EnableRadios(false);
					EnableSwitchAlarm(false);

					TextView mTextViewTotalDomesticUsed = (TextView) findViewById(R.id.TextViewTotalDomesticUsed);
					if (mTextViewTotalDomesticUsed != null) {
						mTextViewTotalDomesticUsed.setVisibility(View.GONE);
					}
					if (localUsage && roaming) {
						progressItems.setProgressText(UsageMeterUtils.bytesToReadableWithUnitsxDigits(usedGlobalTotal, UsageMeterUtils
								.getUnit(usedGlobalTotal)));
					} else {
						progressItems
								.setProgressText(UsageMeterUtils.bytesToReadableWithUnitsxDigits(usedDomesticTotal, UsageMeterUtils.getUnit(usedDomesticTotal)));
					}
				}

				if (layoutUsageInfo != null) {
					layoutUsageInfo.setVisibility(View.GONE);
				}
				if (textviewUsageInfo != null) {
					textviewUsageInfo.setVisibility(View.GONE);
				}

				if (!unlimitedPlan) {
					ViewGroup layoutUsedDomesticPlan = (ViewGroup) findViewById(R.id.LinearLayoutUsedDomesticPlan);
					ViewGroup layoutRemainingDomesticPlan = (ViewGroup) findViewById(R.id.LinearLayoutRemainingDomesticPlan);

					if (layoutUsedDomesticPlan != null) {
						layoutUsedDomesticPlan.setVisibility(View.GONE);
					}
					if (layoutRemainingDomesticPlan != null) {
						layoutRemainingDomesticPlan.setVisibility(View.GONE);
					}
				}

				if (m_CircularProgress != null) {
					m_CircularProgress.SetIgnoreTouchDown(true);
				}

				// Inside this block SharedIndicator is true, so the quota passed is the shared
				// total, or 100 when that total is 0, and the breakdown uses display unit 3.
				if (unlimitedPlan) {
					if (SharedIndicator) {
						long alloted = 0;
						if (SharedIndicator) {
							alloted = totalSharedUsed;
							if (alloted == 0) {
								alloted = 100;
							}
						} else {
							alloted = m_TotalUsedDomestic;
						}
						DisplayMobileShareUsageBreakDown(plan, 3, usedDomesticTotal, alloted, usedDomesticShared, plan.getUsedLocal(),
								lastSyncTimeStampToString, m_CirProgressKind, myDeviceUsedPercent, otherDevicesUsedPercent);
					}
				}
				// Unlimited and local displays never count as success, so the alert seek bar stays
				// hidden below.
				displaySuccess = false;
			}
		}

		// Roaming usage is shown on top of whichever branch ran.
		if (roaming) {
			DisplayRoamingInformations(usedGlobalTotal);
		}
		progressItems.setDataUsageCtrlVisible(displaySuccess);
		DisplayCircularProgress(progressItems);

		if (m_CircularProgress != null) {
			// The bar gets the allotment, the seek bar shows only when the alert is usable and
			// switched on, and a saved alert value of -1 is filled from the current position.
			// Example: allotment 5000, kind 1 and the bar at 80 give 20% used, saved as 1000.
			m_CircularProgress.setAlloted(m_TotalUsedDomestic);
			boolean showDomesticAlert = false;
			showDomesticAlert = displaySuccess && m_Switch_alarm_usage.isChecked();
			m_CircularProgress.ShowSeekBar(showDomesticAlert, m_CirProgressKind);

			if (showDomesticAlert && (PreferencesUtils.getDomesticAlertValue(m_instance) == -1)) {
				int progress = m_CircularProgress.getProgress();
				if (m_CirProgressKind == 1) {
					progress = 100 - progress;
				}
				long newalertValue = m_CircularProgress.getAlloted() * progress / 100;
				PreferencesUtils.setDomesticAlertValue(m_instance, newalertValue);
			}
		}

		TextView TextviewManageMyAccount = (TextView) findViewById(R.id.textviewManageMyAccount);
		if (TextviewManageMyAccount != null) {
			// Prepaid opens the add-data page; postpaid accounts of type B or G not of subtype U
			// open the business account page; others open one of two configured URLs chosen by the
			// isSmartphone resource. The flags are captured when the screen is refreshed, not when
			// the link is tapped.
			final boolean isPostpaid = ((PrePaid == false) && (AccountType.equals("B") || AccountType.equals("G")) && !AccountSubType
					.equals("U"));
			final boolean isPrePaid = PrePaid;
			TextviewManageMyAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View V) {
					Boolean isSmartphone = Boolean.valueOf(getResources().getBoolean(R.bool.isSmartphone));

					if (isPrePaid) {
						ActivationUtils.ShowAddDataBrowser(m_instance);
					} else {
						if (isPostpaid) {
							ActivationUtils.ShowMyAccountPostPaidBusinessBrowser(m_instance);
						} else if (isSmartphone) {
							com.selsavan.utils.NetworkUtils.OpenBrowser(m_instance, m_instance.getResources().getString(R.string.att_manage_my_account_url));
						} else {
							com.selsavan.utils.NetworkUtils.OpenBrowser(m_instance, m_instance.getResources().getString(R.string.att_customer_online_account_url));
						}
					}
				}
			});
		}

		Button btnTermsConditions = (Button) findViewById(R.id.ButtonTermsConditions);
		if (btnTermsConditions != null) {
			// The terms button appears for any plan that is not counted locally.
			if (!localUsage) {
				btnTermsConditions.setVisibility(View.VISIBLE);
				btnTermsConditions.setOnClickListener(mOnClickDataUsageDisclaimer);
			} else {
				btnTermsConditions.setVisibility(View.GONE);
			}
		}

		TextView textviewViewDevices = (TextView) findViewById(R.id.textviewViewDevices);
		if (textviewViewDevices != null) {
			// The view-devices link is hidden at the end of every display.
			textviewViewDevices.setVisibility(View.GONE);
		}
	}

	private void ShowDataUsageControls(boolean blnShow) {
		ViewGroup RelativeLayoutHome_data_usage_controls;
		RelativeLayoutHome_data_usage_controls = (ViewGroup) findViewById(R.id.RelativeLayoutHome_data_usage_controls);
		if (RelativeLayoutHome_data_usage_controls != null) {
			RelativeLayoutHome_data_usage_controls
					.setVisibility(blnShow ? View.VISIBLE : View.GONE);
		}
	}

	private void ShowFrameBreakDown(boolean blnShow) {
		ViewGroup LayoutFrameBreakDown;
		LayoutFrameBreakDown = (ViewGroup) findViewById(R.id.LayoutFrameBreakDown);
		if (LayoutFrameBreakDown != null) {
			LayoutFrameBreakDown
					.setVisibility(blnShow ? View.VISIBLE : View.GONE);
		}
	}

	private void ShowTrackAndDisclaimer(boolean blnShow) {
		ViewGroup v;
		v = (ViewGroup) findViewById(R.id.LinearLayoutTrackandDisclaimer);
		if (v != null) {
			v.setVisibility(blnShow ? View.VISIBLE : View.GONE);
		}
	}

	// The breakdown and warning panels are exclusive: true shows the warning and hides the
	// breakdown, false the reverse.
	private void ShowWarningFrame(boolean blnShow) {
		ViewGroup LinearLayoutBreakDown;
		LinearLayoutBreakDown = (ViewGroup) findViewById(R.id.LinearLayoutBreakDown);
		ViewGroup LinearLayoutWarning;
		LinearLayoutWarning = (ViewGroup) findViewById(R.id.LinearLayoutWarning);

		if (LinearLayoutBreakDown != null) {
			LinearLayoutBreakDown
					.setVisibility(!blnShow ? View.VISIBLE : View.GONE);
		}

		if (LinearLayoutWarning != null) {
			LinearLayoutWarning
					.setVisibility(!blnShow ? View.GONE : View.VISIBLE);
		}
	}

	// Chooses title, explanation and up to two links from the error code: 0 gives the
	// not-activated texts; codes in the first list and in the second list each use their own title
	// template with a shared explanation and a support link; any other code gets the generic
	// unable-to-update texts. Codes are compared as doubles, so 201.1 and 201.0 differ.
	private void ShowWarningOrError(double lastErrorCode, String errorMessage) {

		Logger.i("ActivityHome", "ShowWarningOrError(" + lastErrorCode + ","
				+ errorMessage + ")");

		String strTittle = "";
		String strInformation = "";
		String strLink = "";
		String strLink2 = "";
		if (lastErrorCode == 0) {
			strTittle = getResources().getString(
					R.string.error_app_not_activated_title);
			strInformation = getResources().getString(
					R.string.error_app_not_activated_information);
			strLink = getResources()
					.getString(R.string.error_app_not_activated_link);
		} else if ((lastErrorCode == 201.0) || (lastErrorCode == 201.1)
				|| (lastErrorCode == 201.2) || (lastErrorCode == 201.3)
				|| (lastErrorCode == 202.0) || (lastErrorCode == 205.1)
				|| (lastErrorCode == 205.2) || (lastErrorCode == 205.3)
				|| (lastErrorCode == 205.4) || (lastErrorCode == 205.5)
				|| (lastErrorCode == 905.0) || (lastErrorCode == 900.0)
				|| (lastErrorCode == 902.0)) {
			// {1} receives the code text the caller passes, and every .0 in the result is then
			// removed, so 202.0 is shown as 202.
			strTittle = getResources().getString(R.string.tguard_error_message)
					.replace("{1}", errorMessage).replace(".0", "");
			strInformation = getResources().getString(
					R.string.error_mag_or_tguard_information);
			strLink = getResources().getString(
					R.string.error_mag_or_tguard_link1);
			strLink2 = getResources().getString(
					R.string.error_mag_or_tguard_link2);
		} else if ((lastErrorCode == 2000.0) || (lastErrorCode == 3000.0)
				|| (lastErrorCode == 3001.0) || (lastErrorCode == 3200.0)
				|| (lastErrorCode == 4000.0) || (lastErrorCode == 5010.0)
				|| (lastErrorCode == 5020.0) || (lastErrorCode == 5030.0)
				|| (lastErrorCode == 6000.0) || (lastErrorCode == 7000.0)
				|| (lastErrorCode == 7100.0) || (lastErrorCode == 7300.0)
				|| (lastErrorCode == 8800.0) || (lastErrorCode == 8900.0)
				|| (lastErrorCode == 9000.0)) {
			strTittle = getResources().getString(R.string.mag_error_message)
					.replace("{1}", errorMessage).replace(".0", "");
			strInformation = getResources().getString(
					R.string.error_mag_or_tguard_information);
			strLink = getResources().getString(
					R.string.error_mag_or_tguard_link1);
			strLink2 = getResources().getString(
					R.string.error_mag_or_tguard_link2);
		} else {
			strTittle = getResources().getString(
					R.string.error_unable_to_update_usage);
			strInformation = getResources().getString(
					R.string.error_unable_to_update_usage_information);
			strLink = getResources().getString(
					R.string.error_unable_to_update_usage_link);
		}
		TextView Textview_title_usage_warning;
		Textview_title_usage_warning = (TextView) findViewById(R.id.Textview_title_usage_warning);
		if (Textview_title_usage_warning != null) {
			FontHelper.setTextviewFont(Textview_title_usage_warning,
					getRobotoMediumFont());
			Textview_title_usage_warning.setText(strTittle);
		}

		TextView Textview_usage_warning_information;
		Textview_usage_warning_information = (TextView) findViewById(R.id.Textview_usage_warning_information);
		if (Textview_usage_warning_information != null) {
			FontHelper.setTextviewFont(Textview_usage_warning_information,
					getRobotoRegularFont());
			Textview_usage_warning_information.setText(strInformation);
		}

		boolean CheckFailedAttempts = true;

		TextView Textview_usage_warning_link1;
		Textview_usage_warning_link1 = (TextView) findViewById(R.id.Textview_usage_warning_link1);
		if (Textview_usage_warning_link1 != null) {
			FontHelper.setTextviewFont(Textview_usage_warning_link1,
					getRobotoRegularFont());

			long tsPrev = PreferencesUtils
					.getManualSyncCheckTime(m_instance);
			int iCounter = PreferencesUtils
					.getManualSyncCounter(m_instance);
			Logger.d("ActivityHome", "Manual Sync Counter=" + iCounter);

			// after two manual syncs the link stays disabled for one day
			if (iCounter >= 2) {
				Calendar c = Calendar.getInstance();
				long tsNow = c.getTimeInMillis();
				long tsDiff = tsNow - tsPrev;

				long oneDay = (24 * (3600 * (long) 1000));

				// Example: a last sync 20 hours ago leaves 14,400 s, logged as 0 day(s), 4h 0m 0s;
				// a remainder of 0 or less is not logged.
				long tsRemaining = oneDay - tsDiff;
				tsRemaining = tsRemaining / 1000;

				if (tsRemaining > 0) {
					long tsMinute = tsRemaining / 60;
					long tsHours = tsMinute / 60;
					long tsDay = tsHours / 24;

					tsMinute = tsMinute % 60;
					tsHours = tsHours % 24;
					tsRemaining = tsRemaining % 60;

					String strTime = tsDay + " day(s), " + tsHours + "h "
							+ tsMinute + "m " + tsRemaining + "s";
					Logger.i("ActivityHome", "Next manual sync allowed in " + strTime);
				}

				// Once a full day has passed the counter is reset and the link is offered again.
				if (tsDiff < (24 * (3600 * (long) 1000))) {
					CheckFailedAttempts = false;
				} else {
					Logger.i("ActivityHome", "Manual sync counter reseted after 24hours.");
					PreferencesUtils.setManualSyncCounter(m_instance, 0);
					CheckFailedAttempts = true;
				}
			} else {
				CheckFailedAttempts = true;
			}
			// An allowed link takes the link colour and starts activation for code 0, otherwise
			// retries the sync.
			if (CheckFailedAttempts) {
				Textview_usage_warning_link1.setTextColor(ActivityUIHelper
						.getColor(m_instance,
								R.color.attLink));
				Textview_usage_warning_link1.setText(fromHtml(strLink));
				if (lastErrorCode != 0) {
					Textview_usage_warning_link1
							.setOnClickListener(mOnClickTapHereToTryAgain);
				} else {
					Textview_usage_warning_link1
							.setOnClickListener(mOnClickTapHeretoActivatetheApp);
				}
			} else {
				Textview_usage_warning_link1.setOnClickListener(null);
				// While a sync runs the link is blank instead of showing the second-failure
				// message.
				if (isSyncRunning()) {
					Textview_usage_warning_link1.setText("");
				} else {
					Textview_usage_warning_link1.setTextColor(ActivityUIHelper
							.getColor(m_instance,
									R.color.attDarkGray));
					Textview_usage_warning_link1
							.setText(getResources()
									.getString(
											R.string.error_after_the_second_failed));
				}
			}
		}

		TextView Textview_usage_warning_link2;
		Textview_usage_warning_link2 = (TextView) findViewById(R.id.Textview_usage_warning_link2);
		if (Textview_usage_warning_link2 != null) {
			// The second link appears only for the two listed error groups, the only cases that
			// set strLink2.
			if (!TextUtils.isEmpty(strLink2)) {
				FontHelper.setTextviewFont(Textview_usage_warning_link2,
						getRobotoRegularFont());
				Textview_usage_warning_link2.setVisibility(View.VISIBLE);
				Textview_usage_warning_link2.setText(fromHtml(strLink2));
				Textview_usage_warning_link2.setOnClickListener(mOnClickAttmail);
			} else {
				Textview_usage_warning_link2.setVisibility(View.GONE);
			}
		}
	}

	// Parses responseErrorCode as a double; missing, empty or non-numeric text gives 0, e.g. 205.3
	// stays 205.3 and abc gives 0.
	private double GetLastErrorCode(UsageMeter usageMeter) {
		double result = 0;
		if (usageMeter != null) {
			String strErrorCode = usageMeter.GetOptionString(
					"responseErrorCode", "");

			if (!TextUtils.isEmpty(strErrorCode)) {
				try {
					result = Double.parseDouble(strErrorCode);
				} catch (Exception ex) {
					// a code that is not a number counts as 0
				}
			}
		}
		return result;
	}

	private String GetLastErrorMessage(UsageMeter usageMeter) {
		String errorMessage = "";
		if (usageMeter != null) {
			errorMessage = usageMeter.GetOptionString(
					"responseMessage", "");
		}
		return errorMessage;
	}

	// False only when a meter exists with both the token and the request id set and the last error
	// is not 5010; the reason string only feeds the log.
	private boolean IsTokenExpiredOrNotFound() {
		boolean result = true;
		String reason = "";
		if (MainUsageService.INSTANCE.getUsage() != null) {
			UsageMeter um = MainUsageService.INSTANCE.getUsage();

			String strToken = um.GetOptionString(
					"tGuardToken", "");
			String strRequestId = um.GetOptionString(
					"tGuardrequestId", "");
			reason = "ErrorCode="
					+ String.valueOf(GetLastErrorCode(um));
			if (TextUtils.isEmpty(strToken) || TextUtils.isEmpty(strRequestId)
					|| (GetLastErrorCode(um) == 5010)) {
				if (TextUtils.isEmpty(strToken)) {
					reason = "TGuardToken is empty";
				} else if (TextUtils.isEmpty(strRequestId)) {
					reason = "TGuard RequestID is empty";
				} else if (GetLastErrorCode(um) == 5010) {
					reason = "ErrorCode = 5010";
				}
			} else {
				result = false;
			}
			Logger.i("ActivityHome",
					"IsTokenExpiredOrNotFound()=" + result + ", reason:" + reason);
		} else {

			result = true;

			Logger
					.e("ActivityHome",
							"IsTokenExpiredOrNotFound()=true. MainUsageService or getUsage is null.");
		}

		return result;

	}

	private void setProgressText2ForMobileSharePlan(ViewGroup sharePlanView,
													ProgressItems items, int unit, UsageMeter usageMeter, int precisionNum,
													boolean isPlanOneyUp, long total, long usageDataBytes,
													long usg_device_OneUpShortcodeBytes, long mOneRollOverTotal,
													boolean rollOverFlag) {

		if (sharePlanView != null) {
			sharePlanView.setVisibility(View.VISIBLE);
		}

		TextView planDetails = (TextView) findViewById(R.id.textview_data_plan_used);

		if (isPlanOneyUp == false) {
			if (planDetails != null) {
				FontHelper.setTextviewFont(planDetails, getRobotoRegularFont());

				if (rollOverFlag == true) {
					String planUsed = getResources().getString(
							R.string.usage_used_of_rollover);
					if (unit != 0) {
						planUsed = getResources().getString(
								R.string.usage_left_of_rollover);
						mOneRollOverTotal = total - mOneRollOverTotal;
					}
					long totalplandata = 0;
					totalplandata = usageMeter.GetOptionInt(
							"planDetailsPlanSize", 0);
					String ms = UsageMeterUtils.bytesToReadableWithoutUnitsxDigits(mOneRollOverTotal,precisionNum);

                    String caltotal = UsageMeterUtils.bytesToReadableWithUnitsxDigits(
                            total, precisionNum);
					String totalplan=UsageMeterUtils.bytesToReadableWithUnitsxDigits(
									total - totalplandata, precisionNum);

					String strMsMb = planUsed.replace("{1}", ms).replace("{2}",
							caltotal);
					strMsMb = strMsMb.replace("{3}", totalplan);
					planDetails.setText(fromHtml(strMsMb));

					planDetails.setMovementMethod(LinkMovementMethod
							.getInstance());
				} else {
					String planUsed = getResources().getString(
							R.string.usage_of_used);

					if (unit != 0) {
						planUsed = getResources().getString(
								R.string.usage_of_left);
						usageDataBytes += usg_device_OneUpShortcodeBytes;
						usageDataBytes = total - usageDataBytes;
					} else {
						usageDataBytes += usg_device_OneUpShortcodeBytes;
					}
					String strMbs = planUsed.replace("{1}",
							UsageMeterUtils.bytesToReadableWithoutUnitsxDigits(
									usageDataBytes, precisionNum));
					strMbs = strMbs.replace("{2}", UsageMeterUtils
							.bytesToReadableWithUnits(total,
									precisionNum));
					planDetails.setText(strMbs);
				}
			}

			String progressText2 = getResources().getString(
					R.string.usage_of_data_used);

			if (unit != 0) {
				progressText2 = getResources().getString(
						R.string.usage_of_date_left);
			}
			items.setProgressText2Color(ActivityUIHelper.getColor(
					m_instance,
					R.color.progresstext1));

			items.setProgressText2(progressText2);
		} else {
			if (planDetails != null) {
				FontHelper.setTextviewFont(planDetails, getRobotoRegularFont());

				if (rollOverFlag == true) {
					String planUsed = getResources().getString(
							R.string.usage_used_of_rollover_overage);
					long totalplandata = 0;
					totalplandata = usageMeter.GetOptionInt(
							"planDetailsPlanSize", 0);

					String ms = UsageMeterUtils.bytesToReadableWithoutUnitsxDigits(mOneRollOverTotal,precisionNum);

					String caltotal = UsageMeterUtils.bytesToReadableWithUnitsxDigits(
							total, precisionNum);
					String totalplan=UsageMeterUtils.bytesToReadableWithUnitsxDigits(
							total - totalplandata, precisionNum);

					String strMsMb = planUsed.replace("{1}", ms).replace("{2}",
							caltotal);

                    String strCld = String
                            .valueOf(items
                                    .getProgressCircularMyDevice()
                                    + items
                                    .getProgressCircularOtherDevice());

					strMsMb = strMsMb.replace("{3}", strCld);
					strMsMb = strMsMb.replace("{4}", totalplan);
					planDetails.setText(fromHtml(strMsMb));

					planDetails.setMovementMethod(LinkMovementMethod
							.getInstance());
				} else {
					String planUsed = getResources().getString(
							R.string.usage_used_with_overage);
					long balance = usageDataBytes + usg_device_OneUpShortcodeBytes;
					planUsed = planUsed
							.replace(
									"{1}",
									UsageMeterUtils
											.bytesToReadableWithoutUnitsxDigits(
													balance,
													precisionNum));
					planUsed = planUsed.replace("{2}", UsageMeterUtils
							.bytesToReadableWithUnits(total,
									precisionNum));
					planUsed = planUsed
							.replace(
									"{3}",
									String.valueOf(items
											.getProgressCircularMyDevice()
											+ items
													.getProgressCircularOtherDevice()));

					planDetails.setText(planUsed);

				}
			}
			items.setProgressText2("");
		}
	}

	private void setProgressText2ForDomesticOrPrePaidPlan(
			ViewGroup sharePlanView, ProgressItems items, int unit,
			UsageMeter usageMeter, int precisionNum, boolean isPlanOneyUp,
			long usageDataBytes, long total,
			boolean rollOverFlag) {

		if (sharePlanView != null) {
			sharePlanView.setVisibility(View.VISIBLE);
		}

		TextView planDetails = (TextView) findViewById(R.id.textview_data_plan_used);

		if (isPlanOneyUp == false) {
			if (planDetails != null) {
				FontHelper.setTextviewFont(planDetails, getRobotoRegularFont());

				if (rollOverFlag == true) {
					String planUsed = getResources().getString(
							R.string.usage_used_of_rollover);
					long totalplandata = 0;

					totalplandata = usageMeter.GetOptionInt(
							"planDetailsPlanSize", 0);
					String caltotal = UsageMeterUtils.bytesToReadableWithUnitsxDigits(
							total, precisionNum);
					String totalplan=UsageMeterUtils.bytesToReadableWithUnitsxDigits(
							total - totalplandata, precisionNum);

					if (items.getProgressctrl() != CircularProgressControl.CONTROL.TYPE_OVERAGE) {
						if(unit != 0){
							planUsed = getResources().getString(R.string.usage_left_of_rollover);
							usageDataBytes = total - usageDataBytes;
						}
						String ms = UsageMeterUtils
								.bytesToReadableWithoutUnitsxDigits(
										usageDataBytes, precisionNum);
						String strMsMb = planUsed.replace("{1}", ms)
								.replace("{2}", caltotal);
						strMsMb = strMsMb.replace("{3}", totalplan);
						planDetails.setText(fromHtml(strMsMb));

					} else {
						String ms = UsageMeterUtils
								.bytesToReadableWithoutUnitsxDigits(
										usageDataBytes, precisionNum);
						String cld = String.valueOf(items
								.getProgressCircularMyDevice());
						String strMsMb = getResources().getString(
								R.string.usage_used_of_rollover_overage)
								.replace("{1}", ms).replace(
								"{2}", caltotal);
						strMsMb = strMsMb.replace("{3}", cld);
						strMsMb = strMsMb.replace("{4}", totalplan);

						planDetails.setText(fromHtml(strMsMb));
					}

					planDetails.setMovementMethod(LinkMovementMethod
							.getInstance());
				} else {
					String planUsed = getResources().getString(
							R.string.usage_of_used);
					if (items.getProgressctrl() != CircularProgressControl.CONTROL.TYPE_OVERAGE) {

						if (unit != 0) {
							planUsed = getResources().getString(
									R.string.usage_of_left);
							usageDataBytes = total - usageDataBytes;
						}
						String ds = UsageMeterUtils.bytesToReadableWithoutUnitsxDigits(usageDataBytes,precisionNum);

                        String strMbs = planUsed.replace("{1}", ds);
                        strMbs = strMbs.replace("{2}", UsageMeterUtils
                                .bytesToReadableWithUnitsxDigits(total,
                                        precisionNum));

						planDetails.setText(strMbs);
					} else {
						String cld = String
								.valueOf(items
										.getProgressCircularMyDevice());
						String strMb1 = getResources().getString(
								R.string.usage_used_with_overage).replace("{1}",
								UsageMeterUtils.bytesToReadableWithoutUnitsxDigits(
										usageDataBytes, precisionNum));
						strMb1 = strMb1.replace("{2}", UsageMeterUtils
								.bytesToReadableWithUnits(total,
										precisionNum));
						strMb1 = strMb1.replace("{3}", cld);
						planDetails.setText(strMb1);
					}
				}
			}

			if (items.getProgressctrl() != CircularProgressControl.CONTROL.TYPE_OVERAGE) {
				String progressText2 = getResources().getString(
						R.string.usage_of_data_used);
				if (unit != 0) {
					progressText2 = getResources().getString(
							R.string.usage_of_date_left);
				}
				items.setProgressText2Color(ActivityUIHelper.getColor(
						m_instance,
						R.color.progresstext1));
				items.setProgressText2(progressText2);
			} else {
				items.setProgressText2("");
			}

		} else {
			if (planDetails != null) {
				FontHelper.setTextviewFont(planDetails, getRobotoRegularFont());

				if (items.getProgressctrl() != CircularProgressControl.CONTROL.TYPE_OVERAGE) {
					String planUsed = getResources().getString(
							R.string.usage_of_used);

					if (unit != 0) {
						planUsed = getResources().getString(
								R.string.usage_of_left);
						usageDataBytes = total - usageDataBytes;
					}
					String ms = UsageMeterUtils
							.bytesToReadableWithoutUnitsxDigits(
									usageDataBytes, precisionNum);
					String caltotal = UsageMeterUtils.bytesToReadableWithUnitsxDigits(
							total, precisionNum);

					String strMsMb = planUsed.replace("{1}", ms).replace(
							"{2}", caltotal);

					planDetails.setText(strMsMb);
				} else {
					String planUsed = getResources().getString(
							R.string.usage_used);
					String ms = UsageMeterUtils
							.bytesToReadableWithoutUnitsxDigits(
									usageDataBytes, precisionNum);
					String strMbsMb = planUsed.replace("{1}", ms);
					planDetails.setText(strMbsMb);
				}
			}

			String progressText2 = getResources().getString(
					R.string.usage_of_data_used);
			if (unit != 0) {
				progressText2 = getResources().getString(
						R.string.usage_of_date_left);
			}
			items.setProgressText2Color(ActivityUIHelper.getColor(
					m_instance,
					R.color.progresstext1));
			items.setProgressText2(progressText2);
		}

	}

	private void setProgressText2ForUnlimitedOrLocalUsage(ProgressItems items,
			boolean isUnlimited, boolean isLocalUsage, boolean displayMinimumPrecision, long total) {

		String progressText2 = "";

		if (!isLocalUsage || isUnlimited) {
			progressText2 = getResources().getString(
					R.string.usage_label_unlimited_plan);
		} else {
			progressText2 = getResources().getString(
					R.string.usage_label_local_usage);

			if (displayMinimumPrecision) {
				// unit 2: the total is shown in MB
				if (UsageMeterUtils.getUnit(total) == 2) {
					progressText2 = getResources().getString(
							R.string.usage_label_local_usage_mb);
				}
			}

			TextView daysLeftText = (TextView) findViewById(R.id.textviewDaysLeft);
			if (daysLeftText != null) {
				daysLeftText.setVisibility(View.GONE);
			}

		}
		items.setProgressText2(progressText2);

	}

	private void DisplayPlanName(UsageMeter usageMeter, boolean isSynchronized,
			int planIndex, boolean isUnlimited, boolean larger, long total,
			boolean IsRolloverLogic, String planNameUsageSummary) {
		String Name = "";

		String dataPlanName = "";
		dataPlanName = usageMeter.GetOptionString(
				"planDetailsDescription", "");

		boolean PlanDetailsRequested;
		PlanDetailsRequested = usageMeter.GetOptionBool(
				"planDetailsRequested", false);

		Logger.i("ActivityHome", "planDetails name: [" + dataPlanName
				+ "], IsRolloverLogic=" + String.valueOf(IsRolloverLogic)
				+ ", Synchronized=" + String.valueOf(isSynchronized)
				+ ", Plan Details Requested="
				+ String.valueOf(PlanDetailsRequested));

		TextView PlanNameView;

		if (!IsRolloverLogic) {
			PlanNameView = (TextView) findViewById(R.id.textviewDataPlanName);
			if (PlanNameView != null) {
				if (isSynchronized == true) {
					String accountType = usageMeter
							.GetOptionString(
									"accountType",
									"");
					String CacheAccountSubType = usageMeter
							.GetOptionString(
									"accountSubType",
									"");

					if (isUnlimited) {
						Name = getString(R.string.mobile_data_plan_unlimited);
					} else {
						if (CacheAccountSubType.equals("U")
								&& accountType.equals("B")) {
							Name = getString(R.string.mobile_cou_data_plan).replace(
										"{0}",UsageMeterUtils.bytesToReadableStartSuffixe(total,true,planIndex));
						} else {

							int i = usageMeter.GetPlanType(planIndex);
							switch (i) {
							case 1:
								Name = getString(R.string.mobile_data_connect_plan);
								break;
							case 2:
								Name = getString(R.string.domestic_voice_and_data_gb);
								break;
							case 3:
								Name = getString(R.string.domestic_voice_and_data_mb);
								break;
							case 4:
								Name = getString(R.string.mobile_data_connect_pass_plan);
								break;
							default:
								Name = getString(R.string.mobile_data_plan);
								break;
							}

							if (larger) {
								Name = getString(R.string.mobile_share_plan);
							}
							if (total > 0) {
								Name = Name.replace(
												"{1}",UsageMeterUtils.bytesToReadableStartSuffixe(total,true,planIndex));
							} else {
								Name = getString(R.string.mobile_data_plan);
							}

							if (PlanDetailsRequested) {
								if (!TextUtils.isEmpty(dataPlanName)) {
									Logger.i("ActivityHome", "Uses plan details name: ["
											+ dataPlanName + "]");
									Name = dataPlanName;
								} else {
									Logger.i("ActivityHome", "Uses usage plan name: ["
											+ planNameUsageSummary + "]");
									if (!TextUtils.isEmpty(planNameUsageSummary)) {
										Name = planNameUsageSummary;
									}
								}
							}

						}
					}
				} else {
					Name = getString(R.string.mobile_data_plan);
				}
			}
		} else {
			PlanNameView = (TextView) findViewById(R.id.textviewDataPlanName);
			Name = dataPlanName;
		}

		if (PlanNameView != null) {
			Logger.i("ActivityHome", "Display plan name: [" + Name + "]");
			PlanNameView.setText(Name);
			FontHelper.setTextviewFont(PlanNameView, getRobotoMediumFont());
		}

	}

	private void DisplayRemainingDays(long planDetailsLeftDays, boolean isSynchronized, boolean isPrepaid, long planDetailsExpiration) {
		TextView textviewDaysLeft = (TextView) findViewById(R.id.textviewDaysLeft);
		if (textviewDaysLeft != null) {
			String usage_based_plan_days_left = "";
			String plan_server_local_time;
			if (planDetailsLeftDays > 0) {
				if (isSynchronized == true) {
					long curDays = UsageMeterUtils.getRemainingDays(planDetailsLeftDays, 0, true);

					if (curDays > 1) {
						usage_based_plan_days_left = getResources().getString(R.string.multipleDaysLeft);
					} else {
						usage_based_plan_days_left = getResources().getString(R.string.singleDayLeft);
					}
					usage_based_plan_days_left = usage_based_plan_days_left.replace("{1}", String.valueOf(curDays));

					// Cycle End Date
					plan_server_local_time = getResources().getString(R.string.nextbillcyclestartson);

					Date futureDate = new Date(planDetailsLeftDays);
					SimpleDateFormat sdf = new SimpleDateFormat("MMM. d", Locale.US);

					String date = sdf.format(futureDate);

					plan_server_local_time = plan_server_local_time.replace("{3}", date);

					usage_based_plan_days_left = usage_based_plan_days_left.replace("{2}", plan_server_local_time);
				} else if (isPrepaid == true) {
					long curDays = UsageMeterUtils.getRemainingDays(planDetailsLeftDays, 0, true);

					plan_server_local_time = getResources().getString(R.string.prepaid_current_plan_ends);
					if (planDetailsExpiration > 0) {
						plan_server_local_time = getResources().getString(R.string.prepaid_current_plans_ends);
					}
					Date futureDate = new Date(planDetailsLeftDays);
					SimpleDateFormat sdf = new SimpleDateFormat("MMM. d", Locale.US);

					String date = sdf.format(futureDate);

					plan_server_local_time = plan_server_local_time.replace("{1}", date);

					if (curDays > 1) {
						usage_based_plan_days_left = getResources().getString(R.string.prepaid_multipleDaysLeft);
					} else {
						usage_based_plan_days_left = getResources().getString(R.string.prepaid_singleDayLeft);
					}

					usage_based_plan_days_left = usage_based_plan_days_left.replace("{1}", String.valueOf(curDays));

					usage_based_plan_days_left = usage_based_plan_days_left.replace("{2}", plan_server_local_time);
				}
			}
			textviewDaysLeft.setVisibility(View.VISIBLE);
			textviewDaysLeft.setText(usage_based_plan_days_left);
			FontHelper.setTextviewFont(textviewDaysLeft, getRobotoRegularFont());
		}

	}

    private void DisplayMobileShareUsageBreakDown(UsagePlan up, int GridUnit,
            long sumUsage, long planQuota, long RemainingUsage, long HubUsage,
            String lastUpdateDate, int nIsHub, int nUsagePercentEx, int nHubPercent) {
        ViewGroup ll_sp = (ViewGroup) findViewById(R.id.LinearLayoutSharePlan);
        ViewGroup ll_up = (ViewGroup) findViewById(R.id.LinearLayoutUsedSharePlan);
        ViewGroup ll_rp = (ViewGroup) findViewById(R.id.LinearLayoutRemainingSharePlan);

        if (ll_sp != null) {
            ll_sp.setVisibility(View.VISIBLE);
        }

        if (ll_up != null) {
            ll_up.setVisibility((nIsHub == 0) ? View.VISIBLE : View.GONE);

            TextView tv_DeviceUsed = (TextView) findViewById(R.id.TextViewDeviceUsed);
            if (tv_DeviceUsed != null) {
                String s_deviceused;
                FontHelper.setTextviewFont(tv_DeviceUsed, getRobotoRegularFont());
                if (planQuota > 0) {
                    s_deviceused = getString(R.string.usage_data_percent_used).replace("{1}",
                            UsageMeterUtils.bytesToReadableWithUnitsxDigits(sumUsage, GridUnit)).replace("{2}",
                            "(" + String.valueOf(nUsagePercentEx) + "%)");

                } else {
                    s_deviceused = getString(R.string.usage_data_percent_used).replace("{1}",
                            UsageMeterUtils.bytesToReadableWithUnitsxDigits(sumUsage, 3))
                            .replace("{2} ", "");
                }
                tv_DeviceUsed.setText(s_deviceused + " " + getString(R.string.as_of_now));
            }

            TextView tv_MyDevice = (TextView) findViewById(R.id.TextViewMyDevice);
            FontHelper.setTextviewFont(tv_MyDevice, getRobotoRegularFont());

            TextView tv_OtherDeviceUsed = (TextView) findViewById(R.id.TextViewOtherDeviceUsed);
            if (tv_OtherDeviceUsed != null) {
                String s_otherusage;
                FontHelper.setTextviewFont(tv_OtherDeviceUsed, getRobotoRegularFont());
                if (planQuota > 0) {
                    s_otherusage = getString(R.string.usage_data_percent_used).replace("{1}",
                            up.GetGroupUsageTotalString(GridUnit)).replace("{2}",
                            "(" + String.valueOf(nHubPercent) + "%)");
                } else {
                    s_otherusage = getString(R.string.usage_data_percent_used).replace("{1}",
                            up.GetGroupUsageTotalString(3)).replace("{2} ", "");
                }
                tv_OtherDeviceUsed
                        .setText(s_otherusage + " " + lastUpdateDate);
            }

            TextView tv_allotherdevices = (TextView) findViewById(R.id.TextViewAllOtherDevices);
            if (tv_allotherdevices != null) {
                FontHelper.setTextviewFont(tv_allotherdevices, getRobotoRegularFont());
            }
        }

        if (ll_rp != null) {
            ll_rp.setVisibility((nIsHub != 0) ? View.VISIBLE : View.GONE);

            long TotalUsed = RemainingUsage + HubUsage;
            long RemainingUploads = planQuota - TotalUsed;

            String s_remaining = "";
            TextView tv_Remaining = (TextView) findViewById(R.id.TextViewRemaining);
            if (tv_Remaining != null) {
                FontHelper.setTextviewFont(tv_Remaining, getRobotoRegularFont());
                s_remaining = getString(R.string.usage_data_percent_left)
                        .replace("{1}",
                                UsageMeterUtils.bytesToReadableWithUnitsxDigits(
                                        RemainingUploads, GridUnit)).replace(
                                "{2}",
                                "(" + String.valueOf(100 - (nUsagePercentEx + nHubPercent)) + "%)");
                tv_Remaining.setText(s_remaining);
            }

            TextView tv_asof = (TextView) findViewById(R.id.TextViewRemainingAsOf);
            FontHelper.setTextviewFont(tv_asof, getRobotoRegularFont());

            TextView tv_remaining_title = (TextView) findViewById(R.id.TextViewRemainingTitle);
			if (tv_remaining_title != null) {
				FontHelper.setTextviewFont(tv_remaining_title,
						getRobotoRegularFont());

				String str_remaining_title = getString(R.string.datausagebreakdown_remaining);
				str_remaining_title = str_remaining_title.concat(". " + s_remaining);
				str_remaining_title = str_remaining_title.concat(" " + getString(R.string.as_of_now));
				tv_remaining_title.setContentDescription(str_remaining_title);
			}

            TextView tv_TotalUsed = (TextView) findViewById(R.id.TextViewTotalUsed);
            String s_totalused = "";
            if (tv_TotalUsed != null) {
                FontHelper.setTextviewFont(tv_TotalUsed, getRobotoRegularFont());
                s_totalused = getString(R.string.usage_data_percent_used)
                        .replace("{1}",
                                UsageMeterUtils.bytesToReadableWithUnitsxDigits(
                                        TotalUsed, GridUnit)).replace(
                                "{2}",
                                "(" + String.valueOf(nUsagePercentEx + nHubPercent) + "%)");
                tv_TotalUsed.setText(s_totalused);
            }

            TextView tv_total_used_title = (TextView) findViewById(R.id.TextViewTotalUsedTitle);
			if (tv_total_used_title != null) {
				FontHelper.setTextviewFont(tv_total_used_title,
						getRobotoRegularFont());

				String str_total_used_title = getString(R.string.datausagebreakdown_total_used);
				str_total_used_title = str_total_used_title.concat(". " + s_totalused);
				str_total_used_title = str_total_used_title.concat(" " + lastUpdateDate);
				tv_total_used_title.setContentDescription(str_total_used_title);
			}

            TextView tv_TotalUsedsAsOf = (TextView) findViewById(R.id.TextViewTotalUsedsAsOf);
            if (tv_TotalUsedsAsOf != null) {
                FontHelper.setTextviewFont(tv_TotalUsedsAsOf, getRobotoRegularFont());
                tv_TotalUsedsAsOf.setText(lastUpdateDate);
            }
        }
    }

    private void DisplayDomesticUsageBreakDown(int GridUnit, long sumUsage,
            long planQuota, int nIsHub, int nUsagePercent) {
        ViewGroup ll_dp_used = (ViewGroup) findViewById(R.id.LinearLayoutUsedDomesticPlan);
        ViewGroup ll_dp_remaining = (ViewGroup) findViewById(R.id.LinearLayoutRemainingDomesticPlan);
        ViewGroup ll_dp_breakdown = (ViewGroup) findViewById(R.id.LinearLayoutDomesticUsageDetail);

 	    TextView tv_dp_title = (TextView) findViewById(R.id.TextViewThisDevice);
 	    FontHelper.setTextviewFont(tv_dp_title, getRobotoRegularFont());

        if (ll_dp_used != null) {
            ll_dp_used.setVisibility((nIsHub == 0) ? View.VISIBLE : View.GONE);

            if (planQuota > 0) {
                if (ll_dp_breakdown != null)
                    ll_dp_breakdown.setVisibility(View.VISIBLE);

                TextView tv_dp_used = (TextView) findViewById(R.id.TextViewTotalDomesticUsed);

                if (tv_dp_used != null) {
                    tv_dp_used.setVisibility(View.VISIBLE);
                    String s_spent = getResources()
                            .getString(R.string.usage_total_used)
                            .replace(
                                    "{1}",
                                    UsageMeterUtils
                                            .bytesToReadableWithUnitsxDigits(
                                                    sumUsage, GridUnit)
                                            + " ("
                                            + String.valueOf(nUsagePercent)
                                            + "%)");

                    FontHelper.setTextviewFont(tv_dp_used, getRobotoRegularFont());
                    tv_dp_used.setText(s_spent);
                }
            } else {
                if (ll_dp_breakdown != null)
                    ll_dp_breakdown
                            .setVisibility(View.GONE);
            }
        }

        if (ll_dp_remaining != null) {
            ll_dp_remaining.setVisibility((nIsHub != 0) ? View.VISIBLE : View.GONE);

            long RemainingUploads = planQuota - sumUsage;

            TextView tv_remaining = (TextView) findViewById(R.id.TextViewRemainingDomestic);
            String s_remaining = "";
            if (tv_remaining != null) {
                FontHelper.setTextviewFont(tv_remaining, getRobotoRegularFont());

                s_remaining = getString(R.string.usage_data_percent_left);
                s_remaining = s_remaining.replace("{1}",
                        UsageMeterUtils.bytesToReadableWithUnitsxDigits(
                                RemainingUploads, GridUnit));
                s_remaining = s_remaining.replace("{2}", "("
                        + String.valueOf(100 - nUsagePercent) + "%)");

                s_remaining = s_remaining.concat(" " + getString(R.string.as_of_now));
                tv_remaining.setText(s_remaining);
            }

			TextView tv_remaining_title = (TextView) findViewById(R.id.TextViewRemainingDomesticTitle);
			if (tv_remaining_title != null) {
				FontHelper.setTextviewFont(tv_remaining_title,
						getRobotoRegularFont());

				String str_remaining_title = getString(R.string.datausagebreakdown_remaining);
				str_remaining_title = str_remaining_title.concat("." + s_remaining);
				tv_remaining_title.setContentDescription(str_remaining_title);
			}

            TextView tv_DomesticTotalUsedReset = (TextView) findViewById(R.id.TextViewTotalUsedDomestic);
            String s_totalused = "";
            if (tv_DomesticTotalUsedReset != null) {
                FontHelper.setTextviewFont(tv_DomesticTotalUsedReset, getRobotoRegularFont());
                s_totalused = getString(R.string.usage_data_percent_used);
                s_totalused = s_totalused.replace("{1}",
                        UsageMeterUtils.bytesToReadableWithUnitsxDigits(
                                sumUsage, GridUnit));
                s_totalused = s_totalused.replace("{2}", "("
                        + String.valueOf(nUsagePercent) + "%)");

                s_totalused = s_totalused.concat(" " + getResources().getString(R.string.as_of_now));
                tv_DomesticTotalUsedReset.setText(s_totalused);
            }

			TextView tv_total_used_title = (TextView) findViewById(R.id.TextViewTotalUsedDomesticTitle);
			if (tv_total_used_title != null) {
				FontHelper.setTextviewFont(tv_total_used_title,
						getRobotoRegularFont());

				String str_total_used_title = getString(R.string.datausagebreakdown_total_used);
				str_total_used_title = str_total_used_title.concat("." + s_totalused);
				tv_total_used_title.setContentDescription(str_total_used_title);
			}
        }
    }

    private void DisplayUnlimitedUsageBreakDown(int GridUnit, long sumUsage) {
        ViewGroup ll_dp_used = (ViewGroup) findViewById(R.id.LinearLayoutUsedDomesticPlan);
        ViewGroup ll_dp_remaining = (ViewGroup) findViewById(R.id.LinearLayoutRemainingDomesticPlan);
        ViewGroup ll_dp_breakdown = (ViewGroup) findViewById(R.id.LinearLayoutDomesticUsageDetail);

 	    TextView tv_dp_title = (TextView) findViewById(R.id.TextViewThisDevice);
 	    FontHelper.setTextviewFont(tv_dp_title, getRobotoRegularFont());

        if (ll_dp_used != null) {
            ll_dp_used.setVisibility(View.VISIBLE);

            if (ll_dp_breakdown != null)
                ll_dp_breakdown.setVisibility(View.VISIBLE);

            if (ll_dp_breakdown != null)
                ll_dp_breakdown.setVisibility(View.VISIBLE);

            TextView tv_dp_used = (TextView) findViewById(R.id.TextViewTotalDomesticUsed);

            if (tv_dp_used != null) {

                tv_dp_used.setVisibility(View.VISIBLE);
                String s_spent = getResources().getString(R.string.usage_total_used).replace(
                        "{1}", UsageMeterUtils.bytesToReadableWithUnitsxDigits(sumUsage, GridUnit));

                FontHelper.setTextviewFont(tv_dp_used, getRobotoRegularFont());
                tv_dp_used.setText(s_spent);
            }
        }

        if (ll_dp_remaining != null) {
            ll_dp_remaining.setVisibility(View.GONE);
        }
    }

    private void DisplayStackedPlan(boolean bDisplay, UsagePlan up, long NextBillingDateTime, CircleView myUsedIcon, long TotalUsed) {
        ViewGroup rl_usage_info = (ViewGroup) findViewById(R.id.RelativeLayout_usage_information);

        if (bDisplay) {
            if (rl_usage_info != null) {
                rl_usage_info.setVisibility(View.VISIBLE);
            }
            TextView tv_usage_info_title = (TextView) findViewById(R.id.Textview_titleusage_information);
            TextView tv_usage_info = (TextView) findViewById(R.id.Textview_usage_information);

            if (myUsedIcon != null)
                myUsedIcon.setImageDrawable(R.drawable.on_track_full);

            String planstacked_title = "";
            String planstacked_info = "";
            if (up.getStackedSessions() > 0) {
                planstacked_title = getString(R.string.you_currently_have_a_plan_stacked_title);
                planstacked_info = getString(R.string.you_currently_have_a_plan_stacked);
                if (up.getStackedSessions() > 1) {
                    planstacked_info = getString(R.string.you_currently_have_more_on_plans_stacked)
                            .replace("{1}", String.valueOf(up.getStackedSessions()));                    
                }
                
                Date resetdate = new Date(NextBillingDateTime);
                SimpleDateFormat sm = new SimpleDateFormat("MMM. d, yyyy", Locale.US);
                planstacked_info = planstacked_info.replace("{2}", sm.format(resetdate));
            } else {
                planstacked_title = getString(R.string.you_do_not_have_a_plan_stacked_title);
                planstacked_info = getString(R.string.you_do_not_have_a_plan_stacked);
            }

            if (tv_usage_info_title != null)
                tv_usage_info_title.setText(planstacked_title);

            if (tv_usage_info != null) {
                tv_usage_info.setVisibility(View.VISIBLE);
                tv_usage_info.setText(fromHtml(planstacked_info));
                tv_usage_info.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    private void DisplayRoamingInformations(long usageRoaming) {

	    TextView tv_title = (TextView) findViewById(R.id.TextViewTitleInternationalPlanUsed);
	    FontHelper.setTextviewFont(tv_title, getRobotoRegularFont());
 	   
        TextView tv_intl_Used = (TextView) findViewById(R.id.TextViewIntlLabelUsed);
        if (tv_intl_Used != null) {
            tv_intl_Used.setText(getString(R.string.internationalRoaming_Used).replace("{0}", 
                    UsageMeterUtils.bytesToReadableWithUnitsxDigits(usageRoaming, UsageMeterUtils.getUnit(usageRoaming))));
            FontHelper.setTextviewFont(tv_intl_Used, getRobotoRegularFont());

        }
    }

    private void DisplayCircularProgress(ProgressItems p) {
        
    	if (m_CircularProgress != null) {

    		int orientation = getResources().getConfiguration().orientation;

 		    int nPortraitTextSize = m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.portraitprogressbar_text_size);
 		    int nPortraitText2Size = m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.portraitprogressbar_text2_size);
 		   int nPortraitOverageTextSize = m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.portraitprogressbar_overagetext_size);
 		    int nPortraitSeekBarTextSize = m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.portraitseekbar_text_size);
 		   int nPortraitSeekBarPercentTextSize = m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.portraitseekbar_percenttext_size);
 		    int nPortraitTextPostion = p.getIntValue(R.dimen.portraitprogressbar_text_position);
 		   int nPortraitText2Postion = p.getIntValue(R.dimen.portraitprogressbar_text2_position);
 		   int nPortraitOverageTextPostion = p.getIntValue(R.dimen.portraitprogressbar_overagetext_position);
 		    int nPortraitUnlimitedTextSize = m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.portraitprogressbar_unlimitedtext_size);
 		    int nPortraitUnlimitedText2Size = m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.portraitprogressbar_unlimitedtext2_size);
 		    int nPortraitLocalUsageTextSize = m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.portraitprogressbar_text_local_usage_size);
 		    int nPortraitLocalUsageText2Size = m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.portraitprogressbar_text2_local_usage_size);

 		    int textSize = nPortraitTextSize;
 		    int text2Size = nPortraitText2Size;
 		    int overageTextSize = nPortraitOverageTextSize;
 		    int unlimitedTextSize = nPortraitUnlimitedTextSize;
 		   int unlimitedText2Size = nPortraitUnlimitedText2Size;
 		   int seekBarTextSize = nPortraitSeekBarTextSize;
 		   int seekBarPercentTextSize = nPortraitSeekBarPercentTextSize;
 		    int textPosition = nPortraitTextPostion;
 		   int text2Position = nPortraitText2Postion;
 		   int overageTextPosition = nPortraitOverageTextPostion;
 		    int localUsageTextSize = nPortraitLocalUsageTextSize;
 		   int localUsageText2Size = nPortraitLocalUsageText2Size;

 		   if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      		    int nLndTextSize =m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.landscapeprogressbar_text_size);
      		    int nLndText2Size =m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.landscapeprogressbar_text2_size);
      		    int nLndOverageTextSize =m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.landscapeprogressbar_overagetext_size);
  		   	    int nLndSeekBarTextSize =m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.landscapeseekbar_text_size);

  		   	   int nLndSeekBarPercentTextSize =m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.landscapeseekbar_percenttext_size);
      		    int nLndTextPostion = p.getIntValue(R.dimen.landscapeprogressbar_text_position);
      		   int nLndText2Postion = p.getIntValue(R.dimen.landscapeprogressbar_text2_position);
      		   int nLndOverageTextPostion = p.getIntValue(R.dimen.landscapeprogressbar_overagetext_position);
      		    int nLndUnlimitedTextSize =m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.landscapeprogressbar_unlimitedtext_size);
      		    int nLndUnlimitedText2Size =m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.landscapeprogressbar_unlimitedtext2_size);
     		    int nldnLocalUsageTextSize =m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.landscapeprogressbar_text_local_usage_size);
     		   int nldnLocalUsageText2Size =m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.landscapeprogressbar_text2_local_usage_size);

     		   textSize = nLndTextSize;
     		   text2Size = nLndText2Size;
     		   overageTextSize = nLndOverageTextSize;
     		   unlimitedTextSize = nLndUnlimitedTextSize;
     		   unlimitedText2Size = nLndUnlimitedText2Size;
     		   seekBarTextSize = nLndSeekBarTextSize;
     		   seekBarPercentTextSize  = nLndSeekBarPercentTextSize;
     		   textPosition = nLndTextPostion;
     		   text2Position = nLndText2Postion;
     		   overageTextPosition = nLndOverageTextPostion;
     		   localUsageTextSize = nldnLocalUsageTextSize;
     		  localUsageText2Size = nldnLocalUsageText2Size;
		   }

    		m_CircularProgress.setPaintProgressBackground(p
    				.getProgressBkGroundColor());

    		m_CircularProgress.setPaintProgressForegroundMyDevice(p
    				.getProgressForeGroundColorMyDevice());

    		m_CircularProgress.setPaintProgressForegroundOtherDevice(p
    				.getProgressForeGroundColorOtherDevice());

      		m_CircularProgress.setPaintBackground(ActivityUIHelper.getColor(m_instance,R.color.White));

    		m_CircularProgress.setTextSize(textSize);

    		m_CircularProgress.setTextColor(p.getProgressTextColor());

    		m_CircularProgress.setTextBold(false);

    		m_CircularProgress.setText2Size(text2Size);

       		m_CircularProgress.setText2Color(p.getProgressText2Color());

    		m_CircularProgress.setControl(p.getProgressctrl());

    		m_CircularProgress.setText2(p.getProgressText2());

    		m_CircularProgress.setSeekBarTextSize(seekBarTextSize);

    		m_CircularProgress.setSeekBarPercentTextSize(seekBarPercentTextSize);

    		m_CircularProgress.setTextPosition(textPosition);

    		m_CircularProgress.setText2Position(text2Position);

    		m_CircularProgress.setOverageTextPosition(overageTextPosition);

    		int nFilledMyDeviceValue = p.getProgressCircularMyDevice();
    		if (nFilledMyDeviceValue < 0)
				nFilledMyDeviceValue = 0;

    		int nFilledOtherDeviceValue = p.getProgressCircularOtherDevice();
    		if (nFilledOtherDeviceValue < 0)
				nFilledOtherDeviceValue =0;
    		m_CircularProgress.setValues(nFilledMyDeviceValue, nFilledOtherDeviceValue);

    		if (p.getRoaming() || p.getUnlimitedPlan() ||
				(p.getProgressctrl() == CircularProgressControl.CONTROL.TYPE_WIFI_USAGE)) {
    			m_CircularProgress.setText(p.getProgressText());
			}

    		m_CircularProgress.setAlarmContentDescription(false);

    		m_CircularProgress.setOverageText("");

    		switch (p.getProgressctrl()) {
    		case TYPE_UNLIMITED:
    		case TYPE_UNLIMITED_OR_UNLIMITED_SHARE_USAGE:
    			m_CircularProgress.setTextSize(unlimitedTextSize);
    			m_CircularProgress.setText2Size(unlimitedText2Size);

    			String strAccessibility = p.getProgressText().concat(" " +
                        p.getProgressText2());
    			m_CircularProgress.UpdateContentDescription(true,strAccessibility);

    			break;

    		case TYPE_OVERAGE:
    			m_CircularProgress.setOverageTextSize(overageTextSize);

    			m_CircularProgress.setOverageTextColor(p.getProgressTextColor());

    			m_CircularProgress.setOverageText(p.getProgressOverageText());

				String strAccessibilityOveraged = m_instance.getResources().
						  getString(R.string.accessibility_home_overage).
						  replace("{0}", String.valueOf(nFilledMyDeviceValue + nFilledOtherDeviceValue));
				strAccessibilityOveraged = strAccessibilityOveraged.concat(" " + p.getProgressText2());

				m_CircularProgress.UpdateContentDescription(true, strAccessibilityOveraged);

    			break;

    		default:
				String strAccessibility1 = m_instance.getResources().getString(R.string.accessibility_home_used);
				if (m_CirProgressKind != 0)
					strAccessibility1 = m_instance.getResources().
							getString(R.string.accessibility_home_left);

				if(!p.IsSync())
					strAccessibility1 = m_instance.getResources().
					getString(R.string.accessibility_home_data_usage_donut_empty);

                strAccessibility = null;
                if (p.getProgressctrl() ==CircularProgressControl.CONTROL.TYPE_SHARED_USAGE) {
					int nTotalUsage = nFilledMyDeviceValue + nFilledOtherDeviceValue;
					if (m_CirProgressKind == 1)
						nTotalUsage = 100 - nTotalUsage;
					strAccessibility = strAccessibility1.replace("{0}", String.valueOf(nTotalUsage));
    				m_CircularProgress.setText2Size(text2Size);

    				if (!TextUtils.isEmpty(p.getProgressOverageText())) {
						m_CircularProgress.setOverageTextSize(overageTextSize);
						m_CircularProgress.setOverageTextColor(p.getProgressTextColor());
						m_CircularProgress.setOverageText(p.getProgressOverageText());

						strAccessibilityOveraged = m_instance.getResources().
								  getString(R.string.accessibility_home_overage).
								  replace("{0}", String.valueOf(nTotalUsage));
						strAccessibility = strAccessibilityOveraged.concat(" " + p.getProgressText2());
					}

				} else {
					strAccessibility = strAccessibility1.replace("{0}",
                                                        String.valueOf(m_CirProgressKind == 1?
                                                        100 - nFilledMyDeviceValue: nFilledMyDeviceValue));

    				m_CircularProgress.setText2Size(text2Size);
            	}

				if (PreferencesUtils.getDomesticAlertFlag(m_instance) &&
					p.IsDataUsageCtrlVisible()) {
					m_CircularProgress.setAlarmContentDescription(true);
				}

				m_CircularProgress.UpdateContentDescription(true, strAccessibility);

				if (p.getProgressctrl() == CircularProgressControl.CONTROL.TYPE_WIFI_USAGE) {
					m_CircularProgress.setTextSize(localUsageTextSize);
					m_CircularProgress.setText2Size(localUsageText2Size);
					m_CircularProgress.UpdateContentDescription(true, p.getProgressText());
				}

    			break;
    		}

    		m_CircularProgress.setRatio(p.getRatio());

    		m_CircularProgress.requestLayout();
    	}
    }

    private void ShowProgressSync(boolean ForceDisplay) {
        boolean DisplayScreenProgressSync = false;

        LinearLayout Layout = (LinearLayout) findViewById(R.id.LinearLayoutProgressSync);

        Logger.i("ActivityHome", "ShowProgressSync(" + ForceDisplay + ")");

        if (ForceDisplay) {
            if (!PreferencesUtils.getShowEulaFlag(this.m_instance) &&
                    PermissionUtils.isPermissionGranted(this.m_instance, Manifest.permission.READ_PHONE_STATE) &&
                    PermissionUtils.isPermissionGranted(this.m_instance, Manifest.permission.READ_SMS)) {
                if (PreferencesUtils.GetCurrentDialog(m_instance) == 11) {
                    if (isSyncRunning()) {
                        PreferencesUtils.ClearCurrentDialog(m_instance);
                        ActivityUIHelper.INSTANCE.CloseUpdateHasFailedDialog();
                    }
                }

                if (PreferencesUtils.getNoPreviousVersion(m_instance)) {
                    if (null != Layout) {
                        Layout.setVisibility(View.GONE);
                    }

                    StopTracking();

                    boolean IsProgressDisplayed = ActivityUIHelper.INSTANCE.IsProgressDialog();
                    boolean IsMagWaitEnd = PreferencesUtils.IsWaitMagSyncEnd(m_instance);

                    if (!IsProgressDisplayed && IsMagWaitEnd) {
                        ActivityUIHelper.INSTANCE.ShowProgressDialog(m_activity, R.string.update_in_progress_please_wait, true);
                    }
                } else {
                    DisplayScreenProgressSync = true;
                }

                if (DisplayScreenProgressSync && (Layout != null)) {

                    if (ActivityUIHelper.INSTANCE.IsProgressDialog())
                        ActivityUIHelper.INSTANCE.HideProgressDialog();

                    if (null != m_CircularProgress) {
                        m_CircularProgress.HideAllText();
                    }

                    Layout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if ((!PreferencesUtils.getMagSyncDone(m_instance)) && PreferencesUtils.getNoPreviousVersion(m_instance)) {
                DisplayScreenProgressSync = false;
            } else {
                DisplayScreenProgressSync = true;
            }
            if (DisplayScreenProgressSync) {
                if (ActivityUIHelper.INSTANCE.IsProgressDialog())
                    ActivityUIHelper.INSTANCE.HideProgressDialog();

                if (Layout != null) {
                    Layout.setVisibility(View.GONE);
                }

                StopTracking();
            }
        }
    }

    private boolean CheckForProgress() {
        boolean SyncInProgress = false;

        if (!PreferencesUtils.getMagSyncDone(m_instance)) {
            String Msisdn = UsageMeterUtils.getCustomerNumber(m_instance);
            boolean isWificonnected = NetworkUtils.isWiFiConnected(m_instance);
            boolean TokenMissing = IsTokenExpiredOrNotFound();

            if (NetworkUtils.isSIMCardPresent(m_instance) &&
                    com.selsavan.utils.NetworkUtils.isIccidValid(m_instance, true) &&
                    !TextUtils.isEmpty(Msisdn) && !NetworkUtils.isCricketWirelessSimCard(m_instance)) {
                boolean noPreviousVersion = PreferencesUtils.getNoPreviousVersion(m_instance);
                double lastErrCode = GetLastErrorCode(MainUsageService.INSTANCE.getUsage());

                if (isWificonnected && TokenMissing || lastErrCode != 0) {
                    SyncInProgress = false;
                } else {
                    SyncInProgress = true;
                }

                Logger.i("ActivityHome", "CheckForProgress: ReadyToSync=" + SyncInProgress + ", No Previous Version=" + noPreviousVersion +
                        ", lastErrCode=" + lastErrCode);

                if (noPreviousVersion && SyncInProgress) {
                    PreferencesUtils.setWaitMagSyncEnd(m_instance, true);
                    SyncInProgress = true;
                } else {
                    SyncInProgress = isSyncRunning();
                }
            } else {
                Logger.e("ActivityHome", "Error in CheckForProgress(): Sim Card not present, invalid or msisdn unknown.");
            }
        }

        Logger.i("ActivityHome", "Checks If Sync Progress Must Be Shown()=" + SyncInProgress);
        return SyncInProgress;
    }

    private void Update_Alarm_Text(boolean bAlarm, int iVal) {
        TextView TextAlert;

        TextAlert = (TextView) findViewById(R.id.TextView_Data_alert_Text);
        if (TextAlert != null) {
            FontHelper.setTextviewFont(TextAlert, getRobotoRegularFont());
            String Msg = m_instance.getString(R.string.checkbox_data_alert_is_off);
            if (bAlarm) {
                String MsgAlarm = m_instance.getString(R.string.checkbox_data_alert_is_set_at);
                Msg = MsgAlarm.replace("{1}", String.valueOf(iVal));
            }
            TextAlert.setText(Msg);
        }
    }

    private void Update_Alarm(boolean bAlarm) {
        int iVal = PreferencesUtils.getDomesticAlertProgress(m_instance);

        Update_Alarm_Text(bAlarm, iVal);
        if (null != m_CircularProgress) {
            m_CircularProgress.SetAlarm(bAlarm);
        }
    }

    private void StopTracking() {
        if (null != m_CircularProgress) {
            m_CircularProgress.ShowProgressText(true);
            CalculateAlarmValue(m_CirProgressKind);
            UpdateDomesticAlert();
        }
    }

    private boolean IsUsageExceedPlan(long Curr_Usage, long Total, long Days) {
        long DayTotUse = 0l;
        long Tot_Usage = Total;

        if (Curr_Usage > 0) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            double time = Curr_Usage - calendar.getTimeInMillis();
            long mDaysLeft = (30l - (long) Math.floor((time * 1.0d) / MILLISECONDS_IN_DAY));
            if (mDaysLeft > 0) {
                DayTotUse = Tot_Usage / mDaysLeft;  // Daily Average
                if (DayTotUse * 30l > Days) {
                    return true;
                }
            }
        }
        return false;
    }

    private void EnableRadios(boolean enable) {
        if (m_RadioGroup_data_usage != null) {
            for (int i = 0; i < m_RadioGroup_data_usage.getChildCount(); i++) {
                (m_RadioGroup_data_usage.getChildAt(i)).setEnabled(enable);
            }
        }
    }

    private void EnableSwitchAlarm(boolean enable) {
        if (m_Switch_alarm_usage != null) {
            m_Switch_alarm_usage.setEnabled(enable);
        }
    }

    private boolean StartManuelSync() {
        boolean bSyncStarted;

        PreferencesUtils.setWaitMagSyncEnd(m_instance, true);
        PreferencesUtils.ClearGoPhoneLoginOperation(m_instance);
        UsageMeter usageMeter = MainUsageService.INSTANCE.getUsage();
        if (usageMeter != null) {
            usageMeter.RemoveOption("tGuardAttemptCounter");
            MainUsageService.INSTANCE.ResetSyncDelay(m_instance);
            Logger.i("ActivityHome", "TGuard counter resetted.");
        } else {
            Logger.e("ActivityHome", "Error. Unable to reset TGuard counter.");
        }

        bSyncStarted = MainUsageService.INSTANCE.startSynchro(m_instance);
        if (bSyncStarted) {
            int manualSyncCount = PreferencesUtils.getManualSyncCounter(m_activity);
            PreferencesUtils.setManualSyncCheckTime(m_instance, System.currentTimeMillis());
            PreferencesUtils.setManualSyncCounter(m_activity, manualSyncCount + 1);

            sendBroadcast(new Intent("com.selsavan.activation_manual_sync_started"));

            Logger.d("ActivityHome", "Manual Sync Counter is now = " + PreferencesUtils.getManualSyncCounter(m_activity));
        } else {
            PreferencesUtils.setWaitMagSyncEnd(m_instance, false);
        }
        Logger.i("ActivityHome", "Manual Sync Started = " + bSyncStarted);

        return bSyncStarted;
    }

    private void ActivateApp(String sErrSource, boolean bRetry) {
        boolean bRunning = isSyncRunning();

        Logger.i("ActivityHome", "Activation of the App from " + sErrSource + ", Retry Auto=" + bRetry);

        if (IsTokenExpiredOrNotFound()) {
            if (NetworkUtils.isWiFiConnected(m_instance)) {
                if (!bRunning) {
                    ActivityUIHelper.INSTANCE.DialogManager(m_activity, 10);
                }
            } else {
                boolean bSyncStarted = StartManuelSync();
                if (bRetry) {
                    if (!bSyncStarted && !PreferencesUtils.IsWaitMagSyncEnd(m_instance)) {
                        sendBroadcast(new Intent("com.selsavan.activation_manual_sync_started"));
                        mHandler.postDelayed(ShowMagSyncStartedRunnable, 20000);
                        Logger.i("ActivityHome", "Waiting 20sec before trying to start mac sync.");
                    }
                } else {
                    if (!bSyncStarted) {
                        Intent intent = new Intent("com.selsavan.activation_app_failed");
                        intent.putExtra("ErrCode", 1);
                        sendBroadcast(intent);
                    }
                }
            }
        } else {
            if (!StartManuelSync()) {
                Intent intent = new Intent("com.selsavan.activation_app_failed");
                intent.putExtra("ErrCode", 1);
                sendBroadcast(intent);
            }
        }
    }

    public void DisplayUpdateScreen() {
        Logger.i("ActivityHome", "DisplayUpdateScreen()");
        String Msisdn = UsageMeterUtils.getCustomerNumber(m_instance);
        boolean bActive = true;

        if (!NetworkUtils.isSIMCardPresent(m_instance) ||
                !com.selsavan.utils.NetworkUtils.isIccidValid(m_instance, true) ||
                com.selsavan.utils.NetworkUtils.isAirPlaneMode(m_instance) ||
                TextUtils.isEmpty(Msisdn)) {
            bActive = false;
            if (!NetworkUtils.isSIMCardPresent(m_instance))
                Logger.e("ActivityHome", "No Sim Card");
            else if (!com.selsavan.utils.NetworkUtils.isIccidValid(m_instance, true))
                Logger.e("ActivityHome", "Iccid invalid");
            else if (TextUtils.isEmpty(Msisdn))
                Logger.e("ActivityHome", "Msisdn is empty");
            else
                Logger.e("ActivityHome", "Airplane mode.");
        }

        if (bActive) {
            UsageMeter usage = MainUsageService.INSTANCE.getUsage();
            if (usage != null) {
                boolean bDomesticInit = false;
                UsagePlan domStat = usage.GetOrCreatePlan(1);
                if (usage.isSync() || (domStat != null && domStat.getAlloted() != 0)) {
                    bDomesticInit = true;
                }

                if (IsTokenExpiredOrNotFound() || !bDomesticInit) {
                    if (NetworkUtils.isWiFiConnected(m_instance)) {
                        ActivityUIHelper.INSTANCE.DialogManager(m_activity, 10);
                    } else {
                        Logger.i("ActivityHome", "Display update popup at startup.");
                        boolean bSyncStarted = StartManuelSync();
                        if (!bSyncStarted && !PreferencesUtils.IsWaitMagSyncEnd(m_instance)) {
                            sendBroadcast(new Intent("com.selsavan.activation_manual_sync_started"));
                            mHandler.postDelayed(ShowMagSyncStartedRunnable, 20000);
                            Logger.i("ActivityHome", "Waiting 20sec before trying to start mac sync.");
                        }
                    }
                } else Logger.e("ActivityHome", "Display update popup cannot be started.");
            } else Logger.e("ActivityHome", "UsageMeter not available");
        }
    }

    public void MagSyncCompleted() {
        boolean bConnected = IsUsageSync(true);

        if (!bConnected) {
            if (!NetworkUtils.isWiFiConnected(m_instance)) {
                ActivityUIHelper.INSTANCE.CloseDisconnectWiFiDialog(m_activity);

            }
        } else {
            ActivityUIHelper.INSTANCE.CloseDisconnectWiFiDialog(m_activity);
        }

        if (PreferencesUtils.IsWaitMagSyncEnd(m_instance)) {
            Logger.i("ActivityHome", "Receive Mag Sync end.");
            PreferencesUtils.setWaitMagSyncEnd(m_instance, false);
            ShowProgressSync(false);
            ActivityUIHelper.INSTANCE.OpenMagCompletedDialog(m_activity);
        }
    }

    public void MagActivationAppFailed(Intent intent) {
        int iErr = 2;

        if (intent != null) {
            if (intent.hasExtra("ErrCode")) {
                iErr = intent.getIntExtra("ErrCode", iErr);
            }
        }
        Logger.i("ActivityHome", "Activation Application Failed. Err code:" + iErr);
        ActivityUIHelper.INSTANCE.OpenUpdateHasFailedDialog(m_activity);
    }

    @Override
    public void onMobileHotspot() {
        int curDial = PreferencesUtils.GetCurrentDialog(m_activity);
        if (curDial != 2) {
            ActivityUIHelper.INSTANCE.DialogManager(m_activity, 2);
        }
    }

    @Override
    public void onNotifications() {
        int curDial = PreferencesUtils.GetCurrentDialog(m_activity);

        if (curDial != 1) {
            ActivityUIHelper.INSTANCE.DialogManager(m_activity, 1);
        }
    }

    @Override
    public void onSettings() {
        int curDial = PreferencesUtils.GetCurrentDialog(m_activity);

        if (curDial != 7) {
            ActivityUIHelper.INSTANCE.DialogManager(m_activity, 7);
        }
    }

    @Override
    public void onUsageByApp() {
        int curDial = PreferencesUtils.GetCurrentDialog(m_activity);

        if (curDial != 6) {
            UsageStatsHelper.INSTANCE.ClearLastRequest(m_activity);
            ActivityUIHelper.INSTANCE.DialogManager(m_activity, 6);
        }
    }

    @Override
    public void onHomeClicked() {
        OpeCode loginop = PreferencesUtils.getGoPhoneLoginOperation(m_instance);
        if (loginop == OpeCode.LOGGED) {
            boolean isPopupOpened = ActivityUIHelper.INSTANCE.IsDialogOpen(m_activity);
            if (!isPopupOpened) {
                if (mWanWebView != null) {
                    String url = "https://portal.example/websc/home.html";
                    Logger.i("ActivityHome", "Home button clicked, reload url:" + url);
                    mWanWebView.stopLoading();
                    mWanWebView.loadUrl(url);
                } else {
                    Logger.e("ActivityHome", "Home button clicked but webview not found.");
                }
            } else {
                Logger.i("ActivityHome", "Home button clicked when logged : " + loginop);
                ActivityUIHelper.INSTANCE.ClosePopupDialog(m_activity);
            }
        } else {
            Logger.i("ActivityHome", "Home button clicked but not logged : " + loginop);
            ActivityUIHelper.INSTANCE.ClosePopupDialog(m_activity);
        }
    }

    public void BuyUrlCheckResult(Intent intent) {
        ActivationUtils.ActivationPlan plan = ActivationUtils.ActivationPlan.None;
        boolean bBuyFlowPossible = false;

        if (intent != null) {
            bBuyFlowPossible = intent.getBooleanExtra("buyFlow", bBuyFlowPossible);
            plan = (ActivationUtils.ActivationPlan) intent.getSerializableExtra("plan");
        }

        PreferencesUtils.ClearCurrentDialog(m_instance);
        ActivityUIHelper.INSTANCE.HideProgressDialog();
        if (plan != ActivationUtils.ActivationPlan.None) {
            if (bBuyFlowPossible) {
                Intent intent1 = new Intent(m_instance, ActivationStateReceiver.class);
                intent1.setAction("com.selsavan.ACTIVATION_NOW_STARTED");
                intent1.putExtra("plan", plan);
                sendBroadcast(intent1);
            } else {
                ActivityUIHelper.INSTANCE.DialogManager(m_activity, 3);
            }
        } else {
            Logger.e("ActivityHome", "BuyUrlCheckResult(): unknown plan");
        }
    }

    private void OpenActivationWizard(final ActivationUtils.ActivationPlan plan) {
        ActivationUtils.ActivationPlan curplan = PreferencesUtils.getActivationPlan(m_instance);
        if (curplan == ActivationUtils.ActivationPlan.None) {
            PreferencesUtils.setActivationPlan(m_instance, plan);
            Logger.i("ActivityHome", "Open activation for plan " + plan);
            if (getSimAPIService() != null) {
                getSimAPIService().Stop();
            }

            PreferencesUtils.setActivationOperation(m_instance, ActivityWebview.LoginStatus.None);
            PreferencesUtils.setActivationLastUrl(m_instance, "");

            if (!ActivityUIHelper.INSTANCE.isConnectedToLwActivate(m_activity)) {
                if (NetworkUtils.isWiFiConnected(m_instance)) {
                    PreferencesUtils.setWifiMustbeDisableAfterActivation(m_instance, false);
                    PreferencesUtils.setWifiMustbeEnableAfterActivation(m_instance, true);
                    Intent intent1 = new Intent(m_instance, ActivationStateReceiver.class);
                    intent1.setAction("com.selsavan.ACTIVATION_NOW_STARTED");
                    intent1.putExtra("plan", plan);
                    sendBroadcast(intent1);
                } else {
                    ActivityUIHelper.INSTANCE.DialogManager(m_activity, 3);
                }
            } else {
                ActivityUIHelper.INSTANCE.ShowProgressDialog(m_activity, R.string.activation_wizard_buy_url_checking, false);
                PreferencesUtils.SetCurrentDialog(m_instance, 4);

                // Checks in the background whether the buy URL answers
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String buyurl = ActivationUtils.buildActivationURL(m_instance, plan);
                        boolean bBuyPossible = true;
                        String result = HTTPRequestHelper.ExecuteRequestGet(buyurl);

                        if (TextUtils.isEmpty(result)) {
                            bBuyPossible = false;
                            Logger.e("ActivityHome", "Request to " + buyurl + " has failed.");
                        }

                        Intent intent = new Intent("com.selsavan.gophone_buy_url_check_result");
                        intent.putExtra("buyFlow", bBuyPossible);
                        intent.putExtra("plan", plan);
                        sendBroadcast(intent);
                    }
                }).start();
            }
        } else {
            Logger.e("ActivityHome", "Activation plan already running : " + curplan);
        }
    }

	@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
	public void ShowEulaDialog() {
		CustomAlertDialog cad = new CustomAlertDialog(m_activity);
		View view = cad.SetCustomView(R.layout.ui_dialog_showeula);
		OnAlertDialogListener adl = new OnAlertDialogListener() {

			@Override
			public void onPositiveButtonClicked(Dialog mDialog) {
				// Mark popup as viewed (thru shared preferences)
				PreferencesUtils.setShowEulaFlag(m_instance, false);

				mDialog.cancel();
				m_eulaDialog = null;

				RefreshUI();

				Logger.i("ActivityHome", "Accept button clicked");

				boolean isPermissionsOk = false;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					isPermissionsOk = (PermissionUtils.isPermissionGranted(m_instance,
							Manifest.permission.READ_PHONE_STATE) && PermissionUtils.isPermissionGranted(m_instance,
									Manifest.permission.READ_SMS));
				} else {
					isPermissionsOk = true;
				}

				if (!isPermissionsOk) {
					int activity = PreferencesUtils.GetCurrentDialog(m_instance);
					Logger.i("ActivityHome", "ShowEulaDialog(): Not ready. Dialog Id=" + activity);
					if (activity == 0) {
						ChecksForPermissions();
					} else if (activity == 2
							|| PreferencesUtils.GetCurrentActivity(m_instance) == 22) {
						Intent locIntent = new Intent("com.selsavan.mobilehotspot.refreshdetail");
						m_instance.sendBroadcast(locIntent);
					}
				} else if (IsTokenExpiredOrNotFound() && NetworkUtils.isSIMCardPresent(m_instance)
						&& com.selsavan.utils.NetworkUtils.isIccidValid(m_instance, true)) {
					if (!NetworkUtils.isWiFiConnected(m_instance)) {
						ActivateApp("Eula dialog", true);
					} else if (!isSyncRunning()){
						ActivityUIHelper.INSTANCE.DialogManager(m_activity, 10);
					}
				} else {
					Logger.i("ActivityHome", "No need to sync after reading the EULA.");
				}
			}

			/**
			 * Called when the cancel button is clicked.
			 */
			@Override
			public void onNegativeButtonClicked(Dialog dlg) {
				// Nothing to do here. We don't show a negative button.
			}

			/**
			 * Called when the Neutral button is clicked. Not used in this
			 * dialog.
			 */
			@Override
			public void onNeutralButtonClicked(Dialog dlg) {
				// Nothing to do in here
			}
		};
		cad.setOnAlertDialogListener(adl);
		m_eulaDialog = cad.CreateDialog(false, R.string.eula_accept_button, 0, 0, R.layout.layout_dialog_title, R.string.eula_title);
		// Get a reference to the webview from the dialog box's custom view
		if (view != null) {
			WebView eulaWebView = (WebView) view.findViewById(R.id.webviewEula);
			if (eulaWebView != null) {
				// hide the horizontal scroll bar
				eulaWebView.setHorizontalScrollBarEnabled(false);
				try {
					eulaWebView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return false;
						}
					});
					eulaWebView.loadUrl("file:///android_asset/Eula.html");
				} catch (Exception e) {
					Logger.e("ActivityHome", "Error when loading eula:" + e.getMessage());
				}
			}
		}
		m_eulaDialog.show();
	}

	@SuppressLint("InflateParams")
	public void UpdateNotificationsView() {
		ViewGroup alerts = (ViewGroup) findViewById(R.id.LinearLayoutNewNotifications);
		ViewGroup notListView = (ViewGroup) findViewById(R.id.linear_listview);
		ViewGroup empty = (ViewGroup) findViewById(R.id.linear_empty);
		if (empty != null) {
			empty.setVisibility(View.GONE);
		}
		if (alerts != null) {
			int nSMSCount = SmsHelper.INSTANCE.GetUnreadSmsCount(m_instance);
			final int nHSCount;
			ActivityUIHelper.INSTANCE.UpdateNotification(m_activity);

			// check if hotspot is enabled and values
			if (com.selsavan.utils.NetworkUtils.IsMobileHotSpotRunning(m_activity)) {
				nHSCount = ClientsHotSpotManager.INSTANCE.GetClients().size();
			} else {
				nHSCount = 0;
			}

			int nbNotif = nSMSCount + nHSCount;
			// a started mobile hotspot counts as one more notification
			if (ClientsHotSpotManager.INSTANCE.IsMobileHotspotStarted()) {
				nbNotif++;
			}
			alerts.setVisibility((nbNotif > 0 ? View.VISIBLE : View.GONE));
			if (nbNotif > 0) {
				List<NotificationItem> notifItems = new ArrayList<NotificationItem>();
				if (nSMSCount > 0) {
					String sTitle2 = m_activity.getResources().getString(R.string.sms_new_notifications);
					String sMessage2 = m_activity.getResources().getString(R.string.sms_you_have_one_new_notification);
					if (nSMSCount > 1) {
						sMessage2 = m_activity.getResources().getString(R.string.sms_you_have_x_new_notifications).replace("{0}", String.valueOf(nSMSCount));
					}
					notifItems.add(new NotificationItem(sTitle2, sMessage2, NotificationItem.NotifKind.NEW_SMS));
				}
				if (nHSCount > 0) {
					String szTitle = m_activity.getResources().getString(R.string.mobile_hotspot_notification_is_on);
					String smBody = m_activity.getResources().getString(R.string.mobile_hotspot_notification_you_have_x_of_x_devices_connected)
							.replace("{0}", String.valueOf(nHSCount)).replace("{1}", String.valueOf(ClientsHotSpotManager.INSTANCE.getMaxClients()));
					notifItems.add(new NotificationItem(szTitle, smBody, NotificationItem.NotifKind.MOBILE_HOTSPOT_DEVICES));
				}
				if (ClientsHotSpotManager.INSTANCE.IsMobileHotspotStarted() && nHSCount == 0) {
					String szTitle = m_activity.getResources().getString(R.string.mobile_hotspot_notification_started);
					String smBody = m_activity.getResources().getString(R.string.mobile_hotspot_notification_is_on);
					notifItems.add(new NotificationItem(szTitle, smBody, NotificationItem.NotifKind.MOBILE_HOTSPOT_STARTED));
				}

				if (notListView != null) {
					notListView.removeAllViews();
					for (int i = 0; i < notifItems.size(); i++) {
						final NotificationItem notifItem = notifItems.get(i);
						View uirow = getLayoutInflater().inflate(R.layout.ui_details_new_notification_row, null);
						if (uirow != null) {
							CircleView tvIconType = (CircleView) uirow.findViewById(R.id.tvIconType);
							TextView tvTitle = (TextView) uirow.findViewById(R.id.tvTitle);
							TextView tvMessage = (TextView) uirow.findViewById(R.id.tvMessage);
							Button tvButton = (Button) uirow.findViewById(R.id.tvButton);

							tvIconType.setImageDrawable(notifItem.getIcon());
							tvIconType.setPaintColor(ActivityUIHelper.getColor(m_instance, R.color.Transparent));

							if (tvTitle != null) {
								FontHelper.setTextviewFont(tvTitle, getRobotoMediumFont());
								tvTitle.setText(notifItem.getTitle());
							}
							if (tvMessage != null) {
								FontHelper.setTextviewFont(tvMessage, getRobotoRegularFont());
								tvMessage.setText(notifItem.getBody());
							}

							if (tvButton != null) {
								FontHelper.setTextviewFont(tvButton, getRobotoRegularFont());
								String sIButton = m_instance.getResources().getString(R.string.sms_new_notifications_view);
								if (notifItem.getType() == NotificationItem.NotifKind.MOBILE_HOTSPOT_DEVICES || notifItem.getType() == NotificationItem.NotifKind.MOBILE_HOTSPOT_STARTED) {
									sIButton = m_instance.getResources().getString(R.string.sms_new_notifications_details);
								}
								tvButton.setText(sIButton);
								tvButton.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View vv) {
										Intent openViewintent = new Intent("com.selsavan.open_notification_view");
										openViewintent.putExtra("getType", notifItem.getType().getValue());
										sendBroadcast(openViewintent);
									}
								});
							}
							notListView.addView(uirow);
						}
					}
				}
			} else if (empty != null) {
				empty.setVisibility(View.VISIBLE);
			}
		}
	}

	/** Also called by ActivityNotifications, which lists the messages on phones. */
	public static void messageUpdated(Activity activity, Intent intent) {
		if (intent != null) {
			long dateOld = intent.getLongExtra("date", 0);
			boolean favori = intent.getBooleanExtra("favori", false);
			boolean checked = intent.getBooleanExtra("checked", false);
			boolean read = intent.getBooleanExtra("read", false);
			String sender = intent.getStringExtra("sender");
			String text = intent.getStringExtra("text");
			int type = intent.getIntExtra("type", 0);
			if (dateOld != 0) {
				updateMessageLock.lock();
				SmsHelper.INSTANCE.UpdateReadState(activity, dateOld, favori, checked, read, sender, text, type);
				updateMessageLock.unlock();
			} else {
				ActivityUIHelper.INSTANCE.UpdateNotification(activity);
			}
		}
	}

	public static void deleteItem(Activity activity, Intent intent) {
		if (intent != null) {
			long dateOld = intent.getLongExtra("date", 0);
			updateMessageLock.lock();
			SmsHelper.INSTANCE.DeleteMessage(activity, dateOld);
			SmsHelper.INSTANCE.RemoveNotification(activity, dateOld);
			updateMessageLock.unlock();
			NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				// After the message is removed, the usage notification (id 3) and the SMS one are cleared.
				notificationManager.cancel(3);
				notificationManager.cancel(R.string.app_name);
			}
		}
	}

	// --------------------------------------------------
	// GoPhone Pin Pad
	// --------------------------------------------------
	private void ShowWebView(boolean bShow) {
		if (mLayoutWebView != null && mLayoutPad != null) {
			mLayoutPad.setVisibility(bShow ? View.GONE : View.VISIBLE);
			mLayoutWebView.setVisibility(bShow ? View.VISIBLE : View.GONE);
		}
	}

	void SetOperation(OpeCode operation) {
		Logger.d("ActivityHome", "GoPhone Pin Pad: New operation=" + operation);
		PreferencesUtils.setGoPhoneLoginOperation(m_instance, operation);
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	private void InitGoPhoneActivation(boolean bResetPIN, int nErrCode) {
		m_bLoginAborted = false;
		ActivityUIHelper.INSTANCE.HideProgressDialog();
		RemoveTimeoutOperation();
		if (mWanWebView != null) {
			mWanWebView.clearHistory();
			mWanWebView.clearCache(true);
		}
		SetOperation(OpeCode.NONE);
		RemoveTimeoutPage();

		if (bResetPIN) {
			SetPin(1, "");
			SetPin(2, "");
			SetPin(3, "");
			SetPin(4, "");
			PreferencesUtils.setGoPhoneLastUrl(m_instance, "");
		} else {
			SetPin(1, mPin1);
			SetPin(2, mPin2);
			SetPin(3, mPin3);
			SetPin(4, mPin4);
		}
		ShowWebView(false);
		TextView tvInitMessage = (TextView) findViewById(R.id.tv_go_phone_pin_pad_message);
		TextView tvError = (TextView) findViewById(R.id.tv_go_phone_invalid_password_message);

		if (tvInitMessage != null && tvError != null) {
			FontHelper.setTextviewFont(tvInitMessage, getRobotoRegularFont());
			FontHelper.setTextviewFont(tvError, getRobotoRegularFont());

			if (nErrCode == 0) {
				tvInitMessage.setVisibility(View.VISIBLE);
				tvError.setVisibility(View.GONE);
			} else {
				tvInitMessage.setVisibility(View.GONE);
				String sErrMessage = m_instance.getResources().getString(R.string.goPhonePinPad_invalid_password);
				switch (nErrCode) {
				case 2:
					sErrMessage = m_instance.getResources().getString(R.string.goPhonePinPad_error_system);
					break;
				case 3:
					sErrMessage = m_instance.getResources().getString(R.string.activation_loading_failed);
					break;
				case 4:
					sErrMessage = m_instance.getResources().getString(R.string.activation_account_error);
					break;
				case 10:
					sErrMessage = m_instance.getResources().getString(R.string.activation_reset_password_error);
					break;
				default:
					Logger.d("ActivityHome", "Error code ignored: " + nErrCode);
				}
				if (Build.VERSION.SDK_INT >= 19) {
					tvError.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
				}
				tvError.setText(sErrMessage);
				tvError.setVisibility(View.VISIBLE);
			}
		}
	}

	public void ShowLoginError(Intent intent) {
		int nErrCode = 0;
		boolean bResetPIN = false;

		if (intent != null) {
			nErrCode = intent.getIntExtra("code", 0);
			bResetPIN = intent.getBooleanExtra("reset", false);
		}

		InitGoPhoneActivation(bResetPIN, nErrCode);
	}

	private void Login(String sCaller) {
		Logger.i("ActivityHome", "Login( " + sCaller + " )");

		mWanWebView.clearHistory();
		mWanWebView.clearCache(true);

		m_bLoginAborted = false;
		SetOperation(OpeCode.LOGIN);
		ActivityUIHelper.INSTANCE.ShowProgressDialog(m_activity, R.string.goPhonePinPad_logging, false);
		mLayoutWebView.setVisibility(View.VISIBLE);
		TextView tvInitMessage = (TextView) findViewById(R.id.tv_go_phone_pin_pad_message);
		TextView tvError = (TextView) findViewById(R.id.tv_go_phone_invalid_password_message);

		if (tvInitMessage != null && tvError != null) {
			tvInitMessage.setVisibility(View.VISIBLE);
			tvError.setVisibility(View.GONE);
			FontHelper.setTextviewFont(tvInitMessage, getRobotoRegularFont());
			FontHelper.setTextviewFont(tvError, getRobotoRegularFont());
		}

		String sUrl = m_instance.getResources().getString(R.string.activation_gophone_login_url);
		Logger.i("ActivityHome", "GoPhone Pin Pad: Login url: " + sUrl);
		mWanWebView.loadUrl(sUrl);
	}

	@SuppressLint("InflateParams")
	public void ConfirmResetPassword() {
		CustomAlertDialog cad = new CustomAlertDialog(m_instance);
		cad.setContentMessage(R.string.goPhonePinPad_reset_password_message);
		OnAlertDialogListener adl = new OnAlertDialogListener() {
			@Override
			public void onPositiveButtonClicked(Dialog dlg) {
				dlg.cancel();
				ResetPassword();
			}

			@Override
			public void onNegativeButtonClicked(Dialog dlg) {
				dlg.cancel();
			}

			@Override
			public void onNeutralButtonClicked(Dialog dlg) {
			}
		};
		cad.setOnAlertDialogListener(adl);

		Dialog d = cad.CreateDialog(false, R.string.ok, R.string.cancel, 0, R.layout.layout_dialog_title, R.string.goPhonePinPad_reset_password_title);
		d.show();
	}

	private void ResetPassword() {
		mLayoutWebView.setVisibility(View.VISIBLE);
		SetOperation(OpeCode.RESET_PASSWORD);
		ActivityUIHelper.INSTANCE.ShowProgressDialog(m_activity, R.string.goPhonePinPad_resetting_password, false);
		SetTimeoutOperation(15000);
		String sUrl = m_instance.getResources().getString(R.string.activation_gophone_forgot_password);
		sUrl = sUrl.replace("{0}", UsageMeterUtils.getCustomerNumber(m_instance));
		Logger.i("ActivityHome", "GoPhone Pin Pad: Reset url: " + sUrl);
		mWanWebView.loadUrl(sUrl);
	}

	private void SetPin(int nPinNumber, String sValue) {
		switch (nPinNumber) {
		case 1:
			mPin1 = sValue;
			if (mEditPin1 != null) {
				mEditPin1.setText(sValue);
			}
			break;
		case 2:
			mPin2 = sValue;
			if (mEditPin2 != null) {
				mEditPin2.setText(sValue);
			}
			break;
		case 3:
			mPin3 = sValue;
			if (mEditPin3 != null) {
				mEditPin3.setText(sValue);
			}
			break;
		case 4:
			mPin4 = sValue;
			if (mEditPin4 != null) {
				mEditPin4.setText(sValue);
			}
			break;
		default:
			Logger.d("ActivityHome", "Pin pad not support: " + nPinNumber);
		}
	}

	private void addPinCode(String value) {
		if (!TextUtils.isEmpty(value)) {
			if (TextUtils.isEmpty(mPin1)) {
				SetPin(1, value);
			} else if (TextUtils.isEmpty(mPin2)) {
				SetPin(2, value);
			} else if (TextUtils.isEmpty(mPin3)) {
				SetPin(3, value);
			} else if (TextUtils.isEmpty(mPin4)) {
				SetPin(4, value);
				Login("Manual login");
			}
		}
	}

	private void AskForAutoLogin() {
		CustomAlertDialog cad = new CustomAlertDialog(m_instance);
		cad.setContentMessage(R.string.goPhonePinPad_auto_login_message);
		OnAlertDialogListener adl = new OnAlertDialogListener() {
			@Override
			public void onPositiveButtonClicked(Dialog dlg) {
				dlg.cancel();
				PreferencesUtils.setGoPhoneAutoLogin(m_instance, true);
			}

			@Override
			public void onNegativeButtonClicked(Dialog dlg) {
				dlg.cancel();
			}

			@Override
			public void onNeutralButtonClicked(Dialog dlg) {
			}
		};
		cad.setOnAlertDialogListener(adl);

		Dialog d = cad.CreateDialog(false, R.string.ok, R.string.cancel, 0, 0, 0);
		d.show();
	}

	private String getPinCode() {
		String result = "";
		result = result.concat(mPin1);
		result = result.concat(mPin2);
		result = result.concat(mPin3);
		result = result.concat(mPin4);
		return result;
	}

	void RaiseError(boolean bResetPIN, int nErrCode) {
		Intent newIntent = new Intent("com.selsavan.gophone_show_login_error");
		newIntent.putExtra("code", nErrCode);
		newIntent.putExtra("reset", bResetPIN);
		m_instance.sendBroadcast(newIntent);
	}

    private void SetTimeoutPage() {
        if (m_bTimeoutPageLoad) {
            return;
        }
        m_bTimeoutPageLoad = true;
        mHandler.postDelayed(pageLoadTimeOutRunnable, 90 * 1000);
        Logger.d("ActivityHome", "TimeoutPage enabled.");
    }

    private void RemoveTimeoutPage() {
        if (!m_bTimeoutPageLoad) {
            return;
        }
        mHandler.removeCallbacks(pageLoadTimeOutRunnable);
        m_bTimeoutPageLoad = false;
        Logger.d("ActivityHome", "TimeoutPage removed.");
    }

    private void SetTimeoutOperation(int utime) {
        if (m_bTimeoutOperation) {
            return;
        }
        m_bTimeoutOperation = true;
        mHandler.postDelayed(operationTimeOutRunnable, utime);
        Logger.d("ActivityHome", "TimeoutOperation enabled.");
    }

    private void RemoveTimeoutOperation() {
        if (!m_bTimeoutOperation) {
            return;
        }
        mHandler.removeCallbacks(operationTimeOutRunnable);
        m_bTimeoutOperation = false;
        Logger.d("ActivityHome", "TimeoutOperation removed.");
    }

    public void WaitingForTemporaryPassword() {
        mTemporaryPasswordHasBeenReceived = false;
        mTemporaryPassword = "";
        Logger.d("ActivityHome","GoPhone Pin Pad: Waiting temporary password");
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                long now = start;
                do {
                    ActivityUIHelper.INSTANCE.Delay(1000);
                    now = System.currentTimeMillis();
                } while (!mTemporaryPasswordHasBeenReceived && ((now - start) < 30000));
                RemoveTimeoutOperation();
                if (!mTemporaryPasswordHasBeenReceived) {
                    RemoveTimeoutOperation();
                    Logger.e("ActivityHome", "GoPhone Pin Pad: Error, temporary password not received.");
                    SetOperation(OpeCode.NONE);
                    mHandler.postDelayed(ShowWebView, 1000);
                } else {
                    Logger.i("ActivityHome", "Waiting 5sec before sending temporary password...");
                    mHandler.postDelayed(SendTempPassword, 5000);
                }
            }
        }).start();
    }

    private void GetTemporaryPassword(Intent intent) {
        Logger.i("ActivityHome", "GoPhone Pin Pad: Temporary password message received");
        if (intent == null) {
            return;
        }
        try {
            String msg = intent.getStringExtra("msg");
            if (!TextUtils.isEmpty(msg)) {
                Logger.i("ActivityHome", "Temporary password message length: " + msg.length());
            } else {
                Logger.e("ActivityHome", "Temporary password message empty.");
            }
            Pattern pattern = Pattern
                    .compile(".* changed to ([^ ]+)");
            Matcher matcher = pattern.matcher(msg);
            if (matcher.matches()) {
                String temp = matcher.group(1);
                if (TextUtils.isEmpty(temp)) {
                    Logger.e("ActivityHome", "GoPhone Pin Pad: Invalid Temporary password");
                    return;
                }
                mTemporaryPasswordHasBeenReceived = true;
                mTemporaryPassword = temp.replace(".", "");
                Logger.i("ActivityHome", "GoPhone Pin Pad: Temporary password received");
                return;
            }
            // Spanish form of the message
            pattern = Pattern
                    .compile(".* sido cambiada a ([^ ]+)");
            matcher = pattern.matcher(msg);
            if (matcher.matches()) {
                String temp = matcher.group(1);
                if (TextUtils.isEmpty(temp)) {
                    Logger.e("ActivityHome", "GoPhone Pin Pad: Invalid Temporary password");
                    return;
                }
                mTemporaryPasswordHasBeenReceived = true;
                mTemporaryPassword = temp.replace(".", "");
                Logger.i("ActivityHome", "GoPhone Pin Pad: Spanish Temporary password received");
                return;
            }
            Logger.e("ActivityHome", "GoPhone Pin Pad: Invalid Temporary password");
        } catch (Exception ex) {
            Logger.e("ActivityHome", "Error in GetTemporaryPassword: " + ex.getMessage());
        }
    }

    // Keeps ASCII letters and digits and writes every other character as a \\uXXXX escape, so
    // the value stays a plain string literal inside the injected script.
    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c < 128 && Character.isLetterOrDigit(c)) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    private static Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            // noinspection deprecation
            return Html.fromHtml(source);
        }
    }

    SimAPIService getSimAPIService() {
        return mBoundSimAPIService;
    }

    void doBindService() {
        try {
            Activity a = getParent();
            if (a == null) {
                a = this;
            }
            mIsBoundSimAPIService = a.bindService(new Intent(a, SimAPIService.class), mSimAPIConnection,
                    Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
            Logger.e("ActivityHome", ex.getMessage());
        }
    }

    void doUnbindService() {
        try {
            Activity a = getParent();
            if (a == null) {
                a = this;
            }
            if (mIsBoundSimAPIService) {
                a.unbindService(mSimAPIConnection);
                mIsBoundSimAPIService = false;
                mBoundSimAPIService = null;
            }
        } catch (Exception ex) {
            Logger.e("ActivityHome", ex.getMessage());
        }
    }

    // True when both required flags are set and both excluded flags are clear.
    private boolean IsMobileSharePlan(boolean required1, boolean excluded1, boolean required2, boolean excluded2) {
        return required1 && !excluded1 && required2 && !excluded2;
    }

    public class ServiceBroadCastReceiver extends BroadcastReceiver {
        private ActivityHome m_instance = null;

        public ServiceBroadCastReceiver(ActivityHome m_instance) {
            this.m_instance = m_instance;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "com.selsavan.apncheckerstate.refreshdetail":
                    // The state is read only when the extra is present. State 7 gets its own
                    // refresh, and every other state (airplane mode, 8, too) falls back to RefreshUI.
                    if (intent.hasExtra("state")) {
                        int iState = intent.getIntExtra("state", 0);
                        if (iState == 7) {
                            m_instance.RefreshUiGoPhoneActivation();
                            break;
                        }
                        m_instance.RefreshUI();
                    }
                    break;
                case "com.selsavan.libusagemeter.usageupdated":
                    m_instance.RefreshUI();
                    break;
                case "com.selsavan.mobilehotspot.refreshdetail":
                    // fall-through
                case "com.selsavan.mobilehotspot.refresh_devices_list":
                    // fall-through
                case "com.selsavan.refresh_content_notifications_list":
                    m_instance.UpdateNotificationsView();
                    break;
                case "com.selsavan.Logger.saved":
                    ActivityUIHelper.INSTANCE.LogSaved(context, m_activity);
                    break;
                case "com.selsavan.notifications_message_is_updated":
                    messageUpdated(m_instance, intent);
                    break;
                case "com.selsavan.notifications_delete_item":
                    deleteItem(m_instance, intent);
                    break;
                case "com.selsavan.gophone_temporary_password":
                    m_instance.GetTemporaryPassword(intent);
                    break;
                case "com.selsavan.gophone_show_login_error":
                    m_instance.ShowLoginError(intent);
                    break;
                case "com.selsavan.gophone_show_auto_login":
                    m_instance.AskForAutoLogin();
                    break;
                case "com.selsavan.gophone_buy_url_check_result":
                    m_instance.BuyUrlCheckResult(intent);
                    break;
                case "com.selsavan.libusagemeter.syncstart":
                    m_instance.ShowProgressSync(m_instance.CheckForProgress());
                    m_instance.RefreshUI();
                    break;
                case "com.selsavan.libusagemeter.syncend":
                    m_instance.ShowProgressSync(false);
                    m_instance.MagSyncCompleted();
                    break;
                case "com.selsavan.activation_app_failed":
                    m_instance.MagActivationAppFailed(intent);
                    break;
                case "com.selsavan.activation_start_manual_sync":
                    if (!StartManuelSync())
                        if (!PreferencesUtils.IsWaitMagSyncEnd(m_instance)) {
                            // Acknowledge that we have delayed starting MAG sync
                            Intent intentDelayed = new Intent("com.selsavan.activation_manual_sync_started");
                            sendBroadcast(intentDelayed);
                            mHandler.postDelayed(ShowMagSyncStartedRunnable, 20000);
                            Logger.i("ActivityHome", "Waiting 20sec before trying to start mac sync.");
                        }
                    break;
                case "com.selsavan.activation_manual_sync_started":
                    ShowProgressSync(true);
                    break;
                case "com.selsavan.connecting_to_mobile_network_please_wait":
                    ActivityUIHelper.INSTANCE.ShowProgressDialog(m_activity, R.string.connecting_to_mobile_network_please_wait, false);
                    break;
                case "com.selsavan.activation_start_update":
                    m_instance.DisplayUpdateScreen();
                    break;
                case "com.selsavan.close_permissions_dialog":
                    m_instance.ClosePermissionsDialog();
                    break;
                case "com.selsavan.wifi_location_permission_granted":
                    ActivationUtils.ActivationPlan activationPlan = ActivationUtils.ActivationPlan.intToEnum(
                            intent.getIntExtra("plan", ActivationUtils.ActivationPlan.None.getValue()));
                    if (activationPlan != ActivationUtils.ActivationPlan.None)
                        m_instance.OpenActivationWizard(activationPlan);
                    break;
                case "com.selsavan.open_notification_view":
                    int kind = intent.getIntExtra("getType", -1);
                    if (kind == -1)
                        break;
                    if ((kind == NotificationItem.NotifKind.MOBILE_HOTSPOT_STARTED.getValue()) ||
                            (kind == NotificationItem.NotifKind.MOBILE_HOTSPOT_DEVICES.getValue())) {
                        ActivityUIHelper.INSTANCE.DialogManager(
                                m_activity, 2);
                        break;
                    }
                    if (kind == NotificationItem.NotifKind.NEW_SMS.getValue()) {
                        if (com.selsavan.utils.NetworkUtils.isTablet(m_activity)) {
                            ActivityUIHelper.INSTANCE.DialogManager(
                                    m_activity, 1);
                            break;
                        }
                        onNotificationsActivity();
                    }
                    break;
                default:
                    Logger.d("ActivityHome", "onReceive() ignored: " + action);
                    break;
            }
        }
    }

    private class ProgressItems {
        private int m_ProgressCircularMyDevice = 0;
        private int m_ProgressCircularOtherDevice = 0;
        private float m_fRatio = 0.74f;
        private CircularProgressControl.CONTROL m_Progressctrl = CircularProgressControl.CONTROL.TYPE_USAGE;
        private boolean m_bRoaming = false;
        private boolean m_bUnlimitedPlan = false;
        private int m_ProgressTextColor = ActivityUIHelper.getColor(m_instance, R.color.progresstext1);
        private int m_ProgressText2Color = ActivityUIHelper.getColor(m_instance, R.color.progresstext2);
        private int m_ProgressBkGroundColor = ActivityUIHelper.getColor(m_instance, R.color.attLightGray);
        private int m_ProgressForeGroundColorOtherDevice = ActivityUIHelper.getColor(m_instance, R.color.others_devices);
        private int m_ProgressForeGroundColorMyDevice = ActivityUIHelper.getColor(m_instance, R.color.my_device);
        private String m_StrProgressText = "";
        private String m_StrProgressText2 = "";
        private String m_strProgressOverageText = "";
        private boolean m_bDataUsageCtrlVisible = true;
        private boolean m_bIsSync = false;

        ProgressItems() {}

        void setProgressBkGroundColor(int color) {
            m_ProgressBkGroundColor = color;
        }
        int getProgressBkGroundColor() {
            return m_ProgressBkGroundColor;
        }
        int getProgressForeGroundColorOtherDevice() {
            return m_ProgressForeGroundColorOtherDevice;
        }
        void setProgressForeGroundColorMyDevice(int color) {
            m_ProgressForeGroundColorMyDevice = color;
        }
        int getProgressForeGroundColorMyDevice() {
            return m_ProgressForeGroundColorMyDevice;
        }
        void setProgressTextColor(int color){
            m_ProgressTextColor = color;
        }
        int getProgressTextColor(){
            return m_ProgressTextColor;
        }
        void setProgressText2Color(int color){
            m_ProgressText2Color = color;
        }
        int getProgressText2Color(){
            return m_ProgressText2Color;
        }
        void setProgressctrl(CircularProgressControl.CONTROL pctrl){
            m_Progressctrl = pctrl;
        }
        CircularProgressControl.CONTROL getProgressctrl(){
            return m_Progressctrl;
        }
        void setProgressText(String txt){
            this.m_StrProgressText = txt;
        }
        String getProgressText(){
            return m_StrProgressText;
        }
        void setProgressText2(String txt){
            this.m_StrProgressText2 = txt;
        }
        String getProgressText2(){
            return m_StrProgressText2;
        }
        void setProgressCircularMyDevice(int progress){
            this.m_ProgressCircularMyDevice = progress;
        }
        int getProgressCircularMyDevice(){
            return m_ProgressCircularMyDevice;
        }
        void setProgressCircularOtherDevice(int progress){
            this.m_ProgressCircularOtherDevice = progress;
        }
        int getProgressCircularOtherDevice(){
            return m_ProgressCircularOtherDevice;
        }
        boolean getRoaming(){
            return m_bRoaming;
        }
        void setUnlimitedPlan(boolean bValue) {
            this.m_bUnlimitedPlan = bValue;
        }
        boolean getUnlimitedPlan(){
            return m_bUnlimitedPlan;
        }
        void setProgressOverageText(String txt){
            this.m_strProgressOverageText = txt;

        }
        String getProgressOverageText(){
            return m_strProgressOverageText;
        }
        void setRatio(float fRatio){
            this.m_fRatio = fRatio;
        }
        float getRatio(){
            return m_fRatio;
        }

        void setDataUsageCtrlVisible(boolean visible){
            this.m_bDataUsageCtrlVisible = visible;
        }
        boolean IsDataUsageCtrlVisible(){
            return m_bDataUsageCtrlVisible;
        }

        void setIsSync(boolean value){
            this.m_bIsSync = value;
        }
        boolean IsSync(){
            return m_bIsSync;
        }
        int getIntValue(int id){
            TypedValue typedvalueattr = new TypedValue();
            m_instance.getResources().getValue(id, typedvalueattr, true);
            return typedvalueattr.data;
        }
    }
}
