/*
 * Holds one named header's parsed value and its default; optional entries start as received,
 * required ones only once readFromString runs.
 */
package com.selsavan.usagemeter.results;

public abstract class AbstractResult<T> {
	public String headerName;
	public T value;
	public T defaultValue;
	public boolean received = false;
	
	public AbstractResult(String Key, T defValue, boolean required) {
		this.headerName = Key;
		defaultValue = defValue;
		value = defValue;
		received = !required;
	}
	abstract public T readFromString(String string);
}
