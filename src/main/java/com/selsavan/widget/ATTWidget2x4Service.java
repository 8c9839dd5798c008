/*
 * Supplies the rows of the 2x4 widget's list. Each factory keeps its own copy of WidgetUpdator's
 * hotspot list, taken in onCreate and again on each onDataSetChanged, and builds one row per
 * entry. Every clickable view of a row gets a fill-in intent holding the row position, which the
 * platform merges into the list's click template.
 */
package com.selsavan.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.selsavan.R;
import com.selsavan.hotspotlocator.HotSpotLocation;

import java.util.ArrayList;

/**
 * Rows of the 2x4 widget's hotspot list, from the list WidgetUpdator holds. A row click fills
 * the provider's CLICK_ITEM template with the row index.
 */
public class ATTWidget2x4Service extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new HotspotViewsFactory(getApplicationContext());
	}

	static class HotspotViewsFactory implements RemoteViewsFactory {
		/**
		 * Each of these row views gets the same fill-in intent, so a tap on any of them reports
		 * the same row.
		 */
		private static final int[] CLICK_IDS = { R.id.ImageViewHotspot, R.id.HotspotNumber, R.id.tvHotspotName,
				R.id.TextViewAddress, R.id.tvHotspotAddress1, R.id.tvHotspotAddress2, R.id.tvHotspotCity,
				R.id.tvHotspotState, R.id.tvHotspotZipCode };

		private final Context m_context;
		private ArrayList<HotSpotLocation> m_hotspotList = new ArrayList<HotSpotLocation>();

		HotspotViewsFactory(Context context) {
			m_context = context;
		}

		@Override
		public void onCreate() {
			onDataSetChanged();
		}

		@Override
		public void onDataSetChanged() {
			ArrayList<HotSpotLocation> list = WidgetUpdator.getHotspotsList();
			// A copy, so that getCount and getViewAt stay consistent even if WidgetUpdator's list
			// is replaced in the meantime; a null list gives an empty one.
			m_hotspotList = (list == null) ? new ArrayList<HotSpotLocation>() : new ArrayList<HotSpotLocation>(list);
		}

		@Override
		public void onDestroy() {
			m_hotspotList.clear();
		}

		@Override
		public int getCount() {
			return m_hotspotList.size();
		}

		@Override
		public RemoteViews getViewAt(int position) {
			HotSpotLocation hs = m_hotspotList.get(position);
			RemoteViews views = new RemoteViews(m_context.getPackageName(), R.layout.uiv3_details_hotspot_row);
			// The shown number starts at 1 while the index sent in the intent starts at 0: row 0
			// shows 1 and sends index 0.
			views.setTextViewText(R.id.HotspotNumber, String.valueOf(position + 1));
			views.setTextViewText(R.id.tvHotspotName, hs.GetName());
			views.setTextViewText(R.id.tvHotspotAddress1, hs.GetAddress1());
			views.setTextViewText(R.id.tvHotspotAddress2, hs.GetAddress2());
			views.setTextViewText(R.id.tvHotspotCity, hs.GetCity());
			views.setTextViewText(R.id.tvHotspotState, hs.GetState());
			views.setTextViewText(R.id.tvHotspotZipCode, hs.GetZipCode());

			Intent fillInIntent = new Intent();
			fillInIntent.putExtra(ATTWidget2x4Provider.EXTRA_INDEX, position);
			for (int id : CLICK_IDS)
				views.setOnClickFillInIntent(id, fillInIntent);
			return views;
		}

		@Override
		public RemoteViews getLoadingView() {
			// Returning null lets the host use its default loading view.
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, which point to different hotspots whenever the list changes, so
			// they are not stable.
			return false;
		}
	}
}
