/*
 * Shows the settings screen through a SettingsControl and keeps its log state in step with
 * broadcasts. onCreate reads two volume flags from the launching intent and stores them in
 * ActivityUIHelper before the controls are initialized, then records the screen and its navigation
 * item. onResume later clears both flags. Between onStart and onStop, a ServiceBroadCastReceiver
 * handles two actions: a log-refresh action rereads whether logging is enabled, and a log-saved
 * action is handed to ActivityUIHelper. Key handling here looks only at ACTION_DOWN and acts only
 * on Back.
 */
package com.selsavan.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.app.Log;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.utils.FontHelper;
import com.selsavan.utils.PreferencesUtils;

public class ActivitySettings extends ActivityBase
{
    /**
     * Action for the log-refresh broadcast. It is public so senders can use the same string, and
     * onStart registers it together with the log-saved action.
     */
    public static final String INTENT_EVENT_REFRESH_SETTINGS_LOGS = "com.selsavan.refresh_settings_logs";

    private SettingsControl m_SettingsControl;
    private ServiceBroadCastReceiver m_broadcastreceiver = null;

    /**
     * Gives the inner receiver the enclosing activity as an Activity, for passing to
     * ActivityUIHelper.LogSaved.
     */
    private Activity m_activity = this;

    public ActivitySettings()
    {
        super(R.layout.activity_settings, R.string.app_name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Both extras default to false when the launching intent does not carry them.
        boolean IsVolumeUp = intent.getBooleanExtra( "IsVolumeUp", false);
        boolean IsVolumeDown = intent.getBooleanExtra( "IsVolumeDown", false);

        m_SettingsControl = new SettingsControl(this, this.getWindow().getDecorView());
        ApplyFonts();
        m_SettingsControl.CheckUsage();
        // The flags are stored before InitControls, so they hold the launching intent's values
        // while it runs. onResume runs after onCreate and sets both back to false. For example, a
        // launch with IsVolumeUp true leaves the flag true during InitControls and false once the
        // screen resumes.
        ActivityUIHelper.INSTANCE.setVolumeUp( IsVolumeUp );
        ActivityUIHelper.INSTANCE.setVolumeDown( IsVolumeDown );
        m_SettingsControl.InitControls();

        PreferencesUtils.SetCurrentActivity( this, 24 );
        updateNavigationBarState( R.id.navigation_settings );
        // If the toolbar title cannot be found or selected, the error is only logged and the
        // screen still opens.
        try {
            Toolbar mDialogToolbar = (Toolbar) findViewById( R.id.dialogtoolbar );
            m_SettingsControl.SelectTitle( getToolBarTextView(mDialogToolbar) );
        } catch (Exception ex) {
            Logger.e( "ActivitySettings", "Unable to select title" );
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // A new receiver listens for the log-refresh and log-saved actions from each start until
        // the matching stop.
        m_broadcastreceiver = new ServiceBroadCastReceiver(this);
        IntentFilter filter = new IntentFilter(INTENT_EVENT_REFRESH_SETTINGS_LOGS);
        filter.addAction("com.selsavan.Logger.saved");
        this.registerReceiver( m_broadcastreceiver, filter );
    }

    @Override
    protected void onStop()
    {
        // The null check and the reset below mean unregisterReceiver runs at most once for each
        // registration.
        if( m_broadcastreceiver != null )
        {
            this.unregisterReceiver(m_broadcastreceiver);
        }
        m_broadcastreceiver = null;
        super.onStop();
    }

    @Override
    public boolean dispatchKeyEvent( KeyEvent event )
    {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Only ACTION_DOWN is examined. Back opens the home screen and is consumed, and any other
        // key pressed down is logged. Every ACTION_UP, including Back's, goes straight to super,
        // and the volume keys are not tracked here.
        if( action == KeyEvent.ACTION_DOWN ) {
            if( keyCode == KeyEvent.KEYCODE_BACK ) {
                onHomeActivity();
                return true;
            } else {
                Logger.d( "ActivitySettings","dispatchKeyEvent Ignored ");
            }
        }
        return super.dispatchKeyEvent(event);
    }

	@Override
	protected void onResume()
	{
		super.onResume();
		CheckForEventThroughDate();
        // Clearing both flags on every resume limits the intent's values to the span from onCreate
        // to the first onResume.
        ActivityUIHelper.INSTANCE.setVolumeUp( false );
        ActivityUIHelper.INSTANCE.setVolumeDown( false );
	}

    /**
     * Each navigation callback forwards to the matching ActivityBase helper.
     */
    @Override
    public void onHomeClicked() {
        onHomeActivity();
    }

    @Override
    public void onUsageByApp() {
        onUsageByAppActivity();
    }

    @Override
    public void onNotifications() {
        onNotificationsActivity();
    }

    @Override
    public void onMobileHotspot() {
        onMobileHotspotActivity();
    }

    @Override
    public void onSettings() {
        onSettingsActivity();
    }

    /**
     * Headings get the medium font; the toolbar title, info text, buttons and the on/off and reset
     * lines get the regular font.
     */
    private void ApplyFonts()
    {
        Toolbar mDialogToolbar = (Toolbar) findViewById( R.id.dialogtoolbar );
        FontHelper.setTextviewFont( getToolBarTextView(mDialogToolbar), this.getRobotoRegularFont() );

        FontHelper.setTextviewFont( (TextView)findViewById( R.id.TextViewAppInfo ), this.getRobotoMediumFont() );
        FontHelper.setTextviewFont( (TextView)findViewById( R.id.TextViewAppVersion ), this.getRobotoRegularFont() );
        FontHelper.setTextviewFont( (TextView)findViewById( R.id.TextViewWirelessNumber ), this.getRobotoRegularFont() );
        FontHelper.setButtonFont( (Button)findViewById( R.id.ButtonTermsConditions ), this.getRobotoRegularFont() );
        FontHelper.setButtonFont( (Button)findViewById( R.id.ButtonPrivacyPolicy ), this.getRobotoRegularFont() );
        FontHelper.setButtonFont( (Button)findViewById( R.id.ButtonSendFeedback ), this.getRobotoRegularFont() );
        FontHelper.setButtonFont( (Button)findViewById( R.id.ButtonDeviceHelp ), this.getRobotoRegularFont() );
        FontHelper.setButtonFont( (Button)findViewById( R.id.ButtonPersonalInformation ), this.getRobotoRegularFont() );
        FontHelper.setTextviewFont( (TextView)findViewById( R.id.TextViewBillReady ), this.getRobotoMediumFont() );
        FontHelper.setTextviewFont( (TextView)findViewById( R.id.TextViewBillReadyInfo ), this.getRobotoRegularFont() );
		FontHelper.setTextviewFont( (TextView)findViewById( R.id.TextViewMobileHotspot ), this.getRobotoMediumFont() );
        FontHelper.setTextviewFont( (TextView)findViewById( R.id.TextViewMobileHotspotInfo ), this.getRobotoRegularFont() );
        FontHelper.setTextviewFont( (TextView)findViewById( R.id.TextViewGoPhoneOptions ), this.getRobotoMediumFont() );
        FontHelper.setTextviewFont( (TextView)findViewById( R.id.TextViewGoPhoneAutoLoginIsOnorOff ), this.getRobotoRegularFont() );
        FontHelper.setTextviewFont( (TextView)findViewById( R.id.TextViewGoPhoneResetPassword ), this.getRobotoRegularFont() );
		FontHelper.setTextviewFont( (TextView)findViewById( R.id.TextViewForceReporting ), this.getRobotoMediumFont());
		FontHelper.setTextviewFont( (TextView)findViewById( R.id.TextViewEnableDisableLog ), this.getRobotoMediumFont());
        FontHelper.setTextviewFont( (TextView)findViewById( R.id.TextViewSaveLog ), this.getRobotoMediumFont() );
        FontHelper.setTextviewFont( (TextView)findViewById( R.id.TextViewChangeUrls ), this.getRobotoMediumFont() );
        FontHelper.setTextviewFont( (TextView)findViewById( R.id.TextViewShowHideTGuardSms ), this.getRobotoMediumFont() );
        FontHelper.setTextviewFont( (TextView)findViewById( R.id.TextViewEnableDisableProxyLog ), this.getRobotoMediumFont() );
        FontHelper.setTextviewFont( (TextView)findViewById( R.id.TextViewClipboardInfo ), this.getRobotoRegularFont() );
    }

    /**
     * Reads the current enabled state from Log and passes it to the control, so the shown log
     * state follows the latest value. The receiver calls this on a refresh broadcast.
     */
    public void UpdateLogs()
    {
        m_SettingsControl.UpdateLogState(Log.GetIsLogEnabled() );
    }

    public class ServiceBroadCastReceiver extends BroadcastReceiver
    {
    	private ActivitySettings m_instance;
    	
    	/**
    	 * The activity passed here is the one whose UpdateLogs runs on a refresh broadcast.
    	 */
    	public ServiceBroadCastReceiver( ActivitySettings instance )
      	{
    		m_instance = instance;
        }
     
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
       		// A null or empty action is ignored, as is any action other than the two registered in
       		// onStart.
       		if( !TextUtils.isEmpty( action ) ) {
                if (action.equals(INTENT_EVENT_REFRESH_SETTINGS_LOGS)) {
                    m_instance.UpdateLogs();
                }
                else if (action.equals("com.selsavan.Logger.saved")) {
                    // m_activity is the enclosing activity's field; it refers to the same activity
                    // as m_instance, because onStart passes this when creating the receiver.
                    ActivityUIHelper.INSTANCE.LogSaved(context, m_activity);
                }
            }
        }
    }
}
