/*
 * A progress bar that paints a primary label centred over the filled part. When a secondary label
 * and secondary progress both exist, it also paints a light separator at the end of the filled
 * part and centres the secondary label over the rest of the secondary segment. Label, colour and
 * size come from XML attributes or setters, each of which schedules a redraw.
 */
package com.selsavan.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

import com.selsavan.R;

public class TextProgressBar extends ProgressBar {

	private String text;
	private String secondarytext;
	private Paint textPaint;
	private int textColor;
	private float textSize;  
	private Context m_context;

	public TextProgressBar(Context context) {

		super(context);

		text = new String("0");
		secondarytext = new String("");
		textColor = Color.GRAY;
		textSize = 15.0f;
		
		m_context = context;
	}

	public TextProgressBar(Context context, AttributeSet attrs) {

		super(context, attrs);
		text = "0";
		secondarytext  = "";
		textColor = Color.GRAY;
		textSize = 15.0f;
		m_context = context;

		setAttrs(attrs);
	}

	public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		text = "0";
		secondarytext = "";
		textColor = Color.GRAY;
		textSize = 15.0f;
		m_context = context;
		setAttrs(attrs);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		// A fresh Paint each draw means colour changes made below for one frame never carry into
		// the next.
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(textColor);
 		textPaint.setTextSize(textSize);

		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		int x = (getWidth() / 2) - (bounds.centerX());
		// Subtracting the bounds' centre centres the text on the chosen point.
		int y = (getHeight() / 2) - (bounds.centerY());
		double d = 0;
		if (getProgress() > 0 && getMax() > 0){
			d = (double) getProgress() / (double) getMax();
			// Centres the label over the filled part: with width 400 and progress 50 of 100, d is
			// 0.5 and the label centres on x 100.
			x = (int) (getWidth() * d) / 2 - (bounds.centerX());
		}
		
		int xPosSeparatorLine = (int) (getWidth() * d) ;  
		
		// The separator moves right 3 dp when the bar is under half full, and left 2 dp when it is
		// over three quarters full.
		if (d < 0.5)
			xPosSeparatorLine = xPosSeparatorLine + getPixelFromDP(3); 
		else if (d > 0.75)
			xPosSeparatorLine = xPosSeparatorLine - getPixelFromDP(2);  
												
		// Below 15% the label is pinned at x 5 instead of centred. It turns black when it ends
		// beyond the separator, over the unfilled part.
		if ( d < 0.15){ 
			//verify if we should write  over the progress to be sure to draw it
			x = 5;
			if (xPosSeparatorLine < x + bounds.width())
				textPaint.setColor(Color.BLACK);	
		}
			
		int prgRightBound = x + bounds.width();
		
      	   //Draw the primary text over the progress bar
           canvas.drawText(text, x, y, textPaint);
       if (secondarytext == null) return;
       if (secondarytext.length()>0 && getSecondaryProgress()>0) {	   //Draw a separator line between the primary and the secondary progress
           Paint paint = new Paint();
           paint.setStyle(Paint.Style.FILL);
           paint.setAntiAlias(true);
           paint.setColor(Color.parseColor("#ffe7e7e7")); 
           canvas.drawRect(xPosSeparatorLine-1, 0.0f, xPosSeparatorLine+1, getHeight(), paint);
           
           textPaint.getTextBounds(secondarytext, 0, secondarytext.length(), bounds);
           // ds is the secondary segment's share of the bar; the label is centred on that segment,
           // measured from the separator.
           double ds = (double) (getSecondaryProgress()-getProgress()) / (double) getMax();
           x = (int) (getWidth() * ds) / 2 - (bounds.centerX()) + xPosSeparatorLine;
           //Bounds checking
           if (x < prgRightBound + 10){
               textPaint.setColor(Color.parseColor("#067ab4"));
        	   x = prgRightBound + 10; 
           }
           if (x < xPosSeparatorLine)
        	   x = xPosSeparatorLine + 5;
           canvas.drawText(secondarytext, x, y, textPaint);
       }
	}
	
	private void setAttrs(AttributeSet attrs) {

		if (attrs != null) {
			// Get the text, color and size from attributes
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TextProgressBar, 0, 0);

			setText(a.getString(R.styleable.TextProgressBar_progressText));
			// When attributes are present, the colour defaults to black rather than the
			// constructors' gray.
			setTextColor(a.getColor(R.styleable.TextProgressBar_progressTextColor, Color.BLACK));
			setTextSize(a.getDimension(R.styleable.TextProgressBar_progressTextSize, 15.0f));
			// A TypedArray must be recycled once its values are read.
			a.recycle();
		}
	}

	public String getText() {

		return text;
	}

 	public synchronized void setText(String text) {
		// Null is stored as an empty string, so onDraw can always measure the text.
		if (text != null)
			this.text = text;
		else
			this.text = "";
		// postInvalidate schedules a redraw and may be called from a non-UI thread.
		postInvalidate();
	}

  	public synchronized void setSecondaryText(String text) {
      	if (text != null)
       	   this.secondarytext = text;
      	else
       	   this.secondarytext = "";
      	postInvalidate();
	}
	
	public int getTextColor() {
		return textColor;
	}

	public synchronized void setTextColor(int textColor) {
		this.textColor = textColor;
		postInvalidate();
	} 

	public float getTextSize() {
		return textSize;
	}

	public synchronized void setTextSize(float textSize) {
		this.textSize = textSize;
		postInvalidate();
	}

	private int getPixelFromDP(int dpValue) {

		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, this.m_context.getResources().getDisplayMetrics());
	}

}
