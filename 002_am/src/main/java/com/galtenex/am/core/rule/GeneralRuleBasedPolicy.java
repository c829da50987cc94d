/*
 * Handler that declares, by name, which antecedents and consequent a general rule-based policy may
 * use.
 */
package com.galtenex.am.core.rule;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.server.IServerContext;

public class GeneralRuleBasedPolicy implements IRuleBasedPolicyHandler {

	/**
	 * No setup is needed, as the supported names are static.
	 */
	public void initialize(IServerContext cx, IBaseObject baseObj) {
	}

	public String[] getSupportedAntecedents() {
		return antecedentNames;
	}

	public String[] getSupportedConsequents() {
		return consequentNames;
	}

	/**
	 * These entries must equal the antecedent classes' NAME constants; referencing the constants
	 * keeps this list in step with them.
	 */
	private static final String[] antecedentNames = new String[] {
		AtcAdminRole.NAME,
		AtcAttribute.NAME,
		AtcGroup.NAME
	};
	private static final String[] consequentNames = new String[] {
		"LogTester"
	};
}
