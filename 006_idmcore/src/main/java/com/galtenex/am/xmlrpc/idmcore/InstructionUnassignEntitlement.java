/*
 * Entitlement instruction holding one resource UUID; its only override, getServerClassName,
 * returns a fixed class name.
 */
package com.galtenex.am.xmlrpc.idmcore;

public class InstructionUnassignEntitlement extends AbstractIdmInstruction.AbstractEntitlement {
    public InstructionUnassignEntitlement(String resourceUUID){
        super(resourceUUID);
    }

    protected String getServerClassName(){
        return "com.galtenex.idm.serverService.soap.InstructionUnassignEntitlement";
    }
}
