/*
 * Checks home-screen widgets through a scripted Phone. The screen text includes each widget's
 * views, so until() can wait for a widget state. The usage widget follows activation state, data
 * usage and SIM removal. The 1x1 widget follows the hotspot and turns it on from a tap. The 2x4
 * widget lists hotspots fetched from a gateway served on loopback, with distances to a location
 * fix. The last test maps each activation status to its 4x1 layout and tap action without the
 * Phone. Static hotspot state is reset before each test so no test sees another's.
 */
package com.selsavan.widget;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.RemoteViews;

import com.selsavan.Phone;
import com.selsavan.R;
import com.selsavan.activities.ActivityWebview;
import com.selsavan.apnservice.ActivationStateReceiver;
import com.selsavan.hotspotlocator.HotSpotLocation;
import com.selsavan.mobilehotspot.ClientsHotSpotManager;
import com.selsavan.mobilehotspot.MobileHotspotHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WidgetsTest {

	private Phone phone;

	@Before
	public void newProcess() {
		ReflectionHelpers.setStaticField(ClientsHotSpotManager.class, "m_Instance", null);
		// This flag is set when group play starts, so it is cleared before each test.
		ReflectionHelpers.setStaticField(MobileHotspotHelper.class, "m_bMHSStartedByGroupPlay", false);
	}

	/** The app started on a ready SIM with mobile data on the APN, its start dialogs closed. */
	private void start(String apn) throws Exception {
		phone = new Phone().quiet();
		// SIM, mobile network, APN and permissions are all set before start, so the app sees a
		// ready phone from launch.
		phone.step("sim ready operator=310410 iccid=89014103211118510720 imsi=310410123456789 number=+12065550100 imei=353918050123456");
		phone.step("network mobile");
		phone.step("apn " + apn);
		phone.step("grant android.permission.READ_PHONE_STATE android.permission.READ_SMS android.permission.ACCESS_FINE_LOCATION");
		phone.start();
		phone.step("wait 500");
		while (phone.openDialog() != null) phone.step("dialog positive");
	}

	/** Time passes until the screen (with the widgets) shows the text, 15 s at most. */
	private String until(String text) throws Exception {
		String s = "";
		// At most 30 steps of 500 ms, so 15 s. The last screen is the failure message.
		for (int i = 0; i < 30 && !s.contains(text); i++) s = phone.step("wait 500");
		assertTrue(s, s.contains(text));
		return s;
	}

	@Test
	public void usageWidgetFollowsTheActivationStateAndTheUsage() throws Exception {
		start("lwaactivate");
		phone.step("widget ATTWidgetProvider");
		until("widget 1 [play_button] Activate");
		// Tapping Activate opens the web view and the widget changes to Cancel; tapping Cancel
		// returns it to Activate.
		phone.step("wtap ATTWidgetProvider play_button");
		assertTrue(phone.activity() instanceof ActivityWebview);
		until("widget 1 [play_button] Cancel");
		phone.step("wtap ATTWidgetProvider play_button");
		until("widget 1 [play_button] Activate");
		// Dropping the APN and coming back on "broadband" brings up the usage view, starting at
		// 300.0 MB.
		phone.step("apn none");
		phone.step("apn broadband");
		until("[textviewDomesticdataUsed] 300.0 of 500 MB used");
		phone.step("bytes 1000000 500000");
		phone.step("bytes 42457280 10000000");
		// The first reading is taken as a baseline. Growth to the second is (42457280 - 1000000) +
		// (10000000 - 500000) = 50957280 bytes, 48.6 MB of 1048576 bytes, and 300.0 + 48.6 =
		// 348.6.
		until("[textviewDomesticdataUsed] 348.6 of 500 MB used");
		phone.step("sim absent");
		until("widget 1 [] No SIM card");
	}

	@Test
	public void hotspotWidgetShowsTheHotspotAndItsTapTurnsItOn() throws Exception {
		start("broadband");
		phone.step("hotspot off");
		// Group play is reported as started, and stopped at the end.
		phone.step("broadcast com.TEDC.GROUPPLAY_STARTED");
		phone.step("widget ATTWidget1x1Provider");
		WifiManager wifi = (WifiManager) phone.app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is on before the tap so the test can see the tap turn it off.
		wifi.setWifiEnabled(true);
		phone.step("wtap ATTWidget1x1Provider layoutMobileHotSpot");
		until("widget 1 [textview_Ssid_MHS] AndroidAP\n"); // no hidden hotspot API here: it stays off
		assertFalse(wifi.isWifiEnabled()); // Wi-Fi goes off first
		// The system's settings turn it on, then off, with no client: the widget follows
		assertTrue(phone.step("hotspot on").contains("widget 1 [textviewNotificationMHSCounter] 0   [textview_Ssid_MHS] AndroidAP\n"));
		assertTrue(phone.step("hotspot off").contains("widget 1 [textview_Ssid_MHS] AndroidAP\n"));
		phone.step("broadcast com.TEDC.GROUPPLAY_STOPPED");
	}

	@Test
	public void hotspotWidgetListsTheGatewaysHotspotsWithTheirDistanceToTheFix() throws Exception {
		HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		gateway.createContext("/", ex -> {
			// Two hotspots at longitude -122.0: Near at latitude 47.0 and Far at 48.0.
			byte[] out = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n <soapenv:Body>\n"
					+ "  <getWifiLocationsResponse>\n   <responseCode>0</responseCode>\n" + item("Near", "47.0") + item("Far", "48.0")
					+ "  </getWifiLocationsResponse>\n </soapenv:Body>\n</soapenv:Envelope>\n").getBytes(UTF_8);
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		gateway.start();
		try {
			start("broadband");
			// Points the app's gateway URL at the local server.
			phone.step("pref MAGUrl http://127.0.0.1:" + gateway.getAddress().getPort() + "/");
			assertTrue(phone.step("widget ATTWidget2x4Provider").contains("widget 1 [button_Refresh] Refresh   [button_List] List\n"));
			phone.step("wtap ATTWidget2x4Provider button_List");
			phone.step("wtap ATTWidget2x4Provider button_Refresh");
			// The fix lands on Near, so Near is 0 km away and Far one degree of latitude north.
			phone.step("location 47.0 -122.0");
			String s = until("widget 1 row 1 [HotspotNumber] 2   [tvHotspotName] Far");
			assertTrue(s, s.contains("widget 1 [button_Refresh] Refresh   [button_Location] Map\nwidget 1 row 0 [HotspotNumber] 1   [tvHotspotName] Near"));
			List<HotSpotLocation> list = WidgetUpdator.getHotspotsList();
			assertEquals(0, list.get(0).GetDistance(), 0.001);
			// 111.19 km is one degree of arc on a sphere of radius 6371 km (2π × 6371 / 360).
			assertEquals(111.19, list.get(1).GetDistance(), 0.01); // one degree north, in km
			// Map switches the widget back to the List button and removes the rows.
			s = phone.step("wtap ATTWidget2x4Provider button_Location");
			assertTrue(s, s.contains("[button_List] List") && !s.contains(" row "));
		} finally {
			gateway.stop(0);
		}
	}

	private static String item(String name, String lat) {
		return "   <item>\n    <hotspotName>" + name + "</hotspotName>\n    <hotspotLatitude>" + lat
				+ "</hotspotLatitude>\n    <hotspotLongitude>-122.0</hotspotLongitude>\n   </item>\n";
	}

	/** Status, the layout drawn for it (4x1), the view whose tap acts and the action it sends. */
	@Test
	public void eachActivationStatusHasItsLayoutAndAction() {
		Context app = RuntimeEnvironment.getApplication();
		// Each row holds a status, its 4x1 layout, the view to tap and the action that tap should
		// broadcast.
		Object[][] rules = {{0, R.layout.appwidget4x1_provider_inactive, R.id.play_button, ActivationStateReceiver.ACTION_ACTIVATION_STARTED},
				{1, R.layout.appwidget4x1_provider_inactive, R.id.play_button, ActivationStateReceiver.ACTION_ACTIVATION_STARTED},
				{2, R.layout.appwidget4x1_provider_activated, R.id.MainWidgetLayout, ActivationStateReceiver.ACTION_OPEN_HOME_PAGE},
				{4, R.layout.appwidget4x1_provider_no_sim, R.id.MainWidgetLayout, ActivationStateReceiver.ACTION_OPEN_HOME_PAGE},
				{6, R.layout.appwidget4x1_provider_activation_in_progress, R.id.play_button, ActivationStateReceiver.ACTION_ACTIVATION_CANCELED},
				{8, R.layout.appwidget4x1_provider_activation_in_progress, R.id.play_button, ActivationStateReceiver.ACTION_ACTIVATION_CANCELED},
				{7, R.layout.appwidget4x1_provider_activation_success, R.id.play_button, ActivationStateReceiver.ACTION_ACTIVATION_FINISHED}};
		for (Object[] r : rules) {
			RemoteViews v = WidgetUpdator.getViewByStatus((Integer) r[0], app, WidgetUpdator.WIDGET_4x1);
			assertEquals(r[0] + "", r[1], v.getLayoutId());
			// The RemoteViews are inflated so the tap can be performed. Idling the main looper
			// lets the broadcast be recorded before the last one is compared.
			v.apply(app, null).findViewById((Integer) r[2]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
			assertEquals(r[0] + "", r[3], sent.get(sent.size() - 1).getAction());
		}
		// The same status at 3x2 size gets that size's own layout.
		assertEquals(R.layout.appwidget3x2_provider_activation_success, WidgetUpdator.getViewByStatus(7, app, WidgetUpdator.WIDGET_3x2).getLayoutId());
	}
}
