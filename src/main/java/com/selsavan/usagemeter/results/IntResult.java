/*
 * Parses a header value as an Integer; null or non-integer text such as "1.5" leaves the default.
 */
package com.selsavan.usagemeter.results;

public class IntResult extends AbstractResult<Integer>{
	public IntResult(String Key, Integer defaultValue) {
		super(Key, defaultValue,true);
	}

	@Override
	public Integer readFromString(String string){
		received = true;
		Integer res = defaultValue;
		if (string != null){
			try {
				res = Integer.parseInt(string);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		value = res;
		return res;
	}
}
