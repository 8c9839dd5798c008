/*
 * Robolectric tests of the home screen's usage ring and the texts around it, on a Phone with a
 * ready SIM where start confirms every start dialog and the EULA's manual sync brings a 500 MB
 * plan with 300 MB used. Tests then change fields of the plan held by MainUsageService's meter, or
 * feed byte counters and time, and call updated to fire the usage-updated broadcast so the screen
 * redraws from those fields. They cover the used and remaining views, shared, unlimited and
 * stacked plans, pull to refresh, the alert threshold dragged on the ring, the daily manual-sync
 * limit and the outbound links.
 */
package com.selsavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.selsavan.Phone;
import com.selsavan.apnservice.ActionListener;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsageMeter;
import com.selsavan.libusagemeter.UsagePlan;
import com.selsavan.utils.NotificationUtils;
import com.selsavan.utils.PreferencesUtils;
import com.selsavan.utils.UsageMeterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeUsageTest {

	private Phone phone;

	/** The app on a ready SIM on mobile data, the EULA accepted: its manual sync brings the 500 MB demo plan. */
	private String start(String operator) throws Exception {
		// The meter and listener statics outlive each test's app, so both are reset before a new
		// Phone is built.
		UsageMeterUtils.Init(); // as in a new process
		ReflectionHelpers.setStaticField(ActionListener.class, "activationListener", null);
		phone = new Phone().quiet();
		phone.step("sim ready operator=" + operator + " iccid=89014103211118510720 imsi=310410123456789 number=+12065550100 imei=353918050123456");
		phone.step("network mobile");
		phone.step("grant android.permission.READ_PHONE_STATE android.permission.READ_SMS");
		phone.start();
		// Confirms each open dialog, the EULA first; accepting it makes the first manual sync that
		// later tests count on.
		String s = phone.step("wait 500");
		while (phone.openDialog() != null) s = phone.step("dialog positive");
		return s;
	}

	/**
	 * Direct changes to the plan's fields only reach the screen after this broadcast.
	 */
	private String updated() throws Exception {
		return phone.step("broadcast com.selsavan.libusagemeter.usageupdated");
	}

	@Test
	public void ringShowsTheSyncedPlanPlusTheCountedBytes() throws Exception {
		start("310410");
		phone.step("bytes 1000000 500000"); // the first reading is the baseline
		// The difference from the baseline, (42457280 + 10000000) − (1000000 + 500000) = 50957280
		// bytes, is 48.6 MB; added to the synced 300 MB it gives 348.6 used and 500 − 348.6 =
		// 151.4 left.
		phone.step("bytes 42457280 10000000");
		// The wait of 5500 ms lets the meter's next poll pick up the counters.
		String s = phone.step("wait 5500");
		assertTrue(s, s.contains("[textview_data_plan_used] 348.6 of 500.0 MB used") && s.contains("days left"));
		assertTrue(phone.step("tap RadioButton_Remaining").contains("151.4 of 500.0 MB left"));
		// (271000000 + 10000000) − 1500000 = 279500000 bytes, 266.5 MB, which with the synced 300
		// MB passes the 500 MB allotment.
		phone.step("bytes 271000000 10000000");
		s = phone.step("wait 5500");
		assertTrue(s, s.contains("You're in overage"));
		// Reads the second text line's paint from the ring's private progress field; 28 px is 14sp
		// at the xhdpi scale of 2 set by Config.
		Paint line2 = ReflectionHelpers.getField(ReflectionHelpers.getField(phone.view("circularProgressBar"), "m_Progress"), "m_PaintText2");
		assertEquals(28f, line2.getTextSize(), 0); // 14sp, not the main line's 40sp
	}

	@Test
	public void mobileShareUnlimitedAndStackedPlansShowTheirBreakdowns() throws Exception {
		start("310410");
		UsagePlan plan = MainUsageService.INSTANCE.getUsage().GetPlan(1);
		// 400 MB of group usage minus this line's 300 MB leaves 100 MB for the other devices, 20 %
		// of the 500 MB plan.
		plan.UsedShared = 400L << 20; // the group's usage as the server gives it
		assertTrue(updated().contains("[TextViewOtherDeviceUsed] 100.0 MB (20%) used"));
		plan.UsedShared = 0;
		// An allotment of -1 shows as unlimited, with the 300 MB used as 0.29 GB (300 / 1024).
		plan.Alloted = -1;
		String s = updated();
		assertTrue(s, s.contains("Unlimited Data Plan") && s.contains("Total used: 0.29 GB") && !s.contains("not activated"));
		plan.Alloted = 2048L << 20;
		plan.IsPrepaid = true;
		plan.StackedSessions = 2;
		assertTrue(updated().contains("You have 2 plans stacked"));
	}

	@Test
	public void pullToRefreshSyncsAndShowsTheNewAsOfTime() throws Exception {
		start("310410");
		UsageMeter meter = MainUsageService.INSTANCE.getUsage();
		meter.GetPlan(1).UsedShared = 400L << 20; // a Mobile Share plan shows when it was synced
		// Moves the last sync three days back so the as-of label shows a past time instead of now.
		meter.LastSync -= 3 * 24 * 3600 * 1000L;
		String s = updated();
		assertTrue(s, s.contains("[TextViewTotalUsedsAsOf] as of ") && !s.contains("AsOf] as of now"));
		// Records each meter broadcast's action without its package prefix, to check the refresh
		// sends sync start, sync end and usage updated in that order.
		final List<String> seen = new ArrayList<>();
		IntentFilter f = new IntentFilter(MainUsageService.INTENT_EVENT_SYNC_START);
		f.addAction(MainUsageService.INTENT_EVENT_SYNC_END);
		f.addAction(MainUsageService.INTENT_EVENT_USAGE_UPDATED);
		phone.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				seen.add(i.getAction().replace("com.selsavan.libusagemeter.", ""));
			}
		}, f);
		s = phone.step("refresh swipeContainer");
		assertTrue(s, s.contains("[TextViewTotalUsedsAsOf] as of now"));
		assertEquals(Arrays.asList("syncstart", "syncend", "usageupdated"), seen);
	}

	@Test
	public void aUsageAlertBringsNoProgressDialog() throws Exception {
		start("310410");
		NotificationUtils.notify35percentLeft(phone.app); // as the widget update posts it at 65 % used
		String s = phone.step("launch");
		assertNull(s, phone.openDialog());
	}

	@Test
	public void aSyncedSimOnTheActivationApnShowsTheWizardWithNoProgressDialog() throws Exception {
		start("310410");
		// The APN is dropped, then set to the activation APN, with waits between; the wizard must
		// show with no progress dialog left open.
		phone.step("apn none");
		phone.step("wait 5000");
		phone.step("apn lwaactivate");
		String s = phone.step("wait 8000");
		assertTrue(s, s.contains("[button_monthly_plan_activation]"));
		assertNull(s, phone.openDialog());
	}

	@Test
	public void alertSwitchAndThresholdStayAfterTheAppIsStartedAgain() throws Exception {
		start("310410");
		phone.step("wait 3000"); // the ring takes touches 3 s after it shows
		phone.step("tap switch_alarm_usage");
		// The stored threshold is in bytes: 63 % of 500 MB is 0.63 × 524288000 = 330301440.
		phone.step("drag circularProgressBar 41 328 125 531"); // the pointer from 75 % (left) to 63 %
		assertEquals(330301440L, PreferencesUtils.getDomesticAlertValue(phone.app)); // 63 % of 500 MB
		View ring = phone.view("circularProgressBar");
		// A press at 328,328 makes the ring's content description name the set percentage.
		ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 328, 328, 0));
		assertEquals("Notify me when my data usage reaches 63%", ring.getContentDescription());
		// a drag that the screen takes back ends as a finger-up: pull to refresh is on again
		ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 125, 531, 0));
		ring.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 120, 520, 0));
		ring.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_CANCEL, 120, 520, 0));
		assertTrue(phone.view("swipeContainer").isEnabled());
		phone.step("back");
		String s = phone.step("launch");
		assertTrue(s, s.contains("[switch_alarm_usage]  [on]") && s.contains("Data alert is set at 63%"));
		// The remaining view shows 100 − 63 = 37 %, while the stored value stays at 63 % used.
		assertTrue(phone.step("tap RadioButton_Remaining").contains("Data alert is set at 37%"));
		assertEquals(330301440L, PreferencesUtils.getDomesticAlertValue(phone.app)); // still at 63 % used
	}

	/** Permissions taken back in the phone's settings, denied again, the app started again: the alert stays where it was set. */
	@Test
	public void theAlertStaysWhenThePermissionsAreDeniedAgain() throws Exception {
		start("310410");
		phone.step("wait 3000");
		phone.step("tap switch_alarm_usage");
		phone.step("drag circularProgressBar 41 328 125 531"); // 63 %
		phone.step("back");
		// Permissions are denied in the phone's settings, then denied again at the prompt, then
		// granted; none of these relaunches may move the stored alert.
		String permissions = "android.permission.READ_PHONE_STATE android.permission.READ_SMS";
		phone.step("deny " + permissions);
		phone.step("launch");
		phone.step("dialog positive");
		phone.step("deny " + permissions);
		phone.step("back");
		phone.step("launch");
		phone.step("grant " + permissions);
		phone.step("back");
		String s = phone.step("launch");
		assertTrue(s, s.contains("Data alert is set at 63%"));
		assertEquals(330301440L, PreferencesUtils.getDomesticAlertValue(phone.app));
	}

	@Test
	public void tryAgainIsRefusedAfterTwoManualSyncsADay() throws Exception {
		start("310410"); // the EULA's accept made the first manual sync
		// The error code 2000 added to the meter's options makes the screen offer try again.
		MainUsageService.INSTANCE.getUsage().AddOption("responseErrorCode", "2000"); // the server's answer
		assertTrue(updated().contains("[Textview_usage_warning_link1] Tap here to try again"));
		// With the EULA's sync already counted, this tap is the day's second manual sync and its
		// dialog answer shows the 24-hour refusal; the next tap leaves the counter at 2.
		phone.step("tap Textview_usage_warning_link1");
		assertTrue(phone.step("dialog positive").contains("You can try again in 24 hours."));
		phone.step("tap Textview_usage_warning_link1");
		assertEquals(2, PreferencesUtils.getManualSyncCounter(phone.app));
		phone.view("Textview_usage_warning_link2").performClick();
		// The mail intent is wrapped in the started intent's EXTRA_INTENT, and its data holds the
		// address.
		Intent mail = shadowOf(phone.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
		// A check time 25 hours back is past the 24-hour window, so the next update sets the
		// counter to 0 and try again is offered again.
		PreferencesUtils.setManualSyncCheckTime(phone.app, System.currentTimeMillis() - 25 * 3600 * 1000L);
		assertTrue(updated().contains("[Textview_usage_warning_link1] Tap here to try again"));
		assertEquals(0, PreferencesUtils.getManualSyncCounter(phone.app));
	}

	@Test
	public void disclaimerAndManageMyAccount() throws Exception {
		start("310410");
		assertTrue(phone.step("tap ButtonTermsConditions").contains("[textviewTitle] Data usage disclaimer"));
		phone.step("dialog positive");
		phone.view("textviewManageMyAccount").performClick();
		assertEquals("https://www.carrier.example/myaccount/manage", shadowOf(phone.app).getNextStartedActivity().getDataString());
	}

	@Test
	public void cricketSimShowsTheCarrierLink() throws Exception {
		// The other operator code gets the unsupported-SIM screen, whose link opens the prepaid
		// site.
		assertTrue(start("310150").contains("[tv_cricket_title] SIM card not supported"));
		phone.view("tv_cricket_link").performClick();
		assertEquals("https://prepaid.carrier.example/", shadowOf(phone.app).getNextStartedActivity().getDataString());
	}
}
