/*
 * Returns the context it is given unchanged, with no wrapping or copying.
 */
package com.selsavan.utils;

import android.content.Context;

public class ContextUtils 
{
	public static Context	buildContext(Context contextargs)
	{
		return contextargs;
	}
	
}
