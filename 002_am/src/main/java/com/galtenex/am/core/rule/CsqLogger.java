/*
 * Test consequent that prints a line with the rule context's user and a configured message to
 * standard output when a rule fires.
 */
package com.galtenex.am.core.rule;

import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.ConsequentTO;
import com.galtenex.am.dto.bean.RuleBasedPolicyTO;
import com.galtenex.am.server.IServerContext;

/**
 * Consequent that logs the given message to standard output.
 */
public class CsqLogger implements IConsequent { 

	private RuleBasedPolicyTO.ParamSpec     log;
	private RuleBasedPolicyTO.ConsequentSpec spec;

	public CsqLogger() {
		// The spec name "LogTester" is the one GeneralRuleBasedPolicy lists among its consequents,
		// so the two must change together.
		spec = new RuleBasedPolicyTO.ConsequentSpec("LogTester");
		log = new RuleBasedPolicyTO.ParamSpec("log", AttributeTO.DataType.STRING);
		log.setLabel("Lbl_Message");
		spec.addParamSpec(log);
		spec.setLabel("Lbl_Csq.LogTester");
	}

	public RuleBasedPolicyTO.ConsequentSpec getSpec() {
		return spec;
	}

	public void apply( IServerContext cx, RuleContext rcx, ConsequentTO consequent) {
		String logText = (String)consequent.getField(log.getName());
		// The user is printed through its toString, and a missing message prints as null.
		System.out.println("CsqLogger: " + rcx.getUser() + " > " + logText);
	}
}
