package com.selsavan.activities;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensHome() throws Exception {
		com.selsavan.Host.reset();
		com.selsavan.Host.runStartedServices();
		com.selsavan.Host.bindServices();
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull(main);
		System.out.println("LAUNCH " + main);
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class, main).setup().get();
		assertNotNull(home);
	}
}
