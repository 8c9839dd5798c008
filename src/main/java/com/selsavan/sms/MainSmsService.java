package com.selsavan.sms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.selsavan.R;
import com.selsavan.activities.ActivityHome;
import com.selsavan.app.Application;
import com.selsavan.utils.PreferencesUtils;

/**
 * Service hosting the SMS handling and showing its notifications.
 */
public class MainSmsService extends Service  {

	SmsService m_SmsService;
	private final IBinder binder = new MyBinder();
	public static final String TAG 			= "ATTAPNWidget";
	
	public static final String INTENT_EVENT_SMS_REFRESH = "com.selsavan.sms.refreshdetail";
	public static final String INTENT_VALUE_STATE		= "state";

	private NotificationManager mNM;

	/**
	 * Binder giving clients access to this service.
	 */
	public class MyBinder extends Binder {
		public MainSmsService getService() {
			return MainSmsService.this;
		}
	}


	/**
	 * Get the service state
	 * @return state
	 */
	public int GetServiceStatus() {
		int iRet = 0;
		return iRet;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// The SMS handling is created once per service instance and gets this service so it can
		// post notifications through it.
		m_SmsService = new SmsService(this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Destroying this service asks the application to start all its services again.
		Application application = (Application) this.getApplicationContext();

		if (application != null) {
			application.StartAllService();
		}
	}

	public void cancelNotification() {
		// This removes every notification this app has posted, not only the SMS one.
		mNM.cancelAll();
	}

	public void showNotification(String title, String text, boolean bAttNotification) {
		CharSequence contentTitle = title; // message sender
		CharSequence contentText = text; // message body

		Notification notification;

		int icon;

		icon = R.drawable.white_icon_statusbar_sms;// statusbar icon
		notification = new Notification(icon, contentText, System
				.currentTimeMillis());

		// Open the main activity when the notification is clicked
		Intent notificationIntent = new Intent(this, ActivityHome.class);

		// Set the activity to start in a new task
		notificationIntent
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// open the first tab by default
		notificationIntent.putExtra("open_tab",0);
		// The tab is stored as well as passed in the intent, so the activity opens on the first
		// tab either way.
		PreferencesUtils.setTabNumber(this,0);		
		
		// Create the PendingIntent
		int flags = PendingIntent.FLAG_CANCEL_CURRENT;
		
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so a tap always delivers this
		// intent's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(
				this, 0, notificationIntent, flags);

		// Set the info for the views that show in the notification panel.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The id is constant, so a new notification replaces the previous one. Alerting once means
		// the update does not sound again.
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

		notification.setLatestEventInfo(this, contentTitle, contentText,
				contentIntent);

		// Send the notification.
		mNM.notify(R.string.app_name, notification);

		// The broadcast tells open screens to reload their SMS details after a new notification.
		this.refrechActivity();
	}

	public void refrechActivity() {
		Intent broadcastMsg = new Intent(INTENT_EVENT_SMS_REFRESH);
		broadcastMsg.putExtra(INTENT_VALUE_STATE, GetServiceStatus());
		sendBroadcast(broadcastMsg);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
}
