/*
 * Binds a list of HotSpotLocation items to list rows, using a compact layout or an expanded layout
 * depending on each item's expanded flag. getView reuses a recycled row only when its ViewHolder
 * was built for the same layout; otherwise it inflates a new row and caches the child views in a
 * ViewHolder tag. Expanded rows also get direction, share and add-to-contacts buttons. These
 * buttons read their row's current position from the view tag that each bind sets. Distances are
 * shown in miles through convertToMiles.
 */
package com.selsavan.hotspotlocator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.utils.FontHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HotspotAdapter extends BaseAdapter {
	Context m_context;
	LayoutInflater m_inflater;
	List<HotSpotLocation> m_hotspotList;
	private Typeface m_FontOmnesATTMedium = null;
	/**
	 * Static, so one lock is shared by every adapter instance. It guards the constructor's field
	 * setup and getView's read of the item and its expanded flag.
	 */
	private static Lock lock = new ReentrantLock();
	
	/**
	 * Keeps a reference to the caller's list rather than a copy, so later changes to that list
	 * show up on the next getCount or getView.
	 */
	public HotspotAdapter(Context context, List<HotSpotLocation> hotspotList) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		lock.lock();
		m_context = context;
		m_inflater = LayoutInflater.from(context);
		m_hotspotList = hotspotList;
		m_FontOmnesATTMedium = FontHelper.getFontOmnesATTMedium(m_context);
		lock.unlock();
	}
	
	@Override
	public int getCount() {
		return m_hotspotList.size();
	}

	@Override
	public Object getItem(int position) {
		return m_hotspotList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable if the list is reordered.
		return position;
	}
	
	/**
	 * Converts kilometres to miles and rounds to at most two decimals by formatting and parsing
	 * back. For example, 5 gives 3.10685596, which becomes "3.11" and then 3.11. US symbols force
	 * '.' as the decimal separator, which Double.valueOf needs to parse the string.
	 */
	private double convertToMiles(double distance) {
		final DecimalFormat dform = new DecimalFormat("##0.##", new DecimalFormatSymbols(Locale.US));		
		String str = dform.format(0.621371192 * distance);
		return Double.valueOf(str);
	}

	/**
	 * Reuses convertView only if its ViewHolder matches the item's expanded state. Otherwise it
	 * inflates the matching layout, looks up and styles the child views, attaches the button
	 * listeners, and stores a new ViewHolder. It then fills in the texts, icon, background and
	 * button tags for this position.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int index=position;
		boolean bCreateView = true;
		boolean bIsExpanded = false;
		TextView tvHotspotPhoneNumber=null;
		TextView tvHotspotDistance = null;
		Button buttonDirection=null;
		Button buttonShare=null;
		Button buttonPhoneBook=null;

		// Only the item read and its expanded flag are taken under the lock; the later reads of
		// the item are not.
		lock.lock();
		final HotSpotLocation hsLocation = m_hotspotList.get(position);
		if (hsLocation != null){
			bIsExpanded = hsLocation.isItemExpanded();
		}
		lock.unlock();
		
		// Expanded and collapsed rows come from different layouts, so a recycled row made for the
		// other state, or one with no holder, cannot be reused.
		if (convertView != null){
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			if (viewHolder == null || viewHolder.IsExpanded() != bIsExpanded){
				bCreateView = true;
			} else {
				bCreateView = false;
			}
		} 		
		
		TextView tvName;
		TextView tvAddress1;
		TextView tvAddress2;
		TextView tvCity;
		TextView tvZipCode;
		TextView tvState;
		TextView tvHotspotNumber;
		ImageView tvImageHotspot;

		// bCreateView starts true, so a null convertView always reaches this branch.
		if (bCreateView||convertView==null){
			if (!bIsExpanded)
				convertView = m_inflater.inflate(R.layout.uiv3_details_hotspot_row, null);
			else {
				convertView = m_inflater.inflate(R.layout.uiv3_details_selected_hotspot_row, null);
			}
			
			// Look up all widgets of the newly inflated row
			if (hsLocation == null){
				return convertView;
			}
	        
			tvName = (TextView) convertView.findViewById(R.id.tvHotspotName);
			tvAddress1 = (TextView) convertView.findViewById(R.id.tvHotspotAddress1);
			tvAddress2 = (TextView) convertView.findViewById(R.id.tvHotspotAddress2);
			tvCity = (TextView) convertView.findViewById(R.id.tvHotspotCity);
			tvZipCode = (TextView) convertView.findViewById(R.id.tvHotspotZipCode);
			tvState = (TextView) convertView.findViewById(R.id.tvHotspotState);
			tvHotspotNumber = (TextView) convertView.findViewById(R.id.HotspotNumber);
			tvImageHotspot = (ImageView) convertView.findViewById(R.id.ImageViewHotspot);
			ImageView tvImageNext = null;
			
			FontHelper.setTextviewFont(tvAddress1, m_FontOmnesATTMedium);
			FontHelper.setTextviewFont(tvAddress2, m_FontOmnesATTMedium);
			FontHelper.setTextviewFont(tvCity, m_FontOmnesATTMedium);
			FontHelper.setTextviewFont(tvZipCode, m_FontOmnesATTMedium);
			FontHelper.setTextviewFont(tvState, m_FontOmnesATTMedium);
			FontHelper.setTextviewFont(tvHotspotNumber, m_FontOmnesATTMedium);

			TextView TextViewAddress = (TextView) convertView.findViewById(R.id.TextViewAddress);			
			FontHelper.setTextviewFont(TextViewAddress, m_FontOmnesATTMedium);

			// Collapsed rows store null for the next-arrow image, so the reuse branch also gets
			// null from the holder.
			if (!bIsExpanded){
				tvImageNext = null;
			} else {
				TextView TextViewPhoneNumber = (TextView) convertView.findViewById(R.id.TextViewPhoneNumber);
				FontHelper.setTextviewFont(TextViewPhoneNumber, m_FontOmnesATTMedium);
				
				TextView TextViewDistance = (TextView) convertView.findViewById(R.id.TextViewDistance);
				FontHelper.setTextviewFont(TextViewDistance, m_FontOmnesATTMedium);				
				
				tvHotspotPhoneNumber = (TextView) convertView.findViewById(R.id.tvHotspotPhoneNumber);
				tvHotspotDistance = (TextView) convertView.findViewById(R.id.tvHotspotDistance);
				
				FontHelper.setTextviewFont(tvHotspotPhoneNumber, m_FontOmnesATTMedium);
				FontHelper.setTextviewFont(tvHotspotDistance, m_FontOmnesATTMedium);
				
				buttonDirection = (Button) convertView.findViewById(R.id.button_location_direction);
				buttonShare = (Button) convertView.findViewById(R.id.button_share);
				buttonPhoneBook = (Button) convertView.findViewById(R.id.button_add_to_phonebook);
				
				// The direction, share and phone-book listeners are attached only while a row is
				// being inflated. Each bind stores the row position in the buttons' tags, and the
				// listeners read the current item from that tag.
				if (buttonDirection != null) {
					buttonDirection.setOnClickListener(
						new View.OnClickListener(){
	                       public void onClick(View view){
	                    	   Intent intent = new Intent("com.selsavan.show_direction");
	                    	   intent.putExtra("index", ((Integer) view.getTag()).intValue());
	                    	   m_context.sendBroadcast(intent);
	                       };
	              		}
	                );	
				}
				
				if (buttonShare != null) {
					buttonShare.setOnClickListener(
						new View.OnClickListener(){
	                       public void onClick(View view){
	                    	   Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	                    	   // Builds the text one line at a time. Name and address1 are joined
	                    	   // only when both exist, and address2 and the city line always start
	                    	   // with a newline. For example, name "Cafe", address1 "1 Main St",
	                    	   // city "Springfield", an empty state and zip "12345" give "Cafe\n1
	                    	   // Main St\nSpringfield, 12345". Name, address1 and city must not be
	                    	   // null.
	                    	   HotSpotLocation hsLocation = m_hotspotList.get(((Integer) view.getTag()).intValue());

	                    	   String name = hsLocation.GetName();
	                    	   String address1 = hsLocation.GetAddress1();
	                    	   String address2 = hsLocation.GetAddress2();
	                    	   String city = hsLocation.GetCity();
	                    	   String zipcode = hsLocation.GetZipCode();
	                    	   String state = hsLocation.GetState();                    	   
	                    	   String shareBody = "";
	                    	   
	                    	   if (name.length()>0){
	                    		   shareBody += name;
	                    	   }
	                    	   if (address1.length()>0){
	                    		   if (shareBody.length()>0){
	                    			   shareBody += "\n";
	                    		   }
	                    		   shareBody += address1;
	                    	   }
	                    	   if ((address2 != null) && (address2.length()>0)){
	                    		   shareBody += "\n" + address2;
	                    	   }
	                    	   if (city.length()>0){
		                    	   shareBody += "\n" + city + "," + state + " " + zipcode;  
	                    	   }
	                    	   
	                    	   // The "{1}" placeholder in the string resource is replaced with the
	                    	   // mile value from convertToMiles. The result is always added as the
	                    	   // last line.
	                    	   String strDistance = m_context.getString(R.string.wifi_location_Distance_in_miles);
	                    	   strDistance = strDistance.replace("{1}",String.valueOf(convertToMiles(hsLocation.GetDistance())));
	                    	   shareBody += "\n" + strDistance; 
	                    	   
	                    	   sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
	                   	       sharingIntent.setType("text/plain");
	                    	   sharingIntent.putExtra(Intent.EXTRA_SUBJECT, m_context.getString(R.string.tab_mobile_hotspots));           	   
	                    	   // Wraps the send intent in a chooser so that the user picks the
	                    	   // target app.
	                    	   m_context.startActivity(Intent.createChooser(sharingIntent,m_context.getResources().getText(R.string.wifi_share_to)));
	                       };
	              		}
	                );	
				}
				
				if (buttonPhoneBook != null) {
					buttonPhoneBook.setOnClickListener(
						new View.OnClickListener(){
	                       public void onClick(View view){
	                    	   HotSpotLocation hsLocation = m_hotspotList.get(((Integer) view.getTag()).intValue());
	                    	   String name = hsLocation.GetName();
	                    	   String phoneNumber = hsLocation.GetPhoneNumber();                    	   
	                    	   
	                    	   // Opens the contacts insert screen with the name filled in. The
	                    	   // phone extra is set only when a non-empty number exists.
	                    	   Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
	                    	   intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
	                    	   if ((phoneNumber!=null)&&(phoneNumber.length()>0))
	                    	       intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
	                    	   
	                    	   // Uses the same address layout as the share text but without the
	                    	   // name. Here address1 and city must not be null.
	                    	   String strAddress = "";
	                    	   
	                    	   if (hsLocation.GetAddress1().length()>0){
	                    		   strAddress += hsLocation.GetAddress1(); 
	                    	   }
	                    	   if ((hsLocation.GetAddress2() != null) && (hsLocation.GetAddress2().length()>0)){
	                    		   strAddress += "\n" + hsLocation.GetAddress2(); 
	                    	   }
	                    	   
	                    	   if (hsLocation.GetCity().length()>0){
	                    		   strAddress += "\n" + hsLocation.GetCity() + "," + hsLocation.GetState() + " " + hsLocation.GetZipCode(); 
	                    	   }
	                    	   
	                    	   intent.putExtra(ContactsContract.Intents.Insert.POSTAL, strAddress);
	                    	   m_context.startActivity(intent);
	                    	   
	                       };
	              		}
	                );	
				}
			}

			// The stored expanded flag is what the reuse check compares against on the next bind.
			convertView.setTag(
					new ViewHolder(tvName, tvAddress1, tvAddress2, 
                                   tvCity, tvZipCode, tvState, 
                                   tvHotspotPhoneNumber, tvHotspotDistance,
                                   tvImageNext, tvImageHotspot, tvHotspotNumber,
                                   buttonDirection, buttonShare, buttonPhoneBook,
                                   bIsExpanded));
		} else {
			//No need to get reference to all widgets again if created already before
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();

			if (hsLocation == null){
				return convertView;
			}
	
			tvName = viewHolder.getName();
			tvAddress1 = viewHolder.getAddress1();
			tvAddress2 = viewHolder.getAddress2();
			tvCity = viewHolder.getCity();
			tvZipCode = viewHolder.getZipCode();
			tvState = viewHolder.getState();
			tvHotspotNumber = viewHolder.getHotspotNumber();
			tvImageHotspot = viewHolder.getImageHotspot();
			ImageView tvImageNext = null;
			
			FontHelper.setTextviewFont(tvAddress1, m_FontOmnesATTMedium);
			FontHelper.setTextviewFont(tvAddress2, m_FontOmnesATTMedium);
			FontHelper.setTextviewFont(tvCity, m_FontOmnesATTMedium);
			FontHelper.setTextviewFont(tvZipCode, m_FontOmnesATTMedium);
			FontHelper.setTextviewFont(tvState, m_FontOmnesATTMedium);
			FontHelper.setTextviewFont(tvHotspotNumber, m_FontOmnesATTMedium);

			TextView TextViewAddress = (TextView) convertView.findViewById(R.id.TextViewAddress);
			FontHelper.setTextviewFont(TextViewAddress, m_FontOmnesATTMedium);
			
			// The buttons are read from the holder only for expanded rows. Collapsed rows leave
			// them null, so no tags are set below.
			if (!bIsExpanded){
				tvImageNext = viewHolder.getImageNext();
			} else {
				TextView TextViewPhoneNumber = (TextView) convertView.findViewById(R.id.TextViewPhoneNumber);
				FontHelper.setTextviewFont(TextViewPhoneNumber, m_FontOmnesATTMedium);

				TextView TextViewDistance = (TextView) convertView.findViewById(R.id.TextViewDistance);
				FontHelper.setTextviewFont(TextViewDistance, m_FontOmnesATTMedium);				
				
				tvHotspotDistance = viewHolder.getHotspotDistance();
				tvHotspotPhoneNumber = viewHolder.getHotspotPhoneNumber();
				
				FontHelper.setTextviewFont(tvHotspotDistance, m_FontOmnesATTMedium);
				FontHelper.setTextviewFont(tvHotspotPhoneNumber, m_FontOmnesATTMedium);
				
				buttonDirection = viewHolder.getButtonDirection();
				buttonShare = viewHolder.getButtonShare();
				buttonPhoneBook = viewHolder.getButtonPhoneBook();
			}
		}
		
		// Expanded rows always use the selected icon, whatever the item's selected flag.
		if (bIsExpanded){
			TextView TextViewAddress = (TextView) convertView.findViewById(R.id.TextViewAddress);			
			FontHelper.setTextviewFont(TextViewAddress, m_FontOmnesATTMedium);

			TextView TextViewDistance = (TextView) convertView.findViewById(R.id.TextViewDistance);
			FontHelper.setTextviewFont(TextViewDistance, m_FontOmnesATTMedium);				
			
			if (tvImageHotspot != null) {
				tvImageHotspot.setImageResource(R.drawable.selected_hotspot_location);
			}

			// The distance view is looked up again by id here rather than taken from the holder.
			TextView TextViewHotspotDistance = (TextView) convertView.findViewById(R.id.tvHotspotDistance);
			if (TextViewHotspotDistance != null) {
				String strDistance = m_context.getString(R.string.wifi_location_Distance_in_miles);
				strDistance = strDistance.replace("{1}",String.valueOf(convertToMiles(hsLocation.GetDistance())));
				TextViewHotspotDistance.setText(strDistance);
			}	
			
			TextView TextViewPhoneNumber = (TextView) convertView.findViewById(R.id.TextViewPhoneNumber);			
			if (TextViewPhoneNumber != null) {
				FontHelper.setTextviewFont(TextViewPhoneNumber, m_FontOmnesATTMedium);	
				TextViewPhoneNumber.setVisibility(View.VISIBLE);
			}
			
			if (tvHotspotPhoneNumber != null) {
				tvHotspotPhoneNumber.setText(hsLocation.GetPhoneNumber());
				tvHotspotPhoneNumber.setVisibility(View.VISIBLE);
			}

			// Each bind writes the current position into the button tags. The listeners were
			// attached only at inflation time, and they read this tag to find the item.
			if (buttonPhoneBook != null) {
				buttonPhoneBook.setEnabled(true);
				buttonPhoneBook.setTag(position);
			}
			if (buttonDirection != null) {
				buttonDirection.setTag(position);
			}
			if (buttonShare != null) {
				buttonShare.setTag(position);
			}
        } else {
			// Only collapsed rows reflect the selected flag in their icon.
			if (tvImageHotspot != null){
				if (hsLocation.isItemSelected()) {
					tvImageHotspot.setImageResource(R.drawable.selected_hotspot_location);
				} else {
					tvImageHotspot.setImageResource(R.drawable.hotspot_location);
				}	
			}
				
			// Collapsed rows alternate background by position parity; expanded rows keep the
			// layout's background.
			if (position%2 == 0){
				convertView.setBackgroundColor(Color.parseColor("#ffffff"));
			} else {
				convertView.setBackgroundColor(Color.parseColor("#e7e7e7"));			
			}
		}
		
		if (tvHotspotNumber != null) {				
	        // Shown numbers start at 1, so position 0 is labelled "1".
	        tvHotspotNumber.setText(String.valueOf(position + 1));
		}	
		
		if (tvName != null) {
			tvName.setText(hsLocation.GetName());
		}
		
		if (tvAddress1 != null) {
			tvAddress1.setText(hsLocation.GetAddress1());
		}		
		
		if (tvAddress2 != null) {
			// A null or empty second address line is hidden with GONE so that it takes no space in
			// the row.
			if ((hsLocation.GetAddress2() != null) && (hsLocation.GetAddress2().length()>0)) {
				tvAddress2.setText(hsLocation.GetAddress2());
				tvAddress2.setVisibility(View.VISIBLE);
			} else {
				tvAddress2.setVisibility(View.GONE);
			}
		}

		if (tvZipCode != null) {
			tvZipCode.setText(hsLocation.GetZipCode());
		}

		if (tvCity != null) {
			tvCity.setText(hsLocation.GetCity());
		}

		if (tvState != null) {
			tvState.setText(hsLocation.GetState());
		}

		return convertView;
	}

	/**
	 * Caches a row's child views so that a reused row skips the findViewById lookups. Views absent
	 * from the row's layout are stored as null.
	 */
	private class ViewHolder {
		TextView tvName;
		TextView tvAddress1;
		TextView tvAddress2;
		TextView tvCity;
		TextView tvZipCode;
		TextView tvState;
		TextView tvHotspotPhoneNumber;
		TextView tvHotspotDistance;
		ImageView tvImageNext;
		ImageView tvImageHotspot;
		TextView tvHotspotNumber;
		Button buttonDirection;
		Button buttonShare;
		Button buttonPhoneBook;
		/**
		 * Records which layout the row was inflated from, so a row is reused only for an item in
		 * the same state.
		 */
		boolean bExpanded = false;

		public ViewHolder(TextView name, TextView addr1, TextView addr2,
				          TextView city, TextView zip,     TextView state, 
				          TextView number, TextView distance,
				          ImageView imageNext, ImageView imageHotspot, TextView hotspotNumber,
				          Button btnDirection, Button btnShare, Button btnPhoneBook, boolean bexpanded) {
			this.tvName = name;
			this.tvAddress1 = addr1;
			this.tvAddress2 = addr2;
			this.tvCity = city;
			this.tvZipCode = zip;
			this.tvState = state;
			this.tvHotspotPhoneNumber = number;
			this.tvHotspotDistance = distance;
			this.tvImageNext = imageNext;
			this.tvImageHotspot = imageHotspot;
			this.tvHotspotNumber = hotspotNumber;
			this.buttonDirection = btnDirection;
			this.buttonShare = btnShare;
			this.buttonPhoneBook = btnPhoneBook;
			this.bExpanded = bexpanded;
		}

		TextView getName() {
			return tvName;
		}

		TextView getAddress1() {
			return tvAddress1;
		}
		
		TextView getAddress2() {
			return tvAddress2;
		}

		TextView getCity() {
			return tvCity;
		}

		TextView getZipCode() {
			return tvZipCode;
		}
		
		TextView getState() {
			return tvState;
		}

		TextView getHotspotNumber() {
			return tvHotspotNumber;
		}

		TextView getHotspotPhoneNumber() {
			return tvHotspotPhoneNumber;
		}

		TextView getHotspotDistance() {
			return tvHotspotDistance;
		}

		ImageView getImageHotspot() {
			return tvImageHotspot;
		}
		
		ImageView getImageNext() {
			return tvImageNext;
		}
		
		Button getButtonDirection() {
			return buttonDirection;
		}

		Button getButtonShare() {
			return buttonShare;
		}

		Button getButtonPhoneBook() {
			return buttonPhoneBook;
		}		
		
		boolean IsExpanded() {
			return bExpanded;
		}
	}
}
