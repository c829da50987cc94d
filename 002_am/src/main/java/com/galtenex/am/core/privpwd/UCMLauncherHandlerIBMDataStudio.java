/*
 * Specializes the launcher handler with type default "dataStudio", protocol default "jdbc" and a
 * database attribute that defaults to "$targetDatabase". The port keeps the base fallback of 0.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.List;

public class UCMLauncherHandlerIBMDataStudio extends UCMLauncherHandler {
	
	private String ATTR_DATABASE = "JSON_Database";
	private AttributeDefinition DEF_DATABASE = new AttributeDefinition(this.ATTR_DATABASE, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("$targetDatabase");
	
	public UCMLauncherHandlerIBMDataStudio() {
		DEF_TR_TYPE = new AttributeDefinition("JSON_TRType", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("dataStudio");
		// The protocol definition loses the base choice list and keeps only a default.
		DEF_PROTOCOL = new AttributeDefinition("JSON_Protocol", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("jdbc");
	}
	
	@Override
	protected List<IAttributeDefinition> genAttributeDefinitionsAsList() {
		List<IAttributeDefinition> attributeDefinitions = super.genAttributeDefinitionsAsList();
		// Added after the base definitions, at the end of the list.
		attributeDefinitions.add(this.DEF_DATABASE);
		return attributeDefinitions;
	}
	
}
