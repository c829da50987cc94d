/*
 * Pairs a lookup key with an optional list of string arguments.
 */
package com.galtenex.am.dto.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BundleEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private String key;
	private List<String> arguments;

	public BundleEntry() {
	}
	
	/**
	 * A null arg1 leaves the argument list null rather than empty, so getArgList can return null.
	 */
	public BundleEntry(String key, String arg1) {
		this.key = key;
		if(arg1 != null) {
			this.arguments = new ArrayList<String>(1);
			this.arguments.add(arg1);
		}
	}
	
	/**
	 * Stores the given list by reference, so later changes the caller makes to it show through
	 * getArgList.
	 */
	public BundleEntry(String key, List<String> arguments) {
		this.key = key;
		this.arguments = arguments;
	}

	public String getKey() {
		return key;
	}

	public List<String> getArgList() {
		return arguments;
	}

}
