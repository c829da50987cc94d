/*
 * A Junction whose toString output is labelled "disjunction(...)".
 */
package com.galtenex.am.dto.criteria;

public class Disjunction extends Junction{
	
    private static final long serialVersionUID = 1L;

	@Override
	protected String getJunctionName() {
		return "disjunction";
	}
	
}
