/*
 * Shows the mobile hotspot screen through a MhsControl built over the window's decor view, which
 * the activity keeps for its whole lifetime. onCreate creates the control, sets fonts on the
 * layout's views, initializes the controls, records this screen in preferences and marks its
 * navigation item. Back returns to the home screen, and the volume keys update press flags in the
 * shared ActivityUIHelper singleton. The control is released in onDestroy, which pairs with its
 * creation in onCreate.
 */
package com.selsavan.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.utils.FontHelper;
import com.selsavan.utils.PreferencesUtils;

public class ActivityMobileHotspot extends ActivityBase
{
    private MhsControl m_MhsControl;

    public ActivityMobileHotspot()
    {
        super(R.layout.activity_mobile_hotspot, R.string.app_name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created right after super.onCreate and before InitControls and SelectTitle, which both
        // use this field.
        m_MhsControl = new MhsControl(this, this.getWindow().getDecorView());
        ApplyFonts();
        m_MhsControl.InitControls();

        PreferencesUtils.SetCurrentActivity( this, 22 );
        updateNavigationBarState( R.id.navigation_mobile_hotspot );
        // If the toolbar title cannot be found or selected, the error is only logged and the
        // screen still opens.
        try {
            Toolbar mDialogToolbar = (Toolbar) findViewById( R.id.dialogtoolbar );
            m_MhsControl.SelectTitle( getToolBarTextView(mDialogToolbar) );
        } catch (Exception ex) {
            Logger.e( "ActivityMobileHotspot", "Unable to select title" );
        }
    }
	
    @Override
    protected void onDestroy()
    {
        // Released before super.onDestroy, which pairs with the single creation in onCreate.
        m_MhsControl.Release();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent( KeyEvent event )
    {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Back is consumed only on ACTION_DOWN: the home screen is opened and true stops further
        // dispatch. The matching ACTION_UP is logged and then passed on to super.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            if (action == KeyEvent.ACTION_DOWN) {
                onHomeActivity();
                return true;
            } else {
                Logger.d("ActivityMobileHotspot", "dispatchKeyEvent Ignored ");
            }
        }
        else if( keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
            // Any action other than ACTION_UP, such as ACTION_DOWN, sets the flag, and the release
            // clears it. The event still goes to super.dispatchKeyEvent afterwards.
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
            Logger.d( "ActivityMobileHotspot","dispatchKeyEvent Ignored ");
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Each navigation callback forwards to the matching ActivityBase helper, including the one for
     * this screen.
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
     * Section labels get the medium font, while the toolbar title, alert and info text, entry
     * fields and button get the regular font. Each view is looked up by id in the current layout.
     */
    private void ApplyFonts()
    {
        Toolbar mDialogToolbar = (Toolbar) findViewById( R.id.dialogtoolbar );
        FontHelper.setTextviewFont( getToolBarTextView(mDialogToolbar), this.getRobotoRegularFont() );
        FontHelper.setTextviewFont((TextView) findViewById(R.id.textView_alert_message), this.getRobotoRegularFont() );
        FontHelper.setTextviewFont((TextView) findViewById(R.id.TextView_labelTimeout), this.getRobotoMediumFont() );
        FontHelper.setTextviewFont((TextView) findViewById(R.id.textviewNetworkName), this.getRobotoMediumFont() );
        FontHelper.setEditTextFont((EditText) findViewById(R.id.editTextMobileHotspot_Ssid), this.getRobotoRegularFont() );
        FontHelper.setTextviewFont((TextView) findViewById(R.id.textviewPassword), this.getRobotoMediumFont() );
        FontHelper.setEditTextFont((EditText) findViewById(R.id.editTextMobileHotspot_Password), this.getRobotoRegularFont() );
        FontHelper.setTextviewFont((TextView) findViewById(R.id.TextView_labelInfoPassword), this.getRobotoRegularFont() );
        FontHelper.setTextviewFont((TextView) findViewById(R.id.TextView_labelSecurity), this.getRobotoMediumFont() );
        FontHelper.setTextviewFont((TextView) findViewById(R.id.TextView_broadcast), this.getRobotoMediumFont() );
        FontHelper.setTextviewFont((TextView) findViewById(R.id.TextView_labelDevices), this.getRobotoMediumFont() );
        FontHelper.setButtonFont((Button) findViewById(R.id.ButtonDataUsageDisclaimer), this.getRobotoRegularFont() );
    }
}
