/*
 * Policy subclass that identifies itself as a contextual authentication policy object class and
 * adds no state of its own.
 */
package com.galtenex.am.core.auth.contextual;

import com.galtenex.am.core.impl.Policy;
import com.galtenex.am.dto.bean.EnumConstant;

/**
 * Authentication policy based on contextual authentication module.
 */
public class ContextualAuthnPolicy extends Policy implements IContextualAuthnPolicy {

    /** 
     * Create contextual authentication policy
     */
    public ContextualAuthnPolicy() {
        super();
    }
    
    @Override
    public EnumConstant.ObjectClass getObjectClass() {
        return EnumConstant.ObjectClass.ContextualAuthnPolicy;
    }
    
    private static final long serialVersionUID = 1l;
    
}
