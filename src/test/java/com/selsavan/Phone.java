/*
 * Simulates the device around the app for step files. A step either changes device state through
 * Robolectric shadows and platform broadcasts, or acts on the front activity, its open dialog or a
 * home-screen widget. settle then runs the main looper, pending service starts and newly started
 * activities, and screen turns the result into text. The activity stack is a list of controllers
 * whose lifecycle calls follow the system's back stack. Widget list rows come from factories
 * recorded when a provider's update names a RemoteViewsService. The network stats, Wi-Fi AP and
 * widget services are replaced by reflection proxies.
 */
package com.selsavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.GsmAlphabet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The phone's part, and no more: it starts the launcher activity of the manifest, brings up the
 * activities the app starts, runs the app's services (Host), sets the device state the app reads
 * (SIM, network, byte counters, permissions) and delivers what the user and the system do (taps,
 * text, keys, menu items, dialog buttons, broadcasts, SMS, WebView page loads). After each step it
 * prints what the screen shows.
 */
public class Phone {

	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Ordered bottom to top; the last entry is the front activity that taps, keys and screen use.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Widget ids created by widget steps, in creation order; screen prints each one.
	 */
	private final List<Integer> widgets = new ArrayList<>();
	/**
	 * For each widget id, the list view's id and the factory that supplies its rows. An entry is
	 * added the first time a provider update carries an adapter intent for that widget.
	 */
	private final java.util.Map<Integer, java.util.Map.Entry<Integer, android.widget.RemoteViewsService.RemoteViewsFactory>> rows = new java.util.HashMap<>();
	private PrintStream out = System.out;
	/**
	 * The number of toasts screen has already printed, so each toast is printed only once.
	 */
	private int toastsSeen = 0;
	/**
	 * For each uid, entries of {time in ms, mobile bytes} that the network stats proxy reports.
	 */
	private final java.util.Map<Integer, List<long[]>> traffic = new java.util.HashMap<>();
	/**
	 * The last permission request that was given results, so a second grant or deny step does not
	 * answer it again.
	 */
	private Object answered;
	/**
	 * Whether the Carriers provider has already been registered for the telephony authority.
	 */
	private boolean carriers = false;

	/** Forgets the services of the previous test, before any state step runs the app's service starts. */
	public Phone() {
		Host.reset();
	}

	/** Starts the app as a launcher does: the manifest's MAIN/LAUNCHER activity. */
	public Phone start() throws Exception {
		// Delivers whatever the earlier state steps posted before the app's first activity exists.
		settle(0);
		// Services are bound before the launch activity is created, so binds made in its onCreate
		// reach them.
		Host.bindServices();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		show(launch);
		return this;
	}

	public Phone quiet() {
		// Output goes to a buffer that is never read, which silences step, intent and activity
		// logs.
		out = new PrintStream(new java.io.ByteArrayOutputStream());
		return this;
	}

	public Activity activity() {
		// Returns null before start or once the last activity is gone; callers that need an
		// activity assume there is one.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs one step of a steps file; returns what the screen shows afterwards. */
	public String step(String line) throws Exception {
		// The line splits into at most three parts, so the rest keeps its spaces: "type field
		// hello world" gives arg field and rest "hello world".
		String[] w = line.trim().split("\\s+", 3);
		String arg = w.length > 1 ? w[1] : "";
		String rest = w.length > 2 ? w[2] : "";
		switch (w[0]) {
			case "tap": tap(view(arg), rest); break;
			// Text is set only if the field is usable, checked against the open dialog, so a field
			// behind the dialog is refused.
			case "type": if (usable(view(arg), openDialog())) ((EditText) view(arg)).setText(rest); break;
			// Key names are accepted with or without the prefix: ENTER and KEYCODE_ENTER both
			// become KEYCODE_ENTER.
			case "key": key(KeyEvent.keyCodeFromString("KEYCODE_" + arg.replace("KEYCODE_", "")), rest); break;
			case "menu": menu(id(arg)); break;
			case "dialog": dialog(arg); break;
			case "broadcast": app.sendBroadcast(intent(arg, rest)); break;
			case "sms": sms(arg, rest); break;
			case "page": page(arg); break;
			case "js": js(arg, rest); break;
			case "wait": settle(Long.parseLong(arg)); break;
			case "shot": shot(arg); break;
			case "sim": sim(arg, (rest.isEmpty() ? "" : rest)); break;
			case "model": org.robolectric.shadows.ShadowBuild.setModel((arg + " " + rest).trim()); break;
			case "network": network(arg, rest); break;
			case "pref": com.selsavan.utils.PreferencesUtils.setGenericPref(app, arg, rest); break;
			case "airplane": airplane("on".equals(arg) ? 1 : 0); break;
			case "refresh": refresh(arg); break;
			case "drag": drag(view(arg), rest.split("\\s+")); break;
			case "launch": show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())); break;
			case "bytes": bytes(Integer.parseInt(arg), Integer.parseInt(rest)); break;
			// After the permission states change, answer delivers them to a pending request of the
			// front activity.
			case "grant": shadowOf(app).grantPermissions((arg + " " + rest).trim().split("\\s+")); answer(); break;
			case "deny": shadowOf(app).denyPermissions((arg + " " + rest).trim().split("\\s+")); answer(); break;
			case "widget": widget(arg); break;
			case "wtap": wtap(arg, rest); break;
			case "location": location(Double.parseDouble(arg), Double.parseDouble(rest)); break;
			case "apn": apn(arg); break;
			case "scan": scan((arg + " " + rest).trim()); break;
			case "hotspot": hotspot("on".equals(arg)); break;
			case "usageaccess": shadowOf((android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS,
					android.os.Process.myUid(), app.getPackageName(), "on".equals(arg) ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_IGNORED); break;
			case "app": installApp(arg, rest.split("\\s+")); break;
			case "select": select((android.widget.AdapterView<?>) view(arg), Integer.parseInt(rest)); break;
			case "back": key(KeyEvent.KEYCODE_BACK, ""); break;
			// A touch is a drag that starts and ends at the same point: "touch 10 20" presses at
			// 10,20 and lifts there.
			case "touch": drag(activity().getWindow().getDecorView(), (arg + " " + rest + " " + arg + " " + rest).split("\\s+")); break;
			case "recreate": stack.get(stack.size() - 1).recreate(); break;
			default: throw new IllegalArgumentException("unknown step: " + line);
		}
		// Each step settles without moving the clock, so the work it posted runs before the screen
		// is read.
		settle(0);
		String screen = screen();
		out.println("== " + line.trim());
		out.print(screen);
		return screen;
	}

	// ----- device state

	private void sim(String state, String fields) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		org.robolectric.shadows.ShadowTelephonyManager s = shadowOf(tm);
		// Any state other than ready or absent becomes unknown.
		s.setSimState("ready".equals(state) ? TelephonyManager.SIM_STATE_READY
				: "absent".equals(state) ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_UNKNOWN);
		// Every sim step also sets a GSM phone type and a new default ServiceState, along with the
		// SIM state.
		s.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		s.setServiceState(new android.telephony.ServiceState());
		// Fields are key=value pairs: tokens without "=" are skipped and unknown keys fail the
		// step. For example, "sim ready number=5550100" sets only the line number.
		for (String f : fields.split("\\s+")) {
			String[] kv = f.split("=", 2);
			if (kv.length < 2) continue;
			switch (kv[0]) {
				// The same code is used as both the SIM operator and the network operator.
				case "operator": s.setSimOperator(kv[1]); s.setNetworkOperator(kv[1]); break;
				case "iccid": s.setSimSerialNumber(kv[1]); break;
				case "imsi": s.setSubscriberId(kv[1]); break;
				case "number": s.setLine1Number(kv[1]); break;
				case "imei": s.setImei(kv[1]); s.setDeviceId(kv[1]); break;
				default: throw new IllegalArgumentException("sim field " + kv[0]);
			}
		}
		// The radio's sticky SIM_STATE_CHANGED, with the state under "ss"
		app.sendStickyBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", state.toUpperCase()));
	}

	/** The mobile byte counters; the radio reports data activity (in/out if they rose, else none) to the phone-state listeners. */
	private void bytes(int rx, int tx) {
		// The new totals are compared with the current ones before these are replaced: going from
		// 100+50 to 300+50 reports INOUT, while an equal or lower total reports NONE.
		int activity = rx + tx > TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes() ? TelephonyManager.DATA_ACTIVITY_INOUT : TelephonyManager.DATA_ACTIVITY_NONE;
		ShadowTrafficStats.setMobileRxBytes(rx);
		ShadowTrafficStats.setMobileTxBytes(tx);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow keeps its listeners privately, so reflection fetches those registered for
		// data activity in order to call them directly.
		Iterable<android.telephony.PhoneStateListener> ls = org.robolectric.util.ReflectionHelpers.callInstanceMethod(shadowOf(tm), "getListenersForFlags",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, android.telephony.PhoneStateListener.LISTEN_DATA_ACTIVITY));
		for (android.telephony.PhoneStateListener l : ls) l.onDataActivity(activity);
	}

	/** The system's permission prompt: the front activity's open request gets the permissions' states. */
	private void answer() {
		Activity a = activity();
		org.robolectric.shadows.ShadowActivity.PermissionsRequest r = a == null ? null : shadowOf(a).getLastRequestedPermission();
		// With no request, or one that was already answered, nothing happens.
		if (r == null || r == answered) return;
		answered = r;
		int[] results = new int[r.requestedPermissions.length];
		// Each result is the permission's current grant state, read after the grant or deny step
		// has changed it.
		for (int i = 0; i < results.length; i++) results[i] = app.checkSelfPermission(r.requestedPermissions[i]);
		ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
		// Pausing before the callback and resuming after it matches the activity losing focus to
		// the permission prompt.
		c.pause();
		a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
		c.resume();
	}

	/** Airplane mode; the platform also answers reads of the old Settings.System key with it (Robolectric does not). */
	private void airplane(int on) {
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on);
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, on);
		// The broadcast's extra carries the new state as a boolean.
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on == 1));
	}

	private void network(String kind, String flags) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Kinds other than mobile or wifi leave both networks disconnected with no active network.
		// The word roaming anywhere in the flags marks the mobile network as roaming.
		boolean mobile = "mobile".equals(kind), wifi = "wifi".equals(kind), roaming = flags.contains("roaming");
		NetworkInfo mobileInfo = ShadowNetworkInfo.newInstance(mobile ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, mobile);
		mobileInfo.setRoaming(roaming);
		NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
		// A null active network info means there is no connectivity.
		shadowOf(cm).setActiveNetworkInfo(mobile ? mobileInfo : wifi ? wifiInfo : null);
		shadowOf(tm).setIsNetworkRoaming(roaming);
		shadowOf(tm).setDataState(mobile ? TelephonyManager.DATA_CONNECTED : TelephonyManager.DATA_DISCONNECTED);
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(wifi);
		if (wifi) {
			WifiInfo info = ShadowWifiInfo.newInstance();
			// The flags without the word roaming are the SSID: "network wifi Cafe" connects to
			// Cafe.
			shadowOf(info).setSSID(flags.replace("roaming", "").trim());
			shadowOf(info).setSupplicantState(android.net.wifi.SupplicantState.COMPLETED);
			shadowOf(info).setBSSID("02:00:00:00:00:01");
			shadowOf(wm).setConnectionInfo(info);
		}
		// Both the Wi-Fi state broadcast and the connectivity broadcast are sent, so receivers of
		// either one see the change. The connectivity broadcast carries the mobile info when on
		// mobile and the Wi-Fi info otherwise.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifiInfo));
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile ? mobileInfo : wifiInfo);
		change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !mobile && !wifi);
		app.sendBroadcast(change);
	}

	/** An installed app, used daysAgo days ago with that mobile traffic on its uid. */
	private void installApp(String pkg, String[] f) {
		// The fields are label, uid, mobile bytes and an optional number of days ago. "app
		// com.example.maps Maps 10123 2048 3" is uid 10123 with 2048 bytes, used three days ago.
		int uid = Integer.parseInt(f[1]);
		// 86400000 ms is one day, so 3 moves the timestamp back 72 hours; without the field the
		// use is dated now.
		long time = System.currentTimeMillis() - (f.length > 3 ? Long.parseLong(f[3]) : 0) * 86400000L;
		android.content.pm.PackageInfo pi = new android.content.pm.PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new android.content.pm.ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.uid = uid;
		pi.applicationInfo.nonLocalizedLabel = f[0];
		shadowOf(app.getPackageManager()).installPackage(pi);
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		// The icon's colour comes from the label's hash with full alpha forced on, so the same
		// label always gets the same colour.
		icon.eraseColor(0xFF000000 | f[0].hashCode());
		shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new android.graphics.drawable.BitmapDrawable(app.getResources(), icon));
		shadowOf((android.app.usage.UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(android.app.usage.UsageStatsManager.INTERVAL_BEST,
				org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(time).setLastTimeStamp(time).build());
		// The stats service proxy is registered only on the first app step, while traffic is still
		// empty; later steps only add traffic.
		if (traffic.isEmpty()) org.robolectric.shadows.ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE,
				android.net.INetworkStatsService.class, (android.net.INetworkStatsService) netstats(android.net.INetworkStatsService.class));
		// Repeated steps for the same uid add entries rather than replacing them.
		traffic.computeIfAbsent(uid, k -> new ArrayList<>()).add(new long[] {time, Long.parseLong(f[2])});
	}

	/** The platform's network statistics service and its sessions: each uid's mobile traffic from start to end. */
	private Object netstats(Class<?> c) {
		return java.lang.reflect.Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, (p, m, a) -> {
			// Opening a session returns another proxy, of the session interface, answered by this
			// same handler.
			if (m.getName().startsWith("openSession")) return netstats(android.net.INetworkStatsSession.class);
			// Every call other than session opening and the uid history query returns null.
			if (!m.getName().equals("getHistoryIntervalForUid")) return null;
			// The history is built with one-hour buckets.
			android.net.NetworkStatsHistory.Builder h = new android.net.NetworkStatsHistory.Builder(3600000L, 1);
			// a[1] is taken as the uid, and a[5] and a[6] as the start and end of the queried
			// range. Only entries whose time lies inside the range, both ends included, are added.
			for (long[] t : traffic.getOrDefault((Integer) a[1], new ArrayList<>())) {
				if (t[0] >= (Long) a[5] && t[0] <= (Long) a[6]) h.addEntry(new android.net.NetworkStatsHistory.Entry(t[0], 0, t[1], 0, 0, 0, 0));
			}
			return h.build();
		});
	}

	// ----- user and system events

	/** The user picks an item of a spinner; the platform tells the listener (Robolectric's shadow would also tell it at once). */
	private void select(android.widget.AdapterView<?> v, int position) {
		// The property is set only around this call, so all other spinner code keeps Robolectric's
		// default behaviour.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		v.setSelection(position);
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Presses and releases the key; "down" only presses it (held), "up" only releases it. */
	private void key(int code, String half) {
		Dialog d = openDialog();
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			// The down event is skipped when half is "up" and the up event when half is "down";
			// any other text sends both.
			if (half.equals(action == KeyEvent.ACTION_DOWN ? "up" : "down")) continue;
			KeyEvent e = new KeyEvent(action, code);
			e.setSource(android.view.InputDevice.SOURCE_KEYBOARD); // as the keys and the navigation bar send them
			// An open dialog receives the keys instead of the activity, because its window is in
			// front.
			if (d != null) d.dispatchKeyEvent(e);
			else activity().dispatchKeyEvent(e);
		}
	}

	/** Picks a menu item of a toolbar or bottom navigation bar on the screen. */
	private void menu(int itemId) {
		for (View v : views()) {
			// Only bottom navigation bars and toolbars are searched, in view-tree order with the
			// dialog's views first. The first one that holds the id performs the action.
			Menu m = v instanceof android.support.design.widget.BottomNavigationView
					? ((android.support.design.widget.BottomNavigationView) v).getMenu()
					: v instanceof android.support.v7.widget.Toolbar ? ((android.support.v7.widget.Toolbar) v).getMenu() : null;
			if (m != null && m.findItem(itemId) != null) {
				m.performIdentifierAction(itemId, 0);
				return;
			}
		}
		throw new IllegalStateException("no menu item " + name(itemId) + " on screen");
	}

	private void dialog(String which) {
		Dialog d = openDialog();
		if (!(d instanceof AlertDialog)) throw new IllegalStateException("no alert dialog open");
		// Any word other than positive or negative presses the neutral button.
		int b = "positive".equals(which) ? AlertDialog.BUTTON_POSITIVE
				: "negative".equals(which) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
		// The button is checked with no front dialog, since it belongs to the dialog itself.
		if (usable(((AlertDialog) d).getButton(b), null)) ((AlertDialog) d).getButton(b).performClick();
	}

	private static Intent intent(String action, String extras) {
		Intent i = new Intent(action);
		for (String f : extras.split("\\s+")) {
			String[] kv = f.split("=", 2);
			if (kv.length < 2) continue;
			// Values of up to nine digits, optionally negative, become ints, so they always fit;
			// true and false become booleans; anything else stays a string. For example, "level=42
			// plugged=true src=usb" gives 42, true and "usb".
			if (kv[1].matches("-?\\d{1,9}")) i.putExtra(kv[0], Integer.parseInt(kv[1]));
			else if (kv[1].matches("true|false")) i.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
			else i.putExtra(kv[0], kv[1]);
		}
		return i;
	}

	/** The user pulls the swipe container down: unless disabled, it spins and calls its refresh listener. */
	private void refresh(String idName) {
		android.support.v4.widget.SwipeRefreshLayout s = (android.support.v4.widget.SwipeRefreshLayout) view(idName);
		if (!s.isEnabled()) return;
		// setRefreshing(true) only shows the spinner, so the listener is read from the layout's
		// private field and called directly.
		s.setRefreshing(true);
		((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) org.robolectric.util.ReflectionHelpers.getField(s, "mListener")).onRefresh();
	}

	/** The user's finger goes down at x0 y0 of the view (px), moves to x1 y1 and lifts. */
	private void drag(View v, String[] xy) {
		float x0 = Float.parseFloat(xy[0]), y0 = Float.parseFloat(xy[1]), x1 = Float.parseFloat(xy[2]), y1 = Float.parseFloat(xy[3]);
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Ten moves 20 ms apart cover the path in equal steps. From 0,0 to 100,0 the moves fall at
		// x 10, 20 and so on up to 100, and the lift comes 220 ms after the press.
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, android.view.MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** Delivers an SMS as the radio does: SMS_RECEIVED with a GSM SMS-DELIVER PDU. */
	public void sms(String from, String text) throws Exception {
		Intent i = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The PDU is wrapped in an Object array, the form the pdus extra takes.
		i.putExtra("pdus", new Object[] {deliverPdu(from, text, System.currentTimeMillis())});
		i.putExtra("format", "3gpp");
		app.sendBroadcast(i);
	}

	static byte[] deliverPdu(String from, String text, long time) throws Exception {
		java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
		pdu.write(0x00); // no SMSC address
		pdu.write(0x04); // SMS-DELIVER, no more messages
		String digits = from.replace("+", "");
		// The address length counts digits, not bytes.
		pdu.write(digits.length());
		pdu.write(from.startsWith("+") ? 0x91 : 0x81);
		String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
		// Digits are packed two per byte, with the later digit in the high nibble and an F filler
		// for an odd count: 12345 becomes 0x21, 0x43, 0xF5.
		for (int i = 0; i < padded.length(); i += 2) {
			pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		pdu.write(0x00); // protocol id
		pdu.write(0x00); // GSM 7-bit alphabet
		Calendar c = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(time);
		// The timestamp is written in UTC, with a two-digit year and months counted from 1.
		int[] f = {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0};
		// Each field is written with its digits swapped, so minute 47 becomes 0x74; the final 0 is
		// the time zone field.
		for (int v : f) pdu.write((v % 10) << 4 | (v / 10));
		byte[] ud = GsmAlphabet.stringToGsm7BitPacked(text);
		pdu.write(ud, 0, ud.length); // septet count, then the packed text
		return pdu.toByteArray();
	}

	/** The WebView engine's part: the page at url started and finished loading. */
	private void page(String url) {
		for (View v : views()) {
			if (v instanceof WebView && v.isShown()) {
				WebView web = (WebView) v;
				android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
				// loadUrl records the URL, and the client callbacks are called by hand because no
				// engine loads pages here. Only the first shown WebView receives them.
				web.loadUrl(url);
				client.onPageStarted(web, url, null);
				client.onPageFinished(web, url);
				return;
			}
		}
		throw new IllegalStateException("no web view on screen");
	}

	/** Whether the user can reach the view: shown, enabled and in the window in front (keys: the open dialog's); else says why not. */
	private boolean usable(View v, Dialog front) {
		// The dialog test compares the view's root with the dialog's window, so any activity view
		// is refused while a dialog is open.
		String why = !v.isShown() ? "hidden" : !v.isEnabled() ? "disabled" : front != null && v.getRootView() != front.getWindow().getDecorView() ? "behind the dialog" : null;
		if (why != null) out.println("-> " + name(v.getId()) + " is " + why);
		return why == null;
	}

	/** A touch on the view, or on the row-th row of a list. */
	private void tap(View v, String row) {
		if (!usable(v, null)) return;
		if (row.isEmpty()) v.performClick();
		else {
			android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v;
			int i = Integer.parseInt(row);
			// The child is found relative to the first visible position, so the row must be on
			// screen: row 12 with row 10 first visible is child 2.
			list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
		}
	}

	/** The telephony provider's preferred APN (content://telephony/carriers); the data connection comes up on it, or goes down. */
	private void apn(String name) {
		if (!carriers) {
			carriers = true;
			android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
			info.authority = "telephony";
			// The provider is built only once, under the telephony authority, so the app's carrier
			// queries reach Carriers.
			Robolectric.buildContentProvider(Carriers.class).create(info);
		}
		Carriers.apn = name;
		Intent i = new Intent("android.intent.action.ANY_DATA_STATE").putExtra("apnType", "default");
		// "none" reports the data connection as down and leaves the table empty; any other name
		// reports it as connected on that APN.
		app.sendBroadcast("none".equals(name) ? i.putExtra("state", "DISCONNECTED") : i.putExtra("state", "CONNECTED").putExtra("apn", name));
	}

	/** The phone's APN table: one row, the preferred APN. */
	public static class Carriers extends android.content.ContentProvider {
		/**
		 * Static, so the provider instance that Robolectric created reads the value the apn step
		 * set.
		 */
		static String apn;

		@Override public boolean onCreate() { return true; }
		@Override public android.database.Cursor query(android.net.Uri uri, String[] cols, String sel, String[] args, String order) {
			android.database.MatrixCursor c = new android.database.MatrixCursor(cols);
			if (!"none".equals(apn)) {
				Object[] row = new Object[cols.length];
				// Only the _id and apn columns get values: the id is 1, and every other requested
				// column is null.
				for (int i = 0; i < cols.length; i++) row[i] = "_id".equals(cols[i]) ? (Object) 1 : "apn".equals(cols[i]) ? apn : null;
				c.addRow(row);
			}
			return c;
		}
		@Override public String getType(android.net.Uri uri) { return null; }
		@Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
		@Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
		@Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	/** The access points a Wi-Fi scan finds: SSID or SSID:capabilities (e.g. Cafe:[WPA2-PSK]). */
	private void scan(String aps) {
		List<android.net.wifi.ScanResult> results = new ArrayList<>();
		for (String ap : aps.split("\\s+")) {
			android.net.wifi.ScanResult r = new android.net.wifi.ScanResult();
			// The text before the first colon is the SSID; without a colon the capabilities are
			// [ESS].
			r.SSID = ap.split(":")[0];
			r.capabilities = ap.contains(":") ? ap.substring(ap.indexOf(':') + 1) : "[ESS]";
			results.add(r);
		}
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setScanResults(results);
		// The broadcast lets registered receivers read the new results.
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	/** The platform's Wi-Fi hotspot, with its configuration: WifiManager reports its state (13 on, 11 off) and the system announces it. */
	private void hotspot(boolean on) {
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// A default configuration is added only when none exists, so an existing configuration is
		// kept.
		if (wm.getWifiApConfiguration() == null) {
			android.net.wifi.WifiConfiguration ap = new android.net.wifi.WifiConfiguration();
			ap.SSID = "AndroidAP";
			wm.setWifiApConfiguration(ap);
		}
		Object service = org.robolectric.util.ReflectionHelpers.getField(wm, "mService");
		Integer state = on ? 13 : 11;
		// The manager's binder is wrapped so that only the AP state query is answered here; every
		// other call goes to the previous service. Repeated steps therefore wrap the previous
		// proxy.
		org.robolectric.util.ReflectionHelpers.setField(wm, "mService", java.lang.reflect.Proxy.newProxyInstance(wm.getClass().getClassLoader(),
				new Class<?>[] {android.net.wifi.IWifiManager.class}, (o, m, a) -> "getWifiApEnabledState".equals(m.getName()) ? state : m.invoke(service, a)));
		app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", (int) state));
	}

	/** The page's script calls a JavaScript interface the app added (name.method) with the text. */
	private void js(String call, String text) throws Exception {
		for (View v : views()) {
			Object o = v instanceof WebView && v.isShown() ? shadowOf((WebView) v).getJavascriptInterface(call.split("\\.")[0]) : null;
			if (o != null) {
				// Only a method taking one String, declared on the object's own class, is looked
				// up; it is made accessible so that non-public methods also work.
				java.lang.reflect.Method m = o.getClass().getDeclaredMethod(call.split("\\.")[1], String.class);
				m.setAccessible(true);
				m.invoke(o, text);
				return;
			}
		}
		throw new IllegalStateException("no web view with " + call + " on screen");
	}

	private void widget(String provider) throws Exception {
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		// The widget service proxy is installed before the first widget is created.
		if (widgets.isEmpty()) widgetService(awm);
		ComponentName cn = new ComponentName(app, "com.selsavan.widget." + provider);
		android.content.pm.ActivityInfo info = app.getPackageManager().getReceiverInfo(cn, android.content.pm.PackageManager.GET_META_DATA);
		android.content.res.XmlResourceParser xml = info.loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		while (xml.getEventType() != android.content.res.XmlResourceParser.START_TAG) xml.next();
		// Reads initialLayout from the first start tag of the provider's XML, reached by the loop
		// above; it is 0 if the attribute is missing.
		int layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
		int id = shadowOf(awm).createWidget(Class.forName(cn.getClassName()).asSubclass(android.appwidget.AppWidgetProvider.class), layout);
		widgets.add(id);
	}

	/** The system's widget service: a provider's update reaches its widgets on the launcher's thread; a list's rows come from the RemoteViewsService it names. */
	private void widgetService(AppWidgetManager awm) {
		android.os.Handler main = new android.os.Handler(Looper.getMainLooper());
		org.robolectric.util.ReflectionHelpers.setField(awm, "mService", java.lang.reflect.Proxy.newProxyInstance(awm.getClass().getClassLoader(),
				new Class<?>[] {com.android.internal.appwidget.IAppWidgetService.class}, (o, m, a) -> {
			// Only provider-wide updates and data-change notices are handled. Both are posted to
			// the main looper, so the app's call returns before they take effect.
			if ("updateAppWidgetProvider".equals(m.getName())) {
				// The ids are read when the update is made, not when it is delivered.
				int[] ids = awm.getAppWidgetIds((ComponentName) a[0]);
				main.post(() -> {
					awm.updateAppWidget(ids, (android.widget.RemoteViews) a[1]);
					// The RemoteViews' private action list is searched for adapter-intent actions,
					// whose service supplies the rows of that list view.
					for (Object x : (List<?>) org.robolectric.util.ReflectionHelpers.getField(a[1], "mActions")) {
						if (!x.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) continue;
						Intent i = org.robolectric.util.ReflectionHelpers.getField(x, "mIntent");
						// A widget keeps the first factory it got; later updates do not replace
						// it.
						for (int id : ids) if (!rows.containsKey(id)) rows.put(id, new java.util.AbstractMap.SimpleEntry<>((Integer) org.robolectric.util.ReflectionHelpers.getField(x, "mViewId"), factory(i)));
					}
				});
			} else if ("notifyAppWidgetViewDataChanged".equals(m.getName())) {
				// The factory of each notified widget re-reads its data on the main looper, after
				// any updates posted earlier.
				for (int id : (int[]) a[1]) main.post(() -> { if (rows.containsKey(id)) rows.get(id).getValue().onDataSetChanged(); });
			}
			// Calls with boolean results return false, and all others return null.
			return m.getReturnType() == boolean.class ? (Object) false : null;
		}));
	}

	private android.widget.RemoteViewsService.RemoteViewsFactory factory(Intent i) {
		try {
			// Builds and creates the named RemoteViewsService with the adapter intent and asks it
			// for a factory. onCreate is called once here, before any rows are requested.
			android.widget.RemoteViewsService.RemoteViewsFactory f = ((android.widget.RemoteViewsService) Robolectric.buildService(
					Class.forName(i.getComponent().getClassName()).asSubclass(android.app.Service.class), i).create().get()).onGetViewFactory(i);
			f.onCreate();
			return f;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The user touches a view of a widget (its id, or the first widget of that provider). */
	private void wtap(String widget, String idName) {
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		// A numeric argument is a widget id; otherwise the provider's simple class name picks that
		// provider's first widget.
		int id = widget.matches("\\d+") ? Integer.parseInt(widget) : awm.getAppWidgetIds(new ComponentName(app, "com.selsavan.widget." + widget))[0];
		// The click runs on the view the shadow built from the widget's last RemoteViews, so its
		// click intents are sent.
		shadowOf(awm).getViewFor(id).findViewById(id(idName)).performClick();
	}

	/** The GPS is on and reports a fix at latitude, longitude (degrees). */
	private void location(double lat, double lon) {
		android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
	}

	// ----- the phone's loop

	/** Runs what the app posted, its service starts and the activities it started; waits ms. */
	public void settle(long ms) throws Exception {
		// The app's clock moves by ms in all, however slow the machine; real time passes too
		long left = ms;
		// Each round runs posted work, starts services and brings up activities before time moves
		// on, so work triggered along the way is reached. With ms 0 the loop runs once; 250 ms
		// passes in steps of 100, 100 and 50.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Host.runStartedServices();
			bringUpStartedActivities();
			long d = Math.min(100, left);
			if (d > 0) {
				Thread.sleep(d);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d));
				left -= d;
			}
		} while (left > 0);
		// A final idle runs what the last time step made due.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void bringUpStartedActivities() {
		Intent next;
		ShadowApplication sa = shadowOf(app);
		// Loops until the front activity is not finishing, because the activity resumed below a
		// finishing one may itself start or finish others.
		while (true) {
			while ((next = sa.getNextStartedActivity()) != null) {
				show(next);
			}
			Activity top = activity();
			if (top == null || !top.isFinishing()) return;
			// Follows the system's lifecycle order: pause, stop and destroy the top activity, then
			// restart and resume the one below it.
			stack.remove(stack.size() - 1).pause().stop().destroy();
			if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
		}
	}

	private void show(Intent intent) {
		ComponentName cn = intent.getComponent();
		// Implicit intents and intents for other apps are only printed, since the system would
		// hand them to another app.
		if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
			out.println("-> intent " + intent + (intent.getData() != null ? " " + intent.getData() : ""));
			return;
		}
		try {
			Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
			// Either the clear-top flag or the singleTask launch mode makes an existing instance
			// of the class be reused.
			boolean clear = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
					|| app.getPackageManager().getActivityInfo(cn, 0).launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK;
			// Searches from the top down. Without clear the search finds nothing, so a new
			// instance is pushed.
			int at = stack.size() - 1;
			while (at >= 0 && !(clear && stack.get(at).get().getClass() == cls)) at--;
			if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
			if (at >= 0) {
				// The running one gets the intent; the activities above it are cleared
				ActivityController<? extends Activity> c = stack.get(at);
				c.newIntent(intent);
				boolean below = at < stack.size() - 1;
				if (below) c.restart();
				c.resume();
				// The old top stops only after the reused activity has resumed, and then every
				// activity above it is destroyed.
				if (below) stack.get(stack.size() - 1).stop();
				while (stack.size() > at + 1) stack.remove(stack.size() - 1).destroy();
				out.println("-> activity " + cls.getSimpleName() + " (brought to front)");
				return;
			}
			if (!stack.isEmpty()) stack.get(stack.size() - 1).stop();
			// setup runs create, start, post-create, resume and visible, as a normal launch does.
			stack.add(Robolectric.buildActivity(cls, intent).setup());
			out.println("-> activity " + cls.getSimpleName());
		} catch (ClassNotFoundException | android.content.pm.PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	// ----- what the screen shows

	public View view(String idName) {
		int id = id(idName);
		Dialog d = openDialog();
		// The dialog's window is searched first, so a dialog view takes precedence over an
		// activity view with the same id.
		View v = d != null && d.getWindow() != null ? d.getWindow().getDecorView().findViewById(id) : null;
		if (v == null) v = activity().findViewById(id);
		if (v == null) throw new IllegalStateException("no view " + idName + " on screen");
		return v;
	}

	public int id(String name) {
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		// Falls back to the framework's ids, such as android:id/button1.
		if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
		if (id == 0) throw new IllegalArgumentException("no id " + name);
		return id;
	}

	private String name(int id) {
		try {
			return app.getResources().getResourceEntryName(id);
		} catch (Exception e) {
			// Returns an empty name for ids without a resource entry, such as views with no id.
			return "";
		}
	}

	/** The dialog on top, leaving out those of an activity behind the front one (their window is hidden with it). */
	public Dialog openDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			// Unwraps context wrappers to reach the activity that owns the dialog, if there is
			// one.
			Context c = shown.get(i).getContext();
			while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) c = ((android.content.ContextWrapper) c).getBaseContext();
			// Dialogs not tied to any activity always count; an activity's dialog counts only when
			// that activity is in front.
			if (shown.get(i).isShowing() && (!(c instanceof Activity) || c == activity())) return shown.get(i);
		}
		return null;
	}

	private List<View> views() {
		List<View> all = new ArrayList<>();
		Dialog d = openDialog();
		// Dialog views are listed first, so menu, page and js find the dialog's views before the
		// activity's.
		if (d != null && d.getWindow() != null) collect(d.getWindow().getDecorView(), all);
		if (activity() != null) collect(activity().getWindow().getDecorView(), all);
		return all;
	}

	private static void collect(View v, List<View> all) {
		all.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), all);
		}
	}

	/** The visible texts with their id names, the open dialog, new toasts and the notifications. */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		if (activity() != null) {
			sb.append("activity ").append(activity().getClass().getSimpleName()).append('\n');
			texts(activity().getWindow().getDecorView(), sb);
		}
		Dialog d = openDialog();
		if (d != null) {
			sb.append("dialog\n");
			if (d.getWindow() != null) texts(d.getWindow().getDecorView(), sb);
		}
		// The shown toasts are read only after at least one toast has been shown.
		List<Toast> toasts = ShadowToast.shownToastCount() > 0 ? shadowOf(app).getShownToasts() : new ArrayList<Toast>();
		for (int i = toastsSeen; i < toasts.size(); i++) {
			View tv = toasts.get(i).getView();
			// Custom toast views are printed by their texts; otherwise the shadow's latest toast
			// text is used.
			sb.append("toast ").append(tv != null ? textsOf(tv) : ShadowToast.getTextOfLatestToast()).append('\n');
		}
		toastsSeen = toasts.size();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			sb.append("notification ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
					.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		}
		for (int id : widgets) {
			View w = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
			sb.append("widget ").append(id).append(' ').append(w != null ? textsOf(w) : "").append('\n');
			View list = rows.containsKey(id) && w != null ? w.findViewById(rows.get(id).getKey()) : null;
			// Rows are printed only while the widget's list view is visible; each row is inflated
			// into that list view to read its texts.
			for (int i = 0; list != null && list.getVisibility() == View.VISIBLE && i < rows.get(id).getValue().getCount(); i++) {
				sb.append("widget ").append(id).append(" row ").append(i).append(' ').append(textsOf(rows.get(id).getValue().getViewAt(i).apply(app, (ViewGroup) list))).append('\n');
			}
		}
		return sb.toString();
	}

	private String textsOf(View v) {
		StringBuilder sb = new StringBuilder();
		texts(v, sb);
		return sb.toString().replace('\n', ' ').trim();
	}

	private void texts(View v, StringBuilder sb) {
		// Views hidden through an ancestor are skipped only when attached to a window; detached
		// views, such as toast and widget views, rely on their own visibility check below.
		if (!v.isShown() && v.getParent() != null && v.getWindowToken() != null) return;
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			// Check boxes and switches print on or off even without text, and disabled views add
			// "disabled".
			String state = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "on" : "off") : "";
			if (!v.isEnabled()) state += state.isEmpty() ? "disabled" : ", disabled";
			if ((t != null && t.length() > 0) || v instanceof CompoundButton) {
				// Views without an id print empty brackets.
				sb.append("  [").append(v.getId() > 0 ? name(v.getId()) : "").append("] ").append(t).append(state.isEmpty() ? "" : " [" + state + "]").append('\n');
			}
		}
		// Determinate progress bars print their progress over the maximum, such as 30/100.
		if (v instanceof android.widget.ProgressBar && !((android.widget.ProgressBar) v).isIndeterminate()) {
			android.widget.ProgressBar p = (android.widget.ProgressBar) v;
			sb.append("  [").append(name(v.getId())).append("] ").append(p.getProgress()).append('/').append(p.getMax()).append('\n');
		}
		if (v instanceof WebView) sb.append("  [").append(name(v.getId())).append("] web ").append(shadowOf((WebView) v).getLastLoadedUrl()).append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	/** Draws the window of the screen in front into a PNG. */
	private void shot(String file) throws Exception {
		View root = openDialog() != null ? openDialog().getWindow().getDecorView() : activity().getWindow().getDecorView();
		// The window is laid out at a fixed 720 by 1280 pixels before drawing, whatever the
		// configured screen size.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File f = new File(file);
		// Missing parent directories are created first.
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		try (FileOutputStream fo = new FileOutputStream(f)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);
		}
	}
}
