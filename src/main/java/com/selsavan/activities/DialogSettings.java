/*
 * Builds the settings dialog on SettingsControl. InitDialog takes the decor view, wraps it in the
 * control, sets fonts, runs the control's usage check, sets up its views and requests a title
 * announcement. ClosingDialog is empty.
 */
package com.selsavan.activities;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.utils.FontHelper;

public class DialogSettings extends ActivityDialog
{
	/**
	 * Set in the constructor and handed to SettingsControl together with the decor view.
	 */
	private Activity m_Activity;
	private SettingsControl m_SettingsControl;

	public DialogSettings(Activity activity)
	{
		super(activity);
		m_Activity = activity;
	}

	@Override
	protected void InitDialog()
	{
		try 
		{
			// If the dialog or its window is missing, no control is built and m_SettingsControl
			// stays null.
			if (GetDialog() != null && GetDialog().getWindow() != null)
			{
				View window = GetDialog().getWindow().getDecorView();
				if (window != null)
				{
					m_SettingsControl = new SettingsControl(m_Activity, window);

					ApplyFonts();
					// The usage check runs before InitControls, once for each InitDialog call.
					m_SettingsControl.CheckUsage();
					m_SettingsControl.InitControls();
					m_SettingsControl.SelectTitle(getToolBarTextView((Toolbar) GetDialog().findViewById(R.id.dialogtoolbar)));
				}
			}
		} 
		catch (Exception e)
		{
			Logger.e("DialogSettings", "Unable to select title");
		}		
	}
	
	/**
	 * Section headings use the medium face, while detail lines and every button use the regular
	 * face. Because this runs inside InitDialog's try block, an exception here is logged and skips
	 * CheckUsage and every later step.
	 */
	private void ApplyFonts()
	{
		FontHelper.setTextviewFont(getToolBarTextView((Toolbar) GetDialog().findViewById(R.id.dialogtoolbar)), m_FontRobotoRegular);

		// Application info
        FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextViewAppInfo), m_FontRobotoMedium);
        FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextViewAppVersion), m_FontRobotoRegular);
        FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextViewWirelessNumber), m_FontRobotoRegular);

        FontHelper.setButtonFont((Button) GetDialog().findViewById(R.id.ButtonTermsConditions), m_FontRobotoRegular);
        FontHelper.setButtonFont((Button) GetDialog().findViewById(R.id.ButtonPrivacyPolicy), m_FontRobotoRegular);
        FontHelper.setButtonFont((Button) GetDialog().findViewById(R.id.ButtonSendFeedback), m_FontRobotoRegular);
        FontHelper.setButtonFont((Button) GetDialog().findViewById(R.id.ButtonDeviceHelp), m_FontRobotoRegular);
		FontHelper.setButtonFont((Button) GetDialog().findViewById(R.id.ButtonPersonalInformation), m_FontRobotoRegular);

        FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextViewBillReady), m_FontRobotoMedium);
        FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextViewBillReadyInfo), m_FontRobotoRegular);

        // Mobile Hotspot
        FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextViewMobileHotspot), m_FontRobotoMedium);
        FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextViewMobileHotspotInfo), m_FontRobotoRegular);

        // GoPhone
        FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextViewGoPhoneOptions), m_FontRobotoMedium);
        FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextViewGoPhoneAutoLoginIsOnorOff), m_FontRobotoRegular);
        FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextViewGoPhoneResetPassword), m_FontRobotoRegular);
        
        FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextViewForceReporting), m_FontRobotoMedium);

        // Logs
		FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextViewEnableDisableLog), m_FontRobotoMedium);
		FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextViewSaveLog), m_FontRobotoMedium);
		FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextViewChangeUrls), m_FontRobotoMedium);		
		FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextViewShowHideTGuardSms), m_FontRobotoMedium);
		FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextViewEnableDisableProxyLog), m_FontRobotoMedium);
		FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextViewClipboardInfo), m_FontRobotoRegular);
	}

	@Override
	protected void ClosingDialog()
	{
		
	}	
}
