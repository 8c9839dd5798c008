package com.selsavan.activities;
import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.selsavan.R;
import com.selsavan.appusage.UsageStatsHelper;
import com.selsavan.control.CircularProgressBar;
import com.selsavan.control.CustomAlertDialog;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.libcommon.utils.NetworkUtils;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsageMeter;
import com.selsavan.usagemeter.SimAPIService;
import com.selsavan.utils.ActivationUtils;
import com.selsavan.utils.PermissionUtils;
import com.selsavan.utils.PreferencesUtils;
import com.selsavan.utils.UsageMeterUtils;
import com.selsavan.utils.ViewManager;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ActivityHome extends ActivityBase
{
	private static final String TAG                                            = "ActivityHome";
	/**
	 * The timeouts are in milliseconds: 90000 is 90 s, and 15000 is 15 s.
	 */
	private static final int    TIMEOUT_PAGE_LOAD                              = 90000;
	private static final int    TIMEOUT_RESET_PASSWORD                         = 15000;
	private static final int    TIMEOUT_REQUEST_TEMPORARY_PASSWORD             = 15000;
	/**
	 * 40000 ms is 40 s.
	 */
	private static final int    TIMEOUT_WAITING_TEMPORARY_PASSWORD             = 40000;
	private static final int    TIMEOUT_INPUT_NEW_PASSWORD						= 15000;
	
	/**
	 * The lock is static, so every ActivityHome instance shares it.
	 */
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
	
	public static final String	INTENT_EVENT_GOPHONE_SHOW_AUTO_LOGIN        = "com.selsavan.gophone_show_auto_login";
	
	public static final String INTENT_EVENT_TEMPORARY_PASSWORD_RECEIVED     = "com.selsavan.gophone_temporary_password";


	private static final long   TIMEOUT_SMS_RECEIVING                          = 30000L;  // 30 seconds
	/**
	 * 24L makes the product a long: 24 × 1000 × 60 × 60 = 86,400,000 ms.
	 */
	private static final long MINIMAL_MANUAL_SYNC_ATTEMPT_DELAY                = 24L * 1000 * 60 * 60; // 24 hours
	public static final long MILLISECONDS_IN_DAY                               = 24L * 1000 * 60 * 60; // 24 hours

	/**
	 * Each row is {key, layout view id}. Rows are not sorted by key, so a row's index in the array
	 * is not its key.
	 */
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

	private static final int                    Home_Main_Layout                               = R.id.HomeMainLayout;
	// *************** Members

	private ActivityHome               m_activity                                     = null;

	// *************** Managers & Handlers
	private ViewManager                m_viewManager                                  = null;
	private SimAPIService              mBoundSimAPIService                            = null;

	// *************** Listener & Receiver
	private ActivityHome.ServiceBroadCastReceiver m_broadcastreceiver                            = null;
	// *************** Usage Views
	private CircularProgressBar        m_CircularProgress                             = null;

	private SwipeRefreshLayout         m_SwipeContainer                               = null;
	// *************** Radio Buttons
	private RadioGroup                 m_RadioGroup_data_usage                        = null;
	// *************** Kind of progress
	private int                        m_CirProgressKind                              = 0;

	private SwitchCompat             m_Switch_alarm_usage                           = null;

	// *************** Dialog
	private Dialog                     m_dialogDisclaimer                             = null;

	/**
	 * This stays null until a EULA dialog is created.
	 */
	private Dialog m_eulaDialog = null;

    /**
     * The four PIN slots each hold one digit; an empty string means the slot is not filled.
     */
    private String mPin1 = "";
    private String mPin2 = "";
    private String mPin3 = "";
    private String mPin4 = "";
    private EditText mEditPin1 = null;
    private EditText mEditPin2 = null;
    private EditText mEditPin3 = null;
    private EditText mEditPin4 = null;
    private ViewGroup mLayoutPad = null;
    private ViewGroup mLayoutWebView = null;
    private WebView mWanWebView;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the activity, so
     * posted runnables run on that thread.
     */
    private Handler mHandler = new Handler();
    private boolean mTemporaryPasswordHasBeenReceived = false;
    private String mTemporaryPassword = "";

	private Dialog m_dialogPermissions = null;
	
	/**
	 * Until this runs, the circular progress bar ignores touch events.
	 */
	private final Runnable EnableCircularProgressevents = new Runnable() {
		public void run() {
			// Activates the events
			if (m_CircularProgress != null)
				m_CircularProgress.SetIgnoreTouchEventAtStartup(false);
		}
	};

	private Runnable ShowMagSyncStartedRunnable = new Runnable() {
		public void run() {

            // On failure the progress dialog is hidden here; on success it is left showing.
            if (!StartManuelSync())
			{
				Logger.e(TAG, "New attempt to mag sync has failed");

				ActivityUIHelper.INSTANCE.HideProgressDialog();
			}
		}
	};

	private View.OnClickListener mOnClickTapHeretoActivatetheApp = new View.OnClickListener() {
		/**
		 * called when clicked on this button
		 */
		public void onClick(final View v) {
			Logger.i(TAG, "Link <Tap Here to Activate the App> clicked");
			
			if (Build.VERSION.SDK_INT >= 23)
			{	
					boolean phoneNoNeverAskAgain = PreferencesUtils.getUserHasCheckDoNotAskMeAgainForPhonePermission(m_activity);
					boolean smsNoNeverAskAgain = PreferencesUtils.getUserHasCheckDoNotAskMeAgainForSmsPermission(m_activity);
					PermissionUtils.PermissionStatus phoneStatus = PermissionUtils.getPermissionStatus(m_activity, Manifest.permission.READ_PHONE_STATE);
					PermissionUtils.PermissionStatus smsStatus = PermissionUtils.getPermissionStatus(m_activity, Manifest.permission.READ_SMS);
					// Runtime permissions exist only from API 23, so older devices go straight to
					// ActivateApp below. The branch order matters. If both permissions are denied
					// and both are marked never-ask, the app settings open. If both are denied and
					// neither is marked, both are requested. Otherwise the first permission that
					// is denied but may still be asked is requested. Any denial left after that is
					// marked never-ask, so the settings open. If nothing is denied, every branch
					// is skipped and activation runs.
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
	            // A sync is attempted only when WiFi is not connected. If it cannot start,
	            // ACTIVATION_APP_FAILED is broadcast with ErrCode 1.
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
	
	private View.OnClickListener mOnClickAttmail = new View.OnClickListener() {

		/**
		 * called when clicked on this button
		 */
		public void onClick(final View v) {
			Logger.i(TAG, "Link <" + "support@mail.example" + "> clicked");
			// The mailto URI is built with Uri.fromParts, so the address is not parsed as a full
			// URI. The address is also the chooser title.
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

			                                                                                      // This guard stops a second disclaimer dialog from
			                                                                                      // stacking on an open one. The field is cleared only
			                                                                                      // in onPositiveButtonClicked, and that is what
			                                                                                      // allows this click to open the dialog again.
			                                                                                      if (m_dialogDisclaimer != null)
				                                                                                      return;

			                                                                                      String message = getString(R.string.mobile_plan_disclaimer_infos);
			                                                                                      int mode = MainUsageService.INSTANCE.GetPromoMode();
			                                                                                      UsageMeter um = MainUsageService.INSTANCE.getUsage();
			                                                                                      if(um != null) {
			                                                                                          String type = um.GetOptionString("accountType", "");
			                                                                                          String subtype = um.GetOptionString("accountSubType", "");
			                                                                                          // An account with type "B" and subtype "U" forces
			                                                                                          // mode 11 whatever GetPromoMode returned. Any mode
			                                                                                          // above 1 picks the promo text, so modes 0 and 1
			                                                                                          // keep the default message.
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

			                                                                                      // Only the close button gets a label; the two zeros
			                                                                                      // pass no label for the other buttons.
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

    /**
     * Both activate-now buttons open the same wizard and differ only in the plan passed.
     */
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

    private RadioGroup.OnCheckedChangeListener mRadioGroupDataUsage = new RadioGroup.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			// Only RadioButton_Used selects kind 0. Every other id, including -1 when the group is
			// cleared, selects kind 1.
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
			// The seek bar is shown or hidden before Update_Alarm runs. The flag is then saved so
			// the switch state persists.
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

			// This runs on every progress change, including changes that do not come from the
			// user.
			UpdateDomesticAlert();
		}

		@Override
		public void onStartTrackingTouch(CircularProgressBar seekBar) {
			Logger.i(TAG, "Starts Alarm tracking.");

			// Pull-to-refresh is disabled while the seek bar is dragged, so a downward drag on the
			// bar does not start a sync. It is turned back on in onStopTrackingTouch.
			if (m_SwipeContainer != null)
				m_SwipeContainer.setEnabled(false);
		}

		@Override
		public void onStopTrackingTouch(CircularProgressBar seekBar) {

			// StopTracking runs before the values are read back, so the log shows the stored
			// progress and byte value.
			StopTracking();

			int progress = PreferencesUtils.getDomesticAlertProgress(m_instance);
			long value = PreferencesUtils.getDomesticAlertValue(m_instance);
			// Locale.US keeps the digits ASCII in the log. "%%" prints a literal percent sign.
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
			Logger.i(TAG, "Pull down to force an Mag sync.");
			// Only the result of startSynchro is logged; this method does not branch on it.
			Logger.i(TAG, "Manual Sync Started after pull down = " + MainUsageService.INSTANCE.startSynchro(m_activity));
			if (UsageStatsHelper.INSTANCE.IsAppUsageAllowed(m_activity)) {
				UsageStatsHelper.INSTANCE.UpdateUsageStatsList(m_activity, PreferencesUtils.getAppUsageOptions(m_activity), 
						ActivityUIHelper.INSTANCE.getNextCycleDate()); 
			}
			// The spinner is cleared at once; it does not wait for the sync or the usage-stats
			// update to finish.
			m_SwipeContainer.setRefreshing(false);
		}
	};
	
	private boolean m_bLoginAborted = false;

	private View.OnClickListener mPadOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Each digit button appends its digit. Any other view id is logged and ignored.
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
			// Delete clears all four PIN slots, not only the last digit entered.
			SetPin(1, "");
			SetPin(2, "");
			SetPin(3, "");
			SetPin(4, "");
		}
	};

	private boolean m_bTimeoutPageLoad = false;
	private boolean m_bTimeoutOperation = false;

	public enum OpeCode {
		/**
		 * Each constant's value equals its ordinal, 0 to 7.
		 */
		NONE(0), LOGIN(1), LOGIN_SUBMITTED(2), LOGGED(3), RESET_PASSWORD(4), REQUEST_TEMPORARY_PASSWORD(5), WAITING_TEMPORARY_PASSWORD(6), INPUT_NEW_PASSWORD(7);
		private final int value;

		private OpeCode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * This is an instance method, so a constant is needed to call it. Any value outside 1 to 7
		 * returns NONE.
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

	private Runnable pageLoadTimeOutRunnable = new Runnable() {
		@Override
		public void run() {
			Logger.e(TAG, "Time out occured when loading page.");
			// Loading is stopped before the error is raised, so a late page cannot finish on top
			// of the error screen.
			if (mWanWebView != null) {
				mWanWebView.stopLoading();
			}
			RaiseError(true, 3);
		}
	};
	private Runnable operationTimeOutRunnable = new Runnable() {
		@Override
		public void run() {
			// The operation is read from preferences instead of a field, so the timeout reacts to
			// the last stored login step.
			OpeCode op = PreferencesUtils.getGoPhoneLoginOperation(m_instance);
			Logger.e(TAG, "Time out occured during operation " + op);

			// The progress dialog is hidden first, so it is gone whichever path follows.
			ActivityUIHelper.INSTANCE.HideProgressDialog();
			// Timeouts in the three password steps raise error 10. Any other step, including NONE,
			// restarts the activation screen instead.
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

    private final Runnable ShowWebView = new Runnable() {
    public void run() {
    	// The abort flag is reset before the web view is shown, so a new login attempt starts out
    	// not aborted.
    	m_bLoginAborted = false;
    	Logger.d(TAG, "GoPhone Pin Pad: Show WebView.");
    	ActivityUIHelper.INSTANCE.HideProgressDialog();
    	ShowWebView(true);
      }
    };

    /**
     * These three runnables differ only in the error code passed to RaiseError.
     */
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

}
