package com.selsavan.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selsavan.R;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.libcommon.utils.NetworkUtils;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsageMeter;
import com.selsavan.libusagemeter.UsagePlan;
import com.selsavan.usagemeter.SimAPIService;
import com.selsavan.utils.PreferencesUtils;
import com.selsavan.utils.UsageMeterUtils;
import com.selsavan.utils.ViewManager;
import java.util.Calendar;

public class ActivityHome extends ActivityBase
{
	private ActivityHome m_activity;
	private ViewManager m_viewManager;

	private ActivityHome.ServiceBroadCastReceiver					m_broadcastreceiver			= null;

	private Handler												mHandler							= new Handler();
	
	// operation
	public enum OpeCode {
		NONE(0), LOGIN(1), LOGIN_SUBMITTED(2), LOGGED(3), RESET_PASSWORD( 4 ), REQUEST_TEMPORARY_PASSWORD( 5 ), 
		WAITING_TEMPORARY_PASSWORD( 6 ), INPUT_NEW_PASSWORD( 7 );

		private final int value;

		private OpeCode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
		
		public OpeCode intToEnum( int pValue )
		{
			switch( pValue )
			{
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
	};

	private boolean	    								mTemporaryPasswordHasBeenReceived		= false;
	private String	    								mTemporaryPassword						= "";
	private Dialog										m_dialogPermissions						= null; 

	// show the GoPhone web view
	private final Runnable ShowWebView = new Runnable()
	{
		public void run()
		{
			m_bLoginAborted = false;
			Logger.d( "ActivityHome" , "GoPhone Pin Pad: Show WebView." );
			ActivityUIHelper.INSTANCE.HideProgressDialog();
			ActivityHome.this.ShowWebView( true );
		}
	};

	// set temporary password
	private final Runnable SendTempPassword = new Runnable()
	{
		public void run()
		{
			if( mTemporaryPasswordHasBeenReceived == true )
			{
				// set time out for operation
				SetTimeoutOperation(15000);
				SetOperation( OpeCode.INPUT_NEW_PASSWORD );
				mWanWebView.loadUrl("javascript: {document.getElementById('login-temporary-pin-number').value = '" + mTemporaryPassword + "';" +
						"var frms = document.getElementsByName('verifyPasscode');" +
						"frms[0].submit(); };");

				mHandler.postDelayed( ShowWebView , 2000 );
			}
		}

	};

	// initiate password reset
	private View.OnClickListener mForgotPasswordOnClickListener = new View.OnClickListener()
	{
		public void onClick( View v )
		{
			ConfirmResetPassword();
		}
	};

	// web client
	private WebViewClient mWebViewClient = new WebViewClient()
	{
		@Override
		public boolean shouldOverrideUrlLoading( WebView view , String url )
		{
			view.scrollTo( 0 , 0 );
			view.loadUrl( url );
			return true;
		}

		@Override
		public void onPageStarted( WebView view , String url , Bitmap favicon )
		{
			// set timeout for page
			Logger.i(  "ActivityHome" , "GoPhone Pin Pad: onPageStarted():" + url );
			SetTimeoutPage();
			
			super.onPageStarted( view , url , favicon );
		}

		@Override
		@SuppressLint( "DefaultLocale" )
		public void onPageFinished( WebView view , String pageUrl )
		{
			String url = pageUrl.toLowerCase();

			OpeCode operation = PreferencesUtils.getGoPhoneLoginOperation( m_instance );
			Logger.i( "ActivityHome" , "GoPhone Pin Pad operation=" + operation + ", onPageFinished(" + url + ")" );

			RemoveTimeoutPage();

			if( !TextUtils.isEmpty( url ) )
			{
				if(	url.contains(m_instance.getResources().getString(R.string.activation_gophone_loggoff_page ).toLowerCase()) )
				{
					// logoff page: restart the activation
					InitGoPhoneActivation( true, 0 );

					super.onPageFinished( view , url );
					return;
				}

				PreferencesUtils.setGoPhoneLastUrl( m_instance , pageUrl );

				switch( operation )
				{
					case NONE:
						break;

					case LOGIN:
					case LOGIN_SUBMITTED:
					{
						String loginPage = m_instance.getResources().getString( R.string.activation_gophone_login_page ).toLowerCase();
						String homePage = m_instance.getResources().getString( R.string.activation_gophone_home_page ).toLowerCase();

						String logonPage = m_instance.getResources().getString( R.string.activation_gophone_logon_page ).toLowerCase();
						String loginFormPage = m_instance.getResources().getString( R.string.activation_gophone_loginform_page ).toLowerCase();
						String newUserLoginPage = m_instance.getResources().getString( R.string.activation_gophone_newuserlogin_page ).toLowerCase();
						String createProfileFormPage = m_instance.getResources().getString( R.string.activation_gophone_createprofileform_page ).toLowerCase();

						if( url.contains( loginPage ) )
						{
							view.loadUrl("javascript: {document.getElementById('login-phone-phone-number').value = '" + UsageMeterUtils.getCustomerNumber(m_instance) + "';" +
									"document.getElementById('login-pin-pin-number').value = '" + getPinCode() + "';" +
									"var submit = document.getElementsByClassName('button medium block unselected no-toggle');" +
									"submit[0].click(); };");

							Logger.i( "ActivityHome" , "GoPhone Pin Pad: login with phoneNumber & pinCode sent" );

							SetTimeoutPage();
							SetOperation(OpeCode.LOGIN_SUBMITTED);

						} else if( url.contains( homePage ) )
						{
							// logged
							
							RemoveTimeoutOperation();
							
							ActivityUIHelper.INSTANCE.HideProgressDialog();
							mHandler.postDelayed( ShowWebView , 2000 );

							// save login password
							PreferencesUtils.setLoginPassword( m_instance , getPinCode() );
							PreferencesUtils.AddLoginCounter( m_instance );

							// auto login
							int counter = PreferencesUtils.getLoginCounter( m_instance );
							Logger.i( "ActivityHome" , "Auto Login Counter = " + counter );
							if( counter == 2 && !PreferencesUtils.IsGoPhoneAutoLogin( m_instance ) )
							{
								mHandler.postDelayed( AutoLogin , 1000 );
							}

							SetOperation( OpeCode.LOGGED );

							PreferencesUtils.SetGoPhoneAutoLoginDone( m_instance , true );
							
						} else if( url.contains(logonPage) )
						{
							// read the error message from the page
							SetTimeoutPage();

							view.loadUrl("javascript: {var html = document.getElementById(\"error\").innerHTML;" +
									"window.NativeApp.processHTML(html); };");

						} else if( url.contains( loginFormPage ) || url.contains( newUserLoginPage ) || url.contains( createProfileFormPage ) )
						{
							ActivityUIHelper.INSTANCE.HideProgressDialog();
							
							SetOperation( OpeCode.LOGGED );

							// delay to show web view
							mHandler.postDelayed( ShowWebView , 1000 );

						} else
						{
							// start timeout task
							SetTimeoutPage();

						}
					}
						break;

					case RESET_PASSWORD:
					{
						if( url.contains(m_instance.getResources().getString(R.string.activation_gophone_forgot_password_page).toLowerCase()) )
						{
							// remove timeout task
							RemoveTimeoutOperation();

							// sent request temporary password
							view.loadUrl("javascript: {" +
									"var frms = document.getElementsByName('requestNewPasscode');" +
									"frms[0].submit(); };");

							SetOperation( OpeCode.REQUEST_TEMPORARY_PASSWORD );
							Logger.i( "ActivityHome" , "GoPhone Pin Pad: request new password (submit)" );

							// set timeout operation
							SetTimeoutOperation(15000);
						}
					}
						break;

					case REQUEST_TEMPORARY_PASSWORD:
					{
						if( url.contains(m_instance.getResources().getString( R.string.activation_gophone_request_new_password_page ).toLowerCase()) )
						{
							// remove timeout task
							RemoveTimeoutOperation();

							SetOperation(OpeCode.WAITING_TEMPORARY_PASSWORD);
							// set timeout operation
							SetTimeoutOperation(40000);
							
							WaitingForTemporaryPassword();
						}
						break;
					}

					case WAITING_TEMPORARY_PASSWORD:
					{
						Logger.i( "ActivityHome" , "GoPhone Pin Pad: Waiting temporary password..." );
						break;
					}
					
					case INPUT_NEW_PASSWORD:
					{
						RemoveTimeoutOperation();
						
						ActivityUIHelper.INSTANCE.HideProgressDialog();
						mHandler.postDelayed( ShowWebView , 1000 );
						SetOperation( OpeCode.LOGGED );
					}
					
						
					case LOGGED:
						// nothing to do when logged
						break;
				}
			} else
			{
				// start timeout task
				SetTimeoutPage();
			}

			// call super method
			super.onPageFinished( view , url );
		}

		@Override
		public void onReceivedError( WebView view , int errorCode , String description , String failingUrl )
		{
			super.onReceivedError( view , errorCode , description , failingUrl );

			// remove task timeout if there is one
			RemoveTimeoutPage();

			Logger.e( "ActivityHome" , "GoPhone Pin Pad: Error code=" + errorCode + ", " + description + ", url=" + failingUrl );
			// update UI
			if( !TextUtils.isEmpty( description ) && description.contains("ERR_NAME_NOT_RESOLVED") )
			{
				// host name could not be resolved
				InitGoPhoneActivation( true, 3 );
			}
			else 
			{
				OpeCode operation = PreferencesUtils.getGoPhoneLoginOperation( m_instance );

				// display gophone page webview
				if( operation == OpeCode.LOGIN || operation == OpeCode.LOGIN_SUBMITTED )
				{
					ActivityUIHelper.INSTANCE.HideProgressDialog();
					mHandler.postDelayed( ShowWebView , 500 );
				}
				else 
					InitGoPhoneActivation( true, 0 );
			}
		}

		@TargetApi( 23 )
		@Override
		public void onReceivedError( WebView view , WebResourceRequest request , WebResourceError error )
		{
			onReceivedError( view , error.getErrorCode() , error.getDescription().toString() , request.getUrl().toString() );
		}
	};

	// auto login
	private final Runnable AutoLogin = new Runnable()
	{
		public void run()
		{
			Intent intent = new Intent( "com.selsavan.gophone_show_auto_login" );
			m_instance.sendBroadcast( intent );
		}
	};

	// wan web view
	private WebView mWanWebView;

	// service binding
	private SimAPIService	    						mBoundSimAPIService;
	private boolean		    							mIsBoundSimAPIService	= false;

	private ServiceConnection mSimAPIConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name , IBinder binder )
		{
			mBoundSimAPIService = ( (SimAPIService.MyBinder) binder ).getService();
			mIsBoundSimAPIService = true;
			RefreshUI();
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			mBoundSimAPIService = null;
		}
	};

	public ActivityHome()
	{
		super( R.layout.activity_home, R.string.app_name );
	}
	
	@Override
	public void onNewIntent( Intent intent)
	{
		boolean openMhs = false;
		
		if( intent != null ) 
		{
			if( intent.hasExtra( "open_dialog" ) ) 
			{
				openMhs = intent.getIntExtra( "open_dialog", 0) == 1 ? true : false;
				intent.removeExtra( "open_dialog" );
			}
			
			Logger.i( "ActivityHome" , "onNewIntent() : Open dialog=" + String.valueOf( intent.hasExtra( "open_dialog" ) ) + ", Open Mhs=" + openMhs );
		}
		
		if( openMhs ) 
		{
			ActivityUIHelper.INSTANCE.DialogManager( this, 2 );
		}
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// set context
		m_activity = this;

		// set current activity
		PreferencesUtils.SetCurrentActivity(ActivityHome.this, 20);

		m_viewManager = new ViewManager( this , LAYOUT_LIST );

		// init controls
		InitControls();
		
		// show main layout
		m_viewManager.HideAllViews( R.id.HomeMainLayout );
		
		// only with a SIM card, a valid ICCID and a customer number
		String sCustomerNumber = com.selsavan.libcommon.utils.UsageMeterUtils.getCustomerNumber(this);
		if( NetworkUtils.isSIMCardPresent( m_instance ) && com.selsavan.utils.NetworkUtils.isIccidValid( m_instance, true ) && !TextUtils.isEmpty(sCustomerNumber) ) 
		{
			String showFeedback = PreferencesUtils.getGenericPref( this, "show_feedback" );
			if( showFeedback.equalsIgnoreCase("1") && !PreferencesUtils.getShowEulaFlag(m_instance) )
			{
				PreferencesUtils.setGenericPref( this, "show_feedback", "2" );
			}
			else if( showFeedback.equalsIgnoreCase("2") ) 
			{
				PreferencesUtils.setGenericPref( this, "show_feedback", "0" );
				if( m_dialogPermissions == null) 
					PreferencesUtils.SetCurrentDialog( m_activity , 12 );
				
			} else
			{
				// prompt rating dialog once the next rating time has passed
				long time = PreferencesUtils.getNextOpenRatingTime( m_activity );
				if( time > 0L && Calendar.getInstance().getTime().getTime() > time )
				{
					PreferencesUtils.setNextOpenRatingTime( m_activity , 0L );

					// rating dialog
					ActivityUIHelper.INSTANCE.PromptForRatingDialog( m_activity );
				}
			}
		}

		onNewIntent( getIntent() );
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			// close Wi-Fi selector dialog
			ActivityUIHelper.INSTANCE.CloseDialogWiFiSelector();
			
			// close progress dialog
			ActivityUIHelper.INSTANCE.HideProgressDialog();
			
			// close popup dialog
			ActivityUIHelper.INSTANCE.ClosePopupDialog();
			
			// remove time out page
			RemoveTimeoutPage();
		}
		catch( Exception e )
		{
			Logger.e( "ActivityHome" , e.getMessage() );
		}
		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// register broadcast receiver
		m_broadcastreceiver = new ActivityHome.ServiceBroadCastReceiver( this );
		IntentFilter iff = new IntentFilter( "com.selsavan.apncheckerstate.refreshdetail" );
		iff.addAction( "com.selsavan.libusagemeter.usageupdated" );
		iff.addAction( "com.selsavan.refresh_content_notifications_list" );
		iff.addAction( "com.selsavan.notifications_message_is_updated" );
		iff.addAction( "com.selsavan.Logger.saved" );
		iff.addAction( "com.selsavan.mobilehotspot.refreshdetail" );
		iff.addAction( "com.selsavan.mobilehotspot.refresh_devices_list" );
		iff.addAction( "com.selsavan.gophone_temporary_password" );
		iff.addAction( "com.selsavan.gophone_show_login_error" );
		iff.addAction( "com.selsavan.gophone_show_auto_login" );
		iff.addAction( "com.selsavan.gophone_buy_url_check_result" );
		iff.addAction( "com.selsavan.libusagemeter.syncstart" );
		iff.addAction( "com.selsavan.libusagemeter.syncend" );
		iff.addAction( "com.selsavan.activation_app_failed" );
		iff.addAction( "com.selsavan.activation_start_manual_sync" );
		iff.addAction( "com.selsavan.activation_manual_sync_started" );
		iff.addAction( "com.selsavan.connecting_to_mobile_network_please_wait" );
		iff.addAction( "com.selsavan.activation_start_update" );  
		iff.addAction( "com.selsavan.open_notification_view" );
		iff.addAction( "com.selsavan.close_permissions_dialog" );
		iff.addAction( "com.selsavan.wifi_location_permission_granted" );
		registerReceiver( m_broadcastreceiver , iff );
		
		doBindService();
	}

	@Override
	protected void onStop()
	{
		doUnbindService();
		// check if broadcast receiver is set, if yes unregister it
		if( m_broadcastreceiver != null ) unregisterReceiver( m_broadcastreceiver );
		m_broadcastreceiver = null;
		
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// remove animation
		ActivityUIHelper.INSTANCE.RemoveAnimationDialog();

		// close progress dialog
		ActivityUIHelper.INSTANCE.HideProgressDialog();
		
		// close update failed dialog
		ActivityUIHelper.INSTANCE.CloseUpdateHasFailedDialog();
	} 

	@Override
	protected void onResume()
	{
		super.onResume();
		// check for events through date
		CheckForEventThroughDate();
    	
		RefreshUI();
		
		if( m_dialogPermissions == null ) 
		{
			int currentDialog = PreferencesUtils.GetCurrentDialog( m_instance );
			if( currentDialog == 10 && IsUsageSync( false ) ) 
			{
				ActivityUIHelper.INSTANCE.CloseDisconnectWiFiDialog( m_activity );
			}
			else 
				// restore last informations dialog
				ActivityUIHelper.INSTANCE.DialogManager( m_activity, currentDialog );
		}
	}

	@Override
	public boolean dispatchTouchEvent( MotionEvent ev )
	{
		// get current action
		if( ev.getAction() == MotionEvent.ACTION_DOWN ) 
		{
			Logger.i( "ActivityHome" , "dispatchTouchEvent Touch Down" );
			
			if( com.selsavan.utils.NetworkUtils.isTablet( m_instance ) )
			{
				// close displayed dialog
				int currentDialog = PreferencesUtils.GetCurrentDialog(m_instance);
				boolean isDialogOpened = ActivityUIHelper.INSTANCE.IsDialogOpen( m_activity );
				
				Logger.i( "ActivityHome" , "Current dialog : " + currentDialog + ", IsDialogOpen()=" + isDialogOpened );
	
				// close the popup if a dialog is open
				if( isDialogOpened || currentDialog == 1 || currentDialog == 2
						|| currentDialog == 6 || currentDialog == 7 )
				{
					ActivityUIHelper.INSTANCE.ClosePopupDialog( m_activity );
					return true;
				}
			} 
			else 
				Logger.i( "ActivityHome" , "Ignored for Smartphone" );
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * dispatchKeyEvent() Intercepts hardware key events: volume keys and back key.
	 * 
	 * @param event the key event
	 * @return true if the event was consumed
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		int action = event.getAction();
		int keyCode = event.getKeyCode();

		// set hard keys action
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if( action == KeyEvent.ACTION_UP )
					ActivityUIHelper.INSTANCE.setVolumeDown( false );
				else
					ActivityUIHelper.INSTANCE.setVolumeDown( true );
				return super.dispatchKeyEvent( event );
			case KeyEvent.KEYCODE_VOLUME_UP:
				if( action == KeyEvent.ACTION_UP )
					ActivityUIHelper.INSTANCE.setVolumeUp( false );
				else
					ActivityUIHelper.INSTANCE.setVolumeUp( true );
				return super.dispatchKeyEvent( event );
			case KeyEvent.KEYCODE_BACK:

				// when logged, back navigates inside the web view
				if( mWanWebView != null && PreferencesUtils.getGoPhoneLoginOperation( m_instance ) == ActivityHome.OpeCode.LOGGED )
				{
					if( mWanWebView.canGoBack() )
					{
						mWanWebView.goBack();
					}
					return true;
				}

				// no dialog displayed: back to home
				if( PreferencesUtils.GetCurrentDialog(m_activity) == 0 )
				{
					resetToHome();
				}
				break;

			default:
				Logger.d( "ActivityHome" , "dispatchKeyEvent Ignored " );
				break;
		}
		
		// default call
		return super.dispatchKeyEvent(event);

	}
	
	private boolean IsUsageSync( boolean isGPSEnabled ) 
	{
		boolean isSync = false;

		// usage meter created
		if( MainUsageService.INSTANCE.getUsage() != null ) 
		{
			UsageMeter usage = MainUsageService.INSTANCE.getUsage();
			UsagePlan planModel = usage.GetOrCreatePlan( 1 );
			// check if sync is already done or usage plan was set
			if( !isGPSEnabled )
			{
				if( usage.isSync() || ( planModel != null && planModel.getAlloted() != 0 ) )
				{
					isSync = true;
				}
			}
			else 
			{
				if( usage.isSync() && planModel != null && usage.getLastSyncSuccess() != 0 )
				{
					isSync = true;
				}
			}
		} 
		
		return isSync;
	}
	
	private boolean isSyncRunning() 
	{
		boolean isSyncRunning = MainUsageService.INSTANCE.isSyncRunning();
		Logger.i( "ActivityHome" , "isSyncRunning()=" + isSyncRunning );
		return isSyncRunning;
	}
}
