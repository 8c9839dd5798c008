package com.selsavan.activities;
import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.apnservice.ActivationStateReceiver;
import com.selsavan.control.CircularProgressBar;
import com.selsavan.control.CircularProgressControl;
import com.selsavan.control.CustomAlertDialog;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.libcommon.utils.NetworkUtils;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsageMeter;
import com.selsavan.utils.ActivationUtils;
import com.selsavan.utils.FontHelper;
import com.selsavan.utils.PermissionUtils;
import com.selsavan.utils.PreferencesUtils;
import com.selsavan.utils.UsageMeterUtils;
import com.selsavan.utils.ViewManager;

public class ActivityHome extends ActivityBase {

    private ActivityHome m_activity;
    private CircularProgressBar m_CircularProgress           = null;
    private RadioGroup m_RadioGroup_data_usage               = null;
    private int m_CirProgressKind                            = 0;
    private SwitchCompat m_Switch_alarm_usage                = null;

    private ViewManager m_viewManager;
    private Dialog m_eulaDialog                              = null;
    private EditText mEditPin1 = null, mEditPin2 = null, mEditPin3 = null, mEditPin4 = null;
    private Handler mHandler = new Handler();
    private Dialog m_dialogPermissions                       = null;

    /**
     * Applies colours, text sizes and starting values to the progress bar, then restores the saved
     * data usage kind and alarm switch from preferences.
     */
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

            // The bar starts at 0 of a maximum of 100.
            circularProgress.setValues(0, 0);
            circularProgress.setMax(100);
            circularProgress.setRatio(0.74f);
        }

        /****************************************************************************************************************
         * radio Group
         ****************************************************************************************************************/

        m_RadioGroup_data_usage = (RadioGroup) findViewById(R.id.RadioGroup_data_usage);
        if (m_RadioGroup_data_usage != null) {
            // Any non-zero stored kind selects Remaining.
            m_CirProgressKind = PreferencesUtils.getProgressKind(m_instance); // 0: used, otherwise remaining
            if(m_CirProgressKind == 0 ) {
                m_RadioGroup_data_usage.check(R.id.RadioButton_Used);
            } else {
                m_RadioGroup_data_usage.check(R.id.RadioButton_Remaining);
            }

            // The listener is attached after the saved choice is checked, so restoring the
            // selection does not fire it.
            m_RadioGroup_data_usage.setOnCheckedChangeListener(mRadioGroupDataUsage);
        }

        /****************************************************************************************************************
         * Check Box
         ****************************************************************************************************************/
        m_Switch_alarm_usage = (SwitchCompat) findViewById(R.id.switch_alarm_usage);
        if (m_Switch_alarm_usage != null) {
            m_Switch_alarm_usage.setChecked(PreferencesUtils.getDomesticAlertFlag(m_instance));
            // As with the radio group, the listener is set after setChecked, so restoring the
            // saved flag does not trigger it. Update_Alarm is then called directly to apply that
            // state.
            m_Switch_alarm_usage.setOnCheckedChangeListener(mSwitchAlarmUsage);

            Update_Alarm(m_Switch_alarm_usage.isChecked());
        }
    }

    /**
     * Returns true only when an activation plan is stored and the activation progress is not NONE.
     * In that case it also re-sends the activation-started broadcast with the stored plan, so
     * calling this is not free of side effects.
     */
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

    public void RefreshUI() {

        // ShowEula  dialogue
        if (m_eulaDialog == null) {
            if (PreferencesUtils.getShowEulaFlag(m_instance)) {
                ShowEulaDialog();
            }
        } else  {
            m_eulaDialog.show();
        }

        int nApnStatus      = ActivityUIHelper.INSTANCE.getAPNStatus(m_activity);
        int nApnFinalStatus = ActivityUIHelper.INSTANCE.getAPNFinalStatus(m_activity);

        String strApnStatus      = "APNStatus      = " + String.valueOf(nApnStatus);
        String strApnFinalStatus = "APNFinalStatus = " + String.valueOf(nApnFinalStatus);

        // Both status values are logged on every refresh. The level is info only when both equal
        // 100 and error for any other pair.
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

        // The no-permission view is shown only once the first-time permission request flag is
        // false. While that flag is true, this falls through to the SIM and status checks and the
        // permission dialog is handled near the end of RefreshUI.
        if( ( ! PermissionUtils.isPermissionGranted( m_instance, Manifest.permission.READ_PHONE_STATE ) || !PermissionUtils.isPermissionGranted( m_instance, Manifest.permission.READ_SMS ) )
                && ! PreferencesUtils.getFirstTimeRequestPermission(m_instance) ) {
            RefreshUIWhenThereisNoPermission(7);
        } else {

            // Any one of these failing shows the no-SIM view: no SIM, an invalid ICCID, or an
            // unsupported operator.
            if( ! NetworkUtils.isSIMCardPresent(m_instance) || ! com.selsavan.utils.NetworkUtils.isIccidValid(m_instance, true) || ! UsageMeterUtils.isOperatorSupported(m_instance) ) {

                RefreshUINoSim();
            } else {

                // A Cricket Wireless SIM gets its own view before any APN status is checked.
                if( NetworkUtils.isCricketWirelessSimCard( m_instance ) ) {
                    RefreshCricketWirelessView();
                } else {

                    // The branches test the APN status in this order: 7 or a GoPhone detection,
                    // then 100, 200, and 2 or 4. Any other value takes the same path as 100.
                    if ( nApnStatus == 7 || ActivityUIHelper.INSTANCE.IsGoPhoneDetected()) {
                        RefreshUiGoPhoneActivation();
                    } else if (nApnStatus == 100) {
                        // A true result means an activation flow is still in progress and a start
                        // broadcast has just been sent, so RefreshUI returns here and skips the
                        // notifications view, link fonts, touch re-enable and the permissions or
                        // progress step below.
                        if(IsActivationAlwaysRunning()) { return; } // If still running activation!!

                        // Only the admin user sees the usage meter. Other users get the
                        // primary-user-only notice.
                        if( com.selsavan.utils.NetworkUtils.isAdminUser(m_instance) ) {
                            RefreshUIUsageMeter(7, um);
                        } else {
                            RefreshUIDataUsageAvailableOnlyForPrimaryUser();
                        }
                    } else if (nApnStatus == 200) {
                        RefreshUiActivationWizard();

                    } else if (nApnStatus == 2 || nApnStatus == 4) {

                        ActivationUtils.ActivationPlan plan = PreferencesUtils.getActivationPlan(m_instance);
                        if(plan != ActivationUtils.ActivationPlan.None) {
                            // The start broadcast is sent only while the web view is closed, so an
                            // open activation page does not receive a second start.
                            if( ! ActivityWebview.s_bWebViewOpen ) {

                                Intent broadcastIntent = new Intent(m_instance, ActivationStateReceiver.class);
                                broadcastIntent.setAction("com.selsavan.ACTIVATION_NOW_STARTED");
                                broadcastIntent.putExtra("plan", plan);
                                this.sendBroadcast(broadcastIntent);
                            }
                        }
                    } else {
                        // Same early exit as the status 100 branch: while activation is still
                        // running, nothing after this point in RefreshUI runs.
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

        // m_CircularProgress is null until a view lookup assigns it, so the delay is skipped
        // before that.
        if(m_CircularProgress != null && m_CircularProgress.isIgnoreTouchEventAtStartup()) {
            // Touches on the progress control are ignored at startup and re-enabled after 3000 ms.
            // The handler was created with the activity, so the runnable runs on that thread.
            mHandler.postDelayed(EnableCircularProgressevents, 3000);
        }

        int nCURRENT_DIALOG = PreferencesUtils.GetCurrentDialog(m_instance);

        // The permission dialog is offered only when all of these hold: the EULA is no longer
        // pending, phone state or SMS permission is missing, the first-time request flag is set,
        // and the stored current dialog is 0. Otherwise any open permission dialog is closed and
        // the progress sync runs instead.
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

    private void ChecksForPermissions() {
        // Runtime permission states exist only from API 23. Below that, this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtils.PermissionStatus phoneStatus = PermissionUtils.getPermissionStatus( m_activity, Manifest.permission.READ_PHONE_STATE );
            PermissionUtils.PermissionStatus smsStatus   = PermissionUtils.getPermissionStatus( m_activity, Manifest.permission.READ_SMS );
            PermissionUtils.PermissionStatus locationStatus = PermissionUtils.getPermissionStatus( m_activity, Manifest.permission.ACCESS_COARSE_LOCATION );

            Logger.i("ActivityHome", "Phone status \t: " + phoneStatus );
            Logger.i("ActivityHome", "Sms status   \t: " + smsStatus );
            Logger.i("ActivityHome", "Location status : " + locationStatus);

            // Only DENIED for phone state or SMS opens the dialog. The location status is logged
            // but never decides anything.
            if( phoneStatus == PermissionUtils.PermissionStatus.DENIED || smsStatus == PermissionUtils.PermissionStatus.DENIED) {
                ShowAllPermissionsNotset();
            }
        }
    }

    public void ClosePermissionsDialog() {

        if(m_dialogPermissions != null) {
            m_dialogPermissions.dismiss();
            // Nulling the field lets ShowAllPermissionsNotset build a new dialog later.
            m_dialogPermissions = null;
        }
    }

    private void ShowAllPermissionsNotset() {

        // At most one permission dialog exists at a time, and none is shown while a permission
        // request is already in progress.
        if( m_dialogPermissions == null && ! ActivityUIHelper.INSTANCE.IsRequestingPermissions() ) {
            CustomAlertDialog myAlert = new CustomAlertDialog( m_instance );
            View view = myAlert.SetCustomView( R.layout.ui_dialog_permission_not_set );
            myAlert.setOnAlertDialogListener( new CustomAlertDialog.OnAlertDialogListener() {

                @Override
                public void onPositiveButtonClicked(Dialog dialog) {
                    dialog.cancel();
                    Logger.i("ActivityHome", "User has clicked on Continue button to request all permissions.");

                    ActivityUIHelper.INSTANCE.RequestAllPermissions( m_activity );
                    // Clearing the field lets a later refresh show the dialog again if the request
                    // still leaves a permission missing.
                    m_dialogPermissions = null;
                }

                // Only the positive button is handled. The negative and neutral callbacks do
                // nothing.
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

                // Option 3 and the second message are hidden, so the dialog shows only the first
                // two options.
                textView = (TextView)view.findViewById(R.id.TextView_Message2);
                if( textView != null ) {
                    textView.setText("");
                    textView.setVisibility( View.GONE);
                }
            }
            m_dialogPermissions.show();
        }
    }

    /**
     * Shows the view with the given index and puts it in a read-only state. The plan name becomes
     * the no-plan text, usage rows, alarm and device links are hidden, and radios, alarm switch
     * and touch-down on the progress control are disabled.
     */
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

                ProgressItems progress = new ProgressItems();

                TypedValue typedValue = new TypedValue();
                // The ratio comes from a dimension resource read as a float, so it can change per
                // configuration without code changes.
                m_instance.getResources().getValue(R.dimen.ratioProgressBar, typedValue, true);
                progress.setRatio(typedValue.getFloat());
                progress.setProgressctrl(CircularProgressControl.CONTROL.TYPE_NO_USAGE);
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

    /**
     * View 13 serves two cases. On API 23 and above, with phone state or SMS permission missing,
     * the error title and message are hidden and a welcome message is shown instead. Otherwise it
     * stays the no-SIM error view.
     */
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

        // resetToHome runs before the permission check, so it runs for both the welcome case and
        // the no-SIM case.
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

    /**
     * Missing buttons or fields are skipped one by one, so a layout without the pad only leaves
     * the PIN fields null.
     */
    private void InitPinPad() {
        ImageButton button;

        button = (ImageButton) findViewById(R.id.Button_0);
        if(button != null) {
            // Each digit button gets its digit as content description, and all ten share one click
            // listener.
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
            // With a null key listener and no clicks, the PIN fields cannot be typed into
            // directly. They change only through the pad buttons and SetPin.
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

    private final Runnable EnableCircularProgressevents = new Runnable() {
        public void run() {

            if(m_CircularProgress != null) {
                m_CircularProgress.SetIgnoreTouchEventAtStartup( false );
            }
        }
    };

    private View.OnClickListener mDeleteOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            // Delete clears all four PIN fields at once, not just the last digit.
            SetPin(1, "");
            SetPin(2, "");
            SetPin(3, "");
            SetPin(4, "");
        }
    };
}
