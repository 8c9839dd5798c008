/*
 * Receives incoming SMS broadcasts, rebuilds the full text and routes it by content. The receiver
 * registers itself for SMS_RECEIVED on the owning service when it is built. Text that AttSmsParser
 * accepts is stored with the ATT type and its parsed message. Text starting with a fixed
 * automated-notice prefix is rebroadcast inside this package, and any other text is stored as
 * plain SMS. Storing and notifying are skipped when DevicesInfo reports device code 3, and plain
 * SMS also needs the device to be reported as supported.
 */
package com.selsavan.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.selsavan.devices.DevicesInfo;

public class SmsService extends BroadcastReceiver implements Runnable {
	private static final String	TAG							= "ATTAPNWidget";
	public static final String	INTENT_EVENT_SMS_RECEIVED	= "android.provider.Telephony.SMS_RECEIVED";

	MainSmsService				m_Service;

	/**
	 * Registration is a side effect of construction, so each new instance adds one more registered
	 * receiver.
	 */
	public SmsService( MainSmsService service) {
		m_Service = service;

		IntentFilter filter = new IntentFilter( );
		filter.addAction( INTENT_EVENT_SMS_RECEIVED);
		m_Service.registerReceiver( this, filter);
	}

	@Override
	public void onReceive( Context context, Intent intent) {
		String action = intent.getAction( );
		if( action.equalsIgnoreCase( INTENT_EVENT_SMS_RECEIVED)) {
			Bundle bundle = intent.getExtras( );
			if( bundle != null) {
				// ---retrieve the SMS message received---
				Object[ ] pdus = (Object[ ]) bundle.get( "pdus");
				SmsMessage[ ] sms = new SmsMessage[ pdus.length];

				for( int i = 0; i < pdus.length; i++)
					sms[ i ] = SmsMessage.createFromPdu( (byte[ ]) pdus[ i ]);

				// A long text arrives as several PDUs: their bodies are joined in order, while the
				// timestamp and sender come from the first PDU only.
				String strMessage = "";
				for( int i = 0; i < pdus.length; i++)
					strMessage = strMessage + sms[ i ].getMessageBody( );
				// Built as SMS only to reuse its date, sender and sender formatting; the stored
				// type is chosen below.
				SmsItem theSms = new SmsItem( sms[ 0 ].getTimestampMillis( ), sms[ 0 ].getOriginatingAddress( ), strMessage, SmsHelper.NOFITICATION_TYPE_SMS);
								
				AttSmsParser smsParser = new AttSmsParser( context, strMessage);
				if( smsParser.IsParseSucceeded( )) {
					if( DevicesInfo.getCurrentDevice( ) != 3) {

						// Stored as unread and unselected, with the parsed text in place of the
						// raw body.
						SmsHelper.getInstance( context).insertNotification( theSms.getDate( ), smsParser.GetMessage( ), theSms.getSender( ), false, SmsHelper.NOFITICATION_TYPE_ATT, false, false);
						m_Service.showNotification( theSms.getBestSenderFormat( ), smsParser.GetMessage( ), false);
					}
				}
				else {
					// Text with this exact case-sensitive prefix is not stored. It goes as the
					// "msg" extra of a broadcast limited to this app's package.
					if( strMessage.length( ) > 0 && strMessage.regionMatches( 0, "AT&T FREE MESSAGE - This is an automated message, please ignore. ", 0, "AT&T FREE MESSAGE - This is an automated message, please ignore. ".length( )) == true) {
						
						Intent i = new Intent("com.selsavan.gophone_temporary_password");
						i.setPackage( context.getPackageName( ));
						i.putExtra( "msg", strMessage);
			            context.sendBroadcast(i); 
					}
					else
					{
						if( (DevicesInfo.getCurrentDevice( ) != 3) && DevicesInfo.getDeviceFeatures( ).GetDeviceIsSupported( ))
						{
							SmsHelper.getInstance( context).insertNotification( theSms.getDate( ), strMessage, theSms.getSender( ), false, SmsHelper.NOFITICATION_TYPE_SMS, false, false);
							m_Service.showNotification( theSms.getBestSenderFormat( ), strMessage, false);
						}
					}
				}
	
			}
		}
	}

	@Override
	public void run( ) {

	}

};
