/*
 * Holds a notification's title, body and kind, set once in the constructor with no setters; the
 * kind alone picks the drawable used as its icon.
 */
package com.selsavan.notifications;

import com.selsavan.R;

public class  NotificationItem {

    private String m_Title;
    private String m_Body;
    private NotifKind m_Kind;

    public NotificationItem(String title, String body, NotifKind type) {
        this.m_Title = title;
        this.m_Body = body;
        this.m_Kind = type;
    }

    public String getTitle() {
        return this.m_Title;
    }

    public String getBody() {
        return this.m_Body;
    }

    public NotifKind getType() { return m_Kind; }

    /**
     * Both hotspot kinds share the connected-devices drawable; NEW_SMS and any other kind,
     * including a null kind, fall through to the new-SMS drawable.
     */
    public int getIcon() {
        if (m_Kind == NotifKind.MOBILE_HOTSPOT_DEVICES) {
            return R.drawable.icon_notifications_devices_connected;
        } else if (m_Kind == NotifKind.MOBILE_HOTSPOT_STARTED) {
            return R.drawable.icon_notifications_devices_connected;
        } else {
            return R.drawable.icon_notifications_new_sms;
        }
    }

    public enum NotifKind {
        NEW_SMS(0),
        MOBILE_HOTSPOT_DEVICES(1),
        MOBILE_HOTSPOT_STARTED(2);

        /**
         * Fixed numeric code per kind (0, 1, 2), kept apart from the ordinal so the numbers stay
         * the same if constants are reordered.
         */
        private final int value;

        NotifKind(int i) {
            this.value = i;
        }

        public int getValue() {
            return value;
        }
    }
}
