/*
 * Wraps a vendor multi-display helper that is loaded from a system framework jar and called
 * through reflection, held in a singleton created lazily. If the class or any of its methods
 * cannot be loaded, the queries fall back to the default Display: a count of 1, the default
 * display's size and metrics, and zero offsets. When the lookups succeed, each query forwards to
 * the vendor object, and a failing call is logged and gives 0, (0,0) or metrics left unfilled.
 */
package com.selsavan.devices;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.selsavan.app.Log;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Method;

public class SonyCrystalCustum {

	private static final String TAG = "ATTAPNWidget";

	/**
	 * Built by the first getInstance call and reused afterwards, so only the context from that
	 * first call is ever used.
	 */
	private static SonyCrystalCustum sMultiDisplayInfo = null;

	private final Display mDefaultDisplay;
	/**
	 * Fixed in the constructor and true only when the class and all eight method lookups
	 * succeeded.
	 */
	private final boolean mCallReflection;

	/**
	 * If the vendor getInstance call throws, this stays null while mCallReflection is still true,
	 * so each later forwarded call fails inside invoke and takes its catch path.
	 */
	private Object mImpl = null;
	private Method mMethodGetInstance = null;
	private Method mMethodGetCount = null;
	private Method mMethodGetWidth = null;
	private Method mMethodGetHeight = null;
	private Method mMethodGetOffsetX = null;
	private Method mMethodGetOffsetY = null;
	private Method mMethodGetOffset = null;
	private Method mMethodGetMetrics = null;

	static public SonyCrystalCustum getInstance(Context context) {
		if (sMultiDisplayInfo == null) {
			sMultiDisplayInfo = new SonyCrystalCustum(context);
		}
		return sMultiDisplayInfo;
	}

	private SonyCrystalCustum(Context context) {
		Log.d(TAG,"SonyCrystalCustum make instance");
		// Must run before the next step because it fills mMethodGetInstance and the other method
		// fields.
		mCallReflection = initReflection(context);
		if (mCallReflection) {
			try {
				// getInstance is called as a static method, hence the null target.
				mImpl = mMethodGetInstance.invoke(null);
			} catch (Exception e) {
				Log.d(TAG,"SonyCrystalCustum : " + e.toString());
			}
		}

		// Fetched whatever the reflection outcome, because getRotation and every fallback path
		// read it.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mDefaultDisplay = wm.getDefaultDisplay();
	}

	public Display getDefaultDisplay() {
		return mDefaultDisplay;
	}

	public int getCount() {
		int result = 1;
		// With no vendor helper the default display counts as one screen, but a failed vendor call
		// returns 0 instead.
		if (!mCallReflection) {
			result = 1;
		} else {
			try {
				// The boxed Integer is unboxed here; any failure in the call or the cast returns
				// 0.
				result = (Integer)mMethodGetCount.invoke(mImpl);
			} catch (Exception e) {
				Log.d(TAG,"SonyCrystalCustum getCount : " + e.toString());
				result = 0;
			}
		}
		return result;
	}

	/**
	 * Always comes from the default display, even when the vendor helper is available.
	 */
	public int getRotation() {
		return mDefaultDisplay.getRotation();
	}

	public int getWidth(int index) {
		int result = 0;
		if (!mCallReflection) {
			// Without the helper the index is ignored and the default display's width is returned
			// for any index.
			result = mDefaultDisplay.getWidth();
		} else {
			try {
				result = (Integer)mMethodGetWidth.invoke(mImpl, index);
			} catch (Exception e) {
				Log.d(TAG,"SonyCrystalCustum getWidth : " + e.toString());
				result = 0;
			}
		}
		return result;
	}

	public int getHeight(int index) {
		int result = 0;
		if (!mCallReflection) {
			result = mDefaultDisplay.getHeight();
		} else {
			try {
				result = (Integer)mMethodGetHeight.invoke(mImpl, index);
			} catch (Exception e) {
				Log.d(TAG,"SonyCrystalCustum getHeight : " + e.toString());
				result = 0;
			}
		}
		return result;
	}

	public int getOffsetX(int index) {
		int result = 0;
		if (!mCallReflection) {
			result = 0;
		} else {
			try {
				result = (Integer)mMethodGetOffsetX.invoke(mImpl, index);
			} catch (Exception e) {
				Log.d(TAG,"SonyCrystalCustum getOffsetX : " + e.toString());
				result = 0;
			}
		}
		return result;
	}

	public int getOffsetY(int index) {
		int result = 0;
		if (!mCallReflection) {
			result = 0;
		} else {
			try {
				result = (Integer)mMethodGetOffsetY.invoke(mImpl, index);
			} catch (Exception e) {
				Log.d(TAG,"SonyCrystalCustum getOffsetY : " + e.toString());
				result = 0;
			}
		}
		return result;
	}

	public Point getOffset(int index) {
		Point result = null;
		if (!mCallReflection) {
			result = new Point(0, 0);
		} else {
			try {
				// A null from the vendor method is passed through as null rather than replaced by
				// (0,0).
				result = (Point)mMethodGetOffset.invoke(mImpl, index);
			} catch (Exception e) {
				Log.d(TAG,"SonyCrystalCustum getOffset : " + e.toString());
				result = new Point(0, 0);
			}
		}
		return result;
	}

	/**
	 * Fills the caller's outMetrics instead of returning a value. If the vendor call fails, the
	 * default display's metrics are not used in its place.
	 */
	public void getMetrics(int index, DisplayMetrics outMetrics) {
		if (!mCallReflection) {
			mDefaultDisplay.getMetrics(outMetrics);
		} else {
			try {
				mMethodGetMetrics.invoke(mImpl, index, outMetrics);
			} catch (Exception e) {
				Log.d(TAG,"SonyCrystalCustum getMetrics : " + e.toString());
			}
		}
	}

	private boolean initReflection(Context context) {
		// The app's class loader is the parent, so classes outside the jar are resolved through
		// it. The native library path is null.
		PathClassLoader classLoader = new PathClassLoader("/system/framework/com.sony.nfx.largescreen.jar", null, context.getClassLoader());
		try {
			Class<?> multiDisplayInfo = classLoader.loadClass("com.sony.nfx.largescreen.util.MultiDisplayInfo");
			mMethodGetInstance = multiDisplayInfo.getMethod("getInstance");
			mMethodGetCount = multiDisplayInfo.getMethod("getCount");
			mMethodGetWidth = multiDisplayInfo.getMethod("getWidth", int.class);
			mMethodGetHeight = multiDisplayInfo.getMethod("getHeight", int.class);
			mMethodGetOffsetX = multiDisplayInfo.getMethod("getOffsetX", int.class);
			mMethodGetOffsetY = multiDisplayInfo.getMethod("getOffsetY", int.class);
			mMethodGetOffset = multiDisplayInfo.getMethod("getOffset", int.class);
			mMethodGetMetrics = multiDisplayInfo.getMethod("getMetrics", int.class, DisplayMetrics.class);

		} catch (Exception e) {
			Log.d(TAG,"SonyCrystalCustum initReflection : " + e.toString());
			// Any failure here disables the vendor path as a whole, even if some method fields
			// were already set.
			return false;
		}
		return true;
	}
}
