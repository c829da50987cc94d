/*
 * Joins PIN fields with the literal separator and splits them back with a Jakarta Regexp RE built
 * from it, so round trips need fields that do not contain that text.
 */
package com.galtenex.am.core.auth;

import org.apache.regexp.RE;

public class LunaSAE2EEPinWrapper {

	public static final String SEPERATE = "sep";
	
	public static String[] unwrapPin(String wrapPin){
		RE r = new RE(SEPERATE);
		return r.split(wrapPin);
	}
	
	public static String[] unwrapPin2(String wrapPin2) throws Exception{
		RE r = new RE(SEPERATE);
		return r.split(wrapPin2);
	}
	
	/**
	 * Only the first two elements are joined.
	 */
	public static String wrapPin(String[] data){
		return data[0] + SEPERATE + data[1];
	}
	
	public static String[] unwrapRPin(String wrapRPin) throws Exception{
		RE r = new RE(SEPERATE);
		return r.split(wrapRPin);
	}
	
	public static String wrapRPin(String[] data){
		return data[0] + SEPERATE + data[1] + SEPERATE + data[2];
	}
	
}
