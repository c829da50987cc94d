/*
 * Business-role instruction carrying one role UUID; its only override returns a fixed fully
 * qualified class name.
 */
package com.galtenex.am.xmlrpc.idmcore;

public class InstructionAssignBusinessRole extends AbstractBusinessRoleInstruction {
    public InstructionAssignBusinessRole(String bizRoleUUID){
        super(bizRoleUUID);
    }

    protected String getServerClassName(){
        return "com.galtenex.idm.serverService.soap.InstructionAssignBusinessRole";
    }
}
