package com.selsavan.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.webkit.JavascriptInterface;

import com.selsavan.R;
import com.selsavan.control.CircularProgressControl;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.notifications.NotificationItem;
import com.selsavan.usagemeter.SimAPIService;
import com.selsavan.utils.ActivationUtils;
import com.selsavan.utils.PreferencesUtils;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"PointlessBooleanExpression", "unused", "ConstantConditions"})
public class ActivityHome extends ActivityBase {

    private ActivityHome m_activity;
    // timeout gophone
    private Handler mHandler = new Handler();
    // Monitors the state of the connection to SimAPIService.
    private SimAPIService mBoundSimAPIService;
    private boolean mIsBoundSimAPIService = false;
    // Gophone
    private boolean mTemporaryPasswordHasBeenReceived = false;
    private String mTemporaryPassword = "";
    private Runnable ShowMagSyncStartedRunnable = new Runnable() {

        @Override
        public void run() {
            // A successful start leaves the progress dialog up. Only a failure hides it, and no
            // further retry follows.
            if (StartManuelSync())
                return;
            Logger.e("ActivityHome", "New attempt to mag sync has failed");
            ActivityUIHelper.INSTANCE.HideProgressDialog();
        }
    };

    // Arming is idempotent, so the runnable is posted at most once and a single removeCallbacks is
    // enough to cancel it. The delay is 90 * 1000 = 90 000 ms.
    private void SetTimeoutPage() {
        if (m_bTimeoutPageLoad) {
            return;
        }
        m_bTimeoutPageLoad = true;
        mHandler.postDelayed(pageLoadTimeOutRunnable, 90 * 1000);
        Logger.d("ActivityHome", "TimeoutPage enabled.");
    }

    // Does nothing when the timeout is not armed, so it is safe to call on every path.
    private void RemoveTimeoutPage() {
        if (!m_bTimeoutPageLoad) {
            return;
        }
        mHandler.removeCallbacks(pageLoadTimeOutRunnable);
        m_bTimeoutPageLoad = false;
        Logger.d("ActivityHome", "TimeoutPage removed.");
    }

    private boolean m_bTimeoutPageLoad = false;
    private boolean m_bTimeoutOperation = false;
    private Runnable pageLoadTimeOutRunnable = new Runnable() {

        @Override
        public void run() {
            Logger.e("ActivityHome", "Time out occured when loading page.");
            if (mWanWebView != null) {
                mWanWebView.stopLoading();
            }
            RaiseError(true,3);
        }
    };

    // The delay is in milliseconds. A second call while the timeout is armed is ignored, so the
    // first delay wins.
    private void SetTimeoutOperation(int utime) {
        if (m_bTimeoutOperation) {
            return;
        }
        m_bTimeoutOperation = true;
        mHandler.postDelayed(operationTimeOutRunnable, utime);
        Logger.d("ActivityHome", "TimeoutOperation enabled.");
    }

    // Does nothing when not armed, so calling it twice in a row is harmless.
    private void RemoveTimeoutOperation() {
        if (!m_bTimeoutOperation) {
            return;
        }
        mHandler.removeCallbacks(operationTimeOutRunnable);
        m_bTimeoutOperation = false;
        Logger.d("ActivityHome", "TimeoutOperation removed.");
    }

    public void WaitingForTemporaryPassword() {
        // Both values are reset before polling starts, so a password captured by an earlier
        // attempt cannot end this wait early.
        mTemporaryPasswordHasBeenReceived = false;
        mTemporaryPassword = "";
        Logger.d("ActivityHome","GoPhone Pin Pad: Waiting temporary password");
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                long now = start;
                // This thread polls once a second for up to 30 s, watching for the received flag
                // that GetTemporaryPassword sets when the broadcast arrives.
                do {
                    ActivityUIHelper.INSTANCE.Delay(1000);
                    now = System.currentTimeMillis();
                } while (!mTemporaryPasswordHasBeenReceived && ((now - start) < 30000));
                // The operation timeout is cancelled whether or not the password arrived, so
                // operationTimeOutRunnable cannot fire after this point.
                RemoveTimeoutOperation();
                if (!mTemporaryPasswordHasBeenReceived) {
                    RemoveTimeoutOperation();
                    Logger.e("ActivityHome", "GoPhone Pin Pad: Error, temporary password not received.");
                    SetOperation(OpeCode.NONE);
                    // The work is posted through mHandler rather than run here, so the WebView and
                    // dialog are touched on the handler's thread, not on this background thread.
                    mHandler.postDelayed(ShowWebView, 1000);
                } else {
                    Logger.i("ActivityHome", "Waiting 5sec before sending temporary password...");
                    // SendTempPassword runs 5 s later on mHandler's thread, using
                    // mTemporaryPassword as set above.
                    mHandler.postDelayed(SendTempPassword, 5000);
                }
            }
        }).start();
    }

    private final Runnable ShowWebView = new Runnable() {

        @Override
        public void run() {
            // The abort flag is cleared before the WebView is shown again, so a new login can
            // proceed.
            m_bLoginAborted = false;
            Logger.d("ActivityHome", "GoPhone Pin Pad: Show WebView.");
            ActivityUIHelper.INSTANCE.HideProgressDialog();
            ShowWebView(true);
        }
    };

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
            // The message must match as a whole, and '.' does not cross line breaks, so the
            // password has to be the last space-free run on a single line. For example, "...
            // changed to 12.34" captures "12.34".
            Pattern pattern = Pattern
                    .compile(".* changed to ([^ ]+)");
            // A null message makes Pattern.matcher throw, and the catch below logs it. An empty
            // message simply fails both patterns.
            Matcher matcher = pattern.matcher(msg);
            if (matcher.matches()) {
                String temp = matcher.group(1);
                if (TextUtils.isEmpty(temp)) {
                    Logger.e("ActivityHome", "GoPhone Pin Pad: Invalid Temporary password");
                    return;
                }
                mTemporaryPasswordHasBeenReceived = true;
                // Dots are stripped from the captured text, so "12.34" becomes "1234" and a
                // trailing period such as "1234." becomes "1234".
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

    private final Runnable LoginError = new Runnable() {
        @Override
        public void run() {
            RaiseError(true,1);
        }
    };

    private final Runnable AccountError = new Runnable() {
        @Override
        public void run() {
            RaiseError(true,4);
        }
    };

    private final Runnable LoginErrorDelayed = new Runnable() {
        @Override
        public void run() {
            RaiseError(true,2);
        }
    };

    // On N and later, FROM_HTML_MODE_LEGACY keeps the same parsing as the older single-argument
    // call.
    private static Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            // noinspection deprecation
            return Html.fromHtml(source);
        }
    }

    // Null after doUnbindService, and null until the connection supplies a service.
    SimAPIService getSimAPIService() {
        return mBoundSimAPIService;
    }

    void doBindService() {
        try {
            // When hosted inside a parent activity, the binding is made on the parent.
            // doUnbindService resolves the same context, so the unbind matches the bind.
            Activity a = getParent();
            if (a == null) {
                a = this;
            }
            a.bindService(new Intent(a, SimAPIService.class), mSimAPIConnection,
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
            // Only unbinds while the flag is set, and clears it afterwards, so repeated calls do
            // nothing.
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

        public int getValue() { return value; }

        /**
         * Any value outside 1..7, including 0, maps to NONE. For example, 9 becomes NONE. The
         * cases must stay in step with the values above.
         */
        public OpeCode intToEnum(int value) {
            switch (value) {
                case 1 : return LOGIN;
                case 2 : return LOGIN_SUBMITTED;
                case 3 : return LOGGED;
                case 4 : return RESET_PASSWORD;
                case 5 : return REQUEST_TEMPORARY_PASSWORD;
                case 6 : return WAITING_TEMPORARY_PASSWORD;
                case 7 : return INPUT_NEW_PASSWORD;
                default: return NONE;
            }
        }
    }

    // Most handlers act on the instance passed in. The sync-start and progress branches act on the
    // enclosing activity directly.
    public class ServiceBroadCastReceiver extends BroadcastReceiver {
        private ActivityHome m_instance = null;

        public ServiceBroadCastReceiver(ActivityHome m_instance) {
            this.m_instance = m_instance;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents without an action are dropped before the switch.
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "com.selsavan.apncheckerstate.refreshdetail":
                    // The state is read only when the extra is present. States 8 and 7 get their
                    // own refresh, and every other state falls back to RefreshUI.
                    if (intent.hasExtra("state")) {
                        int iState = intent.getIntExtra("state", 0);
                        if (iState == 8) {
                            m_instance.RefreshCricketWirelessView();
                            break;
                        }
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
                // All three actions share the same notifications refresh.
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
                    m_instance.messageUpdated(intent);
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
                    // Progress is hidden before the completion handling runs.
                    m_instance.ShowProgressSync(false);
                    m_instance.MagSyncCompleted();
                    break;
                case "com.selsavan.activation_app_failed":
                    m_instance.MagActivationAppFailed(intent);
                    break;
                case "com.selsavan.activation_start_manual_sync":
                    // Nothing is scheduled when the sync starts at once, or when preferences say
                    // to wait for the current sync to end. Otherwise one retry is queued.
                    if (!StartManuelSync())
                        if (!PreferencesUtils.IsWaitMagSyncEnd(m_instance)) {
                            // Acknowledge that we have delayed starting MAG sync
                            Intent intentDelayed = new Intent("com.selsavan.activation_manual_sync_started");
                            sendBroadcast(intentDelayed);
                            // Retries once after 20 s. If that attempt also fails,
                            // ShowMagSyncStartedRunnable hides the progress dialog and stops.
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
                    // None is both the default for a missing extra and a real "no plan" value.
                    // Either way, no wizard opens.
                    if (activationPlan != ActivationUtils.ActivationPlan.None)
                        m_instance.OpenActivationWizard(activationPlan);
                    break;
                case "com.selsavan.open_notification_view":
                    // -1 marks a missing extra. Kinds other than the three handled below do
                    // nothing.
                    int kind = intent.getIntExtra("getType", -1);
                    if (kind == -1)
                        break;
                    // Hotspot notifications open dialog 2 whatever the device type.
                    if ((kind == NotificationItem.NotifKind.MOBILE_HOTSPOT_STARTED.getValue()) ||
                            (kind == NotificationItem.NotifKind.MOBILE_HOTSPOT_DEVICES.getValue())) {
                        ActivityUIHelper.INSTANCE.DialogManager(
                                m_activity, 2);
                        break;
                    }
                    if (kind == NotificationItem.NotifKind.NEW_SMS.getValue()) {
                        // On a tablet an SMS notification opens dialog 1. Otherwise it goes to the
                        // notifications activity.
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
        /**
         * Resolves references and returns the raw data field. It is a plain number only for
         * integer-like resources. For example, a dimension comes back in packed form, not in
         * pixels.
         */
        int getIntValue(int id){
            TypedValue typedvalueattr = new TypedValue();
            m_instance.getResources().getValue(id, typedvalueattr, true);
            return typedvalueattr.data;
        }
    }

    private class JsInterface {
        /**
         * processHTML must have the @JavascriptInterface annotation to be callable from JavaScript.
         */
        @JavascriptInterface
        @SuppressLint("DefaultLocale")
        public void processHTML(String html) {
            // process the html as needed by the app
            Logger.d("ActivityHome", html);

            // The page text is lowercased so every phrase match is case-insensitive. The phrases
            // themselves must stay lowercase.
            String temp = html.toLowerCase();
            // The lockout check runs first and returns early, so a lockout page is not also
            // reported as a plain login error. The two checks below are independent, and both may
            // post.
            if ((temp.contains("the system cannot log you in at this time")) || (temp.contains("try again in 60 minutes"))) {
                // JavaScript interface calls arrive on a WebView background thread. Posting
                // through mHandler moves RaiseError onto the handler's thread, after a 1 s delay.
                mHandler.postDelayed(LoginErrorDelayed, 1000);
                return;
            }
            if (temp.contains("invalid password") || temp.contains("the system could not log you on")
                    || temp.contains("try again.")) {
                Logger.e("ActivityHome", "Invalid password.");
                mHandler.postDelayed(LoginError, 1000);
            }
            if (temp.contains("account has been disconnected")) {
                Logger.e("ActivityHome", "Account error.");
                mHandler.postDelayed(AccountError, 1000);
            }
        }
    }

}
