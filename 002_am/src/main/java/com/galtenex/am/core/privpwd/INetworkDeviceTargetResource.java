/*
 * Declares the configurable attributes of a network-device password target resource and gathers
 * them into one array and a lookup map built from it. The protocol, host, port, script template,
 * device and launch-timeout definitions are declared here, while two entries of the array come
 * from the inherited handler interface. Interface fields initialise in textual order, so each
 * definition exists before the array and map that use it.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.criteria.Restrictions;

import java.util.Map;

import org.apache.log4j.Logger;

public interface INetworkDeviceTargetResource extends IPasswordTargetResourceHandler {
	/**
	 * Interface fields are implicitly static, so every implementation shares this one logger,
	 * which is named after the NetworkDeviceTargetResource class.
	 */
	static final Logger logger = Logger.getLogger(NetworkDeviceTargetResource.class);
	public static final String ATTR_PROTOCOL = "protocol";
	public static final String ATTR_HOST = "host";
	public static final String ATTR_PORT = "port";
	public static final String ATTR_CLIENT_LAUNCHING_TIMEOUT = "checkout.launchingTimeout";
	public static final String ATTR_SHELL_SCRIPT_TEMPLATE = "shell.script.template";
	public static final String ATTR_DEVICE = "device";
	/**
	 * Choices come from the TargetResourceProtocol names, with Telnet's name as the default; the
	 * port default of 23 below is set separately, so changing one does not change the other.
	 */
	public static final AttributeDefinition DEF_PROTOCOL = 
			new AttributeDefinition(ATTR_PROTOCOL, DataType.STRING, EncryptionFlag.NO, true)
					.setChoiceList(IUCMConstant.TargetResourceProtocol.getNames())
					.setDefaultValue(IUCMConstant.TargetResourceProtocol.Telnet.name());
	public static final AttributeDefinition DEF_HOST = 
			new AttributeDefinition(ATTR_HOST, DataType.STRING, EncryptionFlag.NO, true);
	public static final AttributeDefinition DEF_PORT = 
			new AttributeDefinition(ATTR_PORT, DataType.INTEGER, EncryptionFlag.NO, true).setDefaultValue(23);
	/**
	 * Only ShellScriptTemplate objects are offered. They are filtered by a LIKE on "attr_" plus
	 * the template's handler attribute name, which gives "attr_target.resource.handler", matching
	 * this handler's short class name anywhere in the value.
	 */
	public static final AttributeDefinition DEF_SHELL_SCRIPT_TEMPLATE = 
			new AttributeDefinition(ATTR_SHELL_SCRIPT_TEMPLATE, DataType.BASEOBJECT, EncryptionFlag.NO, true)
					.setObjectClassChoiceList(EnumConstant.ObjectClass.ShellScriptTemplate)
					.setCriteriaChoiceList(Restrictions.like("attr_" + IShellScriptTemplate.DEF_TargetResourceHandler.getName(),
							IUCMConstant.TargetResource.NETWORK_DEVICE_TARGET_RESOURCE.getShortHandlerClass(), LikeExpression.MatchMode.anywhere));
	public static final AttributeDefinition DEF_DEVICE = 
			new AttributeDefinition(ATTR_DEVICE, DataType.BASEOBJECT, EncryptionFlag.NO, true)
					.setObjectClassChoiceList(EnumConstant.ObjectClass.Device);
	public static final AttributeDefinition DEF_CLIENT_LAUNCHING_TIMEOUT = 
			new AttributeDefinition(ATTR_CLIENT_LAUNCHING_TIMEOUT, DataType.INTEGER, EncryptionFlag.NO, false).setDefaultValue(30);
	/**
	 * Includes DEF_UPDATE_PASSWORD_MODE and DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL from
	 * IPasswordTargetResourceHandler; a new definition must be listed here to reach
	 * ATTRIBUTE_DEFINITIONS_MAP.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
		DEF_PROTOCOL,
		DEF_HOST, 
		DEF_PORT, 
		DEF_SHELL_SCRIPT_TEMPLATE, 
		DEF_UPDATE_PASSWORD_MODE,
		DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL, 
		DEF_DEVICE,
		DEF_CLIENT_LAUNCHING_TIMEOUT
	};
	Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS); 

}
