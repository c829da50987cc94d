/*
 * Declares a launcher handler variant that adds no definitions of its own. It replaces the type
 * definition with "sshSecureFileTransfer" and the port definition with "$targetPort|22", and
 * genAttributeDefinitionsAsList drops the protocol entry from the base list.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.List;

public class UCMLauncherHandlerSSHSecureFileTransfer extends UCMLauncherHandler {

	public UCMLauncherHandlerSSHSecureFileTransfer() {
		super();
		
		this.DEF_TR_TYPE =
			new AttributeDefinition("JSON_TRType", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("sshSecureFileTransfer");
		
		// Only the second token is substituted, giving the default "$targetPort|22".
		this.DEF_TR_PORT =
			new AttributeDefinition("JSON_TRPort", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
			.setDefaultValue(("$targetPort|$defaultTargetPort").replace("$defaultTargetPort", "22"));
	}
	
	@Override
	protected List<IAttributeDefinition> genAttributeDefinitionsAsList() {
		List<IAttributeDefinition> attributeDefinitions = super.genAttributeDefinitionsAsList();
		
		// Matches by equals, so the list changes only if it holds this protocol definition.
		attributeDefinitions.remove(this.DEF_PROTOCOL);
		
		return attributeDefinitions;
	}

}
