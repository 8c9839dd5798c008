/*
 * Shows data usage per app through a UsageByAppControl built with the next cycle date taken from
 * ActivityUIHelper. onCreate clears the last request held by the UsageStatsHelper singleton before
 * initializing the controls. It then records the screen and its navigation item and hands the
 * toolbar title view to the control. onStop cancels the helper's work and hides the control's
 * progress dialog. Back and volume keys follow the same rules as in ActivityMobileHotspot.
 */
package com.selsavan.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.appusage.UsageStatsHelper;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.utils.FontHelper;
import com.selsavan.utils.PreferencesUtils;

public class ActivityUsageByApp extends ActivityBase
{
    private UsageByAppControl m_UsageByAppControl;

    public ActivityUsageByApp()
    {
        super(R.layout.activity_usage_by_app, R.string.app_name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The cycle date is read from the helper once, when the control is built.
        m_UsageByAppControl = new UsageByAppControl(this, this.getWindow().getDecorView(), ActivityUIHelper.INSTANCE.getNextCycleDate() );
        ApplyFonts();
        // The shared helper's last request is cleared before InitControls runs for this screen.
        UsageStatsHelper.INSTANCE.ClearLastRequest(m_instance);
        m_UsageByAppControl.InitControls();

        PreferencesUtils.SetCurrentActivity( this, 21 );
        updateNavigationBarState( R.id.navigation_usage_apps );
        final Toolbar mToolbar = (Toolbar) findViewById( R.id.dialogtoolbar );
        m_UsageByAppControl.SetToolBarTextView( getToolBarTextView(mToolbar) );
    }

    @Override
    protected void onStop()
    {
        // Both steps run before super.onStop, so the shared helper's work is cancelled and no
        // progress dialog stays shown once the screen stops.
        UsageStatsHelper.INSTANCE.Cancel();
        m_UsageByAppControl.HideProgressDialog();
        super.onStop();
    }

    @Override
    public boolean dispatchKeyEvent( KeyEvent event )
    {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Back is consumed on ACTION_DOWN. Volume flags are set on any action except ACTION_UP and
        // cleared on ACTION_UP. All other events still reach super.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            if (action == KeyEvent.ACTION_DOWN) {
                onHomeActivity();
                return true;
            } else {
                Logger.d( "ActivityUsageByApp","dispatchKeyEvent Ignored ");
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
            Logger.d( "ActivityUsageByApp","dispatchKeyEvent Ignored ");
        }
        return super.dispatchKeyEvent(event);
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
     * The toolbar title gets the regular font and the usage information heading gets the medium
     * font.
     */
    private void ApplyFonts()
    {
        Toolbar mDialogToolbar = (Toolbar) findViewById( R.id.dialogtoolbar );
        FontHelper.setTextviewFont( getToolBarTextView(mDialogToolbar), this.getRobotoRegularFont() );
        FontHelper.setTextviewFont( (TextView)findViewById( R.id.TextViewAppUsageInformation ), this.getRobotoMediumFont() );
    }
}
