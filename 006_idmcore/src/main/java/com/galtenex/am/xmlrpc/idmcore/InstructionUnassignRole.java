/*
 * Role instruction built from an account UUID and a role UUID; getServerClassName returns a fixed
 * class name.
 */
package com.galtenex.am.xmlrpc.idmcore;

public class InstructionUnassignRole extends AbstractIdmInstruction.AbstractRole {
    public InstructionUnassignRole(String accountUUID, String ITRoleUUID) {
        super(accountUUID, ITRoleUUID);
    }

    protected String getServerClassName(){
        return "com.galtenex.idm.serverService.soap.InstructionUnassignRole";
    }
}
