/*
 * Holds one notification's timestamp, sender, text and type together with the checked, favorite
 * and read flags shown in lists, and formats the date and sender for display. Both constructors
 * start with checked and favorite false, and only the five-argument one sets the read flag.
 * compareTo orders items newest first.
 */
package com.selsavan.sms;

import android.telephony.PhoneNumberUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SmsItem  implements Comparable<SmsItem>
{
	/**
	 * Milliseconds since the epoch; SmsHelper also uses it to find and replace rows.
	 */
	private long date;
	private String sender;
	private String sms;
	private boolean checked = false;
	private boolean bfavori = false;
	private boolean isRead = false;
	private int nofificationtype;
	
	public SmsItem( long date, String sender, String sms, int notificationtype)
	{
		this.date = date;
		this.sender = sender;
		this.sms = sms;
		this.nofificationtype = notificationtype;
		this.checked = false;
		this.bfavori = false;
	}
	
	public SmsItem( long date, String sender, String sms, int notificationtype, boolean isRead)
	{
		this.date = date;
		this.sender = sender;
		this.sms = sms;
		this.nofificationtype = notificationtype;
		this.checked = false;
		this.bfavori = false;
		this.isRead  = isRead;
	}
	
	public long getDate()
	{
		return this.date;
	}
	
	/**
	 * Gives " at hh:mm a" when the message falls on today's calendar date in the default time
	 * zone, otherwise " on MM/dd/yy at hh:mm a". A message from 2:05 PM today gives " at 02:05 PM"
	 * in an English locale.
	 */
	public String geDateString()
	{
		String s = "";
		Date toDay = new Date();
		Date msgDate = new Date( this.date);
		String dateOn = " on ";
		String dateAt = " at ";

		if( msgDate.getDate() == toDay.getDate() &&
			msgDate.getMonth() == toDay.getMonth() &&
			msgDate.getYear() == toDay.getYear())
		{
			SimpleDateFormat fmtTime = new SimpleDateFormat( "hh:mm a");
			s = dateAt.concat(fmtTime.format(msgDate));  
		}
		else
		{
			SimpleDateFormat fmtDate = new SimpleDateFormat( "MM/dd/yy");
			SimpleDateFormat fmtTime = new SimpleDateFormat( "hh:mm a");
			String date = dateOn.concat(fmtDate.format(msgDate));
			String hour = dateAt.concat(fmtTime.format(msgDate));
			s = date.concat(hour);
		}
				
		return s;
	}
	public String getSender()
	{
		return this.sender;
	}
	
	/**
	 * Reshapes only a formatted result that is 15 characters long, starts with "+1-" and has a
	 * dash at index 6. For example, "+1-555-123-4567" becomes "(555) 123-4567": indexes 3 to 5 go
	 * inside the parentheses and index 7 onward follows them. Any other result comes back as
	 * formatted, or the raw sender when formatting returns null.
	 */
	public String getFormattedSender()
	{
		String temp = PhoneNumberUtils.formatNumber( this.sender);
		if( temp == null || temp.length() != 15 || !temp.startsWith( "+1-") || temp.charAt(6) != '-')
			return temp != null ? temp : this.sender;
		String number ="(";
		for( int i=3; i < 6; i++)
			number += temp.charAt(i);;
		number += ") ";
		for( int i=7; i < temp.length(); i++)
			number += temp.charAt(i);;
		return number;
	}
	
	/**
	 * Only a sender that begins with "+" is reformatted; null, empty and other senders come back
	 * unchanged.
	 */
	public String getBestSenderFormat()
	{
		String phoneNumber = this.sender;
		if( phoneNumber != null && phoneNumber.length() > 0)
		{
			if( this.sender.charAt(0) == '+')
				phoneNumber = getFormattedSender();
		}
		
		return phoneNumber;
	}
	
	public String getText()
	{
		return this.sms;
	}
	
	public int getNotificationType()
	{
		return this.nofificationtype;
	}
	
	public boolean isChecked()
	{
		return checked;
	}
	public void setChecked( boolean checked)
	{
		this.checked = checked;
	}
	public boolean isFavori()
	{
		return bfavori;
	}
	public void setFavori( boolean favori)
	{
		this.bfavori = favori;
	}
	public boolean isRead()
	{
		return isRead;
	}
	public void setIsRead( boolean isRead)
	{
		this.isRead = isRead;
	}

	/**
	 * Sorts by descending date: an item dated 200 compared with one dated 100 returns -1, so the
	 * newer item comes first. Equal dates give 0.
	 */
	@Override
	public int compareTo(SmsItem another) 
	{
		return 
			this.getDate() < another.getDate() ? 1 : 
				this.getDate() > another.getDate() ? -1 : 0;
	}

};
