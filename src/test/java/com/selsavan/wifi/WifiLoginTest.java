/*
 * Logs in through AttWispr against a WISPr portal served on loopback. pages maps each path to its
 * reply, and seen records each request as method and path, so the exact order of calls can be
 * asserted. The tests cover a login rejected on joining the hotspot, a proxy step followed by a
 * delayed poll and logoff, garbled replies that end in an abort, a plain page that needs no login,
 * and a missing SIM. One test instead checks that MainWifiService joins only the known SSID from a
 * scan and that RemoveAutoConnectProfil removes it.
 */
package com.selsavan.wifi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.selsavan.Phone;
import com.selsavan.devices.DevicesInfo;
import com.selsavan.wifi.Oem.AttWispr;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WifiLoginTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	// A portal on loopback: each path answers its page (a page that is a URL: a 302 there); requests are recorded.
	private final Map<String, String> pages = new ConcurrentHashMap<>();
	/**
	 * Shared with the server thread, so it is a concurrent list; form keeps the last non-empty
	 * request body.
	 */
	private final List<String> seen = new CopyOnWriteArrayList<>();
	private volatile String form = "";
	private HttpServer portal;
	private String base;

	@Before
	public void startPortal() throws Exception {
		portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		portal.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath(), page = pages.getOrDefault(path, "");
			seen.add(ex.getRequestMethod() + " " + path);
			Scanner in = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
			// Only a request with a body replaces form, so later GETs leave the login POST's form
			// in place.
			if (in.hasNext()) form = in.next();
			// A page that starts with "http" is served as a 302 to that URL with an empty body.
			// Any other page is served as 200.
			if (page.startsWith("http")) ex.getResponseHeaders().set("Location", page);
			byte[] out = page.getBytes(UTF_8);
			ex.sendResponseHeaders(page.startsWith("http") ? 302 : 200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		portal.start();
		base = "http://127.0.0.1:" + portal.getAddress().getPort();
		// By default the root page is a Redirect, message type 100, that gives the login and abort
		// URLs.
		pages.put("/", wispr("Redirect", 100, 0, "<LoginURL>" + base + "/login</LoginURL><AbortLoginURL>" + base + "/abort</AbortLoginURL>"));
		// A ready SIM and a line number are what login uses as the user name.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setLine1Number("+12065550100");
	}

	@After
	public void stopPortal() {
		portal.stop(0);
	}

	/**
	 * The WISPr XML sits inside an HTML comment, as a portal page would carry it.
	 */
	private static String wispr(String name, int type, int code, String more) {
		return "<html><!--<?xml version=\"1.0\"?><WISPAccessGatewayParam><" + name + "><MessageType>" + type + "</MessageType><ResponseCode>"
				+ code + "</ResponseCode>" + more + "</" + name + "></WISPAccessGatewayParam>--></html>";
	}

	private int login() {
		return new AttWispr(app, wm, tm).StartAuthentification("no", "no", base + "/");
	}

	@Test
	public void joiningTheHotspotLogsInWithTheLineNumberAndNotifiesARejection() throws Exception {
		// Message type 120 with code 100 rejects the login, which should raise the failed-login
		// notification.
		pages.put("/login", wispr("AuthenticationReply", 120, 100, ""));
		Phone phone = new Phone().quiet();
		phone.step("grant android.permission.READ_PHONE_STATE");
		phone.start();
		phone.step("pref WisprTestUrl " + base + "/");
		String screen = phone.step("network wifi selsavanwifi");
		// Waits at most 50 × 200 ms, 10 s, for a notification to show.
		for (int i = 0; i < 50 && !screen.contains("notification"); i++) screen = phone.step("wait 200");
		// The user name is the line number without +1. The password is the fixed value the test
		// expects.
		assertTrue(form, form.contains("UserName=2065550100&Password=76937fc0a125f28f8b41c172a6276a3b"));
		assertTrue(screen, screen.contains("notification Selsavan | Wi-Fi login failed"));
	}

	@Test
	public void compatibleScanResultIsJoinedAndSwitchingOffRemovesIt() throws Exception {
		DevicesInfo.init();
		// The device is marked as supported so the service sets up auto-connect.
		DevicesInfo.getDeviceFeatures().SetDeviceIsSupported(true);
		ScanResult cafe = new ScanResult(), ours = new ScanResult();
		cafe.SSID = "cafe";
		ours.SSID = "selsavanwifi";
		shadowOf(wm).setScanResults(Arrays.asList(cafe, ours));
		MainWifiService service = Robolectric.buildService(MainWifiService.class).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Joining the scan result happens on its own thread, so the test waits for it before
		// reading the networks.
		service.m_ConnectivityService.m_ConnectThread.join();
		List<WifiConfiguration> nets = wm.getConfiguredNetworks();
		assertEquals(1, nets.size());
		assertEquals("\"selsavanwifi\"", nets.get(0).SSID);
		assertEquals(nets.get(0).networkId, (int) shadowOf(wm).getLastEnabledNetwork().first);
		service.RemoveAutoConnectProfil();
		assertTrue(wm.getConfiguredNetworks().isEmpty());
	}

	@Test
	public void proxyThenPendingLoginPolledAfterItsDelayEndsInSuccessAndKeepsTheLogoff() {
		// Proxy (110) points to /next, which redirects to /login. Login answers 201 with a 1 s
		// delay and a results URL, and the poll reply (140, code 50) succeeds and gives a logoff
		// URL.
		pages.put("/", wispr("Proxy", 110, 200, "<NextURL>" + base + "/next</NextURL>"));
		pages.put("/next", wispr("Redirect", 100, 0, "<LoginURL>" + base + "/login</LoginURL>"));
		pages.put("/login", wispr("AuthenticationReply", 120, 201, "<Delay>1</Delay><LoginResultsURL>" + base + "/result</LoginResultsURL>"));
		pages.put("/result", wispr("AuthenticationPollReply", 140, 50, "<LogoffURL>" + base + "/logoff</LogoffURL>"));
		AttWispr wispr = new AttWispr(app, wm, tm);
		long start = System.currentTimeMillis();
		assertEquals(SmartClientWispr.ErrorSuccess, wispr.StartAuthentification("no", "no", base + "/"));
		// At least 1000 ms passed, so the Delay of 1 is in seconds.
		assertTrue(System.currentTimeMillis() - start >= 1000);
		wispr.Logoff();
		assertEquals(Arrays.asList("GET /", "GET /next", "POST /login", "GET /result", "GET /logoff"), seen);
	}

	@Test
	public void garbledRepliesAbortTheLogin() {
		// A login page with no WISPr XML gives ErrorWisprError. A pending login whose result page
		// is garbled gives ErrorInvalidWisprParsing. Both end with a GET of the abort URL.
		pages.put("/login", "<html>busy</html>");
		assertEquals(SmartClientWispr.ErrorWisprError, login());
		pages.put("/login", wispr("AuthenticationReply", 120, 201, "<LoginResultsURL>" + base + "/result</LoginResultsURL>"));
		pages.put("/result", "<html>busy</html>");
		assertEquals(SmartClientWispr.ErrorInvalidWisprParsing, login());
		assertEquals(Arrays.asList("GET /", "POST /login", "GET /abort", "GET /", "POST /login", "GET /result", "GET /abort"), seen);
	}

	@Test
	public void plainPageAfterARedirectNeedsNoLoginAndNoSimGivesNone() {
		String redirect = pages.get("/");
		// The root page now redirects to /open. A plain page there means no login is needed, and
		// the result is success.
		pages.put("/", base + "/open");
		pages.put("/open", "<html>open</html>");
		assertEquals(SmartClientWispr.ErrorSuccess, login());
		pages.put("/", redirect);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		// With no SIM only the root page is fetched before the error, which is why seen ends with
		// a single "GET /".
		assertEquals(SmartClientWispr.ErrorNoSimCard, login());
		assertEquals(Arrays.asList("GET /", "GET /open", "GET /"), seen);
	}
}
