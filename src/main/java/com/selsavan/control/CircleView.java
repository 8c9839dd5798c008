/*
 * Custom view that paints a filled, anti-aliased circle, optionally with a drawable stretched over
 * its whole area. init reads color and radius from the CircleView styleable attributes, falling
 * back to the attOrange color and DEFAULT_VIEW_SIZE. onMeasure then fixes the view at twice the
 * radius in both directions.
 */
package com.selsavan.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.selsavan.R;

public class CircleView extends View {
    private static final int DEFAULT_VIEW_SIZE = 32;

    private Paint m_CirclePaint;

    private Drawable m_Drawable;

    // Properties of CircleView
    private int mcircleRadius = DEFAULT_VIEW_SIZE;
    private int m_PaintColor;

    public CircleView(Context context) {
        // The two-argument constructor already runs init and builds the paint, so init runs twice
        // on this path.
        this(context, null);

        init(null, 0);
   }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);

        // Created after init so the paint takes the color init just loaded.
        m_CirclePaint = new Paint();
        m_CirclePaint.setColor(m_PaintColor);
        m_CirclePaint.setAntiAlias(true);
    }

    public void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray circleView = getContext().obtainStyledAttributes(
                attrs, R.styleable.CircleView, defStyle, 0);

        m_PaintColor = circleView.getColor(1, getResources().getColor(R.color.attOrange));

        mcircleRadius = circleView.getInteger(2, DEFAULT_VIEW_SIZE);


        circleView.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Below 2 pixels, height / 2 would be 0 and there is nothing to draw.
        if (getWidth() < 2 || getHeight() < 2) {
            return;
        }

        // Circle centered vertically, with the radius taken from the height
        int center = getHeight() / 2;

        // With height 64 the circle sits at (32, 32) with radius 32, touching all four sides of
        // the square view.
        canvas.drawCircle(center, center, center, m_CirclePaint);

        if (m_Drawable != null) {
            int drawableWidth = getWidth();
            int drawableHeight = getHeight();

            // Stretched to the full view bounds, whatever the drawable's own size or aspect ratio.
            m_Drawable.setBounds(0, 0, drawableWidth, drawableHeight);
            m_Drawable.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Forces the view to have equals height and width (circle shape)
        int width = mcircleRadius * 2;
        int height = width;
        // The parent's measure specs are ignored: the default radius 32 always yields 64 by 64
        // pixels.
        setMeasuredDimension(width, height);
    }

    private Bitmap Resize(Bitmap mbitmap, int maxWidth, int maxHeight){
        // A null bitmap or a nonpositive bound returns the input unchanged.
        if(mbitmap != null && maxHeight > 0 && maxWidth > 0) {
            float width = mbitmap.getWidth();
            float height = mbitmap.getHeight();
            float ratio = width / height;
            // A box wider than tall fits the height, otherwise the width, keeping the ratio: a
            // 100x200 bitmap (ratio 0.5) in a 60x40 box becomes 20x40.
            if ((float) maxWidth / maxHeight > 1) {
                width = maxHeight * ratio;
                height = maxHeight;
            } else {
                height = maxWidth / ratio;
                width = maxWidth;
            }
            mbitmap = Bitmap.createScaledBitmap(mbitmap, (int)width, (int)height, true);
        }
        return mbitmap;
    }

    public void setPaintColor(int color) {
        m_PaintColor = color;

        // Creates the paint if it is missing; the new color shows on the next draw.
        if (m_CirclePaint == null) {
            m_CirclePaint = new Paint();
            m_CirclePaint.setAntiAlias(true);
        }

        m_CirclePaint.setColor(m_PaintColor);
    }

    public void setImageDrawable(int labelResourceID) {
        // From Lollipop on, the drawable is resolved against the application context's theme;
        // older versions use the overload without a theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            m_Drawable = getContext().getResources().getDrawable(labelResourceID, getContext().getApplicationContext().getTheme());
        else
            m_Drawable = getContext().getResources().getDrawable(labelResourceID);

        invalidate();
    }
}
