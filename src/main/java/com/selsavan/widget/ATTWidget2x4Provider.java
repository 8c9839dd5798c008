/*
 * Handles the 2x4 widget's broadcasts. A refresh registers one listener on the enabled location
 * providers, shows the progress bar and runs a GpsThread that reports back through a main-looper
 * handler. When a fix is acquired or the thread's timeout is reached, a worker thread fetches
 * hotspots for that fix, stores them in WidgetUpdator, tells the list its data changed and
 * redraws. The static m_gpsThread is shared by all of these steps and also keeps refreshes from
 * overlapping. View switches are stored in preferences before redrawing, and a row tap looks up
 * the stored hotspot at that index.
 */
package com.selsavan.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.selsavan.R;
import com.selsavan.app.Log;
import com.selsavan.hotspotlocator.GpsThread;
import com.selsavan.hotspotlocator.HotSpotLocation;
import com.selsavan.hotspotlocator.HotspotLocatorHelper;
import com.selsavan.utils.PreferencesUtils;

import java.util.ArrayList;

/**
 * 2x4 hotspot locator widget: Refresh takes a location fix, asks the gateway for the nearby Wi-Fi
 * hotspots and redraws; the list/map buttons switch the view; a list row opens its address.
 */
public class ATTWidget2x4Provider extends AppWidgetProvider {

	private static final String TAG = "ATTAPNWidget";

	public static final String REFRESH_HOTSPOT_LIST = "com.selsavan.widget.REFRESH_HOTSPOT_LIST";
	public static final String SHOW_MAP = "com.selsavan.widget.SHOW_MAP";
	public static final String SHOW_LIST = "com.selsavan.widget.SHOW_LIST";
	public static final String CLICK_ITEM = "com.selsavan.widget.CLICK_ITEM";
	public static final String EXTRA_INDEX = "index";

	/**
	 * Non-null only while a refresh is waiting for its fix; startRefresh sets it and the handler
	 * clears it when the fix or the timeout ends the wait.
	 */
	private static GpsThread m_gpsThread = null;

	/**
	 * Keeps only the most recent fix, from whichever provider reported last; it stays null until
	 * the first fix arrives.
	 */
	public static class GpsLocationListener implements LocationListener {
		private Location m_location = null;

		public synchronized Location getLocation() {
			return m_location;
		}

		@Override
		public synchronized void onLocationChanged(Location location) {
			m_location = location;
		}

		// Required before API 30; provider changes need no action here.
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		WidgetUpdator.updateHotSpot(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (REFRESH_HOTSPOT_LIST.equals(action)) {
			// The application context is passed because the handler and the worker thread keep
			// using it after this broadcast has been handled.
			startRefresh(context.getApplicationContext());
		} else if (SHOW_MAP.equals(action)) {
			PreferencesUtils.setWidgetHotspotView(context, PreferencesUtils.WIDGET_VIEW_MAP);
			WidgetUpdator.updateHotSpot(context);
		} else if (SHOW_LIST.equals(action)) {
			PreferencesUtils.setWidgetHotspotView(context, PreferencesUtils.WIDGET_VIEW_LIST);
			WidgetUpdator.updateHotSpot(context);
		} else if (CLICK_ITEM.equals(action)) {
			// The index is -1 when the extra is missing, and showHotspot ignores it.
			showHotspot(context, intent.getIntExtra(EXTRA_INDEX, -1));
		} else {
			super.onReceive(context, intent);
		}
	}

	private static void startRefresh(final Context context) {
		// One refresh at a time
		if (m_gpsThread != null)
			return;

		final LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		final GpsLocationListener locListener = new GpsLocationListener();
		try {
			// getProviders(true) lists only enabled providers, so with none enabled no fix can
			// arrive and the listener's location stays null.
			for (String provider : locManager.getProviders(true))
				locManager.requestLocationUpdates(provider, 0, 0, locListener, Looper.getMainLooper());
		} catch (SecurityException e) {
			// Removes any registrations made before the permission failure; m_gpsThread is still
			// null here, so a later Refresh can try again.
			locManager.removeUpdates(locListener);
			Log.e(TAG, "Hotspot locator: no location permission");
			return;
		}

		// The provider-wide update shows the progress bar on every 2x4 widget while the fix is
		// awaited.
		RemoteViews views = WidgetUpdator.getHotsSpotsView(context);
		views.setViewVisibility(R.id.progressBar, View.VISIBLE);
		AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, ATTWidget2x4Provider.class), views);

		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				GpsThread thread = m_gpsThread;
				// Messages are ignored until one reports a fix under "acquired" or an
				// "elapsedTime" that has reached the thread's timeout. A message arriving after
				// the refresh ended finds m_gpsThread null and is ignored too.
				if (thread == null || (!b.getBoolean("acquired") && b.getInt("elapsedTime") < thread.getTimeout()))
					return;
				// The thread is marked done and the field is cleared before the hotspot request,
				// so a new Refresh is accepted while the hotspots are still being fetched.
				thread.setState(GpsThread.STATE_DONE);
				m_gpsThread = null;
				// After a timeout without any fix, this passes null.
				requestHotspots(context, locListener.getLocation());
			}
		};
		m_gpsThread = new GpsThread(handler, locManager, locListener, GpsThread.TIMEOUT_60SEC);
		m_gpsThread.start();
	}

	/**
	 * Without a fix the widget is only redrawn. The helper's list is shared and cleared by its next
	 * call, so a copy is kept.
	 */
	private static void requestHotspots(final Context context, final Location location) {
		// The hotspot request runs on its own thread, off the main looper that delivered the
		// message.
		new Thread() {
			@Override
			public void run() {
				if (location != null) {
					ArrayList<HotSpotLocation> list = new HotspotLocatorHelper().GetRequestWiFiLocator(context,
							String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
					// The list and the location are stored before the list view is told its data
					// changed, so the factory's onDataSetChanged reads the new list.
					WidgetUpdator.setHotspotsList(new ArrayList<HotSpotLocation>(list));
					WidgetUpdator.setLocation(location);
				}
				AppWidgetManager manager = AppWidgetManager.getInstance(context);
				int[] ids = manager.getAppWidgetIds(new ComponentName(context, ATTWidget2x4Provider.class));
				// Makes the list of every 2x4 widget query its RemoteViewsFactory again;
				// updateHotSpot then redraws the rest of the widget.
				manager.notifyAppWidgetViewDataChanged(ids, R.id.listViewHotSpots);
				WidgetUpdator.updateHotSpot(context);
			}
		}.start();
	}

	private static void showHotspot(Context context, int index) {
		ArrayList<HotSpotLocation> list = WidgetUpdator.getHotspotsList();
		// The index comes from a row drawn from an earlier copy of the list, so it is checked
		// against the current list; a null list or an index out of range does nothing.
		if (list == null || index < 0 || index >= list.size())
			return;
		HotSpotLocation hs = list.get(index);
		String address = hs.GetAddress1() + ", " + hs.GetCity() + " " + hs.GetState() + " " + hs.GetZipCode();
		// The geo:0,0?q= form asks a maps app to search for the encoded address text rather than
		// for coordinates. For example, 1 Main St, Dallas TX 75201 becomes
		// q=1%20Main%20St%2C%20Dallas%20TX%2075201.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
		// A broadcast receiver's context has no activity task, so the activity must be started in
		// a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "No application shows the hotspot address: " + e);
		}
	}
}
