/*
 * A launcher handler that matches the base one, except that the custom plugin flag defaults to
 * true instead of false.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

public class UCMLauncherHandlerCustom extends UCMLauncherHandler {
	public UCMLauncherHandlerCustom() {
		DEF_CUSTOM_PLUGIN = new AttributeDefinition("JSON_IsCustomPlugin", AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
				.setDefaultValue(true);
	}
}
