/*
 * Declares a launcher handler variant that appends system id, client and language entries to the
 * base attribute list and drops the protocol entry. Only the type definition is replaced in the
 * constructor, with the default "sapGUI". The other inherited definitions are left as the base
 * constructor set them.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.List;

public class UCMLauncherHandlerSAPGUI extends UCMLauncherHandler {

	private String ATTR_SYSTEM_ID = "JSON_SystemId";
	private String ATTR_CLIENT = "JSON_Client";
	private String ATTR_LANGUAGE = "JSON_Language";
	
	private AttributeDefinition DEF_SYSTEM_ID = 
			new AttributeDefinition(ATTR_SYSTEM_ID, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("FYC");
	/**
	 * The client value is a STRING definition, not INTEGER, so its default "80011" is held as
	 * text; system id defaults to "FYC" and language to "EN".
	 */
	private AttributeDefinition DEF_CLIENT = 
			new AttributeDefinition(ATTR_CLIENT, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("80011");
	private AttributeDefinition DEF_LANGUAGE = 
			new AttributeDefinition(ATTR_LANGUAGE, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("EN");
	
	public UCMLauncherHandlerSAPGUI() {
		super();
		
		this.DEF_TR_TYPE =
			new AttributeDefinition("JSON_TRType", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("sapGUI");
	}
	
	@Override
	protected List<IAttributeDefinition> genAttributeDefinitionsAsList() {
		List<IAttributeDefinition> attributeDefinitions = super.genAttributeDefinitionsAsList();
		
		attributeDefinitions.add(this.DEF_SYSTEM_ID);
		attributeDefinitions.add(this.DEF_CLIENT);
		attributeDefinitions.add(this.DEF_LANGUAGE);
		
		// Removal matches by equals, so the protocol entry is dropped only if the base list holds
		// this same definition or an equal one.
		attributeDefinitions.remove(this.DEF_PROTOCOL);
		
		return attributeDefinitions;
	}

}
