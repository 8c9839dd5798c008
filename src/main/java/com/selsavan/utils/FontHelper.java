/*
 * Loads typefaces from the app's asset fonts folder and applies them to text widgets. Each setter
 * does nothing if the widget or the font is null. The Button, EditText and RadioButton setters all
 * go through setTextviewFont because those widgets are TextView subclasses.
 */
package com.selsavan.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

public class FontHelper 
{
	/**
	 * Nothing here caches the result: every call to these getters goes to Typeface.createFromAsset
	 * with the same asset path. The path must match a file under the assets folder.
	 */
	public static Typeface getFontOmnesATTRegular(Context context)
	{
		return Typeface.createFromAsset(context.getAssets(), "fonts/OmnesATT-Regular.otf");
	}
	
	public static Typeface getFontOmnesATTLight(Context context)
	{
		return Typeface.createFromAsset(context.getAssets(), "fonts/OmnesATT-Light.otf");
	}
	
	public static Typeface getFontOmnesATTMedium(Context context)
	{
		return Typeface.createFromAsset(context.getAssets(), "fonts/OmnesATT-Medium.otf");
	}

	public static Typeface getFontRobotoLight(Context context)
	{
		return Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
	}

	public static Typeface getFontRobotoRegular(Context context)
	{
		return Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
	}

	public static Typeface getFontRobotoMedium(Context context)
	{
		return Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
	}

		/**
	 * setTextviewFont
	 * @param TextView tv
	 *        Typeface font
	 */
	public static void setTextviewFont(TextView tv, Typeface font)
	{
		// Either argument may be null, for example a view missing from the inflated layout. In
		// that case the call is skipped rather than failing.
		if (tv != null && font != null)
		{
			tv.setTypeface(font);
		}
	}

	/**
	 * setCheckBoxFont
	 * @param CheckBox cb
	 *        Typeface font
	 */
	public static void setCheckBoxFont(CheckBox cb, Typeface font)
	{
		if (cb != null && font != null)
		{
			cb.setTypeface(font);
		}
	}	

	public static void setButtonFont(Button btn, Typeface font)
	{
		// A Button is a TextView, so it gets the same null checks.
		setTextviewFont(btn, font);
	}

	public static void setEditTextFont(EditText et, Typeface font)
	{
		setTextviewFont(et, font);
	}

	public static void setRadioButtonFont(RadioButton rb, Typeface font)
	{
		setTextviewFont(rb, font);
	}
}
