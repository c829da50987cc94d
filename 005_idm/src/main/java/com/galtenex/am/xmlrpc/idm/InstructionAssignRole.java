/*
 * Describes an instruction that pairs a resource UUID with an IT role UUID for assignment, with
 * both values handed to the role base class. It converts into the idmcore class of the same name.
 */
package com.galtenex.am.xmlrpc.idm;

public class InstructionAssignRole extends AbstractIdmInstruction.AbstractRole
{
	/**
	* Constructor
	*
	* @param resourceUUID - the resource UUID
	* @param ITRoleUUID - the IT Role UUID.
	*/
	public InstructionAssignRole(String resourceUUID, String ITRoleUUID)
	{
		super(resourceUUID, ITRoleUUID);
	}
	
	protected String getServerClassName() {
	    return "com.galtenex.idm.serverService.soap.InstructionAssignRole";
	}
	
    /**
     * The idmcore copy is built with its required constructor arguments and then loaded from this
     * bean's map.
     */
    public com.galtenex.am.xmlrpc.idmcore.InstructionAssignRole convertInstructionAssignRole() {
    	com.galtenex.am.xmlrpc.idmcore.InstructionAssignRole result = new com.galtenex.am.xmlrpc.idmcore.InstructionAssignRole("resourceUUID","ITRoleUUID");
    	result.setFrom($m.toMap());
    	return result;
    }
}
