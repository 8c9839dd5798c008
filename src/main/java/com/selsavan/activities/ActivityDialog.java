/*
 * Shows a popup Dialog over an owning Activity and lets subclasses fill it in through the
 * InitDialog and ClosingDialog hooks. ShowDialog places a right-anchored panel whose width is a
 * fraction of the screen. Its height fills the screen on tablets or leaves room for a toolbar
 * otherwise, and it closes on keyboard Back, Delete or a left press. ShowDialogForPhone places a
 * centred strip 100dp tall. Both keep the dialog in m_dialog, which CloseDialog cancels and
 * clears. On tablets the activity's HomeMainLayout is faded to half alpha at construction and
 * restored on close. Three Roboto typefaces are loaded once for subclasses and the spinner
 * adapter.
 */
package com.selsavan.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.utils.FontHelper;
import com.selsavan.utils.NetworkUtils;

import java.lang.reflect.Field;
import java.util.List;

public class ActivityDialog {

    private Dialog m_dialog = null;
	protected Activity m_Activity = null;

    protected Typeface m_FontRobotoLight = null;
    protected Typeface m_FontRobotoRegular = null;
    protected Typeface m_FontRobotoMedium = null;

	/**
	 * Text size in dip applied by MySpinnerAdapter; -1 means keep the layout's own size. It lives
	 * in the outer class, so every adapter of one dialog shares the last value set.
	 */
	private int m_Textsize = -1;

	private Toolbar mToolbar = null;
	/**
	 * View id set through SetTitleId; a left D-pad press while this view has focus closes the
	 * dialog. -1 means no title is registered.
	 */
	private int m_Title_Id = -1;

	public ActivityDialog(Activity activity) {
		this.m_Activity = activity;
		ActivityUIHelper.INSTANCE.Init(activity);
		if (NetworkUtils.isTablet(m_Activity)) {
			// Fades the layout behind the panel on tablets; CloseDialog sets it back to 1.0 on
			// every device.
			SetAlpha(0.5f);
		}
        this.InitFonts();
	}

	@SuppressLint("RtlHardcoded")
	public void ShowDialog(int Theme, int layoutId, float fWidthRatio) {

		this.m_dialog = new Dialog(m_Activity, Theme) {

			@SuppressLint("NewApi")
			@Override
			public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
				// Only events whose source equals SOURCE_KEYBOARD are intercepted; other events,
				// and keys not handled below, go to the default Dialog handling.
				if (event.getSource() == InputDevice.SOURCE_KEYBOARD) {
                    boolean bHandled = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DEL) {
                        ActivityUIHelper.INSTANCE.ClosePopupDialog(m_Activity);
                        bHandled = true;
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        View view = null;
                        if (m_dialog != null) {
                            view = m_dialog.getCurrentFocus();
                        }
                        // Closes when the focused view lacks accessibility focus, or when it is
                        // the registered title view. A left press on any other view that holds
                        // accessibility focus falls through to super. isAccessibilityFocused needs
                        // API 21, hence the version check.
                        if (view != null && (!view.isAccessibilityFocused() || (m_Title_Id != -1 && view.getId() == m_Title_Id))) {
                            ActivityUIHelper.INSTANCE.ClosePopupDialog(m_Activity);
                            bHandled = true;
                        }
                    }
					if (bHandled) {
						return true;
					}
				}
				return super.onKeyDown(keyCode, event);
			}

		};

		this.m_dialog.setContentView(layoutId);
		// Not cancelable, so Back does not dismiss it by itself; closing goes through the key
		// handler, the toolbar navigation button or CloseDialog.
		this.m_dialog.setCancelable(false);
		Window window = this.m_dialog.getWindow();
		if (window != null) {
			WindowManager.LayoutParams wpm = window.getAttributes();
			WindowManager wm = (WindowManager) m_Activity
					.getSystemService(Context.WINDOW_SERVICE);
			if (wm != null) {
				Display display = wm.getDefaultDisplay();
				Point screenSize = new Point();

				display.getSize(screenSize);
				wpm.gravity = Gravity.TOP | Gravity.RIGHT;
				// No dimming behind the panel, and touches outside its bounds go to the activity
				// underneath instead of being blocked.
				wpm.dimAmount = 0.0f;
				wpm.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

				// Ratios outside (0, 1] fall back to a third of the screen; e.g. 1.5 becomes 0.33,
				// so a 1200 px wide screen gives a 396 px panel.
				if (fWidthRatio <= 0.0f || fWidthRatio > 1.0f) {
					fWidthRatio = 0.33f;
				}

				wpm.width = (int) (screenSize.x * fWidthRatio);
				if(NetworkUtils.isTablet(m_Activity)) {
					wpm.height = screenSize.y;
				} else {
					// Phones leave room for a 56dp toolbar plus 2 px. At density 2.0 that is 112 +
					// 2 = 114 px, so a 1920 px tall screen gives a 1806 px panel.
					int iToolBarHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, m_Activity.getResources().getDisplayMetrics()) + 2;
					wpm.height = screenSize.y - iToolBarHeight;
				}
			}
			window.setAttributes(wpm);
		}
		// Layouts without R.id.dialogtoolbar skip the back button setup.
		mToolbar = (Toolbar)this.m_dialog.findViewById(R.id.dialogtoolbar);
		if(null != mToolbar)
		{
			mToolbar.setNavigationContentDescription(m_Activity.getResources().getString(R.string.accessibility_back_button));

			mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityUIHelper.INSTANCE.ClosePopupDialog(m_Activity);
				}
			});
		}
		this.m_dialog.show();
		// InitDialog runs after show, so an override can find the content views through GetDialog.
		this.InitDialog();
	}

	public void ShowDialogForPhone (int Theme, int layoutId, float fWidthRatio) {

		this.m_dialog = new Dialog(m_Activity, Theme);

		this.m_dialog.setContentView(layoutId);
		this.m_dialog.setCancelable(false);
		Window window = this.m_dialog.getWindow();
		if (window != null) {
			WindowManager.LayoutParams wpm = window.getAttributes();
			WindowManager wm = (WindowManager) m_Activity
					.getSystemService(Context.WINDOW_SERVICE);
			if (wm != null) {
				Display display = wm.getDefaultDisplay();
				Point screenSize = new Point();

				display.getSize(screenSize);
				wpm.gravity = Gravity.TOP | Gravity.RIGHT;
				wpm.dimAmount = 0.0f;
				wpm.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

				if (fWidthRatio <= 0.0f || fWidthRatio > 1.0f) {
					fWidthRatio = 0.33f;
				}

				wpm.width = (int) (screenSize.x * fWidthRatio);
				// Fixed 100dp height whatever the screen size, e.g. 300 px at density 3.0.
				wpm.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, m_Activity.getResources().getDisplayMetrics());

				// With RIGHT gravity x is measured from the right edge, but the gaps on both sides
				// are equal, so the strip is centred. A 1080 px wide screen at ratio 0.5 gives
				// width 540 and x = 270.
				wpm.x = (screenSize.x - wpm.width) / 2;
				wpm.y = (screenSize.y - wpm.height) / 2;
			}
			window.setAttributes(wpm);
		}

		this.m_dialog.show();
		this.InitDialog();
	}

	public void CloseDialog() {
		SetAlpha(1.0f);
		// The hook runs before cancel, so subclasses can still reach the dialog through GetDialog.
		this.ClosingDialog();
		if (this.m_dialog != null) {
			this.m_dialog.cancel();
		}
		this.m_dialog = null;
	}

	public Dialog GetDialog () {
		return this.m_dialog;
	}

	protected void ClosingDialog () {

	}

	protected void InitDialog() {

	}

    private void InitFonts() {
        // Each typeface is fetched from FontHelper only while its field is still null.
        if (this.m_FontRobotoLight == null ) {
            this.m_FontRobotoLight = FontHelper.getFontRobotoLight(m_Activity);
        }

        if (this.m_FontRobotoRegular == null) {
            this.m_FontRobotoRegular = FontHelper.getFontRobotoRegular(m_Activity);
        }

        if (this.m_FontRobotoMedium == null) {
            this.m_FontRobotoMedium = FontHelper.getFontRobotoMedium(m_Activity);
        }
    }

    /**
     * Applies the Roboto Regular typeface and the shared m_Textsize to both the closed spinner
     * view and its drop-down rows. The row layout must be a TextView, since the results are cast
     * to one.
     */
    protected class MySpinnerAdapter extends ArrayAdapter<String>
    {
        protected MySpinnerAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context,textViewResourceId,objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = (TextView)super.getView(position, convertView, parent);
            FontHelper.setTextviewFont(tv, m_FontRobotoRegular);
            if (m_Textsize != -1) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, m_Textsize);
            }
            return tv;

        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {

        	TextView tv = (TextView)super.getDropDownView(position, convertView, parent);
        	if(tv != null) {
		    	FontHelper.setTextviewFont(tv, m_FontRobotoRegular);
		    	if (m_Textsize != -1) {
		    	    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, m_Textsize);
		    	}
        	}
        	return tv;
        }
        public void SetTextSize (int textSize) {
        	m_Textsize = textSize;
        }
    }

	private void SetAlpha (float alpha) {

		if (m_Activity != null) {
			// Activities without R.id.HomeMainLayout are left unchanged.
			final View view = m_Activity.findViewById(R.id.HomeMainLayout);

			if (view != null) {
				view.setAlpha(alpha);
			}
		}
	}

    protected void SetTitleId (int iTitleId) {
        this.m_Title_Id = iTitleId;
    }

    /**
     * Reads the Toolbar's private mTitleTextView by reflection. getDeclaredField searches only the
     * runtime class itself, so on a Toolbar subclass, or if the field is absent, the exception is
     * printed and null is returned. A found title view is made focusable.
     */
    protected TextView getToolBarTextView(Toolbar toolbar) {
        TextView field = null;
        try {
            Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            field = (TextView) f.get(toolbar);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if(field != null)
        {
            field.setFocusable(true);
        }
        return field;
    }
}
