package com.galtenex.am.xmlrpc.clientcore;

import java.util.HashMap;
import java.util.Map;

/**
 * CreateTimeRestriction Instruction creates a new time restriction.
 * Note, the save of TimeRestriction is always a create. 
 */
public class CreateTimeRestriction extends AbstractInstruction
{

    /** 
     * 
     * @param id -- the id of the time restriction 
     * @param name -- the name of the time restriction
     * @param description -- the description of the time restricion
     */
    public CreateTimeRestriction (String id, String name, String description)
    {
        // The instruction sent is a save, and the MODE entry makes it a create, so this class
        // never updates an existing restriction.
        put("instructionName", "SaveTimeRestriction");
        put("id", id);
        //mode : CREATE(1)
        put("MODE", new Integer(1));

        //the name
        Map param = new HashMap();
        put(param, "value", name); // value
        setInstruction("setName", param);

        //the description
        if (description != null)
        {
            // The description sub-instruction is only added when a description is given; the name
            // is always added, even when null.
            param = new HashMap();
            put(param, "value", description); // value
            setInstruction("setDescription", param);
        }
    }
    
    /**
     * Call "addRule" to add the TimeRestrictionRule. 
     * @param rule Add a time restricion rule. 
     */
    public CreateTimeRestriction addRule(TimeRestrictionRuleTO rule){
        Map params = rule.toMap();
        // Uses addInstruction rather than setInstruction, so each call appends another rule and no
        // earlier rule is matched or replaced.
        this.addInstruction("addRule", params);        
        return this;
    }
}
