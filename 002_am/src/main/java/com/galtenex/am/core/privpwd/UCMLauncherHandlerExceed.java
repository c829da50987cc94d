/*
 * Specializes the launcher handler with type default "exceed", protocol limited to "ssh" or
 * "telnet" with "ssh" as default, and a port fallback of 22. It also appends a client path
 * attribute to the base set.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.List;

public class UCMLauncherHandlerExceed extends UCMLauncherHandler {

	private String ATTR_XCLIENT_PATH = "JSON_XClientPath";
	/**
	 * Uses ATTR_XCLIENT_PATH, which comes earlier in declaration order, so the name is already set
	 * when this runs.
	 */
	private AttributeDefinition DEF_XCLIENT_PATH = new AttributeDefinition(this.ATTR_XCLIENT_PATH, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO,
			true);

	public UCMLauncherHandlerExceed() {
		DEF_TR_TYPE = new AttributeDefinition("JSON_TRType", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
				.setDefaultValue("exceed");
		DEF_PROTOCOL = new AttributeDefinition("JSON_Protocol", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
				.setChoiceList(new String[] { "ssh", "telnet" }).setDefaultValue("ssh");
		// The port default becomes "$targetPort|22".
		DEF_TR_PORT = new AttributeDefinition("JSON_TRPort", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
				.setDefaultValue("$targetPort|$defaultTargetPort".replace("$defaultTargetPort", "22"));
	}

	@Override
	protected List<IAttributeDefinition> genAttributeDefinitionsAsList() {
		List<IAttributeDefinition> attributeDefinitions = super.genAttributeDefinitionsAsList();
		attributeDefinitions.add(this.DEF_XCLIENT_PATH);

		return attributeDefinitions;
	}
}
