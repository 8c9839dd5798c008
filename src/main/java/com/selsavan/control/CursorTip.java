/*
 * Shows a popup tip with a title line and a down-pointing arrow, whose left margin is picked from
 * the screen size. A caller hands the layout to setContentView first. It then calls Show to open
 * the window at absolute coordinates, Update to move it and retitle it while open, and dismiss to
 * close it. Show and Update look up child views in the stored root, so they need setContentView to
 * have been called. A touch outside the window also closes it.
 */
package com.selsavan.control;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.devices.DevicesInfo;

public class CursorTip {

	protected Context mContext;

	protected View mRootView;

	protected PopupWindow mWindowTip;

	private ImageView mArrowDown;

	public CursorTip(Context context) {

		mContext = context;

		// window setup
		mWindowTip = new PopupWindow(context);

		// set window background
		mWindowTip.setBackgroundDrawable(new BitmapDrawable());

		mWindowTip.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returning true consumes the outside touch after closing. Every other event
				// returns false and is handled by the window as usual.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {

					mWindowTip.dismiss();
					return true;
				}
				return false;

			}

		});

	}

	/**
	 * Sets the view shown inside the tip window
	 * 
	 * @param root
	 *            custom view to show
	 */
	public void setContentView(View root) {

		mRootView = root;

		mWindowTip.setContentView(mRootView);

	}

	public void Show(View parent, int xPos, int yPos, String text) {

		// window height/width
		mWindowTip.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindowTip.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

		mWindowTip.setTouchable(true);
		mWindowTip.setFocusable(true);
		// Outside-touchable lets ACTION_OUTSIDE events reach the interceptor set in the
		// constructor.
		mWindowTip.setOutsideTouchable(true);

		// set window layout
		mWindowTip.setContentView(mRootView);

		// set content

		TextView textViewHeader = (TextView) mRootView.findViewById(R.id.tv_title);
		// A null text keeps whatever title the view already shows.
		if (text != null)
			textViewHeader.setText(text);

		// show down arrow
		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mArrowDown.getLayoutParams();
		// The arrow's existing layout params are changed in place before showAtLocation, so the
		// window's first layout already uses this margin. Update never recomputes it.
		mlp.leftMargin = getOptimalTipLeftMargin();

		// popup window anchoring
		mWindowTip.showAtLocation(parent, Gravity.NO_GRAVITY, xPos, yPos);

	}

	// Left margin of the tip arrow, chosen from the screen dimensions and size class
	public int getOptimalTipLeftMargin() {
 
		// Returns a pixel margin from nested tests on the default display size, each checked in
		// both orientations. Example: a phone at 720x1280 fails the first test (720 is not under
		// 500) and passes the second, giving 14 for the normal size class. A tablet at 1280x800 on
		// a device other than id 7 passes only the 1180x750 test, giving 21 for xlarge and 8
		// otherwise.
		Boolean SmartPhoneMode = mContext.getResources().getBoolean(R.bool.isSmartphone);
		Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();  // deprecated
		int height = display.getHeight();

		int size = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (SmartPhoneMode == true)
		{
			if(((width < 500) && (height < 850)) || ((width < 850) && (height < 500)))
			{
				return 10;
			}
			if(((width < 750) && (height < 1300)) || ((width < 1300) && (height < 750)))
			{
				if (size == Configuration.SCREENLAYOUT_SIZE_NORMAL)
				{
					return 14;
				}
				else
				{
					return 10;
				}
			}
			else if(((width > 1820) && (height > 1028)) || ((width > 1028) && (height > 1748)))
			{
				if (size == Configuration.SCREENLAYOUT_SIZE_NORMAL)
				{
					return 14;
				}
				else
				{
					return 10;
				}
			}
			else
				return 20;
		}
		else //Tablet Mode
		{
			if(((width > 1820) && (height > 1028))
					|| ((width > 1100) && (height > 1748)))
			{
				if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE)
					return 31;
				else
					return 15;
			}
			else if ( DevicesInfo.getCurrentDevice() == 7)
				return 20;
			else if(((width > 1180) && (height > 750))
					|| ((width > 700) && (height > 1130)))
			{
				if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE)
					return 21;
				else
					return 8;
			}
			else if(((width < 1124) && (height < 700)) || ((width < 700) && (height < 1124)))
			{
				return 20;
			}
			else
				return 20;
		}
	}
	
	
	/**
	 * Changes the title and moves the open window; the -1 width and height passed to update keep
	 * its current size.
	 */
	public void Update(View parent, int xPos, int yPos, String text) {

		// set content
		TextView textViewHeader = (TextView) mRootView.findViewById(R.id.tv_title);
		if (text != null)
			textViewHeader.setText(text);

		// Update popup window anchoring moving the popup.
		mWindowTip.update(xPos, yPos, -1,-1);

	}
	

	public int getHeight() {
		// Returns the height value last set on the window, which after Show is the WRAP_CONTENT
		// constant rather than a measured size.
		return mWindowTip.getHeight();
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {

		mWindowTip.setOnDismissListener(onDismissListener);
	}

	public void dismiss() {

		mWindowTip.dismiss();

	}
}
