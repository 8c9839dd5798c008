/*
 * Runs ReportingManager against a gateway served from loopback. Each request body is queued in
 * received, and each reply carries the responseCode held in answer. The test checks how global
 * counters add up or get replaced and that the line number is sent as CTN. It also checks that a
 * reply of "1" leaves the counters in place, while "0" clears them so the next report carries only
 * new logs.
 */
package com.selsavan.reporting;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;

import com.selsavan.Phone;
import com.selsavan.utils.PreferencesUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReportingTest {

	private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	/**
	 * Read by the server thread on every request, hence volatile. Switching it to "0" changes how
	 * the manager treats the next reply.
	 */
	private volatile String answer = "1";

	/**
	 * Expected XML fragment for one counter of a given type, name and value.
	 */
	private static String log(String type, String name, int value) {
		return "<gat:log><gat:type>" + type + "</gat:type><gat:name>" + name + "</gat:name><gat:value>" + value + "</gat:value></gat:log>";
	}

	@Test
	public void forceReportingSendsTheCountersAndClearsWhatTheGatewayTook() throws Exception {
		// Dropping the cached database helper makes the manager open the database again for this
		// test's application.
		ReflectionHelpers.setField(ReportingManager.INSTANCE, "m_DbHelper", null); // as in a new process
		HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		gateway.createContext("/", ex -> {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0; ) body.write(b);
			byte[] out = ("<Envelope><Body><sendReportingResponse><responseCode>" + answer
					+ "</responseCode></sendReportingResponse></Body></Envelope>").getBytes(UTF_8);
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
			// The body is queued after the reply is closed; each poll waits up to 20 s for it.
			received.add(body.toString("UTF-8"));
		});
		gateway.start();
		try {
			Phone phone = new Phone().quiet();
			// The SIM is made ready before start so the app picks up the number; +12065550100 is
			// sent as CTN 2065550100.
			phone.step("sim ready operator=310410 iccid=89014103211118510720 number=+12065550100");
			phone.start();
			phone.step("wait 500");
			while (phone.openDialog() != null) phone.step("dialog positive");
			PreferencesUtils.setGenericPref(phone.app, "MAGUrl", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/");
			ReportingManager reporting = ReportingManager.getInstance(phone.app);
			// With true the values add up, 2 + 3 = 5. With false the last one replaces the earlier
			// one, so "level" is 4.
			reporting.AddGlobalLog("taps", 2, true);
			reporting.AddGlobalLog("taps", 3, true);
			reporting.AddGlobalLog("level", 7, false);
			reporting.AddGlobalLog("level", 4, false);
			phone.step("key VOLUME_UP down");
			phone.step("menu navigation_settings");
			phone.step("tap TextViewForceReporting");
			String sent = received.poll(20, SECONDS);
			assertTrue(sent, sent.contains("<gat:CTN>2065550100</gat:CTN>") && sent.contains(log("global", "taps", 5))
					&& sent.contains(log("global", "level", 4)));

			// The "1" reply kept the counters, so one more tap makes 5 + 1 = 6 and level stays 4.
			answer = "0";
			reporting.AddGlobalLog("taps", 1, true);
			reporting.ForceSync();
			sent = received.poll(20, SECONDS);
			assertTrue(sent, sent.contains(log("global", "taps", 6)) && sent.contains(log("global", "level", 4)));

			reporting.AddErrorLog("WISPR_FAILED");
			// The "0" reply cleared the counters, so the report that Start sends holds only the
			// error, counted once, and no taps.
			reporting.Start();
			sent = received.poll(20, SECONDS);
			reporting.Stop();
			assertTrue(sent, sent.contains(log("error", "WISPR_FAILED", 1)) && !sent.contains("taps"));
		} finally {
			gateway.stop(0);
		}
	}
}
