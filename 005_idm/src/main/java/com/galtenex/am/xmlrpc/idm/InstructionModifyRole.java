/*
 * Describes an instruction that modifies the IT role applied on a resource, carrying both UUIDs
 * through the role base class. It converts into the matching idmcore instruction.
 */
package com.galtenex.am.xmlrpc.idm;

public class InstructionModifyRole extends AbstractIdmInstruction.AbstractRole
{
	/**
	* Constructor
	* 
	* @param resourceUUID - the resource UUID
	* @param ITRoleUUID - the IT role UUID
	*/
	public InstructionModifyRole(String resourceUUID, String ITRoleUUID)
	{
		super(resourceUUID, ITRoleUUID);
	}
	
	/**
	 * Supplies the server-side class name for the modify-role instruction.
	 */
	protected String getServerClassName() {
	    return "com.galtenex.idm.serverService.soap.InstructionModifyRole";
	}

    /**
     * Creates the idmcore instruction through its two-argument constructor, then loads this bean's
     * map into it.
     */
    public com.galtenex.am.xmlrpc.idmcore.InstructionModifyRole convertInstructionModifyRole() {
    	com.galtenex.am.xmlrpc.idmcore.InstructionModifyRole result = new com.galtenex.am.xmlrpc.idmcore.InstructionModifyRole("resourceUUID","ITRoleUUID");
    	result.setFrom($m.toMap());
    	return result;
    }
}
