/*
 * A Junction whose toString output is labelled "conjunction(...)".
 */
package com.galtenex.am.dto.criteria;

public class Conjunction extends Junction{
	
	private static final long serialVersionUID = 1L;
	protected String getJunctionName(){
		return "conjunction";
	}

}
