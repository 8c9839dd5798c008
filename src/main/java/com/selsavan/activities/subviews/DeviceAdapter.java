/*
 * Builds one list row per DeviceItem, showing its name, model, reformatted phone number, a
 * progress bar of its share of the plan's data, and the date passed in. Plan totals, screen
 * orientation and that date are fixed at construction and shared by every row. getView reads each
 * row's item, picks a layout by orientation the first time a row is made, and fills the widgets on
 * every call. Tapping a row's edit icon opens a dialog whose Save renames the device through
 * DeviceHelper and sends a broadcast with UsageByDeviceActivity.INTENT_EVENT_NAME_IS_UPDATED.
 */
package com.selsavan.activities.subviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsavan.R;

import java.text.DecimalFormat;
import java.util.List;

public class DeviceAdapter extends BaseAdapter {
	Context context;
	/**
	 * Rows are read from this list by position, so getCount, getItem and getView all follow its
	 * current contents and order.
	 */
	List<DeviceItem> deviceList;
	LayoutInflater inflater;
	/**
	 * Plan-wide figures, set only in the constructor. Each row divides its own share data by
	 * totalPlanSize, and a totalOverage above zero switches every row to the overage display.
	 */
	private double totalPlanSize;
	private double totalPlanUsed;
	private double totalOverage;
	/**
	 * Compared with Configuration.ORIENTATION_LANDSCAPE and ORIENTATION_PORTRAIT to choose the row
	 * layout.
	 */
	private int orientation;
	/**
	 * Shown unchanged in every row's sync date field.
	 */
	private String date;

	public DeviceAdapter(Context context, List<DeviceItem> deviceList,
			double totalPlanSize, double totalPlanUsed, double totalOverage,
			int orientation, String date) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.deviceList = deviceList;
		this.totalPlanSize = totalPlanSize;
		this.totalPlanUsed = totalPlanUsed;
		this.totalOverage = totalOverage;
		this.orientation = orientation;
		this.date = date;
	}

	@Override
	public int getCount() {
		return this.deviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return deviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so an id names a slot in the list, not a particular
		// device.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final DeviceItem deviceListItem = deviceList.get(position);

		// Rows are only inflated once; recycled views are filled again for this position
		if (convertView == null) {

			// Both layouts must contain every view id looked up below, since the same lookups run
			// on either one.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				convertView = inflater.inflate(R.layout.ui_device_details,
						null);
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT)
				convertView = inflater.inflate(R.layout.ui_device_details_port,
						null);
		}

			// Views are looked up on each call rather than cached, so each bind finds them afresh
			// in the recycled row.
			TextView tvDeviceName = (TextView) convertView
					.findViewById(R.id.tvDeviceName);
			ImageView ivDeviceNameEdit = (ImageView) convertView
					.findViewById(R.id.ivDeviceNameEdit);
			TextView tvDeviceModel = (TextView) convertView
					.findViewById(R.id.tvDeviceModel);
			TextView tvDevicePhoneNumber = (TextView) convertView
					.findViewById(R.id.tvDevicePhoneNumber);

			RelativeLayout rlMobileShareUsed = (RelativeLayout) convertView
					.findViewById(R.id.RelativeLayoutMobileShare);
			TextView tvMobileShareUsed = (TextView) convertView
					.findViewById(R.id.tvMobileShareDataCount);
			ProgressBar pbMobileShareUsed = (ProgressBar) convertView
					.findViewById(R.id.pbMobileShareData);

			RelativeLayout rlDataConnectUsed = (RelativeLayout) convertView
					.findViewById(R.id.RelativeLayoutDataConnect);
			TextView tvDataConnectUsed = (TextView) convertView
					.findViewById(R.id.tvDataConnectCount);
			ProgressBar pbDataConnectUsed = (ProgressBar) convertView
					.findViewById(R.id.pbDataConnect);

			RelativeLayout rlMinutesUsed = (RelativeLayout) convertView
					.findViewById(R.id.RelativeLayoutVoiceCalls);
			TextView tvMinutesUsed = (TextView) convertView
					.findViewById(R.id.tvVoiceCallsCount);
			ProgressBar pbMinutesUsed = (ProgressBar) convertView
					.findViewById(R.id.pbVoiceCalls);

			RelativeLayout rlMessagesUsed = (RelativeLayout) convertView
					.findViewById(R.id.RelativeLayoutMessaging);
			TextView tvMessagesUsed = (TextView) convertView
					.findViewById(R.id.tvMessagingCount);
			ProgressBar pbMessagesUsed = (ProgressBar) convertView
					.findViewById(R.id.pbMessaging);

			TextView tvDateSynced = (TextView) convertView
					.findViewById(R.id.tvUsageAsOfToday);

			tvDeviceName.setText(deviceListItem.getDeviceName());

			tvDeviceModel.setText(deviceListItem.getDeviceModel());
			tvDevicePhoneNumber.setText(phoneFormatted(deviceListItem
					.getDevicePhoneNumber()));

			// A new listener is set on every bind and replaces the one from the row's previous
			// item, so the icon always edits the item now shown.
			ivDeviceNameEdit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					editDeviceName(deviceListItem);

				}
			});

			// Always two decimals: 1.5 is shown as "1.50".
			DecimalFormat decim = new DecimalFormat("0.00");

			String usedData = "";
			
			usedData = decim.format(mbToGbConversion(deviceListItem
					.getMobileShareData()));
			tvMobileShareUsed.setText(usedData + " GB used");

			// The device's share of the whole plan as a percent; 512 of a 2048 plan gives 100 *
			// 0.25 = 25.
			double tempProgress = 100 * (deviceListItem.getMobileShareData() / totalPlanSize);
			
			// Below the plan limit, the primary bar is this device's share and the secondary bar
			// is built from totalPlanUsed over totalPlanSize.
			if(totalPlanUsed < totalPlanSize) {
				pbMobileShareUsed.setProgress((int)tempProgress);
				pbMobileShareUsed.setSecondaryProgress((int)(100 * (totalPlanUsed * 100 / totalPlanSize)));
			}
			// Runs after the block above, so with overage it overrides the progress, drawable and
			// text set there.
			if (totalOverage > 0) {
				
				// Adds the device's overage to its share and divides by the plan size plus
				// totalOverage times 100; share 1024, overage 512, plan 2048 and totalOverage 1
				// give 100 * 1536 / 2148 = 71.5, cast to 71.
				pbMobileShareUsed.setProgress((int)(100 * ((deviceListItem.getMobileShareData() + deviceListItem.getMobileShareOverage()) / (totalPlanSize + (totalOverage * 100)))));
				pbMobileShareUsed.setProgressDrawable(this.context
						.getResources().getDrawable(
								R.drawable.orange_progress));
				// The secondary bar is filled to 100 whatever the overage amount.
				pbMobileShareUsed.setSecondaryProgress(100);
				// The shown figure now includes the overage: 1024 plus 512 MB is shown as "1.50".
				usedData = decim.format(mbToGbConversion(deviceListItem
						.getMobileShareData()
						+ deviceListItem.getMobileShareOverage()));
				// Only the number and "GB" take the orange font color; "used" keeps the default
				// color.
				tvMobileShareUsed.setText(Html
						.fromHtml("<font color='#ff9e52'>" + usedData
								+ " GB </font> used"));
			}

			// Each section is set both ways because a recycled row may still hold the visibility
			// chosen for an earlier item.
			if (deviceListItem.getDataConnectUsed() == 0) {
				rlDataConnectUsed.setVisibility(View.GONE);
			} else {
				rlDataConnectUsed.setVisibility(View.VISIBLE);
			}

			if (deviceListItem.getMinutesUsed() == 0) {
				rlMinutesUsed.setVisibility(View.GONE);
			} else {
				rlMinutesUsed.setVisibility(View.VISIBLE);
			}

			if (deviceListItem.getMessagesUsed() == 0) {
				rlMessagesUsed.setVisibility(View.GONE);
			} else {
				rlMessagesUsed.setVisibility(View.VISIBLE);
			}
			
			tvDateSynced.setText(date);

		return convertView;
	}

	/**
	 * Opens a dialog holding a one-line field prefilled with the item's current name. Save passes
	 * the field's text, as typed and possibly empty, to DeviceHelper.renameDevice for this item,
	 * then broadcasts the name-updated action.
	 */
	public void editDeviceName(DeviceItem item) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle("Edit Name");
		final DeviceItem oldName = item;
		final EditText input = new EditText(this.context);
		input.setSingleLine();
		input.setText(oldName.getDeviceName());
		builder.setView(input);

		builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DeviceHelper.getInstance(context).renameDevice(oldName, input.getText().toString());
				// The broadcast is sent only after the renameDevice call returns.
				Intent intent = new Intent(UsageByDeviceActivity.INTENT_EVENT_NAME_IS_UPDATED);
				context.sendBroadcast(intent);
			}
		});

		// Cancel does nothing beyond the dialog closing, so the stored name stays as it was.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Converts data usage from mb to gb
	 */
	public double mbToGbConversion(double toBeConverted) {
		// Divides by 1024, so 1536 MB gives 1.5 GB.
		return (double) toBeConverted / 1024;
	}

	/**
	 * Formats phone number
	 */
	public String phoneFormatted(String unFormattedNumber) {
		// Expects the formatted number to start with a three-digit area code and a one-character
		// separator. "555-123-4567" becomes "(555) 123-4567": index 3 is dropped. Any other shape
		// is returned as formatted.
		String temp = PhoneNumberUtils.formatNumber(unFormattedNumber);
		if (temp == null || !temp.matches("\\d{3}\\D.*")) {
			return temp;
		}
		String number = "(";
		for (int i = 0; i < 3; i++) {
			number = number + temp.charAt(i);
		}
		number = number + ") ";
		for (int j = 4; j < temp.length(); j++) {
			number = number + temp.charAt(j);
		}
		return number;
	}

	private Typeface m_FontOmnesATTRegular = null;
	private Typeface m_FontOmnesATTLight = null;
	private Typeface m_FontOmnesATTMedium = null;

	private class ViewHolder {

		ImageView ivDeviceImage;
		TextView tvDeviceName;
		TextView tvDeviceModel;
		TextView tvDevicePhoneNumber;
		ImageView ivDeviceNameEdit;

		TextView tvMobileShareData;

		TextView tvDataConnectUsed;
		TextView tvDataConnectMax;
		TextView tvMinutesUsed;
		TextView tvMinutesMax;
		TextView tvMessagesUsed;
		TextView tvMessagesMax;

		TextView tvDateSynced;

		public ViewHolder() {
		}

		public ViewHolder(TextView tvDeviceName, TextView tvDeviceModel,
				TextView tvDevicePhoneNumber) {
			this.tvDeviceName = tvDeviceName;
			this.tvDeviceModel = tvDeviceModel;
			this.tvDevicePhoneNumber = tvDevicePhoneNumber;
		}

		public ImageView getIvDeviceImage() {
			return ivDeviceImage;
		}

		public void setIvDeviceImage(ImageView ivDeviceImage) {
			this.ivDeviceImage = ivDeviceImage;
		}

		public TextView getTvDeviceName() {
			return tvDeviceName;
		}

		public void setTvDeviceName(TextView tvDeviceName) {
			this.tvDeviceName = tvDeviceName;
		}

		public TextView getTvDeviceModel() {
			return tvDeviceModel;
		}

		public void setTvDeviceModel(TextView tvDeviceModel) {
			this.tvDeviceModel = tvDeviceModel;
		}

		public TextView getTvDevicePhoneNumber() {
			return tvDevicePhoneNumber;
		}

		public void setTvDevicePhoneNumber(TextView tvDevicePhoneNumber) {
			this.tvDevicePhoneNumber = tvDevicePhoneNumber;
		}

		public TextView getTvMobileShareData() {
			return tvMobileShareData;
		}

		public void setTvMobileShareData(TextView tvMobileShareData) {
			this.tvMobileShareData = tvMobileShareData;
		}

		public TextView getTvDataConnectUsed() {
			return tvDataConnectUsed;
		}

		public void setTvDataConnectUsed(TextView tvDataConnectUsed) {
			this.tvDataConnectUsed = tvDataConnectUsed;
		}

		public TextView getTvDataConnectMax() {
			return tvDataConnectMax;
		}

		public void setTvDataConnectMax(TextView tvDataConnectMax) {
			this.tvDataConnectMax = tvDataConnectMax;
		}

		public TextView getTvMinutesUsed() {
			return tvMinutesUsed;
		}

		public void setTvMinutesUsed(TextView tvMinutesUsed) {
			this.tvMinutesUsed = tvMinutesUsed;
		}

		public TextView getTvMinutesMax() {
			return tvMinutesMax;
		}

		public void setTvMinutesMax(TextView tvMinutesMax) {
			this.tvMinutesMax = tvMinutesMax;
		}

		public TextView getTvMessagesUsed() {
			return tvMessagesUsed;
		}

		public void setTvMessagesUsed(TextView tvMessagesUsed) {
			this.tvMessagesUsed = tvMessagesUsed;
		}

		public TextView getTvMessagesMax() {
			return tvMessagesMax;
		}

		public void setTvMessagesMax(TextView tvMessagesMax) {
			this.tvMessagesMax = tvMessagesMax;
		}

	}
}
