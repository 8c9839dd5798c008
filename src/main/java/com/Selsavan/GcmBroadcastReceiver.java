/*
 * Receives Firebase push messages and registration tokens, handing each on to the app on its UI
 * thread. A notification whose click action matches the receive constant has its guid, title,
 * message and payload data fields passed to the app's notification handler. A new token is
 * hex-encoded, stored, and then announced to the app's registration handler.
 */
package com.Selsavan;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

// this receives firebase messages
public class GcmBroadcastReceiver extends FirebaseMessagingService
  {
  public static final String EXTRA_GUID = "guid";
  public static final String EXTRA_TEXT = "message";
  public static final String EXTRA_PAYLOAD = "payload";
  public static final String EXTRA_TITLE = "title";
  public static final String RECEAVE_NOTIFICATION = "com.progamma.notification.RECEIVE";

  @Override
  public void onMessageReceived(RemoteMessage message)
    {
    // Data-only messages have no notification part and are dropped here.
    RemoteMessage.Notification notification = message.getNotification();
    if (notification != null)
      {
      if (RECEAVE_NOTIFICATION.equals(notification.getClickAction()))
        {
        Glb.DLog("[GcmBroadcastReceiver::onReceive] Received a remote notification");
        Map<String, String> data = message.getData();
        // Any missing data key yields null, which is passed on unchanged.
        final String svcGUID = data.get(EXTRA_GUID);
        final String title = data.get(EXTRA_TITLE);
        final String text = data.get(EXTRA_TEXT);
        final String payload = data.get(EXTRA_PAYLOAD);

        Glb.theApp.runOnUiThread( new Runnable()
          {
          @Override
          public void run()
            {
            Glb.theApp.handleNotification(svcGUID, title, text, payload);
            }
          });
        }
      }    
    }

  // Stores the new registration token hex-encoded
  @Override
  public void onNewToken(String s)
    {
    char[] array = s.toCharArray();
    StringBuffer sb = new StringBuffer();
    // Each character becomes its hex code without padding, so "A1" becomes "41" + "31" = "4131".
    for (int i=0;i<array.length;i++)
      sb.append(Integer.toHexString((int)array[i]));
    Glb.storeDevNotifID(sb.toString());
    Glb.theApp.runOnUiThread( new Runnable()
    {
    @Override
    public void run()
      {
      Glb.theApp.handleNotificationRegistration();
      }
    });
    }   
  }
