package com.selsavan.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.apnservice.ActivationStateReceiver;
import com.selsavan.appusage.UsageStatsHelper;
import com.selsavan.control.CircularProgressBar;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.libcommon.network.HTTPRequestHelper;
import com.selsavan.libcommon.utils.NetworkUtils;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsageMeter;
import com.selsavan.libusagemeter.UsagePlan;
import com.selsavan.utils.ActivationUtils;
import com.selsavan.utils.FontHelper;
import com.selsavan.utils.PermissionUtils;
import com.selsavan.utils.PreferencesUtils;
import com.selsavan.utils.UsageMeterUtils;
import java.util.Calendar;
import java.util.TimeZone;

public class ActivityHome extends ActivityBase {

    private ActivityHome m_activity;
    private CircularProgressBar m_CircularProgress = null;
    private RadioGroup m_RadioGroup_data_usage = null;
    private int m_CirProgressKind = 0;
    private SwitchCompat m_Switch_alarm_usage = null;
    private WebView mWanWebView;

    private Handler mHandler = new Handler();
    /**
     * This is posted on mHandler, which is created with the activity and so runs on the thread
     * that built it.
     */
    private Runnable ShowMagSyncStartedRunnable = new Runnable() {
        @Override
        public void run() {
            if (!StartManuelSync()) {
                Logger.e("ActivityHome", "New attempt to mag sync has failed");
                ActivityUIHelper.INSTANCE.HideProgressDialog();
            }
        }
    };

    public enum OpeCode {
        NONE(0),
        LOGIN(1),
        LOGIN_SUBMITTED(2),
        LOGGED(3),
        RESET_PASSWORD(4),
        REQUEST_TEMPORARY_PASSWORD(5),
        WAITING_TEMPORARY_PASSWORD(6),
        INPUT_NEW_PASSWORD(7);

        private final int value;

        OpeCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps 1 to 7 back to the constants of the same getValue(). Any other number gives NONE.
         * Because this is an instance method, it is called on any constant.
         */
        public OpeCode intToEnum(int s) {
            switch (s) {
                case 1:
                    return LOGIN;
                case 2:
                    return LOGIN_SUBMITTED;
                case 3:
                    return LOGGED;
                case 4:
                    return RESET_PASSWORD;
                case 5:
                    return REQUEST_TEMPORARY_PASSWORD;
                case 6:
                    return WAITING_TEMPORARY_PASSWORD;
                case 7:
                    return INPUT_NEW_PASSWORD;
                default:
                    return NONE;
            }
        }
    }

    /**
     * ForceDisplay true shows sync progress, but only once the EULA flag is cleared and
     * READ_PHONE_STATE and READ_SMS are both granted. ForceDisplay false hides it, unless the mag
     * sync is not done yet and there is no previous version.
     */
    private void ShowProgressSync(boolean ForceDisplay) {
        boolean DisplayScreenProgressSync = false;

        LinearLayout Layout = (LinearLayout) findViewById(R.id.LinearLayoutProgressSync);

        Logger.i("ActivityHome", "ShowProgressSync(" + ForceDisplay + ")");

        if (ForceDisplay) {
            if (!PreferencesUtils.getShowEulaFlag(this.m_instance) &&
                    PermissionUtils.isPermissionGranted(this.m_instance, Manifest.permission.READ_PHONE_STATE) &&
                    PermissionUtils.isPermissionGranted(this.m_instance, Manifest.permission.READ_SMS)) {
                // Dialog 11 is closed once a sync is running.
                if (PreferencesUtils.GetCurrentDialog(m_instance) == 11) {
                    if (isSyncRunning()) {
                        PreferencesUtils.ClearCurrentDialog(m_instance);
                        ActivityUIHelper.INSTANCE.CloseUpdateHasFailedDialog();
                    }
                }

                // With no previous version, the modal progress dialog is used instead of the
                // in-screen layout. It is opened only while waiting for the mag sync end and not
                // already showing.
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

                // The in-screen layout replaces the modal dialog, so the dialog is hidden first.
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

    /**
     * This returns false once the mag sync is done, and also when the SIM, ICCID or MSISDN check
     * fails, or on a Cricket Wireless SIM.
     */
    private boolean CheckForProgress() {
        boolean SyncInProgress = false;

        if (!PreferencesUtils.getMagSyncDone(m_instance)) {
            String Msisdn = UsageMeterUtils.getCustomerNumber(m_instance);
            boolean isWificonnected = NetworkUtils.isWiFiConnected(m_instance);
            boolean TokenMissing = IsTokenExpiredOrNotFound();

            if (NetworkUtils.isSIMCardPresent(m_instance) &&
                    com.selsavan.utils.NetworkUtils.isIccidValid(m_instance, true) &&
                    !TextUtils.isEmpty(Msisdn) && !NetworkUtils.isCricketWirelessSimCard(m_instance)) {
                boolean CircletWasNotUpgraded = PreferencesUtils.getNoPreviousVersion(m_instance);
                double lastErrCode = GetLastErrorCode(MainUsageService.INSTANCE.getUsage());

                // && binds tighter than ||, so this reads (Wi-Fi connected and token missing) or a
                // non-zero last error code.
                if (isWificonnected && TokenMissing || lastErrCode != 0) {
                    SyncInProgress = false;
                } else {
                    SyncInProgress = true;
                }

                Logger.i("ActivityHome", "CheckForProgress: ReadyToSync=" + SyncInProgress + ", No Previous Version=" + CircletWasNotUpgraded +
                        ", lastErrCode=" + lastErrCode);

                // A ready sync with no previous version sets the wait flag, so a later
                // MagSyncCompleted reacts to it. Otherwise the answer is only whether a sync is
                // already running.
                if (CircletWasNotUpgraded && SyncInProgress) {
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
                // Replaces the "{1}" placeholder with the alert value, e.g. 80 gives the set-at
                // text with 80 in it.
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

    /**
     * Does nothing until the circular progress bar exists. Otherwise it restores the progress
     * text, recalculates the alarm value for m_CirProgressKind and refreshes the domestic alert.
     */
    private void StopTracking() {
        if (null != m_CircularProgress) {
            m_CircularProgress.ShowProgressText(true);
            CalculateAlarmValue(m_CirProgressKind);
            UpdateDomesticAlert();
        }
    }

    /**
     * Curr_Usage is subtracted from the current GMT time in milliseconds, so it is read as a
     * timestamp. For example, a value 10 days after now gives mDaysLeft = 30 - 10 = 20. With Total
     * 2000 that is 100 a day, and 100 * 30 = 3000 is compared against Days. The result is false
     * when Curr_Usage <= 0 or mDaysLeft <= 0, which also keeps the division from hitting zero.
     */
    private boolean IsUsageExceedPlan(long Curr_Usage, long Total, long Days) {
        long DayTotUse = 0l;
        long Tot_Usage = Total;

        if (Curr_Usage > 0) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            double time = Curr_Usage - calendar.getTimeInMillis();
            long mDaysLeft = (30l - (long) Math.floor((time * 1.0d) / (1000 * 60 * 60 * 24)));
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
            // Each child is enabled or disabled on its own, because enabling the RadioGroup does
            // not carry over to its buttons.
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

    /**
     * The wait flag is set before startSynchro and cleared again if the start fails. The
     * "tGuardAttemptCounter" option and the sync delay are reset before the attempt. The counter
     * and check time are updated only when the sync actually started.
     */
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
                // On failure StartManuelSync resets the wait flag to false, so the check below
                // normally passes after a failed start.
                boolean bSyncStarted = StartManuelSync();
                if (bRetry) {
                    if (!bSyncStarted && !PreferencesUtils.IsWaitMagSyncEnd(m_instance)) {
                        sendBroadcast(new Intent("com.selsavan.activation_manual_sync_started"));
                        // One retry after 20 s. ShowMagSyncStartedRunnable hides the progress
                        // dialog if that second attempt also fails.
                        mHandler.postDelayed(ShowMagSyncStartedRunnable, 20000);
                        Logger.i("ActivityHome", "Waiting 20sec before trying to start mac sync.");
                    }
                } else {
                    if (!bSyncStarted) {
                        // ErrCode 1 marks a failed start. MagActivationAppFailed falls back to 2
                        // when the extra or intent is missing.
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

        // If any of these fails, nothing is started. The logs check airplane mode last, so it is
        // reported only when the other checks pass.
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
                // Plan 1 counts as initialised when the usage meter is synced or the plan has a
                // non-zero allotment.
                if (usage.isSync() || (domStat != null && domStat.getAlloted() != 0)) {
                    bDomesticInit = true;
                }

                // On Wi-Fi dialog 10 is shown instead of syncing. Otherwise a sync is started,
                // with the same 20 s retry as ActivateApp.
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

    /**
     * The Wi-Fi dialog is closed when usage is synced, or when Wi-Fi is off. Dialog 11 and the
     * completed dialog are handled only while the wait flag is set.
     */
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
            // The flag is cleared before ShowProgressSync(false) and the dialog, so a second
            // completion does not reopen it.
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

    /**
     * Each menu handler opens its dialog ID only if that dialog is not already the current one, so
     * repeated taps do not stack it.
     */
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
            // The last usage request is cleared only when the dialog is actually being opened.
            UsageStatsHelper.INSTANCE.ClearLastRequest(m_activity);
            ActivityUIHelper.INSTANCE.DialogManager(m_activity, 6);
        }
    }

    @Override
    public void onHomeClicked() {
        OpeCode loginop = PreferencesUtils.getGoPhoneLoginOperation(m_instance);
        // The page is reloaded only when logged in and no popup is open. In every other case the
        // open popup is closed instead.
        if (loginop == OpeCode.LOGGED) {
            boolean isPopupOpened = ActivityUIHelper.INSTANCE.IsDialogOpen(m_activity);
            if (!isPopupOpened) {
                if (mWanWebView != null) {
                    String url = "https://portal.example/websc/home.html";
                    Logger.i("ActivityHome", "Home button clicked, reload url:" + url);
                    // Stops any load in progress before starting the new one.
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

        // Clears dialog 4 and the progress dialog that OpenActivationWizard opened before the buy
        // URL check.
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

    /**
     * Only one activation runs at a time. The plan is stored first, so a second call logs and
     * returns while curplan is not None.
     */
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
                    // On Wi-Fi, Wi-Fi is recorded to be enabled again after activation, not
                    // disabled.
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
                // Dialog 4 stays current until BuyUrlCheckResult clears it.
                PreferencesUtils.SetCurrentDialog(m_instance, 4);

                // Checks in the background whether the buy URL answers
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String buyurl = ActivationUtils.buildActivationURL(m_instance, plan);
                        boolean bBuyPossible = true;
                        String result = HTTPRequestHelper.ExecuteRequestGet(buyurl);

                        // A null or empty response counts as the buy URL being unreachable.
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
}
