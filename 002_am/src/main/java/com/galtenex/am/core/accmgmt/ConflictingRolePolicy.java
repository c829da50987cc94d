/*
 * Module handler that reads the conflicting-role settings from one JSON attribute of its
 * configuration object into a ConflictingRole bean during initialize. DEF_ConflictingPolicy names
 * that attribute and carries the converter, which goes through JSONSerializer in both directions.
 * initialize must run before getConflictingRole, which returns null until then.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IJsonableTOConverter;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.JSONSerializer;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.ConflictingRole;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

import org.json.JSONObject;

public class ConflictingRolePolicy implements IModuleHandler, IModuleFeature, IModuleFeature.IHasAttributeDefinitions, IModuleFeature.IUniqueInstance
{
	public static final String OBJECT_ID = "ConflictingRolePolicy";

	//---- configuration data
	public static final AttributeDefinition DEF_ConflictingPolicy = new AttributeDefinition( "ConflictingRoles", AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO, false )
			.setJsonableTOConverter( new IJsonableTOConverter<ConflictingRole>()
				{
					@Override
					public JSONObject convertToJson( ConflictingRole to )
					{
						// Serializes the bean field by field with JSONSerializer; the reverse
						// method below rebuilds it as a ConflictingRole.
						return JSONSerializer.toJSONObject( to );
					}

					@Override
					public ConflictingRole convertToTransferObject( JSONObject json )
					{
						return JSONSerializer.toObject( json, ConflictingRole.class );
					}
				} );

	public static final IAttributeDefinition ATTRIBUTE_DEFINITIONS[] = { DEF_ConflictingPolicy };
	/**
	 * Both getters return these shared static instances, built once from the single definition.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap( ATTRIBUTE_DEFINITIONS );

	//---- member variables
	private IConfiguration configuration;
	private ConflictingRole conflictingRole;

	//---- Public methods

	@Override
	public void initialize( IServerContext ctx, IBaseObject baseObj )
	{
		// The base object must be an IConfiguration, or this cast throws ClassCastException.
		configuration = (IConfiguration) baseObj;

		// The literal key matches the name given in DEF_ConflictingPolicy.
		JSONObject json = configuration.getAttributeJSONValue( "ConflictingRoles" );
		// When the attribute is missing, an empty ConflictingRole is used instead, so after
		// initialize the getter never returns null.
		if( json != null )
			conflictingRole = (ConflictingRole) DEF_ConflictingPolicy.getJsonableTOConverter().convertToTransferObject( json );
		else
			conflictingRole = new ConflictingRole();
	}

	public ConflictingRole getConflictingRole()
	{
		// Returns the same instance each time; this class never writes changes to it back to the
		// configuration.
		return conflictingRole;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------------------------------------------ //

	//---- implementation of IHasAttributeDefinitions

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap()
	{
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions()
	{
		return ATTRIBUTE_DEFINITIONS;
	}

}
