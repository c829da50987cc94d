/*
 * Describes the attributes of a launcher whose type defaults to "secureCRT". The constructor
 * replaces the inherited type, protocol and port definitions. genAttributeDefinitionsAsList then
 * extends the superclass list with the protocol definition and five definitions for the login and
 * su steps. Defaults such as "$suUsername" and "$suPassword" are kept as literal text; nothing in
 * this class substitutes them.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.List;

public class UCMLauncherHandlerSecureCRT extends UCMLauncherHandler {
	// ---------
	// Attribute & Definition
	// ---------
	private String	ATTR_IDENTIFIER_LOGIN_SUCCESS	= "JSON_LoginSuccessIdentifier";
	private String	ATTR_SU_COMMAND			= "JSON_suCommand";
	private String	ATTR_KEYWORD_SU_PASSWORD	= "JSON_suPasswordKeyword";
	private String	ATTR_SU_PASSWORD		= "JSON_suPassword";
	private String	ATTR_IDENTIFIER_SU_LOGIN_SUCCESS= "JSON_suLoginSuccessIdentifier";
	
	/**
	 * Each definition here is a non-encrypted STRING created with the flag true. Its default is a
	 * fixed literal ("$", "su $suUsername", "#" and so on), so changing a default changes what
	 * every SecureCRT launcher starts with.
	 */
	private AttributeDefinition	DEF_IDENTIFIER_LOGIN_SUCCESS	= new AttributeDefinition(ATTR_IDENTIFIER_LOGIN_SUCCESS ,AttributeTO.DataType.STRING,AttributeTO.EncryptionFlag.NO ,true).setDefaultValue("$");
	private AttributeDefinition	DEF_SU_COMMAND			= new AttributeDefinition(ATTR_SU_COMMAND ,AttributeTO.DataType.STRING,AttributeTO.EncryptionFlag.NO ,true).setDefaultValue("su $suUsername");
	private AttributeDefinition	DEF_SU_PASSWORD			= new AttributeDefinition(ATTR_SU_PASSWORD ,AttributeTO.DataType.STRING,AttributeTO.EncryptionFlag.NO ,true).setDefaultValue("$suPassword");
	private AttributeDefinition	DEF_KEYWORD_SU_PASSWORD		= new AttributeDefinition(ATTR_KEYWORD_SU_PASSWORD ,AttributeTO.DataType.STRING,AttributeTO.EncryptionFlag.NO ,true).setDefaultValue (".*[P|p]assword.*");
	private AttributeDefinition	DEF_IDENTIFIER_SU_LOGIN_SUCCESS	= new AttributeDefinition(ATTR_IDENTIFIER_SU_LOGIN_SUCCESS ,AttributeTO.DataType.STRING,AttributeTO.EncryptionFlag.NO ,true).setDefaultValue("#");
	
	/**
	 * Assigns the inherited fields after field initialisation, so any later read of DEF_TR_TYPE,
	 * DEF_PROTOCOL or DEF_TR_PORT on this object sees these SecureCRT values.
	 */
	public UCMLauncherHandlerSecureCRT() {
		DEF_TR_TYPE	= new AttributeDefinition("JSON_TRType",AttributeTO.DataType.STRING,AttributeTO.EncryptionFlag.NO,true).setDefaultValue("secureCRT");
		DEF_PROTOCOL	= new AttributeDefinition("JSON_Protocol", AttributeTO.DataType.STRING,AttributeTO.EncryptionFlag.NO,true).setDefaultValue("ssh");
		// The replace runs once at construction: "$targetPort|$defaultTargetPort" becomes
		// "$targetPort|22". Unlike the other definitions, this one is created with the flag false.
		DEF_TR_PORT	= new AttributeDefinition("JSON_TRPort"	,AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,false).setDefaultValue("$targetPort|$defaultTargetPort".replace("$defaultTargetPort", "22"));
	}
	
	@Override
	protected List<IAttributeDefinition> genAttributeDefinitionsAsList() {
		// The superclass list is mutated in place, so it must be modifiable. The entries added
		// below follow the base entries in the order written.
		List<IAttributeDefinition> attrDefs	= super.genAttributeDefinitionsAsList();
		
		attrDefs.add(DEF_PROTOCOL);
		attrDefs.add(DEF_IDENTIFIER_LOGIN_SUCCESS);
		attrDefs.add(DEF_SU_COMMAND);
		attrDefs.add(DEF_KEYWORD_SU_PASSWORD);
		attrDefs.add(DEF_SU_PASSWORD);
		attrDefs.add(DEF_IDENTIFIER_SU_LOGIN_SUCCESS);
		
		return attrDefs;
	}
}
