/*
 * A draggable cursor image along a TextProgressBar, mapping its horizontal position to a value
 * from 0 to an allotted amount. The owner calls setProgress, setMax and setAlloted to supply the
 * bar, the track width in pixels and the full-scale value, then setValue to place the cursor.
 * While a finger is down, the touch listener clamps the position to the track, relabels the cursor
 * and keeps a CursorTip above the bar. When the finger lifts or the gesture is cancelled, the tip
 * closes and the value goes to the registered listener.
 */
package com.selsavan.control;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.selsavan.R;
import com.selsavan.devices.DevicesInfo;
import com.selsavan.utils.UsageMeterUtils;

public class CustomCursor extends ImageView {

	private Context mcontext;
	private TextProgressBar mProgressBar;
	private String text;
	private Paint textPaint;
	/**
	 * Full-scale value: a cursor at the right end of the track maps to exactly this.
	 */
	private long lAlloted = 100;
	private int dataUnits = 2;
	/**
	 * Leftmost allowed X in pixels; a negative value lets the image extend left of its parent's
	 * origin. Outside edit mode, init replaces it with the screen-based value.
	 */
	private int Xmini = -20;
	/**
	 * Half of this, 48, is subtracted from the touch position, so the drag point sits 48 px right
	 * of the cursor's left edge.
	 */
	private static int control_width = 96;
	private int progressWidth = 0;
	private CustomCursorEventListener mListener;

	private CursorTip mCursorTip;
	private LayoutInflater mInflater;
	private View mRootView;
	private Display mDefaultDisplay;

	public CustomCursor(Context context) {
		super(context);
		init(context);
	}

	public CustomCursor(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomCursor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	protected synchronized void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		// Centres the label horizontally on the image, with its baseline on the bottom edge of the
		// view.
		int x = (getWidth() / 2) - (bounds.centerX());
		int y = getHeight();
		canvas.drawText(text, x, y, textPaint);

	}

	private void init(Context context) {
		mcontext = context;
		text = "0 MB";
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(15);
		textPaint.setARGB(255, 255, 103, 0);

		// cursor tip
		mCursorTip = new CursorTip(mcontext);

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with no parent, so it has no measured height until the tip window has laid it
		// out.
		mRootView = (ViewGroup) mInflater.inflate(R.layout.ui_layout_popup_window_tip, null);

		mCursorTip.setContentView(mRootView);

		if(!isInEditMode()){
			this.Xmini = getOptimalXMiniLeftMargin(context);
		}

		this.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				// Touch X is relative to this view, so adding the view's X gives parent
				// coordinates. Example: a touch at 30 on a cursor sitting at 100 gives 30 + 100 -
				// 48 = 82.
				float xleft = event.getX() + v.getX()- (control_width / 2);
				if (xleft < getMini())
					xleft = getMini();
				if (xleft > getMax())
					xleft = getMax();
					
				long lAlertValue = getAlertValue(xleft);
				
				int[] location = new int[2];
				mProgressBar.getLocationOnScreen(location);
				int rootHeight = mRootView.getMeasuredHeight();
				
				// fallback height when the tip has not been measured yet
				if ( rootHeight ==0)
					rootHeight = 73;
				
				Rect anchorRect = new Rect(location[0], location[1],location[0] + mProgressBar.getWidth(), location[1] + mProgressBar.getHeight());
				
				// fixed horizontal offset for one specific device
				if (DevicesInfo.getCurrentDevice() == 11)
				{
				  if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				  {
					  // Only location[0] is overwritten, and anchorRect was already built from the
					  // real location, so only xPos changes.
					  location[0] = 107;
				  }	
				  else
				  {
					  location[0] = 7;
				  }
				}
				
				// The tip is placed 12 dp left of the cursor position, with its bottom edge on the
				// bar's top, because yPos is the bar's top minus the tip height.
				int xPos = location[0] + (int)xleft - getPixelFromDP(12);
				int yPos = anchorRect.top - rootHeight;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setX(xleft);
					updateText(lAlertValue);
					mCursorTip.Show(mProgressBar, xPos, yPos, text);
					v.invalidate();
					break;
				case MotionEvent.ACTION_MOVE:
					v.setX(xleft);

					updateText(lAlertValue);
					mCursorTip.Update(mProgressBar, xPos, yPos, text);
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// A cancel ends the drag the same way as a finger-up.
					mCursorTip.dismiss();
					v.setX(xleft);
					updateText(lAlertValue);
					OnSendEvent(lAlertValue);
					v.invalidate();
					break;
				}

				// Consuming every event, DOWN included, keeps the following MOVE and UP events
				// coming to this listener.
				return true;
			}

		});
	}

	// Minimum cursor position, chosen from the screen dimensions and size class
	public int getOptimalXMiniLeftMargin(Context context) {
		 
		// Uses the same size tests as CursorTip.getOptimalTipLeftMargin, returning negative pixel
		// values. Example: a phone at 1080x1920 fails the first two tests and passes the 1028x1748
		// test. It returns -32 for a normal size class and -27 otherwise.
		Boolean SmartPhoneMode = context.getResources().getBoolean(R.bool.isSmartphone);
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();  // deprecated
		int height = display.getHeight();

		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (SmartPhoneMode == true)
		{
			if(((width < 500) && (height < 850)) || ((width < 850) && (height < 500)))
			{
				return -17;
			}
			if(((width < 750) && (height < 1300)) || ((width < 1300) && (height < 750)))
			{
				if (size == Configuration.SCREENLAYOUT_SIZE_NORMAL)
				{
					return -22;
				}
				else
				{
					return -17;
				}
			}
			else if(((width > 1820) && (height > 1028)) || ((width > 1028) && (height > 1748)))
			{
				if (size == Configuration.SCREENLAYOUT_SIZE_NORMAL)
				{
					return -32;
				}
				else
				{
					return -27;
				}
			}
			else
				return -20;
		}
		else //Tablet Mode
		{
			 
			if(((width > 1820) && (height > 1028))
					|| ((width > 1100) && (height > 1748)))
			{
				if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE)
					return -26;
				else
					return -24;
			}
			else if ( DevicesInfo.getCurrentDevice() == 7)
				return -11;
			else if(((width > 1180) && (height > 750))
					|| ((width > 700) && (height > 1130)))
			{
				if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE)
					return -24;
				else
					return -14;
			}
			else if(((width < 1124) && (height < 700)) || ((width < 700) && (height < 1124)))
			{
				return -11;
			}
			else
				return -16;
		}
	}

	private int getMini() {
		return Xmini;
	}

	private int getMax() {
		return getMini() + progressWidth;
	}

	private void updateText(long lAlertValue) {
		if (lAlertValue != -1)
			this.text = UsageMeterUtils.bytesToReadableWithUnitsxDigits(lAlertValue, dataUnits);
	}

	private long getAlertValue(float xleft) {

		// Divides the offset from the track's left end by pixels per unit, truncating toward zero.
		// Example: with mini -20, progressWidth 400 and lAlloted 100, xleft 180 gives (180 + 20) /
		// 4 = 50.
		return ((long)((xleft - getMini()) / ((float) progressWidth / (float)lAlloted)));
	}

	public void setProgress(TextProgressBar progressBar) {

		this.mProgressBar = progressBar;
	}

	public void setValue(long lAlertValue) {

		// check validity
		if (lAlertValue < 0 || lAlertValue > lAlloted) {
			// An out-of-range value falls back to three quarters of the allotted amount, e.g. 150
			// when lAlloted is 200.
			lAlertValue = (long)(lAlloted * 0.75);
			Log.e("ATTAPNWidget", "Invalid alert value, set to default : " + String.valueOf(lAlertValue));

		}

		// Inverse of getAlertValue: with progressWidth 400, lAlloted 100 and value 25, f is 100
		// and the cursor goes to Xmini + 100.
		float f = (float) progressWidth / (float)lAlloted * (float)lAlertValue;
		float fPosCursor = getMini() + f;

		setX(fPosCursor);

		updateText(lAlertValue);

		invalidate();

	}

	public void setMax(int max) {
		// The track width is the bar width less 3 dp on each side, or 10 dp on each side when the
		// model string contains the checked name. Example: max 500 at density 2 gives 500 - 12 =
		// 488.
		if (Build.MODEL.indexOf("ME302KL") != -1){
			this.progressWidth = max - (getPixelFromDP(10) * 2);  
		}
		else{
			this.progressWidth = max - (getPixelFromDP(3) * 2);  
		}
	}

	public void setAlloted(long lalloted, int units) {

		this.lAlloted = lalloted;
		// units is passed as the second argument of the readable-size formatter that builds the
		// label.
		this.dataUnits = units;
	}

	public void setTextSize(float textSize) {
		this.textPaint.setTextSize(textSize);
	}

	public void setTextFont(Typeface font) {
		this.textPaint.setTypeface(font);
	}

	private void OnSendEvent(long lAlertValue) {

		// Called only at the end of a drag, so the listener sees the released value, not
		// intermediate ones.
		if (mListener != null && lAlertValue != -1)
			mListener.onCursorChanged(lAlertValue);

	}

	public void setCustomEventListener(CustomCursorEventListener eventListener) {
		mListener = eventListener;
	}

	private int getPixelFromDP(int dpValue) {

		// Converts dp to pixels for the current density and truncates; 12 dp at density 1.5 gives
		// 18.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, this.mcontext.getResources().getDisplayMetrics());
	}
}
