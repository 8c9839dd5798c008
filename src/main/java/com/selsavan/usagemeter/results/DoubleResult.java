/*
 * Parses a header value as a Double, mapping a configured marker string to Double.MAX_VALUE and
 * keeping the default on null or unparsable input.
 */
package com.selsavan.usagemeter.results;

import com.selsavan.app.Log;

public class DoubleResult extends AbstractResult<Double> {
	/**
	 * Text that stands for an unlimited value; when null, every input goes straight to
	 * parseDouble.
	 */
	private final String maxValue;
	public DoubleResult(String Key, Double defaultValue, String maxValue, boolean required) {
		super(Key, defaultValue,required);
		this.maxValue = maxValue;
	}
	public DoubleResult(String Key, Double defaultValue, boolean required) {
		this(Key, defaultValue,null, required);
	}
	
	@Override
	public Double readFromString(String string){
		received=true;
		Double res = defaultValue;
		if (string != null){
			try {
				
				Log.d("ATTAPNWidget", "Compare is it is a max walue. MaxValueFilter:" + maxValue + " value to check = " + string);
				
				// Trimmed, case-insensitive match, so an input of " UNLIMITED " matches a maxValue
				// of "unlimited" and yields MAX_VALUE.
				if (maxValue != null && maxValue.equalsIgnoreCase(string.trim())){
						res = Double.MAX_VALUE;
				}else{
					res = Double.parseDouble(string);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		value = res;
		return res;
	}
}
