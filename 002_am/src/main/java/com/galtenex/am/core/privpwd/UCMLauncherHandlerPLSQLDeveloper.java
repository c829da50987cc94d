/*
 * Declares a launcher handler variant that appends a database entry to the base attribute list and
 * takes the address and port entries out of it. The constructor replaces the type, address and
 * protocol definitions, with protocol defaulting to "jdbc" and the database to the literal text
 * "$targetDatabase".
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.List;

public class UCMLauncherHandlerPLSQLDeveloper extends UCMLauncherHandler {

	private String ATTR_DATABASE = "JSON_Database";
	
	private AttributeDefinition DEF_DATABASE = 
			new AttributeDefinition(ATTR_DATABASE, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("$targetDatabase");
	
	public UCMLauncherHandlerPLSQLDeveloper() {
		super();
		
		this.DEF_TR_TYPE =
			new AttributeDefinition("JSON_TRType", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("plsql");
		
		// Address is rebuilt here with no default value, and genAttributeDefinitionsAsList then
		// removes it from the list.
		this.DEF_TR_ADDRESS =
			new AttributeDefinition("JSON_TRAddress", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
		
		this.DEF_PROTOCOL =
			new AttributeDefinition("JSON_Protocol", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
			.setDefaultValue("jdbc");
	}
	
	@Override
	protected List<IAttributeDefinition> genAttributeDefinitionsAsList() {
		List<IAttributeDefinition> attributeDefinitions = super.genAttributeDefinitionsAsList();
		
		attributeDefinitions.add(this.DEF_DATABASE);
		
		// List.remove matches by equals, so each call drops an entry only when the base list holds
		// this definition or one equal to it; otherwise the list is left unchanged.
		attributeDefinitions.remove(this.DEF_TR_ADDRESS);
		attributeDefinitions.remove(this.DEF_TR_PORT);
		
		return attributeDefinitions;
	}

}
