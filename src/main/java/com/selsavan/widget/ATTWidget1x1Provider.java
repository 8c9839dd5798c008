package com.selsavan.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * 1x1 mobile hotspot widget. It draws once the hotspot is allowed and connectivity exists, and
 * polls until then.
 */
public class ATTWidget1x1Provider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		WidgetUpdator.setMHSWidget(context, true);
	}

	@Override
	public void onDisabled(Context context) {
		WidgetUpdator.setMHSWidget(context, false);
	}
}
