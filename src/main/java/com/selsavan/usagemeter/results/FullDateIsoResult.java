/*
 * Parses an ISO-8601 timestamp with milliseconds into epoch milliseconds, keeping the default when
 * parsing fails.
 */
package com.selsavan.usagemeter.results;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FullDateIsoResult extends AbstractResult<Long>{
	public FullDateIsoResult(String Key, Long defaultValue) {
		super(Key, defaultValue, true);
	}

	@Override
	public Long readFromString(String string) {
		received = true;
		// The Z pattern needs a numeric offset, so a trailing UTC "Z" becomes -0000. A null input
		// throws here, before the try block.
		string = string.replace("Z", "-0000");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		try {
			Date date = sdf.parse(string);
			value = date.getTime();
		} catch (ParseException e) {
			value = defaultValue;
			e.printStackTrace();
		}
		return value;
	}
}
