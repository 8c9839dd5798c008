/*
 * Hosts the SMS notification list in a dialog. InitDialog creates a NotificationsControl on the
 * decor view, styles the toolbar and empty-list label, sets up the control's menu and loads the
 * list with a reload. It then requests a title announcement and logs if that throws.
 * UpdateNotification passes later refresh requests on to the control.
 */
package com.selsavan.activities;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.utils.FontHelper;

public class DialogNotifications extends ActivityDialog
{
	private Activity m_Activity;
	private NotificationsControl m_NotificationsControl;

	public DialogNotifications(Activity activity)
	{
		super(activity);
		m_Activity = activity;
	}

	@Override
	protected void InitDialog()
	{
		if (GetDialog() != null && GetDialog().getWindow() != null && GetDialog().getWindow().getDecorView() != null)
		{
			m_NotificationsControl = new NotificationsControl(m_Activity, GetDialog().getWindow().getDecorView());

			ApplyFonts();

			m_NotificationsControl.InitControls();
			// Passing true makes the control read messages from SmsHelper when the dialog is first
			// shown.
			m_NotificationsControl.UpdateNotification(true);

			try
			{
				m_NotificationsControl.SelectTitle(getToolBarTextView((Toolbar) GetDialog().findViewById(R.id.dialogtoolbar)));
			}
			catch (Exception e)
			{
				Logger.e("DialogNotifications", "Unable to select title");
			}
		}
	}


	private void ApplyFonts()
	{
		FontHelper.setTextviewFont(getToolBarTextView((Toolbar) GetDialog().findViewById(R.id.dialogtoolbar)), m_FontRobotoRegular);
		FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextViewNoNotifications), m_FontRobotoRegular);
	}


	/**
	 * Callers pass false to redraw the cached list without reading the messages again.
	 */
	public void UpdateNotification(boolean reloadList)
	{
		m_NotificationsControl.UpdateNotification(reloadList);
	}
}
