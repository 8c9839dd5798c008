/*
 * Opens the usage-by-app screen in a phone-size configuration after recording three apps' traffic
 * at 0, 3 and 10 days ago. It checks the order of the list, the progress bars, the saved period
 * choice, and the route taken when usage access is off. open() builds a non-quiet Phone while
 * System.out points at the given buffer. The access test later finds the intent and toast lines
 * there, so the Phone keeps writing to the stream it was built with.
 */
package com.selsavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.selsavan.Phone;
import com.selsavan.appusage.UsageStatsHelper;
import com.selsavan.utils.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UsageByAppTest {

	private Phone open(String access, ByteArrayOutputStream seen) throws Exception {
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(seen, true));
		Phone phone = new Phone();
		System.setOut(stdout);
		phone.start();
		// the helper outlives the test's application: its table in this one's database
		UsageStatsHelper.INSTANCE.ResetDataBase(phone.app);
		// The usageaccess step sets the access state first. The access test then finds the
		// settings intent and a toast in the buffer, and no app rows.
		phone.step("usageaccess " + access);
		phone.step("app com.example.maps Maps 10051 52428800 0");
		phone.step("app com.example.video Video 10052 104857600 3");
		phone.step("app com.example.mail Mail 10053 10485760 10");
		// The three-second wait lets the list load before open returns.
		phone.step("menu navigation_usage_apps");
		phone.step("wait 3000");
		return phone;
	}

	@SuppressWarnings("unchecked")
	private String select(Phone phone, String period) {
		Spinner s = (Spinner) phone.view("SpinnerAppUsageOptions");
		// The select step takes a position, so the label is mapped to its adapter index.
		// getPosition gives -1 for a label the adapter lacks.
		return "select SpinnerAppUsageOptions " + ((ArrayAdapter<String>) s.getAdapter()).getPosition(period);
	}

	@Test
	public void listsTheAppsHeaviestFirstForTheChosenPeriod() throws Exception {
		Phone phone = open("on", new ByteArrayOutputStream());
		phone.step(select(phone, "Last 30 days"));
		String screen = phone.step("wait 3000");
		// The bars show each app's share of the listed total. 100, 50 and 10 MB out of 160 give
		// 62.5, 31.25 and 6.25, shown as 63, 31 and 6.
		assertTrue(screen, screen.contains("[TextViewAppName] Video\n  [TextViewAppMBUsed] 100 MB\n  [ProgressBarAppStats] 63/100\n"
				+ "  [TextViewAppName] Maps\n  [TextViewAppMBUsed] 50 MB\n  [ProgressBarAppStats] 31/100\n"
				+ "  [TextViewAppName] Mail\n  [TextViewAppMBUsed] 10 MB\n  [ProgressBarAppStats] 6/100\n"));
		phone.step(select(phone, "Today"));
		screen = phone.step("wait 3000");
		// Today lists only Maps, recorded 0 days ago, so its share is 100/100.
		assertTrue(screen, screen.contains("[TextViewAppName] Maps\n  [TextViewAppMBUsed] 50 MB\n  [ProgressBarAppStats] 100/100\n"));
		assertTrue(screen, !screen.contains("Video"));
		// The chosen period is stored as a preference.
		assertEquals(UsageStatsHelper.AppUsageOptions.Today, PreferencesUtils.getAppUsageOptions(phone.app));
	}

	@Test
	public void withoutUsageAccessOpensItsSettings() throws Exception {
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		open("off", seen);
		assertTrue(seen.toString(), seen.toString().contains("-> intent Intent { act=android.settings.USAGE_ACCESS_SETTINGS }"));
		assertTrue(seen.toString(), seen.toString().contains("toast [text] Allow usage access to see data usage by app."));
		assertTrue(!seen.toString().contains("TextViewAppName"));
	}
}
