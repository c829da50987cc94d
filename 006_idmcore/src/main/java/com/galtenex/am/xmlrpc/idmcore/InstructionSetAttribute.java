/*
 * Attribute instruction built from an AttributeDefinitionBean; its only override,
 * getServerClassName, returns a fixed class name.
 */
package com.galtenex.am.xmlrpc.idmcore;

public class InstructionSetAttribute extends AbstractAttributeInstruction {
    public InstructionSetAttribute(AttributeDefinitionBean attributeDefinitionBean) {
		super(attributeDefinitionBean);
	}

	protected String getServerClassName(){
        return "com.galtenex.idm.serverService.soap.InstructionSetAttribute";
    }
}
