package com.selsavan.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.control.CircleView;
import com.selsavan.control.CustomAlertDialog;
import com.selsavan.control.CustomAlertDialog.OnAlertDialogListener;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.libcommon.utils.NetworkUtils;
import com.selsavan.mobilehotspot.ClientsHotSpotManager;
import com.selsavan.notifications.NotificationItem;
import com.selsavan.sms.SmsHelper;
import com.selsavan.utils.FontHelper;
import com.selsavan.utils.PermissionUtils;
import com.selsavan.utils.PreferencesUtils;
import com.selsavan.utils.UsageMeterUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ActivityHome extends ActivityBase {
	/**
	 * Shared by every instance because it is static. It serializes the SmsHelper update and delete
	 * calls made from messageUpdated and deleteItem.
	 */
	private static final Lock updateMessageLock = new ReentrantLock();

	private ActivityHome m_activity = null; // Pointer to itself

	private Dialog m_eulaDialog = null;

	// --------------------------------------------------
	// WebView used for the GoPhone login
	private WebView mWanWebView;
	// --------------------------------------------------

	// --------------------------------------------------
	// GoPhone Pin pad
	private String mPin1 = "";
	private String mPin2 = "";
	private String mPin3 = "";
	private String mPin4 = "";
	private EditText mEditPin1 = null;
	private EditText mEditPin2 = null;
	private EditText mEditPin3 = null;
	private EditText mEditPin4 = null;

	// Various Views
	private ViewGroup mLayoutPad = null;
	private ViewGroup mLayoutWebView = null;

	private boolean m_bLoginAborted = false;
	private boolean m_bTimeoutPageLoad = false;

	/**
	 * GoPhone login operation code.
	 */
	public enum OpeCode {
		NONE(0), LOGIN(1), LOGIN_SUBMITTED(2), LOGGED(3), RESET_PASSWORD(4), REQUEST_TEMPORARY_PASSWORD(5), WAITING_TEMPORARY_PASSWORD(6), INPUT_NEW_PASSWORD(
				7);

		private final int value;

		private OpeCode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Values 1 to 7 map to the matching constants. Any other value, including 0, maps to NONE.
		 */
		public OpeCode intToEnum(int i) {
			switch (i) {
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
	 * This Runnable shares its name with ShowWebView(boolean). It clears the abort flag and hides
	 * the progress dialog before swapping the pad for the web view.
	 */
	private final Runnable ShowWebView = new Runnable() {
		@Override
		public void run() {
			m_bLoginAborted = false;
			Logger.d("ActivityHome", "GoPhone Pin Pad: Show WebView.");
			ActivityUIHelper.INSTANCE.HideProgressDialog();
			ShowWebView(true);
		}
	};

	@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
	public void ShowEulaDialog() {
		CustomAlertDialog cad = new CustomAlertDialog(m_activity);
		View view = cad.SetCustomView(R.layout.ui_dialog_showeula);
		OnAlertDialogListener adl = new OnAlertDialogListener() {

			@Override
			public void onPositiveButtonClicked(Dialog mDialog) {
				// Mark popup as viewed (thru shared preferences)
				PreferencesUtils.setShowEulaFlag(m_instance, false);

				// Cancels the dialog and drops the reference, so the field never points at a
				// dismissed dialog.
				mDialog.cancel();
				m_eulaDialog = null;

				RefreshUI();

				Logger.i("ActivityHome", "Accept button clicked");

				boolean isPermissionsOk = false;
				// Runtime permissions start at API 23. Below that they are granted at install, so
				// they count as granted.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					isPermissionsOk = (PermissionUtils.isPermissionGranted(m_instance,
							Manifest.permission.READ_PHONE_STATE) && PermissionUtils.isPermissionGranted(m_instance,
									Manifest.permission.READ_SMS));
				} else {
					isPermissionsOk = true;
				}

				if (!isPermissionsOk) {
					// The dialog id decides the next step: 0 requests permissions, and 2 (or
					// current activity 22) asks the hotspot detail to refresh. Any other id does
					// nothing.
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
		// The dialog is created before the EULA page loads, and it is shown even if the web view
		// lookup fails.
		m_eulaDialog = cad.CreateDialog(false, R.string.eula_accept_button, 0, 0, R.layout.layout_dialog_title, R.string.eula_title);
		// Get a reference to the webview from the dialog box's custom view
		if (view != null) {
			WebView eulaWebView = (WebView) view.findViewById(R.id.webviewEula);
			if (eulaWebView != null) {
				// hide the horizontal scroll bar
				eulaWebView.setHorizontalScrollBarEnabled(false);
				try {
					eulaWebView.setOnTouchListener(new View.OnTouchListener() {
						// Returning false leaves the touch to the WebView, so scrolling still
						// works.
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
		// The empty view is hidden up front. It is shown again only when the alerts layout exists
		// and the count is 0.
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
				// The client count depends on the utils running check, while the extra
				// notification depends on the manager's started flag. These two checks are
				// independent.
				nHSCount = ClientsHotSpotManager.INSTANCE.GetClients().size();
			} else {
				nHSCount = 0;
			}

			// Counts SMS and hotspot clients, plus one more if the hotspot is started. For
			// example, 2 unread SMS, 3 clients and a started hotspot give 6. Only up to three rows
			// are built from this: SMS, devices, and "started" (the last only when there are no
			// clients).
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
						// The singular string is used for exactly one SMS. For more, "{0}" is
						// replaced by the count.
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
				// The "started" row replaces the devices row, so it is added only when no client
				// is connected.
				if (ClientsHotSpotManager.INSTANCE.IsMobileHotspotStarted() && nHSCount == 0) {
					String szTitle = m_activity.getResources().getString(R.string.mobile_hotspot_notification_started);
					String smBody = m_activity.getResources().getString(R.string.mobile_hotspot_notification_is_on);
					notifItems.add(new NotificationItem(szTitle, smBody, NotificationItem.NotifKind.MOBILE_HOTSPOT_STARTED));
				}

				if (notListView != null) {
					// Clears the old rows first so that repeated refreshes do not stack
					// duplicates.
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
										// The broadcast carries the kind's int value, not the enum
										// itself.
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

	public void messageUpdated(Intent intent) {
		if (intent != null) {
			long dateOld = intent.getLongExtra("date", 0);
			boolean favori = intent.getBooleanExtra("favori", false);
			boolean checked = intent.getBooleanExtra("checked", false);
			boolean read = intent.getBooleanExtra("read", false);
			String sender = intent.getStringExtra("sender");
			String text = intent.getStringExtra("text");
			int type = intent.getIntExtra("type", 0);
			// A date of 0 is the default when the "date" extra is absent. In that case no message
			// is updated and only the notification is refreshed.
			if (dateOld != 0) {
				updateMessageLock.lock();
				SmsHelper.INSTANCE.UpdateReadState(m_instance, dateOld, favori, checked, read, sender, text, type);
				updateMessageLock.unlock();
			} else {
				ActivityUIHelper.INSTANCE.UpdateNotification(m_activity);
			}
		}
	}

	public void deleteItem(Intent intent) {
		if (intent != null) {
			// A missing date is passed on as 0.
			long dateOld = intent.getLongExtra("date", 0);
			updateMessageLock.lock();
			SmsHelper.INSTANCE.DeleteMessage(m_instance, dateOld);
			SmsHelper.INSTANCE.RemoveNotification(m_activity, dateOld);
			updateMessageLock.unlock();
			NotificationManager notificationManager = (NotificationManager) m_activity.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				// After the message is removed, the system notification with id 3 is cleared.
				notificationManager.cancel(3);
			}
		}
	}

	// --------------------------------------------------
	// GoPhone Pin Pad
	// --------------------------------------------------
	private void ShowWebView(boolean bShow) {
		// Changes nothing unless both layouts exist. When it does act, exactly one of pad and web
		// view is visible.
		if (mLayoutWebView != null && mLayoutPad != null) {
			mLayoutPad.setVisibility(bShow ? View.GONE : View.VISIBLE);
			mLayoutWebView.setVisibility(bShow ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The operation is stored in preferences, not in a field, so it outlives this activity
	 * instance.
	 */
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
		m_bTimeoutPageLoad = false;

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

			// Code 0 shows the normal prompt. Codes 2, 3, 4 and 10 select their own message, and
			// any other nonzero code falls back to the invalid-password text.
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
				// Live regions exist from API 19. Polite mode lets accessibility services announce
				// the error without interrupting.
				if (Build.VERSION.SDK_INT >= 19) {
					tvError.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
				}
				tvError.setText(sErrMessage);
				tvError.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Without an intent this behaves as code 0 with no reset.
	 */
	public void ShowLoginError(Intent intent) {
		int nErrCode = 0;
		boolean bResetPIN = false;

		if (intent != null) {
			nErrCode = intent.getIntExtra("code", 0);
			bResetPIN = intent.getBooleanExtra("reset", false);
		}

		InitGoPhoneActivation(bResetPIN, nErrCode);
	}

	/**
	 * The web view and its layout are used without null checks, so both must be set before
	 * calling.
	 */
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
		// Gives the reset page 15000 ms, that is 15 s.
		SetTimeoutOperation(15000);
		String sUrl = m_instance.getResources().getString(R.string.activation_gophone_forgot_password);
		// "{0}" in the reset URL is replaced by the customer number.
		sUrl = sUrl.replace("{0}", UsageMeterUtils.getCustomerNumber(m_instance));
		Logger.i("ActivityHome", "GoPhone Pin Pad: Reset url: " + sUrl);
		mWanWebView.loadUrl(sUrl);
	}

	/**
	 * Keeps the stored digit and its EditText in step. Slot numbers outside 1 to 4 are only
	 * logged.
	 */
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

	/**
	 * Fills the first empty slot. Empty input is ignored, and once all four slots hold a value
	 * further input is dropped. The fourth digit starts the login immediately.
	 */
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
				// Only OK stores the auto-login flag. Cancel leaves the preference unchanged.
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

	/**
	 * Joins the slots in order 1 to 4, so "1","2","3","4" gives "1234". Empty slots add nothing.
	 */
	private String getPinCode() {
		String result = "";
		result = result.concat(mPin1);
		result = result.concat(mPin2);
		result = result.concat(mPin3);
		result = result.concat(mPin4);
		return result;
	}

	/**
	 * Uses the same "code" and "reset" extra keys that ShowLoginError reads.
	 */
	void RaiseError(boolean bResetPIN, int nErrCode) {
		Intent newIntent = new Intent("com.selsavan.gophone_show_login_error");
		newIntent.putExtra("code", nErrCode);
		newIntent.putExtra("reset", bResetPIN);
		m_instance.sendBroadcast(newIntent);
	}
}
