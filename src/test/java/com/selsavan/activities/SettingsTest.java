/*
 * Tests the settings screen through the Phone harness under Robolectric. Each test first clears
 * process-wide statics. It then boots the app on a ready SIM with mobile data and read
 * permissions, and accepts every start dialog. After that it sends text steps such as tap, type,
 * menu, dialog and wait, and searches the screen dump each step returns for view ids and texts.
 * Holding a volume key before the settings menu opens reveals extra client rows. The tests check
 * the rendered text and also the state the screen leaves behind: PreferencesUtils values, started
 * intents, the web view's loaded URL and the saved log file.
 */
package com.selsavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.selsavan.Phone;
import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine;
import com.selsavan.app.Application;
import com.selsavan.control.CustomWebView;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.reporting.ReportingManager;
import com.selsavan.utils.ActivationUtils;
import com.selsavan.utils.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

	private Phone phone;

	/** The app on a ready SIM, its start dialogs closed. */
	private void start() throws Exception {
		com.selsavan.app.Log.SetLogEnabled(false); // as in a new process
		// The static web view instance is cleared so that the settings screen builds a new one for
		// this test's application.
		ReflectionHelpers.setStaticField(CustomWebView.class, "s_Instance", null);
		phone = new Phone().quiet();
		phone.step("sim ready operator=310410 iccid=89014103211118510720 imsi=310410123456789 number=+12065550100 imei=353918050123456");
		phone.step("network mobile");
		phone.step("grant android.permission.READ_PHONE_STATE android.permission.READ_SMS");
		phone.start();
		// The wait lets start-up work post its dialogs; the loop below then presses the positive
		// button until no dialog is left open.
		phone.step("wait 500");
		while (phone.openDialog() != null) phone.step("dialog positive");
	}

	/** Settings opened with the volume key held (or none). */
	private String open(String key) throws Exception {
		start();
		// With no key held, neither TextViewChangeUrls nor TextViewForceReporting is listed.
		// VOLUME_DOWN adds the client rows. The proxy-log test also holds VOLUME_UP before force
		// reporting appears.
		if (key != null) phone.step("key " + key + " down");
		return phone.step("menu navigation_settings");
	}

	@Test
	public void showsTheLineAndOpensTheLinks() throws Exception {
		String s = open(null);
		// The SIM step's number +12065550100 is shown formatted as (206) 555-0100.
		assertTrue(s, s.contains("[TextViewWirelessNumber] Wireless number: (206) 555-0100"));
		assertFalse(s, s.contains("TextViewChangeUrls") || s.contains("TextViewForceReporting"));
		// The privacy button starts an activity whose data string is the policy URL. The shadow
		// application's queue of started activities exposes it.
		phone.view("ButtonPrivacyPolicy").performClick();
		assertEquals("https://www.carrier.example/privacypolicy", shadowOf(phone.app).getNextStartedActivity().getDataString());
	}

	@Test
	public void notificationSwitchesAreSaved() throws Exception {
		open(null);
		phone.step("tap switch_bill_ready");
		// Both switches start on: a single tap each leaves them off, and the two preference
		// getters then return false.
		assertTrue(phone.step("tap switch_Mobile_Hotspot").contains("[switch_Mobile_Hotspot]  [off]"));
		assertFalse(PreferencesUtils.getBillNotificationEvent(phone.app));
		assertFalse(PreferencesUtils.getMhsNotificationEvent(phone.app));
	}

	@Test
	public void feedbackPageIsFilledInAndRetriesOrGoesHome() throws Exception {
		open(null);
		String s = phone.step("tap ButtonSendFeedback");
		// Every placeholder in the survey URL must be filled, so no "{" is left. The ctn parameter
		// is the line number without its country code, 2065550100.
		assertTrue(s, s.contains("web https://feedback.carrier.example/survey?version=") && s.contains("&hdversion=")
				&& s.contains("&ctn=2065550100&android=") && !s.contains("{"));
		WebView web = (WebView) ((ViewGroup) phone.view("LinearLayoutWebView")).getChildAt(0);
		// os.version is blanked for the retry so that the rebuilt URL drops hdversion. The finally
		// block restores it for later tests running in the same JVM.
		String hd = System.getProperty("os.version");
		System.setProperty("os.version", "");
		try {
			// A load error on the page's WebViewClient raises a dialog. Its positive button
			// reloads the survey, which the shadow reports as the last loaded URL.
			shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "x");
			phone.step("dialog positive");
			s = shadowOf(web).getLastLoadedUrl();
		} finally {
			System.setProperty("os.version", hd);
		}
		assertTrue(s, s.contains("survey?version=") && !s.contains("hdversion") && s.contains("&model="));
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "x");
		// A second error answered with the negative button leaves the web page for ActivityHome.
		assertTrue(phone.step("dialog negative").startsWith("activity ActivityHome"));
	}

	@Test
	public void feedbackPageLoadsInALaterRunOfTheApp() throws Exception {
		open(null);
		// A feedback URL already stored in preferences must not stop the button from loading the
		// survey page.
		phone.step("pref FeedbackUrl https://feedback.carrier.example/survey?version=5.2.004"); // from an earlier run
		String s = phone.step("tap ButtonSendFeedback");
		assertTrue(s, s.contains("web https://feedback.carrier.example/survey?version="));
	}

	@Test
	@Config(qualifiers = "sw600dp-w1024dp-h768dp-land-mdpi")
	public void goPhoneOptionsSwitchAutoLoginAndResetThePin() throws Exception {
		start();
		// the APN checker finds a GoPhone SIM (status 7); its service outlives the test (a static)
		ApnCheckerStateMachine apn = ReflectionHelpers.getField(((Application) phone.app).getActivationListenerService(), "machine");
		// The status is read before the change so that the finally block can send it back. Later
		// tests then find the machine as it was.
		int status = apn.getCurrentStatus();
		apn.UIUpdateActivationInProcessWithNoConnection();
		try {
			// With a stored password, settings show auto login as off. One tap on that row turns
			// the auto-login preference on.
			PreferencesUtils.setLoginPassword(phone.app, "1234");
			assertTrue(phone.step("menu action_settings").contains("[TextViewGoPhoneAutoLoginIsOnorOff] Auto login is off"));
			phone.step("tap TextViewGoPhoneAutoLoginIsOnorOff");
			assertTrue(PreferencesUtils.IsGoPhoneAutoLogin(phone.app));
			// After the wait, settings are opened again. The reset row then opens a dialog titled
			// Reset PIN.
			phone.step("wait 2500");
			phone.step("menu action_settings");
			assertTrue(phone.step("tap TextViewGoPhoneResetPassword").contains("[textviewTitle] Reset PIN"));
		} finally {
			apn.UIUpdateSendEventStatusToTarget(status);
		}
	}

	@Test
	public void volumeDownUnlocksTheClientOptions() throws Exception {
		String s = open("VOLUME_DOWN");
		assertTrue(s, s.contains("[TextViewEnableDisableLog] Enable log") && s.contains("[TextViewShowHideTGuardSms] Show TGuard SMS"));
		assertFalse(s, s.contains("TextViewForceReporting"));
		// Tapping the proxy-log row flips its label to the disable text.
		assertTrue(phone.step("tap TextViewEnableDisableProxyLog").contains("Disable proxy log"));
		phone.step("tap TextViewChangeUrls");
		phone.step("type editTextMagUrl http://127.0.0.1:9/usagegateway");
		phone.step("dialog positive");
		// The URL typed in the change dialog is saved as the MAG URL once the positive button is
		// pressed.
		assertEquals("http://127.0.0.1:9/usagegateway", PreferencesUtils.getMAGUrl(phone.app, ""));
	}

	@Test
	public void changeUrlsSavesNothingUntilBothAreGivenAndDefaultsToTheAppsOwn() throws Exception {
		open("VOLUME_DOWN");
		// The activation URL is built before any change. The last assertion then shows that saving
		// the default URLs yields the same URL.
		String activation = ActivationUtils.buildActivationURL(phone.app);
		phone.step("tap TextViewChangeUrls");
		phone.step("type editTextSbpUrl http://127.0.0.1:9/sbd");
		phone.step("type editTextMagUrl ");
		// With the MAG field blank, the positive button keeps the Change URLs dialog open and
		// saves no SBP URL.
		assertTrue(phone.step("dialog positive").contains("[alertTitle] Change URLs"));
		assertEquals("", PreferencesUtils.getGenericPref(phone.app, "SBPUrl"));
		// The neutral button fills both fields with the app's own values, so the next positive
		// press saves a non-empty SBPUrl.
		phone.step("dialog neutral");
		phone.step("dialog positive");
		assertFalse(PreferencesUtils.getGenericPref(phone.app, "SBPUrl").isEmpty());
		assertEquals(activation, ActivationUtils.buildActivationURL(phone.app));
	}

	@Test
	public void logIsEnabledCapturedAndSavedWithItsHeader() throws Exception {
		open("VOLUME_DOWN");
		phone.step("tap TextViewEnableDisableLog");
		// Choosing radioEvents and confirming enables the log. After the wait, a dialog shows the
		// file path, and the negative button closes it.
		phone.step("tap radioEvents");
		phone.step("dialog positive");
		String s = phone.step("wait 500");
		assertTrue(s, s.contains("[TextViewSaveLog] Save log") && s.contains("[textViewLogFile] Log saved in "));
		phone.step("dialog negative");
		Logger.i("SettingsTest", "a line of the log");
		phone.step("tap TextViewSaveLog");
		assertTrue(phone.step("wait 500").contains("[textViewLogFile] Log saved in "));
		// The saved file is located through the Logger singleton. It must hold a header with the
		// package name and the line logged above under its tag.
		String log = new String(Files.readAllBytes(Logger.INSTANCE.GetFullPathfilename().toPath()));
		assertTrue(log, log.contains("Package Name          : com.selsavan") && log.contains("SettingsTest: a line of the log"));
	}

	@Test
	public void proxyLogWritesTheGatewayRequestToTheSavedLog() throws Exception {
		// The database helper is cleared so that reporting opens this test's database rather than
		// one from an earlier test.
		ReflectionHelpers.setField(ReportingManager.INSTANCE, "m_DbHelper", null); // as in a new process
		start();
		// One global entry named taps gives the forced report something to send. With the proxy
		// log on, the request body holding that name is written to the saved log.
		ReportingManager.getInstance(phone.app).AddGlobalLog("taps", 1, true);
		phone.step("pref MAGUrl http://127.0.0.1:9/usagegateway"); // nothing answers there
		phone.step("key VOLUME_DOWN down");
		phone.step("key VOLUME_UP down");
		phone.step("menu navigation_settings");
		phone.step("tap TextViewEnableDisableProxyLog");
		phone.step("tap TextViewEnableDisableLog");
		phone.step("tap radioEvents");
		phone.step("dialog positive");
		phone.step("wait 500");
		phone.step("dialog negative");
		phone.step("tap TextViewForceReporting");
		phone.step("wait 1000");
		phone.step("tap TextViewSaveLog");
		phone.step("wait 500");
		String log = new String(Files.readAllBytes(Logger.INSTANCE.GetFullPathfilename().toPath()));
		assertTrue(log, log.contains("<gat:name>taps</gat:name>"));
	}
}
