/*
 * Checks UsageMeter's bill-cycle rollover and promo plans, and MainUsageService's retry timing
 * after failed syncs. The retry test measures the wait as LastSync + getSyncDelay() - now, so each
 * result passed to finishSynchro is judged by where it moves LastSync.
 */
package com.selsavan.libusagemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.selsavan.utils.UsageMeterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UsageMeterTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void rolloverStartsTheNextCycleWithNoUsageAndLeavesPrepaidPlans() {
		UsageMeter meter = new UsageMeter(app, "310410123456789");
		Calendar end = Calendar.getInstance();
		// The end date is one day in the past, so both plans' cycles have already ended when the
		// rollover runs.
		end.add(Calendar.DAY_OF_MONTH, -1);
		UsagePlan home = meter.GetPlan(1), prepaid = meter.GetPlan(2);
		home.EndDate = end.getTime();
		home.UsedSync = 300;
		home.UsedShared = 100;
		home.UsedLocal = 5;
		prepaid.IsPrepaid = true;
		prepaid.EndDate = end.getTime();
		prepaid.UsedSync = 7;
		// Rollover should move the home plan's end forward by exactly one month and clear its
		// usage. It should leave the prepaid plan's usage and past end date as they were.
		meter.ChangeNextBillCycleIfNeed();
		end.add(Calendar.MONTH, 1);
		assertEquals(end.getTime(), home.EndDate);
		assertEquals(0, home.GetUsedTotal());
		assertEquals(7, prepaid.GetUsedTotal());
		assertTrue(prepaid.EndDate.before(new Date()));
	}

	@Test
	public void promoPrepaidModeGivesA3GbPrepaidPlan() {
		UsageMeter meter = new UsageMeter(app, "310410123456789");
		meter.SetPromoMode(UsageMeter.PROMO_MODE_ACTIVATE_PREPAID);
		UsagePlan promo = meter.GetPlan(1);
		assertEquals(UsagePlan.TYPE_DATA_PROMOMODE_PLAN_PREPAID, promo.GetType());
		// 3L << 30 is 3 × 1073741824 = 3221225472 bytes, a 3 GiB allotment.
		assertEquals(3L << 30, promo.Alloted);
		assertTrue(promo.IsPrepaid);
		// The expected type 1 with the second argument false shows that promo mode does not
		// overwrite the plan stored in slot 1.
		assertEquals(1, meter.GetPlan(1, false).GetType());
	}

	@Test
	public void failedSyncsRetryIn30s3min5minThenAfterTheFullDelay() throws Exception {
		UsageMeterUtils.Init();
		// The service reads the subscriber ID, which needs this permission. The sticky SIM-ready
		// broadcast is already there when the service is created.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("310410123456789");
		app.sendStickyBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "READY"));
		MainUsageService service = Robolectric.buildService(MainUsageService.class).create().get();
		while (service.isSyncRunning()) Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
		UsageMeter meter = service.getUsage();
		assertTrue(meter.isSync());
		long delay = meter.getSyncDelay();
		// After each consecutive error the wait is 30 s, 3 min, 5 min, then the full delay. A
		// fifth error starts the sequence again at 30 s.
		long[] waits = {30000, 180000, 300000, delay, 30000};
		for (long wait : waits) {
			service.finishSynchro(UsageSync.MESSAGE_ERROR);
			// A remaining wait of 30000 means LastSync was set to now - delay + 30000. The
			// tolerance of 1000 ms absorbs the clock moving during the call.
			assertEquals(wait, meter.LastSync + delay - System.currentTimeMillis(), 1000);
		}
		service.finishSynchro(UsageSync.MESSAGE_NOT_READY); // retries in 30 s and is no failure
		assertEquals(30000, meter.LastSync + delay - System.currentTimeMillis(), 1000);
		// NOT_READY did not advance the failure count, so this error continues from the one before
		// it and waits 3 min.
		service.finishSynchro(UsageSync.MESSAGE_ERROR);
		assertEquals(180000, meter.LastSync + delay - System.currentTimeMillis(), 1000);
		service.finishSynchro(UsageSync.MESSAGE_OK);
		// A successful sync resets the count, so the next error is back at 30 s.
		service.finishSynchro(UsageSync.MESSAGE_ERROR);
		assertEquals(30000, meter.LastSync + delay - System.currentTimeMillis(), 1000);
	}
}
