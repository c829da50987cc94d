/*
 * Configures a launcher of type "winscp" with a protocol chosen from FTP, SFTP or SCP (default
 * FTP) and a port default of "$targetPort|21". No list override exists, so the inherited
 * genAttributeDefinitionsAsList decides which definitions appear.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

public class UCMLauncherHandlerWinSCP extends UCMLauncherHandler {
	private String ATTR_PROTOCOL = "JSON_Protocol";
	
	public UCMLauncherHandlerWinSCP() {
		DEF_TR_TYPE = new AttributeDefinition("JSON_TRType",AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("winscp");
		DEF_PROTOCOL= new AttributeDefinition(ATTR_PROTOCOL, AttributeTO.DataType.STRING,AttributeTO.EncryptionFlag.NO, true).setChoiceList(new String[] { "FTP","SFTP" ,"SCP"}).setDefaultValue("FTP");
		// The fallback 21 applies even when SFTP or SCP is selected, because the default is fixed
		// at construction.
		DEF_TR_PORT	= new AttributeDefinition("JSON_TRPort", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("$targetPort|$defaultTargetPort".replace("$defaultTargetPort", "21"));
	}
}
