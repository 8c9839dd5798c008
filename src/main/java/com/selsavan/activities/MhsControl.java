/*
 * Runs the mobile hotspot settings panel inside a host activity. It binds the on/off and broadcast
 * switches, the timeout and security spinners and the SSID and password fields from a supplied
 * layout, fills them from stored preferences and hotspot helpers, and writes user edits back.
 * Turning the main switch on runs a chain of checks (write-settings permission, connectivity,
 * airplane mode, a reminder dialog) before it asks the hotspot service for an entitlement check
 * followed by enabling the hotspot. Results return asynchronously, as broadcasts handled by the
 * inner receiver or as messages a worker thread posts to a weakly referenced handler. Failures
 * pass between steps as a stored "last error at startup" code that RefreshUI reads, clears and
 * shows. InitControls must run before use and Release when done, because they register and
 * unregister the receiver.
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
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.control.CustomAlertDialog;
import com.selsavan.control.CustomLayout;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.utils.NetworkUtils;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsageMeter;
import com.selsavan.mobilehotspot.ClientHotSpot;
import com.selsavan.mobilehotspot.ClientsHotSpotManager;
import com.selsavan.mobilehotspot.MobileHotspotHelper;
import com.selsavan.mobilehotspot.MobileHotspotService;
import com.selsavan.utils.APNHelper;
import com.selsavan.utils.AccessPointHelper;
import com.selsavan.utils.ActivationUtils;
import com.selsavan.utils.FontHelper;
import com.selsavan.utils.PermissionUtils;
import com.selsavan.utils.PreferencesUtils;
import com.selsavan.widget.WidgetUpdator;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the activity and its root view for its whole life. Widget fields stay null until
 * InitControls looks them up, so most methods null-check them before use.
 */
public class MhsControl {

    private static final String TAG = "MhsControl";

    /**
     * Result codes that the worker in MobileHotspotDatasConnectionActivation sends as msg.what;
     * MHSDatasConnectionHandler dispatches on them.
     */
    public static final int MHS_DATAS_CONNECTION_COMPLETED = 1;
    public static final int MHS_DATAS_CONNECTION_FAILED = 2;

    private Activity m_Activity = null;
    private View m_View = null;

    private Typeface m_FontRobotoRegular;
    private Typeface m_FontRobotoMedium;

    private AccessibilityManager m_accessibilityManager;

    private SwitchCompat m_switch_OnOff = null;
    private Spinner m_spinnerTimeout = null;
    private Spinner m_spinnerSecurity = null;
    private AlertDialog m_alertSettingsMHS = null;
    private EditText m_editTextMobileHotspot_Ssid = null;
    private EditText m_editTextMobileHotspot_Password = null;
    private ImageView m_imageViewShowPassword = null;

    /**
     * Dirty flag set by the text watchers and the show-password toggle. SaveMobileHotSpotConfig
     * writes only while it is true and then clears it, so a save without edits does nothing.
     */
    private boolean m_bMhsConfigUpdated = false;

    /**
     * Kept so UpdateMhsDatas can remove the previous watcher before it calls setText; otherwise
     * the programmatic text would mark the config dirty and a new watcher would stack on each
     * refresh.
     */
    private TextWatcher m_ssidTextWatcher = null;
    private TextWatcher m_passwordTextWatcher = null;

    /**
     * Data-connection progress dialog; it is replaced or dismissed by
     * HideProgressDatasConnectionDialog, the worker thread and the "command" broadcast.
     */
    private Dialog m_progressDatasConnection = null;
    /**
     * Eligibility progress dialog, created by ShowEligibilityProgressDialog and retitled by
     * updateEligibilityDialog.
     */
    private Dialog m_progressCheckEligibility = null;
    /**
     * Decoded once in InitControls; UpdateColors swaps the spinner arrows between these two
     * bitmaps depending on whether the hotspot runs.
     */
    private Bitmap m_Bmp_Arrow_Down = null;
    private Bitmap m_Bmp_Arrow_Down_disabled = null;

    private SwitchCompat m_switch_Broadcast = null;

    /**
     * Bound to the looper of the thread that builds MhsControl; it is used only to post
     * ForceUpdateColors.
     */
    private Handler m_Handler = new Handler();

    /**
     * Non-null while the disclaimer is open; ShowDisclaimerDialog returns early while it is set,
     * so only one disclaimer shows at a time.
     */
    private Dialog m_dialogDisclaimer = null;

    // Mobile hotspot service <---> MhsControl communication
    private ServiceBroadCastReceiver m_broadcastreceiver = null;

    /**
     * Applied through InputFilter.LengthFilter in UpdateMhsDatas: at most 32 characters of SSID
     * and 63 of password.
     */
    private static final int MAX_SSID_LENGTH = 32;
    private static final int MAX_PASSWORD_LENGTH = 63;

    /**
     * -1 means the adapters keep the layout's own text size. The field belongs to MhsControl, so
     * MySpinnerAdapter.SetTextSize on either adapter changes both spinners.
     */
    private int m_Textsize = -1;

    /**
     * Codes stored in preferences for the dialog on screen, so InitControls can reopen it when the
     * panel is rebuilt. Any other stored value is cleared there.
     */
    private static int DISCLAIMER_SUB_DIALOG = 1;
    private static int DONTREMINDME_SUB_DIALOG = 2;
    private static int NO_SUB_DIALOG = 0;

    /**
     * Non-null while an error dialog exists. ErrorDialog returns early while it is set, and each
     * button handler resets it to null.
     */
    private Dialog m_dialogError = null;

    /**
     * Created on the constructing thread, so handleMessage runs on that thread's looper even when
     * the worker thread sends the message.
     */
    private final MHSDatasConnectionHandler mOperationsHandler = new MHSDatasConnectionHandler(this);

    /**
     * Holds MhsControl only through a WeakReference, so a queued message does not keep the panel
     * alive; if the panel has been collected, the message is dropped.
     */
    private static class MHSDatasConnectionHandler extends Handler {
        private final WeakReference<MhsControl> myClassWeakReference;

        MHSDatasConnectionHandler(MhsControl classInstance) {
            myClassWeakReference = new WeakReference<>(classInstance);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            MhsControl myClass = myClassWeakReference.get();
            if (myClass != null) {
                switch (msg.what) {
                    case MHS_DATAS_CONNECTION_COMPLETED:
                        // Success resumes the switch-on flow at the reminder-dialog step, the same
                        // point reached when connectivity already existed.
                        myClass.CheckForRemindMeDialog(myClass.m_Activity);
                        break;
                    case MHS_DATAS_CONNECTION_FAILED: {
                        Logger.i(TAG, "Mobile hotspot activation failed.");

                        // The Wi-Fi flag is read and cleared before Wi-Fi is re-enabled, so a
                        // failed activation restores Wi-Fi once and a later ErrorDialog will not
                        // do it again.
                        boolean isWifiReEnabled = PreferencesUtils.getTurnOnWiFiAfterMHSFlag(myClass.m_Activity);
                        PreferencesUtils.setTurnOnWiFiAfterMHSFlag(myClass.m_Activity, false);
                        if (isWifiReEnabled) {
                            com.selsavan.utils.NetworkUtils.EnableWifi(myClass.m_Activity);
                        }
                        // Shows the activation-failed dialog, whose close button refreshes the
                        // activity.
                        myClass.ShowMobileHotstopActivationFailed(myClass.m_Activity);
                    }
                    break;
                    default:
                        Logger.d(TAG, "MHSDatasConnectionHandler() action ignored: " + msg.what);
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }

    public MhsControl(@NonNull Activity activity, @NonNull View viewMainLayout) {
        m_Activity = activity;
        m_View = viewMainLayout;

        // Only SelectTitle uses this, to skip accessibility events when no accessibility service
        // is on.
        m_accessibilityManager = (AccessibilityManager) m_Activity.getSystemService(Context.ACCESSIBILITY_SERVICE);

        // A new instance has both fonts null, so both are loaded here; the spinner adapters and
        // dialogs read them later.
        if (m_FontRobotoRegular == null) {
            m_FontRobotoRegular = FontHelper.getFontRobotoRegular(m_Activity);
        }
        if (m_FontRobotoMedium == null) {
            m_FontRobotoMedium = FontHelper.getFontRobotoMedium(m_Activity);
        }
    }

    /**
     * With no view nothing is bound and no receiver is registered; Release's null check on the
     * receiver covers that case.
     */
    public void InitControls() {
        if (m_View == null) {
            return;
        }
        // Mobile hotspot service <---> MhsControl communication
        m_broadcastreceiver = new ServiceBroadCastReceiver(m_Activity);
        // Six actions; ServiceBroadCastReceiver.onReceive maps each one to a case in its switch.
        IntentFilter m_intentfilter = new IntentFilter("com.selsavan.mobilehotspot.Entitlement.Result");
        m_intentfilter.addAction("com.selsavan.mobilehotspot.hide.Eligibility");
        m_intentfilter.addAction("com.selsavan.mobilehotspot.update.Eligibility");
        m_intentfilter.addAction("com.selsavan.mobilehotspot.refreshdetail");
        m_intentfilter.addAction("com.selsavan.mobilehotspot.refresh_devices_list");
        m_intentfilter.addAction("com.selsavan.mobilehotspot.command");
        // From API 33 (TIRAMISU) the receiver is registered as not exported, so only broadcasts
        // from this app reach it. Older versions limit senders to holders of
        // ActivityBase.RECEIVER_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            m_Activity.registerReceiver(m_broadcastreceiver, m_intentfilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            m_Activity.registerReceiver(m_broadcastreceiver, m_intentfilter, ActivityBase.RECEIVER_PERMISSION, null);
        }

        m_switch_OnOff = m_View.findViewById(R.id.switch_mhs);
        // Tints thumb and track with separate colors for checked and unchecked states.
        setSwitchColor(m_switch_OnOff);

        m_Bmp_Arrow_Down = BitmapFactory.decodeResource(m_Activity.getResources(), R.drawable.arrow_down);
        m_Bmp_Arrow_Down_disabled = BitmapFactory.decodeResource(m_Activity.getResources(), R.drawable.arrow_down_disabled);

        m_spinnerTimeout = m_View.findViewById(R.id.spinnerTimeout);
        if (m_spinnerTimeout != null) {
            // Timeout options come from a string array. Positions 0 to 3 map to stored timeout
            // values in UpdateMhsDatas, so the array order must match that mapping.
            MySpinnerAdapter m_Adapter = new MySpinnerAdapter(m_Activity, R.layout.spinner_dropdown_item, Arrays.asList(m_Activity.getResources().getStringArray(R.array.mhs_time_out_options)));
            m_spinnerTimeout.setAdapter(m_Adapter);
        }

        m_editTextMobileHotspot_Ssid = m_View.findViewById(R.id.editTextMobileHotspot_Ssid);
        m_editTextMobileHotspot_Password = m_View.findViewById(R.id.editTextMobileHotspot_Password);
        m_imageViewShowPassword = m_View.findViewById(R.id.imageViewShowPassword);

        m_spinnerSecurity = m_View.findViewById(R.id.spinnerSecurity);
        if (m_spinnerSecurity != null) {
            // Security options: position 0 is stored as open, any later position as secured.
            MySpinnerAdapter m_Adapter = new MySpinnerAdapter(m_Activity, R.layout.spinner_dropdown_item, Arrays.asList(m_Activity.getResources().getStringArray(R.array.mhs_wifi_security_options)));
            m_spinnerSecurity.setAdapter(m_Adapter);
        }

        m_switch_Broadcast = m_View.findViewById(R.id.switch_Broadcast);
        if (m_switch_Broadcast != null) {
            // Set once here. Every check change of the broadcast switch, including programmatic
            // ones, writes the preference at once.
            m_switch_Broadcast.setOnCheckedChangeListener(mSwitchBroadcastListener);
        }

        // Must follow all the lookups above, because RefreshUI and the settings refresh it
        // triggers read these widget fields.
        RefreshUI();

        // Reopens the reminder or disclaimer dialog that was showing when the panel was last torn
        // down.
        int currentDialog = PreferencesUtils.GetCurrentMhsSubDialog(m_Activity);
        if (currentDialog != NO_SUB_DIALOG) {
            if (currentDialog == DISCLAIMER_SUB_DIALOG) {
                ShowDisclaimerDialog();
            } else if (currentDialog == DONTREMINDME_SUB_DIALOG) {
                ShowDontRemindMeDialog(m_Activity);
            } else {
                PreferencesUtils.ClearCurrentMhsSubDialog(m_Activity);
            }
        }
    }

    /**
     * Does nothing without a view or with accessibility off. Otherwise it posts, through the
     * view's own queue and one second later, the selected and focused events that make
     * accessibility services announce the title.
     */
    public void SelectTitle(final TextView tv) {
        if ((tv != null) && m_accessibilityManager.isEnabled()) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    tv.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
                    tv.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            };
            tv.postDelayed(runnable, TimeUnit.SECONDS.toMillis(1));
        }
    }

    /**
     * Order matters: pending edits are saved while the fields still exist, dialogs are closed,
     * then the receiver is unregistered. Nulling the field makes a second call skip
     * unregisterReceiver.
     */
    public void Release() {
        SaveMobileHotSpotConfig();

        HideEligibilityDialog();

        HideProgressDatasConnectionDialog();

        // Mobile hotspot service <---> MhsControl communication
        if (m_broadcastreceiver != null) {
            m_Activity.unregisterReceiver(m_broadcastreceiver);
        }
        m_broadcastreceiver = null;
    }

    /**
     * Swaps the error group for the scroll view, wires the disclaimer button, refreshes fields,
     * switch, device slots and colors, and attaches mSwitchListener only when the stored config
     * passes CheckConfig.
     */
    private void ShowMobileHotspotSettings(@NonNull Context _Context) {
        if (m_View == null) {
            return;
        }

        View m_Group_MessageError = m_View.findViewById(R.id.RelativeLayout_alert_message);
        if (m_Group_MessageError != null) {
            m_Group_MessageError.setVisibility(View.GONE);
        }

        ScrollView m_ScrollView = m_View.findViewById(R.id.ScrollView);
        if (m_ScrollView != null) {
            m_ScrollView.setVisibility(View.VISIBLE);
        }

        Button mButtonDataUsageDisclaimer = m_View.findViewById(R.id.ButtonDataUsageDisclaimer);
        if (mButtonDataUsageDisclaimer != null) {
            mButtonDataUsageDisclaimer.setOnClickListener(mMhsDataUsageDisclaimerListener);
        }

        final boolean _MobileHotSpotConfigOK = MobileHotspotHelper.CheckConfig(_Context, false);

        final boolean _isMobileHotSpotRunning = IsMobileHotSpotRunning();

        // Fields are locked when the config is invalid or the hotspot is running (or starting).
        // For example, a valid config with the hotspot on gives _Disabled = true.
        UpdateMhsDatas(!_MobileHotSpotConfigOK || _isMobileHotSpotRunning);

        // UpdateSwitch detaches the listener before setChecked, so syncing the switch to the real
        // state does not start or stop the hotspot.
        UpdateSwitch(_isMobileHotSpotRunning);

        RefreshDevices(_isMobileHotSpotRunning);

        DelayedUpdateColors();

        // The listener is reattached only for a valid config; otherwise the switch has no handler
        // and SettingsNotAvailable disables the controls.
        if (_MobileHotSpotConfigOK) {
            if (m_switch_OnOff != null) {
                m_switch_OnOff.setOnCheckedChangeListener(mSwitchListener);
            }
        } else {
            SettingsNotAvailable(_Context);
        }
    }

    /**
     * Loads the stored values for configuration index 1 into every field. It then either attaches
     * edit listeners (_Disabled false) or removes the spinner listeners and disables the widgets.
     */
    private void UpdateMhsDatas(boolean _Disabled) {
        int attDarkGray = ActivityUIHelper.getColor(m_Activity, R.color.attDarkGray);
        int attLightGray = ActivityUIHelper.getColor(m_Activity, R.color.attLightGray);

        int _InactivityValue = PreferencesUtils.getInactivityTimeout(m_Activity);
        String _CurrentSsid = MobileHotspotHelper.getCurrentSSID(m_Activity, 1);
        String _CurrentPassword = MobileHotspotHelper.getCurrentPassword(m_Activity, 1);
        boolean _CurrentSecured = MobileHotspotHelper.IsCurrentSecurity(m_Activity, 1);
        boolean _CurrentPasswordHidden = MobileHotspotHelper.IsCurrentPasswordHidden(m_Activity, 1);
        boolean _CurrentBroadcast = MobileHotspotHelper.IsCurrentBroadcast(m_Activity, 1);

        if (m_spinnerTimeout != null) {
            // Stored timeout to spinner position: 0 goes to 3, 1 to 0, 2 to 1, 3 to 2. A stored 2
            // selects position 1, while an unknown value such as 7 is logged and selects position
            // 0.
            int index = 3; // Default is set to NEVER
            switch (_InactivityValue) {
                case 0: {
                    index = 3;
                }
                break;
                case 1: {
                    index = 0;
                }
                break;
                case 2: {
                    index = 1;
                }
                break;
                case 3: {
                    index = 2;
                }
                break;
                default: {
                    Logger.d(TAG, "UpdateMhsDatas() inactivityValue ignored: " + _InactivityValue);
                    index = 0;
                }
            }
            m_spinnerTimeout.setSelection(index);
            m_spinnerTimeout.setEnabled(!_Disabled);

            if (!_Disabled) {
                m_spinnerTimeout.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Reverse of the mapping above. Choosing position 2 stores 3, and choosing
                        // position 3 stores 0, which is the disabled timeout.
                        switch (position) {
                            case 0: // 5minutes selected
                                PreferencesUtils.SetInactivityTimeout(m_Activity, 1);
                                Logger.d(TAG, "User has selected 5 minutes for inactivity time out");
                                break;
                            case 1: // 10minutes selected
                                PreferencesUtils.SetInactivityTimeout(m_Activity, 2);
                                Logger.d(TAG, "User has selected 10 minutes for inactivity time out");
                                break;
                            case 2: // 30minutes selected
                                PreferencesUtils.SetInactivityTimeout(m_Activity, 3);
                                Logger.d(TAG, "User has selected 30 minutes for inactivity time out");
                                break;
                            case 3: // Disabled
                                PreferencesUtils.SetInactivityTimeout(m_Activity, 0);
                                Logger.d(TAG, "User has disabled inactivity time out");
                                break;
                            default:
                                Logger.d(TAG, "UpdateMhsDatas() position ignored: " + position);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Unused
                    }
                });
            } else {
                // When locked, the listener is removed so that selection changes are not written
                // back.
                m_spinnerTimeout.setOnItemSelectedListener(null);
            }
        }

        if (m_editTextMobileHotspot_Ssid != null) {
            // Grayed text signals the locked state, since the SSID field's colors are set by hand.
            m_editTextMobileHotspot_Ssid.setTextColor(_Disabled ? attLightGray : attDarkGray);
            // The field starts unable to take focus from touch; the touch listener below enables
            // it and requests focus, so the field gets focus only after a real touch.
            m_editTextMobileHotspot_Ssid.setFocusableInTouchMode(false);
            // The character filter runs first and the length cap second, so a pasted "my!net"
            // becomes "mynet" before the 32-character cap is applied.
            m_editTextMobileHotspot_Ssid.setFilters(new InputFilter[]{malphaNumericFilter, new InputFilter.LengthFilter(MAX_SSID_LENGTH)});
            m_editTextMobileHotspot_Ssid.setContentDescription(_CurrentSsid);
            // Detaching the previous watcher before setText keeps the loaded value from counting
            // as a user edit.
            if (m_ssidTextWatcher != null) {
                m_editTextMobileHotspot_Ssid.removeTextChangedListener(m_ssidTextWatcher);
            }
            m_editTextMobileHotspot_Ssid.setText(_CurrentSsid);

            if (!_Disabled) {
                // Puts the cursor at the start of the loaded SSID.
                if (m_editTextMobileHotspot_Ssid.getText().toString().length() > 0) {
                    m_editTextMobileHotspot_Ssid.setSelection(0, 0);
                }
                // Leaving the field saves at once. This only writes if a watcher has set
                // m_bMhsConfigUpdated since the last save.
                m_editTextMobileHotspot_Ssid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            SaveMobileHotSpotConfig();
                        }
                    }
                });
                // Add listener to update MHS config
                m_ssidTextWatcher = new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Each keystroke marks the config dirty, keeps the spoken description in
                        // step with the text, and re-runs the rules that enable the main switch.
                        m_bMhsConfigUpdated = true;
                        m_editTextMobileHotspot_Ssid.setContentDescription(s);
                        CheckSsidAndPasswordValidity();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // unused
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // unused
                    }
                };
                m_editTextMobileHotspot_Ssid.addTextChangedListener(m_ssidTextWatcher);
                m_editTextMobileHotspot_Ssid.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    @SuppressLint("ClickableViewAccessibility")
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        m_editTextMobileHotspot_Ssid.setFocusableInTouchMode(true);
                        m_editTextMobileHotspot_Ssid.requestFocus();
                        // Returning false lets the EditText handle the touch normally after focus
                        // is granted.
                        return false;
                    }
                });
            }
            m_editTextMobileHotspot_Ssid.setEnabled(!_Disabled);
        }

        if (m_editTextMobileHotspot_Password != null) {
            // Unlike the SSID, the password text keeps the dark color whether or not the fields
            // are locked.
            m_editTextMobileHotspot_Password.setTextColor(attDarkGray);
            m_editTextMobileHotspot_Password.setFocusableInTouchMode(false);
            // Same filter chain as the SSID, capped at 63 characters.
            m_editTextMobileHotspot_Password.setFilters(new InputFilter[]{malphaNumericFilter, new InputFilter.LengthFilter(MAX_PASSWORD_LENGTH)});
            // As for the SSID, the old watcher is removed so that loading the stored password does
            // not mark the config dirty.
            if (m_passwordTextWatcher != null) {
                m_editTextMobileHotspot_Password.removeTextChangedListener(m_passwordTextWatcher);
            }
            m_editTextMobileHotspot_Password.setText(_CurrentPassword);

            if (!_Disabled) {
                if (m_editTextMobileHotspot_Password.getText().toString().length() > 0) {
                    m_editTextMobileHotspot_Password.setSelection(0, 0);
                }
                m_editTextMobileHotspot_Password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            SaveMobileHotSpotConfig();
                        }
                    }
                });
                // Add listener to update MHS config
                m_passwordTextWatcher = new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // A password edit marks the config dirty and re-checks the length rules
                        // that gate the switch.
                        m_bMhsConfigUpdated = true;

                        CheckSsidAndPasswordValidity();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // unused
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // unused
                    }
                };
                m_editTextMobileHotspot_Password.addTextChangedListener(m_passwordTextWatcher);
                m_editTextMobileHotspot_Password.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    @SuppressLint("ClickableViewAccessibility")
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        m_editTextMobileHotspot_Password.setFocusableInTouchMode(true);
                        m_editTextMobileHotspot_Password.requestFocus();
                        return false;
                    }
                });
            }
            m_editTextMobileHotspot_Password.setEnabled(!_Disabled);
            // The stored hidden flag picks the masking transformation. The eye icon's tag mirrors
            // it as a Boolean (true means masked).
            if (_CurrentPasswordHidden) {
                m_editTextMobileHotspot_Password.setTransformationMethod(new PasswordTransformationMethod());
                if (m_imageViewShowPassword != null)
                    m_imageViewShowPassword.setTag(true);
            } else {
                m_editTextMobileHotspot_Password.setTransformationMethod(null);
                if (m_imageViewShowPassword != null)
                    m_imageViewShowPassword.setTag(false);
            }
        }

        if (m_imageViewShowPassword != null) {
            // The toggle is wired even when the fields are locked, so masking can change at any
            // time.
            m_imageViewShowPassword.setOnClickListener(mViewPasswordListener);
            m_imageViewShowPassword.setImageResource(R.drawable.icon_show_password);
        }

        if (m_spinnerSecurity != null) {
            // Secured configurations select position 1 and open ones position 0.
            m_spinnerSecurity.setSelection(_CurrentSecured ? 1 : 0);
            m_spinnerSecurity.setEnabled(!_Disabled);

            if (!_Disabled) {
                m_spinnerSecurity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Any position after 0 counts as secure. The value is stored as "1" or "0"
                        // under the field name AccessPointHelper builds for configuration 1 and
                        // key "secure".
                        boolean secure = (position > 0);

                        PreferencesUtils.setGenericPref(m_Activity, AccessPointHelper.getFieldNameFromKeyName(1, "secure", false),
                                secure ? "1" : "0");

                        // Security changes whether a short or empty password is allowed, so the
                        // switch gating is re-evaluated.
                        CheckSsidAndPasswordValidity();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Unused
                    }
                });
            } else {
                m_spinnerSecurity.setOnItemSelectedListener(null);
            }
        }

        if (m_switch_Broadcast != null) {
            // setChecked may fire mSwitchBroadcastListener, but it only stores the value just
            // read, so the preference does not change.
            m_switch_Broadcast.setEnabled(!_Disabled);
            m_switch_Broadcast.setChecked(_CurrentBroadcast);
        }
    }

    /**
     * Maps slot index 0..9 to the ten device slot view ids. Any other index gives -1, which
     * RefreshDevices skips.
     */
    private int getIdFromIndex(int _Index) {
        int _Id = -1;

        switch (_Index) {
            case 0:
                _Id = R.id.device1;
                break;
            case 1:
                _Id = R.id.device2;
                break;
            case 2:
                _Id = R.id.device3;
                break;
            case 3:
                _Id = R.id.device4;
                break;
            case 4:
                _Id = R.id.device5;
                break;
            case 5:
                _Id = R.id.device6;
                break;
            case 6:
                _Id = R.id.device7;
                break;
            case 7:
                _Id = R.id.device8;
                break;
            case 8:
                _Id = R.id.device9;
                break;
            case 9:
                _Id = R.id.device10;
                break;
            default:
                Logger.d(TAG, "getIdFromIndex() index ignored: " + _Index);
                _Id = -1;
        }

        return _Id;
    }

    /**
     * Turns off and disables the main switch and locks the timeout, SSID, password and security
     * widgets. The broadcast switch is left as it is.
     */
    private void DisableAllControls() {
        if (m_switch_OnOff != null) {
            m_switch_OnOff.setEnabled(false);
            m_switch_OnOff.setChecked(false);
            String _ContentDescription = m_Activity.getResources().getString(R.string.accessibility_mhs_switch_is_disable);
            m_switch_OnOff.setContentDescription(_ContentDescription);
        }
        if (m_spinnerTimeout != null) {
            m_spinnerTimeout.setEnabled(false);
        }
        if (m_editTextMobileHotspot_Ssid != null) {
            m_editTextMobileHotspot_Ssid.setEnabled(false);
        }
        if (m_editTextMobileHotspot_Password != null) {
            m_editTextMobileHotspot_Password.setEnabled(false);
        }
        if (m_spinnerSecurity != null) {
            m_spinnerSecurity.setEnabled(false);
        }
    }

    /**
     * Installed while phone or SMS permission is missing. Any attempt to turn the switch on is
     * undone and permission requests start. The listener is detached around setChecked(false) so
     * that call does not re-enter it, and reattached afterwards.
     */
    private CompoundButton.OnCheckedChangeListener mSwitchOffListener = (compoundButton, b) -> {
        if (b) {
            m_switch_OnOff.setOnCheckedChangeListener(null);
            m_switch_OnOff.setChecked(false);
            ChecksForPermissions();
            m_switch_OnOff.setOnCheckedChangeListener(this.mSwitchOffListener);
        }
    };

    @SuppressLint({"InlinedApi", "NewApi"})
    private CompoundButton.OnCheckedChangeListener mSwitchListener = (compoundButton, b) -> {
        Logger.d(TAG, "Switch clicked: " + String.valueOf(b));

        // Save MobileHotSpot config only if necessary
        if (m_bMhsConfigUpdated) {
            SaveMobileHotSpotConfig();
        }

        if (b) {
            boolean _isMobileHotSpotRunning = IsMobileHotSpotRunning();
            if (!_isMobileHotSpotRunning) {
                // From API 23, changing system settings needs the user's grant
                // (Settings.System.canWrite). Without it the user is prompted and the flow stops.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.System.canWrite(m_Activity)) {
                    ShowRequestToOpenAppsettings(m_Activity);
                    return;
                } else {
                    // With connectivity, the stored error is cleared and the flow continues at the
                    // reminder dialog, which leads to StartEntitlement.
                    if (NetworkUtils.IsConnectivity(m_Activity)) {
                        PreferencesUtils.setLastMhsErrorAtStartup(m_Activity, 0);
                        CheckForRemindMeDialog(m_Activity);
                    } else {
                        // No connectivity in airplane mode stores error 6, which RefreshUI later
                        // turns into the airplane-mode message. Unchecking here re-enters this
                        // listener with false, which runs DisableMobileHotSpot.
                        if (com.selsavan.utils.NetworkUtils.isAirPlaneMode(m_Activity)) {
                            PreferencesUtils.setLastMhsErrorAtStartup(m_Activity, 6);
                            m_switch_OnOff.setChecked(false);
                            RefreshActivity();
                        } else {
                            // Otherwise a worker tries to bring up mobile data. Its message
                            // resumes the flow in MHSDatasConnectionHandler, so nothing more
                            // happens here.
                            MobileHotspotDatasConnectionActivation(m_Activity);
                            return;
                        }
                    }
                }
            } else {
                Logger.d(TAG, "MHS already running, nothing to do");
            }
            // Pauses the calling thread for one second after the switch-on path.
            Delay(1000);
        } else {
            DisableMobileHotSpot();
        }
    };

    /**
     * Writes "1" or "0" under the "broadcast" field name for configuration 1 as soon as the switch
     * flips.
     */
    private CompoundButton.OnCheckedChangeListener mSwitchBroadcastListener = (compoundButton, b) -> PreferencesUtils.setGenericPref(m_Activity, AccessPointHelper.getFieldNameFromKeyName(1, "broadcast", false),
            b ? "1" : "0");

    /**
     * Only the SSID and password come from the widgets (an absent widget counts as empty).
     * Security, broadcast and hidden state are read back from storage. Both the internal copy for
     * index 1 and the device configuration are written, then the dirty flag is cleared.
     */
    private void SaveMobileHotSpotConfig() {
        if (m_bMhsConfigUpdated) {
            String _Ssid = (m_editTextMobileHotspot_Ssid != null) ? m_editTextMobileHotspot_Ssid.getText().toString() : "";
            String _Password = (m_editTextMobileHotspot_Password != null) ? m_editTextMobileHotspot_Password.getText().toString() : "";
            boolean _isCurrentSecure = MobileHotspotHelper.IsCurrentSecurity(m_Activity, 1);
            boolean _isCurrentBroadcast = MobileHotspotHelper.IsCurrentBroadcast(m_Activity, 1);
            boolean _isCurrentPasswordHidden = MobileHotspotHelper.IsCurrentPasswordHidden(m_Activity, 1);

            MobileHotspotHelper.setInternalConfiguration(m_Activity, 1, _Ssid, _isCurrentSecure, _Password, _isCurrentPasswordHidden, _isCurrentBroadcast);
            MobileHotspotHelper.setConfiguration(m_Activity, _Ssid, _isCurrentSecure, _Password, _isCurrentBroadcast);
        }
        m_bMhsConfigUpdated = false;
    }

    /**
     * Keeps letters, digits, '-', '_' and space. If all incoming characters pass it returns null,
     * which tells the framework to accept the input unchanged. Otherwise it returns the filtered
     * text: "a#b c" becomes "ab c". Character.isLetterOrDigit also accepts non-ASCII letters such
     * as 'é'.
     */
    private InputFilter malphaNumericFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder builder = new StringBuilder();
            boolean keepOriginal = true;

            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (Character.isLetterOrDigit(c) || (c == '-') || (c == '_') || (c == ' ')) {
                    builder.append(c);
                } else {
                    keepOriginal = false;
                }
            }

            if (keepOriginal) {
                return null;
            } else {
                return builder.toString();
            }
        }
    };

    /**
     * Flips the stored hidden flag first, then applies the matching transformation and tag. It
     * marks the config dirty and saves at once, so the new flag reaches both configurations.
     */
    private View.OnClickListener mViewPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (m_editTextMobileHotspot_Password != null) {
                boolean _CurrentPasswordHidden = !MobileHotspotHelper.IsCurrentPasswordHidden(m_Activity, 1);

                MobileHotspotHelper.setCurrentPasswordHidden(m_Activity, 1, _CurrentPasswordHidden);
                if (_CurrentPasswordHidden) {
                    m_editTextMobileHotspot_Password.setTransformationMethod(new PasswordTransformationMethod());
                    if (m_imageViewShowPassword != null)
                        m_imageViewShowPassword.setTag(true);
                } else {
                    m_editTextMobileHotspot_Password.setTransformationMethod(null);
                    if (m_imageViewShowPassword != null)
                        m_imageViewShowPassword.setTag(false);
                }
                m_bMhsConfigUpdated = true;
                SaveMobileHotSpotConfig();
            }
        }
    };

    /**
     * SSID must be non-empty; a password is valid when empty or at least 8 characters. Examples:
     * secured with "abc" leaves the switch disabled and shows the hint; open with "abc" enables
     * it; secured with an empty password also disables it but shows no hint.
     */
    private void CheckSsidAndPasswordValidity() {
        boolean bSsidOK = false;
        boolean bPasswordOK = false;
        boolean bPasswordLongEnough = false;

        boolean _isCurrentSecure = MobileHotspotHelper.IsCurrentSecurity(m_Activity, 1);

        if (m_editTextMobileHotspot_Ssid != null) {
            bSsidOK = m_editTextMobileHotspot_Ssid.getText().toString().length() > 0;
        }
        if (m_editTextMobileHotspot_Password != null) {
            String _Password = m_editTextMobileHotspot_Password.getText().toString();
            // An empty password counts as valid, so the hint label stays hidden for it even on a
            // secured network.
            bPasswordOK = ((_Password.length() == 0) || (_Password.length() >= 8));
            bPasswordLongEnough = (_Password.length() >= 8);

            TextView labelInfoPassword = m_View.findViewById(R.id.TextView_labelInfoPassword);
            if (labelInfoPassword != null) {
                if (!bPasswordOK && _isCurrentSecure) {
                    labelInfoPassword.setVisibility(View.VISIBLE);
                } else {
                    labelInfoPassword.setVisibility(View.GONE);
                }
            }
        }

        if (m_switch_OnOff != null) {
            boolean bSwitchOk = false;

            // When both pass, a secured network still needs 8 or more characters, so an empty
            // password fails. When either fails, the switch works only for an open network with an
            // SSID.
            if (bSsidOK && bPasswordOK) {
                bSwitchOk = !_isCurrentSecure || bPasswordLongEnough;
            } else {
                bSwitchOk = bSsidOK && !_isCurrentSecure;
            }
            m_switch_OnOff.setEnabled(bSwitchOk);
            m_switch_OnOff.setClickable(bSwitchOk);
            if (bSwitchOk) {
                String _ContentDescription = m_Activity.getResources().getString(R.string.accessibility_mhs_switch_is_enable);
                m_switch_OnOff.setContentDescription(_ContentDescription);
            } else {
                String _ContentDescription = m_Activity.getResources().getString(R.string.accessibility_mhs_switch_is_disable);

                // The spoken reason gives a missing SSID priority over an invalid password; when
                // the only problem is an empty secured password, no reason is appended.
                if (!bSsidOK)
                    _ContentDescription = _ContentDescription.concat(m_Activity.getResources().getString(R.string.accessibility_mhs_ssid_missing));
                else if (!bPasswordOK)
                    _ContentDescription = _ContentDescription.concat(m_Activity.getResources().getString(R.string.accessibility_mhs_password_invalid));
                m_switch_OnOff.setContentDescription(_ContentDescription);
            }
        }
    }

    /**
     * Detaches the main listener before changing the state, so callers must reattach
     * mSwitchListener (as ShowMobileHotspotSettings does) for user toggles to act again.
     */
    private void UpdateSwitch(boolean _IsChecked) {
        if (m_switch_OnOff != null) {
            m_switch_OnOff.setOnCheckedChangeListener(null);
            m_switch_OnOff.setEnabled(true);
            m_switch_OnOff.setChecked(_IsChecked);
        }
    }

    /**
     * Sleeps the calling thread; zero or negative values return at once. Exceptions, including
     * interruption, are logged and not thrown.
     */
    private void Delay(int _ms) {
        try {
            if (_ms > 0) {
                Thread.sleep(_ms);
            }
        } catch (Exception ex) {
            Logger.e(TAG, "Delay() Error: " + ex.getMessage());
        }
    }

    /**
     * A start still waiting for the service's acknowledgement counts as running, so the fields
     * lock while activation is in progress.
     */
    private boolean IsMobileHotSpotRunning(){
        boolean _isWaitingAck = MobileHotspotService.INSTANCE.isWaitingAck();
        boolean _isMobileHotSpotRunning = com.selsavan.utils.NetworkUtils.IsMobileHotSpotRunning(m_Activity) ||
                _isWaitingAck;

        return _isMobileHotSpotRunning;
    }

    /**
     * Once the "don't remind me" flag is set, entitlement starts directly and its result is
     * returned. Otherwise the dialog is shown, true is returned, and the dialog's OK button starts
     * entitlement.
     */
    private boolean CheckForRemindMeDialog(Context _Context) {
        if (PreferencesUtils.getDontRemindMeFlag(_Context)) {
            return StartEntitlement();
        }
        ShowDontRemindMeDialog(_Context);
        return true;
    }

    private void RefreshActivity() {
        MobileHotspotService.INSTANCE.refreshActivity();
    }

    /**
     * Runs the SIM and APN checks only when no error is pending. It then enforces the permission
     * gate and shows at most one pending error, clearing it first so it appears only once.
     */
    public void RefreshUI() {
        if (PreferencesUtils.getLastMhsErrorAtStartup(m_Activity) == 0) {
            if (!NetworkUtils.isSIMCardPresent(m_Activity)) {
                RefreshDevices(false);

                // Without a SIM, the APN status picks the stored error: 0 keeps 8, 1 gives 10, 2
                // gives 11, 5 gives 6, 200 gives 9, and any other status is logged and keeps 8.
                // For example, status 2 stores 11, and the code below shows it in this same call.
                int error = 8;
                int apnStatus = ActivityUIHelper.INSTANCE.getAPNStatus(m_Activity);
                switch (apnStatus) {
                    case 0:
                        break;
                    case 1:
                        error = 10;
                        break;
                    case 2:
                        error = 11;
                        break;
                    case 5:
                        error = 6;
                        break;
                    case 200:
                        error = 9;
                        break;
                    default:
                        Logger.d(TAG, "RefreshUI() APN status ignored: " + ActivityUIHelper.INSTANCE.getAPNStatus(m_Activity));
                        break;
                }
                PreferencesUtils.setLastMhsErrorAtStartup(m_Activity, error);
            } else {
                ShowMobileHotspotSettings(m_Activity);
            }
        }

        // When getShowEulaFlag is false and either phone or SMS permission is missing, permissions
        // are requested and the switch is forced off under mSwitchOffListener, so it cannot start
        // the hotspot.
        boolean _isEuleAccepted = PreferencesUtils.getShowEulaFlag(m_Activity);
        if (!_isEuleAccepted) {
            boolean phonePermission = PermissionUtils.isPermissionGranted(m_Activity, Manifest.permission.READ_PHONE_STATE);
            boolean smsPermission = PermissionUtils.isPermissionGranted(m_Activity, Manifest.permission.READ_SMS);

            if (!phonePermission || !smsPermission) {
                ChecksForPermissions();

                if (m_switch_OnOff != null) {
                    m_switch_OnOff.setChecked(false);

                    m_switch_OnOff.setOnCheckedChangeListener(mSwitchOffListener);
                    m_switch_OnOff.setEnabled(true);
                }
            }
        }
        // Check if last mhs activation failed
        int lastError = PreferencesUtils.getLastMhsErrorAtStartup(m_Activity);
        if (lastError != 0) {
            // reset error
            PreferencesUtils.setLastMhsErrorAtStartup(m_Activity, 0);
            // Display the error message
            if (lastError != 7) {
                ErrorDialog(m_Activity, lastError);
            } else {
                MobileHotspotDatasConnectionActivation(m_Activity);
            }
        }
        // While an error dialog is showing, controls stay disabled and the keyboard hidden, even
        // if ShowMobileHotspotSettings re-enabled them above.
        if ((m_dialogError != null) && m_dialogError.isShowing()) {
            DisableAllControls();
            ActivityUIHelper.hideKeyboard(m_Activity);
        }
    }

    /**
     * Fills slots in client-list order. Unnamed clients get the "mhs_device_number" text with {1}
     * replaced by a counter starting at 1. Slots after the last client are shown as disconnected
     * below getMaxClients and hidden above it. Example: 2 clients with a maximum of 5 fill slots
     * 0-1, mark 2-4 disconnected and hide 5-9.
     */
    public void RefreshDevices(final boolean bMhsIsOn) {
        // Check if the list of devices changed
        List<ClientHotSpot> m_List = ClientsHotSpotManager.INSTANCE.GetClients();

        int index = 0;
        int totalUnamedDevices = 1;
        if (m_List.size() > 0) {
            for (ClientHotSpot s : m_List) {
                int _Id = getIdFromIndex(index);
                // Clients beyond the tenth map to -1 and are skipped, but index still advances, so
                // the loop below then has no slots left to reset.
                if (_Id != -1) {
                    CustomLayout m_CustomLayout = m_View.findViewById(_Id);
                    if (m_CustomLayout != null) {
                        String _DeviceName = s.GetDeviceName();
                        if ((_DeviceName == null) || (_DeviceName.length() == 0)) {
                            // Only unnamed clients advance the counter. Clients "", "tv", ""
                            // become "1", "tv", "2" in the format string.
                            _DeviceName = m_Activity.getResources().getString(R.string.mhs_device_number).replace("{1}", String.valueOf(totalUnamedDevices++));
                        }
                        m_CustomLayout.SetClientConnected(_DeviceName, s.GetIpAddress(), s.GetMacAddress(), s.GetAllowed());
                    }
                }
                index++;
            }
        }
        for (int i = index; i < 10; i++) {
            int _Id = getIdFromIndex(i);
            if (_Id != -1) {
                CustomLayout m_CustomLayout = m_View.findViewById(_Id);
                if (i < ClientsHotSpotManager.INSTANCE.getMaxClients()) {
                    if (m_CustomLayout != null)
                        m_CustomLayout.SetClientDisconnected(bMhsIsOn);
                } else {
                    if (m_CustomLayout != null)
                        m_CustomLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A missing "eligibility" extra defaults to 3 and is handled as not eligible. Every result
     * except 1 closes the progress dialog, so on success it stays open. Result 3 stores error 12
     * and result 2 stores error 13, and each is shown on the next RefreshUI.
     */
    public void EligibilityResult(@NonNull Intent intent) {
        int _Evaluation = intent.getIntExtra("eligibility", 3);

        Logger.i(TAG, "Receive EligibilityResult. (" + _Evaluation + ")");

        if (_Evaluation != 1) {
            HideEligibilityDialog();
        }

        switch (_Evaluation) {
            case 1:
                Logger.i(TAG, "MHS eligibility succeeded");
                break;
            case 3:
                Logger.e(TAG, "MHS is not eligible");
                // m_switch_OnOff is dereferenced without a null check, so this path needs
                // InitControls to have found the switch.
                m_switch_OnOff.setChecked(false);
                PreferencesUtils.setLastMhsErrorAtStartup(m_Activity, 12);
                break;
            case 2:
                Logger.e(TAG, "MHS eligibility failed (time out)");
                m_switch_OnOff.setChecked(false);
                PreferencesUtils.setLastMhsErrorAtStartup(m_Activity, 13);
                break;
            default:
                Logger.d(TAG, "EligibilityResult() result ignored: " + _Evaluation);
                break;
        }
        // Runs for every result, including success and unknown values.
        RefreshActivity();
    }

    /**
     * Locks the controls and shows a single non-cancellable warning; m_alertSettingsMHS blocks a
     * second copy until OK clears it.
     */
    private void SettingsNotAvailable(@NonNull  Context _Context) {
        Logger.d(TAG, "SettingsNotAvailable()");

        DisableAllControls();

        if (m_alertSettingsMHS == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_Context);
            builder.setMessage(_Context.getResources().getString(R.string.mhs_warning_settings))
                    .setTitle(R.string.mhs_title).setCancelable(false)
                    .setPositiveButton(_Context.getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    m_alertSettingsMHS = null;
                                }
                            });
            m_alertSettingsMHS = builder.create();
            m_alertSettingsMHS.show();
        }
    }

    /**
     * Records the disclaimer as the open sub-dialog before it shows, so a rebuilt panel reopens
     * it. The tablet check picks the longer text, which is parsed as HTML with links enabled.
     */
    private void ShowDisclaimerDialog() {
        if (m_dialogDisclaimer != null) {
            return;
        }

        PreferencesUtils.SetCurrentMhsSubDialog(m_Activity, DISCLAIMER_SUB_DIALOG);

        String _Content;
        boolean _IsTablet = com.selsavan.utils.NetworkUtils.isTablet(m_Activity);
        if (_IsTablet) {
            _Content = m_Activity.getString(R.string.mhs_disclaimer_infos_popup);
        } else {
            _Content = m_Activity.getString(R.string.mhs_disclaimer_infos_small_screen);
        }

        CustomAlertDialog customAlertDialog = new CustomAlertDialog(m_Activity);
        customAlertDialog.setContentMessage(Html.fromHtml(_Content));
        customAlertDialog.setContentMessageWithLink(true);

        customAlertDialog.setOnAlertDialogListener(new CustomAlertDialog.OnAlertDialogListener() {
            @Override
            public void onPositiveButtonClicked(@NonNull Dialog dialog) {
                // Closing clears both the stored sub-dialog and the field, which allows the
                // disclaimer to open again.
                dialog.cancel();
                PreferencesUtils.ClearCurrentMhsSubDialog(m_Activity);
                m_dialogDisclaimer = null;
            }

            @Override
            public void onNegativeButtonClicked(Dialog dialog) {
                /* Unused */
            }

            @Override
            public void onNeutralButtonClicked(Dialog dialog) {
                /* Unused */
            }
        });
        m_dialogDisclaimer = customAlertDialog.CreateDialog(false, R.string.close, 0, 0, R.layout.layout_dialog_title, R.string.mhs_data_usage_disclaimer);
        m_dialogDisclaimer.show();
    }

    /**
     * Records itself as the open sub-dialog. OK clears that record and starts entitlement; if
     * entitlement does not start, the eligibility dialog is closed and the activity refreshed.
     */
    private void ShowDontRemindMeDialog(@NonNull  final Context _Context) {
        Logger.d(TAG, "ShowDontRemindMeDialog()");

        PreferencesUtils.SetCurrentMhsSubDialog(m_Activity, DONTREMINDME_SUB_DIALOG);

        LayoutInflater inflater = m_Activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.ui_dialog_dontremindme, m_View.findViewById(R.id.dialog_layout_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(_Context);
        builder.setView(layout);

        View _View = inflater.inflate(R.layout.layout_dialog_title, null);
        TextView _textviewTitle = _View.findViewById(R.id.textviewTitle);
        if(_textviewTitle != null) {
            FontHelper.setTextviewFont(_textviewTitle, m_FontRobotoMedium);
            _textviewTitle.setText(_Context.getString(R.string.mhs_hotspot_title));
        }
        builder.setCustomTitle(_View);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                PreferencesUtils.ClearCurrentMhsSubDialog(m_Activity);
                if (!StartEntitlement()) {
                    HideEligibilityDialog();
                    RefreshActivity();
                }
            }
        });

        final Dialog dialog = builder.create();

        TextView _TextView = layout.findViewById(R.id.textView1);
        if (_TextView != null) {
            FontHelper.setTextviewFont(_TextView, m_FontRobotoMedium);
        }
        CheckBox _CheckBox = layout.findViewById(R.id.checkBox_dontremindme);
        if (_CheckBox != null) {
            FontHelper.setCheckBoxFont(_CheckBox, m_FontRobotoMedium);
            _CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The checkbox writes the flag on every change, so leaving it checked when
                    // pressing OK makes later CheckForRemindMeDialog calls skip this dialog.
                    PreferencesUtils.setDontRemindMeFlag(_Context, isChecked);
                }
            });
        }

        // When shown, the positive button becomes focusable, gets a transparent background and
        // takes focus.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null) {
                    button.setFocusable(true);
                    button.setFocusableInTouchMode(true);
                    int trans_color = ActivityUIHelper.getColor(m_Activity, R.color.Transparent);
                    button.setBackgroundColor(trans_color);
                    button.requestFocus();
                }
            }
        });
        dialog.show();

        // The AlertDialog's button views are only available after the dialog has been created,
        // which show() does, so the font is applied here.
        TextView positive = dialog.findViewById(android.R.id.button1);
        FontHelper.setTextviewFont(positive, m_FontRobotoRegular);
    }

    @SuppressLint("InflateParams")
    private void ShowMobileHotstopActivationFailed(@NonNull  Context _Context) {
        Logger.d(TAG, "ShowMobileHotstopActivationFailed()");

        LayoutInflater inflater = m_Activity.getLayoutInflater();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_Context);
        String errorMessage = _Context.getString(R.string.msh_activation_error);
        if (NetworkUtils.isFirstNetSimCard(m_Activity)) {
            errorMessage = m_Activity.getResources().getString(R.string.mhs_switch_firstnet_failed);
        } else if (NetworkUtils.isCricketWirelessSimCard(m_Activity)) {
            errorMessage = m_Activity.getResources().getString(R.string.mhs_network_mht_issue);
        }
        alertDialogBuilder.setMessage(errorMessage);
        alertDialogBuilder.setTitle(R.string.mhs_hotspot_title);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                RefreshActivity();
            }
        });

        View _View = inflater.inflate(R.layout.layout_dialog_title, null);
        TextView _textviewTitle = _View.findViewById(R.id.textviewTitle);
        if(_textviewTitle != null) {
            FontHelper.setTextviewFont(_textviewTitle, m_FontRobotoMedium);
            _textviewTitle.setText(_Context.getString(R.string.mhs_hotspot_title));
        }
        alertDialogBuilder.setCustomTitle(_View);

        Dialog dialog = alertDialogBuilder.create();
        dialog.show();

        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            FontHelper.setTextviewFont(message, m_FontRobotoRegular);
        }

        TextView button1 = dialog.findViewById(android.R.id.button1);
        FontHelper.setTextviewFont(button1, m_FontRobotoRegular);
    }

    @SuppressLint("InflateParams")
    private void MobileHotspotDatasConnectionActivation(final Activity activity) {
        // Any earlier progress dialog is dismissed first, so the field tracks only the one created
        // below.
        HideProgressDatasConnectionDialog();

        Logger.d(TAG, "MobileHotspotDatasConnectionActivation()");

        String _Title, _Message;
        _Title = activity.getResources().getString(R.string.mhs_hotspot_title);
        _Message = activity.getResources().getString(R.string.mhs_activation_in_progress);

        m_progressDatasConnection = ShowProgressDialog(activity, _Title, _Message);

        final Thread t = new Thread(new Runnable() {
            public void run() {
                int _nReturnCode = MHS_DATAS_CONNECTION_COMPLETED;

                try {
                    // Waits up to 10 s, in 200 ms steps, for airplane mode to report off.
                    if (com.selsavan.utils.NetworkUtils.isAirPlaneMode(activity)) {
                        com.selsavan.utils.NetworkUtils.setAirplaneMode(activity, false);
                        long startTime = System.currentTimeMillis();

                        do {
                            Delay(200);
                        } while (com.selsavan.utils.NetworkUtils.isAirPlaneMode(activity)
                                && (System.currentTimeMillis() - startTime < 10000));
                    }

                    if (!com.selsavan.utils.NetworkUtils.isAirPlaneMode(activity)) {
                        // Wi-Fi is turned off so data goes over the mobile network. The stored
                        // flag lets the failure or error paths turn Wi-Fi back on.
                        if (NetworkUtils.isWiFiConnected(activity)) {
                            Logger.d(TAG, "Wifi must be reactivated after MHS is turn Off.");
                            // Set preferences flag
                            PreferencesUtils.setTurnOnWiFiAfterMHSFlag(activity, true);
                            // Disable Wifi when any
                            com.selsavan.utils.NetworkUtils.DisableWifi(activity);
                            long startTime = System.currentTimeMillis();

                            do {
                                Delay(200);
                            } while (NetworkUtils.isWiFiConnected(activity)
                                    && (System.currentTimeMillis() - startTime < 10000));
                        }
                        // Mobile data gets up to 40 s to connect. On success an extra 2 s passes
                        // before the result is sent. If data is still down, the result is FAILED,
                        // which triggers the Wi-Fi restore and the failure dialog.
                        if (!NetworkUtils.isWiFiConnected(activity)) {
                            com.selsavan.utils.NetworkUtils.setMobileDataEnabled(activity, true);
                            long startTime = System.currentTimeMillis();

                            do {
                                Delay(200);
                            } while (!com.selsavan.utils.NetworkUtils.isDataConnection(activity)
                                    && (System.currentTimeMillis() - startTime < 40000));

                            if (com.selsavan.utils.NetworkUtils.isDataConnection(activity)) {
                                Delay(2000);
                            } else {
                                _nReturnCode = MHS_DATAS_CONNECTION_FAILED;
                                Logger.i(TAG, "MHS Datas connection: An error occurred when activate datas connection");
                            }
                        } else {
                            _nReturnCode = MHS_DATAS_CONNECTION_FAILED;
                            Logger.i(TAG, "MHS Datas connection: An error occurred when disable wi-fi");
                        }
                    } else {
                        _nReturnCode = MHS_DATAS_CONNECTION_FAILED;
                        Logger.i(TAG, "MHS Datas connection: An error occurred when disable airplane mode");
                    }
                } catch (Exception ex) {
                    _nReturnCode = MHS_DATAS_CONNECTION_FAILED;
                    Logger.e(TAG, "MobileHotspotDatasConnectionActivation() Error: " + ex.getMessage());
                }

                // The dialog is dismissed on the UI thread, since views must not be touched from
                // this worker. The 500 ms wait gives the dismissal time to run before the result
                // is posted.
                if ((m_progressDatasConnection != null) && (m_Activity != null) && (!m_Activity.isFinishing())) {
                    m_Activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ((m_progressDatasConnection != null) && (m_progressDatasConnection.isShowing())) {
                                m_progressDatasConnection.dismiss();
                                Logger.i(TAG, "Progressdialog closed..");
                            }
                        }
                    });
                    Delay(500);
                }
                // Execution of the result
                Message msg = mOperationsHandler.obtainMessage(_nReturnCode);
                mOperationsHandler.sendMessage(msg);
            }
        });
        t.start();
    }

    /**
     * Builds and shows a non-cancellable dialog from the common progress layout. On phones it
     * hides one progress bar and shows the other. The caller owns the returned dialog and must
     * dismiss it.
     */
    private Dialog ShowProgressDialog(Activity _Activity, String _Title, String _Message) {
        LayoutInflater inflater = _Activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.ui_dialog_common_progress, _Activity.findViewById(R.id.dialog_layout_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(_Activity);
        builder.setView(layout);
        builder.setCancelable(false);
        final Dialog progressDialog = builder.create();
        progressDialog.show();

        if (!com.selsavan.utils.NetworkUtils.isTablet(m_Activity)) {
            ProgressBar _progressBar = progressDialog.findViewById(R.id.progressBar);
            ProgressBar _progressBarPhone = progressDialog.findViewById(R.id.progressBarPhone);

            if (_progressBar != null && _progressBarPhone != null) {
                _progressBar.setVisibility(View.GONE);
                _progressBarPhone.setVisibility(View.VISIBLE);
            }
        }

        TextView _textviewTitle = progressDialog.findViewById(R.id.TextViewTitle);
        if(_textviewTitle != null) {
            _textviewTitle.setText(_Title);
            FontHelper.setTextviewFont(_textviewTitle, m_FontRobotoMedium);
        }
        TextView _textviewMessage = progressDialog.findViewById(R.id.TextViewMessage);
        if(_textviewMessage != null) {
            _textviewMessage.setText(_Message);
            FontHelper.setTextviewFont(_textviewMessage, m_FontRobotoRegular);
        }
        return progressDialog;
    }

    /**
     * Any existing eligibility dialog is dismissed first, so only the newest one stays on screen.
     */
    private void ShowEligibilityProgressDialog(Activity _Activity) {
        if (m_progressCheckEligibility != null) {
            HideEligibilityDialog();
            m_progressCheckEligibility = null;
        }
        Logger.i(TAG, "Show Eligibility dialog progress");

        String _Title, _Message;
        _Title = _Activity.getResources().getString(R.string.mhs_eligibility_title);
        _Message = _Activity.getResources().getString(R.string.mhs_checking_eligibility);

        m_progressCheckEligibility = ShowProgressDialog(_Activity, _Title, _Message);
    }

    /**
     * Called from the "update.Eligibility" broadcast. It does nothing when no eligibility dialog
     * has been created.
     */
    public void updateEligibilityDialog(String _Title, String _Message) {
        if (m_progressCheckEligibility != null) {
            TextView _textviewTitle = m_progressCheckEligibility.findViewById(R.id.TextViewTitle);
            if(_textviewTitle != null) {
                _textviewTitle.setText(_Title);
            }

            TextView _textviewMessage = m_progressCheckEligibility.findViewById(R.id.TextViewMessage);
            if(_textviewMessage != null) {
                _textviewMessage.setText(_Message);
            }
        }
    }

    /**
     * Dismisses only a showing dialog and always clears the field, so it can be called repeatedly.
     */
    public void HideProgressDatasConnectionDialog() {
        if ((m_progressDatasConnection != null) && (m_progressDatasConnection.isShowing())) {
            m_progressDatasConnection.dismiss();
            Logger.i(TAG, "Progressdialog closed.");
        }
        m_progressDatasConnection = null;
    }

    /**
     * Dismisses the eligibility dialog but keeps the reference; ShowEligibilityProgressDialog
     * replaces it later.
     */
    public void HideEligibilityDialog() {
        if (m_progressCheckEligibility != null) {
            Logger.i(TAG, "Hide Eligibility Dialog");
            m_progressCheckEligibility.dismiss();
        }
    }

    @SuppressLint("InflateParams")
    private void ShowMAGCheckFailed(@NonNull Context _Context) {

        LayoutInflater inflater = m_Activity.getLayoutInflater();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_Context);
        alertDialogBuilder.setMessage(_Context.getString(R.string.mhs_mag_check_failed));
        alertDialogBuilder.setTitle(R.string.mhs_hotspot_title);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                RefreshActivity();
            }
        });

        View _View = inflater.inflate(R.layout.layout_dialog_title, null);
        TextView _textviewTitle = _View.findViewById(R.id.textviewTitle);
        if(_textviewTitle != null) {
            FontHelper.setTextviewFont(_textviewTitle, m_FontRobotoMedium);
            _textviewTitle.setText(_Context.getString(R.string.mhs_hotspot_title));
        }
        alertDialogBuilder.setCustomTitle(_View);

        Dialog dialog = alertDialogBuilder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null) {
                    button.setFocusable(true);
                    button.setFocusableInTouchMode(true);
                    int trans_color = ActivityUIHelper.getColor(m_Activity, R.color.Transparent);
                    button.setBackgroundColor(trans_color);
                    button.requestFocus();
                }
            }
        });

        dialog.show();

        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            FontHelper.setTextviewFont(message, m_FontRobotoRegular);
        }

        TextView button1 = dialog.findViewById(android.R.id.button1);
        FontHelper.setTextviewFont(button1, m_FontRobotoRegular);
    }

    @SuppressLint({"InlinedApi"})
    private void ShowRequestToOpenAppsettings(@NonNull Context _Context) {

        LayoutInflater inflater = m_Activity.getLayoutInflater();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_Context);
        String message = _Context.getString(R.string.mobile_hotspot_alert_write_settings);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setTitle(R.string.mhs_hotspot_title);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                RefreshActivity();
            }
        });
        alertDialogBuilder.setPositiveButton(R.string.mobile_hotspot_settings_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                RefreshActivity();
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                m_Activity.startActivity(intent);
            }
        });

        View _View = inflater.inflate(R.layout.layout_dialog_title, null);
        TextView _textviewTitle = _View.findViewById(R.id.textviewTitle);
        if(_textviewTitle != null) {
            FontHelper.setTextviewFont(_textviewTitle, m_FontRobotoMedium);
            _textviewTitle.setText(_Context.getString(R.string.mhs_hotspot_title));
        }
        alertDialogBuilder.setCustomTitle(_View);

        Dialog dialog = alertDialogBuilder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null) {
                    button.setFocusable(true);
                    button.setFocusableInTouchMode(true);
                    int trans_color = ActivityUIHelper.getColor(m_Activity, R.color.Transparent);
                    button.setBackgroundColor(trans_color);
                    button.requestFocus();
                }
            }
        });

        dialog.show();

        TextView textview = dialog.findViewById(android.R.id.message);
        if (textview != null) {
            FontHelper.setTextviewFont(textview, m_FontRobotoRegular);
            textview.setFocusableInTouchMode(true);
        }

        TextView positive = dialog.findViewById(android.R.id.button1);
        FontHelper.setTextviewFont(positive, m_FontRobotoRegular);

        TextView negative = dialog.findViewById(android.R.id.button2);
        FontHelper.setTextviewFont(negative, m_FontRobotoRegular);
    }

    /**
     * For two SIM types, a hotspot APN named by MHS_APN_NAMES[1] or [2] must exist; other SIMs
     * skip that check. When allowed, it shows the eligibility dialog and asks the service to run
     * ENTITLEMENT_CHECK and then ENABLE_MHS. Otherwise it stores error 12 and refreshes.
     */
    private boolean StartEntitlement() {
        boolean _Started = false;

        boolean _MobileHospotApnFound = true;

        if (NetworkUtils.isFirstNetSimCard(m_Activity)) {
            final int _MhsApnId = APNHelper.findApnWithName(MobileHotspotHelper.MHS_APN_NAMES[1], m_Activity);
            _MobileHospotApnFound = (_MhsApnId != -1);
        } else if (NetworkUtils.isCricketWirelessSimCard(m_Activity)) {
            final int _MhsApnId = APNHelper.findApnWithName(MobileHotspotHelper.MHS_APN_NAMES[2], m_Activity);
            _MobileHospotApnFound = (_MhsApnId != -1);
        }

        if (_MobileHospotApnFound) {
            ShowEligibilityProgressDialog(m_Activity);
            if (com.selsavan.utils.NetworkUtils.isTablet(m_Activity)) {
                MobileHotspotService.INSTANCE.StartMhsOperation(new int[]{MobileHotspotHelper.MhsOperation.ENTITLEMENT_CHECK.getValue(), MobileHotspotHelper.MhsOperation.ENABLE_MHS.getValue()}, false);
            } else {
                MobileHotspotService.INSTANCE.StartMhsOperation(new int[]{MobileHotspotHelper.MhsOperation.ENTITLEMENT_CHECK.getValue(), MobileHotspotHelper.MhsOperation.ENABLE_MHS.getValue()}, false);
            }
            _Started = true;
        }

        if (!_Started) {
            // There is a problem we will display the error
            PreferencesUtils.setLastMhsErrorAtStartup(m_Activity, 12);
            RefreshActivity();
        }

        Logger.i(TAG, "StartEntitlement()=" + _Started);
        return _Started;
    }

    /**
     * Records the user's disable action whether or not the service call succeeds. A failed disable
     * stores error 1, which RefreshUI later shows.
     */
    private boolean DisableMobileHotSpot() {
        Logger.i(TAG, "Disabling MHS ...");
        Boolean _Success = MobileHotspotService.INSTANCE.EnableMobileHotspot(AccessPointHelper.AccessPointConfig.MHS, false);

        PreferencesUtils.setMHSUserAction(m_Activity, PreferencesUtils.MHS_ACTION_DISABLED);

        if (!_Success) {
            PreferencesUtils.setLastMhsErrorAtStartup(m_Activity, 1);
        }

        Logger.i(TAG, "DisableMobileHotSpot()=" + _Success);
        return _Success;
    }

    /**
     * Reads the running state when it runs, not when it is posted.
     */
    private Runnable ForceUpdateColors = () -> UpdateColors(IsMobileHotSpotRunning());

    /**
     * Posted 200 ms ahead on m_Handler, so it runs after the current refresh pass has returned.
     */
    private void DelayedUpdateColors() {
        // Update colors in 200ms
        m_Handler.postDelayed(ForceUpdateColors, 200);
    }

    /**
     * While the hotspot runs, spinner text is light gray and arrows use the disabled bitmap;
     * otherwise dark text and the normal arrow.
     */
    private void UpdateColors(boolean _IsMobileHotSpotRunning) {
        int attDarkGray = ActivityUIHelper.getColor(m_Activity, R.color.attDarkGray);
        int attLightGray = ActivityUIHelper.getColor(m_Activity, R.color.attLightGray);

        if (m_View == null) {
            return;
        }

        Spinner spinner = m_View.findViewById(R.id.spinnerTimeout);

        if (spinner != null) {
            // A spinner returns no selected view before it has laid out its children; the lookup
            // by spinnerText id is the fallback.
            TextView spinnerText = (TextView) spinner.getSelectedView();
            if (spinnerText == null) {
                spinnerText = spinner.findViewById(R.id.spinnerText);
            }

            if (spinnerText != null) {
                spinnerText.setTextColor(_IsMobileHotSpotRunning ? attLightGray : attDarkGray);
            }
        }

        ImageView _imageViewspinnerTimeout = m_View.findViewById(R.id.imageViewspinnerTimeout);
        if (_imageViewspinnerTimeout != null) {
            if ((m_Bmp_Arrow_Down != null) && (m_Bmp_Arrow_Down_disabled != null)) {
                _imageViewspinnerTimeout.setImageBitmap(_IsMobileHotSpotRunning ? m_Bmp_Arrow_Down_disabled : m_Bmp_Arrow_Down);
            }
        }

        spinner = m_View.findViewById(R.id.spinnerSecurity);

        if (spinner != null) {
            TextView spinnerText = (TextView) spinner.getSelectedView();
            if (spinnerText == null) {
                spinnerText = spinner.findViewById(R.id.spinnerText);
            }
            if (spinnerText != null) {
                spinnerText.setTextColor(_IsMobileHotSpotRunning ? attLightGray : attDarkGray);
            }
        }

        _imageViewspinnerTimeout = m_View.findViewById(R.id.imageViewspinnerSecurity);
        if (_imageViewspinnerTimeout != null) {
            if ((m_Bmp_Arrow_Down != null) && (m_Bmp_Arrow_Down_disabled != null)) {
                _imageViewspinnerTimeout.setImageBitmap(_IsMobileHotSpotRunning ? m_Bmp_Arrow_Down_disabled : m_Bmp_Arrow_Down);
            }
        }
    }

    /**
     * Builds two-state color lists for thumb and track. The first state, {-state_checked}, matches
     * an unchecked switch, so unchecked takes index 0 (the off color) and checked takes index 1.
     */
    public void setSwitchColor(final SwitchCompat _Switch) {
        int[] colorsThumb = new int[]{
                ActivityUIHelper.getColor(m_Activity, R.color.switch_thumb_off),
                ActivityUIHelper.getColor(m_Activity, R.color.switch_thumb_on)};
        int[] colorsTrack = new int[]{
                ActivityUIHelper.getColor(m_Activity, R.color.switch_track_off),
                ActivityUIHelper.getColor(m_Activity, R.color.switch_track_on)};

        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked}
        };

        // Retreive thumb
        Drawable drawable = _Switch.getThumbDrawable();
        Drawable wrapped = DrawableCompat.wrap(drawable);

        ColorStateList stateList = new ColorStateList(states, colorsThumb);
        DrawableCompat.setTintList(wrapped, stateList);

        // Retreive track
        drawable = _Switch.getTrackDrawable();
        wrapped = DrawableCompat.wrap(drawable);

        stateList = new ColorStateList(states, colorsTrack);
        DrawableCompat.setTintList(wrapped, stateList);
    }

    /**
     * Only from API 23, where runtime permissions exist. When both are denied and neither is
     * marked "do not ask again", both are requested together. Otherwise one is asked for: phone
     * first, then SMS. For example, both denied with phone marked means only SMS is requested.
     */
    private void ChecksForPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtils.PermissionStatus PhonePermissionStatus = PermissionUtils.getPermissionStatus(m_Activity, Manifest.permission.READ_PHONE_STATE);
            PermissionUtils.PermissionStatus SMSPermissionStatus = PermissionUtils.getPermissionStatus(m_Activity, Manifest.permission.READ_SMS);
            Logger.i(TAG, "Phone status \t: " + PhonePermissionStatus);
            Logger.i(TAG, "Sms status   \t: " + SMSPermissionStatus);

            if ((PhonePermissionStatus == PermissionUtils.PermissionStatus.DENIED) || (SMSPermissionStatus == PermissionUtils.PermissionStatus.DENIED)) {

                boolean bPhoneDoNotAskMeAgain = PreferencesUtils.getUserHasCheckDoNotAskMeAgainForPhonePermission(m_Activity);
                boolean bSmsDoNotAskMeAgain = PreferencesUtils.getUserHasCheckDoNotAskMeAgainForSmsPermission(m_Activity);

                if ((PhonePermissionStatus == PermissionUtils.PermissionStatus.DENIED) && (SMSPermissionStatus == PermissionUtils.PermissionStatus.DENIED) && !bPhoneDoNotAskMeAgain && !bSmsDoNotAskMeAgain) {
                    // Ask for permission Phone & Sms
                    Logger.i(TAG, "User request for phone & sms Permissions");
                    ActivityUIHelper.INSTANCE.RequestAllPermissions(m_Activity);
                } else if ((PhonePermissionStatus == PermissionUtils.PermissionStatus.DENIED) && !bPhoneDoNotAskMeAgain) {
                    // Ask for permission for Phone
                    Logger.i(TAG, "User request for phone Permission");
                    ActivityUIHelper.INSTANCE.RequestPermission(m_Activity, Manifest.permission.READ_PHONE_STATE);
                } else if ((SMSPermissionStatus == PermissionUtils.PermissionStatus.DENIED) && !bSmsDoNotAskMeAgain) {
                    // Ask for permission Sms
                    Logger.i(TAG, "User request for sms Permission");
                    ActivityUIHelper.INSTANCE.RequestPermission(m_Activity, Manifest.permission.READ_SMS);
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    public void ErrorDialog(final Activity _Activity, final int nErrorCode) {
        ActivityUIHelper.hideKeyboard(_Activity);
        // Stop any async operations
        MobileHotspotService.INSTANCE.getMobileHotspotHelper().StopAsyncTaskMhsTimeout();
        MobileHotspotService.INSTANCE.getMobileHotspotHelper().StopAsyncTaskCheckNewApiTimeout();
        // Close the progress of use datas connection
        HideProgressDatasConnectionDialog();

        if (m_dialogError != null) {
            return;
        }

        String _Message;
        //create the build for the Dialog
        LayoutInflater inflater = _Activity.getLayoutInflater();

        // Codes 8, 9, 10 and 11, the ones RefreshUI stores when no SIM is present, also turn the
        // switch off and disable it.
        if ((nErrorCode == 9) ||
                (nErrorCode == 10) ||
                (nErrorCode == 8) ||
                (nErrorCode == 11)) {
            if (m_switch_OnOff != null) {
                m_switch_OnOff.setEnabled(false);
                m_switch_OnOff.setChecked(false);
                String _ContentDescription = m_Activity.getResources().getString(R.string.accessibility_mhs_switch_is_disable);
                m_switch_OnOff.setContentDescription(_ContentDescription);
            }
        }

        // Codes 12 and 13 choose their text by SIM type. Codes 14 and unlisted codes such as 1 or
        // 7 use the generic network message.
        switch (nErrorCode) {
            case 4:
                _Message = m_Activity.getResources().getString(R.string.mobile_hotspot_error_msg_incomplete_configuration);
                break;
            case 5:
                _Message = _Activity.getResources().getString(R.string.mobile_hotspot_alert_write_settings);
                break;
            case 6:
                _Message = _Activity.getResources().getString(R.string.mobile_hotspot_error_msg_airplane_mode_is_on);
                break;
            case 12:
                if (NetworkUtils.isFirstNetSimCard(m_Activity)) {
                    _Message = m_Activity.getResources().getString(R.string.mhs_switch_firstnet_failed);
                } else if (NetworkUtils.isCricketWirelessSimCard(m_Activity)) {
                    _Message = m_Activity.getResources().getString(R.string.mhs_switch_mht_failed);
                } else {
                    _Message = m_Activity.getResources().getString(R.string.mhs_eligibility_failed);
                }
                break;
            case 13:
                if (NetworkUtils.isFirstNetSimCard(m_Activity)) {
                    _Message = m_Activity.getResources().getString(R.string.mhs_switch_firstnet_failed);
                } else if (NetworkUtils.isCricketWirelessSimCard(m_Activity)) {
                    _Message = m_Activity.getResources().getString(R.string.mhs_network_mht_issue);
                } else {
                    _Message = m_Activity.getResources().getString(R.string.mhs_network_issue);
                }
                break;
            case 14:
                _Message = m_Activity.getResources().getString(R.string.mhs_network_issue);
                break;
            default:
                _Message = _Activity.getResources().getString(R.string.mhs_network_issue);
        }

        Logger.e(TAG, "Display error message : (" + nErrorCode + "), " + _Message);

        AlertDialog.Builder builder = new AlertDialog.Builder(_Activity);
        builder.setMessage(_Message).setCancelable(false);

        // Code 5 offers a settings shortcut to the write-settings screen; only its cancel button
        // refreshes the activity.
        if (nErrorCode == 5) {
            builder.setPositiveButton(_Activity.getResources().getString(R.string.mobile_hotspot_settings_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    Logger.i(TAG, "<Settings> button clicked.");

                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    m_Activity.startActivity(intent);
                    m_dialogError = null;
                }
            });
            builder.setNegativeButton(_Activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    Logger.i(TAG, "<Cancel> button clicked.");

                    RefreshActivity();
                    m_dialogError = null;
                }
            });
        } else if ((nErrorCode == 12) && (!NetworkUtils.isFirstNetSimCard(m_Activity)) && (!NetworkUtils.isCricketWirelessSimCard(m_Activity)) ) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    Logger.i(TAG, "<Cancel> button clicked.");

                    RefreshActivity();
                    m_dialogError = null;
                }
            });
            builder.setPositiveButton(R.string.mhs_upgrade_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    Logger.i(TAG, "<Upgrade> button clicked.");

                    RefreshActivity();
                    m_dialogError = null;

                    // Nothing opens when usage data is absent. A prepaid plan 1 opens the add-data
                    // page. Otherwise account type "B" or "G" opens the business account page and
                    // any other value, including the default "", the regular account page.
                    if (MainUsageService.INSTANCE.getUsage() != null) {
                        UsageMeter usage = MainUsageService.INSTANCE.getUsage();

                        if (usage.GetPlan(1).isPrepaid()) {
                            // Start browser for add data prepaid
                            ActivationUtils.ShowAddDataBrowser(m_Activity);
                        } else {
                            // Check accountType
                            String _accountType = usage.GetOptionString("accountType", "");
                            if (_accountType != null) {
                                if (_accountType.equals("B") || _accountType.equals("G")) {
                                    ActivationUtils.ShowMyAccountPostPaidBusinessBrowser(m_Activity);
                                } else {
                                    ActivationUtils.ShowMyAccountPostPaidBrowser(m_Activity);
                                }
                            }
                        }
                    }
                }
            });
        } else {
            builder.setPositiveButton(_Activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();

                    // Clear last entitlement result
                    WidgetUpdator.clearLastEntitlementResult();
                    // Call for updating the widget
                    WidgetUpdator.updateLast(m_Activity);

                    // Error 8 closes without refreshing the activity.
                    if (nErrorCode != 8) {
                        RefreshActivity();
                    }

                    Logger.i(TAG, "<Ok> button clicked.");
                    m_dialogError = null;
                }
            });
        }

        View _View = inflater.inflate(R.layout.layout_dialog_title, null);
        TextView _textviewTitle = _View.findViewById(R.id.textviewTitle);
        if(_textviewTitle != null) {
            FontHelper.setTextviewFont(_textviewTitle, m_FontRobotoMedium);
            int trans_color = ActivityUIHelper.getColor(_Activity, R.color.AlertDialogTitle);
            _textviewTitle.setTextColor(trans_color);
            _textviewTitle.setText(_Activity.getResources().getString(R.string.mobile_hotspot_error_msg_title));
        }
        builder.setCustomTitle(_View);

        // For codes 12, 13 and 1 the widget result is cleared and Wi-Fi restored as the dialog is
        // built, before the user presses anything. Clearing the stored flag means Wi-Fi comes back
        // once.
        if ((nErrorCode == 12) ||
                (nErrorCode == 13) ||
                (nErrorCode == 1)) {
            // Clear last entitlement result
            WidgetUpdator.clearLastEntitlementResult();
            // Call for updating the widget
            WidgetUpdator.updateLast(m_Activity);

            boolean isWifiReEnabled = PreferencesUtils.getTurnOnWiFiAfterMHSFlag(m_Activity);
            PreferencesUtils.setTurnOnWiFiAfterMHSFlag(m_Activity, false);
            if (isWifiReEnabled) {
                com.selsavan.utils.NetworkUtils.EnableWifi(m_Activity);
            }
        }

        // The field is set before show(), so any later ErrorDialog call returns early until a
        // button clears it.
        m_dialogError = builder.create();

        m_dialogError.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null) {
                    button.setFocusable(true);
                    button.setFocusableInTouchMode(true);
                    int trans_color = ActivityUIHelper.getColor(m_Activity, R.color.Transparent);
                    button.setBackgroundColor(trans_color);
                    button.requestFocus();
                }
            }
        });

        m_dialogError.show();

        // Makes the message focusable in touch mode, alongside the button fonts.
        TextView textView = m_dialogError.findViewById(android.R.id.message);
        if (textView != null) {
            FontHelper.setTextviewFont(textView, m_FontRobotoRegular);
            textView.setFocusableInTouchMode(true);
        }

        TextView positive = m_dialogError.findViewById(android.R.id.button1);
        FontHelper.setTextviewFont(positive, m_FontRobotoRegular);

        TextView negative = m_dialogError.findViewById(android.R.id.button2);
        FontHelper.setTextviewFont(negative, m_FontRobotoRegular);
    }

    // Mobile hotspot service <---> MhsControl communication

    public class ServiceBroadCastReceiver extends BroadcastReceiver {
        private Activity m_instance;

        public ServiceBroadCastReceiver(Activity _Activity) {
            m_instance = _Activity;
        }

        @Override
        public void onReceive(Context _Context, Intent _Intent) {
            String _Action = _Intent.getAction();
            if (TextUtils.isEmpty(_Action)) {
                return;
            }

            int nAction = -1;
            switch (_Action) {
                case "com.selsavan.mobilehotspot.Entitlement.Result":
                    nAction = 0;
                    break;
                case "com.selsavan.mobilehotspot.hide.Eligibility":
                    nAction = 1;
                    break;
                case "com.selsavan.mobilehotspot.update.Eligibility":
                    nAction = 2;
                    break;
                case "com.selsavan.mobilehotspot.refreshdetail":
                    nAction = 3;
                    break;
                case "com.selsavan.mobilehotspot.refresh_devices_list":
                    nAction = 4;
                    break;
                case "com.selsavan.mobilehotspot.command":
                    nAction = 5;
                    break;
            }

            switch (nAction) {
                // Entitlement result
                case 0:
                    EligibilityResult(_Intent);
                    break;
                // Close Eligibility dialog
                case 1: {
                    // With "DisableSwitch" set, the switch is turned off through UpdateSwitch,
                    // which also detaches its listener.
                    boolean _DisableSwitch = _Intent.getBooleanExtra("DisableSwitch", false);

                    if (_DisableSwitch) {
                        UpdateSwitch(false);
                    }

                    HideEligibilityDialog();
                    RefreshActivity();
                }
                break;
                // Update Eligibility dialog text
                case 2: {
                    // The dialog text changes only when both "title" and "message" extras are
                    // present.
                    if (_Intent.hasExtra("title") && _Intent.hasExtra("message")) {
                        String _Title = _Intent.getStringExtra("title");
                        String _Message = _Intent.getStringExtra("message");

                        updateEligibilityDialog(_Title, _Message);
                    }
                }
                break;
                // Refresh activity
                case 3:
                    RefreshUI();
                    break;
                case 4: {
                    // Checks only the device's hotspot state, without the pending-acknowledgement
                    // check that IsMobileHotSpotRunning adds.
                    boolean _IsMobileHotSpotRunning = com.selsavan.utils.NetworkUtils.IsMobileHotSpotRunning(m_instance);

                    RefreshDevices(_IsMobileHotSpotRunning);
                }
                break;
                case 5: {
                    // "ShowProgress" true replaces the data progress dialog with a fresh one;
                    // false hides it on the UI thread and then waits 500 ms. A missing extra does
                    // nothing.
                    if (_Intent.hasExtra("ShowProgress")) {
                        boolean _ShowProgress = _Intent.getBooleanExtra("ShowProgress", false);
                        if (_ShowProgress) {
                            HideProgressDatasConnectionDialog();
                            m_progressDatasConnection = ShowProgressDialog(m_Activity, m_Activity.getResources().getString(R.string.mhs_hotspot_title), m_Activity.getResources().getString(R.string.mhs_activation_in_progress));
                            Logger.i(TAG, "ShowProgressDialog(" + m_Activity.getResources().getString(R.string.mhs_activation_in_progress) + ")");
                        } else {

                            if ((m_Activity != null) && (!m_Activity.isFinishing())) {
                                m_Activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        HideProgressDatasConnectionDialog();
                                    }
                                });
                                Delay(500);
                            }
                        }
                    }
                }
                break;
                default:
                    Logger.d(TAG, "onReceive() action ignored: " + _Action);
            }
        }
    }

    /**
     * Applies the regular font, and the size from SetTextSize when one is set, to both the closed
     * spinner view and each drop-down row. The item layout's root must be a TextView because of
     * the casts.
     */
    protected class MySpinnerAdapter extends ArrayAdapter<String> {
        protected MySpinnerAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView av = (TextView) super.getView(position, convertView, parent);

            FontHelper.setTextviewFont(av, m_FontRobotoRegular);
            if (m_Textsize != -1) {
                av.setTextSize(TypedValue.COMPLEX_UNIT_DIP, m_Textsize);
            }

            return av;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView av = (TextView) super.getDropDownView(position, convertView, parent);

            if (av != null) {
                FontHelper.setTextviewFont(av, m_FontRobotoRegular);
                if (m_Textsize != -1) {
                    av.setTextSize(TypedValue.COMPLEX_UNIT_DIP, m_Textsize);
                }
            }
            return av;
        }

        /**
         * Stores the size in MhsControl's shared field; it applies to both adapters from the next
         * getView or getDropDownView call.
         */
        public void SetTextSize(int _TextSize) {
            m_Textsize = _TextSize;
        }
    }

    /**
     * Opens the data-usage disclaimer; ShowDisclaimerDialog ignores the click while one is already
     * showing.
     */
    private View.OnClickListener mMhsDataUsageDisclaimerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ShowDisclaimerDialog();
        }
    };
}
