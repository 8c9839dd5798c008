/*
 * Switches which of several LinearLayout panels under a root view is shown. The layouts table,
 * given once at construction, pairs a view constant (column 0) with a layout id (column 1).
 * ShowView and HideAllViews walk the whole view tree under mainLayout and set each listed layout
 * VISIBLE or GONE, while ShowSubLayout only turns extra layouts on. The constant last shown is
 * kept so getCurrentLayoutId can report it.
 */
package com.selsavan.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ViewManager {
	// these views are exclusive
	public static final int SHOW_VIEW_ACTIVATION_SCREEN = 1;
	public static final int SHOW_VIEW_WIFI_ONLY_DEVICE = 2;
	public static final int SHOW_VIEW_INDIVIDUEL_PLAN = 3;
	public static final int SHOW_VIEW_INTERNATIONAL_PLAN = 4;
	public static final int SHOW_VIEW_NO_INTERNATIONAL_PLAN = 5;
	public static final int SHOW_VIEW_MOBILE_SHARE_PLAN = 6;
	public static final int SHOW_LAYOUT_USAGE_DATA_PLAN = 7;
	public static final int SHOW_VIEW_ERROR_MESSAGE = 8;
	public static final int SHOW_VIEW_INTERNATIONAL_ROAMING = 9;
	public static final int SHOW_VIEW_GOPHONE_MESSAGE = 11;
	public static final int SHOW_VIEW_GOPHONE_NO_APN = 12;
	public static final int SHOW_VIEW_NO_SIM_CARD = 13;
	public static final int SHOW_VIEW_PRIMARY_USER = 14;
	public static final int SHOW_VIEW_ACTIVATION_WIZARD = 16;
	public static final int SHOW_VIEW_GOPHONE_ACTIVATION = 17;
	public static final int SHOW_VIEW_CRICKET_WIRELESS = 18;
	public static final int SHOW_VIEW_MOBILE_HOTSPOT = 100;
	public static final int SHOW_VIEW_MOBILE_HOTSPOT_ACTIVATION_POSTPAID = 101;
	public static final int SHOW_VIEW_MOBILE_HOTSPOT_ACTIVATION_PREPAID = 102;

	
	// exclusive Views
	private int m_displayLayoutId = -1;
	/**
	 * Each row is {viewConstant, layoutId}; one layout id may appear in several rows, so a single
	 * panel can serve several constants.
	 */
	private int [][] m_layouts;
	private Activity m_instance = null;

	public ViewManager( Activity instance, int [][] layouts)
	{
		m_instance = instance;
		m_layouts = layouts;
	}

	public void ShowView( int nView, int mainLayout )
	{
		// Reset first: only constants listed in the switch below are displayed. Any other value,
		// such as 3, 4, 5, 6 or 9, leaves this at -1 and the tree untouched, so the panels keep
		// their state while getCurrentLayoutId reports -1.
		m_displayLayoutId = -1;

		switch (nView) {
		case SHOW_VIEW_MOBILE_HOTSPOT:
		case SHOW_VIEW_MOBILE_HOTSPOT_ACTIVATION_POSTPAID:
		case SHOW_VIEW_MOBILE_HOTSPOT_ACTIVATION_PREPAID:
		case SHOW_VIEW_ACTIVATION_SCREEN:
		case SHOW_VIEW_WIFI_ONLY_DEVICE:
		case SHOW_LAYOUT_USAGE_DATA_PLAN:
		case SHOW_VIEW_ERROR_MESSAGE:
		case SHOW_VIEW_GOPHONE_MESSAGE:
		case SHOW_VIEW_GOPHONE_NO_APN:
		case SHOW_VIEW_NO_SIM_CARD:
		case SHOW_VIEW_PRIMARY_USER:
		case SHOW_VIEW_ACTIVATION_WIZARD:
		case SHOW_VIEW_GOPHONE_ACTIVATION:
		case SHOW_VIEW_CRICKET_WIRELESS:
			m_displayLayoutId = nView;
			break;
		}
		
		if (m_displayLayoutId != -1) {
			ViewGroup layout = (ViewGroup) m_instance.findViewById(mainLayout);
	
			if (layout != null) {
				FindLayout(m_displayLayoutId, layout, true);
			}
		}
	}

	/**
	 * Sets every listed layout under mainLayout to GONE.
	 */
	public void HideAllViews(int mainLayout)
	{
		m_displayLayoutId = -1;
		ViewGroup layout = (ViewGroup) m_instance.findViewById(mainLayout);

		if (layout != null) {
			// Passing -1 means a layout stays visible only if a row pairs it with -1; every other
			// listed layout becomes GONE.
			FindLayout(m_displayLayoutId, layout, false);
		}
	}

	private boolean IsKnownLayout(int id) {
		Boolean bknown = false;

		for (int i = 0; i < m_layouts.length; i++) {
			if (m_layouts[i][1] == id) {
				bknown = true;
				break;
			}
		}

		return bknown;
	}

	private boolean IsView(int layoutId, int ViewId) {
		Boolean btoDisplay = false;

		for (int i = 0; i < m_layouts.length; i++) {
			if (m_layouts[i][1] == layoutId && m_layouts[i][0] == ViewId) {
				btoDisplay = true;
				break;
			}
		}

		return btoDisplay;
	}

	private void FindLayout(int displayLayoutId, ViewGroup v, boolean bVisible) {
		for (int i = 0; i < v.getChildCount(); i++) {
			View child = v.getChildAt(i);

			if (child instanceof LinearLayout) {
				LinearLayout l = (LinearLayout) child;
				int id = l.getId();

				if (IsKnownLayout(id)) {
					// Example: with rows {7, a} and {8, b}, ShowView(8, main) makes b VISIBLE and
					// a GONE; LinearLayouts whose id is in no row keep their visibility.
					if (IsView(id, displayLayoutId))
						l.setVisibility(View.VISIBLE);
					else
						l.setVisibility(View.GONE);
				}
			}
			// A LinearLayout is also a ViewGroup, so the walk descends into it too, even one just
			// set GONE, and nested listed layouts are switched as well.
			if (child instanceof ViewGroup) {
				FindLayout(displayLayoutId, (ViewGroup) child, bVisible);
			}
		}
	}

	private void FindSubLayout(int displayLayoutId, ViewGroup v,
			boolean bVisible) {
		for (int i = 0; i < v.getChildCount(); i++) {
			View child = v.getChildAt(i);

			if (child instanceof LinearLayout) {
				LinearLayout l = (LinearLayout) child;
				int id = l.getId();

				if (IsKnownLayout(id)) {
					// There is no else branch, so layouts not paired with nView keep their current
					// visibility; this adds panels on top of what ShowView chose.
					if (IsView(id, displayLayoutId))
						l.setVisibility(View.VISIBLE);
				}
			}
			if (child instanceof ViewGroup) {
				FindSubLayout(displayLayoutId, (ViewGroup) child, bVisible);
			}
		}
	}

	public void ShowSubLayout(int nView, int mainLayout) {
		ViewGroup layout = (ViewGroup) m_instance.findViewById(mainLayout);

		if (layout != null) {
			FindSubLayout(nView, layout, true);
		}
	}

	public int getCurrentLayoutId() {

		return m_displayLayoutId;
	}

}
