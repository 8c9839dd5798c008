package com.selsavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.selsavan.Phone;
import com.selsavan.devices.DevicesInfo;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsagePlan;
import com.selsavan.mobilehotspot.ClientsHotSpotManager;
import com.selsavan.sms.SmsHelper;
import com.selsavan.sms.SmsItem;
import com.selsavan.utils.PreferencesUtils;
import com.selsavan.widget.WidgetUpdator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationsTest {

	private Phone phone;
	private List<SmsItem> items() { return SmsHelper.INSTANCE.GetAllNotification(phone.app); }

	private String titles() {
		return notices(Notification.EXTRA_TITLE);
	}

	private String notices(String extra) {
		StringBuilder sb = new StringBuilder();
		for (Notification n : shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			sb.append(n.extras.getCharSequence(extra)).append('|');
		}
		return sb.toString();
	}

	/** The widget update runs on its own thread: waits up to 5 s for the alert to be posted and stored. */
	private void awaitAlert(String title) throws Exception {
		for (int i = 0; i < 50 && (items().isEmpty() || !titles().contains(title + "|")); i++) Thread.sleep(100);
		assertTrue(titles(), titles().contains(title + "|"));
	}

	@Before
	public void start() throws Exception {
		ShadowBuild.setModel("Nexus 7"); // a supported model: plain SMS are stored too
		DevicesInfo.init(); // the APN checker reads the model once a JVM
		ReflectionHelpers.setStaticField(SmsHelper.class, "instance", null); // the store of this test's app
		ReflectionHelpers.setStaticField(ClientsHotSpotManager.class, "m_Instance", null); // and its hotspot devices
		phone = new Phone().quiet();
		phone.step("sim ready operator=310410 iccid=89014103211118510720 imsi=310410123456789 imei=353918050123456");
		phone.step("network mobile");
		phone.step("grant android.permission.READ_PHONE_STATE android.permission.READ_SMS android.permission.RECEIVE_SMS");
		phone.start();
		phone.step("dialog positive");
	}

	/** N2: an operator SMS is stored as type 3 with its parsed text, another as type 1; each is notified. */
	@Test
	public void smsStoredAndNotified() throws Exception {
		phone.step("sms +12065550123 TIMEDM;me;dev;x;PlanA;0;40%;10%");
		assertEquals("(206) 555-0123|", titles());
		phone.step("wait 1000");
		phone.step("sms 611 Hello");
		assertEquals("611|", titles());
		List<SmsItem> items = items();
		assertEquals(2, items.size());
		assertEquals(SmsHelper.NOFITICATION_TYPE_SMS, items.get(0).getNotificationType());
		assertEquals("Hello", items.get(0).getText());
		assertEquals(SmsHelper.NOFITICATION_TYPE_ATT, items.get(1).getNotificationType());
		assertTrue(items.get(1).getText().startsWith("PlanA: 40% of your plan time used. Add more at https://"));
	}

	/** H12 and N1: the home row opens the list, newest first; a tap reads, the icon deletes one, then all. */
	@Test
	public void listReadDeleteAll() throws Exception {
		SmsHelper.getInstance(phone.app).insertNotification(1000, "old", "611", false, 1, false, false);
		phone.step("sms 611 new");
		phone.step("tap tvButton");
		ListView list = (ListView) phone.view("listViewNotifications");
		assertEquals("new", ((SmsItem) list.getItemAtPosition(0)).getText());
		list.getChildAt(0).performClick();
		phone.settle(0);
		assertEquals(1, SmsHelper.INSTANCE.GetUnreadSmsCount(phone.app));
		phone.step("tap tvImageDelete");
		assertEquals(1, list.getCount());
		assertEquals("", titles());
		phone.step("menu action_Delete_All");
		assertEquals(0, items().size());
		assertEquals(View.VISIBLE, phone.view("TextViewNoNotifications").getVisibility());
	}

	/** N3: data past 90 % of the plan (300 of 500 MB synced), then the APN service's widget update: the 10 % alert. */
	@Test
	public void usageAlert() throws Exception {
		phone.step("bytes 1000000 0");
		phone.step("bytes 200000000 0");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100)); // the meter's next poll
		WidgetUpdator.updateWidget(phone.app, WidgetUpdator.WIDGET_4x1, 2);
		awaitAlert("10% of data left");
		assertEquals(SmsHelper.NOTIFICATION_TYPE_DATAUSAGE, items().get(0).getNotificationType());
	}

	/** While roaming the allotment is 0: the international alert compares the usage with its own value. */
	@Test
	public void internationalAlert() throws Exception {
		PreferencesUtils.setInternationalAlertFlag(phone.app, true);
		PreferencesUtils.setInternationalAlertValue(phone.app, 0);
		phone.step("network mobile roaming");
		WidgetUpdator.updateWidget(phone.app, WidgetUpdator.WIDGET_4x1, 2);
		awaitAlert("International roaming alert");
	}

	/** S2: the bill notice and a device joining the hotspot wait for their Settings switch. */
	@Test
	public void billAndDeviceNoticesFollowTheirSwitches() throws Exception {
		phone.step("menu navigation_settings");
		phone.step("tap switch_bill_ready");
		phone.step("tap switch_Mobile_Hotspot");
		phone.step("hotspot on"); // its device scan runs
		UsagePlan plan = MainUsageService.INSTANCE.getUsage().GetPlan(1);
		plan.BillDate = new Date(1); // a bill is ready until tomorrow
		plan.BillDueDate = new Date(System.currentTimeMillis() + 86400000L);
		MainUsageService.INSTANCE.getUsage().AddOption("accountType", "I");
		WidgetUpdator.updateWidget(phone.app, WidgetUpdator.WIDGET_4x1, 2);
		String found = "broadcast " + ClientsHotSpotManager.INTENT_EVENT_MOBILEHOTSPOT_IP_FOUND + " mac=02:00:00:00:00:1";
		String refresh = "broadcast " + ClientsHotSpotManager.INTENT_EVENT_MOBILEHOTSPOT_REFRESH_UI;
		phone.step(found + "1 ip=198.51.100.1");
		phone.step(refresh);
		String shown = titles() + notices(Notification.EXTRA_TEXT);
		assertFalse(shown, shown.contains("Your bill is ready") || shown.contains("is now connected"));
		phone.step("tap switch_Mobile_Hotspot");
		phone.step(found + "2 ip=198.51.100.2");
		phone.step(refresh);
		assertTrue(notices(Notification.EXTRA_TEXT).contains("is now connected"));
		phone.step("tap switch_bill_ready");
		WidgetUpdator.updateWidget(phone.app, WidgetUpdator.WIDGET_4x1, 2);
		awaitAlert("Your bill is ready");
	}
}
