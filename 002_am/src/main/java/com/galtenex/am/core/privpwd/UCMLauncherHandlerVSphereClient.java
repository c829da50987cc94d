/*
 * Describes a launcher of type "vSphereClient". It removes the protocol definition from the
 * inherited list and keeps a port definition whose fallback is 0.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.List;

public class UCMLauncherHandlerVSphereClient extends UCMLauncherHandler {
	
	public UCMLauncherHandlerVSphereClient() {
		DEF_TR_TYPE = new AttributeDefinition("JSON_TRType", AttributeTO.DataType.STRING,AttributeTO.EncryptionFlag.NO, true).setDefaultValue("vSphereClient");
		// After the replace the default reads "$targetPort|0". The fallback is zero here, not a
		// protocol's usual port.
		DEF_TR_PORT = new AttributeDefinition("JSON_TRPort", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("$targetPort|$defaultTargetPort"
				.replace("$defaultTargetPort", "0"));
	}

	@Override
	protected List<IAttributeDefinition> genAttributeDefinitionsAsList() {
		List<IAttributeDefinition> attrDefs = super.genAttributeDefinitionsAsList();
		
		attrDefs.remove(DEF_PROTOCOL);
		
		return attrDefs;
	}
	

}
