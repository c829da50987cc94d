/*
 * Describes a launcher of type "vnc". It keeps the inherited definitions except protocol and port,
 * which it removes from the superclass list.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.List;

public class UCMLauncherHandlerVNCViewer extends UCMLauncherHandler {
	
	public UCMLauncherHandlerVNCViewer() {
		DEF_TR_TYPE = new AttributeDefinition("JSON_TRType", AttributeTO.DataType.STRING,AttributeTO.EncryptionFlag.NO, true).setDefaultValue("vnc");
	}

	@Override
	protected List<IAttributeDefinition> genAttributeDefinitionsAsList() {
		List<IAttributeDefinition> attrDefs = super.genAttributeDefinitionsAsList();
		// Removal matches the current field values, so the superclass list must contain these same
		// definitions for them to disappear.
		attrDefs.remove(DEF_PROTOCOL);
		attrDefs.remove(DEF_TR_PORT);
		return attrDefs;
	}

}
