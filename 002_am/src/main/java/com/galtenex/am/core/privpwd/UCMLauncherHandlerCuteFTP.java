/*
 * Specializes the launcher handler with type default "cuteFTP", protocol default "ftp",
 * workstation display off by default and a port fallback of 21. It also adds a context path
 * attribute to the base set.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.List;

public class UCMLauncherHandlerCuteFTP extends UCMLauncherHandler {
	
	private String ATTR_TR_CONTEXT_PATH = "JSON_TRContextPath";
	private AttributeDefinition DEF_TR_CONTEXT_PATH = new AttributeDefinition(ATTR_TR_CONTEXT_PATH, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
	
	public UCMLauncherHandlerCuteFTP() {
		// These replace the base definitions after field initialization; the new protocol
		// definition has a default but no choice list, unlike the base one.
		DEF_TR_TYPE = new AttributeDefinition("JSON_TRType", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("cuteFTP");
		DEF_PROTOCOL = new AttributeDefinition("JSON_Protocol", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("ftp");
		DEF_SHOW_IN_WORKSTATION = new AttributeDefinition("ShowInWorkStation", AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
				.setDefaultValue(false);
		DEF_TR_PORT = new AttributeDefinition("JSON_TRPort", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
				.setDefaultValue("$targetPort|$defaultTargetPort".replace("$defaultTargetPort", "21"));
	}
	
	@Override
	protected List<IAttributeDefinition> genAttributeDefinitionsAsList() {
		List<IAttributeDefinition> attributeDefinitions = super.genAttributeDefinitionsAsList();
		// Appended after the base definitions, so the context path comes last in the list.
		attributeDefinitions.add(DEF_TR_CONTEXT_PATH);
		
		return attributeDefinitions;
	}
	

}
