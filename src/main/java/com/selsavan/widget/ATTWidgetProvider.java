package com.selsavan.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.selsavan.apnservice.IApnService;
import com.selsavan.app.Log;
import com.selsavan.utils.APNServiceHelper;

/**
 * 4x1 usage/activation widget. The APN service redraws it with its last status; without the
 * service the last operation is redrawn.
 */
public class ATTWidgetProvider extends AppWidgetProvider {

	private static final String TAG = "ATTAPNWidget";

	protected int getWidgetSize() {
		return WidgetUpdator.WIDGET_4x1;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		IApnService service = APNServiceHelper.GetAPNService(context);
		try {
			if (service != null) {
				service.update(getWidgetSize());
				return;
			}
		} catch (Exception e) {
			Log.e(TAG, "Widget update through the APN service failed: " + e);
		}
		WidgetUpdator.updateWidget(context, getWidgetSize(), WidgetUpdator.CURRENT_OPERATION);
	}
}
