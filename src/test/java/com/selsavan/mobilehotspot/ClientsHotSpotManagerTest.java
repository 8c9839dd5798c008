/*
 * Drives the hotspot client list through a scripted Phone. The tests turn the hotspot on from its
 * screen, send IP_FOUND broadcasts as the ARP scan would, then a REFRESH_UI broadcast, and read
 * the rendered screen text. Root's methods answer the root helper's binder calls through a
 * delegating proxy, so the firewall rules the manager writes and the listing it reads can be
 * checked. Each test starts with the manager singleton cleared. The hotspot tests end by turning
 * the hotspot off and joining the finder thread, so no thread outlives its test.
 */
package com.selsavan.mobilehotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selsavan.Phone;
import com.selsavan.R;
import com.selsavan.activities.ActivityMobileHotspot;
import com.selsavan.utils.PreferencesUtils;
import com.smartcomroot.services.IAPNWidgetRootService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// Instrumented, so that their clock (System.currentTimeMillis) is the looper's
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "com.selsavan.mobilehotspot")
public class ClientsHotSpotManagerTest {

	/** A phone with the root helper installed: it lists the firewall rules and takes new ones. */
	public static class Root {
		/**
		 * Returned as is by GetFirewallRule. The last test sets it to an iptables listing with
		 * chains.
		 */
		public String listing = "";
		/**
		 * Rules in the order AddFirewallRule received them; the cap test compares the whole list.
		 */
		public final List<String> added = new ArrayList<>();

		public String GetFirewallRule() {
			return listing;
		}

		public void AddFirewallRule(String rule) {
			added.add(rule);
		}
	}

	private final Root root = new Root();

	@Before
	public void newProcess() {
		// Clearing the static instance gives each test a manager created fresh, as in a new
		// process.
		ReflectionHelpers.setStaticField(ClientsHotSpotManager.class, "m_Instance", null);
		// Registered under the root service's name, so the code's binder lookup finds it. The
		// proxy forwards each call to Root's method of the same name.
		ShadowServiceManager.addBinderService("com.selsavan.root.APNWidgetRootService", IAPNWidgetRootService.class,
				ReflectionHelpers.createDelegatingProxy(IAPNWidgetRootService.class, root));
	}

	/** The hotspot screen, then the hotspot comes up: its finder runs. */
	private Phone hotspotOn() throws Exception {
		Phone phone = new Phone().quiet().start();
		// Startup gets half a second, then every dialog it opens is accepted until none is left.
		phone.step("wait 500");
		while (phone.openDialog() != null) phone.step("dialog positive");
		phone.step("menu navigation_mobile_hotspot");
		phone.step("hotspot on");
		return phone;
	}

	/** What the ARP scan hands on for each entry it keeps, then its refresh; the screen after. */
	private static String scan(Phone phone, int devices) throws Exception {
		for (int i = 1; i <= devices; i++) {
			phone.app.sendBroadcast(new Intent(ClientsHotSpotManager.INTENT_EVENT_MOBILEHOTSPOT_IP_FOUND)
					.putExtra("name", i == 2 ? "Tab" : "").putExtra("ip", "198.51.100." + i).putExtra("mac", "02:00:00:00:00:" + (10 + i)));
		}
		return phone.step("broadcast " + ClientsHotSpotManager.INTENT_EVENT_MOBILEHOTSPOT_REFRESH_UI);
	}

	private static Thread finder(Phone phone) {
		// The finder thread is a private field, read so the test can wait for it to end.
		return ReflectionHelpers.getField(ClientsHotSpotManager.getInstance(phone.app), "m_MobileHotSpotThread");
	}

	@Test
	public void foundDevicesFillTheListUpToTheCap() throws Exception {
		Phone phone = hotspotOn();
		Thread finder = finder(phone);
		String s = scan(phone, 11);
		assertTrue(s, s.contains("[textViewClientName] Device 1\n  [textViewClientAddresses] 02:00:00:00:00:11/198.51.100.1\n"));
		assertTrue(s, s.contains("[textViewClientName] Tab\n") && s.contains("[textViewClientName] Device 9\n  [textViewClientAddresses] 02:00:00:00:00:20/198.51.100.10\n"));
		assertFalse(s, s.contains("198.51.100.11"));
		// The eleventh device is over the cap of ten. It is left off the list and blocked both as
		// a FORWARD source and as a FORWARD destination.
		assertEquals(Arrays.asList("-I FORWARD -s 198.51.100.11 -j DROP", "-I FORWARD -d 198.51.100.11 -j DROP"), root.added);
		phone.step("hotspot off");
		// Waits at most 10 s for the finder to stop after the hotspot goes off.
		finder.join(10000);
	}

	@Test
	public void aDeviceLeavingAsAnotherJoinsIsShown() throws Exception {
		Phone phone = hotspotOn();
		Thread finder = finder(phone);
		assertTrue(scan(phone, 1).contains("198.51.100.1\n"));
		// CLEAR empties the list, so the refresh shows only the device found after it and not
		// 198.51.100.1.
		phone.app.sendBroadcast(new Intent(ClientsHotSpotManager.INTENT_EVENT_MOBILEHOTSPOT_CLEAR));
		phone.app.sendBroadcast(new Intent(ClientsHotSpotManager.INTENT_EVENT_MOBILEHOTSPOT_IP_FOUND)
				.putExtra("name", "").putExtra("ip", "198.51.100.7").putExtra("mac", "02:00:00:00:00:17"));
		String s = phone.step("broadcast " + ClientsHotSpotManager.INTENT_EVENT_MOBILEHOTSPOT_REFRESH_UI);
		assertTrue(s, s.contains("02:00:00:00:00:17/198.51.100.7\n") && !s.contains("198.51.100.1\n"));
		phone.step("hotspot off");
		finder.join(10000);
	}

	@Test
	public void aScanEndingAfterTheHotspotStoppedIsDropped() throws Exception {
		Phone phone = hotspotOn();
		Thread finder = finder(phone);
		// Tapping the switch turns the hotspot off from the app while a scan may still be running.
		// The system then reports the hotspot off.
		phone.step("tap switch_mhs");
		phone.step("hotspot off");
		finder.join(10000);
		// The scan that ran when the switch turned it off hands on its device after StopFinder
		String s = scan(phone, 1);
		assertFalse(s, s.contains("198.51.100.1"));
		// The screen still shows the notification that the hotspot has stopped.
		assertTrue(s, s.contains("notification " + phone.app.getString(R.string.mobile_hotspot_has_stopped) + " | "));
	}

	@Test
	public void inactivityTurnsTheHotspotOffAfterTheChosenTime() throws Exception {
		Phone phone = new Phone().quiet().start();
		// The 1x1 widget's hotspot button holds the same screen's PendingIntent
		PendingIntent widget = PendingIntent.getActivity(phone.app, 0, new Intent(phone.app, ActivityMobileHotspot.class), PendingIntent.FLAG_CANCEL_CURRENT);
		phone.step("hotspot on");
		Thread finder = finder(phone);
		String refresh = "broadcast " + ClientsHotSpotManager.INTENT_EVENT_MOBILEHOTSPOT_REFRESH_UI;
		String off = phone.app.getString(R.string.mobile_hotspot_turned_off_due_inactivity);
		try {
			// Eleven minutes of main-looper time pass with the default timeout, and no turn-off
			// message should appear.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
			assertFalse(phone.step(refresh).contains(off)); // "never", the default
			PreferencesUtils.SetInactivityTimeout(phone.app, 1); // 5 minutes
			// With the shorter timeout the eleven idle minutes already exceed it, so the next
			// refresh shows the inactivity turn-off.
			assertTrue(phone.step(refresh).contains(off));
		} finally {
			phone.step("hotspot off");
			finder.join(10000);
		}
		NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification posted under the id R.string.tab_mobile_hotspot should open the hotspot
		// screen. Its PendingIntent must leave the widget's PendingIntent for the same activity
		// uncancelled.
		Notification n = shadowOf(nm).getNotification(R.string.tab_mobile_hotspot);
		assertEquals(ActivityMobileHotspot.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertFalse(shadowOf(widget).isCanceled());
	}

	@Test
	public void dropRulesOfTheForwardChainBlock() {
		// Only DROP rules in the FORWARD chain block an address, whether it is the source (.1) or
		// the destination (.2). A DROP in INPUT (.3) and an ACCEPT in FORWARD (.4) both leave the
		// address allowed.
		root.listing = "Chain INPUT (policy ACCEPT)\nnum  target     prot opt source               destination         \n"
				+ "1    DROP       all  --  198.51.100.3         0.0.0.0/0           \n\nChain FORWARD (policy ACCEPT)\n"
				+ "num  target     prot opt source               destination         \n"
				+ "1    DROP       all  --  198.51.100.1         0.0.0.0/0           \n"
				+ "2    DROP       all  --  0.0.0.0/0            198.51.100.2        \n"
				+ "3    ACCEPT     all  --  198.51.100.4         0.0.0.0/0           \n";
		assertFalse(IPTablesHelper.IsIpAddressAllowed("198.51.100.1"));
		assertFalse(IPTablesHelper.IsIpAddressAllowed("198.51.100.2"));
		assertTrue(IPTablesHelper.IsIpAddressAllowed("198.51.100.3"));
		assertTrue(IPTablesHelper.IsIpAddressAllowed("198.51.100.4"));
	}
}
