/*
 * Declares a launcher handler variant that appends a single authentication-type entry to the base
 * attribute list and drops the port entry. The constructor replaces type with "sqlServerMS" and
 * protocol with "jdbc". Unlike the other database variants, it does not remove the address entry.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.List;

public class UCMLauncherHandlerSQLServerManagementStudio extends UCMLauncherHandler {

	private String ATTR_SQL_AUTHENTICATION_TYPE = "JSON_SQLAuthenticationType";
	
	/**
	 * Authentication type is limited to two choices and defaults to the first, "SQL Server
	 * Authentication".
	 */
	private AttributeDefinition DEF_SQL_AUTHENTICATION_TYPE = 
			new AttributeDefinition(ATTR_SQL_AUTHENTICATION_TYPE, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setChoiceList(new String[]{"SQL Server Authentication", "Windows Authentication"})
			.setDefaultValue("SQL Server Authentication");
	
	public UCMLauncherHandlerSQLServerManagementStudio() {
		super();
		
		this.DEF_TR_TYPE =
			new AttributeDefinition("JSON_TRType", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("sqlServerMS");
		
		this.DEF_PROTOCOL =
			new AttributeDefinition("JSON_Protocol", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
			.setDefaultValue("jdbc");
	}
	
	@Override
	protected List<IAttributeDefinition> genAttributeDefinitionsAsList() {
		List<IAttributeDefinition> attributeDefinitions = super.genAttributeDefinitionsAsList();
		
		attributeDefinitions.add(this.DEF_SQL_AUTHENTICATION_TYPE);
		
		// Only the port is removed here; any address entry the base list holds is kept.
		attributeDefinitions.remove(this.DEF_TR_PORT);
		
		return attributeDefinitions;
	}

}
