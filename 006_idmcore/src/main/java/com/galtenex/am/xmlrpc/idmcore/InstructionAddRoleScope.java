/*
 * Role-scope instruction built from a role UUID, a scope definition UUID and a scope value;
 * getServerClassName returns a fixed class name.
 */
package com.galtenex.am.xmlrpc.idmcore;

public class InstructionAddRoleScope extends AbstractIdmInstruction.AbstractRoleScope {
    public InstructionAddRoleScope(String roleUUID, String scopeDefUUID, String scopeValue) {
        super(roleUUID, scopeDefUUID, scopeValue);
    }

    protected String getServerClassName(){
        return "com.galtenex.idm.serverService.soap.InstructionAddRoleScope";
    }

}
