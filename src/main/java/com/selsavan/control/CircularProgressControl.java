package com.selsavan.control;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * Class CircularProgressControl. Create bitmap for CircularProgressBar
 */
public class CircularProgressControl {

    /**
     * Angles follow Canvas.drawArc: degrees are measured clockwise from 3 o'clock, so 90 is 6
     * o'clock and 270 or -90 is 12 o'clock.
     */
    public static final int DEFAULT_SWEEP_ANGLE = 360;
    public static final int DEFAULT_USAGE_START_ANGLE = 270;
    private static final String DEFAULT_BACKGROUND_COLOR = "#00000000";
    private static final String DEFAULT_FOREGROUND_COLOR = "#ff0000";
    /**
     * Marks a text position as unset.
     */
    private static final int DEFAULT_INT_VALUE = -1000;
    /**
     * The inner radius is a fraction of the outer radius; 0.74 leaves a ring 26% of the outer
     * radius thick.
     */
    private static final float INNER_RADIUS_RATIO = 0.74f;
    private static final Xfermode PORTER_DUFF_CLEAR =
            new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    // control
    private int m_Width = 0;
    private int m_MargeLeft = 0;
    private int m_MargeTop = 0;
    private int m_Height = 0;
    // outside rectangle
    private RectF m_Rect = new RectF();
    // inner rectangle
    private RectF m_RectInner = new RectF();
    // progress background paint
    private Paint m_PaintProgressBackground = new Paint();
    private Paint m_PaintProgressForegroundMyDevice = new Paint();
    private Paint m_PaintProgressForegroundOtherDevice = new Paint();
    private Paint m_PaintProgressForegroundRemaining = new Paint();
    private boolean m_bPieStyle = false;
    // background paint
    private Paint m_PaintBackground = new Paint();
    // paint for 1st text
    private Paint m_PaintText = new Paint();
    // paint for 2nd text
    private Paint m_PaintText2 = new Paint();
    private String m_Text = "";
    private String m_Text2 = "";
    private String m_OverageText = "";

    private Paint m_PaintOverageText = new Paint();

    // custom margin for text as top displacement
    private int m_TextMarginTop = 0;

    // position of 1st and 2nd text
    private int m_TextPosition = DEFAULT_INT_VALUE;
    private int m_Text2Position = DEFAULT_INT_VALUE;
    private int m_OverageTextPosition = DEFAULT_INT_VALUE;
    private int m_ValueMyDevice = 0;
    private int m_ValueOtherDevice = 0;
    private int m_MaxValue = 100;
    // bitmap
    private Bitmap m_Bitmap = null;
    // inner radius
    private float m_Inner_Radius_Ratio = INNER_RADIUS_RATIO;
    // start angle of usage sweep
    private int m_StartAngle = DEFAULT_USAGE_START_ANGLE;
    // angle of usage sweep
    private int m_SweepAngle = DEFAULT_SWEEP_ANGLE;
    // JUST FOR TEST
    // paint for drawing rectangles in order to metrics
    private Paint m_PaintTest = new Paint();
    // logo!!
    private Bitmap m_bmpLogo = null;
    // control type
    private CONTROL m_ControlType = CONTROL.TYPE_DEFAULT;
    private boolean m_bShowText = true;
    private float m_weightCircle = 0;
    private int m_progressKind;
    private Rect m_linebounds = new Rect();
    private boolean m_bDrawArrows = true;

    /**
     * Constructor you get a default values.
     */
    public CircularProgressControl() {
        super();
        // only one color is used for central round
        m_PaintProgressBackground.setColor(Color.parseColor(DEFAULT_BACKGROUND_COLOR));
        m_PaintProgressBackground.setAntiAlias(true);
        // set foreground for different CircularProgressBar
        // foreground for my sharing
        m_PaintProgressForegroundMyDevice.setColor(Color.parseColor(DEFAULT_FOREGROUND_COLOR));
        m_PaintProgressForegroundMyDevice.setAntiAlias(true);
        // foreground for other's sharing
        m_PaintProgressForegroundOtherDevice.setColor(Color.parseColor(DEFAULT_FOREGROUND_COLOR));
        m_PaintProgressForegroundOtherDevice.setAntiAlias(true);
        // paint for the remaining arc
        m_PaintProgressForegroundRemaining.setColor(Color.parseColor("#666666"));
        m_PaintProgressForegroundRemaining.setAntiAlias(true);
        // The clear transfer mode makes every shape drawn with this paint punch fully transparent
        // pixels instead of painting color. By default, the inner circle, the 1-degree separator
        // cuts and the arrow notches therefore become holes in the ring. setPaintBackground drops
        // the mode and turns them into solid fills.
        m_PaintBackground.setXfermode(PORTER_DUFF_CLEAR);
        m_PaintBackground.setAntiAlias(true);
        m_PaintText.setColor(Color.parseColor(DEFAULT_FOREGROUND_COLOR));
        m_PaintText.setTextSize(50);
        m_PaintText.setAntiAlias(true);
        m_PaintText2.setColor(Color.parseColor(DEFAULT_FOREGROUND_COLOR));
        m_PaintText2.setTextSize(25);
        m_PaintText2.setAntiAlias(true);
        m_PaintOverageText.setColor(Color.parseColor(DEFAULT_FOREGROUND_COLOR));
        m_PaintOverageText.setTextSize(20);
        m_PaintOverageText.setAntiAlias(true);
        // paint for drawing rectangles
        // color is not important
        m_PaintTest.setColor(Color.parseColor(DEFAULT_FOREGROUND_COLOR));
        m_PaintTest.setStyle(Paint.Style.FILL);
    }

    public void setControl(CONTROL control) {
        m_ControlType = control;
    }

    public CONTROL getControl() {
        return m_ControlType;
    }

    /**
     * Set first row string
     *
     * @param text String for the row
     */
    public void setText(String text) {
        // The text, color, size and position setters only store values. The bitmap changes at the
        // next updateBitmap or redrawing setter.
        m_Text = text;
    }

    /**
     * Set the second row string
     *
     * @param text String to set
     */
    public void setText2(String text) {
        m_Text2 = text;
    }

    /**
     * Vertical position respect to central of control
     *
     * @param textPos vertical displacement for text (-/+ Up/Down direction)
     */
    public void setTextPosition(int textPos) {
        m_TextPosition = textPos;
    }

    public void setText2Position(int text2Pos) {
        m_Text2Position = text2Pos;
    }

    public void setOverageTextPosition(int pos) {
        m_OverageTextPosition = pos;
    }

    /**
     * Set image size
     *
     * @param w Width
     * @param h Height
     */
    public void setSize(int w, int h) {
        // Example: 200 x 200 gives an outer radius of 100 and an inner circle of radius 74
        // spanning 26..174. The current ratio is used, and nothing is redrawn here.
        m_Width = w;
        m_Height = h;
        m_Rect = new RectF(0, 0, m_Width, m_Height);
        // calculate the inner radius
        float innerRadius = Math.min(m_Rect.width() / 2, m_Rect.height() / 2) * m_Inner_Radius_Ratio;
        // set inner rectangle
        m_RectInner.set(m_Rect.width() / 2 - innerRadius, m_Rect.height() / 2 - innerRadius,
                m_Rect.width() / 2 + innerRadius, m_Rect.height() / 2 + innerRadius);
    }

    /**
     * Set paint object for 1st paint
     *
     * @param i integer color(ex. "#ff0000" )
     */
    public void setPaintProgressBackground(int i) {
        m_PaintProgressBackground.setColor(i);
        m_PaintProgressBackground.setAntiAlias(true);
    }

    /**
     * Set paint object for 2nd paint
     *
     * @param i Integer color(ex. "#ff0000" )
     */
    public void setPaintProgressForegroundMyDevice(int i) {
        m_PaintProgressForegroundMyDevice.setColor(i);
        m_PaintProgressForegroundMyDevice.setAntiAlias(true);
    }

    public void setPaintProgressForegroundOtherDevice(int i) {
        m_PaintProgressForegroundOtherDevice.setColor(i);
        m_PaintProgressForegroundOtherDevice.setAntiAlias(true);
    }

    /**
     * Set inner circle color
     *
     * @param i Integer color(ex. "#ff0000" )
     */
    public void setPaintBackground(int i) {
        // Removing the clear transfer mode is what lets the color take effect. If the mode were
        // kept, the inner circle, the separators and the notches would stay transparent whatever
        // color is set here.
        m_PaintBackground.setXfermode(null);
        m_PaintBackground.setColor(i);
        m_PaintBackground.setAntiAlias(true);
    }

    /**
     * Set pixel number as margin top for text
     *
     * @param textMargin pixel number
     */
    public void setTextMarginTop(int textMargin) {
        m_TextMarginTop = textMargin;
    }

    /**
     * Set text color
     *
     * @param textColor Integer color(ex. "#ff0000" )
     */
    public void setTextColor(int textColor) {
        m_PaintText.setColor(textColor);
        m_PaintText.setAntiAlias(true);
    }

    /**
     * Set text size
     *
     * @param textSize size in pixel
     */
    public void setTextSize(int textSize) {
        m_PaintText.setTextSize(textSize);
    }

    /**
     * Set bold(if true) for text
     *
     * @param bold bool value
     */
    public void setTextBold(boolean bold) {
        m_PaintText.setFakeBoldText(bold);
    }

    /**
     * Set type face
     *
     * @param typeface Typeface
     */
    public void setTextTypeface(Typeface typeface) {
        m_PaintText.setTypeface(typeface);
    }

    public void setText2Typeface(Typeface typeface) {
        m_PaintText2.setTypeface(typeface);
    }

    public void setOverageTextTypeface(Typeface typeface) {
        m_PaintOverageText.setTypeface(typeface);
    }

    /**
     * Set text2 color
     *
     * @param textColor Integer color(ex. "#ff0000" )
     */
    public void setText2Color(int textColor) {
        m_PaintText2.setColor(textColor);
        m_PaintText2.setAntiAlias(true);
    }

    /**
     * Set text2 size
     *
     * @param textSize size in pixel
     */
    public void setText2Size(int textSize) {
        m_PaintText2.setTextSize(textSize);
    }

    public void setOverageText(String str) {
        m_OverageText = str;
    }

    public void setOverageTextColor(int textColor) {
        m_PaintOverageText.setColor(textColor);
        m_PaintOverageText.setAntiAlias(true);
    }

    public void setOverageTextSize(int textSize) {
        m_PaintOverageText.setTextSize(textSize);
    }

    /**
     * @param startAngleParam start angle of the usage sweep
     */
    public void setStartAngle(int startAngleParam) {
        // update variables
        m_StartAngle = startAngleParam;
        // update the bitmap
        updateBitmap();
    }

    /**
     * @param sweepAngleParam angle of the usage sweep
     */
    public void setSweepAngle(int sweepAngleParam) {
        // update variables
        m_SweepAngle = sweepAngleParam;
        // update the bitmap
        updateBitmap();
    }

    /**
     * Get the progress bitmap
     *
     * @return Bitmap
     */
    public Bitmap getBitmap() {
        return m_Bitmap;
    }

    /**
     * Both values are percents of the sweep. The bitmap is redrawn at once.
     */
    public void setValues(int myDevice, int otherDevice) {
        // set variables
        m_ValueMyDevice = myDevice;
        m_ValueOtherDevice = otherDevice;
        // update bitmap
        updateBitmap();
    }

    /**
     * Stored only; nothing is redrawn.
     */
    public void setMax(int maxValue) {
        m_MaxValue = maxValue;
    }

    public int getMax() {
        return m_MaxValue;
    }

    public void setRatio(float ratio) {
        m_Inner_Radius_Ratio = ratio;
        // calculate the inner radius
        m_Rect = new RectF(m_MargeLeft, m_MargeTop, m_Width - m_MargeLeft, m_Height - m_MargeTop);
        float innerRadius = Math.min(m_Rect.width() / 2, m_Rect.height() / 2) * m_Inner_Radius_Ratio;
        // set inner rectangle
        m_RectInner.set(m_MargeLeft + m_Rect.width() / 2 - innerRadius,
                m_MargeTop + m_Rect.height() / 2 - innerRadius,
                m_MargeLeft + m_Rect.width() / 2 + innerRadius,
                m_MargeTop + m_Rect.height() / 2 + innerRadius);
        // update bitmap
        updateBitmap();
    }

    public float getRatio() {
        return m_Inner_Radius_Ratio;
    }

    /**
     * The margin only reaches the rectangles at the next setRatio. The arrow positions read it on
     * every update.
     */
    public void SetMargeLeft(int marge) {
        m_MargeLeft = marge;

    }

    public void SetMargeTop(int marge) {
        m_MargeTop = marge;

    }

    public void setLogo(Bitmap logo) {
        m_bmpLogo = logo;
    }

    /**
     * Redraws at once, so the new flag applies immediately.
     */
    public void ShowText(boolean bShow) {
        m_bShowText = bShow;
        updateBitmap();
    }

    public Rect getLinebounds() {
        return m_linebounds;
    }

    /**
     * Update bitmap with new values of data member
     */
    public void updateBitmap() {
        // This is reset before the size check. getLinebounds therefore returns an empty Rect after
        // any update that did not lay out a wrapped second text, including an update skipped for
        // lack of size.
        m_linebounds = new Rect();
        // if RectF outside circle is not manager stop update bitmap
        if (m_Rect == null || m_Rect.isEmpty()) {
            return;
        }
        // create the bitmap for current width and height
        m_Bitmap = Bitmap.createBitmap(m_Width, m_Height, Bitmap.Config.ARGB_8888);
        // create a canvas for the bitmap
        Canvas canvasOfBackground = new Canvas(m_Bitmap);
        // draw circle. the radius coincide with the (width / 2) - 1
        canvasOfBackground.drawCircle(m_Width / 2, m_Height / 2, (m_Width / 2) - 1,
                m_PaintBackground);
        // variable used after, id.est. we need distance between the 2 text when CONTROL is TYPE_USAGE
        int distBetweenText = 10;

        switch (m_ControlType) {
            case TYPE_NO_USAGE:

                // we draw 2 arcs, one complete side region the second smaller then
                canvasOfBackground.drawArc(m_Rect, getStartAngle(), getSweepAngle(), true,
                        m_PaintProgressBackground);
                // if it is a pie
                if (m_bPieStyle) {
                    // put the paint for my foreground
                    // draw a line to divide the pie
                    canvasOfBackground.drawLine(m_Rect.width() / 2, m_Rect.height() / 2,
                            m_Rect.width() / 2, 0, m_PaintProgressForegroundMyDevice);
                }
                // if it's a circle progress bar
                if (!m_bPieStyle) {
                    // draw central white circle
                    canvasOfBackground.drawArc(m_RectInner, -90, 360, true, m_PaintBackground);
                }
                break;
            case TYPE_WIFI_USAGE:
            case TYPE_GROUP_USAGE:
            case TYPE_SHARED_USAGE:
            case TYPE_WIDGET_USAGE:
            case TYPE_USAGE: {
                if (m_progressKind == 0) {
                    // we draw 2 arcs, one complete side region the second smaller then
                    canvasOfBackground.drawArc(m_Rect, getStartAngle(), getSweepAngle(), true,
                            m_PaintProgressBackground);
                    // if it is a pie
                    if (m_bPieStyle) {
                        // check if we have used value from my shared
                        if (m_ValueMyDevice < 0.01) {
                            // put the paint for my foreground
                            // draw a line to divide the pie
                            canvasOfBackground.drawLine(m_Rect.width() / 2, m_Rect.height() / 2,
                                    m_Rect.width() / 2, 0, m_PaintProgressForegroundMyDevice);
                        }
                    }
                    float effectiveSweepAngle = 0.0f;
                    if (m_ControlType == CONTROL.TYPE_SHARED_USAGE) {
                        // Draw order matters here. The combined arc goes first in the other-device
                        // paint, and the own arc is drawn over it from the same start, so only the
                        // part beyond the own share stays in the other color. Example with a 360
                        // sweep: mine 30 and other 20 give a 180 degree combined arc, whose first
                        // 108 degrees are then covered by the own arc.
                        float valuesOfOtherPlusMine = m_ValueMyDevice + m_ValueOtherDevice;
                        // check if value in control is greater then 100
                        if (valuesOfOtherPlusMine > 100) {
                            valuesOfOtherPlusMine = 100;
                        }
                        // Values are treated as percents of the sweep, and the sum is capped at
                        // 100 so the arc never exceeds the sweep. Below 1 degree nothing is drawn.
                        effectiveSweepAngle = (valuesOfOtherPlusMine / 100) * getSweepAngle();
                        // if sweep angle is not < 1 we draw something from 100 otherwise nothing
                        if (effectiveSweepAngle >= 1) {
                            canvasOfBackground.drawArc(m_Rect, getStartAngle(), effectiveSweepAngle, true,
                                    m_PaintProgressForegroundOtherDevice);
                        }
                        // Without arrows, a 1-degree cut is cleared right after the combined arc
                        // to separate it from the empty track. This only happens when both values
                        // are positive.
                        if (!isDrawArrows() && effectiveSweepAngle > 1) {
                            //draw background arc for 1 degree before to draw mine value
                            if (m_ValueMyDevice > 0 && m_ValueOtherDevice > 0)
                                canvasOfBackground.drawArc(m_Rect, getStartAngle() + effectiveSweepAngle, 1, true, m_PaintBackground);
                        }
                    }
                    float valueOfMine = m_ValueMyDevice;

                    // check if value in control is greater then 100
                    if (valueOfMine > 100) {
                        valueOfMine = 100;
                    }
                    effectiveSweepAngle = (valueOfMine / 100) * getSweepAngle();
                    // The widget variant draws the own share with the other-device paint.
                    if (m_ControlType == CONTROL.TYPE_WIDGET_USAGE) {
                        canvasOfBackground.drawArc(m_Rect, getStartAngle(), effectiveSweepAngle, true,
                                m_PaintProgressForegroundOtherDevice);
                    } else {
                        canvasOfBackground.drawArc(m_Rect, getStartAngle(), effectiveSweepAngle, true,
                                m_PaintProgressForegroundMyDevice);
                    }
                    if (m_ControlType == CONTROL.TYPE_SHARED_USAGE) {
                        // This is a 1-degree cut centered on the end of the own arc, from end -
                        // 0.5 to end + 0.5, and it separates the own share from the other share.
                        // It is skipped when there is no other share.
                        if (effectiveSweepAngle > 0.5 && m_ValueOtherDevice > 0)
                            //draw background arc for 1 degree before and after to draw mine value
                            canvasOfBackground.drawArc(m_Rect, getStartAngle() + effectiveSweepAngle - 0.5f, 1, true, m_PaintBackground);
                    }
                    if (!isDrawArrows() && m_ControlType != CONTROL.TYPE_WIFI_USAGE) {
                        //draw background arc for 1 degree after, to draw mine value
                        if (effectiveSweepAngle > 0.5) {
                            // The span 269.5 to 270.5 is a 1-degree cut centered at 12 o'clock.
                            // Wifi usage keeps its top unbroken.
                            canvasOfBackground.drawArc(m_Rect, 269.5f, 1, true, m_PaintBackground);
                        }
                    }
                    // if it's a circle progress bar
                    if (!m_bPieStyle) {
                        // draw central white circle
                        canvasOfBackground.drawArc(m_RectInner, -90, 360, true, m_PaintBackground);
                    }
                    if (isDrawArrows()) {
                        //=========================UL TO BLK ARROWS=========================
                        // i want that black rectangle and his centre located on arc line
                        m_weightCircle = (m_Rect.width() - m_RectInner.width()) / 2;
                        // dimension for rectangle with the major size half of circle dimension
                        float BlackRectangleDimension = 0.8f * m_weightCircle;
                        // radius of circle
                        float radius = m_Rect.width() / 2 - m_weightCircle / 2;
                        // 0.6 of horizontal size
                        float historyLocationInPixel = 0.6f * BlackRectangleDimension;
                        // count pixel number along circle, by total of 360 degrees
                        int arcPosition =
                                270 + getSweepAngle() - (int) (historyLocationInPixel * 360 / (int) (2 * radius * 2 * Math.PI));
                        // based on arctglocation calculate x and y
                        float Xstart = (float) (m_Rect.width() / 2 + radius * Math.cos(arcPosition * Math.PI / 180)) + m_MargeLeft;
                        float Ystart = (float) (m_Rect.height() / 2 + radius * Math.sin(arcPosition * Math.PI / 180)) + m_MargeTop;
                        float Xend = Xstart + BlackRectangleDimension / 2;
                        float Yend = Ystart + BlackRectangleDimension;
                        RectF rectangleOrange = new RectF(Xstart, Ystart, Xend, Yend);
                        //cheating canvas !!!
                        canvasOfBackground.save();
                        // The canvas is rotated around a point on the rectangle so the cleared
                        // rectangle lies slanted across the ring. save and restore confine the
                        // rotation to this one rectangle, so later drawing is not rotated.
                        float rotationCanvasDegree = 24;
                        canvasOfBackground.rotate(rotationCanvasDegree, Xend, Ystart + BlackRectangleDimension / 2);
                        canvasOfBackground.drawRect(rectangleOrange, m_PaintBackground);
                        canvasOfBackground.restore();
                        // second arrow
                        Xstart = (float) (m_Rect.width() / 2 + radius * Math.cos(arcPosition * Math.PI / 180)) + m_MargeLeft;
                        Ystart = (float) (m_Rect.height() / 2 + radius * Math.sin(arcPosition * Math.PI / 180)) + m_MargeTop;
                        Xend = Xstart - BlackRectangleDimension;
                        Yend = Ystart - BlackRectangleDimension / 2;
                        // draw
                        RectF rectangleBlack = new RectF(Xstart, Ystart, Xend, Yend);
                        canvasOfBackground.save();
                        canvasOfBackground.rotate(rotationCanvasDegree, Xstart + BlackRectangleDimension / 2,
                                Ystart + BlackRectangleDimension / 2);
                        canvasOfBackground.drawRect(rectangleBlack, m_PaintBackground);
                        canvasOfBackground.restore();
                    }
                } else {
                    // draw the remaining arc
                    canvasOfBackground.drawArc(m_Rect, getStartAngle(), -getSweepAngle(), true,
                            m_PaintProgressForegroundRemaining);
                    if (m_bPieStyle) {
                        // check if we have used value from my shared
                        if (m_ValueMyDevice < 0.01) {
                            // draw a line to divide the pie
                            canvasOfBackground.drawLine(m_Rect.width() / 2, m_Rect.height() / 2,
                                    m_Rect.width() / 2, 0, m_PaintProgressBackground);
                        }
                    }
                    // This is the share left over, 100 minus the combined values. It only exceeds
                    // 100 when the sum is negative.
                    int rmMyData = 100 - (m_ValueMyDevice + m_ValueOtherDevice);
                    // check if value in control is greater then 100
                    if (rmMyData > 100) {
                        rmMyData = 100;
                    }
                    // The used part covers 350 * sum / 100 degrees, drawn counter-clockwise from
                    // 12 o'clock, so it never closes the full circle. Example: values summing to
                    // 30 leave 70 and give -(350 - 245) = -105 degrees. A sum of 100 or more ends
                    // at -350.
                    float effectiveRmAngle = -(350 - ((float) rmMyData / 100) * 350);
                    if (effectiveRmAngle < -350) {
                        effectiveRmAngle = -350;
                    }
                    // draw background circle
                    canvasOfBackground.drawArc(m_Rect, 270, effectiveRmAngle, true,
                            m_PaintProgressBackground);
                    // if it's a circle progress bar
                    if (!m_bPieStyle) {
                        // draw central white circle
                        canvasOfBackground.drawArc(m_RectInner, -90, 360, true, m_PaintBackground);
                    }
                    if (isDrawArrows()) {
                        //=========================BLK TO UL ARROWS=========================
                        // i want that black rectangle and his centre located on arc line
                        m_weightCircle = (m_Rect.width() - m_RectInner.width()) / 2;
                        // dimension for rectangle with the major size half of circle dimension
                        float BlackRectangleDimension = 0.8f * m_weightCircle;
                        // radius of circle
                        float radius = m_Rect.width() / 2 - m_weightCircle / 2;
                        // 0.6 of horizontal size
                        float historyLocationInPixel = 0.6f * BlackRectangleDimension;
                        // count pixel number along circle, by total of 360 degrees
                        int arcPosition =
                                270 + getSweepAngle() - 10 - (int) (historyLocationInPixel * 360 / (int) (2 * radius * 2 * Math.PI)) +
                                        (360 - getSweepAngle());
                        // based on arctglocation calculate x and y
                        float Xstart = (float) (m_Rect.width() / 2 - radius * Math.cos(arcPosition * Math.PI / 180)) + m_MargeLeft;
                        float Ystart = (float) (m_Rect.height() / 2 + radius * Math.sin(arcPosition * Math.PI / 180)) + m_MargeTop;
                        float Xend = Xstart - BlackRectangleDimension / 2;
                        float Yend = Ystart + BlackRectangleDimension;
                        RectF rectangleOrange = new RectF(Xstart, Ystart, Xend, Yend);
                        //cheating canvas !!!
                        canvasOfBackground.save();
                        float rotationCanvasDegree = 21;
                        canvasOfBackground.rotate(-rotationCanvasDegree, Xend, Ystart + BlackRectangleDimension / 2);
                        canvasOfBackground.drawRect(rectangleOrange, m_PaintBackground);
                        canvasOfBackground.restore();
                        // second arrow
                        Xstart = (float) (m_Rect.width() / 2 - radius * Math.cos(arcPosition * Math.PI / 180)) + m_MargeLeft;
                        Ystart = (float) (m_Rect.height() / 2 + radius * Math.sin(arcPosition * Math.PI / 180)) + m_MargeTop;
                        Xend = Xstart + BlackRectangleDimension;
                        Yend = Ystart - BlackRectangleDimension / 2;
                        // draw
                        RectF rectangleBlack = new RectF(Xstart, Ystart, Xend, Yend);
                        canvasOfBackground.save();
                        canvasOfBackground.rotate(-rotationCanvasDegree, Xstart - BlackRectangleDimension / 2,
                                Ystart + BlackRectangleDimension / 2);
                        canvasOfBackground.drawRect(rectangleBlack, m_PaintBackground);
                        canvasOfBackground.restore();
                    }
                }
                if (m_bShowText) {

                    String text;
                    // Group and wifi show the caller's first text. The other usage types show the
                    // combined percentage, or 100 minus it in the remaining mode. Example: values
                    // 30 and 10 show "40%" or "60%".
                    if (m_ControlType == CONTROL.TYPE_GROUP_USAGE
                            || m_ControlType == CONTROL.TYPE_WIFI_USAGE) {
                        text = m_Text;
                    } else {
                        if (m_progressKind == 0) {
                            text = String.valueOf(m_ValueMyDevice + m_ValueOtherDevice) + "%";
                        } else {
                            text = String.valueOf(100 - (m_ValueMyDevice + m_ValueOtherDevice)) + "%";
                        }
                    }
                    // With no second text, one centered line is drawn, plus the overage text if
                    // one is set.
                    if (TextUtils.isEmpty(m_Text2)) {
                        // get the space for text
                        Rect textBounds = new Rect();
                        // measure the 1st text
                        m_PaintText.getTextBounds(text, 0, text.length(), textBounds);
                        // just draw text in control
                        canvasOfBackground.drawText(text, (m_Width / 2) - textBounds.width() / 2,
                                (m_Height / 2) + textBounds.height() / 2, m_PaintText);
                        if (!TextUtils.isEmpty(m_OverageText)) {
                            m_PaintOverageText.getTextBounds(m_OverageText, 0, m_OverageText.length(), textBounds);
                            int posY;
                            if (m_OverageTextPosition != DEFAULT_INT_VALUE) {
                                posY = m_Height / 2 + m_OverageTextPosition;
                            } else {
                                // if is a default value i want draw text above the first
                                // so i subtract the height text above
                                posY = m_Height / 2 - (m_Height / 4) + textBounds.height() / 2;
                            }
                            // just draw text in control
                            canvasOfBackground.drawText(m_OverageText, (m_Width / 2) - textBounds.width() / 2,
                                    posY, m_PaintOverageText);
                        }
                    } else {
                        // get the space for text
                        Rect textBounds = new Rect();
                        Rect textBounds2 = new Rect();
                        // measure the 1st text
                        m_PaintText.getTextBounds(text, 0, text.length(), textBounds);
                        // measure the 2nd text
                        m_PaintText2.getTextBounds(m_Text2, 0, m_Text2.length(), textBounds2);
                        // height text
                        int yPT = (textBounds.height() <= textBounds2.height() ?
                                textBounds2.height() : textBounds.height());
                        int stringPosition;
                        int stringPosition2;
                        if ((m_ControlType == CONTROL.TYPE_SHARED_USAGE
                                || m_ControlType == CONTROL.TYPE_USAGE
                                || m_ControlType == CONTROL.TYPE_GROUP_USAGE)) {
                            if (m_ControlType == CONTROL.TYPE_GROUP_USAGE) {
                                distBetweenText = 0;
                            }
                            // draw the 2nd text horizontal centered, the one vertical position
                            // is calculated based on two text and distance between them
                            stringPosition = ((m_Height / 2) - distBetweenText);
                            stringPosition2 = ((m_Height / 2) + yPT + distBetweenText);
                        } else {
                            // Both custom positions must be set. If either still holds
                            // DEFAULT_INT_VALUE, both fall back to the computed layout, and a
                            // position of exactly -1000 counts as unset.
                            if (m_TextPosition != DEFAULT_INT_VALUE
                                    && m_Text2Position != DEFAULT_INT_VALUE) {
                                stringPosition = ((m_Height / 2) + m_TextPosition) + m_TextMarginTop;
                                stringPosition2 = ((m_Height / 2) + m_Text2Position) + m_TextMarginTop;
                            } else {
                                // just draw text in control
                                stringPosition = ((m_Height / 2) - textBounds.height() / 2 + 10);
                                stringPosition2 = ((m_Height / 2) + textBounds2.height() / 2 + 10);
                            }
                        }
                        canvasOfBackground.drawText(text, (m_Width / 2) - textBounds.width() / 2, stringPosition,
                                m_PaintText);

                        TextPaint textPaint = new TextPaint();
                        textPaint.set(m_PaintText2);

                        String htmlStr = m_Text2;
                        // The second text is parsed as HTML and wrapped to the width of the outer
                        // rectangle. Only when this yields more than two lines is the wrapped
                        // layout drawn, with its top at stringPosition2. The bounds of its last
                        // line are then kept in m_linebounds in bitmap coordinates. Otherwise
                        // m_Text2 goes through drawText on a single line.
                        Spanned spanned = Html.fromHtml(htmlStr);

                        StaticLayout sl =
                                new StaticLayout(spanned, textPaint, (int) m_Rect.width(),
                                        Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);

                        if (sl.getLineCount() > 2) {
                            canvasOfBackground.save();
                            canvasOfBackground.translate(0, stringPosition2);
                            sl.draw(canvasOfBackground);
                            canvasOfBackground.restore();

                            m_linebounds = new Rect();
                            Rect requiredlinebounds = new Rect();
                            sl.getLineBounds(sl.getLineCount() - 1, requiredlinebounds);
                            m_linebounds
                                    .set(requiredlinebounds.left, requiredlinebounds.top + stringPosition2,
                                            requiredlinebounds.right, requiredlinebounds.bottom + stringPosition2);
                        } else {
                            // just draw text in control
                            canvasOfBackground.drawText(m_Text2, (m_Width / 2) - textBounds2.width() / 2,
                                    stringPosition2, m_PaintText2);
                        }

                    }
                }
            }
            break;
            case TYPE_LOCAL_USAGE: {
                // draw the background circumference
                canvasOfBackground.drawArc(m_Rect, -90, 360, true, m_PaintProgressBackground);
                // draw text when acquired
                if (m_bShowText) {
                    if (TextUtils.isEmpty(m_Text2)) {
                        // get the space for text
                        Rect textBounds = new Rect();
                        // measure the 1st text
                        m_PaintText.getTextBounds(m_Text, 0, m_Text.length(), textBounds);
                        // just draw text in control
                        canvasOfBackground.drawText(m_Text, (m_Width / 2) - textBounds.width() / 2,
                                (m_Height / 2) + textBounds.height() / 2, m_PaintText);
                    } else {
                        // get the space for text
                        Rect textBounds = new Rect();
                        Rect textBounds2 = new Rect();
                        // measure the 1st text
                        m_PaintText.getTextBounds(m_Text, 0, m_Text.length(), textBounds);
                        // measure the 2nd text
                        m_PaintText2.getTextBounds(m_Text2, 0, m_Text2.length(), textBounds2);
                        int stringPosition;
                        int stringPosition2;
                        if (m_TextPosition != DEFAULT_INT_VALUE
                                && m_Text2Position != DEFAULT_INT_VALUE) {
                            stringPosition = ((m_Height / 2) + m_TextPosition);
                            stringPosition2 = ((m_Height / 2) + m_Text2Position);
                        } else {
                            // just draw text in control
                            stringPosition = ((m_Height / 2) - textBounds.height() / 2 + 6);
                            stringPosition2 = ((m_Height / 2) + textBounds2.height() / 2 + 12);
                        }
                        // draw the 1st text horizontal centered, the one vertical position
                        // is calculated based on length of the text
                        canvasOfBackground.drawText(m_Text, (m_Width / 2) - textBounds.width() / 2,
                                stringPosition, m_PaintText);
                        // draw the 2nd text horizontal centered, the one vertical position
                        // is calculated based on two text and distance between them
                        canvasOfBackground.drawText(m_Text2, (m_Width / 2) - textBounds2.width() / 2,
                                stringPosition2, m_PaintText2);
                    }
                }
            }
            break;

            case TYPE_OVERAGE: {
                // draw the background circumference
                canvasOfBackground.drawArc(m_Rect, -90, 360, true, m_PaintProgressBackground);
                // draw the central circle
                canvasOfBackground.drawArc(m_RectInner, -90, 360, true, m_PaintBackground);
                // draw text when acquired
                if (m_bShowText) {
                    if (!TextUtils.isEmpty(m_OverageText)) {
                        Rect textBounds = new Rect();
                        m_PaintOverageText.getTextBounds(m_OverageText, 0, m_OverageText.length(), textBounds);
                        int posY;
                        if (m_OverageTextPosition != DEFAULT_INT_VALUE) {
                            posY = m_Height / 2 + m_OverageTextPosition;
                        } else {
                            // if is a default value i want draw text above the first
                            // so i subtract the height text above
                            posY = m_Height / 2 - (m_Height / 4) + textBounds.height() / 2;
                        }
                        // just draw text in control
                        canvasOfBackground.drawText(m_OverageText, (m_Width / 2) - textBounds.width() / 2,
                                posY, m_PaintOverageText);
                    }
                    String text = String.valueOf(m_ValueMyDevice + m_ValueOtherDevice) + "%";
                    if (TextUtils.isEmpty(m_Text2)) {
                        // get the space for text
                        Rect textBounds = new Rect();
                        // measure the 1st text
                        m_PaintText.getTextBounds(text, 0, text.length(), textBounds);
                        // just draw text in control
                        canvasOfBackground.drawText(text, (m_Width / 2) - textBounds.width() / 2,
                                (m_Height / 2) + textBounds.height() / 2, m_PaintText);
                    } else {
                        // get the space for text
                        Rect textBounds = new Rect();
                        Rect textBounds2 = new Rect();
                        // measure the 1st text
                        m_PaintText.getTextBounds(text, 0, text.length(), textBounds);
                        // measure the 2nd text
                        m_PaintText2.getTextBounds(m_Text2, 0, m_Text2.length(), textBounds2);
                        int stringPosition;
                        int stringPosition2;
                        if (m_TextPosition != DEFAULT_INT_VALUE
                                && m_Text2Position != DEFAULT_INT_VALUE) {
                            stringPosition = ((m_Height / 2) + m_TextPosition);
                            stringPosition2 = ((m_Height / 2) + m_Text2Position);
                        } else {
                            // just draw text in control
                            stringPosition = ((m_Height / 2) - textBounds.height() / 2 + 6);
                            stringPosition2 = ((m_Height / 2) + textBounds2.height() / 2 + 6);
                        }
                        // draw the 1st text horizontal centered, the one vertical position
                        // is calculated based on length of the text
                        canvasOfBackground.drawText(text, (m_Width / 2) - textBounds.width() / 2,
                                stringPosition + m_TextMarginTop, m_PaintText);

                        TextPaint textPaint = new TextPaint();
                        textPaint.set(m_PaintText2);

                        String htmlStr = m_Text2;
                        Spanned spanned = Html.fromHtml(htmlStr);

                        StaticLayout sl =
                                new StaticLayout(spanned, textPaint, (int) m_Rect.width(),
                                        Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
                        if (sl.getLineCount() > 2) {
                            canvasOfBackground.save();
                            // The layout top and the recorded last-line bounds both include the
                            // top margin, matching the single-line path below.
                            canvasOfBackground.translate(0.0f, m_TextMarginTop + stringPosition2);
                            sl.draw(canvasOfBackground);
                            canvasOfBackground.restore();
                            m_linebounds = new Rect();
                            Rect requiredlinebounds = new Rect();
                            sl.getLineBounds(sl.getLineCount() - 1, requiredlinebounds);
                            m_linebounds.set(requiredlinebounds.left,
                                    requiredlinebounds.top + m_TextMarginTop + stringPosition2,
                                    requiredlinebounds.right,
                                    requiredlinebounds.bottom + m_TextMarginTop + stringPosition2);
                        } else {
                            // just draw text in control
                            canvasOfBackground.drawText(m_Text2, (m_Width / 2) - textBounds2.width() / 2,
                                    m_TextMarginTop + stringPosition2,
                                    m_PaintText2);
                        }

                    }
                }
            }
            break;
            case TYPE_UNLIMITED: {
                // draw the background circumference
                canvasOfBackground.drawArc(m_Rect, -90, 360, true, m_PaintProgressBackground);
                // draw the central circle
                canvasOfBackground.drawArc(m_RectInner, -90, 360, true, m_PaintBackground);
                // draw text when acquired
                if (m_bShowText) {
                    if (TextUtils.isEmpty(m_Text2)) {
                        // get the space for text
                        Rect textBounds = new Rect();
                        // measure the 1st text
                        m_PaintText.getTextBounds(m_Text, 0, m_Text.length(), textBounds);
                        // just draw text in control
                        canvasOfBackground.drawText(m_Text, (m_Width / 2) - textBounds.width() / 2,
                                (m_Height / 2) + textBounds.height() / 2, m_PaintText);
                    } else {
                        // get the space for text
                        Rect textBounds = new Rect();
                        Rect textBounds2 = new Rect();
                        // measure the 1st text
                        m_PaintText.getTextBounds(m_Text, 0, m_Text.length(), textBounds);
                        // measure the 2nd text
                        m_PaintText2.getTextBounds(m_Text2, 0, m_Text2.length(), textBounds2);
                        int stringPosition;
                        int stringPosition2;
                        if (m_TextPosition != DEFAULT_INT_VALUE
                                && m_Text2Position != DEFAULT_INT_VALUE) {
                            stringPosition = ((m_Height / 2) + m_TextPosition);
                            stringPosition2 = ((m_Height / 2) + m_Text2Position);
                        } else {
                            // just draw text in control
                            stringPosition = ((m_Height / 2) - textBounds.height() / 2 + 10);
                            stringPosition2 = ((m_Height / 2) + textBounds2.height() / 2 + 10);
                        }
                        // draw the 1st text horizontal centered, the one vertical position
                        // is calculated based on length of the text
                        canvasOfBackground.drawText(m_Text, (m_Width / 2) - textBounds.width() / 2,
                                stringPosition + m_TextMarginTop, m_PaintText);
                        // draw the 2nd text horizontal centered, the one vertical position
                        // is calculated based on two text and distance between them
                        canvasOfBackground.drawText(m_Text2, (m_Width / 2) - textBounds2.width() / 2,
                                stringPosition2 + m_TextMarginTop, m_PaintText2);
                    }
                }
            }
            break;

            case TYPE_UNLIMITED_OR_UNLIMITED_SHARE_USAGE: {
                // we draw 2 arcs, one complete side region the second smaller then
                canvasOfBackground.drawArc(m_Rect, getStartAngle(), getSweepAngle(), true,
                        m_PaintProgressBackground);
                float valuesOfOtherPlusMine = m_ValueMyDevice + m_ValueOtherDevice;
                // check if value in control is greater then 100
                if (valuesOfOtherPlusMine > 100) {
                    valuesOfOtherPlusMine = 100;
                }
                float effectiveSweepAngle = (valuesOfOtherPlusMine / 100) * getSweepAngle();
                // if sweep angle is not < 1 we draw something from 100 otherwise nothing
                if (effectiveSweepAngle >= 1) {
                    canvasOfBackground.drawArc(m_Rect, getStartAngle(), effectiveSweepAngle, true,
                            m_PaintProgressForegroundOtherDevice);
                }
                // A single full share, 100 and 0 or 0 and 100, turns off every separator cut so
                // the ring stays one unbroken color.
                boolean unlimitedShared =
                        (m_ValueMyDevice == 100 &&
                                m_ValueOtherDevice == 0) || (m_ValueMyDevice == 0 &&
                                m_ValueOtherDevice == 100);
                if (!isDrawArrows() && effectiveSweepAngle > 1 && !unlimitedShared) {
                    //draw background arc for 1 degree before to draw mine value
                    canvasOfBackground.drawArc(m_Rect, getStartAngle() + effectiveSweepAngle, 1, true, m_PaintBackground);
                }
                float valueOfMine = m_ValueMyDevice;
                // check if value in control is greater then 100
                if (valueOfMine > 100) {
                    valueOfMine = 100;
                }
                effectiveSweepAngle = (valueOfMine / 100) * getSweepAngle();
                canvasOfBackground.drawArc(m_Rect, getStartAngle(), effectiveSweepAngle, true,
                        m_PaintProgressForegroundMyDevice);
                //draw background arc for 1 degree before and after to draw mine value
                if (effectiveSweepAngle > 0.5 && !unlimitedShared)
                    canvasOfBackground.drawArc(m_Rect, getStartAngle() + effectiveSweepAngle - 0.5f, 1, true, m_PaintBackground);
                if (!isDrawArrows()) {
                    //draw background arc for 1 degree after, to draw mine value
                    if (effectiveSweepAngle > 0.5 && !unlimitedShared) {
                        canvasOfBackground.drawArc(m_Rect, 269.5f, 1, true, m_PaintBackground);
                    }
                }
                // draw the central circle
                canvasOfBackground.drawArc(m_RectInner, -90, 360, true, m_PaintBackground);
                // draw text when acquired
                if (m_bShowText) {
                    if (TextUtils.isEmpty(m_Text2)) {
                        // get the space for text
                        Rect textBounds = new Rect();
                        // measure the 1st text
                        m_PaintText.getTextBounds(m_Text, 0, m_Text.length(), textBounds);
                        // just draw text in control
                        canvasOfBackground.drawText(m_Text, (m_Width / 2) - textBounds.width() / 2,
                                (m_Height / 2) + textBounds.height() / 2, m_PaintText);
                    } else {
                        // get the space for text
                        Rect textBounds = new Rect();
                        Rect textBounds2 = new Rect();

                        // The target width for the first text is 80% of the inner diameter; for
                        // example, an inner diameter of 148 px gives 118. The fit is done on a
                        // copy so m_PaintText keeps its size for later updates.
                        int textSize = (int) ((m_RectInner.right - m_RectInner.left) * 0.8f);

                        Paint textPaint = new Paint(m_PaintText);
                        int oldTextSize = (int) textPaint.getTextSize();
                        int newTextSize = (int) CircularProgressBar.getFitTextSize(textPaint,
                                textSize, m_Text);
                        // A fitted size within 1 px of the current size is ignored.
                        if (newTextSize > oldTextSize + 1 || newTextSize < oldTextSize - 1) {
                            textPaint.setTextSize(newTextSize);
                        }

                        // measure the 1st text
                        textPaint.getTextBounds(m_Text, 0, m_Text.length(), textBounds);
                        // measure the 2nd text
                        m_PaintText2.getTextBounds(m_Text2, 0, m_Text2.length(), textBounds2);

                        int stringPosition;
                        int stringPosition2;
                        if (m_TextPosition != DEFAULT_INT_VALUE
                                && m_Text2Position != DEFAULT_INT_VALUE) {
                            stringPosition = ((m_Height / 2) + m_TextPosition);
                            stringPosition2 = ((m_Height / 2) + m_Text2Position);
                        } else {
                            // just draw text in control
                            stringPosition = ((m_Height / 2) - textBounds.height() / 2 + 10);
                            stringPosition2 = ((m_Height / 2) + textBounds2.height() / 2 + 10);
                        }
                        // draw the 1st text horizontal centered, the one vertical position
                        // is calculated based on length of the text
                        canvasOfBackground.drawText(m_Text, (m_Width / 2) - textBounds.width() / 2,
                                stringPosition + m_TextMarginTop, textPaint);
                        // draw the 2nd text horizontal centered, the one vertical position
                        // is calculated based on two text and distance between them
                        canvasOfBackground.drawText(m_Text2, (m_Width / 2) - textBounds2.width() / 2,
                                stringPosition2 + m_TextMarginTop, m_PaintText2);
                    }
                }
            }
            break;
            case TYPE_GOPHONE: {
                // draw the background circumference
                canvasOfBackground.drawArc(m_Rect, -90, 360, true, m_PaintBackground);

                // if logo is set, draw it on center
                if (m_bmpLogo != null) {
                    canvasOfBackground.drawBitmap(m_bmpLogo, (m_Width / 2) - (m_bmpLogo.getWidth() / 2),
                            (m_Height / 2) - (m_bmpLogo.getHeight() / 2), null);
                }
            }
            break;
            default: {
                // draw the background circumference
                canvasOfBackground.drawArc(m_Rect, -90, 360, true, m_PaintProgressBackground);
                // draw the central circle
                canvasOfBackground.drawArc(m_RectInner, -90, 360, true, m_PaintBackground);

                // if logo is set, draw it on center
                if (m_bmpLogo != null) {
                    canvasOfBackground.drawBitmap(m_bmpLogo, (m_Width / 2) - (m_bmpLogo.getWidth() / 2),
                            (m_Height / 2) - (m_bmpLogo.getHeight() / 2), null);
                }
            }
            break;

        }
    }

    /**
     * Kind 0 draws the used share, and any other value draws the remaining share. Nothing is
     * redrawn here.
     */
    public void setProgressKind(int progressKind) {
        m_progressKind = progressKind;
    }

    /**
     * @return Desired sweep angle
     */
    private int getSweepAngle() {
        return m_SweepAngle;
    }

    /**
     * @return Desired start angle
     */
    private int getStartAngle() {
        return m_StartAngle;
    }

    public float getWeightCircle() {
        return m_weightCircle;
    }

    public void setDrawArrows(boolean bDrawArrows) {
        m_bDrawArrows = bDrawArrows;
    }

    public boolean isDrawArrows() {
        return m_bDrawArrows;
    }

    /**
     * TYPE_DEFAULT, and any type without its own case, draws a full track ring, the inner circle
     * and the logo if one is set.
     */
    public enum CONTROL {
        TYPE_USAGE, TYPE_WIDGET_USAGE, TYPE_SHARED_USAGE, TYPE_OVERAGE, TYPE_LOCAL_USAGE,
        TYPE_UNLIMITED, TYPE_GOPHONE, TYPE_GROUP_USAGE, TYPE_WIFI_USAGE, TYPE_NO_USAGE,
        TYPE_UNLIMITED_OR_UNLIMITED_SHARE_USAGE,
        TYPE_DEFAULT
    }
}
