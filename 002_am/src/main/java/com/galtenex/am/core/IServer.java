/*
 * Describes a server object through named attributes. Each attribute has an AttributeDefinition
 * giving its data type, its encryption flag, a boolean fourth argument, and, where needed, a
 * default value and numeric floor and ceiling. The definitions are gathered in
 * ATTRIBUTE_DEFINITIONS, which is turned into a name-keyed map once, when the interface is
 * initialized. edit() returns an editable form of the server.
 */
package com.galtenex.am.core;

import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.Map;

public interface IServer extends IBaseObject {

	public final static String ATTR_InetAddress = "InetAddress";
	public final static String ATTR_LicenceKey = "LicenceKey";
	public final static String ATTR_CachePort = "CachePort";
	public final static String ATTR_RemoteObjectPort = "RemoteObjectPort";
	public final static String ATTR_MacAddress = "MacAddress";
	public final static String ATTR_RADIUS_SERVER_ENABLED = "RadiusServerEnabled";
	public final static AttributeDefinition DEF_RADIUS_SERVER_ENABLED = new AttributeDefinition(
			ATTR_RADIUS_SERVER_ENABLED, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue(true);
	public final static String ATTR_RADIUS_SERVER_PORT = "RadiusServerPort";
	/**
	 * The RADIUS port defaults to 1812 and may be anything from 1 to 65535, the full port range,
	 * while the cache and remote-object ports below start at 1024.
	 */
	public final static AttributeDefinition DEF_RADIUS_SERVER_PORT = new AttributeDefinition(
			ATTR_RADIUS_SERVER_PORT, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO,
			false).setDefaultValue(1812).setFloor(1).setCeiling(65535);

	public final static AttributeDefinition DEF_InetAddress = new AttributeDefinition(
			ATTR_InetAddress, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
	public final static AttributeDefinition DEF_MacAddress = new AttributeDefinition(
			ATTR_MacAddress, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	public final static AttributeDefinition DEF_LicenceKey = new AttributeDefinition(
			ATTR_LicenceKey, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	/**
	 * Floor 1024 and ceiling 65535 bound the cache port. Its default of 40000 sits one below the
	 * remote-object default of 40001, so the two defaults differ.
	 */
	public final static AttributeDefinition DEF_CachePort = new AttributeDefinition(
			ATTR_CachePort, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
			.setFloor(1024).setCeiling(65535).setDefaultValue(40000);
	public final static AttributeDefinition DEF_RemoteObjectPort = new AttributeDefinition(
			ATTR_RemoteObjectPort, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO,
			false).setFloor(1024).setCeiling(65535).setDefaultValue(40001);
	/**
	 * The pool maximum defaults to 15, and 0 is allowed because the floor is 0. No ceiling is set.
	 */
	public final static AttributeDefinition DEF_EventMgrPoolMax = new AttributeDefinition(
			"EventManagerPoolMax", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
			.setDefaultValue(15).setFloor(0);
	/**
	 * The queue-size and blocking-wait-time definitions set no default, floor or ceiling, unlike
	 * the port and pool definitions.
	 */
	public final static AttributeDefinition DEF_EventMgrPoolQueueSize = new AttributeDefinition(
			"EventManagerPoolQueueSize", AttributeTO.DataType.INTEGER,
			AttributeTO.EncryptionFlag.NO, false);
	public final static AttributeDefinition DEF_EventMgrPoolQueueBlockingWaitTime = new AttributeDefinition(
			"EventManagerPoolQueueBlockingWaitTime", AttributeTO.DataType.INTEGER,
			AttributeTO.EncryptionFlag.NO, false);

	/**
	 * ATTRIBUTE_DEFINITIONS_MAP is built only from this array, so a definition left out here
	 * cannot be looked up by name.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
			DEF_MacAddress, //
			DEF_InetAddress, //
			DEF_LicenceKey, //
			DEF_RADIUS_SERVER_PORT, //
			DEF_RADIUS_SERVER_ENABLED,//
			DEF_CachePort, //
			DEF_RemoteObjectPort, //
			DEF_EventMgrPoolMax, //
			DEF_EventMgrPoolQueueSize, //
			DEF_EventMgrPoolQueueBlockingWaitTime, //
	};

	/**
	 * Interface fields are initialized in textual order, so this must stay below
	 * ATTRIBUTE_DEFINITIONS. If it moved above, it would receive null.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
			.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	public String getLicenceKey();

	public String getIpAddress();

	public String getMacAddress();

	public IEditableServer edit();

	/**
	 * Radius认证端口号
	 */
	public int getRadiusAuthPort();

	/**
	 * 是否启动Radius认证服务
	 */
	public boolean isRadiusServerEnabled();

	public int getCachePort();

	public int getRemoteObjectPort();

	public int getEventMgrPoolMax();

	public int getEventMgrPoolQueueSize();

	public int getEventMgrPoolQueueBlockingWaitTime();

}
