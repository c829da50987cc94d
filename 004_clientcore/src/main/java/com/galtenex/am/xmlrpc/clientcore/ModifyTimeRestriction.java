/*
 * Builds a SaveTimeRestriction request for an existing restriction id. The request carries a MODE
 * entry and a flag that tells whether existing rules are removed, and callers can chain name,
 * description and rule sub-instructions onto it.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.HashMap;
import java.util.Map;

public class ModifyTimeRestriction extends AbstractInstruction {
	public ModifyTimeRestriction(String id, boolean removeExistingRules) {
		put("instructionName", "SaveTimeRestriction");
		put("id", id);
		put("MODE", new Integer(2));
		put("REMOVE_EXISTING_RULES", removeExistingRules);
	}

    public ModifyTimeRestriction setName(String value) {
    	HashMap instruction = new HashMap();
    	put(instruction, "value", value);
    	setInstruction("setName", instruction);
    	return this;
    }

    public ModifyTimeRestriction setDescription(String value) {
    	HashMap instruction = new HashMap();
    	put(instruction, "value", value);
        setInstruction("setDescription", instruction);
    	return this;
    }

    /**
     * Rules go through addInstruction with no comparator, so unlike the setters there is no key to
     * match one rule against another; a null rule fails at toMap.
     */
    public ModifyTimeRestriction addRule(TimeRestrictionRuleTO rule) {
    	Map instruction = rule.toMap();
    	addInstruction ("addRule", instruction);
    	return this;
    }
}
