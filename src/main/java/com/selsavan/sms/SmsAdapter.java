/*
 * Binds a list of SmsItem objects to list rows. Each row shows a sender and date line, the message
 * text (one line or expanded, with its last link made tappable), a type icon and a delete image.
 * The expanded state is stored in the item's favori flag, so a recycled row is rebuilt from the
 * item rather than from the old view. Expanding or collapsing sends an in-package
 * "notifications_message_is_updated" broadcast that carries all the item's fields, and delete
 * sends "notifications_delete_item" with the item's date. A long press copies the text to the
 * clipboard. ViewHolder keeps a row's views in the view tag so they are looked up only once.
 */
package com.selsavan.sms;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsavan.R;
import com.selsavan.utils.FontHelper;

import java.util.List;

public class SmsAdapter extends BaseAdapter {

	LayoutInflater inflater;
	Context context;
	List<SmsItem> smsList;
	/**
	 * Set to false by a row's layout listener once its text fits on one line. The adapter shares
	 * this one field across all rows.
	 */
	Boolean hasMore = true;
	
	/**
	 * Loaded once in the constructor and applied to every row in getView.
	 */
	private Typeface m_FontOmnesATTRegular = null;
	private Typeface m_FontOmnesATTLight = null;
	private Typeface m_FontOmnesATTMedium = null;

	public SmsAdapter(Context context, List<SmsItem> smsList) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.smsList = smsList;
		
		m_FontOmnesATTRegular = FontHelper.getFontOmnesATTRegular(context);
		m_FontOmnesATTLight = FontHelper.getFontOmnesATTLight(context);
		m_FontOmnesATTMedium = FontHelper.getFontOmnesATTMedium(context);
	}

	public int getCount() {
		return smsList.size();
	}

	public Object getItem(int position) {
		return smsList.get(position);
	}

	public long getItemId(int position) {
		// The id is the position itself, so an item's id changes if the list is reordered.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final TextView tvMore;
		final TextView tvLess;
		final SmsItem sms = smsList.get(position);
		TextView tvSender; // displays the name of the sender
		TextView tvDate; // displays the date of the sms
		TextView tvText; // displays the text of the sms
		ImageView tvImage; // displays the image used for deleting the sms
		ImageView tvIcon; // displays the icon
		// A new row is inflated and its views are cached in a tag. A recycled row reads them back.
		// The six-argument constructor is used here, so the holder's sender view stays null.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.uiv3_details_sms_row, null);
			tvDate = (TextView) convertView.findViewById(R.id.tvDate);
			tvText = (TextView) convertView.findViewById(R.id.tvText);
			tvImage = (ImageView) convertView.findViewById(R.id.tvImageDelete);
			tvIcon = (ImageView) convertView.findViewById(R.id.tvIconType); // sms icon
			tvMore = (TextView) convertView.findViewById(R.id.tvMore);
			tvLess = (TextView) convertView.findViewById(R.id.tvLess);
			convertView.setTag(new ViewHolder(tvDate, tvText, tvImage, tvIcon, tvMore, tvLess));
		} else {
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			tvSender = viewHolder.getSender();
			tvDate = viewHolder.getDate();
			tvText = viewHolder.getText();
			tvImage = viewHolder.getImage();
			tvIcon = viewHolder.getIcon();
			tvMore = viewHolder.tvMore;
			tvLess = viewHolder.tvLess;
		}
			// Listeners are attached on every call, for new and recycled rows. They capture this
			// position's SMS and the row's own views.
			ViewHolder helper = new ViewHolder();
			// This holder has no views. It is built only to reach displayProperIcon, which reads
			// the adapter's context.
			tvIcon.setImageDrawable(helper.displayProperIcon(sms));
			// check if the sms was read or not and colouring
			convertView.setBackgroundColor(sms.isRead() ? 0 : -1838384); // highlight unread messages
			// The anonymous listeners below can capture only final or effectively final locals,
			// and tvText is reassigned in the branches above. These copies let them reach this
			// row's views.
			final TextView moreView = tvMore;
			final TextView lessView = tvLess;
			final TextView textView = tvText;
			// adding listener to the more view
			View.OnClickListener tvMoreListener = new View.OnClickListener() {
				public void onClick(View view) {
					// favori doubles as the expanded flag. getView reads it back to restore the
					// row's state.
					sms.setFavori(true);
					// remove more
					moreView.setVisibility(View.GONE);
					// show less
					lessView.setVisibility(View.VISIBLE);
					// show more text from the sms
					textView.setMaxLines(Integer.MAX_VALUE);
					
					// notify that sms for sms notification screen was modified
					Intent broadcastMsg = new Intent("com.selsavan.notifications_message_is_updated");
					// Restricting the intent to this package keeps the broadcast within the app's
					// own receivers.
					broadcastMsg.setPackage(context.getPackageName());
					// pass all info of the sms that needs to be updated in
					// SmsHelper
					broadcastMsg.putExtra("date", sms.getDate());
					// The extras carry the item's state after the change, including the new favori
					// value.
					broadcastMsg.putExtra("favori", sms.isFavori());
					broadcastMsg.putExtra("checked", sms.isChecked());
					broadcastMsg.putExtra("sender", sms.getSender());
					broadcastMsg.putExtra("text", sms.getText());
					broadcastMsg.putExtra("read", sms.isRead());
					broadcastMsg.putExtra("type", sms.getNotificationType());
					context.sendBroadcast(broadcastMsg);
				}

			};
			// add listener to the less view
			View.OnClickListener tvLessListener = new View.OnClickListener() {
				public void onClick(View view) {
					sms.setFavori(false);
					// show more
					moreView.setVisibility(View.VISIBLE);
					// remove less
					lessView.setVisibility(View.GONE);
					// show only one line
					textView.setMaxLines(1);
					
					// notify that sms for sms notification screen was modified
					Intent broadcastMsg = new Intent("com.selsavan.notifications_message_is_updated");
					broadcastMsg.setPackage(context.getPackageName());
					// pass all info of the sms that needs to be updated in
					// SmsHelper
					broadcastMsg.putExtra("date", sms.getDate());
					broadcastMsg.putExtra("favori", sms.isFavori());
					broadcastMsg.putExtra("checked", sms.isChecked());
					broadcastMsg.putExtra("sender", sms.getSender());
					broadcastMsg.putExtra("text", sms.getText());
					broadcastMsg.putExtra("read", sms.isRead());
					broadcastMsg.putExtra("type", sms.getNotificationType());
					context.sendBroadcast(broadcastMsg);
				}

			};
			// adding listener to the main view, executed when the sms is clicked
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// If the row is collapsed, a tap expands it. If it is expanded, a tap
					// collapses it only when the whole text, measured as one line, is wider than
					// the view. For example, a 300px view showing text that measures 250px stays
					// expanded. The broadcast is sent even when nothing changed.
					if (moreView.getVisibility() == View.VISIBLE) {
						sms.setFavori(true);
						moreView.setVisibility(View.GONE);
						lessView.setVisibility(View.VISIBLE);
						textView.setMaxLines(Integer.MAX_VALUE);
					}
					else if ( (moreView.getVisibility() == View.GONE) && textView.getWidth() < (int)textView.getPaint().measureText(textView.getText().toString())) {
						sms.setFavori(false);
						moreView.setVisibility(View.VISIBLE);
						lessView.setVisibility(View.GONE);
						textView.setMaxLines(1);
					}
					
					// notify that sms for sms notification screen was modified
					Intent broadcastMsg = new Intent("com.selsavan.notifications_message_is_updated");
					broadcastMsg.setPackage(context.getPackageName());
					// pass all info of the sms that needs to be updated in SmsHelper
					broadcastMsg.putExtra("date", sms.getDate());
					broadcastMsg.putExtra("favori", sms.isFavori());
					broadcastMsg.putExtra("checked", sms.isChecked());
					broadcastMsg.putExtra("sender", sms.getSender());
					broadcastMsg.putExtra("text", sms.getText());
					broadcastMsg.putExtra("read", sms.isRead());
					broadcastMsg.putExtra("type", sms.getNotificationType());
					context.sendBroadcast(broadcastMsg);
				}

			});
			// added listener to the main view, executed on long click of the sms
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@SuppressLint("ServiceCast")
				public boolean onLongClick(View view) {
					if (moreView.getVisibility() == View.VISIBLE) {
						moreView.setVisibility(View.GONE);
						lessView.setVisibility(View.VISIBLE);
						textView.setMaxLines(Integer.MAX_VALUE);
					}
					// Below API 11 the older android.text.ClipboardManager takes plain text. From
					// API 11 on, the text is wrapped in a ClipData.
					if(Build.VERSION.SDK_INT < 11){
						ClipboardManager clipboard = (ClipboardManager) context
								.getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(textView.getText());
					}
					else {
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
								.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData
								.newPlainText("Copied Message", textView.getText());
						clipboard.setPrimaryClip(clip);
					}

					Toast toast = Toast.makeText(
							context,
							"Selected message has been copied to the clipboard",
							Toast.LENGTH_LONG);
					toast.show();
					// Returning false leaves the long press unconsumed, so releasing the touch can
					// also fire the row's click listener.
					return false;
				}

			});
			tvImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Only the date is sent to identify the item to delete.
					Intent broadcastMsg = new Intent("com.selsavan.notifications_delete_item");
					broadcastMsg.setPackage(context.getPackageName());
					broadcastMsg.putExtra("date", sms.getDate());
					context.sendBroadcast(broadcastMsg);
				}
			});
			// Used to know in the layout of the view to decide visibility of more and less
			ViewTreeObserver vto = tvText.getViewTreeObserver(); 
			// Runs once after the next layout, when the text has a real width. If the text fits,
			// "more" is made INVISIBLE, which keeps its space, and the listener removes itself so
			// it does not fire on later layouts.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
				@SuppressWarnings("deprecation")
				public void onGlobalLayout() { 
					ViewTreeObserver obs = textView.getViewTreeObserver(); 
					if (textView.getWidth() >= (int)textView.getPaint().measureText(textView.getText().toString())) { 
						moreView.setVisibility(View.INVISIBLE);
						hasMore = false;
					}
					obs.removeGlobalOnLayoutListener(this);
				}
			});
			tvMore.setOnClickListener(tvMoreListener);
			tvLess.setOnClickListener(tvLessListener);
		FontHelper.setTextviewFont(tvDate, m_FontOmnesATTMedium);
		FontHelper.setTextviewFont(tvText, m_FontOmnesATTRegular);
		FontHelper.setTextviewFont(tvMore, m_FontOmnesATTRegular);
		FontHelper.setTextviewFont(tvLess, m_FontOmnesATTRegular);
		// mark sms as favorite if it was previously set as favorite
		if (sms.isFavori()) {
			tvMore.setVisibility(View.GONE);
			tvLess.setVisibility(View.VISIBLE);
			tvText.setMaxLines(Integer.MAX_VALUE);
		} else {
			tvMore.setVisibility(View.VISIBLE);
			tvLess.setVisibility(View.GONE);
			tvText.setMaxLines(1);
		}
		tvImage.setTag(sms);
		// A sender starting with '+' shows its formatted form followed by the date string. Any
		// other sender is shown raw, without a date. The check reads the first character, so the
		// sender must not be empty.
		if (sms.getSender().charAt(0) == '+') {
			tvDate.setText(sms.getFormattedSender() + sms.geDateString());
		}
		else {
			tvDate.setText(sms.getSender());
		}
		// check if the message contains an url and change the text to
		// a hyperlink
		int hs = -1;
		String strSms = sms.getText();
		if(strSms != null) {
			hs = strSms.lastIndexOf("https:");
		}
		
		if (hs == -1 && strSms != null) hs = strSms.lastIndexOf("http:");
		if (hs == -1 && strSms != null) hs = strSms.lastIndexOf("www.");
		if (hs != -1) {

			int he = hs;
			while (he < strSms.length() && !Character.isWhitespace(strSms.charAt(he))) he++;
			String url = strSms.substring(hs, he);
			String url2 = "";
			int hs2 = url.lastIndexOf("http:");
			if (hs2 == -1 && !url.startsWith("https:")) {
				url2 = "http://" + url;
			}
			String msg = strSms.substring(0, hs);
			String rest = strSms.substring(he);
			// create a hyperlink, escaping the message text so it cannot inject markup
			if (url2.length() > 1) {
				strSms = TextUtils.htmlEncode(msg) + "<a href=\"" + TextUtils.htmlEncode(url2) + "\">" + TextUtils.htmlEncode(url)
						+ "</a>" + TextUtils.htmlEncode(rest);
			} else {
				strSms = TextUtils.htmlEncode(msg) + "<a href=\"" + TextUtils.htmlEncode(url) + "\">" + TextUtils.htmlEncode(url)
						+ "</a>" + TextUtils.htmlEncode(rest);
			}
			tvText.setText(Html.fromHtml(strSms));

			// make the textview clickable
			tvText.setMovementMethod(LinkMovementMethod.getInstance());
		} else
			tvText.setText(strSms);
		return convertView;
	}

	/**
	 * Caches a row's views in its tag. Several constructors cover different view sets, and the
	 * no-argument one exists only for icon lookup.
	 */
	private class ViewHolder {
		TextView tvDate;
		TextView tvText;
		TextView tvSender;
		TextView tvMore;
		TextView tvLess;
		ImageView tvImageDelete;
		ImageView tvIconType;

		public ViewHolder() {
		}

		public ViewHolder(TextView tvDate, TextView tvText,
				ImageView tvImageDelete) {
			this.tvDate = tvDate;
			this.tvText = tvText;
			this.tvImageDelete = tvImageDelete;
		}

		public ViewHolder(TextView tvSender, TextView tvDate, TextView tvText, 
						  ImageView tvImageDelete, ImageView tvIconType, TextView tvMore, TextView tvLess) {
			this.tvSender = tvSender;
			this.tvDate = tvDate;
			this.tvText = tvText;
			this.tvImageDelete = tvImageDelete;
			this.tvIconType = tvIconType;
			this.tvMore = tvMore;
			this.tvLess = tvLess;
		}

		public ViewHolder(TextView tvDate, TextView tvText, 
						  ImageView tvImageDelete, ImageView tvIconType, TextView tvMore, TextView tvLess) {
			this.tvDate = tvDate;
			this.tvText = tvText;
			this.tvImageDelete = tvImageDelete;
			this.tvIconType = tvIconType;
			this.tvMore = tvMore;
			this.tvLess = tvLess;
		}

		public ViewHolder(TextView tvSender, TextView tvDate, TextView tvText,
				ImageView tvImageDelete) {
			this.tvSender = tvSender;
			this.tvDate = tvDate;
			this.tvText = tvText;
			this.tvImageDelete = tvImageDelete;
		}

		public TextView getSender() {
			return tvSender;
		}

		public void setSender(TextView tvSender) {
			this.tvSender = tvSender;
		}

		public TextView getDate() {
			return tvDate;
		}

		public void setDate(TextView tvDate) {
			this.tvDate = tvDate;
		}

		public TextView getText() {
			return tvText;
		}

		public void setText(TextView tvText) {
			this.tvText = tvText;
		}

		public ImageView getImage() {
			return tvImageDelete;
		}

		public void setImage(ImageView tvImage) {
			this.tvImageDelete = tvImage;
		}

		public ImageView getIcon() {
			return tvIconType;
		}

		public void setIcon(ImageView tvIconType) {
			this.tvIconType = tvIconType;
		}
		
		/**
		 * Returns the icon of the SMS depending on its type
		 */
		public Drawable displayProperIcon(SmsItem sms){
			// SMS, ATT and any unknown type all use the same SMS icon. The drawables are loaded
			// through the enclosing adapter's context on every call.
			int type = sms.getNotificationType();
			if ( type == SmsHelper.NOFITICATION_TYPE_SMS ){
				return context.getResources().getDrawable(R.drawable.icon_statusbar_sms);
			}else if ( type == SmsHelper.NOFITICATION_TYPE_WIFI ){
				return context.getResources().getDrawable(R.drawable.icon_statusbar_mobile_hotspot);
			}
			else if ( type == SmsHelper.NOFITICATION_TYPE_ATT ){
				return context.getResources().getDrawable(R.drawable.icon_statusbar_sms);
			}
			else if ( type == SmsHelper.NOTIFICATION_TYPE_ACTIVATION ) {
				return context.getResources().getDrawable(R.drawable.icon_statusbar_activation);
			}
			else if ( type == SmsHelper.NOTIFICATION_TYPE_DATAUSAGE ) {
				return context.getResources().getDrawable(R.drawable.icon_statusbar_data_usage_alerts);
			}
			else if ( type == SmsHelper.NOTIFICATION_TYPE_BILL ) {
				return context.getResources().getDrawable(R.drawable.icon_statusbar_bill_ready);
			}
			else {
				return context.getResources().getDrawable(R.drawable.icon_statusbar_sms);
			}
		}
	}
}
