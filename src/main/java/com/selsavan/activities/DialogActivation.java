/*
 * Shows a modal AlertDialog over an ActivityWebview from a given layout and records which button
 * closed it. ShowDialog builds the dialog, chooses its buttons from two flags, shows it, and then
 * sets fonts and an optional title on views inside it. Each button calls back into the activity,
 * stores a ReturnValue and closes the dialog through CloseDialog. getReturnValue reports the last
 * choice, which stays Cancel until a button sets another value.
 */
package com.selsavan.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.utils.FontHelper;

public class DialogActivation
{
	public static enum ReturnValue
	{
		Cancel,
		Ok,
		Continue;
	}
	
	protected ActivityWebview m_Activity;

	/**
	 * All three fonts are loaded once, in the constructor, from the activity.
	 */
	protected Typeface m_FontRobotoLight = null;
	protected Typeface m_FontRobotoRegular = null;
	protected Typeface m_FontRobotoMedium = null;
	
	private Dialog m_Dialog = null;

	/**
	 * Starts as Cancel. ShowDialog does not reset it, so it keeps the last button's value across
	 * dialogs.
	 */
	private ReturnValue m_RetValue = ReturnValue.Cancel;

	public DialogActivation( ActivityWebview act )
	{
		m_Activity = act;
		InitFonts();
	}
	
	private void InitFonts()
	{
		if( m_FontRobotoLight == null )
		{
			m_FontRobotoLight = FontHelper.getFontRobotoLight( m_Activity );
		}
		if( m_FontRobotoRegular == null )
		{
			m_FontRobotoRegular = FontHelper.getFontRobotoRegular( m_Activity );
		}
		if( m_FontRobotoMedium == null )
		{
			m_FontRobotoMedium = FontHelper.getFontRobotoMedium( m_Activity );
		}
	}
	
	/**
	 * Cancels the dialog and drops the reference. It returns true only if a dialog was open, so a
	 * second call returns false.
	 */
	public boolean CloseDialog()
	{
		boolean wasopen = false;
		if( m_Dialog != null )
		{
			m_Dialog.cancel();
			m_Dialog = null;
			wasopen = true;
		}
		return wasopen;
	}

	public ReturnValue getReturnValue()
	{
		return m_RetValue;
	}
	
	public void ShowDialog( int layout, boolean showCancel, boolean showContinue, String title )
	{
	    LayoutInflater layoutInflater = m_Activity.getLayoutInflater();
		View dialoglayout = layoutInflater.inflate(layout, (ViewGroup) m_Activity.findViewById(R.id.dialog_layout_root));
		
		AlertDialog.Builder builder = new AlertDialog.Builder( new ContextThemeWrapper( m_Activity , R.style.popup_theme));
		builder.setView(dialoglayout);
		// Back and outside taps do not close the dialog. If both flags are false no buttons are
		// added, and only CloseDialog can close it.
		builder.setCancelable( false );
		// showCancel adds Cancel, plus Continue when showContinue is also true. showContinue on
		// its own adds OK. For example, (true, false) gives only Cancel, and (false, true) gives
		// only OK.
		if ( showCancel )
		{
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The activity is notified first; the return value is stored and the dialog
					// closed afterwards.
					m_Activity.OnCancel( false );
					m_RetValue = ReturnValue.Cancel;
					CloseDialog();
				}
			});
			if ( showContinue )
			{
				builder.setPositiveButton(R.string.activation_continue, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						m_Activity.OnContinue();
						m_RetValue = ReturnValue.Continue;
						CloseDialog();
					}
				});
			}
		}
		else if ( showContinue )
		{
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					m_Activity.OnOk();
					m_RetValue = ReturnValue.Ok;
					CloseDialog();
				}
			});
		}
		
		m_Dialog = builder.create();
		m_Dialog.show();

		// Views are looked up only after show(), because an AlertDialog's content is created when
		// it is first shown.
		TextView tv = (TextView ) m_Dialog.findViewById( R.id.TextView_Title );
		FontHelper.setTextviewFont( tv, m_FontRobotoMedium );
		// The layout's own title text stays unless the view is found and a non-empty title is
		// given.
		if( tv != null && !TextUtils.isEmpty( title ) )
		{
			tv.setText( title );
		}
		FontHelper.setTextviewFont( (TextView ) m_Dialog.findViewById( R.id.TextView_Message ), m_FontRobotoRegular );
	}
}
