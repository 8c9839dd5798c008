/*
 * Calls the UsageStatsHelper singleton directly. Before each test, the helper's database is reset
 * and its last request is cleared so that no cached answer carries over. App steps record a
 * package, a label, a uid, bytes and how many days ago the traffic happened. names() sorts a copy
 * of a period's list and joins the labels. The tests check period bounds, the bill-cycle cases,
 * the cache and uids shared by packages.
 */
package com.selsavan.appusage;

import static org.junit.Assert.assertEquals;

import com.selsavan.Phone;
import com.selsavan.appusage.UsageStatsHelper.AppUsageOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsageStatsHelperTest {

	private final Phone phone = new Phone().quiet();
	private final UsageStatsHelper helper = UsageStatsHelper.INSTANCE;

	@Before
	public void fresh() {
		helper.ResetDataBase(phone.app);
		helper.ClearLastRequest(phone.app);
	}

	private String names(AppUsageOptions option, long nextBillDate) {
		// A copy is sorted so that the helper's list is left untouched. The expected strings show
		// heaviest first: Video 4000, Maps 3000, Mail 2000, Old 1000.
		List<AppUsageItem> items = new ArrayList<>(helper.getUsageStatsList(phone.app, option, nextBillDate));
		Collections.sort(items);
		StringBuilder sb = new StringBuilder();
		for (AppUsageItem item : items) sb.append(item.getApplicationName()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void eachPeriodCountsTheTrafficInsideIt() throws Exception {
		phone.step("app com.example.maps Maps 10051 3000 0");
		phone.step("app com.example.video Video 10052 4000 3");
		phone.step("app com.example.mail Mail 10053 2000 10");
		phone.step("app com.example.old Old 10054 1000 20");
		long day = 86400000L;
		// The traffic sits at 0, 3, 10 and 20 days ago. Today keeps Maps, 7 days adds Video, 14
		// adds Mail, and 30 adds Old. A bill date 25 days ahead starts the cycle about 5 days ago,
		// so the cycle holds Video and Maps.
		assertEquals("Maps", names(AppUsageOptions.Today, 0));
		// the bill cycle runs from a month before the next bill date
		assertEquals("Video Maps", names(AppUsageOptions.CurrentBillCycle, System.currentTimeMillis() + 25 * day));
		assertEquals("Video Maps", names(AppUsageOptions.Last_7_days, 0));
		assertEquals("Video Maps Mail", names(AppUsageOptions.Last_14_days, 0));
		assertEquals("Video Maps Mail Old", names(AppUsageOptions.Last_30_days, 0));
		// the cycle's last day counts its own traffic too
		assertEquals("Video Maps Mail Old", names(AppUsageOptions.CurrentBillCycle, System.currentTimeMillis() + day / 2));
		names(AppUsageOptions.Today, 0); // another period: the next request is not answered from the cache
		// no next bill date: the last 30 days
		assertEquals("Video Maps Mail Old", names(AppUsageOptions.CurrentBillCycle, 0));
	}

	/** A list given from the cache stays the caller's when the next request runs. */
	@Test
	public void aCachedListStaysTheCallers() throws Exception {
		phone.step("app com.example.maps Maps 10051 3000 0");
		phone.step("app com.example.video Video 10052 4000 3");
		// The second call is answered from the cache and the third asks for another period. The
		// returned list must still hold its one item.
		helper.getUsageStatsList(phone.app, AppUsageOptions.Today, 0);
		List<AppUsageItem> cached = helper.getUsageStatsList(phone.app, AppUsageOptions.Today, 0);
		helper.getUsageStatsList(phone.app, AppUsageOptions.Last_7_days, 0);
		assertEquals(1, cached.size());
	}

	@Test
	public void packagesSharingAUidAreListedAndCountedOnce() throws Exception {
		phone.step("app com.example.maps Maps 10051 3000 0");
		phone.step("app com.example.maps.sync MapsSync 10051 0 0");
		phone.step("app com.example.video Video 10052 1000 0");
		// There are three packages but only two items, because uid 10051 gives a single item. Each
		// item's total is 3000 + 1000 = 4000, so that uid's traffic is counted once.
		List<AppUsageItem> items = helper.getUsageStatsList(phone.app, AppUsageOptions.Today, 0);
		assertEquals(2, items.size());
		for (AppUsageItem item : items) assertEquals(4000, item.getTotalUsed());
		assertEquals(2, helper.GetPreviousUsage(phone.app).size());
	}
}
