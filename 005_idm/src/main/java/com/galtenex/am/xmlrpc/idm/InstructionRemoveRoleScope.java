package com.galtenex.am.xmlrpc.idm;

/**
 * Instruction that removes a scope value from an IT role.
 */
public class InstructionRemoveRoleScope extends AbstractIdmInstruction.AbstractRoleScope
{
	/**
	* Constructor
	* 
	* @param ITRoleUUID - the IT role UUID.
	* @param scopeUUID - the scope UUID.
	* @param scopeValue - the scope value.
	*/
	public InstructionRemoveRoleScope(String ITRoleUUID, String scopeUUID, String scopeValue)
	{
		super(ITRoleUUID, scopeUUID, scopeValue);
	}
	
	protected String getServerClassName() {
	    // Server class name; it must stay the same as on the server for the removal to be applied.
	    return "com.galtenex.idm.serverService.soap.InstructionRemoveRoleScope";
	}
	
    public com.galtenex.am.xmlrpc.idmcore.InstructionRemoveRoleScope convertInstructionRemoveRoleScope() {
    	// The literal constructor arguments are placeholders that setFrom replaces with this
    	// instruction's values.
    	com.galtenex.am.xmlrpc.idmcore.InstructionRemoveRoleScope result = new com.galtenex.am.xmlrpc.idmcore.InstructionRemoveRoleScope("ITRoleUUID","scopeUUID","scopeValue");
    	result.setFrom($m.toMap());
    	return result;
    }
}
