/*
 * Module handler that names the antecedents and consequents a rule-based policy supports.
 */
package com.galtenex.am.core.rule;

import com.galtenex.am.core.IModuleHandler;

public interface IRuleBasedPolicyHandler extends IModuleHandler {
	
	String[] getSupportedAntecedents();

	String[] getSupportedConsequents();

}
