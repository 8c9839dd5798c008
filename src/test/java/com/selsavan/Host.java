package com.selsavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The phone's part for the app's services, which Robolectric leaves to the test: each service the
 * app starts is created and receives its start command, and a service the app binds to (Android
 * creates it on bind) hands its binder to the caller.
 */
public final class Host {

	private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private static int startId = 0;

	private Host() {
	}

	/** Creates and registers every service the manifest declares, so that binds reach them. */
	public static void bindServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
		for (ServiceInfo si : info.services) {
			ServiceController<? extends Service> c = service(si.name);
			Intent intent = new Intent().setClassName(app, si.name);
			android.os.IBinder binder = c.get().onBind(intent);
			if (binder != null) {
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, si.name), binder);
			}
		}
	}

	/** Runs the start commands the app has sent since the last call. */
	public static void runStartedServices() throws Exception {
		ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = shadow.getNextStartedService()) != null) {
			ServiceController<? extends Service> c = service(intent.getComponent().getClassName());
			c.withIntent(intent).startCommand(0, ++startId);
		}
	}

	@SuppressWarnings("unchecked")
	private static ServiceController<? extends Service> service(String name) throws Exception {
		ServiceController<? extends Service> c = services.get(name);
		if (c == null) {
			c = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
			services.put(name, c);
		}
		return c;
	}

	/** Forgets the services of the previous test (Robolectric gives each test a new application). */
	public static void reset() {
		services.clear();
		org.robolectric.util.ReflectionHelpers.setStaticField(com.selsavan.apnservice.ActionListener.class, "activationListener", null);
	}
}
