/*
 * Keeps an application's access policy (methods, resources, local roles, permissions and a local
 * id counter) in one JSON attribute of a base object. _getTO parses that attribute once into a
 * cached ApplicationTO. Each key is read under its short name first and under its legacy long name
 * if the short one is absent, and the handler's predefined methods are then added. Every wrapper
 * method reads and edits that cached object. updateTO writes the cache back, emitting only the
 * current keys and dropping the legacy top-level ones. merge replaces the cached lists from an
 * incoming ApplicationTO and writes them back at once, while toBaseObjectTO copies the cache out
 * only for complete objects.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IApplication;
import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IEditableApplication;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.ApplicationTO;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.J2seServerContext;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Object class definitions for application.
 * 
 */
public class Application extends BaseObject implements IEditableApplication, IsSerializable
{
	private static final long serialVersionUID = 1L;

	@Override
	public String getApplicationId()
	{
		// The application id and the base object id are one value, so setApplicationId also
		// changes what getId returns.
		return getId();
	}
	
	@Override
	public void setApplicationId( String id )
	{
		setId( id );
	}

	@Override
	public EnumConstant.ObjectClass getObjectClass()
	{
		return EnumConstant.ObjectClass.Application;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj ) return true;
		if( !( obj instanceof Application ) ) return false;

		Application other = (Application) obj;
		// Equality rests on the UUID alone: two Applications that both have a null UUID compare
		// equal, and one with a null UUID never equals one that has a UUID.
		if( getUUID() == null )
		{
			if( other.getUUID() != null ) return false;
		}
		else if( !getUUID().equals( other.getUUID() ) ) return false;

		return true;
	}

	/**
	 * Name of the attribute holding the UAM policy JSON.
	 */
	private static final String _ATTR_UAM = "_UAM_Policy";

	/** Legacy key; see {@link #JSON_UAM_KEY_AUTHN_LEVEL} */
	private static final String OLD_JSON_UAM_KEY_AUTHN_LEVEL = "autheLvl";

	/** Legacy key; see {@link #JSON_UAM_KEY_LOCAL_ID_COUNTER} */
	private static final String OLD_JSON_UAM_KEY_LOCAL_ID_COUNTER = "local_id_counter";

	/** Legacy key; see {@link #JSON_UAM_KEY_AUDIT_FLAG} */
	private static final String OLD_JSON_UAM_KEY_AUDIT_FLAG = "auditFlag";

	/** Legacy key; see {@link #JSON_UAM_KEY_LOGIN_MODULE} */
	private static final String OLD_JSON_UAM_KEY_LOGIN_MODULE = "specificLoginModules";
	
	/** Legacy key; see {@link #JSON_UAM_KEY_METHODS} */
	private static final String OLD_JSON_UAM_KEY_METHODS = "M";
	
	/** Legacy key; see {@link #JSON_UAM_KEY_PERMISSIONS} */
	private static final String OLD_JSON_UAM_KEY_PERMISSIONS = "permissions";


	/** Legacy key; see {@link #JSON_UAM_KEY_ROLE_UUIDS} */
	private static final String OLD_JSON_UAM_KEY_ROLE_UUIDS = "roleUUIDs";

	/** Legacy key; see {@link #JSON_UAM_KEY_RESOURCES} */
	private static final String OLD_JSON_UAM_KEY_RESOURCES = "S";

	/** Legacy key; see {@link #JSON_UAM_KEY_PARAM_RESTRICTION} */
	private static final String OLD_JSON_UAM_KEY_PARAM_RESTRICTION = "paramRestrict";

	/** Legacy key; see {@link #JSON_UAM_KEY_RESPONSES} */
	private static final String OLD_JSON_UAM_KEY_RESPONSES = "responses";

	/** Legacy key; see {@link #JSON_UAM_KEY_RESTRICTIONS} */
	private static final String OLD_JSON_UAM_KEY_RESTRICTIONS = "restrictions";


	/**
	 * {"A":_integer} - authentication level
	 */
	private static final String JSON_UAM_KEY_AUTHN_LEVEL = "A";

	/**
	 * {"C":_integer} - local id counter for application
	 */
	private static final String JSON_UAM_KEY_LOCAL_ID_COUNTER = "C";

	/**
	 * {"F":_string} - audit flag
	 */
	private static final String JSON_UAM_KEY_AUDIT_FLAG = "F";

	/**
	 * {"L":[_string2]} - list of IDs for specific login modules
	 */
	private static final String JSON_UAM_KEY_LOGIN_MODULE = "L";

	/**
	 * {"methods":[_string2]} - list of IDs for standard methods
	 */
	private static final String JSON_UAM_KEY_METHODS = "methods";

	/**
	 * {"P":[{PermissionList}]} - list of permissions
	 */
	private static final String JSON_UAM_KEY_PERMISSIONS = "P";

	/**
	 * {"R":[_string2]} - list of UUIDs for application roles
	 */
	private static final String JSON_UAM_KEY_ROLE_UUIDS = "R";

	/**
	 * {"resources":[_string2]} - list of IDs for resources
	 */
	private static final String JSON_UAM_KEY_RESOURCES = "resources";

	/**
	 * {"T":_string} - parameter restriction
	 */
	private static final String JSON_UAM_KEY_PARAM_RESTRICTION = "T";

	/**
	 * {"W":[_string2]} - list of IDs for authorization response objects
	 */
	private static final String JSON_UAM_KEY_RESPONSES = "W";

	/**
	 * {"Z":[_string2]} - list of IDs for authorization restriction objects
	 */
	private static final String JSON_UAM_KEY_RESTRICTIONS = "Z";


	// User interest attributes definitions
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {};
	/**
	 * Built once from the empty array above; both getters hand out these shared static instances.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap( ATTRIBUTE_DEFINITIONS );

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

	//---- application type ----------------------
	public EnumConstant.ApplicationType getApplicationType()
	{
		// The handler class string doubles as an ApplicationType constant name. Null or "" gives
		// BizApp, and any other string must match a constant exactly or valueOf throws
		// IllegalArgumentException.
		String v = getHandlerClass();
		if( v == null || v.length() == 0 ) return EnumConstant.ApplicationType.BizApp;
		return EnumConstant.ApplicationType.valueOf( v );
	}

	//---- TransferObject cache -----------------------------------
	private ApplicationTO _to;
	/**
	 * Builds the cache only on the first call and returns the same object afterwards. All wrapper
	 * edits pile up there until updateTO, and later changes to the attribute are not re-read. It
	 * is synchronized so two first calls cannot build two caches.
	 */
	private synchronized ApplicationTO _getTO()
	{
		if( _to == null )
		{
			// Starts from the base fields; the policy lists below are filled only from the JSON
			// and the handler.
			_to = new ApplicationTO( super.toBaseObjectTO() );

			// With no policy attribute, nothing is loaded from JSON, but predefined handler
			// methods are still added further down.
			JSONObject json = getAttributeJSONValue( _ATTR_UAM );
			if( json != null )
			{
				// This store reads the methods, resources and local roles kept in the same JSON,
				// selected by object class at the end of this block.
				JSONUtil.TinyBaseObjectTOStore bos = new JSONUtil.TinyBaseObjectTOStore( json );

				// Get and set localIDCounter.
				if (json.has(JSON_UAM_KEY_LOCAL_ID_COUNTER))
				{
					// If neither "C" nor the legacy key is present, optInt yields 0, so the
					// counter starts at 0.
					_to.setLocalIdCounter(json.optInt(JSON_UAM_KEY_LOCAL_ID_COUNTER));
				}
				else
				{
					_to.setLocalIdCounter(json.optInt(OLD_JSON_UAM_KEY_LOCAL_ID_COUNTER));
				}

				//for backward compatibility
				JSONArray arr;
				// When neither key holds an array, arr is null and the loop's null check skips
				// permission loading entirely.
				if (json.has(JSON_UAM_KEY_PERMISSIONS))
				{
					arr = json.optJSONArray(JSON_UAM_KEY_PERMISSIONS);
				}
				else
				{
					arr = json.optJSONArray(OLD_JSON_UAM_KEY_PERMISSIONS);
				}
				for( int i = 0;arr!=null && i < arr.length(); i++ )
				{
					JSONObject o = arr.optJSONObject( i );
					ApplicationTO.PermissionTO p = new ApplicationTO.PermissionTO();
					// Get the UUID of roles.
					if (o.has(JSON_UAM_KEY_ROLE_UUIDS))
					{
						if (o.optJSONArray(JSON_UAM_KEY_ROLE_UUIDS) != null)
						{
							p.roleUUIDs.addAll(JSONUtil.toStringList(o.optJSONArray(JSON_UAM_KEY_ROLE_UUIDS)));						
						}
					}
					else if (o.optJSONArray(OLD_JSON_UAM_KEY_ROLE_UUIDS) != null)
					{
						p.roleUUIDs.addAll( JSONUtil.toStringList( o.optJSONArray( OLD_JSON_UAM_KEY_ROLE_UUIDS ) ) );
					}

					// Get the resources.
					if (o.has(JSON_UAM_KEY_RESOURCES))
					{
						if (o.optJSONArray(JSON_UAM_KEY_RESOURCES) != null)
						{
							p.resources.addAll(JSONUtil.toStringList(o.optJSONArray(JSON_UAM_KEY_RESOURCES)));
						}
					}
					else if (o.optJSONArray(OLD_JSON_UAM_KEY_RESOURCES)!=null)
					{
						p.resources.addAll( JSONUtil.toStringList( o.optJSONArray( OLD_JSON_UAM_KEY_RESOURCES ) ) );
					}

					// Get the methods.
					if (o.has(JSON_UAM_KEY_METHODS))
					{
						p.methods.addAll( JSONUtil.toStringList( o.optJSONArray( JSON_UAM_KEY_METHODS ) ) );
					}
					else
					{
						p.methods.addAll( JSONUtil.toStringList( o.optJSONArray( OLD_JSON_UAM_KEY_METHODS ) ) );
					}

					// Get the authentication level.
					if (o.has(JSON_UAM_KEY_AUTHN_LEVEL))
					{
						// Defaults to level 1 when the key is missing or its value is not a
						// number.
						p.authenticationLevel = o.optInt( JSON_UAM_KEY_AUTHN_LEVEL, 1 );
					}
					else
					{
						p.authenticationLevel = o.optInt( OLD_JSON_UAM_KEY_AUTHN_LEVEL, 1 );
					}
					
					// Load all responses for this permission.
					JSONArray list = null;
					if (o.has(JSON_UAM_KEY_RESPONSES))
					{
						list = o.optJSONArray( JSON_UAM_KEY_RESPONSES );
					}
					else
					{
						list = o.optJSONArray( OLD_JSON_UAM_KEY_RESPONSES );
					}
					if (list != null)
					{
						p.responses.addAll( JSONUtil.toStringList( list ) );
					}

					// Load all restrictions for this permission.
					if (o.has(JSON_UAM_KEY_RESTRICTIONS))
					{
						list = o.optJSONArray( JSON_UAM_KEY_RESTRICTIONS );
					}
					else
					{
						list = o.optJSONArray( OLD_JSON_UAM_KEY_RESTRICTIONS );
					}
					if (list != null)
					{
						p.restrictions.addAll( JSONUtil.toStringList( list ) );
					}

					// Load all specific login modules for this permission.
					if (o.has(JSON_UAM_KEY_LOGIN_MODULE))
					{
						list = o.optJSONArray( JSON_UAM_KEY_LOGIN_MODULE );
					}
					else
					{
						list = o.optJSONArray( OLD_JSON_UAM_KEY_LOGIN_MODULE );
					}
					if (list != null)
					{
						p.specificLoginModules.addAll( JSONUtil.toStringList( list ) );
					}

					// Get the parameter restriction.
					if (o.has(JSON_UAM_KEY_PARAM_RESTRICTION))
					{
						// org.json's optString gives "" for a missing key, so paramRestriction
						// becomes an empty string rather than null.
						p.paramRestriction = o.optString( JSON_UAM_KEY_PARAM_RESTRICTION );
					}
					else
					{
						p.paramRestriction = o.optString( OLD_JSON_UAM_KEY_PARAM_RESTRICTION );
					}

					// Get the audit flag.
					if (o.has(JSON_UAM_KEY_AUDIT_FLAG))
					{
						// An empty flag leaves auditFlag at its default. Any other text must equal
						// an AuditFlag constant name or valueOf throws.
						if( o.optString( JSON_UAM_KEY_AUDIT_FLAG ) != null && o.optString( JSON_UAM_KEY_AUDIT_FLAG ).length() > 0 )
							p.auditFlag = EnumConstant.AuditFlag.valueOf( o.optString( JSON_UAM_KEY_AUDIT_FLAG ) );
					}
					else
					{
						if( o.optString( OLD_JSON_UAM_KEY_AUDIT_FLAG ) != null && o.optString( OLD_JSON_UAM_KEY_AUDIT_FLAG ).length() > 0 )
							p.auditFlag = EnumConstant.AuditFlag.valueOf( o.optString( OLD_JSON_UAM_KEY_AUDIT_FLAG ) );
					}

					// Permissions keep the order they had in the JSON array.
					_to.getPermissions().add( p );
				}

				_to.getResources().addAll( bos.list( EnumConstant.ObjectClass.Resource ) );
				// Only resources are sorted, in ascending integer id; methods and local roles keep
				// the store's order.
				Collections.sort( _to.getResources(), CMP_IDINT );

				_to.getMethods().addAll( bos.list( EnumConstant.ObjectClass.Method ) );
				_to.getLocalRoles().addAll( bos.list( EnumConstant.ObjectClass.ApplicationRole ) );
			}

			// The handler is looked up only when a handler class is set; with none, no predefined
			// methods are added.
			IModuleHandler h = getHandlerClass() == null ?
					null :
					J2seServerContext.getInstance().getModuleHandler( this, true );
			if( h instanceof IApplication.IAppHandler.IHasPredefinedMethods )
			{
				// Only handlers implementing IHasPredefinedMethods take part in this step.
				String[] methods = ( (IApplication.IAppHandler.IHasPredefinedMethods) h ).getPredefinedMethods();
				HashSet<String> methodIds = new HashSet<String>();

				for( String m : methods )
				{
					methodIds.add( m );
					BaseObjectTO mo = _to.getMethodById( m );
					// A predefined id with no method yet is added as a locked method whose UUID,
					// id and name all equal that id. A method that already exists keeps its
					// current lock flag and is not re-locked.
					if( mo == null )
					{
						mo = new BaseObjectTO();
						mo.setUUID( m );
						mo.setId( m );
						mo.setName( m );
						mo.setObjectClass( EnumConstant.ObjectClass.Method );
						mo.setLockFlag( true );
						_to.getMethods().add( mo );
					}
				}

				// Unlock methods that are no longer predefined.
				for( BaseObjectTO m : _to.getMethods() )
				{
					// Unlocks any locked method whose id is no longer predefined. For example,
					// with stored locked methods "A" and "B" and a handler that now returns only
					// "A", method "B" is unlocked.
					if( Boolean.TRUE.equals( m.getLockFlag() ) && !methodIds.contains( m.getId() ) )
					{
						m.setLockFlag( false );
					}
				}
			}
		}
		return _to;
	}

	/**
	 * {@link java.util.Comparator} to compare two BaseObjectTO 's id as integer.
	 */
	public static final Comparator<BaseObjectTO> CMP_IDINT = new Comparator<BaseObjectTO>()
	{
		public int compare( BaseObjectTO first, BaseObjectTO second )
		{
			// Orders by numeric id rather than text. Ids 2 and 10 give 2 - 10 = -8, so 2 sorts
			// first, whereas string order would put "10" before "2".
			return first.getIdInteger() - second.getIdInteger();
		}
	};

	/**
	 * Write back the transfer objects to the bsaeObject.
	 */
	public void updateTO()
	{
		// Edits the existing attribute JSON in place so that keys this method does not touch are
		// kept.
		JSONObject json = getAttributeJSONValue(_ATTR_UAM);
		if(json == null)
		{
			json = new JSONObject();
		}

		// Set local id counter
		json.remove(OLD_JSON_UAM_KEY_LOCAL_ID_COUNTER);
		// Calling _getTO here builds the cache from the attribute if it was never loaded, so
		// updateTO without prior edits rewrites the same data under the current keys.
		JSONUtil.put(json, JSON_UAM_KEY_LOCAL_ID_COUNTER, _getTO().getLocalIdCounter());

		JSONUtil.TinyBaseObjectTOStore bos = new JSONUtil.TinyBaseObjectTOStore( json );
		// Each object class is cleared and then refilled from the cache, so entries removed from
		// the cached lists disappear from the JSON.
		bos.remove( EnumConstant.ObjectClass.Method );
		for( BaseObjectTO b : _getTO().getMethods() )
		{
			bos.put( b );
		}

		bos.remove( EnumConstant.ObjectClass.Resource );
		for( BaseObjectTO b : _getTO().getResources() )
		{
			bos.put( b );
		}

		bos.remove( EnumConstant.ObjectClass.ApplicationRole );
		for( BaseObjectTO b : _getTO().getLocalRoles() )
		{
			bos.put( b );
		}

		// The permission array is rebuilt from nothing on every call rather than patched.
		JSONArray arr = new JSONArray();
		
		for( ApplicationTO.PermissionTO p : _getTO().getPermissions() )
		{
			JSONObject o = new JSONObject();

			// Set role UUIDs - remove non-existed local role.
			//for backward compatibility
			o.remove(OLD_JSON_UAM_KEY_ROLE_UUIDS);
			for (Iterator<String> it = p.roleUUIDs.iterator(); it.hasNext();)
			{
				String uuid = it.next();
				// Drops role UUIDs that consist only of digits and match no local role, while
				// other unknown UUIDs are kept. For example, "17" is removed when no local role
				// has that UUID, but "r-abc" stays. The removal edits the cached permission's own
				// set.
				if (getLocalRoleByUUID(uuid) == null)
				{
					if( uuid.matches( "^\\d+$" ) )/*remove local id*/
					{
						it.remove();
					}
				}
			}
			JSONUtil.put(o, JSON_UAM_KEY_ROLE_UUIDS, JSONUtil.toJSONArray(p.roleUUIDs));

			// Set resources
			//for backward compatibility
			o.remove(OLD_JSON_UAM_KEY_RESOURCES);
			JSONUtil.put(o, JSON_UAM_KEY_RESOURCES, JSONUtil.toJSONArray(p.resources));

			// Set methods
			//for backward compatibility
			o.remove(OLD_JSON_UAM_KEY_METHODS);
			JSONUtil.put(o, JSON_UAM_KEY_METHODS, JSONUtil.toJSONArray(p.methods));

			// Set authentication level
			//for backward compatibility
			o.remove(OLD_JSON_UAM_KEY_AUTHN_LEVEL);
			JSONUtil.put(o, JSON_UAM_KEY_AUTHN_LEVEL, p.authenticationLevel);

			// Set responses
			//for backward compatibility
			o.remove(OLD_JSON_UAM_KEY_RESPONSES);
			JSONUtil.put(o, JSON_UAM_KEY_RESPONSES, JSONUtil.toJSONArray(p.responses));

			// Set restrictions
			//for backward compatibility
			o.remove(OLD_JSON_UAM_KEY_RESTRICTIONS);
			JSONUtil.put(o, JSON_UAM_KEY_RESTRICTIONS, JSONUtil.toJSONArray(p.restrictions));

			// Set parameter restriction
			//for backward compatibility
			o.remove(OLD_JSON_UAM_KEY_PARAM_RESTRICTION);
			JSONUtil.put(o, JSON_UAM_KEY_PARAM_RESTRICTION, p.paramRestriction);

			// Set specific login modules
			//for backward compatibility
			o.remove(OLD_JSON_UAM_KEY_LOGIN_MODULE);
			JSONUtil.put(o, JSON_UAM_KEY_LOGIN_MODULE, JSONUtil.toJSONArray(p.specificLoginModules));

			// Set audit flag
			//for backward compatibility
			o.remove(OLD_JSON_UAM_KEY_AUDIT_FLAG);
			JSONUtil.put(o, JSON_UAM_KEY_AUDIT_FLAG, p.auditFlag);

			// Only the first resource and first method are checked; a permission whose first
			// entries no longer exist is left out, as is one with no resources or no methods.
			if( !p.resources.isEmpty() && !p.methods.isEmpty() && getResourceByUUID( p.resources.iterator().next() ) != null && getMethodByUUID( p.methods.iterator().next() ) != null )
				arr.put( o );
		}

		// Only "P" remains at the top level afterwards; the legacy permissions key is removed.
		json.remove(OLD_JSON_UAM_KEY_PERMISSIONS);
		JSONUtil.put(json, JSON_UAM_KEY_PERMISSIONS, arr);

		// Until this write, every change exists only in the cached transfer object.
		setAttribute( _ATTR_UAM, json, AttributeTO.DataType.JSON );
	}


	//---- convenient wrapper method -------------------------------------------
	public List<BaseObjectTO> getMethods()
	{
		// Each wrapper below returns or edits the cache's live data, so changes show up in the
		// next updateTO.
		return _getTO().getMethods();
	}

	public List<BaseObjectTO> getResources()
	{
		return _getTO().getResources();
	}

	public List<ApplicationTO.PermissionTO> getPermissions()
	{
		return _getTO().getPermissions();
	}

	public List<BaseObjectTO> getLocalRoles()
	{
		return _getTO().getLocalRoles();
	}

	public BaseObjectTO getMethodById( String id )
	{
		return _getTO().getMethodById( id );
	}

	public BaseObjectTO getMethodByUUID( String uuid )
	{
		return _getTO().getMethodByUUID( uuid );
	}

	public BaseObjectTO getResourceById( String id )
	{
		return _getTO().getResourceById( id );
	}

	public BaseObjectTO getResourceByUUID( String uuid )
	{
		return _getTO().getResourceByUUID( uuid );
	}

	public BaseObjectTO getLocalRoleById( String id )
	{
		return _getTO().getLocalRoleById( id );
	}

	public BaseObjectTO getLocalRoleByUUID( String uuid )
	{
		return _getTO().getLocalRoleByUUID( uuid );
	}

	/**
	 * The add methods change only the cache; call updateTO to store the result in the attribute.
	 */
	public BaseObjectTO addMethod( String id )
	{
		return _getTO().addMethod( id );
	}

	public BaseObjectTO addResource( String id )
	{
		return _getTO().addResource( id );
	}

	public BaseObjectTO addLocalRole( String id )
	{
		return _getTO().addLocalRole( id );
	}

	public ApplicationTO.PermissionTO getPermissionById( String resourceId, String methodId )
	{
		return _getTO().getPermissionById( resourceId, methodId );
	}

	public ApplicationTO.PermissionTO addPermission( BaseObjectTO resource, BaseObjectTO method )
	{
		return _getTO().addPermission( resource, method );
	}

	//---- public method for ITransferObjectConverter -----------------------------------
	@Override
	public void merge( ITransferObject to, Map<String, String> params, Map<String, Object> cachedObjects )
	{
		// Base fields are merged first, and the policy parts follow below.
		super.merge( to, params, cachedObjects );

		ApplicationTO ato = (ApplicationTO) to;
		
		// Ensures _to is non-null before the setters dereference it.
		_getTO();
		_to.setLocalIdCounter(ato.getLocalIdCounter());
		_to.setMethods(ato.getMethods());
		_to.setResources(ato.getResources());
		_to.setPermissions(ato.getPermissions());
		_to.setLocalRoles(ato.getLocalRoles());
		
		// Writes at once so the attribute reflects the merged policy.
		updateTO();
	}

	@Override
	public void merge( ITransferObject to )
	{
		// Merges with no parameters and no object cache.
		merge( to, null, null );
	}

	public ApplicationTO toApplicationTO()
	{
		// The cast holds because the override below always builds an ApplicationTO.
		return (ApplicationTO) toBaseObjectTO();
	}

	@Override
	public BaseObjectTO toBaseObjectTO()
	{
		BaseObjectTO bto = super.toBaseObjectTO();
		ApplicationTO to = new ApplicationTO( bto );

		// For an incomplete object, only base fields are returned and _getTO is not called, so no
		// cache is built.
		if( isComplete() )
		{
			_getTO();
			to.setLocalIdCounter(_to.getLocalIdCounter());
			to.setMethods(_to.getMethods());
			to.setResources(_to.getResources());
			to.setPermissions(_to.getPermissions());
			to.setLocalRoles(_to.getLocalRoles());
		}

		return to;
	}

	@Override
	public ITransferObject toTO()
	{
		// Same result as toBaseObjectTO.
		return toBaseObjectTO();
	}
}
