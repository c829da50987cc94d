/*
 * Describes an instruction to assign the entitlement for one resource UUID, which is passed to the
 * entitlement base class. It can be converted into the idmcore class of the same name.
 */
package com.galtenex.am.xmlrpc.idm;

public class InstructionAssignEntitlement extends AbstractIdmInstruction.AbstractEntitlement
{
	/**
	* Contructor
	*/
	public InstructionAssignEntitlement(String resourceUUID)
	{
		super(resourceUUID);
	}
	
	/**
	 * Supplies the server-side class name for this instruction kind.
	 */
	protected String getServerClassName() {
	    return "com.galtenex.idm.serverService.soap.InstructionAssignEntitlement";
	}
	
    public com.galtenex.am.xmlrpc.idmcore.InstructionAssignEntitlement convertInstructionAssignEntitlement() {
    	com.galtenex.am.xmlrpc.idmcore.InstructionAssignEntitlement result = new com.galtenex.am.xmlrpc.idmcore.InstructionAssignEntitlement("");
    	result.setFrom($m.toMap());
    	return result;
    }
}
