/*
 * Describes an instruction to modify the entitlement of one resource UUID, which is stored through
 * the entitlement base class. It converts into the matching idmcore instruction.
 */
package com.galtenex.am.xmlrpc.idm;

public class InstructionModifyEntitlement extends AbstractIdmInstruction.AbstractEntitlement
{
	/**
	* Constructor
	* 
	* @param resourceUUID - the resource UUID of the entitlement to be modified
	*/
	public InstructionModifyEntitlement(String resourceUUID)
	{
		super(resourceUUID);
	}
	
	/**
	 * Supplies the server-side class name for the modify-entitlement instruction.
	 */
	protected String getServerClassName() {
	    return "com.galtenex.idm.serverService.soap.InstructionModifyEntitlement";
	}
	
    /**
     * Creates the idmcore instruction through its one-argument constructor, then fills it from
     * this bean's map.
     */
    public com.galtenex.am.xmlrpc.idmcore.InstructionModifyEntitlement convertInstructionModifyEntitlement() {
    	com.galtenex.am.xmlrpc.idmcore.InstructionModifyEntitlement result = new com.galtenex.am.xmlrpc.idmcore.InstructionModifyEntitlement("resourceUUID");
    	result.setFrom($m.toMap());
    	return result;
    }
}
