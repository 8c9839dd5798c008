/*
 * Callback receiving the cursor value when a drag ends.
 */
package com.selsavan.control;

public interface CustomCursorEventListener {
     
	void onCursorChanged(long cursorValue);
}
