package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.QueryException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Looks up users in an external LDAP user store.
 * A "domain\\user" id can be translated to the user store whose discriminator2 matches the domain.
 */
public class LdapLookup extends ExternalStoreLookup implements IModuleFeature.IHasAttributeDefinitions {

	@Override
	public String lookup(String userId, ICredential cred, Map<String,String> params) throws AuthenticationException {
		
		// ldap will have domain and user will send in user domain\\xxx
		// but xxx will be stored in an external store
		// get store by domain
		
		String lookupStoreId = storeId;
		// Only the first backslash splits the id. "CORP\\jdoe" gives domain "CORP" and user
		// "jdoe". Without a backslash, or with translation off, the id is passed on unchanged.
		int index = userId.indexOf('\\');
		
		if ( index > -1 && lookupModule.getAttributeBooleanValueWithDefault( DEF_TranslateDomainToStore.getName() ) ) {
			// get the store
			String domain = userId.substring(0, index).toUpperCase();
			userId = userId.substring( index + 1 );	
			// A domain equal to this module's own discriminator2 keeps the module's store, with no
			// query.
			if ( !domain.equalsIgnoreCase( lookupModule.getDiscriminator2() ) ) {
				ArrayList<String> queryParams = new ArrayList<String>();
				queryParams.add(domain);
				List<IUserStore> stores = serverContext
						.getQueryService().findByQuery(serverContext.getServerSession(), "from UserStore where discriminator2=?", queryParams, null);
				// Exactly one store must carry the domain. Zero or several matches stop the
				// lookup.
				if (stores.size()==0) {
					throw new QueryException.ObjectNotFound("No user store matching domain="+domain);
				}
				if (stores.size()>1) {
					throw new QueryException.TooManyObjectsFound("More than one user store matching domain="+domain);
				}
				IUserStore store = stores.get(0);
				lookupStoreId = store.getId();
			}
		}
		// The prefix has been stripped here whenever a domain was translated, even if it resolved
		// to the module's own store.
		return lookup(lookupStoreId, userId, cred, params);
	}

	
	// =========== IModuleFeature ===========
	public static final AttributeDefinition DEF_TranslateDomainToStore = new AttributeDefinition("TranslateDomainToStore", AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
			.setDefaultValue(Boolean.TRUE.toString());
	
	private static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = { DEF_TranslateDomainToStore };
	public final static Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	/* (non-Javadoc)
	 * @see com.galtenex.am.core.IModuleFeature.IHasAttributeDefinitions#getAttributeDefinitionMap()
	 */
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	/* (non-Javadoc)
	 * @see com.galtenex.am.core.IModuleFeature.IHasAttributeDefinitions#getAttributeDefinitions()
	 */
	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

}
