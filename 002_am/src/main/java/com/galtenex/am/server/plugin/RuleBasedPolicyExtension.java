/*
 * Registers the named handlers that rule-based policy evaluation looks up, and clears them again
 * when unloaded.
 */
package com.galtenex.am.server.plugin;

import com.galtenex.am.core.rule.AtcAdminRole;
import com.galtenex.am.core.rule.AtcAttribute;
import com.galtenex.am.core.rule.AtcGroup;
import com.galtenex.am.core.rule.AtcSegment;
import com.galtenex.am.core.rule.CsqLogger;
import com.galtenex.am.core.rule.GeneralRuleBasedPolicy;
import com.galtenex.am.core.rule.IRuleBasedPolicyHandler;
import com.galtenex.am.core.rule.RuleBasedPolicyHandlers;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.IServerContext;

/**
 * Calling load() enables evaluation of Rule Based Policies
 * by registering the antecedent, consequent and parameter choice
 * handlers and the rule based policy handler class.
 */
public class RuleBasedPolicyExtension {

	/**
	 * Registers four antecedents, one consequent and three parameter-choice factories under string
	 * keys, then binds GeneralRuleBasedPolicy as the handler class for RuleBasedPolicy objects. An
	 * exception is printed and swallowed, so registrations made before the failure stay in place
	 * and those after it are skipped.
	 */
	static void load(IServerContext cx) {
		try {
			RuleBasedPolicyHandlers.registerAntecedent(cx, "AdminRole", new AtcAdminRole());
			RuleBasedPolicyHandlers.registerAntecedent(cx, "Attribute", new AtcAttribute());
			RuleBasedPolicyHandlers.registerAntecedent(cx, "Group", new AtcGroup());
			RuleBasedPolicyHandlers.registerAntecedent(cx, "Segment", new AtcSegment());
			RuleBasedPolicyHandlers.registerConsequent(cx, "LogTester", new CsqLogger());
			// Attribute has an antecedent but no parameter-choice factory, and each factory here
			// is a new instance, separate from the antecedent registered under the same name.
			RuleBasedPolicyHandlers.registerParamChoiceFactory(cx, "AdminRole", new AtcAdminRole());
			RuleBasedPolicyHandlers.registerParamChoiceFactory(cx, "Group", new AtcGroup());
			RuleBasedPolicyHandlers.registerParamChoiceFactory(cx, "Segment", new AtcSegment());
			cx.addHandlerClass(GeneralRuleBasedPolicy.class, EnumConstant.ObjectClass.RuleBasedPolicy, IRuleBasedPolicyHandler.class);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Ignores cx and empties the shared registry through the static RuleBasedPolicyHandlers.clear.
	 */
	static void unload(IServerContext cx) {
		RuleBasedPolicyHandlers.clear();
	}
}
