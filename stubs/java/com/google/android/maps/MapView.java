/*
 * Stand-in for MapView of the retired Google Maps add-on, which no registry serves. It is a plain,
 * empty view group that draws no map; it has the constructors the app calls and the view
 * behaviour it inherits.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MapView(Context context, String apiKey) {
		super(context);
	}
}
