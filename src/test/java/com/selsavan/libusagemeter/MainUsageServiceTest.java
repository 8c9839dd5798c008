/*
 * Tests the usage meter kept by the MainUsageService singleton. start() resets process-wide
 * statics, boots the app on a ready SIM with the given network, and accepts the start dialogs.
 * That triggers the first sync, and the service's meter is returned. Byte steps then feed traffic
 * counters. The tests check roaming attribution and persistence, a new meter for a new IMSI, a
 * sync once the delay has passed, and the promo reactivation modes.
 */
package com.selsavan.libusagemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selsavan.Phone;
import com.selsavan.apnservice.ActionListener;
import com.selsavan.apnservice.ActivationStateReceiver;
import com.selsavan.utils.UsageMeterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainUsageServiceTest {

	private static final String SIM = "operator=310410 iccid=89014103211118510720 imsi=310410123456789 number=+12065550100 imei=353918050123456";

	private Phone phone;

	/** The app on a ready SIM, the EULA accepted (its sync done). */
	private UsageMeter start(String network) throws Exception {
		UsageMeterUtils.Init(); // as in a new process
		ReflectionHelpers.setStaticField(ActionListener.class, "activationListener", null);
		phone = new Phone().quiet();
		phone.step("sim ready " + SIM);
		phone.step("network " + network);
		phone.step("grant android.permission.READ_PHONE_STATE android.permission.READ_SMS");
		phone.start();
		phone.step("wait 500");
		while (phone.openDialog() != null) phone.step("dialog positive");
		return MainUsageService.INSTANCE.getUsage();
	}

	@Test
	public void roamingBytesGoOntoTheRoamingPlanAndStayOverARestart() throws Exception {
		UsageMeter meter = start("mobile roaming");
		phone.step("bytes 1000000 500000");
		// The first counter rises by 2048576 - 1000000 = 1048576 bytes. On a roaming network that
		// goes to plan 2, and plan 1 stays at 0.
		phone.step("bytes 2048576 500000");
		assertTrue(phone.step("wait 5500").contains("[TextViewIntlLabelUsed] 12.6 MB used"));
		assertEquals(1048576, meter.GetPlan(2).UsedLocal);
		assertEquals(0, meter.GetPlan(1).UsedLocal);
		phone.step("bytes 2048576 500000"); // data goes idle: the meter is saved
		// A new Phone builds a new meter, which must load the saved 1048576 bytes for plan 2.
		new Phone().quiet().start();
		assertTrue(MainUsageService.INSTANCE.getUsage() != meter);
		assertEquals(1048576, MainUsageService.INSTANCE.getUsage().GetPlan(2).UsedLocal);
	}

	@Test
	public void aNewSimGetsItsOwnMeter() throws Exception {
		// Five bytes set on the first SIM's meter must not carry over to the meter created for the
		// new IMSI.
		start("mobile").GetPlan(1).UsedLocal = 5;
		phone.step("sim absent");
		UsageMeterUtils.Init(); // the APN checker's part when the SIM goes (ApnCheckerStateMachine.changeStateTo)
		phone.step("sim ready " + SIM.replace("123456789", "999999999"));
		UsageMeter meter = MainUsageService.INSTANCE.getUsage();
		assertEquals("310410999999999", meter.GetImsi());
		assertEquals(0, meter.GetPlan(1).UsedLocal);
	}

	@Test
	public void theServiceSyncsWhenItsDelayHasPassed() throws Exception {
		UsageMeter meter = start("mobile");
		assertEquals(1243154650L, meter.GetPlan(2).Alloted);
		assertEquals(124315465L, meter.GetPlanHistory().get(1).Alloted);
		// The name is cleared so that a sync shows by refilling it. LastSync is moved back one
		// delay so that the next traffic triggers the sync.
		meter.GetPlan(1).Name = "";
		meter.LastSync -= meter.getSyncDelay();
		phone.step("bytes 1000000 500000");
		phone.step("wait 500");
		assertEquals("Demo Plan 500Mb", meter.GetPlan(1).Name);
		// After the sync, LastSync must have been set within the last minute.
		assertTrue(System.currentTimeMillis() - meter.LastSync < 60000);
	}

	@Test
	public void promoReactivationRunsThenGivesThe5GbPostpaidPlan() throws Exception {
		UsageMeter meter = start("mobile");
		// The broadcast sets the running mode within 100 ms. After 5.5 seconds, plan 1 is the
		// postpaid promo plan of 5L << 30 = 5368709120 bytes.
		phone.app.sendBroadcast(new Intent(phone.app, ActivationStateReceiver.class).setAction(ActivationStateReceiver.ACTION_PROMO_MODE_REACTIVATION_POSTPAID));
		phone.step("wait 100");
		assertEquals(UsageMeter.PROMO_MODE_ACTIVATION_RUNNING_MODE, meter.GetPromoMode());
		phone.step("wait 5500");
		assertEquals(UsageMeter.PROMO_MODE_ACTIVATE_POSTPAID, meter.GetPromoMode());
		UsagePlan promo = meter.GetPlan(1);
		assertEquals(UsagePlan.TYPE_DATA_PROMOMODE_PLAN_POSTPAID, promo.GetType());
		assertEquals(5L << 30, promo.Alloted);
	}
}
