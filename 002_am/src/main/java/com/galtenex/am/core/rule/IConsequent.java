/*
 * Contract for a rule action: getSpec describes its parameters, and apply carries out a filled-in
 * consequent for the rule context.
 */
package com.galtenex.am.core.rule;

import com.galtenex.am.dto.bean.ConsequentTO;
import com.galtenex.am.dto.bean.RuleBasedPolicyTO;
import com.galtenex.am.server.IServerContext;

public interface IConsequent {

	RuleBasedPolicyTO.ConsequentSpec getSpec();

	void apply(IServerContext cx, RuleContext rcx, ConsequentTO consequent);

}
