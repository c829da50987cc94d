/*
 * Policy object with no fields of its own. Its constructors only pass through to BaseObjectTO.
 */
package com.galtenex.am.dto.bean;

public class PolicyTO extends BaseObjectTO {

	private static final long serialVersionUID = 1L;

    public PolicyTO() {
	}
    
    public PolicyTO(BaseObjectTO baseObjectTO) {
        super(baseObjectTO);
    }
	
	public PolicyTO(PolicyTO policyTO) {
		super(policyTO);
	}
	
}
