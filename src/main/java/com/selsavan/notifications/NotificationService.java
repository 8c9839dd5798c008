/*
 * Receives notification-state accessibility events and reads the ticker text and icon of any
 * Notification they carry. The filter registered in onServiceConnected decides which events
 * arrive.
 */
package com.selsavan.notifications;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.os.Parcelable;
import android.view.accessibility.AccessibilityEvent;

public class NotificationService extends AccessibilityService {

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		int iEventType = event.getEventType();
		//TYPE_NOTIFICATION_STATE_CHANGED
		Parcelable parcelable = event.getParcelableData();
		// The payload may be null or another Parcelable type; instanceof rejects both, so only
		// Notification data is read.
		if (parcelable instanceof Notification)  {
			Notification notification = (Notification)parcelable;
			String sText = notification.tickerText != null ? notification.tickerText.toString() : null;
			int icon = notification.icon;
		}
	}

	@Override
	public void onInterrupt() {
	}

	@Override
	protected void onServiceConnected() {
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
		info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
		// Events of one type are batched so that at most one reaches the service per 100 ms.
		info.notificationTimeout =100; 
		this.setServiceInfo(info);

	}
}
