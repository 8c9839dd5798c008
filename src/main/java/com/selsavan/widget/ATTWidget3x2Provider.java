/*
 * Runs ATTWidgetProvider's update unchanged, with WIDGET_3x2 as the size it passes on.
 */
package com.selsavan.widget;

public class ATTWidget3x2Provider extends ATTWidgetProvider {

	@Override
	protected int getWidgetSize() {
		return WidgetUpdator.WIDGET_3x2;
	}
}
