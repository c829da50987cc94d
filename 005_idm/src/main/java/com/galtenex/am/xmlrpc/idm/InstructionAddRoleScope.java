package com.galtenex.am.xmlrpc.idm;

/**
 * Instruction sent inside onChangeEntitlementEvent that adds a scope value to an IT role.
 */
public class InstructionAddRoleScope extends AbstractIdmInstruction.AbstractRoleScope
{	
	/**
	* Constructor
	* 
	* @param ITRoleUUID - the IT role UUID.
	* @param scopeUUID - the scope UUID.
	* @param scopeValue - the scope value.
	*/
	public InstructionAddRoleScope(String ITRoleUUID, String scopeUUID, String scopeValue)
	{
		super(ITRoleUUID, scopeUUID, scopeValue);
	}
	
	protected String getServerClassName() {
	    // The server uses this fully qualified name to pick its class, so it must match the server
	    // side.
	    return "com.galtenex.idm.serverService.soap.InstructionAddRoleScope";
	}
	
    public com.galtenex.am.xmlrpc.idmcore.InstructionAddRoleScope convertInstructionAddRoleScope() {
    	// The empty constructor arguments are overwritten by setFrom, which copies this
    	// instruction's map.
    	com.galtenex.am.xmlrpc.idmcore.InstructionAddRoleScope result = new com.galtenex.am.xmlrpc.idmcore.InstructionAddRoleScope("","","");
    	result.setFrom($m.toMap());
    	return result;
    }
}
