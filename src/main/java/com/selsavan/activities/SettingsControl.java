/*
 * Builds a settings screen inside a supplied view, showing or hiding rows and wiring their buttons
 * to listeners that open web pages, show dialogs, toggle stored preferences or control logging.
 * CheckUsage reads the usage meter and sets the two plan flags, and InitControls reads them, so
 * CheckUsage must run first or the bill-ready and hotspot rows stay hidden. InitControls also
 * gates the hidden diagnostic entries on the volume-up and volume-down flags held by
 * ActivityUIHelper. All listeners share m_Activity and m_View, and the delayed work uses mHandler.
 * That delayed work covers stopping the log, closing the info dialog and sending accessibility
 * events.
 */
package com.selsavan.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.app.Log;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.utils.UsageMeterUtils;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsageMeter;
import com.selsavan.libusagemeter.UsagePlan;
import com.selsavan.reporting.ReportingManager;
import com.selsavan.utils.DeviceHelp;
import com.selsavan.utils.NetworkUtils;
import com.selsavan.utils.PreferencesUtils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SettingsControl {
	public static int MY_PERMISSIONS_REQUEST_ALL_NEEDED = 1;
	private static final String TAG = "SettingsControl";

	/**
	 * Passed to Logger.StartLogging when a log is saved.
	 */
	private static final boolean DEBUG_LOGS = false;
	private static final boolean DEBUG_OPTIONS = false;

	private Activity m_Activity;
	private View m_View;
	private SwitchCompat m_SwitchBillNotification;
	private SwitchCompat m_Switch_Mobile_Hotspot;
	private Handler mHandler;
	private AccessibilityManager m_accessibilityManager;
	/**
	 * Set to true only by CheckUsage, for a synced non-prepaid plan when no GoPhone is detected;
	 * InitControls shows the bill-ready row only when it is true.
	 */
	private boolean m_bPospaidPlan;
	/**
	 * Set to true by CheckUsage when the meter is synced or plan 1 has a nonzero allotment;
	 * InitControls shows the mobile hotspot row only when it is true.
	 */
	private boolean m_bIsSync;
	/**
	 * Non-null while an info dialog is on screen; ShowInfoDialog refuses to open a second one
	 * until HideInfoDialog clears it.
	 */
	private Dialog m_dialogInfo;


	////////////////////////////////////////////////////////////////////////////////
	//
	// SettingsControl
	//
	public SettingsControl(Activity pActivity, View pView) {
		m_SwitchBillNotification = null;
		m_Switch_Mobile_Hotspot = null;
		// new Handler() binds to the Looper of the constructing thread, so the object must be
		// built on the UI thread for the delayed runnables to touch views.
		mHandler = new Handler();
		m_bPospaidPlan = false;
		m_bIsSync = false;
		m_dialogInfo = null;
		m_Activity = pActivity;
		ActivityUIHelper.INSTANCE.Init(m_Activity);
		m_View = pView;
		// Cached for SelectTitle, which only sends events when accessibility is enabled.
		m_accessibilityManager = (AccessibilityManager)m_Activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
	}

	/**
	 * Uses plan 1 of the usage meter to set the flags that InitControls reads; does nothing when
	 * the service has no meter yet. Flags are only ever set to true here, so a later call cannot
	 * clear them.
	 */
	public void CheckUsage() {
		UsageMeter usage = null;
		UsagePlan plan = null;
		if (MainUsageService.INSTANCE.getUsage() != null) {
			usage = MainUsageService.INSTANCE.getUsage();
			plan = usage.GetOrCreatePlan(1);
			// A plan counts as synced either through the meter's own sync state or through a
			// nonzero allotment on the plan.
			if (usage.isSync() || (plan != null && plan.getAlloted() != 0)) {
				m_bIsSync = true;
				if (!plan.isPrepaid()) {
					if (!ActivityUIHelper.INSTANCE.IsGoPhoneDetected()) {
						m_bPospaidPlan = true;
					}
				}
			}
		}
	}

	public void InitControls() {

		if (m_View == null) {
			return;
		}

		// Displays a version string derived from the package versionCode instead of the
		// versionName.
		final TextView textAppVersion = (TextView)m_View.findViewById(R.id.TextViewAppVersion);

		if (textAppVersion != null) {
			PackageManager pm = m_Activity.getPackageManager();
			int versionInt = 0;
			int buildInt = 1;
			try {
				int versionCode = pm.getPackageInfo(m_Activity.getPackageName(), 0).versionCode;
				// The thousands become the version and the remainder the build: versionCode 21005
				// gives versionInt 21 and buildInt 5.
				versionInt = versionCode / 1000;
				buildInt = versionCode - versionInt * 1000;
			} catch (PackageManager.NameNotFoundException e) {
				// If the package lookup fails, buildInt keeps its initial 1, so the text becomes
				// "version 1.0 Build 001".
				versionInt = 10;
			}
			String versionCodeStr = String.valueOf(versionInt);
			// The first digit becomes the major part and the rest the minor part: 21 gives "2.1",
			// 123 gives "1.23", and 0 gives "0." since the second substring is empty.
			String versionName = versionCodeStr.substring(0, 1) + "." + versionCodeStr.substring(1, versionCodeStr.length());
			// %03d pads the build to three digits (5 becomes "005"), and Locale.US keeps the
			// digits ASCII whatever the device locale.
			textAppVersion.setText(String.format(Locale.US, "version %s Build %03d", versionName, buildInt));
		}

		TextView wirelessNumber = (TextView) m_View.findViewById(R.id.TextViewWirelessNumber);
		if (wirelessNumber != null) {
			String wireless_number = UsageMeterUtils.getFormattedPhoneNumber(m_Activity);
			if (wireless_number == null) {
				// String.replace throws on a null replacement, so a missing number becomes an
				// empty string before "{1}" is substituted.
				wireless_number = "";
			}
			wirelessNumber.setText(m_Activity.getResources().getString(R.string.settings_wireless_number).replace("{1}", wireless_number));
		}

		// Each button is looked up and null-checked on its own, so a layout that lacks one still
		// gets the others wired; bt is reused for each lookup.
		Button bt = (Button) m_View.findViewById(R.id.ButtonTermsConditions);
		if (bt != null) {
			bt.setOnClickListener(TermsConditionsListener);
		}

		bt = (Button) m_View.findViewById(R.id.ButtonPrivacyPolicy);
		if (bt != null) {
			bt.setOnClickListener(PrivacyPolicyListener);
		}

		bt = (Button) m_View.findViewById(R.id.ButtonSendFeedback);
		if (bt != null) {
			bt.setOnClickListener(SendFeedBackListener);
		}

		bt = (Button) m_View.findViewById(R.id.ButtonDeviceHelp);
		if (bt != null) {
			bt.setOnClickListener(DeviceHelpListener);
		}

		bt = (Button) m_View.findViewById(R.id.ButtonPersonalInformation);
		if (bt != null) {
			bt.setOnClickListener(PersonalInformationListener);
		}

		ViewGroup relLayout = (ViewGroup) m_View.findViewById(R.id.RelativeLayoutPhonePermission);
		ViewGroup relLayoutSms = (ViewGroup) m_View.findViewById(R.id.RelativeLayoutSmsPermission);
		ViewGroup relLayoutLocation = (ViewGroup) m_View.findViewById(R.id.RelativeLocationPermission);
		ViewGroup relLayoutStorage = (ViewGroup) m_View.findViewById(R.id.RelativeStoragePermission);

		// The four permission rows are always hidden here, whatever the current permission state.
		if (relLayout != null) {
			relLayout.setVisibility(View.GONE);
		}
		if (relLayoutSms != null) {
			relLayoutSms.setVisibility(View.GONE);
		}
		if (relLayoutLocation != null) {
			relLayoutLocation.setVisibility(View.GONE);
		}
		if (relLayoutStorage != null) {
			relLayoutStorage.setVisibility(View.GONE);
		}

		ViewGroup relLayoutBillReadyNotification = (ViewGroup) m_View.findViewById(R.id.RelativeLayoutBillReadyNotifications);
		if (relLayoutBillReadyNotification != null) {
			// Depends on m_bPospaidPlan, which is false unless CheckUsage ran first and found a
			// postpaid plan.
			if (m_bPospaidPlan) {
				relLayoutBillReadyNotification.setVisibility(View.VISIBLE);

				m_SwitchBillNotification = (SwitchCompat) m_View.findViewById(R.id.switch_bill_ready);
				if (m_SwitchBillNotification != null) {
					boolean eventActive = PreferencesUtils.getBillNotificationEvent(m_Activity);
					// The checked state is set before the listener is attached, so loading the
					// stored value does not fire the listener and write it back.
					m_SwitchBillNotification.setChecked(eventActive);
					m_SwitchBillNotification.setOnCheckedChangeListener(mSwitchBillNotificationListener);
					// The listener has not fired for the initial state, so the accessibility
					// description is set here directly.
					UpdateBillReadySwitchDescription(eventActive);
				}
			} else {
				relLayoutBillReadyNotification.setVisibility(View.GONE);
			}
		}

		ViewGroup relLayoutMobileHotspotNotification = (ViewGroup) m_View.findViewById(R.id.RelativeLayoutMobileHotspotNotifications);
		if (relLayoutMobileHotspotNotification != null) {
			if (m_bIsSync) {
				relLayoutMobileHotspotNotification.setVisibility(View.VISIBLE);

				m_Switch_Mobile_Hotspot = (SwitchCompat) m_View.findViewById(R.id.switch_Mobile_Hotspot);
				if (m_Switch_Mobile_Hotspot != null) {
					boolean eventActive = PreferencesUtils.getMhsNotificationEvent(m_Activity);
					m_Switch_Mobile_Hotspot.setChecked(eventActive);
					m_Switch_Mobile_Hotspot.setOnCheckedChangeListener(mSwitchMobileHotspotListener);
					UpdateMobileHotspotSwitchDescription(eventActive);
				}
			} else {
				relLayoutMobileHotspotNotification.setVisibility(View.GONE);
			}
		}

		ViewGroup relLayoutGoPhoneOptions = (ViewGroup) m_View.findViewById(R.id.LinearLayoutGoPhoneOptions);
		ViewGroup hiddenOptions = (ViewGroup) m_View.findViewById(R.id.LinearLayoutHiddenOptions);
		TextView forceReportingButton = (TextView) m_View.findViewById(R.id.TextViewForceReporting);
		TextView logButton = (TextView) m_View.findViewById(R.id.TextViewEnableDisableLog);
		TextView saveLogButton = (TextView) m_View.findViewById(R.id.TextViewSaveLog);
		TextView changeUrlsButton = (TextView) m_View.findViewById(R.id.TextViewChangeUrls);
		TextView proxyLogButton = (TextView) m_View.findViewById(R.id.TextViewEnableDisableProxyLog);
		TextView tGuardSmsButton = (TextView) m_View.findViewById(R.id.TextViewShowHideTGuardSms);

		TextView autoLoginButton = (TextView) m_View.findViewById(R.id.TextViewGoPhoneAutoLoginIsOnorOff);
		TextView resetPwButton = (TextView)m_View.findViewById(R.id.TextViewGoPhoneResetPassword);

		// Volume-up enables the force-reporting entry; volume-down enables the log toggle, URL
		// editing, TGuard SMS and proxy log entries.
		boolean adminOptions = ActivityUIHelper.INSTANCE.IsVolumeUp();
		boolean clientOptions = ActivityUIHelper.INSTANCE.IsVolumeDown();
		boolean actLog = Log.GetIsLogEnabled();

		// The hidden-options container is removed only when neither flag is set; otherwise each
		// entry below decides its own visibility.
		if ((hiddenOptions != null) && (adminOptions == false) && (clientOptions == false)) {
			hiddenOptions.setVisibility(View.GONE);
		}

		// Force Report
		if (forceReportingButton != null) {
			if (adminOptions) {
				forceReportingButton.setOnClickListener(mForceReportingListener);
			} else {
				forceReportingButton.setVisibility(View.GONE);
			}
		}

		if (logButton != null) {
			// An active log always shows the disable text, even without the volume-down flag, so
			// logging can be turned off once it is on.
			if (actLog) {
				logButton.setText(m_Activity.getResources().getString(R.string.disable_log));
			}
			else {
				if (clientOptions) {
					logButton.setText(m_Activity.getResources().getString(R.string.enable_log));
				}
				else {
					logButton.setVisibility(View.GONE);
				}
			}
			// The listener is attached in exactly the cases where the button stays visible.
			if (actLog || clientOptions) {
				logButton.setOnClickListener(mEnableDisableLogListener);
			}
		}

		if (saveLogButton != null) {
			// Saving is offered only while logging is active at the time the controls are built;
			// UpdateLogState changes this later.
			if (actLog) {
				saveLogButton.setOnClickListener(mSaveLogListener);
			}
			else {
				saveLogButton.setVisibility(View.GONE);
			}
		}

		if (changeUrlsButton != null) {
			if (clientOptions) {
				changeUrlsButton.setOnClickListener(mChangeUrlsListener);
			} else {
				changeUrlsButton.setVisibility(View.GONE);
			}
		}

		if (tGuardSmsButton != null) {
			if (clientOptions) {
				UpdateTGuardSmsState(PreferencesUtils.IsShowTGuardSms(m_Activity));
				tGuardSmsButton.setOnClickListener(mTGuardSmsListener);
			} else {
				tGuardSmsButton.setVisibility(View.GONE);
			}
		}

		if (proxyLogButton != null) {
			if (clientOptions) {
				UpdateProxyLogState(PreferencesUtils.GetProxyLog(m_Activity));
				proxyLogButton.setOnClickListener(mEnableDisableProxyLogListener);
			} else {
				proxyLogButton.setVisibility(View.GONE);
			}
		}

		if (relLayoutGoPhoneOptions != null) {
			// Both conditions are required, and the reset-password listener casts m_Activity to
			// ActivityHome, relying on this instanceof check.
			if (ActivityUIHelper.INSTANCE.IsGoPhoneDetected() && m_Activity instanceof ActivityHome) {
				relLayoutGoPhoneOptions.setVisibility(View.VISIBLE);
				if ((autoLoginButton != null) && (resetPwButton != null)) {

					boolean autoLogin = PreferencesUtils.IsGoPhoneAutoLogin(m_Activity);
					String savedPwd = PreferencesUtils.getLoginPassword(m_Activity);
					// With no saved password, the auto-login entry is greyed out, keeps its layout
					// text and gets no click listener; reset password is wired in either case.
					if (TextUtils.isEmpty(savedPwd)) {
						autoLoginButton.setTextColor(m_Activity.getResources().getColor(R.color.attGray2));
					} else {
						autoLoginButton.setTextColor(m_Activity.getResources().getColor(R.color.attDarkGray));
						autoLoginButton.setText(autoLogin ? m_Activity.getResources().getString(R.string.goPhonePinPad_gophone_menu_auto_login_is_on) :
														m_Activity.getResources().getString(R.string.goPhonePinPad_gophone_menu_auto_login_is_off));
						autoLoginButton.setOnClickListener(mGoPhoneAutoLoginIsOnorOffListener);
					}
					resetPwButton.setOnClickListener(mGoPhoneResetPasswordListener);
				}
			} else {
				relLayoutGoPhoneOptions.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sends selected and focused accessibility events for tv, so the screen reader moves to the
	 * title; it does nothing when tv is null or accessibility is off. Each call posts a new
	 * runnable, and none is removed.
	 */
	public void SelectTitle(final TextView tv) {
		if ((tv != null) && m_accessibilityManager.isEnabled()) {
			Runnable mRunnable = new Runnable() {
				@Override
				public void run() {
					tv.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
					tv.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				}
			};
			// The selected and focused events are sent one second later, through the handler.
			mHandler.postDelayed(mRunnable, TimeUnit.SECONDS.toMillis(1));
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	// RequestPermission
	//
	@TargetApi(Build.VERSION_CODES.M)
	private void RequestPermission(String pPermission){
		// The runtime check is needed because @TargetApi only silences lint and does not stop the
		// call on older devices.
		if (android.os.Build.VERSION.SDK_INT>=23) {
			ActivityUIHelper.INSTANCE.RequestPermission(m_Activity, pPermission);
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	// UpdateLogState
	//
	public void UpdateLogState(boolean pLogEnabled) {
		// Brings the log button text and save-log visibility in line with pLogEnabled, for example
		// after logging is toggled elsewhere. When the save button becomes visible, its listener
		// is attached again, because InitControls attaches it only when logging was already
		// active.
		if (m_View == null) {
			return;
		}
		TextView logButton = (TextView) m_View.findViewById(R.id.TextViewEnableDisableLog);
		if (logButton != null) {
			if (pLogEnabled) {
				logButton.setText(m_Activity.getResources().getString(R.string.disable_log));
			}
			else {
				logButton.setText(m_Activity.getResources().getString(R.string.enable_log));
			}
		}

		TextView saveLogButton = (TextView) m_View.findViewById(R.id.TextViewSaveLog);
		if (saveLogButton != null) {
			if (pLogEnabled) {
				saveLogButton.setVisibility(View.VISIBLE);
				saveLogButton.setOnClickListener(mSaveLogListener);
			}
			else {
				saveLogButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Posted one second after the disable click while a progress dialog is up. It updates the
	 * views and dismisses the dialogs on the handler thread, then turns logging off on a worker
	 * thread.
	 */
	private Runnable StoppingLogRunnable = new Runnable() {
		public void run() {
			UpdateLogState(false);

			if (m_View != null) {
				TextView saveLogButton = (TextView) m_View.findViewById(R.id.TextViewSaveLog);
				if (saveLogButton != null) {
					saveLogButton.setVisibility(View.GONE);
				}
			}

			ActivityUIHelper.INSTANCE.HideProgressDialog();
			ActivityUIHelper.INSTANCE.ClosePopupDialog(m_Activity);

			// Stopping the logger runs off the main thread. On phones a broadcast then asks other
			// log views to refresh; on tablets none is sent.
			new Thread(new Runnable() {
				public void run() {
					Log.SetLogEnabled(false);
					Logger.INSTANCE.StartLogging(m_Activity, false, false);
					if (!NetworkUtils.isTablet(m_Activity)) {
						Intent intent = new Intent("com.selsavan.refresh_settings_logs");
						m_Activity.sendBroadcast(intent);
					}
				}
			}).start();
		}
	};

	/**
	 * The label names the action the next click performs: enabled shows the disable text, disabled
	 * shows the enable text.
	 */
	private void UpdateProxyLogState(boolean pProxyLogEnabled) {
		if (m_View == null) {
			return;
		}
		TextView logButton = (TextView)m_View.findViewById(R.id.TextViewEnableDisableProxyLog);
		if (logButton != null) {
			if (pProxyLogEnabled) {
				logButton.setText(m_Activity.getResources().getString(R.string.disable_proxylog));
			}
			else {
				logButton.setText(m_Activity.getResources().getString(R.string.enable_proxylog));
			}
		}
	}

	/**
	 * As with the proxy log label, the text names the next action: shown state shows the hide
	 * text.
	 */
	private void UpdateTGuardSmsState(boolean IsShowTGuardSms) {
		if (m_View == null) {
			return;
		}
		TextView tGuardSmsButton = (TextView)m_View.findViewById(R.id.TextViewShowHideTGuardSms);
		if (tGuardSmsButton != null) {
			if (IsShowTGuardSms) {
				tGuardSmsButton.setText(m_Activity.getResources().getString(R.string.hide_tguard_sms));
			}
			else {
				tGuardSmsButton.setText(m_Activity.getResources().getString(R.string.show_tguard_sms));
			}
		}
	}

	/**
	 * Shows the text of pResId in a non-cancelable dialog that closes itself after two seconds.
	 * While one is open, further calls return at once, so repeated taps within the two seconds
	 * show nothing new.
	 */
	void ShowInfoDialog(int pResId){
		if(m_dialogInfo!=null) {
			return;
		}
		LayoutInflater inflater = m_Activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.ui_dialog_clipboard, (ViewGroup) m_Activity.findViewById(R.id.dialog_layout_root));
		AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity);
		builder.setView(layout);
		builder.setCancelable(false);

		m_dialogInfo = builder.create();

		m_dialogInfo.show();

		// The text view is looked up after show(), once the dialog's view hierarchy is in place.
		TextView txtTextInfo = (TextView) m_dialogInfo.findViewById(R.id.TextViewClipboardInfo);
		if (txtTextInfo != null) {
			txtTextInfo.setText(m_Activity.getString(pResId));
		}

        // Dismiss the popup window after 2 seconds
		mHandler.postDelayed(CloseDialogInfo, 2000);
	}

	/**
	 * Posted by ShowInfoDialog; the handler runs it on the UI thread to close the dialog.
	 */
	private final Runnable CloseDialogInfo = new Runnable() {
		public void run() {
			HideInfoDialog();
		}
	};


	private void HideInfoDialog(){
		// Clearing the field after cancel lets the next ShowInfoDialog call open a new dialog.
		if(m_dialogInfo!=null){m_dialogInfo.cancel();}m_dialogInfo =null;
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	// mSwitchBillNotificationListener
	//
	private CompoundButton.OnCheckedChangeListener mSwitchBillNotificationListener =
			new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Persists the new state first, then updates the spoken description so it
					// matches the switch.
					PreferencesUtils.setBillNotificationEvent(m_Activity, isChecked);
					UpdateBillReadySwitchDescription(isChecked);
				}
			};

	////////////////////////////////////////////////////////////////////////////////
	//
	// mSwitchMobileHotspotListener
	//
	private CompoundButton.OnCheckedChangeListener mSwitchMobileHotspotListener =
			new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Same pattern as the bill-ready switch, for the mobile hotspot preference.
					PreferencesUtils.setMhsNotificationEvent(m_Activity, isChecked);
					UpdateMobileHotspotSwitchDescription(isChecked);
				}
			};

	////////////////////////////////////////////////////////////////////////////////
	//
	// TermsConditionsListener
	//
	private View.OnClickListener TermsConditionsListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			NetworkUtils.OpenBrowser(m_Activity, m_Activity.getResources().getString(R.string.att_eula_url));
		}
	};

	////////////////////////////////////////////////////////////////////////////////
	//
	// PrivacyPolicyListener
	//
	private View.OnClickListener PrivacyPolicyListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			NetworkUtils.OpenBrowser(m_Activity, m_Activity.getResources().getString(R.string.att_privacy_policy_url));
		}
	};

	////////////////////////////////////////////////////////////////////////////////
	//
	// SendFeedBackListener
	//
	private View.OnClickListener SendFeedBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			ActivityUIHelper.INSTANCE.ShowFeedBackDialog(m_Activity);
		}
	};

	////////////////////////////////////////////////////////////////////////////////
	//
	// DeviceHelpListener
	//
	private View.OnClickListener DeviceHelpListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Launches the installed device-help app when it is reported available; a launch
			// failure is only logged, with no fallback to the web page.
			if (DeviceHelp.INSTANCE.IsDeviceHelpAppAvailable()) {
				try{
					PackageManager packageManager = m_Activity.getPackageManager();
					m_Activity.startActivity(DeviceHelp.INSTANCE.GetDeviceHelpIntent());
				}catch (Exception e) {
					Logger.e(TAG,"Error when launching Device Help App: "+e.getMessage());
				}
			} else {
				// Without the app, the help page opens in a browser instead.
				NetworkUtils.OpenBrowser(m_Activity, m_Activity.getResources().getString(R.string.devicehelp_url));
			}
		}
	};

	////////////////////////////////////////////////////////////////////////////////
	//
	// PersonalInformationListener
	//
	private View.OnClickListener PersonalInformationListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			NetworkUtils.OpenBrowser(m_Activity, m_Activity.getResources().getString(R.string.att_personal_information_url));
		}
	};

	////////////////////////////////////////////////////////////////////////////////
	//
	// mForceReportingListener
	//
	private View.OnClickListener mForceReportingListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Requests an immediate report sync, then closes the popup dialog.
			ReportingManager.INSTANCE.ForceSync(m_Activity);
			ActivityUIHelper.INSTANCE.ClosePopupDialog(m_Activity);
		}
	};

	////////////////////////////////////////////////////////////////////////////////
	//
	// mEnableDisableLogListener
	//
	private View.OnClickListener mEnableDisableLogListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// When logging is on, the progress dialog stays up for the one-second delay until
			// StoppingLogRunnable hides it. When logging is off, this listener only opens the
			// save-options dialog and does not change the log flag itself.
			if (Log.GetIsLogEnabled()) {
				ActivityUIHelper.INSTANCE.ShowProgressDialog(m_Activity, R.string.waitMessage, false);
				mHandler.postDelayed(StoppingLogRunnable, 1000);
			}
			else {
				ActivityUIHelper.INSTANCE.ShowSelectSaveLogOptionsDialog(m_Activity);
				ActivityUIHelper.INSTANCE.ClosePopupDialog(m_Activity);
			}
		}
	};
	private View.OnClickListener mSaveLogListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The popup is closed and a progress message shown before the worker thread starts.
			ActivityUIHelper.INSTANCE.ShowProgressDialog(m_Activity, R.string.logging_saving_log, false);
			ActivityUIHelper.INSTANCE.ClosePopupDialog(m_Activity);

			new Thread(new Runnable() {
				public void run() {
					// On the worker thread, the log flag is cleared and the logger restarted with
					// DEBUG_LOGS before the restart-after-save and save calls, in that order.
					Log.SetLogEnabled(false);
					Logger.INSTANCE.StartLogging(m_Activity, DEBUG_LOGS, false);
					Logger.INSTANCE.RestartLogAfterSaved();
					Logger.INSTANCE.SaveLog(m_Activity);
				}
			}).start();
		}
	};
	private View.OnClickListener mChangeUrlsListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			ActivityUIHelper.INSTANCE.EditUrls(m_Activity);
			ActivityUIHelper.INSTANCE.ClosePopupDialog(m_Activity);
		}
	};
	private View.OnClickListener mEnableDisableProxyLogListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Flips the stored proxy-log flag, then reads it back so the label follows the stored
			// value rather than the local guess.
			if (!PreferencesUtils.GetProxyLog(m_Activity)) {
				PreferencesUtils.setProxyLog(m_Activity, true);
			}
			else {
				PreferencesUtils.setProxyLog(m_Activity, false);
			}
			UpdateProxyLogState(PreferencesUtils.GetProxyLog(m_Activity));
		}
	};
	private View.OnClickListener mTGuardSmsListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Flips the stored TGuard SMS flag and reads it back to set the label.
			if (!PreferencesUtils.IsShowTGuardSms(m_Activity)) {
				PreferencesUtils.SetShowTGuardSms(m_Activity, true);
			}
			else {
				PreferencesUtils.SetShowTGuardSms(m_Activity, false);
			}
			boolean isShowTGuardSms = PreferencesUtils.IsShowTGuardSms(m_Activity);
			UpdateTGuardSmsState(isShowTGuardSms);
			if (isShowTGuardSms) {
				// The observer is unregistered first, so any earlier one is dropped before a new
				// one is registered.
				ActivityUIHelper.INSTANCE.UnregisterSmsObserver();
				ActivityUIHelper.INSTANCE.RegisterSmsObserver(m_Activity);
			}
			else {
				ActivityUIHelper.INSTANCE.UnregisterSmsObserver();
			}
		}
	};

	//***************************************************************
	//AutoLogin
	private View.OnClickListener mGoPhoneAutoLoginIsOnorOffListener = new View.OnClickListener(){
		public void onClick(View v){
			// Flips auto-login, then reads the stored value back to choose which on/off message
			// the info dialog shows.
			boolean autoLoginState = PreferencesUtils.IsGoPhoneAutoLogin(m_Activity);
			PreferencesUtils.setGoPhoneAutoLogin(m_Activity, !autoLoginState);
			ShowInfoDialog(PreferencesUtils.IsGoPhoneAutoLogin(m_Activity) ? R.string.goPhonePinPad_gophone_menu_auto_login_is_on : R.string.goPhonePinPad_gophone_menu_auto_login_is_off);
			ActivityUIHelper.INSTANCE.ClosePopupDialog(m_Activity);
		}
	};

	private View.OnClickListener mGoPhoneResetPasswordListener = new View.OnClickListener() {
		public void onClick(View v) {
			((ActivityHome)m_Activity).ConfirmResetPassword();
			ActivityUIHelper.INSTANCE.ClosePopupDialog(m_Activity);
		}
	};

	/**
	 * Requires m_SwitchBillNotification to be non-null; it is called only after InitControls found
	 * the switch, or from that switch's own listener.
	 */
	private void UpdateBillReadySwitchDescription(boolean pEnabled) {
		int resId = pEnabled ? R.string.accessibility_settings_switch_bill_ready_is_on : R.string.accessibility_settings_switch_bill_ready_is_off;
		m_SwitchBillNotification.setContentDescription(m_Activity.getResources().getString(resId));
	}

	/**
	 * Same precondition as above, for m_Switch_Mobile_Hotspot.
	 */
	private void UpdateMobileHotspotSwitchDescription(boolean pEnabled) {
		int resId = pEnabled ? R.string.accessibility_settings_switch_mobile_hotspot_is_on : R.string.accessibility_settings_switch_mobile_hotspot_is_off;
		m_Switch_Mobile_Hotspot.setContentDescription(m_Activity.getResources().getString(resId));
	}
}
