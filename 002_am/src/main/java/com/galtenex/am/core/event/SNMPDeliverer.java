/*
 * Describes the eleven channel attributes that an SNMP trap delivery needs, with their types,
 * defaults, ranges and choice lists, and passes their configured values to SNMPHandler. initialize
 * stores the delivery channel, and the package-private getters read each value from it on every
 * call, so initialize must run before send. send hands the message to a new SNMPHandler, which
 * pulls host, port, OID, version and security settings through those getters to build and send the
 * trap.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IDeliveryChannel;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

import org.apache.log4j.Logger;

public class SNMPDeliverer implements IDeliveryChannelHandler,
		IModuleFeature.IHasAttributeDefinitions {
	private final Logger logger = Logger.getLogger(SNMPDeliverer.class);
	
	/**
	 * Casts baseObj to IDeliveryChannel, so an object of any other type fails with a
	 * ClassCastException; the debug line reads its id before the cast.
	 */
	@Override
	public void initialize(IServerContext serverContext,
			IBaseObject baseObj) {
		if(logger.isDebugEnabled()){
			logger.debug("Initialize SNMPDeliverer. The delivery channel is "+baseObj.getId());
		}
		this.deliveryChannel = (IDeliveryChannel)baseObj;	
	}
	
    /**
     * Sends the given message.
     * 
     * @param messageContext
     *            The message to send. Cannot be <code>null</code>.
     * @return Result of message send attempt
     */
	public MessageDeliveryResult send(IMessageContext messageContext)  {
		MessageDeliveryResult result = new MessageDeliveryResult();
        SNMPHandler snmpHandler = new SNMPHandler(this,messageContext.getMessage());
        // The handler runs on the caller's thread, and a failed send or close leaves run as a
        // RuntimeException, so the Delivered status is set only when run returns normally.
        snmpHandler.run();
        result.setStatus("Delivered");
		return result;
	}
	
	// attributes
	public static final String ATTR_SNMPHost = "SNMPHost";
	/**
	 * These strings are the keys the getters pass to the delivery channel; changing one changes
	 * which stored attribute is read.
	 */
	public static final String ATTR_SNMPPort = "SNMPPort";
	public static final String ATTR_SNMPOID = "SNMPOID";
	public static final String ATTR_SNMPVersion = "SNMPVersion";
	public static final String ATTR_SNMPSecurityLevel = "SNMPSecurityLevel";
	public static final String ATTR_SNMPContextName = "SNMPContextName";
	public static final String ATTR_SNMPSecurityName = "SNMPSecurityName";
	public static final String ATTR_SNMPAuthPassword = "SNMPAuthPassword";
	public static final String ATTR_SNMPAuthProtocal = "SNMPAuthProtocal";
	public static final String ATTR_SNMPPrivPassword = "SNMPPrivPassword";
	public static final String ATTR_SNMPPrivProtocal = "SNMPPrivProtocal";
	
	
	
	/**
	 * Joined with the port into the UdpAddress string, so the defaults give localhost/162.
	 */
	public static final AttributeDefinition DEF_SNMPHost = new AttributeDefinition(
			ATTR_SNMPHost, DataType.STRING, EncryptionFlag.NO, true)
					.setDefaultValue("localhost");
	/**
	 * 162 is the standard SNMP trap port; the floor and ceiling bound the value to 1-65535.
	 */
	public static final AttributeDefinition DEF_SNMPPort = new AttributeDefinition(
			ATTR_SNMPPort, DataType.INTEGER, EncryptionFlag.NO, true)
			.setDefaultValue(162).setFloor(1).setCeiling(65535);
	public static final AttributeDefinition DEF_SNMPOID = new AttributeDefinition(
			ATTR_SNMPOID, DataType.STRING, EncryptionFlag.NO, true)
			.setDefaultValue("1.2.3.4.5");
	/**
	 * SNMPHandler compares against the literal 2 for SNMPv2c, because snmp4j's
	 * SnmpConstants.version2c is 1, and against SnmpConstants.version3 for SNMPv3; any other value
	 * makes run throw.
	 */
	public static final AttributeDefinition DEF_SNMPVersion = new AttributeDefinition(
			ATTR_SNMPVersion, DataType.INTEGER, EncryptionFlag.NO, true)
			.setDefaultValue(2).setChoiceList(new String[]{"2", "3", });
	/**
	 * Has no default; only the version 3 path reads it, matching the three choices
	 * case-insensitively and throwing on any other string.
	 */
	public static final AttributeDefinition DEF_SNMPSecurityLevel = new AttributeDefinition(
			ATTR_SNMPSecurityLevel, DataType.STRING, EncryptionFlag.NO, false)
			.setChoiceList(new String[]{"NOAUTH_NOPRIV", "AUTH_NOPRIV", "AUTH_PRIV", });
	/**
	 * The context name and security name are read only for AUTH_NOPRIV and AUTH_PRIV.
	 */
	public static final AttributeDefinition DEF_SNMPContextName = new AttributeDefinition(
			ATTR_SNMPContextName, DataType.STRING, EncryptionFlag.NO, false);
	public static final AttributeDefinition DEF_SNMPSecurityName = new AttributeDefinition(
			ATTR_SNMPSecurityName, DataType.STRING, EncryptionFlag.NO, false);
	public static final AttributeDefinition DEF_SNMPAuthPassword = new AttributeDefinition(
			ATTR_SNMPAuthPassword, DataType.STRING, EncryptionFlag.YES, false);
	/**
	 * Mapped to snmp4j's AuthMD5 or AuthSHA ID; a name that matches neither yields a null auth
	 * protocol.
	 */
	public static final AttributeDefinition DEF_SNMPAuthProtocal = new AttributeDefinition(
			ATTR_SNMPAuthProtocal, DataType.STRING, EncryptionFlag.NO, false)
			.setChoiceList(new String[]{"MD5", "SHA-1", });
	public static final AttributeDefinition DEF_SNMPPrivPassword = new AttributeDefinition(
			ATTR_SNMPPrivPassword, DataType.STRING, EncryptionFlag.YES, false);
	/**
	 * Offers the privacy protocols that SNMPHandler turns into snmp4j privacy OIDs.
	 */
	public static final AttributeDefinition DEF_SNMPPrivProtocal = new AttributeDefinition(
			ATTR_SNMPPrivProtocal, DataType.STRING, EncryptionFlag.NO, false)
			.setChoiceList(new String[]{"DES", "3DES", "AES128", "AES192", "AES256", });

	
	
	/**
	 * Static initializers run in textual order, so this array must follow the DEF_ fields and the
	 * map must follow the array; both getters return these same shared instances.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
		DEF_SNMPHost, DEF_SNMPPort, DEF_SNMPOID, DEF_SNMPVersion,
		DEF_SNMPSecurityLevel, DEF_SNMPContextName, DEF_SNMPSecurityName,DEF_SNMPAuthPassword,
		DEF_SNMPAuthProtocal, DEF_SNMPPrivPassword, DEF_SNMPPrivProtocal
	};

	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
			.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	/**
	 * Null until initialize sets it; read by every getter below.
	 */
	private IDeliveryChannel deliveryChannel;

	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	String getHost() {
		return deliveryChannel.getAttributeStringValueWithDefault(ATTR_SNMPHost);
	}

	int getPort() {
		return deliveryChannel.getAttributeIntegerValueWithDefault(ATTR_SNMPPort);
	}

	String getOIDString() {
		return deliveryChannel.getAttributeStringValueWithDefault(ATTR_SNMPOID);
	}
	int getSNMPVersion() {
		return deliveryChannel.getAttributeIntegerValueWithDefault(ATTR_SNMPVersion);
	}
	String getSecurityLevel(){
		return deliveryChannel.getAttributeStringValueWithDefault(ATTR_SNMPSecurityLevel);
	}
	String getContextName(){
		return  deliveryChannel.getAttributeStringValueWithDefault(ATTR_SNMPContextName);
	}
	String getSecurityName(){
		return  deliveryChannel.getAttributeStringValueWithDefault(ATTR_SNMPSecurityName);
	}
	String getAuthPassword(){
		return deliveryChannel.getAttributeStringValueWithDefault(ATTR_SNMPAuthPassword);
	}
	String getAuthProtocal(){
		return deliveryChannel.getAttributeStringValueWithDefault(ATTR_SNMPAuthProtocal);
	}
	String getPrivPassword(){
		return deliveryChannel.getAttributeStringValueWithDefault(ATTR_SNMPPrivPassword);
	}
	String getPrivProtocal(){
		return deliveryChannel.getAttributeStringValueWithDefault(ATTR_SNMPPrivProtocal);
	}
}
