/*
 * Authentication realm whose settings are attribute values held by BaseObject and addressed
 * through attribute definitions. Modules are reached in two ways: getLoginModules and
 * getLookupModule resolve attribute values directly, while the cached variants read the stored
 * UUID and fetch the object from RealmRepository's cache. The response config and contextual
 * policy are fetched the same way from their own repositories. radiusRealm is a plain field kept
 * outside the attribute store, and edit() asks the server update service for an editable copy.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.auth.contextual.IContextualAuthnPolicy;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.core.impl.ResponseConfig;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AuthnRealm extends BaseObject 
	implements IEditableAuthnRealm
	{
	private static final long serialVersionUID = 1L;
	private String radiusRealm;

	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.AuthnRealm;
	}

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}
	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	@Override
	public ILookupModule getLookupModule() {
		return (ILookupModule)getAttributeBaseObjectValue(_DEF_LookupModule.getName());
	}

	/**
	 * Five login-module slots in fixed order; positions in getLoginModules(false) follow this
	 * order.
	 */
	static IAttributeDefinition[] loginModuleDefs = {
		_DEF_LoginModule_01,
		_DEF_LoginModule_02,
		_DEF_LoginModule_03,
		_DEF_LoginModule_04,
		_DEF_LoginModule_05
	};

	@Override
	public List<ILoginModule> getLoginModules() {
	return getLoginModules(true);
	}

	@Override
	public List<ILoginModule> getCachedLoginModules() {
		// Slots with no UUID, or whose UUID is not in the cache, are skipped, so list positions
		// need not match slot numbers.
		List<ILoginModule> list = new ArrayList<ILoginModule>();
		for (int i = 0; i < loginModuleDefs.length; i++) {
			String uuid = getAttributeBaseObjectValueUUID(loginModuleDefs[i].getName());
			if (uuid != null) {
				ILoginModule mod = (ILoginModule)
						RealmRepository.getInstance().getCachedAuthnObjectByUUID(EnumConstant.ObjectClass.LoginModule,uuid);
				if (mod != null)
					list.add(mod);
			}
		}
		return list;
	}

	@Override
	public ILookupModule getCachedLookupModule() {
		// The UUID goes to the repository without a null check, even when no lookup module is set.
		String uuid = getAttributeBaseObjectValueUUID(_DEF_LookupModule.getName());
			
			return (ILookupModule)
					RealmRepository.getInstance().getCachedAuthnObjectByUUID(EnumConstant.ObjectClass.LookupModule,uuid);
			
			
	}

	public List<ILoginModule> getLoginModules(boolean skipNulls) {
		List<ILoginModule> list = new ArrayList<ILoginModule>();
		for (int i = 0; i < loginModuleDefs.length; i++) {
			ILoginModule mod = (ILoginModule)getAttributeBaseObjectValue(loginModuleDefs[i].getName());
			// With skipNulls false, empty slots stay as null entries, so the list always has five
			// items and index i matches slot i.
			if (!skipNulls || mod != null) {
				list.add(mod);
			}
		}
		return list;
	}


	@Override
	public boolean isPublic() {
		return getAttributeBooleanValueWithDefault(_DEF_Public.getName());
	}

	@Override
	public String getRadiusRealm() {
		return this.radiusRealm;
	}

	@Override
	public void setRadiusRealm(String radiusRealm) {
		this.radiusRealm = radiusRealm;
	}

	@Override
	public IEditableAuthnRealm edit() {
		BaseServerContext cx = J2seServerContext.getInstance();
		// Uses the server's current session; the editable object comes from the update service,
		// not from this instance.
		return (IEditableAuthnRealm)cx.getUpdateService().edit(cx.getServerSession(), this,null);

	}
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("AuhnRealm: " + getUUID() + "/").append(getId() + " {\n");
		// Module details are printed only for a complete realm; otherwise only UUID and id appear.
		if (isComplete()) {
			buf.append("\t"+getCachedLookupModule().toString());
			for (ILoginModule lms : getCachedLoginModules()) {
				buf.append("\n\t").append(lms.toString());
			}
		}
		buf.append("\n}");
		return buf.toString();
	}

	@Override
	public boolean allowLoginOnFailureSavingHistory() {
		return getAttributeBooleanValueWithDefault(_DEF_allowLoginOnFailureSavingHistory.getName());
	}

	@Override
	public boolean isLoginHistorySavingEnabled() {
		return getAttributeBooleanValueWithDefault(_DEF_enableLoginHistorySaving.getName());
	}

	@Override
	public boolean isAdvancedLoginRestrictionCheckEnabled() {
		return getAttributeBooleanValueWithDefault(DEF_IsAdvancedLoginRestrictionCheckEnabled.getName());
	}

	@Override
	public ResponseConfig getResponsConfig() {
		ResponseConfig result = null;
		// Looked up by the literal attribute name; the result stays null when no config is
		// referenced.
		String responseConfigUUID = getAttributeBaseObjectValueUUID("AuthnRealmResponseConfig");
		if(responseConfigUUID!= null)
		  result = (ResponseConfig) J2seServerContext.getInstance().getCachedObjectRepository().getObjectByUUID(responseConfigUUID);
		return result;
	}

	@Override
	public IContextualAuthnPolicy getCachedContextualAuthnPolicy() {
		// Null when the realm references no policy; otherwise taken from PolicyRepository's cache.
		String uuid = getAttributeBaseObjectValueUUID("ContextualAuthnPolicy");
		IContextualAuthnPolicy result = null;
		if (uuid !=null) {
			result= (IContextualAuthnPolicy)PolicyRepository.getInstance()
					.getCachedPolicyByUUID(uuid);
		}
		return result;
	}
}
