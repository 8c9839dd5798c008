/*
 * Parses a date string into epoch milliseconds using a configurable pattern, month/day/year by
 * default, and falls back to the default on a parse error.
 */
package com.selsavan.usagemeter.results;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShortDateResult extends AbstractResult<Long>{
	
	String formatValue = "MM/dd/yyyy";
	public ShortDateResult(String Key, Long defaultValue) {
		super(Key, defaultValue,true);
		formatValue = "MM/dd/yyyy";
	}
	
	public ShortDateResult(String Key, Long defaultValue, String format) {
		super(Key, defaultValue,true);
		formatValue = format;
	}

	@Override
	public Long readFromString(String string) {
		received = true;
		// A new formatter is built on each call, so no formatter state is shared between results.
		SimpleDateFormat sdf = new SimpleDateFormat(formatValue);
		try {
			// The text is read in the device's default time zone, so a date-only pattern gives
			// local midnight of that day.
			Date date = sdf.parse(string);
			value = date.getTime();
		} catch (ParseException e) {
			value = defaultValue;
			e.printStackTrace();
		}
		return value;
	}
}
