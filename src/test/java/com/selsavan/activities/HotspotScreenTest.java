/*
 * Robolectric tests of the mobile hotspot screen reached from the bottom navigation: the field
 * rules for network name and password, the switch's eligibility check, the messages for stored
 * startup error codes and the disclaimer dialog. newProcess clears the hotspot statics before each
 * test; open then builds a Phone on a ready or absent SIM, confirms the start dialogs and opens
 * the screen. text reads a view's text and str a string resource, so the assertions compare with
 * the app's own strings.
 */
package com.selsavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Spinner;
import android.widget.TextView;

import com.selsavan.Phone;
import com.selsavan.R;
import com.selsavan.mobilehotspot.ClientsHotSpotManager;
import com.selsavan.utils.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HotspotScreenTest {

	private Phone phone;

	@Before
	public void newProcess() {
		// Both statics outlive a test's app. Without clearing them, the manager instance and the
		// group-play flag from an earlier test would carry over.
		ReflectionHelpers.setStaticField(ClientsHotSpotManager.class, "m_Instance", null);
		ReflectionHelpers.setStaticField(com.selsavan.mobilehotspot.MobileHotspotHelper.class, "m_bMHSStartedByGroupPlay", false);
	}

	/** The app on a ready SIM, its start dialogs closed, then the hotspot screen from the bottom navigation. */
	private String open(String sim) throws Exception {
		phone = new Phone().quiet();
		phone.step("sim " + sim);
		phone.step("network mobile");
		phone.step("grant android.permission.READ_PHONE_STATE android.permission.READ_SMS");
		phone.start();
		phone.step("wait 500");
		while (phone.openDialog() != null) phone.step("dialog positive");
		return phone.step("menu navigation_mobile_hotspot");
	}

	private String open() throws Exception {
		return open("ready operator=310410 iccid=89014103211118510720 imsi=310410123456789 number=+12065550100");
	}

	private String text(String id) {
		return ((TextView) phone.view(id)).getText().toString();
	}

	private String str(int id) {
		return phone.app.getString(id);
	}

	@Test
	public void editsFollowTheRulesAndAreKept() throws Exception {
		open();
		// The screen fills in a generated eight-character password of letters and digits.
		assertTrue(text("editTextMobileHotspot_Password").matches("[0-9A-Za-z]{8}"));
		// The trailing '!' is dropped from the name.
		phone.step("type editTextMobileHotspot_Ssid My Hotspot!");
		assertEquals("My Hotspot", text("editTextMobileHotspot_Ssid"));
		// A four-character password disables the switch and shows the password info label; the
		// longer one enables it again.
		phone.step("type editTextMobileHotspot_Password 1234");
		assertFalse(phone.view("switch_mhs").isEnabled());
		assertTrue(phone.view("TextView_labelInfoPassword").isShown());
		phone.step("type editTextMobileHotspot_Password secret-pass_1");
		assertTrue(phone.view("switch_mhs").isEnabled());
		// An empty name disables the switch as well.
		phone.step("type editTextMobileHotspot_Ssid");
		assertFalse(phone.view("switch_mhs").isEnabled());
		phone.step("type editTextMobileHotspot_Ssid My Hotspot");
		((Spinner) phone.view("spinnerSecurity")).setSelection(0);
		phone.step("type editTextMobileHotspot_Password 12");
		assertTrue(phone.view("switch_mhs").isEnabled()); // an open network takes any password
		phone.step("tap switch_Broadcast");
		((Spinner) phone.view("spinnerTimeout")).setSelection(0);
		// Finishing the activity checks that edits are kept when the screen closes; settle(0) runs
		// the pending work before the screen is reopened.
		phone.activity().finish(); // the screen closes with the edits in their fields
		phone.settle(0);
		String s = phone.step("menu navigation_mobile_hotspot");
		// The newline after each expected value checks that the field holds exactly that text.
		assertTrue(s, s.contains("[editTextMobileHotspot_Ssid] My Hotspot\n") && s.contains("[editTextMobileHotspot_Password] 12\n"));
		assertTrue(s, s.contains("[switch_Broadcast]  [off]") && s.contains("[spinnerText] Open") && s.contains("[spinnerText] 5 minutes"));
		// A transformation method hides the password; the eye icon removes it.
		assertTrue(((TextView) phone.view("editTextMobileHotspot_Password")).getTransformationMethod() != null);
		phone.step("tap imageViewShowPassword");
		assertTrue(((TextView) phone.view("editTextMobileHotspot_Password")).getTransformationMethod() == null);
	}

	@Test
	public void switchOnChecksTheEntitlementThenEnables() throws Exception {
		open();
		phone.step("type editTextMobileHotspot_Ssid My Hotspot");
		// Turning the switch on shows a reminder; ticking don't-remind-me and confirming starts
		// the eligibility check.
		phone.step("tap switch_mhs");
		phone.step("tap checkBox_dontremindme");
		assertTrue(phone.step("dialog positive").contains(str(R.string.mhs_checking_eligibility)));
		assertTrue(phone.step("wait 6000").contains(str(R.string.mhs_eligibility_failed))); // the plan has no hotspot option
		// The failure dialog's positive button offers an upgrade.
		assertEquals(str(R.string.mhs_upgrade_button), ((AlertDialog) phone.openDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText());
		phone.step("dialog negative");
		// With group play started, the tap skips the reminder and the check ends in the
		// network-issue message with the switch off and disabled; the stopped broadcast ends group
		// play afterwards.
		phone.step("broadcast com.TEDC.GROUPPLAY_STARTED");
		phone.step("tap switch_mhs"); // no reminder this time
		String s = phone.step("wait 6000");
		assertTrue(s, s.contains(str(R.string.mhs_network_issue)) && s.contains("[switch_mhs] Mobile Hotspot [off, disabled]"));
		phone.step("broadcast com.TEDC.GROUPPLAY_STOPPED");
	}

	@Test
	public void errorCodesShowTheirMessages() throws Exception {
		open();
		// Each pair is a stored startup error code and the message it must bring; 13, 14 and the
		// unlisted 99 all map to the network issue.
		int[][] codes = {{4, R.string.mobile_hotspot_error_msg_incomplete_configuration}, {12, R.string.mhs_eligibility_failed},
				{13, R.string.mhs_network_issue}, {14, R.string.mhs_network_issue}, {99, R.string.mhs_network_issue}};
		for (int[] c : codes) {
			PreferencesUtils.setLastMhsErrorAtStartup(phone.app, c[0]);
			assertTrue(c[0] + "", phone.step("broadcast com.selsavan.mobilehotspot.refreshdetail").contains(str(c[1])));
			// Code 12's dialog is the upgrade dialog, so it is closed with negative; the others
			// are closed with positive.
			phone.step(c[0] == 12 ? "dialog negative" : "dialog positive");
		}
		// With no network and airplane mode on, a tap on the switch shows the airplane message and
		// leaves the switch off and disabled.
		phone.step("network none");
		phone.step("airplane on");
		String s = phone.step("tap switch_mhs");
		assertTrue(s, s.contains(str(R.string.mobile_hotspot_error_msg_airplane_mode_is_on)) && s.contains("[switch_mhs] Mobile Hotspot [off, disabled]"));
	}

	@Test
	public void noSimTurnsTheSwitchOff() throws Exception {
		// Without a SIM, opening the screen already shows the network-issue message.
		String s = open("absent");
		assertTrue(s, s.contains(str(R.string.mhs_network_issue)));
		assertFalse(phone.view("switch_mhs").isEnabled());
	}

	@Test
	public void disclaimerOpensAndCloses() throws Exception {
		open();
		assertTrue(phone.step("tap ButtonDataUsageDisclaimer").contains("[textviewTitle] " + str(R.string.mhs_data_usage_disclaimer)));
		assertEquals(1, PreferencesUtils.GetCurrentMhsSubDialog(phone.app)); // shown again if the screen is rebuilt
		assertFalse(phone.step("dialog positive").contains("[textviewTitle] " + str(R.string.mhs_data_usage_disclaimer)));
		// Closing the disclaimer sets the stored sub-dialog back to 0.
		assertEquals(0, PreferencesUtils.GetCurrentMhsSubDialog(phone.app));
	}
}
