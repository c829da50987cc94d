package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.Map;

/**
 *  The data-class interface to represent an UCM Object's linked Connectors.<br>
 *  The purpose of this object is to represent the connectors that created from one connector.<br>
 *  eg: if a AD connectors create 2secAccount Connector and 1secTokenId Connector, this object will include these 2 sub connectors' IDs
 *      and the AD connectorID.
 *
 */
public interface IUCMLinkedConnector extends IEditableBaseObject
{

	/**
	 * Attribute named "target.resource.handler", read through getConnectorType.
	 */
	public static final AttributeDefinition DEF_ConnectorType = new AttributeDefinition(
			"target.resource.handler",
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO,
			false);

	/**
	 * Multi-valued, so one object holds the source connector ID and the IDs of connectors created
	 * from it.
	 */
	public static final AttributeDefinition DEF_Connector = new AttributeDefinition(
			"connector",
			AttributeTO.DataType.MULTISTRING,
			AttributeTO.EncryptionFlag.NO,
			true);

	// if IsUpdateTargetServerPassword is false, it means this target server cannot change its password
    public static final AttributeDefinition DEF_IsUpdateTargetServerPassword = new AttributeDefinition(
            "IsUpdateTargetServerPassword",
            AttributeTO.DataType.BOOLEAN,
            AttributeTO.EncryptionFlag.NO,
            true)
            .setDefaultValue(true);

	/**
	 * Every attribute this object defines; the map below is built from this array.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
			DEF_ConnectorType,
			DEF_Connector,
			DEF_IsUpdateTargetServerPassword
	};

	/**
	 * Lookup of the definitions above by name, built once when the interface is loaded.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);



    public String getConnectorType();

    /**
     * Holds the source connector and the connectors created from it.
     */
    public String[] getConnectorIds();

    /**
     * Defaults to true when the attribute is not set.
     */
    public boolean isUpdateTargetServerPassword();
}
