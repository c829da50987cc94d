/*
 * Contract for a rule condition: getSpec describes its parameters, and evaluate tests a filled-in
 * antecedent against the rule context.
 */
package com.galtenex.am.core.rule;

import com.galtenex.am.dto.bean.AntecedentTO;
import com.galtenex.am.dto.bean.RuleBasedPolicyTO;
import com.galtenex.am.server.IServerContext;

public interface IAntecedent {

	RuleBasedPolicyTO.AntecedentSpec getSpec();

    boolean evaluate(IServerContext cx, RuleContext rcx, AntecedentTO antecedent);

}
