/*
 * Hosts the SIM activation website in a WebView and, once the user finishes the web steps, drives
 * the device side of the activation through a background MagThread. Page loading waits for the
 * first telephony service-state callback. On prepaid pages the ICCID and IMEI are filled in by
 * injected JavaScript, and page URLs decide when the Done button replaces Cancel. Done checks
 * readiness, may request a radio reboot, and starts MagThread, which polls the static
 * s_ActivationProgress state through SIM-status checks, MSISDN retrieval and usage sync.
 * Broadcasts carry progress between the thread, the APN state machine and
 * ServiceBroadCastReceiver, which shows dialogs or closes the flow. The thread and its state are
 * static and guarded by s_lock, so they outlive a recreated activity.
 */
package com.selsavan.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.apnservice.ActivationStateReceiver;
import com.selsavan.apnservice.IApnService;
import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.utils.NetworkUtils;
import com.selsavan.utils.UsageMeterUtils;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.reporting.ReportingManager;
import com.selsavan.usagemeter.SimAPIHelper;
import com.selsavan.utils.APNServiceHelper;
import com.selsavan.utils.ActivationUtils;
import com.selsavan.utils.EncryptDecrypt;
import com.selsavan.utils.FontHelper;
import com.selsavan.utils.PreferencesUtils;
import com.selsavan.widget.WidgetUpdator;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ActivityWebview extends Activity {


	public static final String TAG = "ActivityWebview";

	// Activation events handled by ServiceBroadCastReceiver
	public static final String INTENT_EVENT_CLOSE_WEBVIEW = "com.selsavan.close_webview";
	/**
	 * Sent by MagThread when the usage sync has not ended within TIMEOUT_ACTIVATION while the web
	 * view is open; the receiver answers with MagSyncTimeout.
	 */
	public static final String INTENT_EVENT_WEBVIEW_ACTIVATION_WAITING_SYNC_CANCELED_ON_TIMEOUT = "com.selsavan.webview_activation_waiting_sync_canceled_timeout";
	public static final String INTENT_EVENT_WEBVIEW_ACTIVATION_CHECKING_STATUS = "com.selsavan.webview_activation_checking_status";
	public static final String INTENT_EVENT_WEBVIEW_ACTIVATION_ERROR = "com.selsavan.webview_activation_error";
	public static final String INTENT_EVENT_WEBVIEW_ACTIVATION_IN_PROGRESS = "com.selsavan.webview_activation_in_progress";
	public static final String INTENT_EVENT_WEBVIEW_ACTIVATION_REBOOTING_RADIO = "com.selsavan.webview_activation_rebooting_radio";
	/**
	 * Sent by MagThread when no MSISDN appears within TIMEOUT_ACTIVATION while the web view is
	 * open; the receiver answers with OnCancel(true).
	 */
	public static final String INTENT_EVENT_WEBVIEW_ACTIVATION_CANCELED_ON_TIMEOUT = "com.selsavan.webview_activation_canceled_timeout";
	/**
	 * Sent on entering RETRIEVING_MSISDN and after the SIM is found activated; ShowDialog turns it
	 * into the waiting-for-SIM dialog.
	 */
	public static final String INTENT_EVENT_WEBVIEW_WAITING_SIM_ACTIVATION = "com.selsavan.webview_waiting_sim_activation";

	/**
	 * Same name as the window.NativeApp object used by the script injected in onPageFinished.
	 */
	private static final String JS_INTERFACE_NAME = "NativeApp";
	/**
	 * True from onCreate to onDestroy. MagThread reads it on a timeout: with a web view open it
	 * broadcasts a cancel event for the receiver, otherwise it aborts itself.
	 */
	public static volatile boolean s_bWebViewOpen = false;

	// MAG results returned by MagThread()
	private static enum SimState { 
		    IN_PROGRESS, // The status of the SIM is still "A"
		    ACTIVATED, 	 // The status of the SIM is now "U"
		    ERROR        // The request to MAG failed
		}
	
	// Contains the URL of the activation pages
	private String wanUrl;
	
	/**
	 * Counted from s_activationStartedTime and checked only in the RETRIEVING_MSISDN and
	 * WAITING_SYNC_COMPLETED states; with 2000 ms polls that is about 60 checks before the timeout
	 * event.
	 */
	private static final int TIMEOUT_ACTIVATION = 120000; // 2 minutes
	/**
	 * Per page load: armed in onPageStarted and removed in onPageFinished, onReceivedError and
	 * onStop.
	 */
	private final int  TIMEOUT_PAGE_LOAD = 120000; // 2 minutes
	/**
	 * Lets the service-state listener post reload at most once per activity instance.
	 */
	private boolean isStateChangeReloadTriggered = false;
	
	// Reference to itself
	private Context m_instance = null;
	
	// Recipient of the activation and state machine events
	private ServiceBroadCastReceiver m_broadcastreceiver = null;

	// Fonts
	private Typeface m_FontRobotoRegular = null;

	//WebView 
	private WebView wanWebView;
	
	// Current Url
	private String m_CurrentUrl = "";

	// Information on the login (login completed, login failed ...)
	private LoginStatus m_LoginStatus = LoginStatus.None;

	// For ICCID and IMEI copy to clipboard
	private Dialog m_dialogClipboard = null;

	// Prevents double click on done button
	private boolean m_bDoneClicked = false;

	// Part of the url which identifies the EAP postpaid pages
	private String m_EAP_Postpaid_Url_part = "";

	// APN statuses when the webview was created
	private int m_OldAPNStatus = -1;
	/**
	 * Read once in onCreate. IsReadyForActivation compares m_OldAPNStatus with the current status
	 * to choose the radio-reboot path, and the final status is logged.
	 */
	private int m_OldAPNFinalStatus = -1;

	/**
	 * Static, so the runnables posted here are not tied to one activity; onStop removes this
	 * instance's reload and page-timeout posts.
	 */
	private static final Handler mHandler = new Handler();

	// For handling loading error dialog
	private Dialog m_ErrorDialog;

	private ProgressDialog progressDialog;
	
	// Contains the activation plan of the SIM card
	private static ActivationUtils.ActivationPlan m_plan = ActivationUtils.ActivationPlan.EAPPostpaidPlan;
	
	/**
	 * Read in onCreate before LoadUrl can run, then injected into the prepaid pages and offered
	 * for clipboard copy.
	 */
	private String m_Iccid = "";
	private String m_Imei = "";
	
	/**
	 * Recreated in every onCreate. It is static so that CloseActivationDialog, which EndMagThread
	 * also calls from MagThread, can reach it.
	 */
	private static DialogActivation	 s_DialogActivation = null;
	
	/**
	 * Set when Done starts an activation; both MagThread timeouts subtract it from the current
	 * time.
	 */
	private static long s_activationStartedTime = 0;
	
	/**
	 * At most one thread exists: StartMagThread refuses a second while this is non-null, and
	 * EndMagThread clears it from the thread's finally block.
	 */
	private static MagThread s_magThread = null;
	/**
	 * Guards s_magThread and the progress transitions made by the receiver callbacks and the abort
	 * path.
	 */
	private static Lock	s_lock = new ReentrantLock();
	/**
	 * Makes MagThread leave its loop after the current pass. The MagThread constructor resets it,
	 * and it is set on a failed SIM check, a successful sync or an abort.
	 */
	private static volatile boolean s_bTerminate = false;
	/**
	 * Keeps each timeout event to a single send per thread; StartMagThread resets it.
	 */
	private static volatile boolean s_bTimeoutEventSent = false;
	/**
	 * Activation state shared by the UI thread, the receivers and MagThread, which re-reads it on
	 * every pass of its loop.
	 */
	private static volatile ActivationProgressState s_ActivationProgress = ActivationProgressState.NONE;
	
	/**
	 * Tracks how far the activation web pages have gone. onPageFinished persists the value with
	 * PreferencesUtils.setActivationOperation.
	 */
	public static enum LoginStatus {
		None(0),
		IccidSubmitted(1),
		ImeiSubmitted(2),
		EapUrldetected(3),
		Completed(4);

		private final int value;

		private LoginStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Reverse of getValue; any code outside 0..4 falls back to None, so 7 gives None.
		 */
		public static LoginStatus intToEnum(int codeNum) {
			switch (codeNum) {
				case 0:
					return None;
				case 1:
					return IccidSubmitted;
				case 2:
					return ImeiSubmitted;
				case 3:
					return EapUrldetected;
				case 4:
					return Completed;
			}
			return None;
		}
	};

	private PhoneStateListener listener;
	private TelephonyManager tm;
	
	/**
	 * Becomes true once LoadUrl has run; the service-state listener and the reload runnable check
	 * it so that the site is loaded only once.
	 */
	private boolean readyToLoad=false;

	/**
	 * True between onStart and onStop; error dialogs are shown or dismissed only while it is true.
	 */
	private boolean isActivityVisible = false;

	@SuppressLint({ "AddJavascriptInterface", "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Intent intent = getIntent(); 
		
		// Set before anything else so that a MagThread that is already running sends its timeout
		// events to this activity instead of aborting.
		s_bWebViewOpen = true;
		
		// The url is passed encrypted
		try {
			EncryptDecrypt encryptDecrypt = new EncryptDecrypt();
			String url = intent.getStringExtra("url");
			this.wanUrl = encryptDecrypt.decrypt(url);
		} catch(Exception ex) {
			// Any decryption exception leaves an empty URL; the activity still opens.
			this.wanUrl = "";
		}
		
		// The activation plan (EAP or Pay-As-You-Go); EAP when none is chosen
		m_plan = intent.hasExtra("plan") ? (ActivationUtils.ActivationPlan) intent.getSerializableExtra("plan") : ActivationUtils.ActivationPlan.EAPPostpaidPlan;

		// Starting
		Logger.i(TAG, "onCreate Called");
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which the platform requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set our self
		m_instance = this;

		isActivityVisible = true;

		// Set the activation webpage
		setContentView(R.layout.ui_details_webview_activation);

		// Get the wan web page
		wanWebView = (WebView) findViewById(R.id.wan_page);

		tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// The site is not loaded right away. The first service-state callback posts reload, which
		// calls LoadUrl, and the two flags stop later callbacks from loading it again.
		listener = new PhoneStateListener() {
			@Override 
			public void onServiceStateChanged(ServiceState serviceState) {
				Logger.d(TAG, "Signal Strength " + serviceState.getState());
				if (!isStateChangeReloadTriggered && !readyToLoad ) {
					isStateChangeReloadTriggered = true;
					mHandler.postDelayed(reload, 0); // Load the url
				}
			}
		};

		if (!readyToLoad) {
			// Cleared in onDestroy with LISTEN_NONE.
			tm.listen(listener,PhoneStateListener.LISTEN_SERVICE_STATE);
		}
		
		// Init Fonts
		InitFonts();

		// Create the Dialogs
		s_DialogActivation = new DialogActivation(this);
		
		// Back and Next only move through the WebView history; they never leave the activity.
		Button buttonBack = (Button) findViewById(R.id.Button_Back);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( wanWebView.canGoBack())
					wanWebView.goBack();
			}
		});

		Button buttonNext = (Button) findViewById(R.id.Button_Next);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( wanWebView.canGoForward() )
					wanWebView.goForward();
			}
		});

		Button buttonCancelActivation = (Button) findViewById(R.id.Button_Cancel_Activation);
		buttonCancelActivation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.d(TAG, "Cancel button clicked");
				// Reset before cleanExit(true), which requests activation again when the APN
				// status is in the activation set and aborts any MagThread.
				m_LoginStatus = LoginStatus.None;
				cleanExit(true);
			}
		});

		Button buttonDone = (Button) findViewById(R.id.Button_Activation_Done);
		buttonDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops a second tap from starting a second activation. Only OnContinue clears it,
				// and onCreate sets it when it finds a thread already waiting.
				if( !m_bDoneClicked ) {

					m_bDoneClicked = true;

					// Decides the path: on Wi-Fi the SIM status is queried at once, and on
					// cellular the radio is rebooted first.
					boolean  bWifiEnable = NetworkUtils.isWiFiConnected(m_instance);
					if( bWifiEnable ) 
						Logger.d(TAG, "Done button clicked. (Connected in WiFi)");
					else 
						Logger.d(TAG, "Done button clicked. (Connected on lwaactivate)");

					// 1 means start checking the SIM status, 2 means reboot the radio only, and
					// anything else aborts.
					int result = IsReadyForActivation(m_instance); 
					switch (result) {
						// On cellular, ReboottingRadio runs before StartMagThread, so the thread
						// starts in WAITING_REBOOT_RADIO. Reboot completion then sets
						// WAITING_APN_RESETTED, APN reset completion sets RETRIEVING_MSISDN, a
						// found MSISDN starts the sync, and the syncend event closes the flow.
						case 1:
							{
								Logger.i(TAG, "Activation for " + m_plan + " started");

								// Start Mag
								ActivationProgressState state = ActivationProgressState.IN_PROGRESS;
					
								// Keeps the activation start time
								s_activationStartedTime = System.currentTimeMillis();
					
								// If we are using the WiFi connection -> we needn't reboot the radio
								if(!bWifiEnable) {
					
									// Set state to ActivationProgressState.WAITING_REBOOT_RADIO
									state = ActivationProgressState.WAITING_REBOOT_RADIO;
									
									// Reboot the radio
									ReboottingRadio(m_instance);
									
								} else { // Here we are using the WiFi connection (no need to reboot the radio)
									
									// Show the "Checking activation status" dialog
									String  strDescription =m_instance.getResources().getString(R.string.activation_checking_status);
									// On Wi-Fi the thread starts in IN_PROGRESS and queries the
									// SIM status on its first pass.
									s_DialogActivation.ShowDialog(R.layout.ui_dialog_activation_waiting,false, false, strDescription);
								}
								// Called after the progress may already have been set by
								// ReboottingRadio; StartMagThread sets it again to the same state.
								StartMagThread(m_instance, state);
							}
							break;
					
						// The SIM status query is skipped: the thread waits for the reboot and
						// goes straight on to MSISDN retrieval and the sync.
						case 2: 
							{
								Logger.i(TAG, m_plan + " activated, reboot radio needed.");
											
								// Keeps the activation start time
								s_activationStartedTime = System.currentTimeMillis();
											
								// Here, we needn't check the sim activation status with MAG
								
								// Reboot the radio
								ReboottingRadio(m_instance);
					   
                                // Start Mag
                                StartMagThread(m_instance, ActivationProgressState.WAITING_REBOOT_RADIO);
							}
							break;
					
						// Code 0, from a failed ICCID, roaming or operator check or from an APN
						// status outside both sets; this is treated as a cancel.
						default: 
							{
								Logger.e(TAG, "Activation for " + m_plan + " aborted.");
								
								// Do not reboot/reset anything
								cleanExit(true);
							}
							break;
					} // end switch
			
				} // end if( !m_bDoneClicked )
			
			}
		});

		// The screen opens with Cancel visible; onPageFinished switches to Done when the login
		// completes.
		ShowDoneButton(false);

		// Prepaid only. A tap copies the ICCID after it has been injected, or the IMEI after that
		// has been submitted, and a toast-like dialog is hidden 2000 ms later by hideclipboard.
		ViewGroup viewgroup1 = (ViewGroup) findViewById(R.id.LinearLayout_Sim_Card_Number);
		if (viewgroup1 != null) {
			viewgroup1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if( m_plan == ActivationUtils.ActivationPlan.GoPhonePrepaidPlan ) {
					
						android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						if( cm != null ) {
							if( m_LoginStatus == LoginStatus.IccidSubmitted ) {
								ClipData clip = ClipData.newPlainText(m_instance.getResources().getString(R.string.activation_Sim_Card_Number), m_Iccid);
								cm.setPrimaryClip(clip);
								ShowClipboardDialog(m_instance.getResources().getString(R.string.activation_Sim_Card_Number_copied));
								// Posted on the static handler; if this activity is finishing,
								// HideClipboardDialog still runs on the stored dialog.
								mHandler.postDelayed(hideclipboard, 2000);
							} else
								if( m_LoginStatus == LoginStatus.ImeiSubmitted ) {
									ClipData clip = ClipData.newPlainText(m_instance.getResources().getString(R.string.activation_Imei_Number), m_Imei);
									cm.setPrimaryClip(clip);
									ShowClipboardDialog(m_instance.getResources().getString(R.string.activation_Imei_Number_copied));
                                    mHandler.postDelayed(hideclipboard, 2000);
								}
						}
					}
				}
			});
		}

		WebSettings webSettings = wanWebView.getSettings();
		// Needed for the injected javascript: URLs that fill the form fields and post the page
		// HTML.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		// Web settings
		webSettings.setSupportZoom(true);
		// Form data and passwords entered on the activation site are not stored by the WebView.
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);
		webSettings.setDomStorageEnabled(true);
		
		// Zoom
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		
		// Enable feedback to user
		wanWebView.setHapticFeedbackEnabled(true);
		wanWebView.setLongClickable(true);  // Enable Long click

		// Pages cannot read local files through file: URLs.
		wanWebView.getSettings().setAllowFileAccess(false);

		wanWebView.setWebViewClient(
		new WebViewClient() { // WebView that embeds browser in application
            
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Each navigation is loaded in this WebView, scrolled back to the top, and marked
				// as handled by returning true.
				view.scrollTo(0, 0);
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Logger.i(TAG, "onPageStarted : " + url);
				// onPageFinished checks m_CurrentUrl, not its own url argument. Each start posts
				// the timeout runnable again, and removeCallbacks later clears every pending copy
				// at once.
				m_CurrentUrl = url;

				// Start timeout timer
				mHandler.postDelayed(pageLoadTimeOutRunnable, TIMEOUT_PAGE_LOAD);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Logger.i(TAG, "onPageFinished : " + url);

				// Save the last loaded URL
				PreferencesUtils.setActivationLastUrl(m_instance, url);

				// The prepaid pages advance in a fixed order: landing (fill ICCID), then
				// checkActivation (fill and submit IMEI), then payGoAction (done). Each step needs
				// the status set by the one before it, so a reload of a page does not repeat its
				// step.
				if( m_plan == ActivationUtils.ActivationPlan.GoPhonePrepaidPlan ) {

					// Saisie iccid
					if (m_CurrentUrl.contains("goPhoneLanding.do") && m_LoginStatus == LoginStatus.None) {
						// Only fills the field and calls the page's own button-state function; the
						// user still presses the site's continue button.
						view.loadUrl("javascript: {document.getElementById('simCardNumber').value = '"
								+ m_Iccid
								+ "';" +
								"disableEnableContinueButton();" +
							"};");

						m_LoginStatus = LoginStatus.IccidSubmitted;
						ShowDoneButton(false);

						// Description de l'étape
						TextView textview = (TextView) findViewById(R.id.TextView_Activation_Infos);
						if (textview != null) {
							textview.setVisibility(View.VISIBLE);
							FontHelper.setTextviewFont(textview, m_FontRobotoRegular);
							// {0} takes the field label and {1} the number, so the user can see
							// which value was entered.
							textview.setText(getResources().
										getString(R.string.activation_your_device_number_infos).
										replace("{0}", getString(R.string.activation_Sim_Card_Number)). 
										replace("{1}", m_Iccid));
						}
					}

					// Saisie Imei
					else if (m_CurrentUrl.contains("checkActivation.do") && m_LoginStatus == LoginStatus.IccidSubmitted) {
						// Here the script also submits the form, so no user action is needed for
						// the IMEI step.
						view.loadUrl("javascript: {document.getElementById('imeiNumber').value = '" 
								+ m_Imei
								+ "';" 
								+ "var frm = document.getElementById('imeiNumber').form;" 
								+ "frm.submit(); };");

						ShowDoneButton(false);
						m_LoginStatus = LoginStatus.ImeiSubmitted;

						// Description de l'étape
						TextView textview = (TextView) findViewById(R.id.TextView_Activation_Infos);
						if (textview != null) {
							textview.setText(getResources().
										getString(R.string.activation_your_device_number_infos).
										replace("{0}", getString(R.string.activation_Imei_Number)). 
										replace("{1}", m_Imei));
						}
					}

					// Login complete
					else if ((m_LoginStatus == LoginStatus.ImeiSubmitted) && m_CurrentUrl.contains("payGoAction.do")) {
						m_LoginStatus = LoginStatus.Completed;
						ShowDoneButton(true);
					}

				} else { 

					// Postpaid. A page whose URL contains the EAP part moves the status from None
					// to EapUrldetected, and the next page without it marks the login completed.
					// Any page that is neither the device-info page nor an EAP page also completes
					// it.
					if (m_CurrentUrl.contains(m_EAP_Postpaid_Url_part) && m_LoginStatus == LoginStatus.None) {
						m_LoginStatus = LoginStatus.EapUrldetected;
					} 
					else if( !m_CurrentUrl.contains(m_EAP_Postpaid_Url_part) && m_LoginStatus == LoginStatus.EapUrldetected ) {
						m_LoginStatus = LoginStatus.Completed;
						ShowDoneButton(true);
					} 
					else if (!m_CurrentUrl.contains("easyactivate/deviceinfo.html") && !m_CurrentUrl.contains(m_EAP_Postpaid_Url_part)) {
						m_LoginStatus = LoginStatus.Completed;
						ShowDoneButton(true);
					}

				}
					
				// Persisted after every page, so the last login step survives the activity.
				PreferencesUtils.setActivationOperation(m_instance, m_LoginStatus);

				Logger.i(TAG, "Page loaded completely from url : " + url);
				Logger.i(TAG, "Login step: " + m_LoginStatus.toString() );
				
				// The page has finished, so the timeout armed in onPageStarted must not fire.
				mHandler.removeCallbacks(pageLoadTimeOutRunnable);

				// Sends the full page markup to NativeApp.processHTML through a javascript: URL.
				wanWebView.loadUrl("javascript:window.NativeApp.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
		
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Clears the load timeout so that it cannot show a second error dialog; the
				// dialog's only button cancels the activation.
				super.onReceivedError(view, errorCode, description, failingUrl);
				Logger.i(TAG, "On Received Error Reason " + description);
				mHandler.removeCallbacks(pageLoadTimeOutRunnable);
				
				// Show the loading error dialog 
				ShowErrorDialog(m_instance); 
			}
		});

		// Read before any page can load, since loading starts later from the listener or from
		// LoadUrl.
		m_Iccid = UsageMeterUtils.getIccid(m_instance);
		m_Imei = UsageMeterUtils.getImei(m_instance);

		// Receives the close, dialog, timeout and usage-sync events; it is registered on this
		// activity and unregistered in onDestroy.
		m_broadcastreceiver = new ServiceBroadCastReceiver(this);
		IntentFilter intentfilter = new IntentFilter(INTENT_EVENT_CLOSE_WEBVIEW);

		intentfilter.addAction(INTENT_EVENT_WEBVIEW_ACTIVATION_CHECKING_STATUS);  // "com.selsavan.webview_activation_checking_status"
		intentfilter.addAction(INTENT_EVENT_WEBVIEW_ACTIVATION_ERROR);			  // "com.selsavan.webview_activation_error"
		intentfilter.addAction(INTENT_EVENT_WEBVIEW_ACTIVATION_IN_PROGRESS);      // "com.selsavan.webview_activation_in_progress"
		intentfilter.addAction(INTENT_EVENT_WEBVIEW_ACTIVATION_REBOOTING_RADIO);  // "com.selsavan.webview_activation_rebooting_radio"
		intentfilter.addAction(INTENT_EVENT_WEBVIEW_ACTIVATION_CANCELED_ON_TIMEOUT);  // "com.selsavan.webview_activation_canceled_timeout"
		// Usage-sync end event; it is routed to MagSyncCompleted.
		intentfilter.addAction("com.selsavan.libusagemeter.syncend");
		intentfilter.addAction(INTENT_EVENT_WEBVIEW_WAITING_SIM_ACTIVATION); // com.selsavan.webview_waiting_sim_activation
		
		intentfilter.addAction(INTENT_EVENT_WEBVIEW_ACTIVATION_WAITING_SYNC_CANCELED_ON_TIMEOUT);  // "com.selsavan.webview_activation_waiting_sync_canceled_timeout"
		
		m_instance.registerReceiver(m_broadcastreceiver, intentfilter);

		TextView textview = (TextView) findViewById(R.id.TextView_Activation_In_Progress_At);
		FontHelper.setTextviewFont(textview, m_FontRobotoRegular);
		String strInfoText = getResources().getString(R.string.activation_in_progress_at);
		// Only the postpaid plan sets the EAP URL part; for any other plan it stays empty.
		if( m_plan == ActivationUtils.ActivationPlan.EAPPostpaidPlan ) {
			strInfoText = strInfoText.replace("{0}", getResources().getString(R.string.activation_at_postpaid));
			m_EAP_Postpaid_Url_part = getResources().getString(R.string.activation_eap_detect_url);
		} else {
			strInfoText = strInfoText.replace("{0}", getResources().getString(R.string.activation_at_prepaid));
		}
		textview.setText(strInfoText);

		// Keep the APN statuses at startup
		m_OldAPNStatus = getAPNStatus(m_instance);
		// The final status is logged here; the other status is kept for the comparison in
		// IsReadyForActivation.
		m_OldAPNFinalStatus = getAPNFinalStatus(m_instance);
		Logger.i(TAG, "================================================================");
		Logger.i(TAG, "Current APNStatus      = " + m_OldAPNStatus);
		Logger.i(TAG, "Current APNFinalStatus = " + m_OldAPNFinalStatus);
		Logger.i(TAG, "================================================================");

		// Calls LoadUrl directly when a load has already been allowed.
		if (readyToLoad) {
			LoadUrl();
		}
		
		// check if page was loaded and a reboot has happened
		if(IsMagThreadRunning()) {
			// get activation state
			ActivationProgressState	activationProgress = getActivationProgress(); 
				
			switch(activationProgress) {
				case WAITING_REBOOT_RADIO:
				case WAITING_APN_RESETTED:
					Logger.d(TAG, "State is always on rebooting radio, show progress dialog.");
					sendBroadcast(new Intent(INTENT_EVENT_WEBVIEW_ACTIVATION_REBOOTING_RADIO));
					m_bDoneClicked = true;
					break;
				case RETRIEVING_MSISDN:
					Logger.d(TAG, "State is always on retrieving Msisdn, show progress dialog.");
					sendBroadcast(new Intent(INTENT_EVENT_WEBVIEW_WAITING_SIM_ACTIVATION));
					m_bDoneClicked = true;
					break;
				case WAITING_SYNC_COMPLETED:
					Logger.d(TAG, "State is always on Waiting sync completed, show progress dialog.");
					sendBroadcast(new Intent(INTENT_EVENT_WEBVIEW_WAITING_SIM_ACTIVATION));
					m_bDoneClicked = true;
					// The sync may have ended while the flow was closed
					MagSyncCompleted();
					break;
				default:
					Logger.d(TAG, "No handled. State is always on " + activationProgress);
					break;
			}
		}			
	}

	// Loads the activation site
	private void LoadUrl() {

		// The site is not loaded while MagThread is past the web steps, so a reopened activity
		// shows only the progress dialog.
		boolean continueLoading = true;

		// Steps required to activate the SIM card have been performed
		if ( IsMagThreadRunning()) {
			// get activation state
			ActivationProgressState	activationProgress = getActivationProgress(); 

			if ( (activationProgress == ActivationProgressState.WAITING_REBOOT_RADIO)  ||
				 (activationProgress == ActivationProgressState.WAITING_APN_RESETTED)  ||
				 (activationProgress == ActivationProgressState.RETRIEVING_MSISDN)||
				 (activationProgress == ActivationProgressState.WAITING_SYNC_COMPLETED)  ) 
			{
				continueLoading = false;
			}
		}	
		
		if (continueLoading) {
			wanWebView.loadUrl(wanUrl);
		}

		// Set even when loading was skipped, so that the listener and the reload runnable never
		// try again.
		readyToLoad = true;
	}
	
	@Override
	public void onStart() {
		isActivityVisible = true;
		super.onStart();
	}
	
	@Override
	public void onStop() {
		isActivityVisible = false;
		// Both runnables live on the static handler; removing them stops them from touching a
		// stopped activity.
		mHandler.removeCallbacks(reload);
		mHandler.removeCallbacks(pageLoadTimeOutRunnable);
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Code here executes on main thread after user presses button

		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Logger.d(TAG, "Back button clicked");
			if( wanWebView.canGoBack() )
				wanWebView.goBack();
			// The back key is consumed even when there is no history, so it never closes the
			// activation screen.
			return true; // needed to consume event
		}

		return super.onKeyDown(keyCode, event);
	}

	// Called by the system when the device configuration
	// changes while your activity is running.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			Logger.i(TAG, "onConfigurationChanged: Landscape"); /* landscape */
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			Logger.i(TAG, "onConfigurationChanged: Portrait"); /* portrait */
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		Logger.i(TAG, "onDestroy called");
		// Leaves MagThread running; a later onCreate picks up its progress through
		// IsMagThreadRunning.
		CloseActivationDialog();
		this.unregisterReceiver(this.m_broadcastreceiver);
		m_broadcastreceiver = null;
		tm.listen(listener, PhoneStateListener.LISTEN_NONE);
		s_bWebViewOpen= false;
		super.onDestroy();
	}

	// Show done button
	private void ShowDoneButton(boolean show) {
		// Exactly one of Cancel and Done is visible at a time; each is re-fonted when shown.
		Button buttonCancelActivation, buttonDone;
		buttonCancelActivation = (Button) findViewById(R.id.Button_Cancel_Activation);
		buttonDone = (Button) findViewById(R.id.Button_Activation_Done);

		if (show) { 
			Logger.i(TAG, "Show Done button.");
			if (buttonCancelActivation != null)
				buttonCancelActivation.setVisibility(View.GONE);
			if (buttonDone != null) {
				FontHelper.setButtonFont(buttonDone, m_FontRobotoRegular);
				buttonDone.setVisibility(View.VISIBLE);
			}
		} else {
			Logger.i(TAG, "Show Cancel button.");
			if (buttonDone != null)
				buttonDone.setVisibility(View.GONE);
			if (buttonCancelActivation != null) {
				FontHelper.setButtonFont(buttonCancelActivation, m_FontRobotoRegular);
				buttonCancelActivation.setVisibility(View.VISIBLE);
			}
		}
	}

	// Return the status of the APN
	public static int getAPNStatus(Context context) {
		// Return the status of the APN Checker State Machine, 0 if unavailable
		int status = 0;
		// Returns 0 when the APN service is unavailable or the call throws.
		IApnService apn = APNServiceHelper.GetAPNService(context);
		if (apn != null) {
			try {
				status = apn.getStateMachineStatus();
			} catch (Exception e) {
				Logger.e(TAG, "Error when getting APN status: " + e.getMessage());
			}
		}
		return status;
	}

	//  Return the final status of the APN
	public static int getAPNFinalStatus(Context context) {
		// Returns -1, unlike getAPNStatus, when the service is unavailable or the call throws.
		int status = -1;
		IApnService apn = APNServiceHelper.GetAPNService(context);
		if(apn != null) {
			try {
				status = apn.getStateMachineFinalStatus();
			} catch (Exception e) {
				Logger.e(TAG, "Error when getting APN final status: " + e.getMessage());
			}
		}
		return status;
	}

	//  Init Fonts
	private void InitFonts() {
		// Init fonts used in the views
		if (m_FontRobotoRegular == null )
			m_FontRobotoRegular = FontHelper.getFontRobotoRegular(m_instance);

	}

	// Determine if the activation can go on
	// 0: Not ready, activation is aborted
	// 1: Need to check the activation status with MAG
	// 2: Need to reboot the radio
	private int IsReadyForActivation(Context context) {
		// Example: ICCID valid, not roaming, operator supported and APN status 2 give 1. Status
		// 100 with a different status at startup gives 2. Status 100 both now and at startup, or
		// any failed check, gives 0.
		int result_code = 0;

		//final check for iccid and roaming
		boolean bIccid = com.selsavan.utils.NetworkUtils.isIccidValid(context,false);
		boolean bRoaming = NetworkUtils.isRoaming(context);
		boolean bMccMnc =  com.selsavan.utils.UsageMeterUtils.isOperatorSupported(context);

		// Get the status of the APN 
		int APNStatus = getAPNStatus(context);

		int APNFinalStatus = getAPNFinalStatus(context);

		if (bIccid && !bRoaming && bMccMnc) { 

            if ((APNStatus == 2) || 
            	(APNStatus == 4) || (APNStatus == ApnCheckerStateMachine.ACTIVATION_APN_ACTIVATION_IN_PROCESS) || (APNStatus == ApnCheckerStateMachine.APN_ACTIVATION_IN_PROGRESS_WITH_NO_CONNECTION)) {
				result_code = 1; // check the activation status with MAG
			} 

            // APN status changed since the webview was opened
            else if ( (APNStatus == 100) && 
				      (m_OldAPNStatus != APNStatus ) )
			{
                result_code = 2;  //reboots the radio
            }
		}
		else {

            Logger.d( TAG, "All conditions to continue activation process are not filled." );

            if (bIccid == false)
                Logger.d( TAG, "Iccid not valid" );
            if( bRoaming == true )
                Logger.d( TAG, "We are in Roaming" );
            if( bMccMnc == false )
                Logger.d( TAG, "MCC or MNC not valid" );
        }

        Logger.d( TAG, "IsReadyForActivation()=" + result_code + ", APNStatus = " + APNStatus + ", APNFinalStatus = " + APNFinalStatus );

        return result_code;
    }

    /**
     * With isCanceled true the activation is requested again when the APN status is one of the
     * activation statuses, and any MagThread is aborted. With false the thread is left as it is.
     * Both paths clean up and finish.
     */
    private void cleanExit(boolean isCanceled)
    {
    	Logger.i(TAG,"Closing webview, activation is canceled=" + isCanceled);

    	int apnstatus = getAPNStatus(m_instance);

    	//in case the activation was canceled
    	if (isCanceled) {
        	if(apnstatus == 2 || apnstatus == 4 || apnstatus == ApnCheckerStateMachine.ACTIVATION_APN_ACTIVATION_IN_PROCESS || apnstatus == ApnCheckerStateMachine.APN_ACTIVATION_IN_PROGRESS_WITH_NO_CONNECTION) {
        		if( PreferencesUtils.getActivationPlan(m_instance) != ActivationUtils.ActivationPlan.None )
        			PreferencesUtils.clearActivationPlan(m_instance);

        		// Activation has been canceled on the device
                Intent intent = new Intent(m_instance, ActivationStateReceiver.class);
                intent.setAction("com.selsavan.ACTION_ACTIVATION_REQUIRED");
        		m_instance.sendBroadcast(intent);
        	}

        	Logger.i(TAG,"The activation is canceled due to an error.");
       		AbortMagThread();
    	} 
    	
		// Do the final cleanings
		Cleanning();
		
		// Close activation webview
		finish();
    }
	
    /**
     * Called when apn completed is received from resetting apn.
     */
    public static void ResetApnCompleted()
    {
        // Reached through s_restartReceiver; with no live thread the event is only logged.
        if(IsMagThreadRunning()) {
			SetResetApnCompletedMagThread();
		} else {
			Logger.e(TAG, "MagThread not found after apn resetted.");
		}
    }
    
    /**
     * Called when radio completed is received from rebooting radio.
     */
    public static void RebootRadioCompleted()
    {
        if(IsMagThreadRunning()) {
        	SetRebootRadioCompletedMagThread();
		} else {
			Logger.e(TAG, "MagThread not found after radio restarted.");
		}
    }
    
    /**
     * Setting the progress to NONE also stops a still-running MagThread: its NONE case calls
     * AbortMagThread, and the loop then exits.
     */
    private void Cleanning()	{
    	//Close Activation dialog if any
    	CloseActivationDialog();
    	
		// Clear the activation plan
    	PreferencesUtils.clearActivationPlan(m_instance);
    	
    	// Disable or enable Wi-Fi if needed
    	ResetWifiConnectionIfNeeded();
    	
		// Reset activation progress
    	s_ActivationProgress = ActivationProgressState.NONE;
    }
    
    public void ShowDialog(Intent intent)	{
    	// Any open activation dialog is closed first, so one event replaces the dialog of the one
    	// before it.
    	String  action = intent.getAction();
    	String	msg = "";
    	int     cmd = -1;

    	//Close Activation dialog if any
    	CloseActivationDialog();

    	if (!TextUtils.isEmpty(action)) {

    		Logger.d(TAG, "ShowDialog( " + action + " )");
    		
			// The action is mapped to a number and then to a dialog layout; actions not listed
			// here are logged and ignored.
			switch(action) {
				case INTENT_EVENT_WEBVIEW_ACTIVATION_CHECKING_STATUS: 	 cmd = 0; break;
			    case INTENT_EVENT_WEBVIEW_ACTIVATION_ERROR:  cmd = 1; break;
			    case INTENT_EVENT_WEBVIEW_ACTIVATION_IN_PROGRESS: cmd = 2; break;
			    case INTENT_EVENT_WEBVIEW_ACTIVATION_REBOOTING_RADIO: cmd = 3; break;
			    case INTENT_EVENT_WEBVIEW_WAITING_SIM_ACTIVATION: cmd = 4; break;
			    default: break;
			}
			
			switch(cmd) {
			    case 0:
			    {
                    // "Checking activation status"
                    msg = m_instance.getResources().getString(R.string.activation_checking_status);
                    s_DialogActivation.ShowDialog(R.layout.ui_dialog_activation_waiting,false, false, msg);
			    }
			    break;
			  
			    case  1:
			    {
			    	// The error code broadcast by CheckSimState is put into the {0} placeholder of
			    	// the error title.
			    	String  strError = intent.getStringExtra("ErrorCode");
			    	msg = m_instance.getResources().getString(R.string.activation_error_Title).replace("{0}", strError);
			    	s_DialogActivation.ShowDialog(R.layout.ui_dialog_activation_error, false, true, msg);
			    }
			    break;

			    case  2:
			    {
			    	// Show InProgressDialog
			    	s_DialogActivation.ShowDialog(R.layout.ui_dialog_activation_in_progress,true, true, null);
			    }
			    break;
			    
                case  3:
				{
					// Show "Waiting Radio"
					s_DialogActivation.ShowDialog(R.layout.ui_dialog_activation_waiting, false, false, null);
				}
				break;

                case  4:
				{
					// Show Waiting Msisdn
					msg = m_instance.getResources().getString(R.string.activation_waiting_sim_ready);
					s_DialogActivation.ShowDialog(R.layout.ui_dialog_activation_waiting, false, false, msg);
				}
				break;


				default:
					Logger.d(TAG, "ShowDialog() action ignored " + action);
			}
    	}

    }
    
    private void ResetStateMachine()	{
        // Request the activation again from the APN state machine
    	Intent intent = new Intent(m_instance, ActivationStateReceiver.class);
        // Same request that cleanExit sends on a cancel; ActivationStateReceiver handles it.
        intent.setAction("com.selsavan.ACTION_ACTIVATION_REQUIRED");
        m_instance.sendBroadcast(intent);
    }
    
    // Cancel requested by the user or on timeout
    public void OnCancel(boolean fromEvent)	{

			// fromEvent is true for the RETRIEVING_MSISDN timeout event and false for a user
			// cancel. Both abort the thread, request activation again, clean up and finish.
			if( fromEvent )
				Logger.d(TAG, "Cancel called on timeout during activation in progress");
			else
				Logger.d(TAG, "Cancel called by user during activation in progress");

            // Stop the MagThread
            AbortMagThread();

            // Reactivate state machine
            ResetStateMachine();

            // The cleanings
            Cleanning();
		// Exit webview
		finish();
    } 

    public void OnContinue()	{
    	
    	// Goes back to the web pages: Done can be pressed again, and the NONE progress makes any
    	// running MagThread abort on its next pass.
    	CloseActivationDialog();
		Logger.d(TAG, "Continue called during activation in progress");
		m_bDoneClicked=false;
		
		s_ActivationProgress = ActivationProgressState.NONE;

    } 

    public void OnOk()		{
        // Same teardown as OnCancel; it runs after the error dialog is acknowledged.
        AbortMagThread();
        ResetStateMachine();
    	Cleanning();
		// Exit webview
		finish();
    	Logger.d(TAG, "Ok called after GetNSMInfo has failed.");
    }   
    
    /**
     * Called when the usage synchronization ends
     */
    public void MagSyncCompleted()
    {
    	// Acts only while waiting for the sync. A failed sync returns without change, so the
    	// thread keeps waiting until its timeout. A successful one sets s_bTerminate so that the
    	// thread exits, then closes the flow without canceling.
    	if(getActivationProgress() == ActivationProgressState.WAITING_SYNC_COMPLETED) {
	    	Logger.d(TAG, "Received Mag Sync end event.");
	    	boolean syncSucceeded = false;
	    	if( MainUsageService.INSTANCE.getUsage() != null ) {
	    		syncSucceeded =  MainUsageService.INSTANCE.getUsage().isSync();
	    		Logger.d(TAG, "Mag Sync succeeded=" + syncSucceeded);
	    		if(!syncSucceeded) {
	    			return;
	    		}
	    		
	    		s_bTerminate = true;
	    	} else {
	    		Logger.e(TAG, "Error when getting MainUsageService instance.");
	    		// No usage instance is available to check, so the thread is aborted before
	    		// closing.
	    		AbortMagThread();
	    	}
	    	cleanExit(false);
    	}
    }

    public void MagSyncTimeout()
    {
    	Logger.d(TAG, "Mag Sync end timeout.");
    	// Unlike OnCancel, this reports the cancel straight to the APN state machine instead of
    	// broadcasting an activation request.
    	AbortMagThread();
		ApnCheckerStateMachine.getInstance().activationCanceled();
		ApnCheckerStateMachine.getInstance().UIUpdateActive();    	
    	Cleanning();
    	finish();
    }
 
	// Reboots the radio
	private static void ReboottingRadio(Context context) {

		// Show the "Activating your device" popup-window
		//  This popup-window should be hidden when the radio has been restarted
		context.sendBroadcast(new Intent(INTENT_EVENT_WEBVIEW_ACTIVATION_REBOOTING_RADIO));

		// Request the radio reboot
		context.sendBroadcast(new Intent("com.selsavan.statemachine.force.rebootradio"));
		
		// Set appropriate activation progress status
		setActivationProgress(context, ActivationProgressState.WAITING_REBOOT_RADIO);
	}
	
	/**
	 * Sets the progress to WAITING_SYNC_COMPLETED before starting the sync, so that a syncend
	 * event finds MagSyncCompleted in the right state.
	 */
	private static void StartingMagSync(Context context) {
		// The end of the Mag Sync is received as a broadcast event,
		//  MagSyncCompleted() then continues the activation process

		// Set appropriate activation progress status
		setActivationProgress(context, ActivationProgressState.WAITING_SYNC_COMPLETED);

		// Start Mag Sync
		MainUsageService.setRetryCounter(context, 0);
		// The usage retry counter is set to 0 before the sync starts.
		Logger.d(TAG, "UsageMeter retry counter has been resetted to 0.");
		boolean syncStarted = MainUsageService.INSTANCE.startSynchro(context);
		Logger.d(TAG, "StartingMagSync(): MAG sync started = " + syncStarted);
		// One reporting event per successful activation, named after the plan; other plans log
		// nothing.
		if(m_plan == ActivationUtils.ActivationPlan.GoPhonePrepaidPlan)
			ReportingManager.INSTANCE.AddGlobalLog(context, "GoPhone_successful_activation", 1L, false);
		else if( m_plan == ActivationUtils.ActivationPlan.EAPPostpaidPlan ) 
			ReportingManager.INSTANCE.AddGlobalLog(context, "SBP_successful_activation", 1L, false);
	}

	private static void Delay(int delay_time) {

		// Zero or negative values return at once; an interrupted sleep is logged and the loop goes
		// on.
		if( delay_time > 0 ) {
			try {
				Thread.sleep(delay_time);
			} catch(Exception e) {
				Logger.e(TAG, "Delay() Error: " + e.getMessage() );
			}
		}
	}
	
	// The radio restart and the APN reset end reach the MagThread, with or without a web view
	private static final BroadcastReceiver s_restartReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered only for the two completion actions, so any action other than the reboot
			// one is treated as the APN reset completing.
			if ("com.selsavan.statemachine.rebootradio.completed".equals(intent.getAction()))
				RebootRadioCompleted();
			else
				ResetApnCompleted();
		}
	};

	// Starts the MagThread which follows the activation progress
	public static void StartMagThread(Context context, ActivationProgressState state)	{
		// The lock covers the check and the creation, so two callers cannot both start a thread.
		s_lock.lock();
		if( s_magThread == null ) {
			s_bTimeoutEventSent = false;

			// Set appropriate activation progress status
			setActivationProgress(context, state);
			s_magThread = new MagThread(context);
			s_magThread.setName("MagThread");
			s_magThread.start();
			IntentFilter intentfilter = new IntentFilter("com.selsavan.statemachine.rebootradio.completed");
			intentfilter.addAction("com.selsavan.statemachine.resetapn.completed");
			// Registered on the application context so that it keeps working after the activity is
			// destroyed; EndMagThread unregisters it.
			context.getApplicationContext().registerReceiver(s_restartReceiver, intentfilter);
		} else {
			Logger.e(TAG,"MagThread already running");
		}
		s_lock.unlock();
	}
	
	public static boolean IsMagThreadRunning() {
		// False while the progress is ABORTING, even if the thread has not yet exited.
		boolean bRunning = false;

		s_lock.lock();

		if(( s_magThread != null ) && s_magThread.isAlive() )
			bRunning = !IsAbortingActivation();

		s_lock.unlock();

		return bRunning;
	}

    public static void EndMagThread() {
		// Runs in MagThread's finally block. The dialog is closed only on an abort; the receiver
		// is unregistered through the context the thread was started with.
		s_lock.lock();

		if( IsAbortingActivation() )
		   CloseActivationDialog();

		s_magThread.getContext().getApplicationContext().unregisterReceiver(s_restartReceiver);
		s_magThread = null;
		Logger.d(TAG,"MagThread() terminated.");
		s_lock.unlock();
	}

	public static void AbortMagThread() {
		s_lock.lock();
		// Does nothing without a live thread; otherwise the ABORTING state and s_bTerminate make
		// the loop exit after its current pass.
		if(( s_magThread != null ) && s_magThread.isAlive() ) {
			
			// Set appropriate activation progress status
			Context context = s_magThread.getContext();

			setActivationProgress(context, ActivationProgressState.ABORTING);
			s_bTerminate = true;
		}
		s_lock.unlock();
	}

	public static void SetResetApnCompletedMagThread() {
		s_lock.lock();
		Logger.d(TAG, "Reset Apn completed.");
		// Moving to RETRIEVING_MSISDN also broadcasts the waiting-for-SIM event; with no live
		// thread the dialog is just closed.
		if(( s_magThread != null ) && s_magThread.isAlive() ) {

        	// Set appropriate activation progress status
			setActivationProgress(s_magThread.getContext(), ActivationProgressState.RETRIEVING_MSISDN);
		} else {
			CloseActivationDialog();
		}		
		s_lock.unlock();
	}

	public static void SetRebootRadioCompletedMagThread() {   
		
	  s_lock.lock();
	  Logger.d(TAG, "Reboot completed.");
	  
		if((s_magThread != null) && s_magThread.isAlive())
		{
			Context context = s_magThread.getContext();			
		    boolean bNeedActivation = !NetworkUtils.isWiFiConnected(context);
					
			// Set appropriate activation progress status
			setActivationProgress(context, ActivationProgressState.WAITING_APN_RESETTED);
			// Only logged; Wi-Fi is turned off below if it is still connected after the reboot.
			if( bNeedActivation ) { 
				Logger.d(TAG, "Radio has been restarted. (Connected on lwaactivate)");
			} else {
				Logger.d(TAG, "Radio has been restarted. (Connected in WiFi)");
			}

			if(NetworkUtils.isWiFiConnected(context)) {
			   NetworkUtils.DisableWifi(context);
			   Logger.d(TAG, "WiFi is disabled now.");
			}			

		} else {
			CloseActivationDialog();
		}
		
		s_lock.unlock();
	}	
	
	private static void setActivationProgress( Context context, ActivationProgressState state ) {
		
		// Only this state broadcasts a dialog event; other states just update the shared value.
		if( state == ActivationProgressState.RETRIEVING_MSISDN ) {
			//	Show dialog from receiver
			context.sendBroadcast(new Intent(INTENT_EVENT_WEBVIEW_WAITING_SIM_ACTIVATION));
		}
		s_ActivationProgress = state;
		Logger.d(TAG, "Activation progress state = " + state);
	}
	
	public static ActivationProgressState getActivationProgress() {
		return s_ActivationProgress;
	}
	
	private static boolean IsAbortingActivation() {
		return s_ActivationProgress == ActivationProgressState.ABORTING;
	}

	private static void CloseActivationDialog() {
		// CloseDialog reports whether a dialog was open; only then is the close logged.
		if( s_DialogActivation != null ) {
			if(s_DialogActivation.CloseDialog()) {
				Logger.d(TAG,"Activation dialog closed.");
			}
		}
	}

	private void ResetWifiConnectionIfNeeded() {
		
    	// Disable or enable Wi-Fi if needed
    	if(PreferencesUtils.IsWifiMustbeDisableAfterActivation(m_instance)) {
    		PreferencesUtils.setWifiMustbeDisableAfterActivation(m_instance, false);
    		NetworkUtils.DisableWifi(m_instance);
    	} else 
    		if(PreferencesUtils.IsWifiMustbeEnableAfterActivation(m_instance)) {
    			PreferencesUtils.setWifiMustbeEnableAfterActivation(m_instance, false);
				com.selsavan.utils.NetworkUtils.EnableWifi(m_instance);
    	}
	}
	
	/**
	 * Polls s_ActivationProgress in a loop and performs the step for the current state; it keeps
	 * the context it was started with for broadcasts and preferences.
	 */
	static class MagThread extends Thread {
	    
		private final Context m_context;
		
		private  SimAPIHelper   m_SimHelper;

	    public Context getContext() {
			return m_context;
		}
		
		public MagThread(Context context) {
			m_context  = context;
			m_SimHelper = new SimAPIHelper();
			// A new thread must not inherit the stop request of the thread before it.
			s_bTerminate = false;
		}
		
		// Checks the status of the SIM card on the MAG
		private SimState CheckSimState() {
			
			//Broadcast event should be sent if nsm is in error 

			// Status of the SIM card:
			//  U: activated, A: activation in progress, otherwise error
	         SimState  nSimState = SimState.ERROR;

             // A failed NSM request is treated as an error; both error paths broadcast the return
             // code for the error dialog.
             if(  m_SimHelper.GetNSMInfo(m_context) )              
            {
            	String strStatus = m_SimHelper.getNsmSimStatus();
            	String strReturnCode = m_SimHelper.getNsmStatusReturnCode();
            	Logger.d(TAG,"GetNSMInfo(): Sim Status \t\t \t  = "+strStatus);
            	Logger.d(TAG,"GetNSMInfo(): Sim Status Return Code = "+strReturnCode);

            	// "U" maps to ACTIVATED and "A" to IN_PROGRESS (with the in-progress dialog); any
            	// other status is an error.
            	if(  strStatus.equalsIgnoreCase("U") ) {
                        
            			nSimState = SimState.ACTIVATED;
                    
            	} else if( strStatus.equalsIgnoreCase("A") ) {
                           // Show "Activating your device"	
            				nSimState = SimState.IN_PROGRESS;
            				Intent intent = new Intent(INTENT_EVENT_WEBVIEW_ACTIVATION_IN_PROGRESS);
                            m_context.sendBroadcast(intent);
            	} else {
            		nSimState = SimState.ERROR;
            		String strError = m_SimHelper.getNsmStatusReturnCode();
                    Intent intent = new Intent(INTENT_EVENT_WEBVIEW_ACTIVATION_ERROR);
                    intent.putExtra("ErrorCode", strError);
                    m_context.sendBroadcast(intent);
            	}
            } else {
                nSimState = SimState.ERROR;
                String strError = m_SimHelper.getNsmStatusReturnCode();
                Intent intent = new Intent(INTENT_EVENT_WEBVIEW_ACTIVATION_ERROR);
                intent.putExtra("ErrorCode", strError);
                m_context.sendBroadcast(intent);
            }

				// Log the MAG simStatus into logcat
				Logger.d(TAG, "GetNSMInfo(): " + nSimState.toString());
				return nSimState;
        }
           
		// The call to the getNsmInfo Webservice is successful
		private boolean CheckMsisdn(Context context)  {
			
			boolean bGoOn = true;

			// Mark the status of the SIM card
			Logger.d(TAG, "MagThread(): Sim is activated" );
			// Records the SIM as activated. On Wi-Fi it also sets the new-SIM flag and turns Wi-Fi
			// off before the usage statistics are cleared.
			PreferencesUtils.setLastSimState(context, PreferencesUtils.SIM_IS_ACTIVATED);
			if( NetworkUtils.isWiFiConnected( context ) ) {
				PreferencesUtils.setNewSimState( context , 1 );
			    NetworkUtils.DisableWifi(m_context);
			}
			
            // Clean the usage meter statistics
			MainUsageService.INSTANCE.getUsage().clearStatistics();
			MainUsageService.INSTANCE.getUsage().clearServerStatistics();

			// Update widget
			WidgetUpdator.updateLast(context);

			// The gnsminfo call has finished with success
			// Check if msisdn is retrieved correctly
			String msisdn = com.selsavan.utils.UsageMeterUtils.getCustomerNumber(context);

			// Retrieve the Access Point Name (APN)
			String apn = ApnCheckerStateMachine.getInstance().getLastKnownApnName();

			// If msisdn is not retrieved or the APN is still the activation one, restart the radio and wait...
			if (msisdn == null || msisdn.isEmpty()) {
				// A missing MSISDN or an empty activation APN name starts another reboot cycle
				// (WAITING_REBOOT_RADIO) instead of the sync, and false tells run to skip the
				// sync.
				Logger.d(TAG, "CheckMsisdn(): msisdn is empty, restarting radio...");
				ReboottingRadio(m_context);
				bGoOn = false;
			} else
				if (TextUtils.isEmpty(apn) || apn.equalsIgnoreCase("lwaactivate")) { 
					Logger.d(TAG, "Invalid Apn, restarting radio...");
					ReboottingRadio(m_context);
					bGoOn = false;
				}
			
			if( bGoOn ) {
			   Logger.d(TAG, "CheckMsisdn(): msisdn is ok.");
			}
			
			return bGoOn;
		}
				
	  @Override
		public void run()
		{
		    try {

		    	while(true)
		    	{

		    		// Waiting states poll every 2000 ms, IN_PROGRESS makes a single SIM check, and
		    		// NONE aborts. The exit check below runs after every pass.
		    		switch( ActivityWebview.getActivationProgress() ) {
		    		
		    	   		// Only the reboot receiver moves the state on from here; this state has no
		    	   		// timeout.
		    	   		case WAITING_REBOOT_RADIO:
		    	   		{
                            Logger.d(TAG, "Wait until the radio is restarted....");
                            
		    	   			// Wait until the radio is restarted...
		    	   			Delay(2000);
                            
		    	   		} //  WAITING_REBOOT_RADIO
		    	   		break;

						case WAITING_APN_RESETTED:
						{
							Logger.d(TAG, "Wait until the Apn is resetted....");

							// Wait until the Apn is resetted...
							Delay(2000);

						}
						break;

						case RETRIEVING_MSISDN:
		    	   		{
		    	   			String strMsisdn = com.selsavan.utils.UsageMeterUtils.getCustomerNumber(m_context);
		    	   			
		    	   			// Example: 130000 ms after Done with no MSISDN, 130000 >= 120000, so
		    	   			// the timeout is handled once; later passes skip both branches without
		    	   			// sleeping until the state changes.
		    	   			if( TextUtils.isEmpty(strMsisdn) )	{
		    	   				
		    	   				long now = System.currentTimeMillis();
		    	   				
		    	   				long diff = now - s_activationStartedTime;

		    	   				boolean bAborting = IsAbortingActivation();

		    	   				if( ( diff >= TIMEOUT_ACTIVATION ) && !bAborting )
		    	   				{
		    	   					//To send event only once.
		    	   					if( !s_bTimeoutEventSent )
		    	   					{
		    	   						s_bTimeoutEventSent = true;
		    	   				
		    	   						Logger.e(TAG,"Time out occurred when retrieving Msisdn. Activation is canceled.");
		    	   				
			    	   					// Send an event to the webview 
		    	   						
		    	   						if( s_bWebViewOpen ) {
		    	   							Intent intent = new Intent(INTENT_EVENT_WEBVIEW_ACTIVATION_CANCELED_ON_TIMEOUT);
		    	   							m_context.sendBroadcast(intent);
		    	   						} else {
		    	   							// No activity can receive the event, so the thread
		    	   							// stops itself.
		    	   							AbortMagThread();
		    	   						}
		    	   					}
		    	   							
		    	   				}
		    	   				else	{
		    	   				
		    	   					Logger.d(TAG,"Waiting Msisdn...." + diff + "/" + TIMEOUT_ACTIVATION);
		    	   					
		    	   					// Wait until the Msisdn is initialized...
		    	   					Delay(2000);
		    	   				}
		    	   				
		    	   			} else  // Dès que possible
		    	   			{
		    	   				// The MSISDN is present, so the sync starts and the state becomes
		    	   				// WAITING_SYNC_COMPLETED.
		    	   				StartingMagSync(m_context);    	   				
		    	   			}
		    	   			
							break;
		    	   		} // end case RETRIEVING_MSISDN	
		    	   	
						case WAITING_SYNC_COMPLETED:
		    	   		{
                            long now = System.currentTimeMillis();
                            
                            long diff = now - s_activationStartedTime;
                            
			   				boolean bAborting = IsAbortingActivation();

			   				// The sync end normally arrives through the syncend broadcast and
			   				// MagSyncCompleted; this loop only watches for the timeout.
			   				if( ( diff >= TIMEOUT_ACTIVATION ) && !bAborting ) {
			   					//To send event only once.
			   					if( !s_bTimeoutEventSent )
			   					{
			   						s_bTimeoutEventSent = true;
			   						Logger.e(TAG,"Time out occurred when waiting end of Mag Sync. Activation is canceled.");
			   						if( s_bWebViewOpen ) {
			   							// Send an event to the webview 
			                            Intent intent = new Intent(INTENT_EVENT_WEBVIEW_ACTIVATION_WAITING_SYNC_CANCELED_ON_TIMEOUT);
				   						m_context.sendBroadcast(intent);
			   						} else {
			   							AbortMagThread();
			   						}
			   					}
			   					
                            } else {
                                Logger.d(TAG, "Wait until the sync is completed...." + diff + "/" + TIMEOUT_ACTIVATION);

                                // Wait until the sync is completed...
                                Delay(2000);
                            }
                            
		    	   		} // end case WAITING_SYNC_COMPLETED
		    	   	break;
		    	   	
					case IN_PROGRESS:
		    	   	{
		    	   		SimState  nSimState = CheckSimState();
		    	   		if( nSimState == SimState.ACTIVATED ) {
		    	   			// When CheckMsisdn fails it has already rebooted the radio, so the
		    	   			// next passes wait in WAITING_REBOOT_RADIO.
		    	   			if( CheckMsisdn(m_context) ) {
				    	   		if( NetworkUtils.isWiFiConnected( m_context ) ) {
								   NetworkUtils.DisableWifi(m_context);
								   Logger.d(TAG, "WiFi is disabled now.");
				    	   		}			

	                            // Show "Waiting Msisdn"
				    	   		Intent intent = new Intent(INTENT_EVENT_WEBVIEW_WAITING_SIM_ACTIVATION);
	                            m_context.sendBroadcast(intent);
	                            
				    	   		StartingMagSync(m_context);
		    	   			}
		    	   		} else // PROGRESS or ERROR
		    	   		{
		    	   			// Reset the value of the last Sim Status
		    	   			PreferencesUtils.setLastSimState(m_context, PreferencesUtils.SIM_IS_DISACTIVATED);
		    	   			
		    	   			// Avoid loop on error state
		    	   			s_bTerminate = true;
		    	   		}
		    	   	}
		    	   	break;
		    	   	
		    	   	case NONE:
		    	   		// Activation finished
	    	   			AbortMagThread(); // force thread exit
					break;
		    	   	
		    	   	default:
		    	   	{
		    	   		Logger.d(TAG,"Run() progress id ignored: " + ActivityWebview.getActivationProgress());
		    	   	}
		    		} // end case
		    		
		    		// Checked after each pass; the finally block always runs EndMagThread,
		    		// including when an exception escapes.
		    		if( ActivityWebview.IsAbortingActivation() || s_bTerminate ) 
		    			// Exit thread
		    			break;
		    	} // end while(true)
	
		      } finally {
		    	  ActivityWebview.EndMagThread();
		      }		    
	    } // end run()

		} // end class MagThread

    /**
     * Stored statically and read by MagThread; NONE ends the thread, ABORTING marks a stop
     * request, and the others select its current step.
     */
    public enum ActivationProgressState {
    	NONE,
    	ABORTING,
    	IN_PROGRESS,
    	WAITING_REBOOT_RADIO,
		WAITING_APN_RESETTED,
    	RETRIEVING_MSISDN,
		WAITING_SYNC_COMPLETED
    }

    // Recipient for the activation, state machine and usage sync events
    public class ServiceBroadCastReceiver extends BroadcastReceiver {

        /**
         * The activity that registered this receiver; each event is forwarded to its methods.
         */
        private ActivityWebview m_instance;
        public ServiceBroadCastReceiver(ActivityWebview webview) {
            super();
            m_instance = webview;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	String  action = intent.getAction();

        	if (!TextUtils.isEmpty(action)) {
        		
				// Routes each event: close ends the flow without canceling, the status events show
				// dialogs, and the two timeouts and the sync end go to their handlers.
				switch(action) {
				
				    case INTENT_EVENT_CLOSE_WEBVIEW:
				        m_instance.cleanExit(false);
				        break;
	
				    case INTENT_EVENT_WEBVIEW_ACTIVATION_ERROR:
					case INTENT_EVENT_WEBVIEW_ACTIVATION_CHECKING_STATUS:
				    case INTENT_EVENT_WEBVIEW_ACTIVATION_IN_PROGRESS:
				    case INTENT_EVENT_WEBVIEW_ACTIVATION_REBOOTING_RADIO:
				    case INTENT_EVENT_WEBVIEW_WAITING_SIM_ACTIVATION:
				    	m_instance.ShowDialog(intent);
				    	break;
				    	
				    case INTENT_EVENT_WEBVIEW_ACTIVATION_CANCELED_ON_TIMEOUT:
				    	m_instance.OnCancel(true);
				    	break;

			        case "com.selsavan.libusagemeter.syncend": // Intent sent when the usage synchronization is finished
			        	m_instance.MagSyncCompleted();
			        	break;				    
			        	
				    case INTENT_EVENT_WEBVIEW_ACTIVATION_WAITING_SYNC_CANCELED_ON_TIMEOUT:
				    	m_instance.MagSyncTimeout();
				    	break;
				    	
					default:
				    	Logger.d(TAG, "onReceive() action ignored: " + action );
 
				} // end switch

        	} // end if( !TextUtils.isEmpty(action) )

      } // end onReceive()

    } // end class ServiceBroadCastReceiver
    
    // Display popup window about the copy of iccid or imei to clipboard
    private void ShowClipboardDialog(String strInfo) {
		LayoutInflater layoutInflater = getLayoutInflater();
        // A new dialog replaces the field each time; hideclipboard cancels whichever was stored
        // last.
        View layoutview = layoutInflater.inflate(R.layout.ui_dialog_clipboard, (ViewGroup) findViewById(R.id.dialog_layout_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(m_instance);
        //add info
        builder.setView(layoutview);
        builder.setCancelable(false);
        m_dialogClipboard  = builder.create();
        m_dialogClipboard.show();
        TextView textview = (TextView) m_dialogClipboard.findViewById(R.id.TextViewClipboardInfo);
		if (textview != null ) {
			textview.setText(strInfo);
			FontHelper.setTextviewFont(textview, m_FontRobotoRegular);
		}
	}

	private void HideClipboardDialog() {
		if (m_dialogClipboard != null)
			m_dialogClipboard.cancel();
		// Cleared after canceling, so a second hideclipboard run does nothing.
		m_dialogClipboard = null;
	}

	private Runnable hideclipboard = new Runnable() {
		@Override
		public void run() {
			HideClipboardDialog();
		}
	};
	
	private void ShowErrorDialog(Context context) {

		// Any earlier error dialog is dismissed first, so page errors and load timeouts show only
		// one dialog; its button cancels the activation.
		if (isActivityVisible) {
			HideErrorDialog();

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(getString(R.string.activation_loading_failed));
			builder.setTitle(getString(R.string.activation_error));
			builder.setNeutralButton(
					getString(R.string.activation_try_later),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							cleanExit(true);
						}
					});
			builder.setCancelable(false);
			m_ErrorDialog = builder.create();
			m_ErrorDialog.setCanceledOnTouchOutside(false);
			m_ErrorDialog.show();
		}
	}

	private void HideErrorDialog() {

		// Skipped when the activity is not visible, leaving m_ErrorDialog unchanged.
		if (isActivityVisible) {
			if (m_ErrorDialog != null && m_ErrorDialog.isShowing())
				m_ErrorDialog.dismiss();
			m_ErrorDialog = null;
		}
	}
		
	// Task executed after the time out during the page loading of the activation Website
	private Runnable pageLoadTimeOutRunnable = new Runnable() {
		@Override
		public void run() {
			Logger.e(TAG, "Time out occured when loading page.");
			ShowErrorDialog(m_instance);
			// Shows the error and stops the load, since the page took longer than
			// TIMEOUT_PAGE_LOAD.
			if (wanWebView != null) 
				wanWebView.stopLoading();
		}
	};

	private final Runnable reload = new Runnable() {
		public void run() {
			// Posted by the first service-state callback; it does nothing once a load has been
			// allowed.
			if (!readyToLoad)
				LoadUrl();
		}
	};

}
