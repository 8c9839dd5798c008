/*
 * Shows per-app usage in a dialog. InitDialog wraps the dialog's decor view in a UsageByAppControl
 * with the next cycle date, sets fonts, lets the control set up its views and hands it the toolbar
 * title view. Closing cancels the shared UsageStatsHelper work and then hides the control's
 * progress dialog.
 */
package com.selsavan.activities;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.appusage.UsageStatsHelper;
import com.selsavan.utils.FontHelper;

class DialogAppUsage extends ActivityDialog
{
	/**
	 * Cycle date passed unchanged to UsageByAppControl when the dialog is built.
	 */
	private long m_NextCycleDate;
	private UsageByAppControl m_UsageByAppControl;

	DialogAppUsage(Activity activity, long nextCycleDate)
	{
		super(activity);
		m_Activity = activity;
		m_NextCycleDate = nextCycleDate;
	}

	@Override
	protected void InitDialog()
	{
		// No control is built unless the dialog, its window and its decor view all exist.
		if (GetDialog() != null && GetDialog().getWindow() != null && GetDialog().getWindow().getDecorView() != null)
		{
			m_UsageByAppControl = new UsageByAppControl(m_Activity, GetDialog().getWindow().getDecorView(), m_NextCycleDate);
			
			ApplyFonts();			
			
			m_UsageByAppControl.InitControls();
					
			m_UsageByAppControl.SetToolBarTextView(getToolBarTextView((Toolbar) GetDialog().findViewById(R.id.dialogtoolbar)));
		}
	}
	
	@Override
	protected void ClosingDialog()
	{
		UsageStatsHelper.INSTANCE.Cancel();
		m_UsageByAppControl.HideProgressDialog();
	}
	
	private void ApplyFonts()
	{
		FontHelper.setTextviewFont(getToolBarTextView((Toolbar) GetDialog().findViewById(R.id.dialogtoolbar)), m_FontRobotoRegular);
		FontHelper.setTextviewFont((TextView) GetDialog().findViewById(R.id.TextViewAppUsageInformation), m_FontRobotoMedium);
	}
}
