package com.selsavan.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Each getter loads its font from assets again on every call, so callers should keep the Typeface
 * instead of fetching it per view.
 */
public class FontHelper 
{
	public static Typeface getFontOmnesATTRegular(Context context)
	{
		Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/OmnesATT-Regular.otf");
		return font;  
	}
	
	public static Typeface getFontOmnesATTLight(Context context)
	{
		Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/OmnesATT-Light.otf");
		return font;  
	}
	
	public static Typeface getFontOmnesATTMedium(Context context)
	{
		Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/OmnesATT-Medium.otf");
		return font;  
	}

		/**
	 * setTextviewFont
	 * @param TextView tv
	 *        Typeface font
	 */
	public static void setTextviewFont(TextView tv, Typeface font)
	{
		// A null view or font is ignored, so a missing font leaves the current typeface in place.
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
}
