/*
 * Builds the attribute set for a launcher handler whose transport type defaults to "windows": two
 * boolean options, each defaulting to false, are added to the parent's definitions and the
 * protocol definition is dropped, while the port definition is kept with its own default.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.List;

public class UCMLauncherHandlerMstsc extends UCMLauncherHandler {
	private String ATTR_CONNECT_TO_ADMINISTER_SERVER = "JSON_ConnectToAdministerServer";
	private String ATTR_ENABLE_DIRECTORY_MAPPING = "JSON_EnableDirectoryMapping";

	public UCMLauncherHandlerMstsc() {
		super();
		DEF_TR_TYPE = new AttributeDefinition("JSON_TRType", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("windows");
		// Only the $defaultTargetPort placeholder is substituted, so the stored default is
		// "$targetPort|3389" with $targetPort left as written.
		DEF_TR_PORT = new AttributeDefinition("JSON_TRPort", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("$targetPort|$defaultTargetPort".replace("$defaultTargetPort", "3389"));
	}

	private AttributeDefinition DEF_CONNECT_TO_ADMINISTER_SERVER = new AttributeDefinition(ATTR_CONNECT_TO_ADMINISTER_SERVER, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(false);
	private AttributeDefinition DEF_ENABLE_DIRECTORY_MAPPING = new AttributeDefinition(ATTR_ENABLE_DIRECTORY_MAPPING, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(false);

	@Override
	protected List<IAttributeDefinition> genAttributeDefinitionsAsList() {
		List<IAttributeDefinition> attributeDefinitions = super.genAttributeDefinitionsAsList();
		attributeDefinitions.add(DEF_CONNECT_TO_ADMINISTER_SERVER);
		attributeDefinitions.add(DEF_ENABLE_DIRECTORY_MAPPING);
		// DEF_PROTOCOL is not reassigned in this class, so the removal targets the definition set
		// up by the parent.
		attributeDefinitions.remove(DEF_PROTOCOL);
		return attributeDefinitions;
	}
}
