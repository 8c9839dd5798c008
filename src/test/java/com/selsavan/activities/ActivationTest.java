/*
 * Robolectric tests that drive the app through a scripted Phone, whose step calls each return the
 * screen text that the asserts search. Every test first builds the same SIM, mobile network and
 * activation APN through wizard(), either directly or through done(), and then follows one
 * activation path. A loopback HttpServer from gateway() answers every request with an XML
 * envelope. Its simStatus and statusReturnCode come from the sim field, and its port goes into the
 * MAGUrl or SBPUrl preference. After each test the static MagThread is aborted and joined, so it
 * cannot run into the next test's app.
 */
package com.selsavan.activities;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.selsavan.Phone;
import com.selsavan.utils.APNServiceHelper;
import com.selsavan.utils.PreferencesUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActivationTest {

	/**
	 * Set by wizard(), which every test calls before using it.
	 */
	private Phone phone;
	/**
	 * Holds the gateway's answer as "simStatus,statusReturnCode". For example,
	 * "E,NSM_ACTIVATION_FAILED" splits into E and NSM_ACTIVATION_FAILED. It is volatile because
	 * the server's handler thread reads it while the test thread changes it between steps.
	 */
	private volatile String sim = "U,0";

	/** The app started on the activation APN, its start dialogs closed: the wizard shows. */
	private String wizard() throws Exception {
		phone = new Phone().quiet();
		// The iccid and imei given here are the values the prepaid test later expects in the web
		// URL and on the info pages.
		phone.step("sim ready operator=310410 iccid=89014100000000000011 imsi=310410123456789 number=+12065550100 imei=353918050123456");
		phone.step("network mobile");
		phone.step("apn lwaactivate");
		phone.step("grant android.permission.READ_PHONE_STATE android.permission.READ_SMS android.permission.ACCESS_COARSE_LOCATION");
		phone.start();
		phone.step("wait 500");
		while (phone.openDialog() != null) phone.step("dialog positive");
		// The screen text after the last wait is returned; done() checks it for the monthly plan
		// button.
		return phone.step("wait 4500");
	}

	/** The monthly plan taken on Wi-Fi, its pages passed, then Done against a gateway that answers sim. */
	private String done(HttpServer gateway) throws Exception {
		assertTrue(wizard().contains("[button_monthly_plan_activation] Activate"));
		// Points the app at the loopback gateway's bound port before Done is tapped, so the Done
		// check reaches it.
		PreferencesUtils.setGenericPref(phone.app, "MAGUrl", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/");
		phone.step("network wifi Cafe");
		phone.step("tap button_monthly_plan_activation");
		phone.step("page https://sessions.carrier.example/easyactivate/confirmation.html");
		phone.step("tap Button_Activation_Done");
		return phone.step("wait 1000");
	}

	private HttpServer gateway() throws Exception {
		// Port 0 lets the system pick a free port, which callers read back through
		// getAddress().getPort(). A backlog of 0 takes the system default.
		HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		gateway.createContext("/", ex -> {
			// Read on every request, so a change to sim between steps changes the next answer. A
			// value without a comma makes s[1] throw in the handler.
			String[] s = sim.split(",");
			byte[] out = ("<Envelope><Body><getNsmInfoResponse><responseCode>0</responseCode><simStatus>" + s[0]
					+ "</simStatus><statusReturnCode>" + s[1] + "</statusReturnCode></getNsmInfoResponse></Body></Envelope>").getBytes(UTF_8);
			// The length sent is the UTF-8 byte count, not the character count.
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		gateway.start();
		return gateway;
	}

	/** A MagThread still looping after its test ends in the next test's app, holding the flow's lock. */
	@After
	public void endTheMagThread() throws Exception {
		// Taken before the abort, so the join waits on the thread that was running when the test
		// ended. It is null when no thread was started.
		Thread magThread = ReflectionHelpers.getStaticField(ActivityWebview.class, "s_magThread");
		ActivityWebview.AbortMagThread();
		// The wait is bounded at ten seconds, so a thread that never ends cannot hang the suite.
		if (magThread != null) magThread.join(10000);
	}

	@Test
	public void prepaidPlanOnWifiOpensTheWebFlowThatFillsTheSimPages() throws Exception {
		wizard();
		phone.step("network wifi Cafe");
		String s = phone.step("tap button_gophone_prepaid_plan_activation");
		// The URL carries the iccid and imei that wizard() set on the SIM.
		assertTrue(s, s.contains("web https://sessions.carrier.example/sbd/unauth/InitiateSBD.action?ICCID=89014100000000000011&IMEI=353918050123456"));
		assertTrue(phone.step("page https://x/goPhoneLanding.do").contains("[TextView_Activation_Infos] Your SIM card number: 89014100000000000011"));
		assertTrue(phone.step("page https://x/checkActivation.do").contains("[TextView_Activation_Infos] Your IMEI number: 353918050123456"));
		assertTrue(phone.step("page https://x/payGoAction.do").contains("[Button_Activation_Done] Done"));
	}

	@Test
	public void doneEndsActivatedWhenTheGatewaySaysSo() throws Exception {
		HttpServer gateway = gateway();
		try {
			done(gateway);
			// The APN moves to broadband only after Done, and the two waits that follow give the
			// flow time to reach the home screen.
			phone.step("apn broadband");
			phone.step("wait 3000");
			String s = phone.step("wait 10000");
			assertTrue(s, s.startsWith("activity ActivityHome") && s.contains("notification App activated"));
			assertEquals(6, APNServiceHelper.GetAPNService(phone.app).getStateMachineStatus());
		} finally {
			gateway.stop(0);
		}
	}

	@Test
	public void leavingDuringTheRadioRestartSettles() throws Exception {
		HttpServer gateway = gateway();
		try {
			done(gateway);
			// A flow that restarts itself without end fails here, instead of never ending
			List<Integer> states = new ArrayList<>();
			// Records each state extra, with -1 when it is missing. A 51st broadcast throws, which
			// ends the test instead of letting it loop.
			phone.app.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent i) {
					states.add(i.getIntExtra("state", -1));
					if (states.size() > 50) throw new IllegalStateException("the activation flow restarts without end");
				}
			}, new IntentFilter("com.selsavan.apncheckerstate.refreshdetail"));
			// Relaunching while the radio restarts is the leaving this test covers; the APN change
			// comes after it.
			phone.step("launch");
			phone.step("apn broadband");
			String s = phone.step("wait 13000");
			assertTrue(s, s.startsWith("activity ActivityHome") && s.contains("[textview_data_plan_used]"));
			assertEquals(ActivityWebview.ActivationProgressState.NONE, ActivityWebview.getActivationProgress());
			assertFalse(states.toString(), states.contains(5)); // never back to the activation start
		} finally {
			gateway.stop(0);
		}
	}

	@Test
	public void cancelThenDoneOnTheActivationApnOverMobileData() throws Exception {
		HttpServer gateway = gateway();
		try {
			wizard();
			PreferencesUtils.setGenericPref(phone.app, "MAGUrl", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/");
			phone.step("widget ATTWidgetProvider");
			phone.step("wtap ATTWidgetProvider play_button");
			phone.step("page https://sessions.carrier.example/easyactivate/eap.html");
			String s = phone.step("tap Button_Cancel_Activation");
			// After Cancel, both the wizard button and the widget's play button offer Activate
			// again.
			assertTrue(s, s.contains("[button_monthly_plan_activation]") && s.contains("[play_button] Activate"));
			phone.step("wtap ATTWidgetProvider play_button");
			phone.step("page https://sessions.carrier.example/easyactivate/confirmation.html");
			phone.step("tap Button_Activation_Done");
			phone.step("wait 3000");
			phone.step("apn broadband");
			s = phone.step("wait 12000");
			// The widget must no longer offer Cancel once activation has settled.
			assertTrue(s, s.startsWith("activity ActivityHome") && s.contains("[textview_data_plan_used]") && !s.contains("[play_button] Cancel"));
		} finally {
			gateway.stop(0);
		}
	}

	@Test
	public void planOnTheActivationApnChecksTheBuyUrlFirst() throws Exception {
		HttpServer gateway = gateway();
		try {
			wizard();
			// %1$s is a Formatter slot in the buy URL. Without a switch to Wi-Fi, the plan tap
			// stays on the activation APN and goes to this URL.
			PreferencesUtils.setGenericPref(phone.app, "SBPUrl", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/?ICCID=%1$s");
			phone.step("tap button_monthly_plan_activation");
			assertTrue(phone.step("wait 1000").contains("web http://127.0.0.1:"));
		} finally {
			gateway.stop(0);
		}
	}

	@Test
	public void doneShowsTheSimInProgressOrItsError() throws Exception {
		HttpServer gateway = gateway();
		try {
			// The gateway first answers in progress. It is changed to an error before the second
			// Done tap, and the app shows the code from statusReturnCode.
			sim = "A,0";
			assertTrue(done(gateway).contains("Activation in progress"));
			phone.step("dialog positive");
			sim = "E,NSM_ACTIVATION_FAILED";
			phone.step("tap Button_Activation_Done");
			assertTrue(phone.step("wait 1000").contains("Activation failed: NSM_ACTIVATION_FAILED"));
			phone.step("dialog positive");
			String s = phone.step("wait 1000");
			assertTrue(s, s.startsWith("activity ActivityHome") && s.contains("[button_monthly_plan_activation]"));
		} finally {
			gateway.stop(0);
		}
	}

	@Test
	public void wifiSelectorListsAsksThePasswordAndConnectsThenTheWebFlowCancels() throws Exception {
		wizard();
		phone.step("tap button_monthly_plan_activation");
		// Two networks with their capabilities; Hall, secured with WEP, is listed at index 1.
		phone.step("scan Cafe:[WPA2-PSK-CCMP] Hall:[WEP]");
		assertTrue(phone.step("wait 5500").contains("[TextView_WiFi_SSID] Hall"));
		assertTrue(phone.step("tap ListView_Wifi_List 1").contains("[textviewTitle] Hall"));
		// A ten-digit key, which is stored unquoted as wepKeys[0], as the assert below checks.
		phone.step("type editTextPassword 0123456789");
		phone.step("dialog positive");
		List<WifiConfiguration> saved = ((WifiManager) phone.app.getSystemService(android.content.Context.WIFI_SERVICE)).getConfiguredNetworks();
		assertEquals("0123456789", saved.get(0).wepKeys[0]);
		phone.step("network wifi Hall");
		assertTrue(phone.step("wait 11000").contains("activity ActivityWebview"));
		phone.step("tap Button_Cancel_Activation");
		// Cancelling the web flow returns the state machine to status 0.
		assertEquals(0, APNServiceHelper.GetAPNService(phone.app).getStateMachineStatus());
	}

	/** An open network that two access points broadcast is added once; a saved network that does not connect stays saved. */
	@Test
	public void wifiSelectorAddsAnOpenNetworkOnceAndKeepsASavedOne() throws Exception {
		wizard();
		WifiManager wm = (WifiManager) phone.app.getSystemService(android.content.Context.WIFI_SERVICE);
		WifiConfiguration cafe = new WifiConfiguration();
		// WifiConfiguration expects the SSID and the pre-shared key wrapped in double quotes.
		cafe.SSID = "\"Cafe\"";
		cafe.preSharedKey = "\"0123456789\"";
		wm.addNetwork(cafe);
		phone.step("tap button_monthly_plan_activation");
		// Hall is broadcast by two access points with no capabilities, which makes it open. The
		// list holds it once, so index 1 is Hall.
		phone.step("scan Cafe:[WPA2-PSK-CCMP] Hall Hall");
		phone.step("wait 5500");
		phone.step("tap ListView_Wifi_List 1");
		// The saved Cafe plus Hall added once gives 2; a duplicate entry for Hall would make 3.
		assertEquals(2, wm.getConfiguredNetworks().size());
		// Gives the connection attempt time to run out before Cafe is tapped.
		phone.step("wait 14000");
		phone.step("tap ListView_Wifi_List 0");
		phone.step("wait 14000");
		// Cafe never connects, yet it stays saved as the first configured network.
		assertEquals("\"Cafe\"", wm.getConfiguredNetworks().get(0).SSID);
		phone.step("tap button_cancel_wifi_selector");
	}

	@Test
	public void goPhonePinPadLogsInOrShowsTheLoginError() throws Exception {
		wizard();
		// Sends state 7 on the action that the restart test listens for, before the PIN is typed.
		phone.step("broadcast com.selsavan.apncheckerstate.refreshdetail state=7");
		login("9999", "logon");
		// Injects the portal's error text as if the page script had reported it; the app shows its
		// own Invalid PIN message.
		phone.step("js NativeApp.processHTML Invalid password. Please try again.");
		assertTrue(phone.step("wait 1100").contains("[tv_go_phone_invalid_password_message] Invalid PIN. Please try again."));
		// the logon page's load timeout went with the error
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
		// After 90 idle seconds the message is still there, so no timeout cleared it.
		assertTrue(phone.step("wait 100").contains("[tv_go_phone_invalid_password_message] Invalid PIN. Please try again."));
		login("1234", "home");
		// A logoff between the two logins checks that a second login still goes through.
		phone.step("page https://portal.example/websc/logoff.html");
		login("1234", "home");
		phone.step("wait 1100");
		phone.step("dialog positive");
		// The PIN from the last login is stored, and auto-login is turned on.
		assertEquals("1234", PreferencesUtils.getLoginPassword(phone.app));
		assertTrue(PreferencesUtils.IsGoPhoneAutoLogin(phone.app));
	}

	/** The PIN typed on the pad; the portal's login page, then the given page. */
	private void login(String pin, String page) throws Exception {
		// Each digit taps its own pad button, so "1234" taps Button_1 through Button_4.
		for (char c : pin.toCharArray()) phone.step("tap Button_" + c);
		phone.step("page https://portal.example/websc/login.html");
		phone.step("page https://portal.example/websc/" + page + ".html");
	}
}
