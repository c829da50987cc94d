/*
 * Describes a launcher with type "toadForOracle" that adds a database attribute defaulting to
 * "$targetDatabase". It sets protocol to "jdbc" with the flag false, and drops the address and
 * port definitions from the inherited list.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.List;

public class UCMLauncherHandlerToadForOracle extends UCMLauncherHandler {
	private String ATTR_DATABASE = "JSON_Database";
	
	private AttributeDefinition DEF_DATABASE = new AttributeDefinition(ATTR_DATABASE, AttributeTO.DataType.STRING,AttributeTO.EncryptionFlag.NO,true).setDefaultValue("$targetDatabase");
	
	public UCMLauncherHandlerToadForOracle() {
		DEF_TR_TYPE = new AttributeDefinition("JSON_TRType", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("toadForOracle");
		DEF_PROTOCOL= new AttributeDefinition("JSON_Protocol", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("jdbc");
	}
	
	@Override
	protected List<IAttributeDefinition> genAttributeDefinitionsAsList() {
		List<IAttributeDefinition> attrDefs = super.genAttributeDefinitionsAsList();
		
		attrDefs.add(DEF_DATABASE);
		
		// List.remove(Object) removes the first matching element and simply returns false if none
		// matches. So these lines are harmless when the base list lacks an entry.
		attrDefs.remove(DEF_TR_ADDRESS);
		attrDefs.remove(DEF_TR_PORT);
		
		return attrDefs;
	}
}
