/*
 * Adds a typed accessor pair for the "_class" entry through the inherited getString and set.
 */
package com.galtenex.am.xmlrpc.clientcore;

/**
 * Data Transfer Object 
 */
public class DataTransferObject extends AbstractTransferObject {

	public String get_class() {
		return getString("_class");
	}

	public void set_class(String _class) {
		set("_class", _class);
	}

}
