/*
 * Robolectric tests of the app's first launch, driven through a scripted Phone whose step commands
 * set the SIM, network, permissions and keys and return text that the tests search. Each test
 * calls start first, which clears static state that outlives a test's app and builds a fresh
 * Phone. accept relies on start having left the EULA open. The tests check where a launch ends:
 * the EULA, the usage meter, the no-SIM or unsupported-SIM screen, the permission prompts, each
 * bottom navigation target, the hidden settings items and the feedback and rating prompts.
 */
package com.selsavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsavan.Phone;
import com.selsavan.apnservice.ActionListener;
import com.selsavan.utils.PreferencesUtils;
import com.selsavan.utils.UsageMeterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeStartTest {

	/**
	 * Both permissions are joined by a space and appended to every grant or deny step, so they are
	 * always decided together.
	 */
	private static final String PHONE = "android.permission.READ_PHONE_STATE android.permission.READ_SMS";
	private Phone phone;

	/** The launcher opens the app on a SIM (operator or "absent") with the permissions granted or denied. */
	private String start(String sim, String permissions) throws Exception {
		UsageMeterUtils.Init(); // as in a new process
		// Clears ActionListener's static activation listener, so a listener registered by an
		// earlier test, or by an earlier start call in the same test, is not reused.
		ReflectionHelpers.setStaticField(ActionListener.class, "activationListener", null);
		// The helper's requesting-permissions flag is a singleton field and survives between
		// tests, like the other static state reset here.
		ActivityUIHelper.INSTANCE.setRequestingPermissions(false);
		phone = new Phone().quiet();
		// An absent SIM gets only the word absent. A ready SIM reuses the operator code as the
		// start of its IMSI, e.g. 310410 gives imsi=310410123456789.
		phone.step("sim " + (sim.equals("absent") ? sim : "ready operator=" + sim
				+ " iccid=89014103211118510720 imsi=" + sim + "123456789 number=+12065550100"));
		phone.step("network mobile");
		phone.step(permissions + " " + PHONE);
		phone.start();
		return phone.step("wait 300");
	}

	/** Accepts the EULA and closes the dialogs that follow. */
	private String accept() throws Exception {
		// The first press is unconditional because start leaves the EULA open; the loop then
		// confirms what follows and returns the text after the last press.
		String s = phone.step("dialog positive");
		while (phone.openDialog() != null) s = phone.step("dialog positive");
		return s;
	}

	@Test
	public void startShowsTheEulaThenTheUsageMeter() throws Exception {
		String s = start("310410", "grant");
		assertTrue(s, s.contains("End User License Agreement"));
		s = accept();
		assertTrue(s, s.contains("[textviewDataPlanName] Mobile Data Plan") && s.contains("You're on track"));
	}

	@Test
	public void noSimAndCricketSimsGetTheirOwnScreens() throws Exception {
		// This test calls start twice; the resets inside start keep the second launch from seeing
		// the first one's state.
		assertTrue(start("absent", "grant").contains("[textView_error_title] No SIM card"));
		String s = start("310150", "grant");
		assertTrue(s, s.contains("[tv_cricket_title]") && !s.contains("textviewDataPlanName"));
	}

	@Test
	public void acceptedEulaIsNotShownAgain() throws Exception {
		String s = start("310410", "grant");
		assertTrue(s, s.contains("web file:///android_asset/Eula.html") && s.contains("[button1] Accept"));
		accept();
		phone.step("back");
		// The acceptance is stored, so a relaunch after back skips the EULA.
		assertFalse(phone.step("launch").contains("End User License Agreement"));
	}

	@Test
	public void permissionsDialogRequestsThemAndGrantShowsTheMeter() throws Exception {
		start("310410", "deny");
		// The first positive press brings the explanation dialog, the second makes the system
		// request, and the grant step then answers it.
		String s = phone.step("dialog positive");
		assertTrue(s, s.contains("Permissions needed"));
		phone.step("dialog positive");
		s = phone.step("grant " + PHONE);
		assertTrue(s, s.contains("[textviewDataPlanName] Mobile Data Plan"));
	}

	@Test
	public void deniedPermissionsShowTheAppAsNotActivated() throws Exception {
		start("310410", "deny");
		phone.step("dialog positive");
		phone.step("dialog positive");
		String s = phone.step("deny " + PHONE);
		assertTrue(s, s.contains("The app is not activated") && !s.contains("You're on track"));
		// After the denial the first-time-request preference reads false.
		assertFalse(PreferencesUtils.getFirstTimeRequestPermission(phone.app));
	}

	@Test
	public void bottomNavigationOpensEachScreenAndHomeAgain() throws Exception {
		start("310410", "grant");
		accept();
		String[] items = {"usage_apps", "mobile_hotspot", "notifications", "settings", "home"};
		String[] screens = {"ActivityUsageByApp", "ActivityMobileHotspot", "ActivityNotifications", "ActivitySettings", "ActivityHome"};
		// items and screens are parallel arrays: the i-th menu item must open the i-th activity.
		// Home comes last so that back then leaves the app and activity() returns null.
		for (int i = 0; i < items.length; i++) {
			phone.step("menu navigation_" + items[i]);
			assertEquals(screens[i], phone.activity().getClass().getSimpleName());
		}
		phone.step("back");
		assertEquals(null, phone.activity());
	}

	@Test
	public void heldVolumeKeysOpenSettingsWithTheHiddenItems() throws Exception {
		start("310410", "grant");
		accept();
		assertFalse(phone.step("menu navigation_settings").contains("Force reporting"));
		phone.step("key BACK");
		// Both volume keys are held down with no up event. The earlier visit to settings shows the
		// hidden items are absent without them.
		phone.step("key VOLUME_UP down");
		phone.step("key VOLUME_DOWN down");
		String s = phone.step("menu navigation_settings");
		assertTrue(s, s.contains("Force reporting") && s.contains("Change URLs"));
	}

	@Test
	public void feedbackOpensOnceAndRatingPromptOnceItsTimeHasPassed() throws Exception {
		start("310410", "grant");
		// show_feedback of 2 and a next rating time of 1 ms, long past, make the second launch
		// open feedback and a later launch the rating prompt; showing the prompt resets that time
		// to 0.
		PreferencesUtils.setGenericPref(phone.app, "show_feedback", "2");
		PreferencesUtils.setNextOpenRatingTime(phone.app, 1L);
		accept();
		phone.step("back");
		phone.step("launch");
		assertEquals("ActivityFeedBack", phone.activity().getClass().getSimpleName());
		phone.step("back");
		assertEquals("ActivityHome", phone.activity().getClass().getSimpleName());
		phone.step("key BACK");
		assertTrue(phone.step("launch").contains("Rate"));
		assertEquals(0L, PreferencesUtils.getNextOpenRatingTime(phone.app));
	}
}
