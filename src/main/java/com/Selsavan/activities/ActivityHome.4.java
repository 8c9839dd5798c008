package com.selsavan.activities;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.control.CircularProgressBar;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.libcommon.utils.NetworkUtils;
import com.selsavan.libusagemeter.UsageMeter;
import com.selsavan.libusagemeter.UsagePlan;
import com.selsavan.utils.ActivationUtils;
import com.selsavan.utils.FontHelper;
import com.selsavan.utils.PreferencesUtils;
import com.selsavan.utils.ViewManager;

public class ActivityHome extends ActivityBase
{

    private ActivityHome m_activity;
    private ViewManager m_viewManager;
    private CircularProgressBar m_CircularProgress = null;
    private SwipeRefreshLayout m_SwipeContainer = null;
    private SwitchCompat m_Switch_alarm_usage = null;

    private String mPin1 = "";
    private String mPin2 = "";
    private String mPin3 = "";
    private String mPin4 = "";
    private WebView mWanWebView;
    private ViewGroup mLayoutPad = null;
    private ViewGroup mLayoutWebView = null;

    private View.OnClickListener mButtonMonthlyPlanActivateNowListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            OpenActivationWizard(ActivationUtils.ActivationPlan.EAPPostpaidPlan);
        }
    };

    private View.OnClickListener mButtonGophonePrepaidPlanActivateNowListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            OpenActivationWizard(ActivationUtils.ActivationPlan.GoPhonePrepaidPlan);
        }
    };

    /**
     * Clears the login-aborted flag and closes the progress dialog before revealing the page, so
     * the dialog cannot stay over the WebView.
     */
    private final Runnable ShowWebView = new Runnable()
    {
        @Override
        public void run()
        {
            m_bLoginAborted = false;
            Logger.d("ActivityHome", "GoPhone Pin Pad: Show WebView.");
            ActivityUIHelper.INSTANCE.HideProgressDialog();
            ShowWebView(true);
        }
    };

    private View.OnClickListener mForgotPasswordOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ConfirmResetPassword();
        }
    };

    private class JsInterface
    {
        @JavascriptInterface
        @SuppressLint("DefaultLocale")
        public void processHTML(String html)
        {
            Logger.d("ActivityHome", html);
            // Matching runs on lower-cased page text, so the phrases below must be written in
            // lower case. A null html throws here.
            String lowCaseHtml = html.toLowerCase();
            // Only the busy check returns early, so a busy page never also posts the password or
            // account errors. The password and disconnection checks are independent: one page can
            // post both LoginError and AccountError.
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

    /**
     * The integer values map one to one onto the constants. intToEnum reverses getValue.
     */
    public enum OpeCode
    {
        NONE(0),
        LOGIN(1),
        LOGIN_SUBMITTED(2),
        LOGGED(3),
        RESET_PASSWORD(4),
        REQUEST_TEMPORARY_PASSWORD(5),
        WAITING_TEMPORARY_PASSWORD(6),
        INPUT_NEW_PASSWORD(7);

        private final int value;

        OpeCode(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Any value outside 0..7 maps to NONE. Being an instance method, it is called on an
         * existing constant, e.g. NONE.intToEnum(3) returns LOGGED.
         */
        public OpeCode intToEnum(int value)
        {
            switch (value)
            {
                case 0:
                    return OpeCode.NONE;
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
                    return OpeCode.NONE;
            }
        }
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    private void InitWebView()
    {
        mWanWebView = (WebView) findViewById(R.id.wan_page);
        // JavaScript must be on, or pages cannot reach the NativeApp interface added next.
        mWanWebView.getSettings().setJavaScriptEnabled(true);
        mWanWebView.addJavascriptInterface(new JsInterface(), "NativeApp");
        mWanWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWanWebView.getSettings().setSupportZoom(true);
        // Form data is not saved and the cache is bypassed, so each load fetches the page again.
        mWanWebView.getSettings().setSaveFormData(false);
        mWanWebView.getSettings().setDomStorageEnabled(true);
        mWanWebView.getSettings().setBuiltInZoomControls(true);
        mWanWebView.getSettings().setDisplayZoomControls(false);
        mWanWebView.getSettings().setAllowFileAccess(false);
        mWanWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Hardware layer from KitKat on, software layer below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            mWanWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            mWanWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWanWebView.setWebViewClient(mWebViewClient);
    }

    /**
     * Shows the Cricket Wireless view and wires its link to the configured URL.
     */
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
                    // The link is tinted gray on tap before the browser opens.
                    tv_cricket_link.setTextColor(ActivityUIHelper.getColor(m_instance,R.color.attGray2));
                    String cricket_site = m_instance.getResources().getString(R.string.cricket_wireless_url);
                    com.selsavan.utils.NetworkUtils.OpenBrowser(m_instance, cricket_site);
                }
            });
        }
    }

    /**
     * Shows the GoPhone pin pad and its WebView, then resumes, auto-starts or leaves to the user
     * the GoPhone login, depending on the saved operation.
     */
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

        // The saved operation says how far a GoPhone login or reset got before this screen was
        // rebuilt, and decides what to restore.
        final OpeCode previousOperation = PreferencesUtils.getGoPhoneLoginOperation(m_instance);
        Logger.d("ActivityHome", "GoPhone Pin Pad: previous operation=" + previousOperation);
        if (previousOperation == OpeCode.NONE)
        {
            ShowWebView(false);

            // The done flag is set before the stored password is checked. Auto login is tried at
            // most once even when the password is missing or malformed.
            if (PreferencesUtils.IsGoPhoneAutoLogin(m_instance) &&
                    !PreferencesUtils.IsGoPhoneAutoLoginDone(m_instance))
            { // Auto Login
                PreferencesUtils.SetGoPhoneAutoLoginDone(m_instance, true);
                final String strPassword = PreferencesUtils.getLoginPassword(m_instance);
                // The stored password must be exactly 4 characters. Each one fills one pin slot,
                // e.g. "1234" gives mPin1="1" through mPin4="4".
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
                    final String strPinCode = getPinCode();
                    // Without a remembered pin code, an interrupted login cannot resume. The saved
                    // state and last URL are cleared so the next visit starts as a fresh manual
                    // login.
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
                // A finished login shows the page directly and returns before the progress dialog
                // below, which only covers a login or reset still running.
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
            mLayoutWebView.setVisibility(View.VISIBLE);
        }
    }

    private void RefreshUIDataUsageAvailableOnlyForPrimaryUser()
    {
        m_viewManager.ShowView(14, R.id.HomeMainLayout);
        TextView textView_error_message = (TextView) findViewById(R.id.textView_error_message);
        if (textView_error_message != null)
            FontHelper.setTextviewFont(textView_error_message, getRobotoRegularFont());
        // The string is read only for the log line below.
        String widget_data_usage_available_on_primary_user_profile = m_instance.getResources().getString(R.string.widget_data_usage_available_on_primary_user_profile);
        resetToHome();
        Logger.d("ActivityHome", widget_data_usage_available_on_primary_user_profile + " View currently in display");
    }

    /**
     * Nothing is redrawn while an activation is running. The rest of the setup runs only when the
     * title view exists in the shown layout.
     */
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
            // The "{1}" placeholder in the title is replaced by the device model.
            String title = getString(R.string.activation_wizard_title).replace("{1}", Build.MODEL);
            TextView_activation_wizard_title.setText(title);
            FontHelper.setTextviewFont(TextView_activation_wizard_title, getRobotoMediumFont());

            // The plan menu is shown and the in-progress panel hidden, so the wizard always opens
            // on plan choice.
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
                // Each button opens the activation wizard with its own plan: postpaid for the
                // monthly plan, GoPhone prepaid for the other.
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

    /**
     * Picks the usage layout for the given meter and binds the alert controls. Does nothing for a
     * null meter.
     */
    private void RefreshUIUsageMeter(int usageLayoutId, UsageMeter usageMeter)
    {
        if (usageMeter == null)
            return;
        boolean usageAvailable = true;
        // Plan 1 is read as the domestic plan. Usage counts as unavailable only when the meter is
        // not synced and that plan is missing or has a zero allotment.
        final UsagePlan usageDomesticPlan = usageMeter.GetOrCreatePlan(1);

        if (!usageMeter.isSync() && ((usageDomesticPlan == null) || (usageDomesticPlan.getAlloted() == 0)))
            usageAvailable = false;

        boolean bLocalUsage = true;
        boolean bUnlimited = false;
        // The allotment sign picks the view: below 0 is unlimited, exactly 0 is local usage, above
        // 0 is a domestic plan. If the SIM is not activated and airplane mode is off, local usage
        // is kept whatever the allotment.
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

        // Sub-layout 3 is the default. Sub-layout 6 replaces it for Mobile Share plans.
        int layoutUsage = 3;
        ViewGroup linearLayoutInternationnalRoaming = (ViewGroup) findViewById(R.id.LinearLayoutInternationalRoaming);

        String usagePlanIndicator = usageMeter.GetOptionString("sharedDataIndicator", "");
        boolean bSharedPlan = false;
        // A non-empty sharedDataIndicator decides alone: "P" or "S", in any case, means shared,
        // and any other value means not shared with no fallback. Only when it is empty is the plan
        // itself checked.
        if (!TextUtils.isEmpty(usagePlanIndicator))
        {
            if (usagePlanIndicator.equalsIgnoreCase("P") || usagePlanIndicator.equalsIgnoreCase("S"))
                bSharedPlan = true;
        }
        else if ((usageDomesticPlan != null) && !usageDomesticPlan.isPrepaid() && !bUnlimited)
        { // Support Shared Plan
            // A postpaid, limited plan counts as shared if some shared data is used or its name
            // starts with "MOBILESHR".
            if ((usageDomesticPlan.getUsedShared() > 0) || usageDomesticPlan.Name.startsWith("MOBILESHR"))
                bSharedPlan = true;
        }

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

        // The international roaming panel is shown only while roaming and hidden otherwise.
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

        m_CircularProgress = (CircularProgressBar) findViewById(R.id.circularProgressBar);
        if (m_CircularProgress != null)
        {
            // The bar starts at the saved alert percentage. The listener is attached only after
            // setProgress.
            int progresvalue = PreferencesUtils.getDomesticAlertProgress(m_instance);
            m_CircularProgress.setProgress(progresvalue);
            m_CircularProgress.setOnSeekBarChangeListener(mOnCircularSeekBarChangeListener);
            Update_Alarm(m_Switch_alarm_usage.isChecked());
        }

        m_SwipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        if (m_SwipeContainer != null)
            m_SwipeContainer.setOnRefreshListener(mOnRefreshListener);

        DisplayUsageMeter(usageMeter);
    }

    /**
     * Saves the circular bar position as the domestic alert percentage. If the caller's kind
     * differs from the stored one, the value is converted and the new kind is saved first.
     */
    private void CalculateAlarmValue(int newProgresKind)
    {
        if (m_CircularProgress != null)
        {
            int progress = m_CircularProgress.getProgress();
            int progressKind = PreferencesUtils.getProgressKind(m_instance);
            if (progressKind != newProgresKind)
            {
                // Progress is stored relative to its kind. Switching kind stores the complement,
                // e.g. 30 becomes 70.
                progress = 100 - progress; // invert progress %
                PreferencesUtils.setProgressKind(m_instance, newProgresKind);
            }
            PreferencesUtils.setDomesticAlertProgress(m_instance, progress);
        }
    }

    /**
     * Turns the bar percentage into an absolute alert amount from the bar's allotment, then saves
     * and displays it.
     */
    private void UpdateDomesticAlert()
    {
        if (m_CircularProgress != null)
        {
            long Alert;
            int progress = m_CircularProgress.getProgress();
            long alloted = m_CircularProgress.getAlloted();
            // Multiplying before dividing keeps precision, and long arithmetic truncates. 2000 at
            // 30% gives 600, and 333 at 50% gives 166.
            Alert = (alloted * progress) / 100;
            PreferencesUtils.setDomesticAlertValue(m_instance, Alert);
            Update_Alarm_Text(m_Switch_alarm_usage.isChecked(), progress);
        }
    }

}
