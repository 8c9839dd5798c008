/*
 * Draws a circular usage gauge and can overlay a draggable circular seek bar for choosing a
 * percentage. The gauge itself is a bitmap produced by the CircularProgressControl in m_Progress.
 * The constructors read XML attributes into angles, dp-scaled sizes and colors, then build paints.
 * onMeasure and onSizeChanged set the square size, radius and center, and recalculateAll derives
 * in order the total sweep, pointer angle, progress sweep, bounding rect, arc paths and pointer
 * coordinates. onTouchEvent turns touches into angles, starts or continues a drag, pins progress
 * at the ends when locks engage, and reports to an OnCircularSeekBarChangeListener. m_progressKind
 * picks which of two angle sets, used or remaining, all of that geometry reads.
 */
package com.selsavan.control;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.selsavan.R;
import com.selsavan.activities.ActivityUIHelper;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.utils.FontHelper;

/**
 * The view's drawing comes from two sources: the bitmap built by m_Progress, and arcs, pointer and
 * text drawn straight onto the canvas. The direct drawing happens only while m_bShowSeekBar is set
 * or the updating text is requested.
 */
public class CircularProgressBar extends View {

	/**
	 * Alpha applied to a copy of the gauge bitmap while the seek bar text is shown. NO_ALPHA_VALUE
	 * below makes onDraw use the bitmap as it is, with no copy.
	 */
	public static final int ALPHA_VALUE = 153;
	public static final int NO_ALPHA_VALUE = 255;
	private static final String TAG = "ATTAPNWidget";

	private static final int DEFAULT_CIRCLE_COLOR = Color.DKGRAY;
	private static final int DEFAULT_CIRCLE_FILL_COLOR = Color.TRANSPARENT;
	private static final float DEFAULT_CIRCLE_STROKE_WIDTH = 5;
	private static final boolean DEFAULT_DRAW_ARROWS = true;
	private static final float DEFAULT_END_ANGLE = 270;
	private static final boolean DEFAULT_LOCK_ENABLED = true;
	private static final boolean DEFAULT_MAINTAIN_EQUAL_CIRCLE = true;
	private static final int DEFAULT_MAX = 100;
	private static final boolean DEFAULT_MOVE_OUTSIDE_CIRCLE = false;
	private static final int DEFAULT_POINTER_ALPHA = 135;
	private final static int DEFAULT_POINTER_ALPHA_ONTOUCH = 100;
	private static final float DEFAULT_POINTER_HALO_BORDER_WIDTH = 2;
	private static final float DEFAULT_POINTER_HALO_WIDTH = 6;
	private static final float DEFAULT_POINTER_RADIUS = 7;
	private static final int DEFAULT_PROGRESS = 0;
	private static final int DEFAULT_PROGRESS_DIAMETER = 100;
	private static final float DEFAULT_START_ANGLE = 270;
	private static final int DEFAULT_CIRCLE_PROGRESS_COLOR = Color.argb(235, 74, 138, 255);
	private static final int DEFAULT_POINTER_COLOR = Color.argb(235, 74, 138, 255);
	private static final int DEFAULT_POINTER_HALO_COLOR = Color.argb(135, 74, 138, 255);
	private static final int DEFAULT_POINTER_HALO_COLOR_ONTOUCH = Color.argb(135, 74, 138, 255);

	/* Distances of the touch angle from the start, the end and the pointer */
	private float ccwDistanceFromEnd;
	/**
	 * Along with the fields next to it, refreshed on every touch event from the touch angle. All
	 * are in degrees in the range 0 to 360.
	 */
	private float ccwDistanceFromPointer;
	private float ccwDistanceFromStart;
	private float cwDistanceFromEnd;
	private float cwDistanceFromPointer;
	private float cwDistanceFromStart;
	/**
	 * Clockwise distance from the start at the last handled move. ACTION_MOVE compares it with the
	 * current distance to infer direction and to detect jumps of more than 180 degrees across the
	 * wrap point.
	 */
	private float lastCWDistanceFromStart;

	private Paint mCircleEraseProgressPaint;
	private Paint mCircleFillPaint;
	private float mCircleHeight;
	private Paint mCirclePaint;
	private Path mCirclePath;
	private Paint mCircleProgressGlowPaint;
	private Paint mCircleProgressPaint;
	private Path mCircleProgressPath;
	private float mCircleStrokeWidth;
	private float mCircleWidth;

	//Used is the arc for ProgressUsed, Remaining is the arc for ProgressRemaining.
	private float mEndAngleRemaining;
	private float mEndAngleUsed;
	private float mStartAngleRemaining;
	private float mStartAngleUsed;

	/**
	 * Direction of the most recent move; it decides which end lock may engage or release.
	 */
	private boolean mIsMovingCW;
	private boolean mMaintainEqualCircle;
	private int mMax;
	private boolean mMoveOutsideCircle;
	private OnCircularSeekBarChangeListener mOnCircularSeekBarChangeListener;
	private Paint mPointerContourPaint; // Contour
	private Paint mPointerHaloBorderPaint;
	private float mPointerHaloBorderWidth;
	private Paint mPointerHaloPaint;
	private float mPointerHaloWidth;
	private Paint mPointerPaint; // Fill
	/**
	 * Pointer angle in degrees, reduced to 0..360, on the remaining arc; mPointerPositionUsed is
	 * the same for the used arc.
	 */
	private float mPointerPositionRemaining;
	private float mPointerPositionUsed;
	private float mPointerRadius;
	private int mProgress;
	/**
	 * Sweep from the active start angle to the pointer, always made non-negative by
	 * calculateProgressDegrees.
	 */
	private float mProgressDegrees;
	/**
	 * Sweep of the whole active arc, kept in the range above 0 and up to 360 by
	 * calculateTotalDegrees.
	 */
	private float mTotalCircleDegrees;
	private AccessibilityManager m_AM;
	private int m_cAnimProgressTextArea;
	private int m_cAnimProgressTextPosition;
	/**
	 * View center, set in onSizeChanged; onDraw translates the canvas here so the origin-centered
	 * paths land in the middle.
	 */
	private int m_cMidHeight;
	private int m_cMidWidth;
	/**
	 * Widths that the two seek bar text lines are fitted into, set to 45% of the view width.
	 */
	private int m_cSeekBarTextArea1;
	private int m_cSeekBarTextArea2;
	private Context m_Context;
	private CircularProgressControl m_Progress = null;
	private Typeface m_FontRobotoLight = null;
	/**
	 * Density multiplier that turns dp attribute values into pixels. Field initializers run after
	 * the View constructor, so getResources() is usable here.
	 */
	private final float DPTOPX_SCALE = getResources().getDisplayMetrics().density;
	/**
	 * Minimum touch band in dp. When the stroke is thinner than this, the ring hit band extends by
	 * half of it on each side of the radius.
	 */
	private final float MIN_TOUCH_TARGET_DP = 48;
	/**
	 * Bounding box of the arcs, centered on (0,0) so paths are built in center-relative
	 * coordinates.
	 */
	private RectF mCircleRectF = new RectF();
	private int mPointerColor = DEFAULT_POINTER_COLOR;
	private int mPointerHaloColor = DEFAULT_POINTER_HALO_COLOR;
	private int mPointerHaloColorOnTouch = DEFAULT_POINTER_HALO_COLOR_ONTOUCH;
	private int mCircleColor = DEFAULT_CIRCLE_COLOR;
	private int mCircleFillColor = DEFAULT_CIRCLE_FILL_COLOR;
	private int mCircleProgressColor = DEFAULT_CIRCLE_PROGRESS_COLOR;
	private int mPointerAlpha = DEFAULT_POINTER_ALPHA;
	private int mPointerAlphaOnTouch = DEFAULT_POINTER_ALPHA_ONTOUCH;
	private boolean lockEnabled = DEFAULT_LOCK_ENABLED;
	private boolean m_bDrawArrows = DEFAULT_DRAW_ARROWS;
	//Percentage of the smaller view side used as the progress bar diameter
	private int m_ProgressDiameterPercent = DEFAULT_PROGRESS_DIAMETER;
	/**
	 * With lockEnabled, these pin progress at 0 or at mMax during a drag until the release rules
	 * in ACTION_MOVE clear them.
	 */
	private boolean lockAtStart = true;
	private boolean lockAtEnd = false;
	private boolean mUserIsMovingPointer = false;
	/**
	 * Pointer position relative to the view center, written by PathMeasure in
	 * calculatePointerXYPosition.
	 */
	private float mPointerPositionXYUsed[] = new float[2];
	private float mPointerPositionXYRemaining[] = new float[2];
	private Bitmap mBmpPointer = null;
	/**
	 * Allotment that getAlert scales by the seek bar percentage.
	 */
	private long m_alloted = 0;
	private boolean m_ShowSeekBarText = false;
	/** seek bar text*/
	private String m_SeekBarText1 = "";
	private String m_SeekBarText2 = "";
	private String m_SeekBarPercentText = "";
	private Paint m_PaintSeekBarText = new Paint();
	private Paint m_PaintSeekBarPercentText = new Paint();
	private int m_SeekBarTextSize = 20;
	private int m_SeekBarPercentTextSize = 30;
	/**
	 * Enables drawing of the seek bar arcs, pointer and text in onDraw.
	 */
	private boolean m_bShowSeekBar = false;
	/**
	 * Selects between the used and remaining angle sets and changes paint layering and the percent
	 * text.
	 */
	private int m_progressKind = ProgressKind.PROGRESS_USED;
	/**
	 * Alpha used to dim the gauge bitmap; anything other than NO_ALPHA_VALUE makes onDraw allocate
	 * a transparent copy.
	 */
	private int m_Alpha = NO_ALPHA_VALUE;
	private boolean m_bAlarmset = false;
	private boolean m_bIgnoreTouchDown = false;
	/**
	 * While true, onTouchEvent returns false for every event. It starts true, so a caller must
	 * clear it with SetIgnoreTouchEventAtStartup(false) before touches work.
	 */
	private boolean m_bIgnoreTouchEventAtStartup = true;
	private String m_UsageContentDescription = "";
	private boolean m_bAlarmContentDescription = false;
	/**
	 * Reused text bounds so onDraw does not allocate a Rect per measurement.
	 */
	private Rect m_rcBounds1 = new Rect();
	private Rect m_rcBounds2 = new Rect();
	private Rect m_rcBounds3 = new Rect();
	private Rect m_rcBounds4 = new Rect();
	/**
	 * When set, onDraw draws only the gauge bitmap and the updating text, taking priority over the
	 * seek bar.
	 */
	private boolean m_bDrawAnimProgressText = false;
	private String m_AnimProgressText = "Update";
	private Paint m_PaintAnimProgressText = new Paint();

	/**
	 * Builds m_Progress before init, because initAttributes and initPaints write colors, angles
	 * and fonts into it.
	 */
	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_Context = context;
		if ( !isInEditMode() ) {
			m_FontRobotoLight = FontHelper.getFontRobotoLight(context);
		}
		m_Progress = new CircularProgressControl();
		m_Progress.setControl(CircularProgressControl.CONTROL.TYPE_USAGE);

		// The view is not laid out yet, so both sizes are 0 and this diameter is 0. The real size
		// comes from onSizeChanged.
		int cWidth = getWidth();
		int cHeight = getHeight();
		//use the smaller size as base, then * by the %
		int iDiameter = (cHeight<cWidth?cHeight:cWidth) * m_ProgressDiameterPercent / 100;
		m_Progress.setSize(iDiameter, iDiameter);
		init(attrs, 0);
	}

	/**
	 * Delegates to the attribute constructor with null attributes, so every value comes from the
	 * defaults in initAttributes.
	 */
	public CircularProgressBar(Context context) {
		this(context , null);
		m_Context = context;
		init(null, 0);
	}

	/**
	 * Copies styled attributes into fields and into m_Progress. An invalid background or
	 * foreground color string is logged and skipped, while an invalid pointer or circle color
	 * string falls back to its default constant.
	 */
	private void initAttributes(TypedArray a ){
		String strPaintBackground = a.getString(R.styleable.CircularProgressBar_DrawingColorBackground);
		if ( strPaintBackground != null ) {
			try {
				m_Progress.setPaintBackground(Color.parseColor(strPaintBackground));
			} catch (IllegalArgumentException e) {
				Logger.e(TAG, e.getMessage()); //String not valid color
			}
		}

		String sFgColor = a.getString(R.styleable.CircularProgressBar_DrawingColorProgressForegroundMyDevice);
		if ( sFgColor != null ) {
			try {
				m_Progress.setPaintProgressForegroundMyDevice(Color.parseColor(sFgColor));
			} catch (IllegalArgumentException e) {
				Logger.e(TAG, e.getMessage()); //String not valid color
			}
		}

		// Gauge start and sweep angles go to the control; the sweep defaults to 360 for a full
		// ring.
		m_Progress.setStartAngle(a.getInt(R.styleable.CircularProgressBar_control_start_angle, CircularProgressControl.DEFAULT_USAGE_START_ANGLE));
		m_Progress.setSweepAngle(a.getInt(R.styleable.CircularProgressBar_control_sweep_angle, 360));

		// Sizes are given in dp and scaled to pixels, for example the default radius 7 at density
		// 2.0 becomes 14 px.
		mPointerRadius = a.getFloat(R.styleable.CircularProgressBar_pointer_radius, DEFAULT_POINTER_RADIUS) * DPTOPX_SCALE;
		mPointerHaloWidth = a.getFloat(R.styleable.CircularProgressBar_pointer_halo_width, DEFAULT_POINTER_HALO_WIDTH) * DPTOPX_SCALE;
		mPointerHaloBorderWidth = a.getFloat(R.styleable.CircularProgressBar_pointer_halo_border_width, DEFAULT_POINTER_HALO_BORDER_WIDTH) * DPTOPX_SCALE;
		mCircleStrokeWidth = a.getFloat(R.styleable.CircularProgressBar_circle_stroke_width, DEFAULT_CIRCLE_STROKE_WIDTH) * DPTOPX_SCALE;

		String sColor = a.getString(R.styleable.CircularProgressBar_pointer_color);
		if ( sColor != null ) {
			try {
				mPointerColor = Color.parseColor(sColor);
			} catch (IllegalArgumentException e) {
				mPointerColor = DEFAULT_POINTER_COLOR;
			}
		}

		sColor = a.getString(R.styleable.CircularProgressBar_pointer_halo_color);
		if ( sColor != null ) {
			try {
				mPointerHaloColor = Color.parseColor(sColor);
			} catch (IllegalArgumentException e) {
				mPointerHaloColor = DEFAULT_POINTER_HALO_COLOR;
			}
		}

		sColor = a.getString(R.styleable.CircularProgressBar_pointer_halo_color_ontouch);
		if ( sColor != null ) {
			try {
				mPointerHaloColorOnTouch = Color.parseColor(sColor);
			} catch (IllegalArgumentException e) {
				mPointerHaloColorOnTouch = DEFAULT_POINTER_HALO_COLOR_ONTOUCH;
			}
		}

		sColor = a.getString(R.styleable.CircularProgressBar_circle_color);
		if ( sColor != null ) {
			try {
				mCircleColor = Color.parseColor(sColor);
			} catch (IllegalArgumentException e) {
				mCircleColor = DEFAULT_CIRCLE_COLOR;
			}
		}

		sColor = a.getString(R.styleable.CircularProgressBar_circle_progress_color);
		if ( sColor != null ) {
			try {
				mCircleProgressColor = Color.parseColor(sColor);
			} catch (IllegalArgumentException e) {
				mCircleProgressColor = DEFAULT_CIRCLE_PROGRESS_COLOR;
			}
		}

		sColor = a.getString(R.styleable.CircularProgressBar_circle_fill);
		if ( sColor != null ) {
			try {
				mCircleFillColor = Color.parseColor(sColor);
			} catch (IllegalArgumentException e) {
				mCircleFillColor = DEFAULT_CIRCLE_FILL_COLOR;
			}
		}

		// The resting halo alpha is taken from the halo color's own alpha, not from an attribute;
		// with the default halo color that is 135.
		mPointerAlpha = Color.alpha(mPointerHaloColor);

		// Values outside 0..255 are replaced by the default of 100.
		mPointerAlphaOnTouch = a.getInt(R.styleable.CircularProgressBar_pointer_alpha_ontouch, DEFAULT_POINTER_ALPHA_ONTOUCH);
		if (mPointerAlphaOnTouch > 255 || mPointerAlphaOnTouch < 0) {
			mPointerAlphaOnTouch = DEFAULT_POINTER_ALPHA_ONTOUCH;
		}

		mMax = a.getInt(R.styleable.CircularProgressBar_max, DEFAULT_MAX);
		mProgress = a.getInt(R.styleable.CircularProgressBar_progress, DEFAULT_PROGRESS);
		mMaintainEqualCircle = a.getBoolean(R.styleable.CircularProgressBar_maintain_equal_circle, DEFAULT_MAINTAIN_EQUAL_CIRCLE);
		mMoveOutsideCircle = a.getBoolean(R.styleable.CircularProgressBar_move_outside_circle, DEFAULT_MOVE_OUTSIDE_CIRCLE);
		lockEnabled = a.getBoolean(R.styleable.CircularProgressBar_lock_enabled, DEFAULT_LOCK_ENABLED);

		// Modulo 360 right now to avoid constant conversion
		mStartAngleUsed = ((360f + (a.getFloat(R.styleable.CircularProgressBar_start_angle, DEFAULT_START_ANGLE) % 360f)) % 360f);
		mEndAngleUsed = ((360f + (a.getFloat(R.styleable.CircularProgressBar_end_angle, DEFAULT_END_ANGLE) % 360f)) % 360f);

		// The remaining arc is shifted by 10 degrees from the used arc
		mStartAngleRemaining = mStartAngleUsed + 10;
		// The remaining angles are not reduced modulo 360, so a used end of 355 gives 365 here.
		mEndAngleRemaining = mEndAngleUsed + 10;

		// Equal start and end would give a zero sweep, so the end moves back 0.1 degree. The
		// defaults 270/270 become 270/269.9, which calculateTotalDegrees turns into a 359.9 degree
		// arc.
		if (mStartAngleUsed == mEndAngleUsed) {
			mEndAngleUsed = mEndAngleUsed - .1f;
		}

		if (mStartAngleRemaining == mEndAngleRemaining) {
			mEndAngleRemaining = mEndAngleRemaining - .1f;
		}

		final String cpbStringValue = a.getString(R.styleable.CircularProgressBar_pointer_drawable);
		// The pointer drawable is given by resource name and looked up as a drawable in this
		// package.
		if ( cpbStringValue != null ) {
			final int bmpID = getResources().getIdentifier(cpbStringValue, "drawable",
					getContext().getPackageName());

			mBmpPointer = BitmapFactory.decodeResource(this.getResources(), bmpID);
		}
		m_SeekBarTextSize = a.getInt(R.styleable.CircularProgressBar_SeekBarTextSize, 20);
		m_SeekBarPercentTextSize = a.getInt(R.styleable.CircularProgressBar_SeekBarPercentTextSize, 30);
		m_bDrawArrows = a.getBoolean(R.styleable.CircularProgressBar_DrawArrows, DEFAULT_DRAW_ARROWS);
		// Read after the constructor already sized m_Progress with the default, so this takes
		// effect from the first onSizeChanged.
		m_ProgressDiameterPercent = a.getInt(R.styleable.CircularProgressBar_ProgressDiameterPercent, DEFAULT_PROGRESS_DIAMETER);
	}

	/**
	 * Pushes the font and arrow flag into m_Progress and builds every paint from the current
	 * fields. It must run after initAttributes and again after a state restore so the paints pick
	 * up changed colors and widths.
	 */
	private void initPaints() {
		m_Progress.setTextTypeface(m_FontRobotoLight);
		m_Progress.setText2Typeface(m_FontRobotoLight);
		m_Progress.setOverageTextTypeface(m_FontRobotoLight);
		m_Progress.setDrawArrows(m_bDrawArrows);

		mCirclePaint = new Paint();
		mCirclePaint.setAntiAlias(true);
		mCirclePaint.setDither(true);
		mCirclePaint.setColor(mCircleColor);
		mCirclePaint.setStrokeWidth(mCircleStrokeWidth);
		mCirclePaint.setStyle(Paint.Style.STROKE);
		mCirclePaint.setStrokeJoin(Paint.Join.ROUND);
		mCirclePaint.setStrokeCap(Paint.Cap.ROUND);

		// Fill circle paint init
		mCircleFillPaint = new Paint();
		mCircleFillPaint.setAntiAlias(true);
		mCircleFillPaint.setDither(true);
		mCircleFillPaint.setColor(mCircleFillColor);
		mCircleFillPaint.setStyle(Paint.Style.FILL);

		// Circle progress init
		mCircleProgressPaint = new Paint();
		mCircleProgressPaint.setAntiAlias(true);
		mCircleProgressPaint.setDither(true);
		mCircleProgressPaint.setColor(mCircleProgressColor);
		mCircleProgressPaint.setStrokeWidth(mCircleStrokeWidth);
		mCircleProgressPaint.setStyle(Paint.Style.STROKE);
		mCircleProgressPaint.setStrokeJoin(Paint.Join.ROUND);
		mCircleProgressPaint.setStrokeCap(Paint.Cap.ROUND);

		mCircleProgressGlowPaint = new Paint();
		// Copies the progress paint, then adds a 5 dp blur, so the glow matches the progress
		// stroke in color and width.
		mCircleProgressGlowPaint.set(mCircleProgressPaint);
		mCircleProgressGlowPaint.setMaskFilter(new BlurMaskFilter(
				(5f * DPTOPX_SCALE), BlurMaskFilter.Blur.NORMAL));

		// Stroke twice as wide as the ring, drawn under the progress arc in used mode so the arc
		// sits on a solid band.
		mCircleEraseProgressPaint = new Paint();
		mCircleEraseProgressPaint.setAntiAlias(true);
		mCircleEraseProgressPaint.setDither(true);
		mCircleEraseProgressPaint.setColor(ActivityUIHelper.getColor(m_Context, R.color.White));
		mCircleEraseProgressPaint.setStrokeWidth(mCircleStrokeWidth * 2);
		mCircleEraseProgressPaint.setStyle(Paint.Style.STROKE);
		mCircleEraseProgressPaint.setStrokeJoin(Paint.Join.ROUND);
		mCircleEraseProgressPaint.setStrokeCap(Paint.Cap.ROUND);

		mPointerPaint = new Paint();
		mPointerPaint.setAntiAlias(true);
		mPointerPaint.setDither(true);
		mPointerPaint.setStyle(Paint.Style.FILL);
		mPointerPaint.setColor(mPointerColor);
		mPointerPaint.setStrokeWidth(mPointerRadius);

		mPointerContourPaint = new Paint();
		mPointerContourPaint.setAntiAlias(true);
		mPointerContourPaint.setDither(true);
		mPointerContourPaint.setStyle(Paint.Style.FILL);
		mPointerContourPaint.setColor(ActivityUIHelper.getColor(m_Context, R.color.White));
		mPointerContourPaint.setStrokeWidth(mPointerRadius);

		mPointerHaloPaint = new Paint();
		// setColor replaces the alpha, so setAlpha has to follow it for mPointerAlpha to apply.
		mPointerHaloPaint.set(mPointerPaint);
		mPointerHaloPaint.setColor(mPointerHaloColor);
		mPointerHaloPaint.setAlpha(mPointerAlpha);
		mPointerHaloPaint.setStrokeWidth(mPointerRadius + mPointerHaloWidth);

		// Outline ring drawn around the pointer only while a drag is in progress.
		mPointerHaloBorderPaint = new Paint();
		mPointerHaloBorderPaint.set(mPointerPaint);
		mPointerHaloBorderPaint.setStrokeWidth(mPointerHaloBorderWidth);
		mPointerHaloBorderPaint.setStyle(Paint.Style.STROKE);

		m_PaintSeekBarText.setColor(ActivityUIHelper.getColor(m_Context, R.color.attGray4));
		m_PaintSeekBarText.setTextSize(m_SeekBarTextSize);
		m_PaintSeekBarText.setTypeface(m_FontRobotoLight);
		m_PaintSeekBarText.setAntiAlias(true);

		m_PaintSeekBarPercentText.setColor(Color.parseColor("#bd1e2c"));
		m_PaintSeekBarPercentText.setTextSize(m_SeekBarPercentTextSize);
		m_PaintSeekBarPercentText.setTypeface(m_FontRobotoLight);
		m_PaintSeekBarPercentText.setAntiAlias(true);

		// The two prompt lines shown above the percentage while the seek bar text is visible.
		m_SeekBarText1 = getResources().getString(R.string.notify_me_when_my_data_usage1);
		m_SeekBarText2 = getResources().getString(R.string.notify_me_when_my_data_usage2);

		// The updating text starts at the percent text size and is refitted in onDraw.
		m_PaintAnimProgressText.setColor(Color.parseColor("#000000"));
		m_PaintAnimProgressText.setTextSize(m_SeekBarPercentTextSize);
		m_PaintAnimProgressText.setTypeface(m_FontRobotoLight);
		m_PaintAnimProgressText.setAntiAlias(true);
		m_AnimProgressText = getResources().getString(R.string.progressbar_sync_updating);
	}

	/**
	 * The TypedArray must be recycled after reading; the attribute values have already been copied
	 * into fields by then.
	 */
	private void init(AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.CircularProgressBar, defStyle, 0);

		initAttributes(a);

		a.recycle();

		// Layout preview runs without system services, so m_AM stays null there and onTouchEvent
		// treats touch exploration as off.
		if ( !isInEditMode() ) {
			m_AM = (AccessibilityManager) m_Context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		}
		initPaints();
	}

	/**
	 * Returns a new ARGB_8888 bitmap of the same size with src drawn at the given alpha. onDraw
	 * calls it on every frame while m_Alpha is not NO_ALPHA_VALUE.
	 */
	private Bitmap makeTransparent(Bitmap src, int value) {
		Bitmap transBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas myCanvas = new Canvas(transBitmap);
		myCanvas.drawARGB(0, 0, 0, 0); // fully transparent background
		Paint paint = new Paint();
		paint.setAlpha(value);
		myCanvas.drawBitmap(src, 0, 0, paint);
		return transBitmap;
	}

	/**
	 * Text size that makes the given text take the target width with the given paint.
	 */
	public static float getFitTextSize(Paint paint, float targetWidth, String text) {
		// Scales the current size linearly: text measuring 100 px at size 20 with a 200 px target
		// gives 40. An empty text measures 0, and the float division then gives infinity.
		final float fMeasureText = paint.measureText(text);
		final float fOldTextSize = paint.getTextSize();
		return targetWidth / fMeasureText * fOldTextSize;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bmpTemp;
		if ( m_Alpha != NO_ALPHA_VALUE )
			bmpTemp = makeTransparent(m_Progress.getBitmap(), m_Alpha);
		else
			bmpTemp = m_Progress.getBitmap();

		// Centers the bitmap on the view by offsetting half its size from the midpoint.
		if ( bmpTemp != null )
			canvas.drawBitmap( bmpTemp, m_cMidWidth-bmpTemp.getWidth()/2, m_cMidHeight-bmpTemp.getHeight()/2, null);

		if ( m_bShowSeekBar && !m_bDrawAnimProgressText )
		{
			// From here on, drawing is center-relative, matching mCircleRectF and the pointer
			// coordinates.
			canvas.translate(m_cMidWidth, m_cMidHeight);
			canvas.drawPath(mCirclePath, mCirclePaint); //Empty cycle
			// Glow first, then in used mode the wide erase band, then the crisp progress stroke on
			// top.
			canvas.drawPath(mCircleProgressPath, mCircleProgressGlowPaint);

			if ( m_progressKind == ProgressKind.PROGRESS_USED )
				canvas.drawPath(mCircleProgressPath, mCircleEraseProgressPaint);

			canvas.drawPath(mCircleProgressPath, mCircleProgressPaint);
			// The fill paint is transparent by default; it covers the arc's enclosed area when a
			// fill color is set.
			canvas.drawPath(mCirclePath, mCircleFillPaint); //Internal Empty Circle Fill

			// Draw the pointer halo
			if ( mBmpPointer != null )
			{
				final float fWidthHeight = m_Progress.getWeightCircle() / 2.0f;

				mPointerHaloPaint.setStrokeWidth(fWidthHeight);
				final Bitmap resizedBitmap;
				if ( m_progressKind == ProgressKind.PROGRESS_USED )
				{
					canvas.drawCircle(mPointerPositionXYUsed[0],mPointerPositionXYUsed[1],fWidthHeight, mPointerContourPaint);
					canvas.drawCircle(mPointerPositionXYUsed[0],mPointerPositionXYUsed[1],0.9f*fWidthHeight, mPointerHaloPaint);
					resizedBitmap = getResizedBitmap(mBmpPointer, fWidthHeight, fWidthHeight );
					canvas.drawBitmap( resizedBitmap, mPointerPositionXYUsed[0]-resizedBitmap.getWidth()/2, mPointerPositionXYUsed[1] - resizedBitmap.getHeight()/2 ,null);
				}
				else
				{
					canvas.drawCircle(mPointerPositionXYRemaining[0],mPointerPositionXYRemaining[1],fWidthHeight, mPointerContourPaint);
					canvas.drawCircle(mPointerPositionXYRemaining[0],mPointerPositionXYRemaining[1],0.9f*fWidthHeight, mPointerHaloPaint);
					resizedBitmap = getResizedBitmap(mBmpPointer, fWidthHeight, fWidthHeight );
					canvas.drawBitmap( resizedBitmap, mPointerPositionXYRemaining[0]-resizedBitmap.getWidth()/2, mPointerPositionXYRemaining[1] - resizedBitmap.getHeight()/2 ,null);
				}
			}
			else if ( m_progressKind == ProgressKind.PROGRESS_USED )
			{
				// Default pointer without a bitmap: halo disc of radius plus halo width, then the
				// solid pointer on top.
				canvas.drawCircle(mPointerPositionXYUsed[0],mPointerPositionXYUsed[1], mPointerRadius + mPointerHaloWidth, mPointerHaloPaint);
				canvas.drawCircle(mPointerPositionXYUsed[0],mPointerPositionXYUsed[1], mPointerRadius, mPointerPaint);

				if (mUserIsMovingPointer) {
					// Pointer border
					canvas.drawCircle(mPointerPositionXYUsed[0],mPointerPositionXYUsed[1], mPointerRadius + mPointerHaloWidth
							+ mPointerHaloBorderWidth / 2, mPointerHaloBorderPaint);
				}
			}
			else
			{
				canvas.drawCircle(mPointerPositionXYRemaining[0],mPointerPositionXYRemaining[1], mPointerRadius + mPointerHaloWidth, mPointerHaloPaint);
				canvas.drawCircle(mPointerPositionXYRemaining[0],mPointerPositionXYRemaining[1], mPointerRadius, mPointerPaint);

				if (mUserIsMovingPointer) {
					// Pointer border
					canvas.drawCircle(mPointerPositionXYRemaining[0],mPointerPositionXYRemaining[1], mPointerRadius + mPointerHaloWidth
							+ mPointerHaloBorderWidth / 2, mPointerHaloBorderPaint);
				}
			}

			if ( IsSeekBarTextShown() )
			{
				// Text positions use m_cMidWidth and m_cMidHeight directly, so the center
				// translation is undone first.
				canvas.translate(-m_cMidWidth, -m_cMidHeight);
				UpdatePercentText();

				// Fits the longer second line into m_cSeekBarTextArea1. The paint size is changed
				// only when the fit differs by more than 1, which keeps the size from flickering
				// by one step between frames.
				final int iRealFontSize = (int) m_PaintSeekBarText.getTextSize();
				final int iMyFontSize = (int) getFitTextSize(m_PaintSeekBarText, m_cSeekBarTextArea1, m_SeekBarText2);
				if (iMyFontSize > iRealFontSize + 1 || iMyFontSize < iRealFontSize -1)
					m_PaintSeekBarText.setTextSize(iMyFontSize);

				// Short percent strings are measured with an extra character
				final String percentString = m_SeekBarPercentText.length() <= 3 ? m_SeekBarPercentText.concat(".") : m_SeekBarPercentText;
				final int iRealPercentFontSize = (int) m_PaintSeekBarPercentText.getTextSize();
				final int iMyFontPercentSize = (int) getFitTextSize(m_PaintSeekBarPercentText, m_cSeekBarTextArea2, percentString);
				if (iMyFontPercentSize != iRealPercentFontSize)
					m_PaintSeekBarPercentText.setTextSize(iMyFontPercentSize);

				m_PaintSeekBarText.getTextBounds(m_SeekBarText1, 0, m_SeekBarText1.length(), m_rcBounds1);
				m_PaintSeekBarText.getTextBounds(m_SeekBarText2, 0, m_SeekBarText2.length(), m_rcBounds2);
				m_PaintSeekBarPercentText.getTextBounds(m_SeekBarPercentText, 0, m_SeekBarPercentText.length(), m_rcBounds3);

				// Line one sits three text heights above the center, line two two heights above
				// it, and the percent baseline one height below.
				canvas.drawText(m_SeekBarText1, m_cMidWidth - m_rcBounds1.width()/2, m_cMidHeight - m_rcBounds1.height()*3, m_PaintSeekBarText);
				canvas.drawText(m_SeekBarText2, m_cMidWidth - m_rcBounds2.width()/2, m_cMidHeight - (m_rcBounds2.height()*3 - m_rcBounds2.height()), m_PaintSeekBarText);
				canvas.drawText(m_SeekBarPercentText, m_cMidWidth - m_rcBounds3.width()/2, m_cMidHeight + m_rcBounds3.height(), m_PaintSeekBarPercentText);
			}
		}
		else if ( m_bDrawAnimProgressText )
		{
			// The updating text is fitted into 24% of the view width and drawn on the baseline set
			// in onSizeChanged.
			final int iRealFontSize = (int) m_PaintAnimProgressText.getTextSize();
			final int iMyFontSize = (int) getFitTextSize(m_PaintAnimProgressText, m_cAnimProgressTextArea, m_AnimProgressText);

			if (iMyFontSize > iRealFontSize + 1 || iMyFontSize < iRealFontSize -1)
				m_PaintAnimProgressText.setTextSize(iMyFontSize);

			m_PaintAnimProgressText.getTextBounds(m_AnimProgressText, 0, m_AnimProgressText.length(), m_rcBounds4);
			canvas.drawText(m_AnimProgressText, m_cMidWidth - m_rcBounds4.width()/2, m_cAnimProgressTextPosition , m_PaintAnimProgressText);
		}
	}

	@Override
	protected void onSizeChanged(int cWidth, int cHeight, int oldWidth, int oldHeight) {
		int iDiameter = (cHeight<cWidth?cHeight:cWidth) * m_ProgressDiameterPercent / 100;
		m_Progress.setSize(iDiameter, iDiameter);
		m_Progress.updateBitmap();
		m_cMidWidth = this.getWidth()/2;
		m_cMidHeight = this.getHeight()/2;

		m_cSeekBarTextArea1 = (int) (this.getWidth() * 0.45f);
		m_cSeekBarTextArea2 = (int) (this.getWidth() * 0.45f);
		m_cAnimProgressTextArea = (int) (this.getWidth() * 0.24f);
		// Baseline of the updating text at 73% of the height, 292 px for a 400 px tall view.
		m_cAnimProgressTextPosition = (int) (this.getHeight()/10.f * 7.3f);
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Forces a square. The width takes the smaller side unless the height is 0 and the width
		// positive, in which case the width is kept as is.
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int min = Math.min(width, height);
		if (height != 0 || width <= 0)
			width = min;
		setMeasuredDimension(width, width);

		// Unlimited plans use a thinner margin around the circle
		final double dMargin;
		if ( m_Progress.getControl() == CircularProgressControl.CONTROL.TYPE_UNLIMITED )
			dMargin = 0.05;
		else
			dMargin = 0.25;

		final float fContent = width;
		final float fRatio = (fContent - (float) (width * dMargin)) / fContent;
		m_Progress.setRatio(fRatio);

		mCircleWidth = mCircleHeight = (fContent - (float) ((1.0 - fRatio) / 2) * fContent) / 2;

		if (mMaintainEqualCircle) {
			mCircleWidth = mCircleHeight = Math.min(mCircleHeight, mCircleWidth);
		}

		// The radius changed, so the rect, paths and pointer position have to be rebuilt.
		recalculateAll();
	}

	public synchronized void setValues(int progress, int max) {
		// Updates only the gauge values; the seek bar's mProgress is untouched. postInvalidate
		// queues the redraw on the UI thread.
		m_Progress.setValues(progress, max);
		postInvalidate();
	}

	/**
	 * Set the maximum value; the progress is reset to 0 if it is not below the new maximum.
	 */
	public synchronized void setMax(int max) {
		// The control's max is always updated, but the seek bar max changes only when positive.
		// Progress 80 with a new max of 50 resets progress to 0 and tells the listener with
		// fromUser false.
		m_Progress.setMax(max);
		if (max > 0) {
			if (max <= mProgress) {
				mProgress = 0;
				if (mOnCircularSeekBarChangeListener != null)
					mOnCircularSeekBarChangeListener.onProgressChanged(this,
							mProgress, false);
			}
			mMax = max;

			recalculateAll();
			invalidate();
		}
	}

	public synchronized int getMax() {
		// Returns the control's maximum, which can differ from the seek bar's mMax after a
		// non-positive setMax.
		return m_Progress.getMax();
	}

	public synchronized void setRatio(float iRatio)
	{
		// The ratio changes the gauge geometry, so the control's bitmap is rebuilt before
		// redrawing.
		m_Progress.setRatio(iRatio);
		m_Progress.updateBitmap();
		invalidate();
	}

	public synchronized void setPaintProgressBackground( int iColor )
	{
		// This forwarder and those after it do not invalidate, so their change shows at the next
		// redraw.
		m_Progress.setPaintProgressBackground(iColor);
	}

	public synchronized void setPaintProgressForegroundMyDevice(int iColor)
	{
		m_Progress.setPaintProgressForegroundMyDevice(iColor);
	}

	public synchronized void setPaintProgressForegroundOtherDevice(int iColor)
	{
		m_Progress.setPaintProgressForegroundOtherDevice(iColor);
	}

	public synchronized void setPaintBackground( int iColor )
	{
		m_Progress.setPaintBackground(iColor);
	}

	public synchronized void setText( String strText )
	{
		m_Progress.setText(strText);
	}

	public synchronized void setTextColor( int iTextColor )
	{
		m_Progress.setTextColor(iTextColor);
	}

	public synchronized void setTextSize( int iTextSize)
	{
		m_Progress.setTextSize(iTextSize);
	}

	public synchronized void setTextBold( boolean bBold )
	{
		m_Progress.setTextBold(bBold);
	}

	public synchronized void setText2Color(int iText2Color)
	{
		m_Progress.setText2Color(iText2Color);
	}

	public synchronized void setText2Size( int iTextSize)
	{
		m_Progress.setText2Size(iTextSize);
	}

	public synchronized void setText2( String strText )
	{
		m_Progress.setText2(strText);
	}

	public synchronized void setTextMarginTop(int iMarginTop)
	{
		m_Progress.setTextMarginTop(iMarginTop);
	}

	public synchronized void setTextPosition(int iPos)
	{
		m_Progress.setTextPosition(iPos);
	}

	public synchronized void setText2Position(int iPos)
	{
		m_Progress.setText2Position(iPos);
	}

	public synchronized void setOverageTextPosition(int iPos)
	{
		m_Progress.setOverageTextPosition(iPos);
	}

	public synchronized void setControl(CircularProgressControl.CONTROL iType)
	{
		m_Progress.setControl(iType);
	}

	public synchronized void SetAlarm(boolean bOn)
	{
		// Read by ShowProgressText: without an alarm the seek bar text never appears.
		m_bAlarmset = bOn;
	}

	public synchronized void SetIgnoreTouchDown(boolean bOn)
	{
		m_bIgnoreTouchDown = bOn;
	}

	public synchronized void SetIgnoreTouchEventAtStartup(boolean bOn)
	{
		m_bIgnoreTouchEventAtStartup = bOn;
	}

	public synchronized boolean isIgnoreTouchEventAtStartup()
	{
		return m_bIgnoreTouchEventAtStartup;
	}

	public synchronized void ShowProgressText(boolean bTouchdown)
	{
		// With no alarm set, or touch-down ignored, the request is forced to true: the gauge text
		// is shown at full alpha and the seek bar text is hidden. Otherwise false dims the bitmap
		// to ALPHA_VALUE and shows the seek bar text.
		if ( m_bAlarmset == false || m_bIgnoreTouchDown )
		{
			bTouchdown = true;
		}
		m_Alpha =  bTouchdown?NO_ALPHA_VALUE:ALPHA_VALUE;
		m_Progress.ShowText(bTouchdown);
		m_ShowSeekBarText = !bTouchdown;
		m_bDrawAnimProgressText = false;
		invalidate();
	}

	public synchronized void HideAllText()
	{
		// Switches onDraw to the updating text branch, which takes priority over the seek bar, and
		// turns off every other text.
		m_Alpha =  NO_ALPHA_VALUE;
		m_Progress.ShowText(false);
		m_ShowSeekBarText = false;
		m_bDrawAnimProgressText = true;
		invalidate();
	}

	private boolean IsSeekBarTextShown()
	{
		return m_ShowSeekBarText;
	}

	public synchronized void setOverageText(String strText)
	{
		m_Progress.setOverageText(strText);
	}

	public synchronized void setOverageTextSize(int iSize)
	{
		m_Progress.setOverageTextSize(iSize);
	}

	public synchronized void setOverageTextColor(int iColor)
	{
		m_Progress.setOverageTextColor(iColor);
	}

	public synchronized void SetAlphaValue(int iAlpha)
	{
		// Stored without a redraw; onDraw applies it next time.
		m_Alpha = iAlpha;
	}

	public synchronized void setSeekBarTextSize(int iTextSize)
	{
		// Sets a starting size; onDraw refits the paint to the available width whenever the fit
		// differs by more than 1.
		m_SeekBarTextSize = iTextSize;
		m_PaintSeekBarText.setTextSize(m_SeekBarTextSize);
	}

	public synchronized void setSeekBarPercentTextSize(int iTextSize)
	{
		m_SeekBarPercentTextSize = iTextSize;
		m_PaintSeekBarPercentText.setTextSize(m_SeekBarPercentTextSize);
	}

	/*
	 * calculate the total degrees covered by the circle.
	 */
	private void calculateTotalDegrees() {
		// Sweep from start to end going clockwise. With start 90 and end 270: (360 - (-180)) % 360
		// = 180; with start 270 and end 269.9: 359.9.
		if ( m_progressKind == ProgressKind.PROGRESS_USED )
			mTotalCircleDegrees = (360f - (mStartAngleUsed - mEndAngleUsed)) % 360f;
		else
			mTotalCircleDegrees = (360f - (mStartAngleRemaining - mEndAngleRemaining)) % 360f;

		// if start and end angle are the same, that means the user want a full
		// circle progress
		if (mTotalCircleDegrees <= 0f) {
			mTotalCircleDegrees = 360f;
		}
	}

	/**
	 * Calculate the progressDegree by current position, this is a helper method
	 * to initialize this view
	 */
	private void calculateProgressDegrees() {
		// Pointer angle minus start, wrapped: pointer 45 and start 270 give -225, then 135.
		if ( m_progressKind == ProgressKind.PROGRESS_USED )
			mProgressDegrees = mPointerPositionUsed - mStartAngleUsed;
		else
			mProgressDegrees = mPointerPositionRemaining - mStartAngleRemaining;

		mProgressDegrees = (mProgressDegrees < 0 ? 360f + mProgressDegrees : mProgressDegrees);
	}

	/**
	 * Calculating the position of the progress indicator.
	 */
	private void calculatePointerAngle() {
		// Maps progress onto the arc. With progress 50, max 100, sweep 359.9 and start 270: 179.95
		// + 270 = 449.95, which % 360 gives 89.95.
		final float progressPercent = (float)mProgress / mMax;

		if ( m_progressKind == ProgressKind.PROGRESS_USED )
		{
			mPointerPositionUsed = progressPercent * mTotalCircleDegrees + mStartAngleUsed;
			mPointerPositionUsed = mPointerPositionUsed % 360f;
		}
		else
		{
			mPointerPositionRemaining = progressPercent * mTotalCircleDegrees + mStartAngleRemaining;
			mPointerPositionRemaining = mPointerPositionRemaining % 360f;
		}
	}

	/**
	 * Calculate the pointerXY position at the end of the progress path, or at the
	 * start of the circle if the progress path is empty.
	 */
	private void calculatePointerXYPosition()
	{
		// PathMeasure finds the end point of the progress arc. When that arc yields no position,
		// the start of the full ring is used, so zero progress puts the pointer at the start.
		if ( m_progressKind == ProgressKind.PROGRESS_USED )
		{
			final PathMeasure usedMeasure = new PathMeasure(mCircleProgressPath, false);
			if (!usedMeasure.getPosTan(usedMeasure.getLength(), mPointerPositionXYUsed, null))
				new PathMeasure(mCirclePath, false).getPosTan(0, mPointerPositionXYUsed, null);
		}
		else
		{
			final PathMeasure usedMeasure = new PathMeasure(mCircleProgressPath, false);
			if (!usedMeasure.getPosTan(usedMeasure.getLength(), mPointerPositionXYRemaining, null))
				new PathMeasure(mCirclePath, false).getPosTan(0, mPointerPositionXYRemaining, null);
		}
	}

	private void initPaths() {
		// Both paths are rebuilt from mCircleRectF and the current sweeps, so initRects and the
		// degree calculations must run first.
		if ( m_progressKind == ProgressKind.PROGRESS_USED )
		{
			// Initialize the mCirclePath
			mCirclePath = new Path();
			mCirclePath.addArc(mCircleRectF	, mStartAngleUsed, mTotalCircleDegrees);

			// Initialize the mCircleProgressPath
			mCircleProgressPath = new Path();
			mCircleProgressPath.addArc(mCircleRectF	, mStartAngleUsed, mProgressDegrees);
		}
		else
		{
			// Initialize the mCirclePath
			mCirclePath = new Path();
			mCirclePath.addArc(mCircleRectF	, mStartAngleRemaining, mTotalCircleDegrees);

			// Initialize the mCircleProgressPath
			mCircleProgressPath = new Path();
			mCircleProgressPath.addArc(mCircleRectF	, mStartAngleRemaining, mProgressDegrees);
		}
	}

	private void initRects()
	{
		// Square box of the computed radius around the origin; the canvas translation in onDraw
		// places it in the view.
		mCircleRectF.set(	-mCircleWidth, -mCircleHeight, mCircleWidth, mCircleHeight);
	}

	public int getProgress() {
		// Derived from the drawn sweep, not from mProgress: 179.95 degrees of a 359.9 degree arc
		// with max 100 rounds to 50.
		return Math.round(mMax * mProgressDegrees / mTotalCircleDegrees);
	}

	private void UpdatePercentText()
	{
		// Remaining mode shows the complement on a 0..100 scale, so progress 30 reads "70%".
		m_SeekBarPercentText = String.valueOf(m_progressKind == ProgressKind.PROGRESS_REMAINING ? 100 - mProgress : mProgress) + "%";
	}

	public void setProgress(int i) {
		// Repeated values are ignored, so the listener hears only real changes, always with
		// fromUser false.
		if (mProgress != i) {
			mProgress = i;
			UpdatePercentText();

			if (mOnCircularSeekBarChangeListener != null)
				mOnCircularSeekBarChangeListener.onProgressChanged(this,
						mProgress, false);

			recalculateAll();
			invalidate();
		}
	}

	private void setProgressBasedOnAngle(float angle) {
		// Stores the angle as the pointer position, derives the sweep from it and rounds to a
		// progress value. Angle 0 with start 270 and sweep 359.9 gives 90 degrees, and
		// round(100*90/359.9) = 25. Paths are not rebuilt here, so callers follow with
		// recalculateAll.
		if ( m_progressKind == ProgressKind.PROGRESS_USED )
			mPointerPositionUsed = angle;
		else
			mPointerPositionRemaining = angle;

		calculateProgressDegrees();

		mProgress = Math.round(mMax * mProgressDegrees / mTotalCircleDegrees);
		UpdatePercentText();
	}

	/**
	 * Set the initial values in the variables that are needed Should always be
	 * called after you modify the size of the circle/gradient/start-end angle
	 * etc...
	 */
	private void recalculateAll() {
		// Order matters: each step reads values written by the one before it, ending with the
		// pointer coordinates measured on the new paths.
		calculateTotalDegrees();
		calculatePointerAngle();
		calculateProgressDegrees();
		initRects();
		initPaths();
		calculatePointerXYPosition();
	}

	/**
	 * Scale the given bitmap to the given width and height.
	 *
	 * @param bitmap
	 *            the original bitmap to be resized
	 * @param bitmapHeight
	 *            height to resize bitmap to
	 * @param bitmapWidth
	 *            width to resize bitmap to
	 * @return the resized bitmap
	 */
	private Bitmap getResizedBitmap(Bitmap bitmap, float bitmapHeight,
			float bitmapWidth) {
		// Scales by each target over the source size, so a 64x64 source resized to 20x20 uses
		// factor 0.3125. Every call allocates a new bitmap.
		final int adjustedBitmapWidth = bitmap.getWidth();
		final int adjustedBitmapHeight = bitmap.getHeight();

		final Matrix matrix = new Matrix();
		matrix.postScale(bitmapWidth / adjustedBitmapWidth, bitmapHeight
				/ adjustedBitmapHeight);

		final Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				adjustedBitmapWidth, adjustedBitmapHeight, matrix, true);

		return resizedBitmap;
	}

	public boolean isLockEnabled() {
		return lockEnabled;
	}

	public void setLockEnabled(boolean lockEnabled) {
		this.lockEnabled = lockEnabled;
	}

	private void OpenBrowser(Context context, String sUrl)
	{
		// Opens the URL through a one-shot PendingIntent. The extra carries the current time as an
		// application id, and a cancelled intent is only logged.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		i.putExtra(
				"com.android.browser.application_id",
				Long.toString(System.currentTimeMillis()));
		PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_ONE_SHOT);

		try {
			pi.send();
		} catch (PendingIntent.CanceledException e) {
			Logger.e(TAG, "CircularProgressBar: An error occured when opening " + sUrl);
		}
	}

	public void setAlarmContentDescription(boolean bAlarm)
	{
		m_bAlarmContentDescription = bAlarm;
	}

	public void UpdateContentDescription(boolean bUsage, String description)
	{
		// A usage description is stored for later and applied. A non-usage call ignores the given
		// text and uses the seek bar prompt plus percent when the alarm flag is set, or an empty
		// description otherwise.
		if ( bUsage )
			m_UsageContentDescription = description;
		else if ( m_bAlarmContentDescription )
			description = m_SeekBarText1 + " " + m_SeekBarText2 + " " + m_SeekBarPercentText;
		else
			description = "";

		setContentDescription(description);

		// Only seek bar descriptions with the alarm flag are announced immediately to
		// accessibility users.
		if ( !bUsage && m_bAlarmContentDescription )
			announceForAccessibility(description);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		if ( isIgnoreTouchEventAtStartup() ){
			return false;
		}

		//in case user in accessibility mode
		boolean bAccessibilityTouchExploration = m_AM != null ? m_AM.isTouchExplorationEnabled() : false;

		// A tap inside the control's link bounds opens the rollover URL and consumes the event
		// before any seek bar handling.
		if ( m_Progress != null && m_Progress.getLinebounds() != null && !m_Progress.getLinebounds().isEmpty() )
		{
			if ( event.getAction() == MotionEvent.ACTION_DOWN && m_Progress.getLinebounds().contains((int)event.getX(), (int)event.getY()))
			{
				OpenBrowser(m_Context, m_Context.getResources().getString(R.string.usage_rollover_data_url));
				return true;
			}
		}

		// Convert touch coordinates into angle
		final float offsetX = event.getX() - getWidth() / 2;
		final float offsetY = event.getY() - getHeight() / 2;

		final float touchEventRadius = (float) Math.sqrt(Math.pow(mCircleRectF
				.centerX()
				- offsetX, 2) + Math.pow(mCircleRectF.centerY() - offsetY, 2));

		// At density 2, a 10 px stroke is thinner than 96 px, so the band extends 48 px each way:
		// radius 175 accepts touches from 127 to 223.
		float minimumTouchTarget = MIN_TOUCH_TARGET_DP * DPTOPX_SCALE;
		float additionalRadius = mCircleStrokeWidth < minimumTouchTarget ? minimumTouchTarget / 2
				: mCircleStrokeWidth / 2;

		float maximumCircleRadius = Math.max(mCircleHeight, mCircleWidth)
				+ additionalRadius;
		float minimumCircleRadius = Math.min(mCircleHeight, mCircleWidth)
				- additionalRadius;

		float touchAngle;
		// atan2 in degrees. Screen y grows downward, so angles run clockwise like the Canvas arc
		// angles, and a touch straight above the center gives -90, which is turned into 270.
		touchAngle = (float) (Math.atan2(offsetY, offsetX) / Math.PI * 180 % 360);
		touchAngle = touchAngle < 0 ? 360 + touchAngle : touchAngle;

		if ( m_progressKind == ProgressKind.PROGRESS_USED )
			cwDistanceFromStart = touchAngle - mStartAngleUsed;
		else
			cwDistanceFromStart = touchAngle - mStartAngleRemaining;

		// Wrapped into 0..360 so distances from start and end can be compared with
		// mTotalCircleDegrees.
		cwDistanceFromStart = cwDistanceFromStart < 0 ? cwDistanceFromStart + 360 : cwDistanceFromStart;

		ccwDistanceFromStart = 360 - cwDistanceFromStart;

		if ( m_progressKind == ProgressKind.PROGRESS_USED )
			cwDistanceFromEnd = touchAngle - mEndAngleUsed;
		else
			cwDistanceFromEnd = touchAngle - mEndAngleRemaining;

		cwDistanceFromEnd = cwDistanceFromEnd < 0 ? cwDistanceFromEnd + 360 : cwDistanceFromEnd;

		ccwDistanceFromEnd = 360 - cwDistanceFromEnd;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// Check whether the user pressed on (or near) the pointer
			final float pointerRadiusDegree = (float) ((double) (mPointerRadius * 180)
					/ (Math.max(mCircleHeight, mCircleWidth) * Math.PI));

			if ( m_progressKind == ProgressKind.PROGRESS_USED )
				cwDistanceFromPointer = touchAngle - mPointerPositionUsed;
			else
				cwDistanceFromPointer = touchAngle - mPointerPositionRemaining;

			cwDistanceFromPointer = cwDistanceFromPointer < 0 ? cwDistanceFromPointer + 360 : cwDistanceFromPointer;

			ccwDistanceFromPointer = 360 - cwDistanceFromPointer;

			// If user did touch inside the circle but not on the pointer just
			// return
			if (touchEventRadius < minimumCircleRadius) {
				UpdateContentDescription(false, "");
				ShowProgressText(false);
				return true;
			}

			// If the user pressed on or near the pointer, start moving it
			if (touchEventRadius >= minimumCircleRadius
					&& touchEventRadius <= maximumCircleRadius
					&& ((cwDistanceFromPointer <= pointerRadiusDegree * 4) || (ccwDistanceFromPointer <= pointerRadiusDegree * 4))) {
				// Grabbing the pointer re-derives progress from its current angle, which can shift
				// the value by rounding, and marks the drag as clockwise.
				if ( m_progressKind == ProgressKind.PROGRESS_USED )
					setProgressBasedOnAngle(mPointerPositionUsed);
				else
					setProgressBasedOnAngle(mPointerPositionRemaining);

				lastCWDistanceFromStart = cwDistanceFromStart;

				mIsMovingCW = true;

				mPointerHaloPaint.setAlpha(mPointerAlphaOnTouch);
				mPointerHaloPaint.setColor(mPointerHaloColorOnTouch);

				recalculateAll();
				invalidate();

				if (mOnCircularSeekBarChangeListener != null) {
					mOnCircularSeekBarChangeListener.onStartTrackingTouch(this);
				}
				mUserIsMovingPointer = true;
				lockAtEnd = false;
				lockAtStart = false;
				break;
			}

			// touched outside of the arc --> don't do any action
			if (cwDistanceFromStart > mTotalCircleDegrees) {
				mUserIsMovingPointer = false;
				return true;
			}

			// Only jump to the touched position on the ring in touch exploration mode
			if (!(touchEventRadius >= minimumCircleRadius
					&& touchEventRadius <= maximumCircleRadius
					&& bAccessibilityTouchExploration)) {
				mUserIsMovingPointer = false;
				return true;
			}

			// In touch exploration mode the pointer jumps to the touched angle, and the listener
			// gets both the start of tracking and a user progress change.
			setProgressBasedOnAngle(touchAngle);

			lastCWDistanceFromStart = cwDistanceFromStart;

			mIsMovingCW = true;
			mPointerHaloPaint.setAlpha(mPointerAlphaOnTouch);
			mPointerHaloPaint.setColor(mPointerHaloColorOnTouch);

			UpdateContentDescription(false, "");
			ShowProgressText(false);
			recalculateAll();
			invalidate();
			if (mOnCircularSeekBarChangeListener != null) {
				mOnCircularSeekBarChangeListener.onStartTrackingTouch(this);
				mOnCircularSeekBarChangeListener.onProgressChanged(
						this, mProgress, true);
			}
			mUserIsMovingPointer = true;
			lockAtEnd = false;
			lockAtStart = false;
		}
			break;
		case MotionEvent.ACTION_UP:
			// Lifting the finger always restores the usage description, gauge text and resting
			// halo, even when no drag was in progress.
			UpdateContentDescription(true, m_UsageContentDescription);
			ShowProgressText(true);
			mPointerHaloPaint.setAlpha(mPointerAlpha);
			mPointerHaloPaint.setColor(mPointerHaloColor);
			// Returning false here tells the framework the release was not handled as a drag.
			if (!mUserIsMovingPointer) {
				return false;
			}
			mUserIsMovingPointer = false;
			invalidate();
			if (mOnCircularSeekBarChangeListener != null)
				mOnCircularSeekBarChangeListener.onStopTrackingTouch(this);
			break;
		case MotionEvent.ACTION_MOVE: {
			// Moves are ignored unless a drag started on ACTION_DOWN.
			if (!mUserIsMovingPointer) {
				return false;
			}

			// A jump of more than 180 degrees means the touch crossed the wrap point. Last 5 then
			// 355 while moving counter-clockwise engages the start lock; last 350 then 5 while
			// moving clockwise engages the end lock. Smaller changes just set the direction.
			if (lastCWDistanceFromStart < cwDistanceFromStart) {
				if (cwDistanceFromStart - lastCWDistanceFromStart > 180
						&& mIsMovingCW == false) {
					// The user was moving CCW and passed the start, he
					// needs to be locked at 0 until he moves back clockwise
					lockAtStart = true;
					lockAtEnd = false;
				} else {
					mIsMovingCW = true;
					ShowProgressText(false);
				}
			} else {
				if (lastCWDistanceFromStart - cwDistanceFromStart > 180
						&& mIsMovingCW == true) {
					// The user was moving CW and passed the end, he
					// needs to be locked at max until he moves back CCW
					lockAtEnd = true;
					lockAtStart = false;
				} else {
					mIsMovingCW = false;
					ShowProgressText(false);
				}
			}

			// A lock releases once the drag turns back toward the arc, or after moving more than
			// 90 degrees away from its end in the locked direction.
			if (lockAtStart == true && mIsMovingCW) {
				// if cw then released.
				lockAtStart = false;
			}
			if (lockAtEnd == true && mIsMovingCW == false) {
				// if CCW then released
				lockAtEnd = false;
			}

			if (lockAtStart == true && mIsMovingCW == false
					&& ccwDistanceFromStart > 90) {
				// if ccw and angular distance longer than 90 then released
				lockAtStart = false;
			}

			if (lockAtEnd == true && mIsMovingCW
					&& cwDistanceFromEnd > 90) {
				// if cw and angular distance longer than 90 then released
				lockAtEnd = false;
			}

			// On a partial ring, moving clockwise out past the end also engages the end lock:
			// sweep 180 with last 170 and current 200 locks at max.
			if ( lockAtEnd == false
					&& cwDistanceFromStart > mTotalCircleDegrees
					&& mIsMovingCW
					&& lastCWDistanceFromStart < mTotalCircleDegrees )
				lockAtEnd = true;

			// Locks take effect only with lockEnabled; otherwise the chain falls through to free
			// movement.
			if (lockAtStart && lockEnabled) {
				mProgress = 0;

				// Update the progress bar's display and its pointer
				recalculateAll();
				invalidate();
				if (mOnCircularSeekBarChangeListener != null)
					mOnCircularSeekBarChangeListener.onProgressChanged(
							this, mProgress, true);

				lastCWDistanceFromStart = cwDistanceFromStart;

			} else if (lockAtEnd && lockEnabled) {
				mProgress = mMax;

				// Update the progress bar's display and its pointer
				recalculateAll();
				invalidate();
				if (mOnCircularSeekBarChangeListener != null)
					mOnCircularSeekBarChangeListener.onProgressChanged(
							this, mProgress, true);

				lastCWDistanceFromStart = cwDistanceFromStart;

			} else if (mMoveOutsideCircle
					|| touchEventRadius <= maximumCircleRadius) {
				// Set the progress based on the angle of touch
				// position, only inside the arc.
				if (cwDistanceFromStart <= mTotalCircleDegrees) {
					setProgressBasedOnAngle(touchAngle);
				}
				// Update the progress bar's display and its pointer
				recalculateAll();
				invalidate();
				if (mOnCircularSeekBarChangeListener != null)
					mOnCircularSeekBarChangeListener.onProgressChanged(
							this, mProgress, true);

				lastCWDistanceFromStart = cwDistanceFromStart;
			}
		}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancel restores the resting display just as a finger-up does.
			UpdateContentDescription(true, m_UsageContentDescription);
			ShowProgressText(true);
			mPointerHaloPaint.setAlpha(mPointerAlpha);
			mPointerHaloPaint.setColor(mPointerHaloColor);
			// A cancel ends a drag the same way as a finger-up.
			if (mUserIsMovingPointer && mOnCircularSeekBarChangeListener != null)
				mOnCircularSeekBarChangeListener.onStopTrackingTouch(this);
			mUserIsMovingPointer = false;
			invalidate();
			break;
		default:
			// Other actions, such as extra pointers, are only logged; the event is still reported
			// as handled.
			Logger.d(TAG, "onTouchEvent() event ignored: " + event.getAction());
			break;
		}

		// Stops parents such as scroll containers from taking over the gesture while the pointer
		// is being dragged.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Do not let the circular bar's parent capture this event, we like
			// to move the circular bar and not our parent view!
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// Only max, progress, the circle, progress and pointer colors, both alphas and the lock
		// flag are stored. Angles, fill color and seek bar mode are not stored here.
		final Bundle state = new Bundle();

		// Save all the variables
		state.putParcelable("PARENT", superState);
		state.putInt("MAX", mMax);
		state.putInt("PROGRESS", mProgress);
		state.putInt("mCircleColor", mCircleColor);
		state.putInt("mCircleProgressColor", mCircleProgressColor);
		state.putInt("mPointerColor", mPointerColor);
		state.putInt("mPointerHaloColor", mPointerHaloColor);
		state.putInt("mPointerHaloColorOnTouch", mPointerHaloColorOnTouch);
		state.putInt("mPointerAlpha", mPointerAlpha);
		state.putInt("mPointerAlphaOnTouch", mPointerAlphaOnTouch);
		state.putBoolean("lockEnabled", lockEnabled);

		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Assumes the state is the Bundle built by onSaveInstanceState; the parent state is
		// unwrapped from it first.
		final Bundle savedState = (Bundle) state;

		final Parcelable superState = savedState.getParcelable("PARENT");
		super.onRestoreInstanceState(superState);

		mMax = savedState.getInt("MAX");
		mProgress = savedState.getInt("PROGRESS");

		mCircleColor = savedState.getInt("mCircleColor");
		mCircleProgressColor = savedState.getInt("mCircleProgressColor");

		mPointerColor = savedState.getInt("mPointerColor");
		mPointerHaloColor = savedState.getInt("mPointerHaloColor");
		mPointerHaloColorOnTouch = savedState.getInt("mPointerHaloColorOnTouch");
		mPointerAlpha = savedState.getInt("mPointerAlpha");
		mPointerAlphaOnTouch = savedState.getInt("mPointerAlphaOnTouch");

		lockEnabled = savedState.getBoolean("lockEnabled");

		// Paints are rebuilt so the restored colors apply, then the geometry is rebuilt for the
		// restored progress and max.
		initPaints();
		recalculateAll();
	}

	public void setOnSeekBarChangeListener(
			OnCircularSeekBarChangeListener listener) {
		// A null listener is allowed; every notification checks for it.
		mOnCircularSeekBarChangeListener = listener;
	}

	public void setCircleColor(int color) {
		mCircleColor = color;
		// Paints are updated in place so the color shows without rebuilding geometry.
		mCirclePaint.setColor(mCircleColor);
		invalidate();
	}

	public int getCircleColor() {
		return mCircleColor;
	}

	public void setCircleProgressColor(int color) {
		mCircleProgressColor = color;
		mCircleProgressPaint.setColor(mCircleProgressColor);
		invalidate();
	}

	public int getCircleProgressColor() {
		return mCircleProgressColor;
	}

	public void setPointerColor(int color) {
		mPointerColor = color;
		mPointerPaint.setColor(mPointerColor);
		invalidate();
	}

	public int getPointerColor() {
		return mPointerColor;
	}

	public void setPointerHaloColor(int color) {
		mPointerHaloColor = color;
		mPointerHaloPaint.setColor(mPointerHaloColor);
		invalidate();
	}

	public int getPointerHaloColor() {
		return mPointerHaloColor;
	}

	public void setPointerAlpha(int alpha) {
		// Values outside 0..255 are ignored without any error.
		if (alpha >= 0 && alpha <= 255) {
			mPointerAlpha = alpha;
			mPointerHaloPaint.setAlpha(mPointerAlpha);
			invalidate();
		}
	}

	public int getPointerAlpha() {
		return mPointerAlpha;
	}

	public void setPointerAlphaOnTouch(int alpha) {
		// Only stored; it is applied to the halo paint on the next touch down that starts a drag.
		if (alpha >= 0 && alpha <= 255) {
			mPointerAlphaOnTouch = alpha;
		}
	}

	public int getPointerAlphaOnTouch() {
		return mPointerAlphaOnTouch;
	}

	public void setCircleFillColor(int color) {
		mCircleFillColor = color;
		mCircleFillPaint.setColor(mCircleFillColor);
		invalidate();
	}

	public int getCircleFillColor() {
		return mCircleFillColor;
	}

	public synchronized void setAlloted(long uiNum)
	{
		m_alloted = uiNum;
	}

	public synchronized long getAlloted()
	{
		return m_alloted;
	}

	public synchronized long getAlert()
	{
		// Multiplies before dividing in long arithmetic, so truncation happens once: 5000 * 80 /
		// 100 = 4000.
		return m_alloted * mProgress / 100;
	}

	public synchronized void ShowSeekBar(boolean bShow, int iProgressKind)
	{
		boolean bRecalculate = false;
		m_bShowSeekBar = bShow;

		// The two modes use different angle sets, so geometry and the control bitmap are rebuilt
		// only when the mode actually changes.
		if ( m_progressKind != iProgressKind )
			bRecalculate = true;
		m_progressKind = iProgressKind;

		if ( m_progressKind == ProgressKind.PROGRESS_USED )
		{
			mCirclePaint = new Paint();
			mCirclePaint.setAntiAlias(true);
			mCirclePaint.setDither(true);
			mCirclePaint.setColor( ActivityUIHelper.getColor( m_Context, R.color.seekbarProgress));
			mCirclePaint.setStrokeWidth(mCircleStrokeWidth);
			mCirclePaint.setStyle(Paint.Style.STROKE);
			mCirclePaint.setStrokeJoin(Paint.Join.ROUND);
			mCirclePaint.setStrokeCap(Paint.Cap.ROUND);

			// Fill circle paint init
			mCircleFillPaint = new Paint();
			mCircleFillPaint.setAntiAlias(true);
			mCircleFillPaint.setDither(true);
			mCircleFillPaint.setColor(mCircleFillColor);
			mCircleFillPaint.setStyle(Paint.Style.FILL);

			// Circle progress init
			mCircleProgressPaint = new Paint();
			mCircleProgressPaint.setAntiAlias(true);
			mCircleProgressPaint.setDither(true);
			mCircleProgressPaint.setColor( ActivityUIHelper.getColor( m_Context, R.color.seekbarColor));
			mCircleProgressPaint.setStrokeWidth(mCircleStrokeWidth);
			mCircleProgressPaint.setStyle(Paint.Style.STROKE);
			mCircleProgressPaint.setStrokeJoin(Paint.Join.ROUND);
			mCircleProgressPaint.setStrokeCap(Paint.Cap.ROUND);
		}
		else
		{
			mCirclePaint = new Paint();
			mCirclePaint.setAntiAlias(true);
			mCirclePaint.setDither(true);
			mCirclePaint.setColor(mCircleColor);
			mCirclePaint.setStrokeWidth(mCircleStrokeWidth);
			mCirclePaint.setStyle(Paint.Style.STROKE);
			mCirclePaint.setStrokeJoin(Paint.Join.ROUND);
			mCirclePaint.setStrokeCap(Paint.Cap.ROUND);

			// Fill circle paint init
			mCircleFillPaint = new Paint();
			mCircleFillPaint.setAntiAlias(true);
			mCircleFillPaint.setDither(true);
			mCircleFillPaint.setColor(mCircleFillColor);
			mCircleFillPaint.setStyle(Paint.Style.FILL);

			// Circle progress init
			mCircleProgressPaint = new Paint();
			mCircleProgressPaint.setAntiAlias(true);
			mCircleProgressPaint.setDither(true);
			mCircleProgressPaint.setColor( mCircleProgressColor);
			mCircleProgressPaint.setStrokeWidth(mCircleStrokeWidth);
			mCircleProgressPaint.setStyle(Paint.Style.STROKE);
			mCircleProgressPaint.setStrokeJoin(Paint.Join.ROUND);
			mCircleProgressPaint.setStrokeCap(Paint.Cap.ROUND);
		}

		if ( m_Progress != null )
			m_Progress.setProgressKind(m_progressKind);

		if ( bRecalculate )
		{
			if ( m_Progress != null )
				m_Progress.updateBitmap();
			recalculateAll();
		}
		invalidate();
	}

	/**
	 * Callback that an client can implement to be notified about the changes in
	 * SeekBar view.
	 */
	public interface OnCircularSeekBarChangeListener {
		public abstract void onProgressChanged(CircularProgressBar seekBarView,
				int progress, boolean fromUser);

		public abstract void onStartTrackingTouch(CircularProgressBar seekBarView);

		public abstract void onStopTrackingTouch(CircularProgressBar seekBarView);
	}

	/**
	 * Integer constants for m_progressKind; the private constructor blocks instantiation.
	 */
	public static class ProgressKind {
		public static final int PROGRESS_REMAINING = 1;
		public static final int PROGRESS_USED = 0;

		private ProgressKind() {}
	}
}
