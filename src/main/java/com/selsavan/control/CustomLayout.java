/*
 * A horizontal row for one hotspot client, built by inflating a client-details layout into itself.
 * Callers switch it between two looks. Disconnected shows an unchecked checkbox with optional
 * placeholder text and hides the device details. Connected shows a checked checkbox with an
 * allowed or rejected icon, plus the device name and addresses. Each state method first widens the
 * checkbox's left padding once, then restyles it with the shared font.
 */
package com.selsavan.control;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.utils.FontHelper;

public class CustomLayout extends LinearLayout {

	private Context m_context;
	/**
	 * Loaded only outside the layout editor, so it stays null in previews.
	 */
	private Typeface m_FontOmnesATTMedium = null;
	/**
	 * Set after the first padding increase, so later state changes do not keep adding padding.
	 */
	private boolean alreadyHasPadding = false;

	public CustomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		m_context = context;
		initializeLayoutBasics(context);
		  
		if(!isInEditMode()){
		 	m_FontOmnesATTMedium = FontHelper.getFontOmnesATTMedium(m_context);
		}
	}

	private void initializeLayoutBasics(Context context) {

		/* Define orientation to horizontal. */
		setOrientation(LinearLayout.HORIZONTAL);

		/* Inflate layout. */
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this row as parent attaches the layout's views as its children, which the
		// state methods then find by id.
		inflater.inflate(R.layout.ui_details_client_hotspot, this);
	}

	public void SetClientDisconnected() {

		CheckBox checkBoxClientName = (CheckBox) findViewById(R.id.checkBox);
		if (checkBoxClientName != null) {
			// Padding is added only when the current left padding is under 10 px. The increase is
			// 10 dp plus 2 px, truncated, e.g. 22 px at density 2.
			if (alreadyHasPadding == false && checkBoxClientName.getPaddingLeft() < 10) {
				final float scale = getResources().getDisplayMetrics().density;
				checkBoxClientName.setPadding(checkBoxClientName.getPaddingLeft() + (int) (10 * scale + 2.0f), checkBoxClientName.getPaddingTop(),
						checkBoxClientName.getPaddingRight(), checkBoxClientName.getPaddingBottom());

				alreadyHasPadding = true;
			}

			checkBoxClientName.setChecked(false);
			checkBoxClientName.setButtonDrawable(R.drawable.client_mobile_hotspot_unchecked);
			checkBoxClientName.setText(m_context.getString(R.string.mobile_hotspot_no_device_connected));
			FontHelper.setCheckBoxFont(checkBoxClientName, m_FontOmnesATTMedium);

			// GONE also removes the device panel's space from the row.
			LinearLayout linearLayoutDevice = (LinearLayout) findViewById(R.id.LinearLayoutDevice);
			if (linearLayoutDevice != null) {
				linearLayoutDevice.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Works like the no-argument version, but the placeholder text appears only while the hotspot
	 * is on; otherwise the checkbox label is empty.
	 */
	public void SetClientDisconnected(boolean isHotspotOn) {

		CheckBox checkBoxClientName = (CheckBox) findViewById(R.id.checkBox);
		if (checkBoxClientName != null) {
			if (alreadyHasPadding == false && checkBoxClientName.getPaddingLeft() < 10) {
				final float scale = getResources().getDisplayMetrics().density;
				checkBoxClientName.setPadding(checkBoxClientName.getPaddingLeft() + (int) (10 * scale + 2.0f), checkBoxClientName.getPaddingTop(),
						checkBoxClientName.getPaddingRight(), checkBoxClientName.getPaddingBottom());
				alreadyHasPadding = true;
			}

			checkBoxClientName.setChecked(false);
			checkBoxClientName.setButtonDrawable(R.drawable.client_mobile_hotspot_unchecked);
			if (isHotspotOn) {
				checkBoxClientName.setText(m_context.getString(R.string.mobile_hotspot_no_device_connected));
			} else {
				checkBoxClientName.setText("");
			}

			FontHelper.setCheckBoxFont(checkBoxClientName, m_FontOmnesATTMedium);

			LinearLayout linearLayoutDevice = (LinearLayout) findViewById(R.id.LinearLayoutDevice);
			if (linearLayoutDevice != null) {
				linearLayoutDevice.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Marks the row connected: the button image shows allowed or rejected, the checkbox label is
	 * cleared and the name and address views are filled.
	 */
	public void SetClientConnected(String strDeviceName, String strIPAddress, String strMACAddress, boolean bAllowed) {
		CheckBox checkBoxClientName = (CheckBox) findViewById(R.id.checkBox);
		if (checkBoxClientName != null) {
			if (alreadyHasPadding == false && checkBoxClientName.getPaddingLeft() < 10) {
				final float scale = getResources().getDisplayMetrics().density;
				checkBoxClientName.setPadding(checkBoxClientName.getPaddingLeft() + (int) (10 * scale + 2.0f), checkBoxClientName.getPaddingTop(),
						checkBoxClientName.getPaddingRight(), checkBoxClientName.getPaddingBottom());

				alreadyHasPadding = true;
			}

			checkBoxClientName.setChecked(true);

			if (bAllowed) {
				checkBoxClientName.setButtonDrawable(R.drawable.client_mobile_hotspot_checked);
			} else {
				checkBoxClientName.setButtonDrawable(R.drawable.client_mobile_hotspot_rejected);
			}
			checkBoxClientName.setText("");

			FontHelper.setCheckBoxFont(checkBoxClientName, m_FontOmnesATTMedium);

			LinearLayout linearLayoutDevice = (LinearLayout) findViewById(R.id.LinearLayoutDevice);
			if (linearLayoutDevice != null) {
				linearLayoutDevice.setVisibility(View.VISIBLE);
				TextView textViewClientName = (TextView) findViewById(R.id.textViewClientName);
				TextView textViewClientAddresses = (TextView) findViewById(R.id.textViewClientAddresses);

				// Only on large screens do the name and addresses get fixed sp sizes; other sizes
				// keep the layout's values.
				int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

				if (textViewClientName != null) {
					textViewClientName.setText(strDeviceName);
					FontHelper.setTextviewFont(textViewClientName, m_FontOmnesATTMedium);
					if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
						textViewClientName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					}
				}

				if (textViewClientAddresses != null) {
					// Shown as MAC then IP, the reverse of the parameter order.
					String strText = strMACAddress + "/" + strIPAddress;
					textViewClientAddresses.setText(strText);
					FontHelper.setTextviewFont(textViewClientAddresses, m_FontOmnesATTMedium);
					if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
						textViewClientAddresses.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					}
				}
			}
		}
	}

}
