/*
 * Posts status-bar notifications for activation, data-usage thresholds, usage alerts and bills.
 * Each one opens a broadcast to ActivationStateReceiver with an action that names what happened.
 * Three fixed ids group them. Activation notices clear all ids before posting, and usage and bill
 * notices share one id, so a newer one replaces the older. Usage, alert and bill notices are also
 * recorded through SmsHelper. The threshold notices check and update a stored usage flag in
 * PreferencesUtils, and they reset the usage service's last sync date when that service instance
 * exists.
 */
package com.selsavan.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.selsavan.R;
import com.selsavan.apnservice.ActivationStateReceiver;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.sms.SmsHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class NotificationUtils 
{
	private final static int ACTIVATION_NOTIFICATION_ID = 1;
	private final static int ACTIVATIED_NOTIFICATION_ID = 2;
	private final static int USAGE_NOTIFICATION_ID = 3;
	
	public static void notifyActivationRequired(Context context)
	{  
		// All three ids are cleared first, so only the activation-required notice remains.
		clearNotification(context);

		Intent myIntent = new Intent(context, ActivationStateReceiver.class);
		myIntent.setAction("com.selsavan.ACTIVATION_STARTED");

		// FLAG_ONE_SHOT lets the broadcast be sent only once. The action tells the receiver that
		// activation started.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_ONE_SHOT);

		Resources resources = context.getResources();	
		getNotificationManager(context).notify(ACTIVATION_NOTIFICATION_ID, 
			buildNotification(context, 
				resources.getString(R.string.activation_notification_caption), 
				resources.getString(R.string.activation_notification_text), 
				R.drawable.white_icon_statusbar_activation,
				pi
				));
}
	
	public static void clearNotification(Context context)
	{
		NotificationManager nm = getNotificationManager(context);
		nm.cancel(ACTIVATION_NOTIFICATION_ID);
		nm.cancel(ACTIVATIED_NOTIFICATION_ID);
		nm.cancel(USAGE_NOTIFICATION_ID);
	}
	
	public static void notifyActivated(Context context)
	{
		clearNotification(context);
		
		Intent myIntent = new Intent(context, ActivationStateReceiver.class);
		myIntent.setAction("com.selsavan.ACTIVATION_FINISHED");

		PendingIntent pi = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_ONE_SHOT);
		Resources resources = context.getResources();	
		
		// This is posted under ACTIVATION_NOTIFICATION_ID, so a later clearNotification or
		// activation notice removes it.
		getNotificationManager(context).notify(ACTIVATION_NOTIFICATION_ID, 
			buildNotification(context, 
				resources.getString(R.string.activated_notification_caption), 
				resources.getString(R.string.activated_notification_text), 
				R.drawable.white_icon_statusbar_activation,
				pi
				));
	}
	
	private static NotificationManager getNotificationManager(Context context)
	{
		NotificationManager nm = 
			(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);  
		
		return nm;
	}
	
	private static Notification buildNotification(
			Context context,
			String messageTitle,
			String messageDescription,
			int iconId,
			PendingIntent pi
			)
	{
		// The legacy constructor uses the title as ticker text and the current time as the event
		// time.
		Notification res = new Notification(iconId, messageTitle, System.currentTimeMillis());
		
		res.setLatestEventInfo(context, messageTitle, messageDescription, pi);        
		// Plain assignment replaces any flags set before, leaving only auto-cancel, which
		// dismisses the notice when tapped.
		res.flags = Notification.FLAG_AUTO_CANCEL;
		
		return res;
	}
	
	private static void clearUsageNotification(Context context)
	{
		NotificationManager nm = getNotificationManager(context);
		nm.cancel(USAGE_NOTIFICATION_ID);
	}

	private static void percentNotification(Context context, int titleId, int messageId)
	{
		// Only the usage id is cleared, so activation notices stay visible.
		clearUsageNotification(context);
		Intent myIntent = new Intent(context, ActivationStateReceiver.class);
		myIntent.setAction("com.selsavan.ACTIVATION_OPEN_PLAN");
		PendingIntent pi = PendingIntent.getBroadcast(
			context, 0, myIntent, PendingIntent.FLAG_ONE_SHOT);
		Resources resources = context.getResources();	
		getNotificationManager(context).notify(USAGE_NOTIFICATION_ID, 
			buildNotification(context, 
				resources.getString(titleId), 
				resources.getString(messageId), 
				R.drawable.icon_statusbar_data_usage_alerts,
				pi
				));
		// A GMT calendar does not change the epoch milliseconds, so the stored time equals the
		// current time.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		SmsHelper.getInstance(context).insertNotification(calendar.getTimeInMillis(), resources.getString(messageId), 
				resources.getString(titleId), false, SmsHelper.NOTIFICATION_TYPE_DATAUSAGE, false, false);

	}
	
	public static void notify35percentLeft(Context context)
	{
		int notifyUsageDisplayed = PreferencesUtils.getUsageNotificationFlags(context);
		// The notice is posted only when the stored flag is not 35. After posting, 35 is passed to
		// addUsageNotificationFlags, and the service sync date is reset.
		if (notifyUsageDisplayed != 35)
		{
			percentNotification(context, R.string.notification35percentLeft_title, R.string.notification35percentLeft_message);	
			PreferencesUtils.addUsageNotificationFlags(context, 35);
			
		    MainUsageService usageservice = MainUsageService.getInstance();
		    
		    if (usageservice != null)
		    {
		    	usageservice.ResetLastSyncDate();
		    }
		}
	}

	public static void notify10percentLeft(Context context)
	{
		int notifyUsageDisplayed = PreferencesUtils.getUsageNotificationFlags(context);
		// Same pattern as the 35 percent notice, checked against 10.
		if (notifyUsageDisplayed != 10)
		{
			percentNotification(context, R.string.notification10percentLeft_title, R.string.notification10percentLeft_message);
			PreferencesUtils.addUsageNotificationFlags(context, 10);
			
		    MainUsageService usageservice = MainUsageService.getInstance();
		    
		    if (usageservice != null)
		    {
		    	usageservice.ResetLastSyncDate();
		    }    
		}
	}
	
	public static void notifyOverhead(Context context)
	{
		int notifyUsageDisplayed = PreferencesUtils.getUsageNotificationFlags(context);
		// Here the comparison is against 0, so a stored flag of 0 means nothing is posted.
		if (notifyUsageDisplayed != 0)
		{
			percentNotification(context, R.string.notification0percentLeft_title, R.string.notification0percentLeft_message);
			PreferencesUtils.addUsageNotificationFlags(context, 0);
			
		    MainUsageService usageservice = MainUsageService.getInstance();
		    
		    if (usageservice != null)
		    {
		    	usageservice.ResetLastSyncDate();
		    }    
		}

	}
	
	/**
	 * Unlike percentNotification, this does not clear the usage id first. Posting under the same
	 * id still replaces the shown notice.
	 */
	private static void alertNotification(Context context, int titleId, String message)
	{
		Intent myIntent = new Intent(context, ActivationStateReceiver.class);
		myIntent.setAction("com.selsavan.ACTIVATION_OPEN_PLAN");
		PendingIntent pi = PendingIntent.getBroadcast(
			context, 0, myIntent, PendingIntent.FLAG_ONE_SHOT);
		Resources resources = context.getResources();	
		getNotificationManager(context).notify(USAGE_NOTIFICATION_ID, 
			buildNotification(context, 
				resources.getString(titleId), 
				message,
				R.drawable.icon_statusbar_data_usage_alerts,
				pi
				));
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		SmsHelper.getInstance(context).insertNotification(calendar.getTimeInMillis(), message, 
				resources.getString(titleId), false, SmsHelper.NOTIFICATION_TYPE_DATAUSAGE, false, false);

	}

	public static void notifyDomesticAlert(Context context)
	{
		String strMessage = context.getResources().getString(R.string.notificationdomestic_message);
		long lAlertValue =  PreferencesUtils.getDomesticAlertValue(context);
		long lDomesticAlloted =  PreferencesUtils.getDomesticAllotedValue(context);
		// The unit is chosen from the allotted amount, and the alert value is then shown in that
		// unit.
		int dataUnits = UsageMeterUtils.getUnit(lDomesticAlloted);

		final Date timenow = new Date();
		long lTimenow = timenow.getTime();

		String strDate = new SimpleDateFormat("MMM d").format(lTimenow);
		String strHours = new SimpleDateFormat("h:mm a").format(lTimenow);
		// {1} becomes the formatted amount, {2} the month and day, and {3} the hour and minute
		// with AM or PM. SimpleDateFormat uses the default locale and time zone.
		strMessage = strMessage.replace("{1}", UsageMeterUtils.bytesToReadableWithUnitsxDigits(lAlertValue,dataUnits))
				.replace("{2}", strDate).replace("{3}", strHours);

		alertNotification(context, R.string.notificationdomestic_title, strMessage);
	}

	public static void notifyInternationalAlert(Context context)
	{
		String strMessage = context.getResources().getString(R.string.notificationinternational_message);
		long lAlertValue =  PreferencesUtils.getInternationalAlertValue(context);
		// Unlike the domestic alert, the unit comes from the alert value itself.
		int dataUnits = UsageMeterUtils.getUnit(lAlertValue);

		final Date timenow = new Date();
		long lTimenow = timenow.getTime();

		String strDate = new SimpleDateFormat("MMM d").format(lTimenow);
		String strHours = new SimpleDateFormat("h:mm a").format(lTimenow);
		strMessage = strMessage.replace("{1}", UsageMeterUtils.bytesToReadableWithUnitsxDigits(lAlertValue,dataUnits))
				.replace("{2}", strDate).replace("{3}", strHours);

		alertNotification(context, R.string.notificationinternational_title, strMessage);
	}
	
	public static void notifyBillAvailableWithDate(Context context, long billDate, long billDueDate)
	{
		int titleId = R.string.notificationbill_title;
		String billDueDateString = getNextBillDate(billDueDate);
		// Only the due date fills {1}.
		String messageToDisplay = context.getResources().getString(R.string.notificationbill_message_monthly_wireless_bill_ready).replace("{1}", billDueDateString);
		
		Intent myIntent = new Intent(context, ActivationStateReceiver.class);
		myIntent.setAction("com.selsavan.ACTIVATION_OPEN_PLAN");
		PendingIntent pi = PendingIntent.getBroadcast(
				context, 0, myIntent, PendingIntent.FLAG_ONE_SHOT);
		Resources resources = context.getResources();	
		// Posted under USAGE_NOTIFICATION_ID, so it replaces any usage or alert notice currently
		// shown.
		getNotificationManager(context).notify(USAGE_NOTIFICATION_ID, 
				buildNotification(context, 
						resources.getString(titleId), 
						messageToDisplay, 
						R.drawable.icon_statusbar_bill_ready_white,
						pi
						));
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		SmsHelper.getInstance(context).insertNotification(calendar.getTimeInMillis(), messageToDisplay, resources.getString(titleId), false, SmsHelper.NOTIFICATION_TYPE_BILL, false, false);
	}
	
	private static String getNextBillDate(long date)
	{
		String billDate = "";
		Date billDateTime = new Date(date);
		
		// The pattern gives the full weekday, full month name, day and four-digit year in the
		// default locale.
		billDate += new SimpleDateFormat("EEEE, MMMM d, yyyy").format(billDateTime);
		return billDate;
	}
}
