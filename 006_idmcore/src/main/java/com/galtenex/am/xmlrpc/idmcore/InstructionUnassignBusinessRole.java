/*
 * Business-role instruction carrying one role UUID; its only override returns a fixed fully
 * qualified class name.
 */
package com.galtenex.am.xmlrpc.idmcore;

public class InstructionUnassignBusinessRole extends AbstractBusinessRoleInstruction {
    public InstructionUnassignBusinessRole(String bizRoleUUID){
        super(bizRoleUUID);
    }

    protected String getServerClassName(){
        return "com.galtenex.idm.serverService.soap.InstructionUnassignBusinessRole";
    }
}
