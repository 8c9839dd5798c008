/*
 * Parses a header value as a Boolean; null input keeps the default.
 */
package com.selsavan.usagemeter.results;

public class BoolResult extends AbstractResult<Boolean> {
	public BoolResult(String Key, Boolean defaultValue) {
		super(Key, defaultValue,true);
	}
	
	@Override
	public Boolean readFromString(String string) {
		received = true;
		Boolean res = defaultValue;
		if (string != null){
			try {
				// parseBoolean does not throw: any text other than a case-insensitive "true" gives
				// false, so the default applies only to null.
				res = Boolean.parseBoolean(string);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		value = res;
		return res;
	}

}
