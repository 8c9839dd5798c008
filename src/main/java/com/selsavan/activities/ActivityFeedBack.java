/*
 * Shows a feedback web page inside a WebView shared through the CustomWebView singleton. onResume
 * fetches that WebView, registers a listener for error, visibility and home callbacks, and
 * attaches it to the container; onPause detaches both. The page URL is built from a string
 * template filled with app and device details and stored in preferences. It is rebuilt only when a
 * cache-clear flag is set, no URL is stored or the WebView has no page. A progress layout and the
 * WebView layout are toggled as opposites. On tablets the menu callbacks open popups by numeric
 * id, and a touch while one of those is current closes it.
 */
package com.selsavan.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.appusage.UsageStatsHelper;
import com.selsavan.control.CustomWebView;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.utils.FontHelper;
import com.selsavan.utils.NetworkUtils;
import com.selsavan.utils.PreferencesUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class ActivityFeedBack extends ActivityBase {

    private final static String TAG = "ActivityFeedBack";

    /**
     * Holds this activity so the inner listeners and helpers can pass it as the Context.
     */
    private ActivityFeedBack m_activity = null;

    private LinearLayout m_LinearLayoutWebView = null;
    private LinearLayout m_LinearLayoutProgress = null;
    private WebView m_webView = null;

    public ActivityFeedBack() {
        super(R.layout.ui_details_webview_send_feedback, R.string.app_name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.i(TAG, "onCreate()");

        this.m_activity = this;
        this.InitControls();
    }

    @Override
    public boolean dispatchKeyEvent (KeyEvent event) {
        final int iAction = event.getAction();
        // Records whether each volume key is held. Any action other than ACTION_UP, including
        // repeated ACTION_DOWN, marks it pressed. The event always continues to super.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (iAction == KeyEvent.ACTION_UP) {
                    ActivityUIHelper.INSTANCE.setVolumeUp(false);
                } else {
                    ActivityUIHelper.INSTANCE.setVolumeUp(true);
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (iAction == KeyEvent.ACTION_UP) {
                    ActivityUIHelper.INSTANCE.setVolumeDown(false);
                } else {
                    ActivityUIHelper.INSTANCE.setVolumeDown(true);
                }
                break;
            default:
                Logger.d(TAG, "dispatchKeyEvent " + "Ignored ");
        }

        return super.dispatchKeyEvent (event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent (MotionEvent event) {
        final int action = event.getAction();
        // On tablets a touch-down while popup 1, 2, 6 or 7 is current closes it and consumes the
        // touch, so it never reaches the views below. These are the ids opened by onNotifications,
        // onMobileHotspot, onUsageByApp and onSettings.
        if (action == MotionEvent.ACTION_DOWN) {
            if (NetworkUtils.isTablet(this.m_activity)) {
                int iCurrentDialog = PreferencesUtils.GetCurrentDialog(this.m_activity);
                if (iCurrentDialog == 1
                        || iCurrentDialog == 2
                        || iCurrentDialog == 6
                        || iCurrentDialog == 7) {
                    ActivityUIHelper.INSTANCE.ClosePopupDialog(this.m_activity);
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onResume() {
        // Read before ClearWebView resets the stored flag, so this local copy still decides below
        // whether the URL is rebuilt.
        boolean bClearWebViewHistory = PreferencesUtils.getClearWebViewCache(this.m_activity);
        if (this.m_LinearLayoutWebView != null) {
            this.m_webView = CustomWebView.getInstance(this.m_activity)
                    .getWebView(bClearWebViewHistory);
            CustomWebView.getInstance(this.m_activity).setCustomWebViewListener(mOnCustomWebViewListener);
            // The shared WebView is attached here and removed again in onPause. A View can have
            // only one parent, so that removal is needed before it can be attached anywhere else.
            this.m_LinearLayoutWebView.addView(this.m_webView);
        } else {
            Logger.e(TAG, "Error in onResume: LinearLayoutWebView is null");
        }

        String szFeedbackUrl = PreferencesUtils.getFeedbackUrl(this.m_activity);
        Logger.i(TAG, "onResume(): Url=" + szFeedbackUrl + ", ClearWebViewCache=" + bClearWebViewHistory);
        // The singleton first gets the previously stored URL; OpenFeedbackPage replaces it if the
        // page is rebuilt.
        CustomWebView.getInstance(this.m_activity).setUrl(szFeedbackUrl);

        ClearWebView();

        super.onResume();

        // The URL is rebuilt after a cache clear, when none is stored yet, or when the shared
        // WebView has loaded no page (a new process). Otherwise the already loaded page is shown.
        if (bClearWebViewHistory || TextUtils.isEmpty(szFeedbackUrl) || this.m_webView.getUrl() == null) {
            OpenFeedbackPage();
        } else {
            ShowWebView(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Logger.i(TAG, "onPause()");

        // Dropping the listener stops the shared WebView from calling back into this paused
        // activity.
        CustomWebView.getInstance(this.m_activity).setCustomWebViewListener(null);
        this.m_LinearLayoutWebView.removeAllViews();

        // On tablets, leaving this activity also calls OpenHome.
        if (NetworkUtils.isTablet(this.m_activity)) {
            ActivityUIHelper.INSTANCE.OpenHome(this.m_activity);
        }
    }

    public void ClearWebView() {
        // Runs once per request: the flag is cleared at the end, so a later onResume shows the
        // loaded page without a reset. While clearing, the progress layout replaces the WebView
        // and any load in progress is stopped.
        boolean bClearWebView = PreferencesUtils.getClearWebViewCache(m_activity);
        if (bClearWebView) {
            ShowWebView(false);
            if (this.m_webView != null) {
                this.m_webView.stopLoading();
                this.m_webView.loadUrl("");
            }

            PreferencesUtils.setClearWebViewCache(m_activity, false);
        }
    }

    /*
		Initialize all UI views
	*/
    private void InitControls () {
        this.m_LinearLayoutWebView = findViewById(R.id.LinearLayoutWebView);
        this.m_LinearLayoutProgress = findViewById(R.id.LinearLayoutProgress);

        TextView textView = findViewById(R.id.TextView_Progress_Title);
        FontHelper.setTextviewFont(textView, this.getRobotoRegularFont());
    }

    private void ShowWebView (boolean bShow) {
        Logger.i(TAG, "ShowWebView( " + bShow + " )");
        // Both layouts must exist; they are always shown as opposites.
        if (this.m_LinearLayoutWebView != null && this.m_LinearLayoutProgress != null) {
            this.m_LinearLayoutWebView.setVisibility(bShow ? View.VISIBLE : View.GONE);
            this.m_LinearLayoutProgress.setVisibility(bShow ? View.GONE : View.VISIBLE);
        }
    }

    private void OpenFeedbackPage () {
        // Fallback used when the package lookup fails, giving version 1.0.001.
        int nVersionNumberMajor = 10;
        int nVersionNumberMinor = 1;
        final PackageManager pckManager = m_activity.getPackageManager();
        try {
            PackageInfo packageInfo = pckManager.getPackageInfo(m_activity.getPackageName(), 0);

            // versionCode is split at 1000: 25007 gives major 25 and minor 7.
            nVersionNumberMajor = packageInfo.versionCode / 1000;
            nVersionNumberMinor = packageInfo.versionCode - nVersionNumberMajor * 1000;

        } catch (PackageManager.NameNotFoundException e) {

        }
        String szVer = String.valueOf(nVersionNumberMajor);
        // A dot follows the first digit of the major part, and the minor part is padded to three
        // digits. So 25007 is sent as 2.5.007, and a major of 123 would become 1.23.
        szVer = szVer.substring(0, 1) + "." + szVer.substring(1, szVer.length());
        String szBuild = String.format(Locale.US, "%03d", nVersionNumberMinor);

        String szHdVersion = System.getProperty("os.version");

        String szMsisdn = "unknown";
        try {
            // A failing lookup or an empty number leaves the value unknown.
            String szMsidn = com.selsavan.utils.UsageMeterUtils.getCustomerNumber(m_activity);
            if (!TextUtils.isEmpty(szMsidn)) {
                szMsisdn = szMsidn;
            }
        } catch (Exception e) {

        }

        // Each placeholder in the template is replaced with its URL-encoded value; placeholders
        // absent from the template are left as they are. {appver} receives the SDK level number.
        String szFeedbackUrl = m_activity.getResources().getString(R.string.send_feedback_url);
        try {
            szFeedbackUrl = szFeedbackUrl.replace("{version}", URLEncoder.encode(szVer + "." + szBuild, "UTF-8"));
            szFeedbackUrl = szFeedbackUrl.replace("{model}", URLEncoder.encode(Build.MODEL, "UTF-8"));
            szFeedbackUrl = szFeedbackUrl.replace("{ctn}", URLEncoder.encode(szMsisdn, "UTF-8"));
            szFeedbackUrl = szFeedbackUrl.replace("{android}", URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"));
            szFeedbackUrl = szFeedbackUrl.replace("{build}", URLEncoder.encode(Build.DISPLAY, "UTF-8"));
            szFeedbackUrl = szFeedbackUrl.replace("{appver}", URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT), "UTF-8"));
            // The removal below matches only the exact text hdversion={hdversion}& in the
            // template.
            if (!TextUtils.isEmpty(szHdVersion)) {
                szFeedbackUrl = szFeedbackUrl.replace("{hdversion}", URLEncoder.encode(szHdVersion, "UTF-8"));
            } else {
                // If no HD version, remove the parameter from the url
                szFeedbackUrl = szFeedbackUrl.replace("hdversion={hdversion}&", "");
            }
        } catch (UnsupportedEncodingException e) {
            Logger.e(TAG, "Url encoder error: " + e.getMessage());
            // On an encoding failure the default URL from resources is used instead. The finally
            // block still stores and loads it.
            szFeedbackUrl = m_activity.getResources().getString(R.string.send_feedback_url_default);
        } finally {

            // The finally block runs on both paths. The chosen URL is handed to the singleton,
            // loaded if a WebView is held, and saved so the next onResume can reuse it.
            Logger.i(TAG, "Load Feedback url: " + szFeedbackUrl);
            CustomWebView.getInstance(m_activity).setUrl(szFeedbackUrl);

            if (this.m_webView != null) {
                this.m_webView.loadUrl(szFeedbackUrl);
            }
            PreferencesUtils.setFeedbackUrl(m_activity, szFeedbackUrl);
        }
    }

    /**
     * Goes through the singleton rather than m_webView, so it needs no attached view.
     */
    private void StopLoading () {
        CustomWebView.getInstance(m_activity).StopLoading();
    }

    /**
     * Callbacks from the shared WebView: a load error shows the retry dialog, visibility changes
     * toggle the layouts, and a home request calls OpenHome. Registered in onResume and cleared in
     * onPause.
     */
    private CustomWebView.OnCustomWebViewListener mOnCustomWebViewListener = new CustomWebView.OnCustomWebViewListener() {
        @Override
        public void OnShowErrorDialog() {
            ErrorDialog(m_activity);
        }

        @Override
        public void OnShowWebView(boolean bShow) {
            ShowWebView(bShow);
        }

        @Override
        public void OnOpenHome() {
            ActivityUIHelper.INSTANCE.OpenHome(m_activity);
        }
    };

    @SuppressLint("InflateParams")
    public void ErrorDialog(final Activity activity) {
        //Inflate the common dialog title layout
        LayoutInflater layoutInflater = activity.getLayoutInflater();

        // Not cancelable, so the user must choose: yes retries and no calls OpenHome.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getResources().getString(R.string.feedback_loading_failed))
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                Logger.i(TAG, "Retry to load feedback");

                                // Setting the flag and calling ClearWebView at once hides the
                                // page, stops loading and resets the flag. Then the URL is rebuilt
                                // from scratch.
                                PreferencesUtils.setClearWebViewCache(m_activity, true);
                                ClearWebView();

                                OpenFeedbackPage();
                            }
                        })
                .setNegativeButton(activity.getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                Logger.i(TAG, "No retry, closing webview.");

                                ActivityUIHelper.INSTANCE.OpenHome(activity);
                            }
                        });

        // The title view is inflated with no parent and styled with the medium Roboto font and the
        // alert title colour.
        View diagTitleView = layoutInflater.inflate(R.layout.layout_dialog_title,
                null);
        TextView dialogTitle = diagTitleView
                .findViewById(R.id.textviewTitle);
        if (dialogTitle != null) {
            FontHelper
                    .setTextviewFont(dialogTitle, this.getRobotoMediumFont());
            dialogTitle.setTextColor(ActivityUIHelper.getColor(activity, R.color.AlertDialogTitle));
            dialogTitle.setText(activity.getResources().getString(R.string.feedback_dialog_title));
        }

        builder.setCustomTitle(diagTitleView);
        AlertDialog diag = builder.create();
        diag.show();
    }

    @Override
    public void onMobileHotspot() {
        // Tablets open popup id 2 unless it is already current; phones go to the hotspot activity.
        // The other menu handlers follow the same pattern with ids 1, 7 and 6.
        if (NetworkUtils.isTablet(this.m_activity)) {
            int iCurrentDialog = PreferencesUtils.GetCurrentDialog(this.m_activity);
            if (iCurrentDialog != 2) {
                ActivityUIHelper.INSTANCE.DialogManager(this.m_activity, 2);
            }
        } else {
            this.onMobileHotspotActivity();
        }
    }

    @Override
    public void onNotifications() {
        if (NetworkUtils.isTablet(this.m_activity)) {
            int iCurrentDialog = PreferencesUtils.GetCurrentDialog(this.m_activity);
            if (iCurrentDialog != 1) {
                ActivityUIHelper.INSTANCE.DialogManager(this.m_activity, 1);
            }
        } else {
            this.onNotificationsActivity();
        }
    }

    @Override
    public void onSettings() {
        if (NetworkUtils.isTablet(this.m_activity)) {
            int iCurrentDialog = PreferencesUtils.GetCurrentDialog(this.m_activity);
            if (iCurrentDialog != 7) {
                ActivityUIHelper.INSTANCE.DialogManager(this.m_activity, 7);
            }
        } else {
            this.onSettingsActivity();
        }
    }

    @Override
    public void onUsageByApp() {
        if (NetworkUtils.isTablet(this.m_activity)) {
            int iCurrentDialog = PreferencesUtils.GetCurrentDialog(this.m_activity);
            if (iCurrentDialog != 6) {
                // The last usage request is cleared through UsageStatsHelper before the usage
                // popup opens.
                UsageStatsHelper.INSTANCE.ClearLastRequest(m_activity);
                ActivityUIHelper.INSTANCE.DialogManager(this.m_activity, 6);
            }
        } else {
            this.onUsageByAppActivity();
        }
    }

    @Override
    public void onHomeClicked() {
        // Any page load is stopped and an open popup closed before navigating home.
        this.StopLoading();
        ActivityUIHelper.INSTANCE.ClosePopupDialog(m_activity);
        if (NetworkUtils.isTablet(this.m_activity)) {
            ActivityUIHelper.INSTANCE.OpenHome(this.m_activity);
        } else {
            this.onHomeActivity();
        }
    }
}
