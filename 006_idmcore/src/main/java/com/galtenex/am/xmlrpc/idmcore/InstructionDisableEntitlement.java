/*
 * Entitlement instruction holding one resource UUID; its only override, getServerClassName,
 * returns a fixed class name.
 */
package com.galtenex.am.xmlrpc.idmcore;

public class InstructionDisableEntitlement extends AbstractIdmInstruction.AbstractEntitlement {
    public InstructionDisableEntitlement(String resourceUUID){
        super(resourceUUID);
    }
    protected String getServerClassName(){
        return "com.galtenex.idm.serverService.soap.InstructionDisableEntitlement";
    }

}
