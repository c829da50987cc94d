// Stand-in for VASCO Message SDK (com.vasco.message.model.KeyValue): one labelled field of a
// transaction to be signed, e.g. ("Amount", "100.00").
package com.vasco.message.model;

public class KeyValue {

	private final String key;
	private final String value;

	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
