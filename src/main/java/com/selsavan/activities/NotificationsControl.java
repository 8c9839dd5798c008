/*
 * Drives the notifications dialog's views. InitControls adds a delete-all toolbar action,
 * SelectTitle announces the title to accessibility services, and UpdateNotification fills the list
 * from SmsHelper and switches between the list and an empty label. m_smsList is the shared cache:
 * it is read only on a reload request and stays null until then.
 */
package com.selsavan.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.sms.SmsAdapter;
import com.selsavan.sms.SmsHelper;
import com.selsavan.sms.SmsItem;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NotificationsControl
{
    private Activity m_Activity;
    private View m_View;
    private AccessibilityManager m_accessibilityManager;
    /**
     * Replaced on each reload and sorted in place on every update.
     */
    private List<SmsItem> m_smsList = null;

    public NotificationsControl(Activity activity, View view)
    {
    	m_Activity = activity;
        m_View = view;
        // Fetched once here; SelectTitle checks isEnabled on every call.
        m_accessibilityManager = (AccessibilityManager) m_Activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    public void InitControls()
    {
    	Toolbar toolbar = (Toolbar) m_View.findViewById(R.id.dialogtoolbar);
    	if(toolbar != null)
    	{
    		toolbar.inflateMenu(R.menu.notifications);
    		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					// Returning false for any other item leaves it to other handlers, while the
					// true below marks delete-all as handled.
					if(item.getItemId() != R.id.action_Delete_All)
					{
						Logger.d("NotificationsControl", "InitControls() item ignored: " + item.getItemId());
						return false;
					}
					
					SmsHelper.INSTANCE.DeleteAllMessages(m_Activity);					
					final NotificationManager notificationManager = (NotificationManager) m_Activity.getSystemService(Context.NOTIFICATION_SERVICE);
					if(notificationManager != null)
					{
						// After the messages are deleted, the usage notification (id 3) and the SMS
						// one are cancelled too.
						notificationManager.cancel(3);
						notificationManager.cancel(R.string.app_name);
					}
					
					return true;
				}
			});    		
    	}
    }

    public void SelectTitle(final TextView tv)
    {
        // Nothing is posted when accessibility is off or the view is null.
        if (tv != null && m_accessibilityManager.isEnabled())
        {
            Runnable task = new Runnable() 
            {
				@Override
				public void run()
				{
					tv.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
					tv.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);					
				}
            };
            
            // The events are sent once, one second later, on the UI thread.
            tv.postDelayed(task, TimeUnit.SECONDS.toMillis(1));
        }
    }

    public void UpdateNotification(boolean bReloadNotifications)
    {
    	if (m_Activity != null)
    	{
    		// With false, the previous m_smsList is shown again, so a first call with false finds
    		// null and shows the empty label.
    		if(bReloadNotifications)
    		{
    			m_smsList = SmsHelper.INSTANCE.GetAllNotification(m_Activity);	   		
    		}
    		
			final ListView notificationsList = (ListView) m_View.findViewById(R.id.listViewNotifications);
			final TextView notificationsLabel = (TextView) m_View.findViewById(R.id.TextViewNoNotifications);
			boolean bHasItems;

			if (notificationsList != null)
			{
				notificationsList.setItemsCanFocus(true);

				// The scroll position is saved before the adapter is replaced, so the list can
				// return to it below.
				final int index = notificationsList.getFirstVisiblePosition();
				SmsAdapter adapter = new SmsAdapter(m_Activity, m_smsList);
				if (m_smsList != null)
				{
					// Sorted by SmsItem's natural order before the adapter is attached.
					Collections.sort(m_smsList);
				}
				notificationsList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				notificationsList.setSelection(index);
				// The offset is the saved index minus the current first visible position. When no
				// child sits at that offset, getChildAt returns null and nothing is marked
				// selected.
				final View view = notificationsList.getChildAt(index - notificationsList.getFirstVisiblePosition());
				if (view != null)
				{
					view.setSelected(true);
				}
			}

			// A null list and an empty list both count as no items. For example, size 0 gives
			// false, which hides the list and shows the label.
			bHasItems = m_smsList != null ? m_smsList.size() > 0 : false;

			if (notificationsList != null)
			{
				notificationsList.setVisibility(bHasItems ? View.VISIBLE : View.GONE);
			}

			if (notificationsLabel != null)
			{
				notificationsLabel.setVisibility(bHasItems ? View.GONE : View.VISIBLE);
			}
		}
    }
}
