/*
 * Runs the Wi-Fi hotspot picker that the activation wizard shows before activation can start, and
 * reports the outcome back as broadcasts to ActivationStateReceiver. The constructor registers a
 * receiver. ShowDialog then either starts a scan, or, when coarse location is not granted, sends
 * the user to the system Wi-Fi settings and waits for a connection there. Scan-result and
 * network-state broadcasts refresh the SSID list after a 5 s delay. A tapped SSID is either
 * enabled from its saved configuration or configured anew, asking for a password when the network
 * is secured. A worker thread polls the supplicant state and answers through this class's own
 * success/failure broadcasts, so the same receiver drives ConnectionResult and, in the end,
 * StartActivationProcess. The flags m_bAuthenticationCompleted, m_bWaitingConnection and
 * m_bAbortScanning are shared by these paths, and CloseDialog has to run to unregister the
 * receiver.
 */
package com.selsavan.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.apnservice.ActivationStateReceiver;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.utils.NetworkUtils;
import com.selsavan.utils.ActivationUtils;
import com.selsavan.utils.FontHelper;
import com.selsavan.utils.PermissionUtils;
import com.selsavan.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Bound to one Activity for its whole life. The broadcast receiver registered in the constructor
 * stays active until CloseDialog runs, so every exit path (cancel, success, failure alert) ends in
 * CloseDialog.
 */
public class DialogWiFiSelector
{
    private static final String TAG = "DialogWiFiSelector";

    /**
     * Custom actions that this class broadcasts to itself. The receiver maps the first to
     * ConnectionResult(true) and the second to ConnectionResult(false), so the worker threads
     * reach the UI only through these intents.
     */
    public static final String INTENT_EVENT_WIFI_CONNECTION_SUCCEEDED = "com.selsavan.wifi_connection_succeeded";
    public static final String INTENT_EVENT_WIFI_CONNECTION_FAILED = "com.selsavan.wifi_connection_failed";

    /**
     * Filled lazily by InitFonts and applied to every text view, button and check box that the
     * dialogs create.
     */
    protected Typeface m_FontRobotoLight = null;
    protected Typeface m_FontRobotoRegular = null;
    protected Typeface m_FontRobotoMedium = null;

    private Dialog m_WiFiSelectorDialog = null;
    private ListView m_lvHotspots = null;
    private ViewGroup m_LinearLayoutListView = null;
    private ViewGroup m_LinearLayoutProgress = null;
    private Dialog m_PasswordDialog = null;
    private Dialog m_dialogCtn = null;

    /**
     * Static, so it is shared by all instances. The constructor sets it back to null without
     * cancelling it, and ShowProgressDialog builds no new dialog while it is non-null.
     */
    private static Dialog s_dialogWaiting = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object. The
     * worker threads in EnableNetwork and WaitForWiFiConnection post their result runnables
     * through it, so those runnables run on that thread rather than on the worker.
     */
    private Handler mHandler = new Handler();

    private WifiManager m_WifiManager = null;
    private ServiceBroadCastReceiver m_broadcastreceiver = null;
    protected Activity m_Activity = null;
    private ActivationUtils.ActivationPlan m_Plan;

    /**
     * Set when the supplicant already reports COMPLETED as scanning starts. While true,
     * GetScanResults schedules no more list refreshes. ShowDialog resets it.
     */
    private boolean m_bAuthenticationCompleted = false;
    private Dialog m_dialogPermissions = null;
    /**
     * Guards ConnectionResult(true) so that StartActivationProcess is posted only once per
     * connection. Both the NETWORK_STATE_CHANGED path and the ConnectionSucceeded broadcast can
     * report success. ConnectToSsid, EnableNetwork and the failure path clear it.
     */
    private boolean m_bWaitingConnection = false;
    /**
     * Set by the cancel button. It stops further delayed scan refreshes, and it makes a pending
     * StartActivationProcess report "activation required" instead of starting activation.
     */
    private boolean m_bAbortScanning = false;
    /**
     * Id returned by the last successful addNetwork, or -1 when none. EnableNetwork removes a
     * network after a failed connection only when its id equals this one, so a configuration that
     * already existed before the tap is kept.
     */
    private int m_nAddedNetworkId = -1;

    public DialogWiFiSelector(Activity a, ActivationUtils.ActivationPlan plan)
    {
        // ActivityUIHelper is initialised before anything else, because CloseDialog and the UI
        // runnables call it later.
        m_Activity = a;
        ActivityUIHelper.INSTANCE.Init(m_Activity);

        m_Plan = plan;

        // Drops any waiting dialog left in the static field by an earlier instance, so the first
        // ShowProgressDialog of this instance builds its own.
        s_dialogWaiting = null;
        // The WifiManager is taken from the application context rather than the Activity.
        m_WifiManager = (WifiManager) m_Activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        InitFonts();

        m_broadcastreceiver = new ServiceBroadCastReceiver(m_Activity);

        // One receiver handles two system Wi-Fi actions and both custom result actions.
        // ServiceBroadCastReceiver.onReceive dispatches on the action string.
        IntentFilter iFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        iFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        iFilter.addAction(INTENT_EVENT_WIFI_CONNECTION_SUCCEEDED);
        iFilter.addAction(INTENT_EVENT_WIFI_CONNECTION_FAILED);
        // The flag argument of registerReceiver exists only from API 33. RECEIVER_NOT_EXPORTED
        // stops other apps from sending the two custom actions, while the system Wi-Fi broadcasts
        // are still delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            m_Activity.registerReceiver(m_broadcastreceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            m_Activity.registerReceiver(m_broadcastreceiver, iFilter);
        }
    }

    /**
     * Loads each typeface once; a font that is already set is not fetched again.
     */
    private void InitFonts()
    {
        if (m_FontRobotoLight == null)
        {
            m_FontRobotoLight = FontHelper.getFontRobotoLight(m_Activity);
        }

        if (m_FontRobotoRegular == null)
        {
            m_FontRobotoRegular = FontHelper.getFontRobotoRegular(m_Activity);
        }

        if (m_FontRobotoMedium == null)
        {
            m_FontRobotoMedium = FontHelper.getFontRobotoMedium(m_Activity);
        }
    }

    /**
     * Undoes everything ShowDialog set up: it restores the wizard page's opacity, unregisters the
     * receiver and closes every dialog this instance may own.
     */
    public void CloseDialog()
    {
        SetAlpha(1.0f);

        // The field is set to null right after unregistering, so a second CloseDialog call skips
        // unregisterReceiver, which throws for a receiver that is not registered.
        if (m_broadcastreceiver != null)
        {
            m_Activity.unregisterReceiver(m_broadcastreceiver);
        }

        m_broadcastreceiver = null;

        // A failure while cancelling is only logged, so the two hide calls below still run.
        try
        {
            PreferencesUtils.ClearCurrentDialog(m_Activity);

            if (m_WiFiSelectorDialog != null)
            {
                m_WiFiSelectorDialog.cancel();
                m_WiFiSelectorDialog = null;
            }
            ActivityUIHelper.INSTANCE.CloseDialogWiFiSelector();
        }
        catch (Exception e)
        {
            Logger.e(TAG, "ClosingDialog() Error: " + e.getMessage());
        }

        // These two run outside the try, and each one works safely when its dialog was never
        // shown.
        HideCtnDialog();
        HideProgressDialog();
    }

    @SuppressLint("RtlHardcoded")
    public void ShowDialog()
    {
        // Dims the wizard page behind the selector to 70 % opacity. The dialog window itself does
        // no dimming (dimAmount is 0 below), and CloseDialog restores 1.0.
        SetAlpha(0.7f);

        LayoutInflater inflater = m_Activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.ui_dialog_wifi_selector, (ViewGroup) m_Activity.findViewById(R.id.dialog_layout_root));

        m_WiFiSelectorDialog = new Dialog(m_Activity, R.style.DialogFullScreen);
        m_WiFiSelectorDialog.setContentView(layout);
        // Back and outside touches cannot close the selector; only the cancel button, success or
        // the failure alert end it.
        m_WiFiSelectorDialog.setCancelable(false);

        // Screen size in pixels is used to size the window. If no WindowManager is returned, size
        // stays 0×0 and the computed width becomes 0.
        Point size = new Point();
        WindowManager wm = (WindowManager) m_Activity.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null)
        {
            Display display = wm.getDefaultDisplay();
            display.getSize(size);
        }

        int nOrientation = m_Activity.getResources().getConfiguration().orientation;
        // Portrait resource ids are the defaults; landscape replaces all three so that width and
        // margins always come from the same orientation.
        int nScaleWidthInDimen = R.dimen.Portrait_WifiSelectorWidth;
        int nTopMarginInDimen = R.dimen.Portrait_WifiSelector_top_margin;
        int nRightMarginInDimen = R.dimen.Portrait_WifiSelector_right_margin;
    
        if (nOrientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            nScaleWidthInDimen = R.dimen.Landscape_WifiSelectorWidth;
            nTopMarginInDimen = R.dimen.Landscape_WifiSelector_top_margin;
            nRightMarginInDimen = R.dimen.Landscape_WifiSelector_right_margin;
        }

        Window window = m_WiFiSelectorDialog.getWindow();
        if (window != null)
        {
            WindowManager.LayoutParams wmlp = window.getAttributes();
            // With RIGHT|TOP gravity, wmlp.x below is an offset from the right edge and wmlp.y an
            // offset from the top.
            wmlp.gravity = Gravity.RIGHT | Gravity.TOP;

            wmlp.dimAmount = 0.f;

            TypedValue widthfactor = new TypedValue();
            // The width resource is read as a plain float fraction of screen width. Anything
            // outside (0, 1] falls back to one third. For example, 0.4 on a screen 1080 px wide
            // gives 432 px.
            m_Activity.getResources().getValue(nScaleWidthInDimen, widthfactor, true);
            float scalefactor = widthfactor.getFloat();
            if (scalefactor <= 0 || scalefactor > 1)
            {
                scalefactor = 0.33f;
            }
    
            Resources r = m_Activity.getApplicationContext().getResources();
            int topmargin = r.getDimensionPixelSize(nTopMarginInDimen);
            int rightmargin = r.getDimensionPixelSize(nRightMarginInDimen);

            // Touches outside the selector window are passed to the windows behind it instead of
            // being consumed.
            wmlp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            wmlp.y = topmargin;
            wmlp.x = rightmargin;
            wmlp.width = (int) (scalefactor * size.x);

            m_WiFiSelectorDialog.getWindow().setAttributes(wmlp);
        }

        Button btn = (Button) m_WiFiSelectorDialog.findViewById(R.id.button_cancel_wifi_selector);
        if (btn != null)
        {
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    // The cancel button aborts the whole Wi-Fi step. The abort flag stops pending
                    // scan refreshes and activation, the wizard is told activation is still
                    // required, and the saved plan is cleared. Both "change Wi-Fi after
                    // activation" preferences are reset because Wi-Fi is disabled right here.
                    m_bAbortScanning = true;

                    // Notify the wizard that the activation is still required
                    Intent intentNotifyWizard = new Intent(m_Activity, ActivationStateReceiver.class);
                    intentNotifyWizard.setAction("com.selsavan.ACTION_ACTIVATION_REQUIRED");
                    m_Activity.sendBroadcast(intentNotifyWizard);
                    PreferencesUtils.clearActivationPlan(m_Activity);

                    // The delayed switch off of the wifi interface is no more required.
                    PreferencesUtils.setWifiMustbeDisableAfterActivation(m_Activity, false);
                    PreferencesUtils.setWifiMustbeEnableAfterActivation(m_Activity, false);
                    com.selsavan.utils.NetworkUtils.DisableWifi(m_Activity);

                    CloseDialog();
                }
            });
        }

        TextView tv = (TextView) m_WiFiSelectorDialog.findViewById(R.id.TextView_WiFi_selector_Title);
        if (tv != null)
        {
            FontHelper.setTextviewFont(tv, m_FontRobotoRegular);

            String title = m_Activity.getString(R.string.wifi_selector_gophone_title);
            // The EAPPostpaidPlan plan gets its own title; every other plan keeps the default
            // title.
            if (m_Plan == ActivationUtils.ActivationPlan.EAPPostpaidPlan)
            {
                title = m_Activity.getString(R.string.wifi_selector_eap_title);
            }
            tv.setText(title);
        }

        tv = (TextView) m_WiFiSelectorDialog.findViewById(R.id.TextView_WiFi_Progress_Title);
        FontHelper.setTextviewFont(tv, m_FontRobotoRegular);

        btn = (Button) m_WiFiSelectorDialog.findViewById(R.id.button_cancel_wifi_selector);
        FontHelper.setButtonFont(btn, m_FontRobotoRegular);

        m_lvHotspots = (ListView) m_WiFiSelectorDialog.findViewById(R.id.ListView_Wifi_List);

        m_LinearLayoutListView = (LinearLayout) m_WiFiSelectorDialog.findViewById(R.id.LinearLayoutListView);
        m_LinearLayoutProgress = (LinearLayout) m_WiFiSelectorDialog.findViewById(R.id.LinearLayoutProgress);

        // Resets per-show state so that an instance shown again starts without leftover abort or
        // connection flags.
        m_bAuthenticationCompleted = false;
        m_bWaitingConnection = false;
        m_bAbortScanning = false;

        Logger.i(TAG, "Checking location permission...");

        // Scan results cannot be read without coarse location. Without it, the selector is not
        // shown yet: both panes are hidden and the permission dialog decides. Its positive button
        // shows the selector with only the progress pane.
        if (PermissionUtils.isPermissionGranted(m_Activity, Manifest.permission.ACCESS_COARSE_LOCATION))
        {
            m_WiFiSelectorDialog.show();
            StartScanForHotspotResearch();
        }
        else
        {
            if (m_LinearLayoutProgress != null)
            {
                m_LinearLayoutProgress.setVisibility(View.GONE);
            }

            if (m_LinearLayoutListView != null)
            {
                m_LinearLayoutListView.setVisibility(View.GONE);
            }

            ShowPermissionsNotset();
        }
    }

    /**
     * Called once per show, after the selector is visible. The list itself fills asynchronously,
     * when SCAN_RESULTS_AVAILABLE_ACTION reaches the receiver.
     */
    public void StartScanForHotspotResearch()
    {
        Logger.i(TAG, "Enabling WiFi");

        // Only when setWifiEnabled reports true does the current supplicant state get checked. An
        // already authenticated connection sets m_bAuthenticationCompleted, and that stops later
        // list refreshes in GetScanResults.
        if (m_WifiManager.setWifiEnabled(true))
        {
            WifiInfo connection = m_WifiManager.getConnectionInfo();
            SupplicantState suppState = connection.getSupplicantState();
            if (suppState == SupplicantState.COMPLETED)
            {
                m_bAuthenticationCompleted = true;
            }
            Logger.i(TAG, "WiFi enabled");
        }

        // Records that Wi-Fi was turned on for activation; the cancel button later clears this
        // preference.
        PreferencesUtils.setWifiMustbeDisableAfterActivation(m_Activity, true);

        Logger.i(TAG, "Starts a scan for access points");

        // A refused scan is only logged. The list can still fill from a later scan broadcast or a
        // network-state change.
        if (!m_WifiManager.startScan())
        {
            Logger.e(TAG, "Error when starting wifi scanner.");
        }

        if (m_lvHotspots != null)
        {
            m_lvHotspots.setOnItemClickListener(mOnItemClickListener);
        }
    }

    /**
     * Posted by GetScanResults. It checks the location permission again at run time, because the
     * posting and the run are 5 s apart.
     */
    private final Runnable ScanResults = new Runnable()
    {
        public void run()
        {
            if (PermissionUtils.isPermissionGranted(m_Activity, Manifest.permission.ACCESS_COARSE_LOCATION))
            {
                List<ScanResult> results = m_WifiManager.getScanResults();
                if (results == null)
                {
                    Logger.e(TAG, "Scan result is empty");
                }
                else
                {
                    Populate(results);
                }
            }
        }
    };

    /**
     * Each scan or disconnected-state broadcast posts one more delayed run, so several broadcasts
     * within 5 s each rebuild the list. Nothing is posted once authentication is complete or the
     * user cancelled.
     */
    private void GetScanResults()
    {
        if (!m_bAuthenticationCompleted && !m_bAbortScanning)
        {
            mHandler.postDelayed(ScanResults, 5000);
        }
    }

    /*
    * Populate the list view with the retrieved AP's
    */
    private void Populate(List<ScanResult> results)
    {
        // The list is rebuilt from scratch on each call. It keeps only non-empty SSIDs with double
        // quotes removed, and repeats a name once per access point that broadcasts it.
        Logger.i(TAG, "Populate()");

        if (m_lvHotspots != null)
        {
            List<String> WifiArray = new ArrayList<>();
            String strSsid = "";
            for (ScanResult result : results)
            {
                strSsid = result.SSID;
                if (!TextUtils.isEmpty(strSsid))
                {
                    // Quotes are stripped here, and also when configured SSIDs are compared later,
                    // so a name picked from this list matches both scan entries and saved
                    // configurations.
                    strSsid = strSsid.replace("\"", "");
                    WifiArray.add(strSsid);
                }

                Logger.i(TAG, "Hotspot <" + strSsid + ">");

                // A new adapter is set on each pass, so once the loop ends the list shows every
                // collected SSID. With an empty result list, nothing is set and the progress pane
                // stays visible.
                MyListViewAdapter listAdapter = new MyListViewAdapter(m_Activity, android.R.layout.simple_list_item_1, WifiArray);

                if (m_LinearLayoutProgress != null)
                {
                    m_LinearLayoutProgress.setVisibility(View.GONE);
                }

                if (m_LinearLayoutListView != null)
                {
                    m_LinearLayoutListView.setVisibility(View.VISIBLE);
                }

                m_lvHotspots.setAdapter(listAdapter);
            }
        }
    }

    /**
     * Walks the modes from last to first, EAP then PSK then WEP, and returns the first one found
     * as a substring of the capabilities. "[WPA2-PSK-CCMP][ESS]" gives PSK, a string containing
     * both EAP and PSK gives EAP, and "[ESS]" gives Open.
     */
    public String getScanResultSecurity(ScanResult scanResult)
    {
        final String cap = scanResult.capabilities;
        final String[] securityModes = { WEP, PSK, EAP };
        for (int i = securityModes.length - 1; i >= 0; i--)
        {
            if (cap.contains(securityModes[i]))
            {
                return securityModes[i];
            }
        }

        return OPEN;
    }

    /**
     * These labels are compared case-insensitively with equalsIgnoreCase throughout the class.
     */
    public final static String OPEN = "Open";

    public final static String WEP = "WEP";
    public final static String PSK = "PSK";
    public final static String EAP = "EAP";

    /**
     * Handles a tap on an SSID. A network that is open, or saved with a key, is enabled directly;
     * any other network goes to MakeConf, which may ask for a password.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3)
        {
            Object obj = m_lvHotspots.getItemAtPosition(position);
            String strSsid = (String) obj;
            if (!TextUtils.isEmpty(strSsid))
            {
                Logger.i(TAG, "Connecting to " + strSsid);

                // Wi-Fi is switched on and the preference is set again when no Wi-Fi connection
                // exists. The 2000 ms Delay gives the interface time to come up before the scan
                // and configuration lists are read.
                if (!NetworkUtils.isWiFiConnected(m_Activity))
                {
                    Logger.i(TAG, "Enabling WiFi before connecting to ssid...");
                    com.selsavan.utils.NetworkUtils.EnableWifi(m_Activity);
                    PreferencesUtils.setWifiMustbeDisableAfterActivation(m_Activity, true);
                    ActivityUIHelper.INSTANCE.Delay(2000);
                }

                if (ReadyToconnect(strSsid))
                {
                    ConnectToSsid(strSsid);
                }
                else
                {
                    Logger.e(TAG, "Invalid SSID \"" + strSsid + "\" or not configured");
                    MakeConf(strSsid);
                }
            }
        }
    };

    // Connects to an already configured network matching the SSID
    private void ConnectToSsid(final String strSSId)
    {
        // Clears the guard so that the next successful connection can post StartActivationProcess
        // again.
        m_bWaitingConnection = false;

        // Look for an existing configuration matching with the selected SSID
        List <WifiConfiguration> storedConfigs = m_WifiManager.getConfiguredNetworks();
        if (storedConfigs != null)
        {
            // The first saved configuration whose quote-stripped SSID matches, ignoring case, is
            // used; later duplicates are never tried.
            for (WifiConfiguration conf : storedConfigs)
            {
                if (!TextUtils.isEmpty(conf.SSID))
                {
                    String ssid = conf.SSID.replace("\"", "");
                    if (!TextUtils.isEmpty(ssid))
                    {
                        if (strSSId.equalsIgnoreCase(ssid))
                        {
                            EnableNetwork(m_Activity, conf.networkId, strSSId);
                            return;
                        }
                    }
                }
            }
        }
        // An open network never saved gets its configuration now
        MakeConf(strSSId);
    }

    /**
     * Shows the waiting dialog and polls for the connection on a worker thread. The result goes
     * back through a handler-posted broadcast: ConnectionSucceeded after 5 s or ConnectionFailed
     * after 2 s.
     */
    private void EnableNetwork(Activity activity, final int id, final String strSSId)
    {
        m_bWaitingConnection = false;

        ShowProgressDialog(R.string.wifi_selector_connection_running);
        // Decided before the thread starts. Only a network that SetWiFiConfigurationAndConnect
        // just added is removed on failure.
        final boolean bRemoveOnFailure = (id == m_nAddedNetworkId);

        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                // The second argument asks the system to disable the other configured networks
                // while it tries this one. A refusal goes straight to ConnectionFailed without
                // polling.
                if (m_WifiManager.enableNetwork(id, true))
                {
                    boolean bconnected = false;

                    long start = System.currentTimeMillis();
                    int count = 0;
                    // The loop sleeps 200 ms per pass and checks the supplicant on every fifth
                    // pass, about once a second, for up to 10 s. The `continue` jumps to the loop
                    // condition, which ends the loop because bconnected is now true.
                    do
                    {
                        try
                        {
                            Thread.sleep(200);
                        }
                        catch (Exception e)
                        {
                            Logger.e(TAG, "sleep() Error: " + e.getMessage());
                        }

                        count++;
                        if (count >= 5)
                        {
                            WifiInfo wifiInfo = m_WifiManager.getConnectionInfo();
                            if (wifiInfo != null)
                            {
                                SupplicantState supState = wifiInfo.getSupplicantState();
                                if (supState == SupplicantState.COMPLETED)
                                {
                                    bconnected = true;
                                    count = 0;
                                    Logger.i(TAG, "Authentication completed on " + strSSId);
                                    continue;
                                }
                                Logger.e(TAG, "Authentication failed on " + strSSId);
                            }
                            count = 0;
                        }
                    } while ((System.currentTimeMillis() - start < 10000) && !bconnected);

                    if (bconnected)
                    {
                        // The 5 s delay gives the connection time to settle. The broadcast then
                        // reaches ConnectionResult(true), which waits another 5 s before starting
                        // activation.
                        mHandler.postDelayed(ConnectionSucceeded, 5000);
                    }
                    else
                    {
                        // After 10 s without COMPLETED, a freshly added configuration is deleted,
                        // so the next tap asks for the password again instead of reusing a wrong
                        // one.
                        if (bRemoveOnFailure)
                        {
                            m_WifiManager.removeNetwork(id);
                        }
                        Logger.e(TAG, "Invalid password for " + strSSId);
                        mHandler.postDelayed(ConnectionFailed, 2000);
                    }
                }
                else
                {
                    Logger.e(TAG, "An error occured when connecting to " + strSSId);
                    mHandler.post(ConnectionFailed);
                }
            }
        });
        t.start();
    }

    /*
     * Returns true if the SSID is available in the scan results and
     * is either an open network or already configured with a preshared key
     */
    private boolean ReadyToconnect(String strSsid)
    {
        // True only when the SSID is in the current scan results and is either open or matches a
        // saved configuration whose preSharedKey is non-empty. For example, a PSK network saved
        // without a key gives false, and the caller then asks for a password.
        boolean result = false;

        // This list is just what was seen - it hasn't been associated at any point.
        List <ScanResult> networkList = m_WifiManager.getScanResults();
        // The outer loop stops at the first matching scan entry that gives true. Later entries
        // with the same SSID are checked only while the result is still false.
        for (ScanResult scanResult : networkList)
        {
            if (scanResult.SSID.equalsIgnoreCase(strSsid))
            {
                if (!getScanResultSecurity(scanResult).equalsIgnoreCase(OPEN))
                {
                    // We look for an existing configuration matching with the selected SSID
                    boolean bNeedPwd = true; // Default behavior
                    List <WifiConfiguration> storedConfigs = m_WifiManager.getConfiguredNetworks();
                    if (storedConfigs != null)
                    {
                        for (WifiConfiguration conf : storedConfigs)
                        {
                            if (!TextUtils.isEmpty(conf.SSID))
                            {
                                String ssid = conf.SSID.replace("\"", "");
                                if (!TextUtils.isEmpty(ssid))
                                {
                                    if (strSsid.equalsIgnoreCase(ssid))
                                    {
                                        // A matching configuration has been found.
                                        // If there is a preshared key, the selected SSID is
                                        // considered as ready to be connected
                                        if (!TextUtils.isEmpty(conf.preSharedKey))
                                        {
                                            bNeedPwd = false;
                                        }
                                        // Only the first saved configuration with this SSID is
                                        // considered, whether it has a key or not.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (!bNeedPwd)
                    {
                        result = true;
                    }
                }
                else
                {
                    result = true;
                }
            }

            if (result)
            {
                break;
            }
        }

        return result;
    }

    /*
    * Make the network configuration, asking for a password when the network is secured
    */
    private void MakeConf(String strSsid)
    {
        // If the SSID no longer appears in the latest scan results, nothing happens and no dialog
        // or progress is shown.
        List <ScanResult> networkList = m_WifiManager.getScanResults();
        for (ScanResult scanResult : networkList)
        {
            if (scanResult.SSID.equalsIgnoreCase(strSsid))
            {
                String strSecurity = getScanResultSecurity(scanResult);
                if (!strSecurity.equalsIgnoreCase(OPEN))
                {
                    // Password required
                    RequestPassword(m_Activity, strSsid, strSecurity);
                }
                else
                {
                    SetWiFiConfigurationAndConnect(m_Activity, strSsid, strSecurity, "");
                }
                // Only the first access point with this SSID is used.
                break;
            }
        }
    }

    /**
     * Accepts only 0-9, A-F and a-f, checked from the last character back. An empty string passes
     * because the loop never runs.
     */
    private boolean isHex(String key)
    {
        for (int i = key.length() - 1; i >= 0; i--)
        {
            final char c = key.charAt(i);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'F' || c >= 'a' && c <= 'f'))
            {
                return false;
            }
        }

        return true;
    }

    /* Return true if the input key string is a hex string of WEP40,
    * WEP104, or WEP232 type. */
    private boolean isHexWepKey(String wepKey)
    {
        // 10, 26 or 58 hex digits give 40, 104 or 232 key bits at 4 bits per digit. For example,
        // "0123456789" passes and is stored unquoted below, while a 5-character ASCII key fails
        // and is quoted.
        final int len = wepKey.length();

        // WEP-40, WEP-104, and some vendors using 256-bit WEP (WEP-232?)
        if (len != 10 && len != 26 && len != 58)
        {
            return false;
        }

        return isHex(wepKey);
    }

    private void SetWiFiConfigurationAndConnect(Context context, String ssid, String strSecurity, String strPwd)
    {
        // An empty or null SSID is ignored, so no configuration is added and no progress dialog
        // appears.
        if (ssid == null || ssid.length() <= 0)
        {
            return;
        }

        WifiConfiguration config = new WifiConfiguration();

        // The SSID is wrapped in double quotes, the form WifiConfiguration uses for a plain-text
        // network name.
        config.SSID = "\"" + ssid + "\"";
        // Key management is cleared first, so each branch sets exactly the schemes it needs.
        config.allowedKeyManagement.clear();

        if (strSecurity.equalsIgnoreCase(OPEN))
        {
            // Open network
            //
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        else if (strSecurity.equalsIgnoreCase(WEP))
        {
            if (isHexWepKey(strPwd))
            {
                config.wepKeys[0] = strPwd;
            }
            else
            {
                // A key that is not hex of a WEP length is passed as an ASCII passphrase, which
                // needs the surrounding quotes.
                config.wepKeys[0] = "\"" + strPwd + "\"";
            }

            config.wepTxKeyIndex = 0;

            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

            config.allowedAuthAlgorithms.clear();

            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        }
        else if (strSecurity.equalsIgnoreCase(PSK))
        {
            // WPA WPA2 personal

            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

            // The passphrase is quoted so that it is read as ASCII text, not as a raw hex key.
            config.preSharedKey = "\"".concat(strPwd).concat("\"");
        }
        else
        {
            // WPA EAP
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

            // The EAP branch configures no identity or EAP method; it only stores a quoted
            // password when the user typed one.
            if (!TextUtils.isEmpty(strPwd))
            {
                // Password field can be filled in the case of EAP mode
                config.preSharedKey = "\"".concat(strPwd).concat("\"");
            }
        }

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null)
        {
            // addNetwork returns -1 when the system rejects the configuration. The method then
            // ends without a progress dialog or a failure broadcast.
            int netId = wifiManager.addNetwork(config);
            if (netId != -1)
            {
                // We can now connect to this SSID
                m_nAddedNetworkId = netId;
                // The new id is recorded before enabling, so EnableNetwork knows it may remove
                // this network if the connection fails.
                EnableNetwork(m_Activity, netId, ssid);
            }
        }
    }

    /**
     * Changes the opacity of the wizard layout when it is present in the Activity; otherwise it
     * does nothing.
     */
    private void SetAlpha(float fAlpha)
    {
        if (m_Activity != null)
        {
            final View CurrentWizardPageView = m_Activity.findViewById(R.id.LayoutActivationWizard);
            if (CurrentWizardPageView != null)
            {
                CurrentWizardPageView.setAlpha(fAlpha);
            }
        }
    }

    /**
     * Only one password dialog exists at a time. The field is set back to null on cancel and after
     * the connect click, and that is what allows the next request.
     */
    @SuppressLint("InflateParams")
    private void RequestPassword(final Context context, final String ssid, final String strSecurity)
    {
        if (m_PasswordDialog != null)
        {
            return;
        }

        LayoutInflater inflater = m_Activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.ui_dialog_wifipassword, (ViewGroup) m_Activity.findViewById(R.id.dialog_layout_root));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        builder.setTitle(ssid);
        builder.setCancelable(false);

        TextView tv = (TextView) layout.findViewById(R.id.textView1);
        FontHelper.setTextviewFont(tv, m_FontRobotoRegular);

        final EditText editpassword = (EditText) layout.findViewById(R.id.editTextPassword);
        if (editpassword != null)
        {
            FontHelper.setEditTextFont(editpassword, m_FontRobotoRegular);
            // The text is cleared before the watcher is attached, so the watcher never runs before
            // m_PasswordDialog has been assigned.
            editpassword.setText("");

            editpassword.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Enables the connect button only while the field holds at least one
                    // character, which stops an empty password from being submitted.
                    final TextView tv = m_PasswordDialog.findViewById(android.R.id.button1);
                    if (TextUtils.isEmpty(s))
                    {
                        tv.setEnabled(false);
                    }
                    else
                    {
                        tv.setEnabled(true);
                    }
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                }
            });
        }

        // An empty listener still makes the builder create the positive button. Its real click
        // handler is attached to the Button itself after show().
        builder.setPositiveButton(R.string.wifi_selector_connect, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });

        // Cancelling leaves the selector open, so the user can tap another SSID or the same one
        // again.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                m_PasswordDialog = null;
            }
        });

        LayoutInflater tInflater = m_Activity.getLayoutInflater();
        View customTitle = tInflater.inflate(R.layout.layout_dialog_title, null);
        tv = (TextView) customTitle.findViewById(R.id.textviewTitle);
        if (tv != null)
        {
            FontHelper.setTextviewFont(tv, m_FontRobotoMedium);
            tv.setText(ssid);
        }
        builder.setCustomTitle(customTitle);

        m_PasswordDialog = builder.create();

        m_PasswordDialog.setOnShowListener( new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // Moves focus to the connect button when the dialog appears and gives it a
                // transparent background.
                Button btn = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                if (btn != null)
                {
                    btn.setFocusable(true);
                    btn.setFocusableInTouchMode(true);
                    btn.setBackgroundColor(ActivityUIHelper.getColor(m_Activity, R.color.Transparent));
                    btn.requestFocus();
                }
            }
        });

        // show() has to come before the button lookups below, because AlertDialog buttons do not
        // exist until the dialog has been created.
        m_PasswordDialog.show();

        Button btn = m_PasswordDialog.findViewById(android.R.id.button2);
        if (btn != null)
        {
            FontHelper.setTextviewFont(btn, m_FontRobotoRegular);
        }

        btn = ((AlertDialog) m_PasswordDialog).getButton(DialogInterface.BUTTON_POSITIVE);
        if (btn != null)
        {
            // Starts disabled; the text watcher enables it once a character is typed.
            btn.setEnabled(false);
            FontHelper.setTextviewFont(btn, m_FontRobotoRegular);

            // Replacing the button's own listener means the dialog does not dismiss itself on
            // click. This handler hides the keyboard, dismisses, reads the password and starts the
            // connection itself.
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    InputMethodManager imm = (InputMethodManager) m_Activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                    {
                        Window dialog = m_PasswordDialog.getWindow();
                        if (dialog != null)
                        {
                            final View currentFocus = dialog.getCurrentFocus();
                            if (currentFocus != null)
                            {
                                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                            }
                        }
                    }

                    m_PasswordDialog.dismiss();

                    if (editpassword != null)
                    {
                        String strPwd = editpassword.getText().toString();
                        SetWiFiConfigurationAndConnect(context, ssid, strSecurity, strPwd);
                    }
                    // Cleared only after SetWiFiConfigurationAndConnect returns, so a
                    // RequestPassword call made meanwhile would still see the guard set.
                    m_PasswordDialog = null;
                }
            });
        }

        CheckBox cb = m_PasswordDialog.findViewById(R.id.checkBoxDisplayPassword);
        if (cb != null)
        {
            FontHelper.setCheckBoxFont(cb, m_FontRobotoRegular);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // set the right transformation method
                    if (editpassword != null)
                    {
                        // A null transformation shows the password as plain text; a new
                        // PasswordTransformationMethod masks it again.
                        editpassword.setTransformationMethod(isChecked ? null : new PasswordTransformationMethod());
                    }

                }
            });
        }
    }

    /**
     * Reached only from the receiver. The first true after a reset posts StartActivationProcess 5
     * s later, and later trues are ignored until the flag is cleared. A false hides the progress
     * dialog and shows the invalid-password notice.
     */
    public void ConnectionResult(boolean bConnected)
    {
        if (bConnected)
        {
            if (!m_bWaitingConnection)
            {
                m_bWaitingConnection = true;

                // The connection step is completed, the activation process can be started now
                Logger.d(TAG, "Wait until the connection is established...");
                mHandler.postDelayed(StartActivationProcess, 5000);
            }
            else
            {
                Logger.e(TAG, "Ignored, connection already established");
            }
        }
        else
        {
            // Invalid password
            m_bWaitingConnection = false;
            HideProgressDialog();
            ShowCtnDialog(R.string.wifi_selector_invalid_password);
        }
    }

    /**
     * Shows a short notice that closes itself after 2 s. A second call while one is open is
     * ignored.
     */
    private void ShowCtnDialog(int nStringResourceId)
    {
        if (m_dialogCtn != null)
        {
            return;
        }

        LayoutInflater inflater = m_Activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.ui_dialog_clipboard, (ViewGroup) m_Activity.findViewById(R.id.dialog_layout_root));

        AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity);
        builder.setView(layout);
        builder.setCancelable(false);

        m_dialogCtn = builder.create();
        m_dialogCtn.show();

        TextView tv = m_dialogCtn.findViewById(R.id.TextViewClipboardInfo);
        if (tv != null)
        {
            tv.setText(m_Activity.getString(nStringResourceId));
            FontHelper.setTextviewFont(tv, m_FontRobotoRegular);
        }

        mHandler.postDelayed(CloseCtnDialog, 2000);
}

    /**
     * Safe to call when no notice is shown. The field is always set to null, so ShowCtnDialog can
     * show the next one.
     */
    private void HideCtnDialog()
    {
        if (m_dialogCtn != null)
        {
            m_dialogCtn.cancel();
        }

        m_dialogCtn = null;
    }

    /**
     * The guard uses the static field, so a waiting dialog opened by any instance blocks a new one
     * until HideProgressDialog runs.
     */
    private void ShowProgressDialog(int nStringResourceId)
    {
        if (s_dialogWaiting != null)
        {
            return;
        }

        LayoutInflater inflater = m_Activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.ui_dialog_progress_waiting, (ViewGroup) m_Activity.findViewById(R.id.dialog_layout_root));

        AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity);
        builder.setView(layout);
        builder.setMessage(m_Activity.getString(nStringResourceId));
        builder.setCancelable(false);

        s_dialogWaiting = builder.create();
        s_dialogWaiting.show();

        TextView tv = s_dialogWaiting.findViewById(android.R.id.message);
        if (tv != null)
        {
            FontHelper.setTextviewFont(tv, m_FontRobotoMedium);
        }
    }

    /**
     * Any exception from cancel is printed, and the static field may then keep its old dialog.
     */
    private void HideProgressDialog()
    {
        try
        {
            if (s_dialogWaiting != null)
            {
                s_dialogWaiting.cancel();
            }

            s_dialogWaiting = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shown instead of the selector when coarse location is missing. It does not request the
     * permission; its positive button sends the user to the system Wi-Fi settings and watches for
     * a connection made there.
     */
    @SuppressLint("InflateParams")
    private void ShowPermissionsNotset()
    {
        if (m_dialogPermissions != null)
        {
            return;
        }

        Logger.i(TAG, "Show Location Permission not set.");

        LayoutInflater inflater = m_Activity.getLayoutInflater();

        AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity);

        builder.setMessage(m_Activity.getString(R.string.settings_wifi_connection_required_message));
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.settings_usage_permission_not_set_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
                m_dialogPermissions = null;

                // The selector is shown here for the first time, with only its progress pane and a
                // waiting title, before the settings screen opens on top.
                final TextView tv = (TextView) m_WiFiSelectorDialog.findViewById(R.id.TextView_WiFi_Progress_Title);
                if (tv != null)
                {
                    tv.setText(R.string.wifi_selector_waiting_for_connection);
                }

                m_WiFiSelectorDialog.show();
                m_Activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));

                if (m_LinearLayoutListView != null)
                {
                    m_LinearLayoutListView.setVisibility(View.GONE);
                }

                if (m_LinearLayoutProgress != null)
                {
                    m_LinearLayoutProgress.setVisibility(View.VISIBLE);
                }

                // WaitForWiFiConnection returns false only when no WifiManager exists. The timeout
                // path is handled later by AutoConnectionFailed.
                if (!WaitForWiFiConnection(m_Activity))
                {
                    CloseDialog();
                    PreferencesUtils.clearActivationPlan(m_Activity);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
                m_dialogPermissions = null;

                // Declining ends the Wi-Fi step and drops the saved plan.
                CloseDialog();
                PreferencesUtils.clearActivationPlan(m_Activity);
            }
        });

        View customTitle = inflater.inflate(R.layout.layout_dialog_title, null);
        TextView tv = customTitle.findViewById(R.id.textviewTitle);
        if (tv != null)
        {
            FontHelper.setTextviewFont(tv, m_FontRobotoMedium);
            tv.setTextColor(ActivityUIHelper.getColor(m_Activity, R.color.AlertDialogTitle));
            tv.setText(m_Activity.getResources().getString(R.string.settings_wifi_connection_required_title));
        }
        builder.setCustomTitle(customTitle);

        m_dialogPermissions = builder.create();
        m_dialogPermissions.show();

        tv = m_dialogPermissions.findViewById(android.R.id.message);
        if (tv != null)
        {
            FontHelper.setTextviewFont(tv, m_FontRobotoRegular);
        }

        tv = m_dialogPermissions.findViewById(android.R.id.button1);
        FontHelper.setTextviewFont(tv, m_FontRobotoRegular);
    }

    /**
     * Returns true as soon as the watcher thread has started, not when Wi-Fi connects. The thread
     * polls like EnableNetwork, but for up to 20 s and only while Wi-Fi is enabled. On COMPLETED
     * it posts ConnectionSucceeded after 5 s; otherwise it posts AutoConnectionFailed after 1 s.
     */
    private boolean WaitForWiFiConnection(final Activity activity)
    {
        boolean bSuccess = false;

        if (m_WifiManager == null)
        {
            Logger.e(TAG, "Error: WifiManager not available");
        }
        else
        {
            Logger.i(TAG, "Waiting WiFi activation...");

            Thread t = new Thread(new Runnable()
            {
                public void run()
                {
                    boolean bconnected = false;
                    long start = System.currentTimeMillis();
                    int count = 0;

                    do
                    {
                        try
                        {
                            Thread.sleep(200);
                        }
                        catch (Exception e)
                        {
                            Logger.e(TAG, "sleep() Error: " + e.getMessage());
                        }

                        count++;
                        // Every fifth 200 ms pass, about once a second, the state is checked,
                        // giving roughly 20 checks before the 20000 ms limit ends the loop.
                        if (count >= 5)
                        {
                            if (m_WifiManager.isWifiEnabled())
                            {
                                WifiInfo wifiInfo = m_WifiManager.getConnectionInfo();
                                if (wifiInfo != null)
                                {
                                    SupplicantState supState = wifiInfo.getSupplicantState();
                                    if (supState == SupplicantState.COMPLETED)
                                    {
                                        bconnected = true;
                                        count = 0;
                                        continue;
                                    }

                                    Logger.i(TAG, "WiFi profile : " + wifiInfo.getSSID() + " , Supplicant state = " + supState.toString());
                                }
                            }

                            count = 0;
                        }

                    } while ((System.currentTimeMillis() - start < 20000) && !bconnected);

                    if (bconnected)
                    {
                        mHandler.postDelayed(ConnectionSucceeded, 5000);
                    }
                    else
                    {
                        // The 20 in the message matches the 20000 ms loop limit above.
                        Logger.e(TAG, "No WiFi connection detected after " + String.valueOf(20L) + " seconds.");
                        mHandler.postDelayed(AutoConnectionFailed, 1000);
                    }
                }
            });
            t.start();

            bSuccess = true;
        }

        return bSuccess;
    }

    /**
     * An inner class, so onReceive can call the outer instance's methods and reach its flags
     * directly.
     */
    public class ServiceBroadCastReceiver extends BroadcastReceiver
    {
        private Activity m_instance = null;

        public ServiceBroadCastReceiver(Activity instance)
        {
            super();

            m_instance = instance;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!TextUtils.isEmpty(action))
            {
                if (action.equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
                {
                    Logger.i(TAG, "Receive SCAN_RESULTS_AVAILABLE_ACTION");
                    GetScanResults();
                }
                else if (action.equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION))
                {
                    Logger.i(TAG, "Receive NETWORK_STATE_CHANGED_ACTION");

                    // A disconnected state triggers another list refresh. A connected state counts
                    // as success, just like the custom success broadcast, and m_bWaitingConnection
                    // keeps the two from starting activation twice.
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (!networkInfo.isConnected())
                    {
                        GetScanResults();
                    }
                    else
                    {
                        ConnectionResult(true);
                    }
                }
                else if (action.equalsIgnoreCase(INTENT_EVENT_WIFI_CONNECTION_SUCCEEDED))
                {
                    ConnectionResult(true);
                }
                else if (action.equalsIgnoreCase(INTENT_EVENT_WIFI_CONNECTION_FAILED))
                {
                    ConnectionResult(false);
                }
            }
        }
    }

    /**
     * getView inflates its own row layout, so the layout id passed to the constructor is only
     * handed to the superclass. Recycled rows are reused and only get new text and font.
     */
    private class MyListViewAdapter extends ArrayAdapter<String>
    {
        private MyListViewAdapter(Context context, int textViewResourceId, List<String> objects)
        {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (vi != null)
                {
                    v = vi.inflate(R.layout.ui_details_wifi_row, parent, false);
                }
            }

            if (v != null)
            {
                TextView tv = (TextView) v.findViewById(R.id.TextView_WiFi_SSID);
                tv.setText(getItem(position));
                FontHelper.setTextviewFont(tv, m_FontRobotoRegular);
            }

            return v;
        }
    }

    /**
     * Posted by the worker threads. The broadcast comes back to this instance's receiver and
     * becomes ConnectionResult(true).
     */
    private final Runnable ConnectionSucceeded = new Runnable()
    {
        public void run()
        {
            try
            {
                Intent intent = new Intent(INTENT_EVENT_WIFI_CONNECTION_SUCCEEDED);
                m_Activity.sendBroadcast(intent);
            }
            catch (Exception e)
            {
                Logger.e(TAG, "ConnectionSucceeded error: " + e.getMessage());
            }
        }
    };

    /**
     * Posted by ShowCtnDialog to close its notice after 2 s.
     */
    private final Runnable CloseCtnDialog = new Runnable()
    {
        public void run()
        {
            HideCtnDialog();
        }
    };

    /**
     * The broadcast comes back to the receiver as ConnectionResult(false), which shows the
     * invalid-password notice.
     */
    private final Runnable ConnectionFailed = new Runnable()
    {
        public void run()
        {
            try
            {
                Intent intent = new Intent(INTENT_EVENT_WIFI_CONNECTION_FAILED);
                m_Activity.sendBroadcast(intent);
            }
            catch (Exception e)
            {
                Logger.e(TAG, "ConnectionFailed error: " + e.getMessage());
            }
        }
    };

    /**
     * Runs when no connection appears within 20 s of opening Wi-Fi settings. It tells the wizard
     * activation is still required, clears the plan, hides both panes and shows an alert whose OK
     * button closes everything through CloseDialog.
     */
    private final Runnable AutoConnectionFailed = new Runnable()
    {
        public void run()
        {
            // Notify the wizard that the activation is still required
            Intent intentNotifyWizard = new Intent(m_Activity, ActivationStateReceiver.class);
            intentNotifyWizard.setAction("com.selsavan.ACTION_ACTIVATION_REQUIRED");
            m_Activity.sendBroadcast(intentNotifyWizard);
            PreferencesUtils.clearActivationPlan(m_Activity);

            if (m_LinearLayoutListView != null)
            {
                m_LinearLayoutListView.setVisibility(View.GONE);
            }

            if (m_LinearLayoutProgress != null)
            {
                m_LinearLayoutProgress.setVisibility(View.GONE);
            }

            PreferencesUtils.ClearCurrentDialog(m_Activity);

            LayoutInflater inflater = m_Activity.getLayoutInflater();

            AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity);

            builder.setMessage(m_Activity.getResources().getString(R.string.settings_wifi_select_ssid_in_wifi_settings_message)).setCancelable(false).setPositiveButton(m_Activity.getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            CloseDialog();
                        }
                    });

            View customTitle = inflater.inflate(R.layout.layout_dialog_title, null);
            TextView tv = customTitle.findViewById(R.id.textviewTitle);
            if (tv != null)
            {
                FontHelper.setTextviewFont(tv, m_FontRobotoMedium);
                tv.setTextColor(ActivityUIHelper.getColor(m_Activity, R.color.AlertDialogTitle));
                tv.setText(m_Activity.getResources().getString(R.string.settings_wifi_connection_required_title));
            }
            builder.setCustomTitle(customTitle);

            AlertDialog alert = builder.create();
            alert.show();

            Logger.i(TAG, "Display message : " + m_Activity.getResources().getString(R.string.settings_wifi_select_ssid_in_wifi_settings_message));
        }
    };

    /**
     * Posted 5 s after the first successful ConnectionResult. It closes the selector, which
     * unregisters the receiver, before broadcasting, so no further Wi-Fi events reach this
     * instance.
     */
    private final Runnable StartActivationProcess = new Runnable()
    {
        public void run()
        {
            // The work is switched to the Activity's UI thread, because it cancels dialogs and
            // sends broadcasts that the wizard acts on.
            m_Activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        HideProgressDialog();
                        CloseDialog();

                        // A cancel tapped during the 5 s wait turns this into the same "activation
                        // required" report that the cancel button sends.
                        if (!m_bAbortScanning)
                        {
                            // Asks WifiManager to persist the configured networks, including one
                            // just added, before activation begins.
                            m_WifiManager.saveConfiguration();

                            Logger.i(TAG, "Starts activation process");

                            // Store the selected plan
                            PreferencesUtils.setActivationPlan(m_Activity, m_Plan);

                            // A broadcast intent is sent to start the activation
                            Intent intentNotifyWizard = new Intent(m_Activity, ActivationStateReceiver.class);
                            intentNotifyWizard.setAction("com.selsavan.ACTIVATION_NOW_STARTED");
                            // The plan travels both in preferences and as the "plan" extra, so
                            // ActivationStateReceiver can read it from either.
                            intentNotifyWizard.putExtra("plan", m_Plan);

                            m_Activity.sendBroadcast(intentNotifyWizard);
                        }
                        else
                        {
                            // Notify the wizard that the activation is still required
                            Intent intentNotifyWizard = new Intent(m_Activity, ActivationStateReceiver.class);
                            intentNotifyWizard.setAction("com.selsavan.ACTION_ACTIVATION_REQUIRED");
                            m_Activity.sendBroadcast(intentNotifyWizard);
                            PreferencesUtils.clearActivationPlan(m_Activity);
                        }
                    }
                    catch (Exception e)
                    {
                        Logger.e(TAG, "StartActivationProcess error: " + e.getMessage());
                    }
                }
            });
        }
    };
}
