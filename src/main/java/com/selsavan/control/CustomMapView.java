/*
 * A MapView that, in repaint mode, asks for one extra redraw after each draw that did not itself
 * ask for one. It also keeps its parent from intercepting touch events while a press lasts. The
 * press start sends an empty message to a handler the owner must set before the first touch.
 */
package com.selsavan.control;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

/*
 * Implementation of a simple MapView
 */
public class CustomMapView extends MapView {

	private boolean mustRepaint = true;
	private boolean m_RepaintMode = true;
	private Handler m_MoveMapHandler = null;
	
	public CustomMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomMapView(Context context, String googleMapWebKey) {
		super(context, googleMapWebKey);
	}

	public void setHandlerMoveMap(Handler moveMapHandler){
		m_MoveMapHandler = moveMapHandler;
	}
	
	public void setRepaintMode(boolean actif){
		
		m_RepaintMode = actif;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		// The flag alternates, so the draw triggered here only resets it; this ends the chain
		// instead of looping.
		if(m_RepaintMode){
			if (mustRepaint) {
				invalidateChild(this, null);
				mustRepaint = false;
			} else {
				mustRepaint = true;
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		final int action = ev.getAction();
		switch (action) 
		{
		    case MotionEvent.ACTION_DOWN: 
		    {	
		    	m_MoveMapHandler.sendEmptyMessage(0);
		    	
		    	// Disallow parent to intercept touch events.
		        getParent().requestDisallowInterceptTouchEvent(true);
		              break;
		    }

		    case MotionEvent.ACTION_UP:     
		    {
		            // Allow parent to intercept touch events.
		    	getParent().requestDisallowInterceptTouchEvent(false);
		    	break;
		    }
		}
	
		super.onTouchEvent(ev);

         // Events are always reported as handled, whatever the map did with them.
         return true;
	}
}
