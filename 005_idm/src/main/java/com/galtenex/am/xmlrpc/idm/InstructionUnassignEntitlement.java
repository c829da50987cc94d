/*
 * Describes an instruction that removes the entitlement of one resource UUID, which is kept by the
 * entitlement base class. It converts into the idmcore instruction of the same name.
 */
package com.galtenex.am.xmlrpc.idm;

public class InstructionUnassignEntitlement extends AbstractIdmInstruction.AbstractEntitlement
{
	/**
	* Constructor
	* 
	* @param resourceUUID - the resource UUID of the entitlement to be unassigned.	
	*/
	public InstructionUnassignEntitlement(String resourceUUID)
	{
		super(resourceUUID);
	}
	
	/**
	 * Supplies the server-side class name for the unassign-entitlement instruction.
	 */
	protected String getServerClassName() {
	    return "com.galtenex.idm.serverService.soap.InstructionUnassignEntitlement";
	}
	
    /**
     * Creates the idmcore instruction through its one-argument constructor and then fills it from
     * this bean's map.
     */
    public com.galtenex.am.xmlrpc.idmcore.InstructionUnassignEntitlement convertInstructionUnassignEntitlement() {
    	com.galtenex.am.xmlrpc.idmcore.InstructionUnassignEntitlement result = new com.galtenex.am.xmlrpc.idmcore.InstructionUnassignEntitlement("resourceUUID");
    	result.setFrom($m.toMap());
    	return result;
    }
}
