/*
 * Builds a dialog around MhsControl. InitDialog wraps the dialog's decor view in the control, sets
 * Roboto fonts on labels, fields and a button, lets the control set up its views, and then asks it
 * to announce the toolbar title. ClosingDialog releases the control. The control is created only
 * when the dialog, window and decor view exist.
 */
package com.selsavan.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.utils.FontHelper;

@SuppressLint("InlinedApi")
public class DialogMhs extends ActivityDialog
{
	private MhsControl m_MhsControl;

	public DialogMhs(Activity activity)
	{			
		super(activity);
	}

	@Override
	protected void InitDialog()
	{
		if (GetDialog() != null && GetDialog().getWindow() != null && GetDialog().getWindow().getDecorView() != null)
		{
			m_MhsControl = new MhsControl(m_Activity, GetDialog().getWindow().getDecorView());

			ApplyFonts();
			
			m_MhsControl.InitControls();

			// A failure while selecting the title is caught and only logged, so setup that has
			// already run stays in place.
			try
			{
				m_MhsControl.SelectTitle(getToolBarTextView((Toolbar) GetDialog().findViewById(R.id.dialogtoolbar)));
			}
			catch (Exception e)
			{
				Logger.e("DialogMhs", "Unable to select title");
			}
		}
	}

	@Override
	protected void ClosingDialog()
	{
		// m_MhsControl is assigned only in InitDialog, so it holds whatever that call created.
		m_MhsControl.Release();
	}

	/**
	 * Headings and field labels get the medium face. The message, both edit fields, the password
	 * hint and the disclaimer button get the regular face.
	 */
	private void ApplyFonts()
	{
		FontHelper.setTextviewFont(getToolBarTextView((Toolbar) GetDialog().findViewById(R.id.dialogtoolbar)), m_FontRobotoRegular);
		FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.textView_alert_message), m_FontRobotoRegular);		
		FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextView_labelTimeout), m_FontRobotoMedium);
		
		FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.textviewNetworkName), m_FontRobotoMedium);
		FontHelper.setEditTextFont((EditText) GetDialog().findViewById(R.id.editTextMobileHotspot_Ssid), m_FontRobotoRegular);
		
		FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.textviewPassword), m_FontRobotoMedium);
		FontHelper.setEditTextFont((EditText) GetDialog().findViewById(R.id.editTextMobileHotspot_Password), m_FontRobotoRegular);
		FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextView_labelInfoPassword), m_FontRobotoRegular);
		
		FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextView_labelSecurity), m_FontRobotoMedium);
		FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextView_broadcast), m_FontRobotoMedium);
		FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextView_labelDevices), m_FontRobotoMedium);
		
		FontHelper.setButtonFont((Button) GetDialog().findViewById(R.id.ButtonDataUsageDisclaimer), m_FontRobotoRegular);
	}
}
