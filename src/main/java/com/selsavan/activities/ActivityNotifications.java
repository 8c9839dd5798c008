/*
 * Shows the notifications list through a NotificationsControl and keeps it current with broadcasts
 * received while the activity is started. onCreate builds the control and sets up fonts, the
 * current-screen preference and the navigation item. onStart registers a ServiceBroadCastReceiver,
 * refreshes the list and selects the toolbar title, and onStop unregisters the receiver. The
 * receiver sends a refresh action to UpdateNotificationsView and sends the message-updated and
 * delete actions to static handlers in ActivityHome, passing this activity. Back and volume keys
 * follow the same rules as in ActivityMobileHotspot.
 */
package com.selsavan.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.utils.FontHelper;
import com.selsavan.utils.PreferencesUtils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ActivityNotifications extends ActivityBase
{
    private static final Lock updateMessageLock = new ReentrantLock();
    /**
     * Non-null only between onStart and onStop, and a new receiver is created on every start.
     */
    private ServiceBroadCastReceiver m_broadcastreceiver = null;
    private NotificationsControl m_NotificationsControl;

    public ActivityNotifications()
    {
        super(R.layout.activity_notifications, R.string.app_name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_NotificationsControl = new NotificationsControl( this, this.getWindow().getDecorView() );
        ApplyFonts();
        m_NotificationsControl.InitControls();

        PreferencesUtils.SetCurrentActivity( this, 23 );
        updateNavigationBarState( R.id.navigation_notifications );
     }

	@Override
	protected void onStart()
	{
		super.onStart();
        // Registration in onStart pairs with removal in onStop, so broadcasts are handled only
        // during the activity's visible lifetime.
        m_broadcastreceiver = new ServiceBroadCastReceiver(this);
        IntentFilter filter = new IntentFilter("com.selsavan.refresh_content_notifications_list" );
        filter.addAction("com.selsavan.notifications_message_is_updated");
        filter.addAction("com.selsavan.notifications_delete_item");
        // On API 33 and later the receiver is registered as not exported, so it gets only
        // broadcasts sent by this app. Older versions instead require the sender to hold
        // RECEIVER_PERMISSION.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            this.registerReceiver( m_broadcastreceiver, filter, Context.RECEIVER_NOT_EXPORTED );
        } else {
            this.registerReceiver( m_broadcastreceiver, filter, RECEIVER_PERMISSION, null );
        }
        // The list is refreshed on every start, so changes made while the activity was stopped and
        // no broadcasts arrived still show up on return.
        m_NotificationsControl.UpdateNotification( true );
        try {
            Toolbar mDialogToolbar = (Toolbar) findViewById( R.id.dialogtoolbar );
            m_NotificationsControl.SelectTitle( getToolBarTextView(mDialogToolbar) );
        } catch (Exception ex) {
            Logger.e( "ActivityNotifications", "Unable to select title" );
        }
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
        // Same rules as ActivityMobileHotspot: Back is consumed on ACTION_DOWN. Volume flags are
        // set on any action except ACTION_UP and cleared on ACTION_UP. Every other event still
        // reaches super.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            if (action == KeyEvent.ACTION_DOWN) {
                onHomeActivity();
                return true;
            } else {
                Logger.d("ActivityNotifications", "dispatchKeyEvent Ignored ");
            }
        }
        else if( keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
            if (action == KeyEvent.ACTION_UP) {
                ActivityUIHelper.INSTANCE.setVolumeUp(false);
            } else {
                ActivityUIHelper.INSTANCE.setVolumeUp(true);
            }
        }
        else if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
            if (action == KeyEvent.ACTION_UP) {
                ActivityUIHelper.INSTANCE.setVolumeDown(false);
            } else {
                ActivityUIHelper.INSTANCE.setVolumeDown(true);
            }
        }
        else {
            Logger.d( "ActivityNotifications","dispatchKeyEvent Ignored ");
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Both the toolbar title and the empty-list message use the regular font.
     */
    private void ApplyFonts()
    {
        Toolbar mDialogToolbar = (Toolbar) findViewById( R.id.dialogtoolbar );
        FontHelper.setTextviewFont( getToolBarTextView(mDialogToolbar), getRobotoRegularFont() );
        FontHelper.setTextviewFont((TextView) findViewById(R.id.TextViewNoNotifications), this.getRobotoRegularFont() );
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
     * Updates the shared helper's notification state with this activity first, then redraws the
     * list. The receiver calls this on a refresh broadcast.
     */
    public void UpdateNotificationsView()
    {
        ActivityUIHelper.INSTANCE.UpdateNotification( this );
        m_NotificationsControl.UpdateNotification(true);
    }

    /**
     * Holds the activity it refreshes; the list rows' read and delete actions go to ActivityHome's handlers.
     */
    public class ServiceBroadCastReceiver extends BroadcastReceiver
    {
    	private ActivityNotifications m_instance;
    	
    	/**
    	 * The activity passed here is the one whose methods onReceive calls. A new receiver is
    	 * made in each onStart.
    	 */
    	public ServiceBroadCastReceiver( ActivityNotifications instance )
      	{
    		m_instance = instance;
        }
     
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
       		// A null or empty action is ignored, as is any action other than the three registered
       		// in onStart.
       		if( !TextUtils.isEmpty( action ) )
       		{
        		if( action.equals("com.selsavan.refresh_content_notifications_list" ) )
                {
                    m_instance.UpdateNotificationsView();
                }
                else if( action.equals("com.selsavan.notifications_message_is_updated" ) )
                {
                    // The whole intent goes to ActivityHome's static handler together with the
                    // activity held by this receiver.
                    ActivityHome.messageUpdated( m_instance, intent );
                }
                else if( action.equals("com.selsavan.notifications_delete_item" ) )
                {
                    ActivityHome.deleteItem( m_instance, intent );
                }
       		}
        }
    }
}
