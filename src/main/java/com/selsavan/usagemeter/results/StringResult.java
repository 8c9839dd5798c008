/*
 * Stores a header string as given; the default is used only when the input is null.
 */
package com.selsavan.usagemeter.results;

public class StringResult extends AbstractResult<String> {

	public StringResult(String Key, String defaultValue) {
		super(Key, defaultValue,true);
	}

	@Override
	public String readFromString(String string) {
		received = true;
		if (string != null) {
			value = string;
		}
		else{
			value = defaultValue;
		}
		return value;
	}

}
