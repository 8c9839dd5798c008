/*
 * Runs the home screen in a tablet-sized landscape configuration. Here menu items open their
 * screens as a popup dialog over the home layout, which dims to alpha 0.5 while the navigation
 * view is hidden. Each test starts the app on a ready SIM and accepts the start dialogs. It then
 * opens a popup through a menu item, a home row or a recreated activity. assertClosed checks three
 * signs that no popup remains: no open dialog, a stored current dialog of 0, and full home alpha.
 */
package com.selsavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.selsavan.Phone;
import com.selsavan.R;
import com.selsavan.appusage.UsageStatsHelper;
import com.selsavan.sms.SmsHelper;
import com.selsavan.utils.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1024dp-h768dp-land-mdpi")
public class TabletPopupTest {

	private Phone phone;

	@Before
	public void start() throws Exception {
		phone = new Phone().quiet();
		phone.step("sim ready operator=310410 iccid=89014103211118510720 imsi=310410123456789 number=+12065550100 imei=353918050123456");
		phone.step("network mobile");
		phone.step("grant android.permission.READ_PHONE_STATE android.permission.READ_SMS");
		phone.start();
		phone.step("wait 500");
		while (phone.openDialog() != null) phone.step("dialog positive");
	}

	private float homeAlpha() {
		// Alpha is read from the home layout, which a popup dims to 0.5 and a close restores to 1.
		return phone.activity().findViewById(R.id.HomeMainLayout).getAlpha();
	}

	private void assertClosed() {
		assertNull(phone.openDialog());
		assertEquals(0, PreferencesUtils.GetCurrentDialog(phone.app));
		assertEquals(1f, homeAlpha(), 0f);
	}

	/** The home row of a new SMS opens the popup too. */
	@Test
	public void notificationsShowTheListAndATouchOutsideClosesThem() throws Exception {
		// The SMS helper singleton is cleared so that the incoming message is stored for this
		// test's application.
		ReflectionHelpers.setStaticField(SmsHelper.class, "instance", null); // the store of this test's app
		phone.step("grant android.permission.RECEIVE_SMS");
		// This message becomes the PlanA notification at 40% of plan time. Tapping the home row
		// tvButton opens it in the Notifications popup.
		phone.step("sms +12065550123 TIMEDM;me;dev;x;PlanA;0;40%;10%");
		String s = phone.step("tap tvButton");
		assertTrue(s, s.contains("dialog\n  [] Notifications\n") && s.contains("[tvText] PlanA: 40% of your plan time used."));
		// A touch at 100,400 falls outside the popup and closes it. The menu item can then open
		// the same list again.
		phone.step("touch 100 400");
		s = phone.step("menu action_notifications");
		assertTrue(s, s.contains("dialog\n  [] Notifications\n") && s.contains("[tvText] PlanA: 40% of your plan time used."));
		assertEquals(View.GONE, phone.view("navigation").getVisibility());
		assertEquals(0.5f, homeAlpha(), 0f);
		phone.step("touch 100 400");
		assertClosed();
	}

	@Test
	public void hotspotShowsItsSettingsAndBackClosesIt() throws Exception {
		phone.step("hotspot off");
		phone.step("menu action_notifications");
		String s = phone.step("menu action_mobile_hotspot");
		assertTrue(s, s.contains("[switch_mhs] Mobile Hotspot [off]") && s.contains("[editTextMobileHotspot_Ssid] AndroidAP"));
		assertEquals(0.5f, homeAlpha(), 0f);
		phone.step("key BACK");
		assertClosed();
	}

	@Test
	public void usageByAppListsTheAppsAndTheCloseIconClosesIt() throws Exception {
		// The usage helper is a singleton that outlives each application, so its table is reset in
		// this app's database.
		UsageStatsHelper.INSTANCE.ResetDataBase(phone.app);
		phone.step("usageaccess on");
		// The app is recorded with 52428800 bytes, which is 52428800 / 1048576 = 50 MB in the
		// list.
		phone.step("app com.example.maps Maps 10051 52428800 0");
		phone.step("menu action_usage_apps");
		String s = phone.step("wait 3000");
		assertTrue(s, s.contains("dialog\n  [] Usage by app\n") && s.contains("[TextViewAppName] Maps\n  [TextViewAppMBUsed] 50 MB"));
		ViewGroup bar = (ViewGroup) phone.view("dialogtoolbar");
		// The close icon is found by type: every ImageButton child of the dialog toolbar is
		// clicked.
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
		}
		// Waiting zero lets the click's queued main-thread work run before the closed state is
		// checked.
		phone.step("wait 0");
		assertClosed();
	}

	@Test
	public void settingsShowTheLineAndHomeClosesThem() throws Exception {
		String s = phone.step("menu action_settings");
		assertTrue(s, s.contains("[TextViewWirelessNumber] Wireless number: (206) 555-0100"));
		phone.step("menu action_home");
		assertClosed();
	}

	@Test
	public void theOpenPopupComesBackWhenTheActivityIsRecreated() throws Exception {
		phone.step("menu action_settings");
		// Recreating the activity with settings open must bring back the same popup, with its
		// content and with the home layout dimmed.
		String s = phone.step("recreate");
		assertTrue(s, s.contains("dialog\n  [] Settings\n") && s.contains("[TextViewWirelessNumber] Wireless number: (206) 555-0100"));
		assertEquals(0.5f, homeAlpha(), 0f);
		phone.step("touch 100 400");
		// Once the popup is closed, a further recreate must not reopen it.
		phone.step("recreate");
		assertClosed();
	}

	@Test
	public void theWiFiSelectorComesBackWhenTheActivityIsRecreated() throws Exception {
		phone.step("grant android.permission.ACCESS_COARSE_LOCATION"); // the selector scans
		// The activation APN and the wait let the checker settle so that the plan button shows
		// before it is tapped.
		phone.step("apn lwaactivate");
		phone.step("wait 4500");
		phone.step("tap button_monthly_plan_activation");
		phone.step("wait 1000"); // the buy-URL check on the activation APN fails here: the selector opens
		String s = phone.step("recreate");
		assertTrue(s, s.contains("[TextView_WiFi_selector_Title] Choose a Wi-Fi network"));
	}
}
