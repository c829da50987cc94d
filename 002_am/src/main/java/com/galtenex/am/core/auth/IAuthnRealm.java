/*
 * Defines the configuration contract of an authentication realm, together with typed accessors
 * over its settings. Its attribute definitions cover a lookup-module reference, five login-module
 * reference slots, boolean switches with defaults, a response configuration and a contextual
 * authentication policy. These definitions are gathered into an array and a map. The array and the
 * map are built once, when the interface is initialized, and are shared by every implementation.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.auth.contextual.IContextualAuthnPolicy;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.ResponseConfig;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.List;
import java.util.Map;

public interface IAuthnRealm extends IBaseObject {
    /**
     * IAuthenticationService uses this id as its DEFAULT_REALM_ID.
     */
    public static final String ID_SYSTEM_REALM = "SystemRealm";

	/**
	 * LookupModule reference that supports this authentication realm
	 */
	final AttributeDefinition _DEF_LookupModule = new AttributeDefinition("_LookupModule",
			AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, true
			).setObjectClassChoiceList(EnumConstant.ObjectClass.LookupModule);

	/**
	 * LoginModule references to validate user credentials
	 */
	final AttributeDefinition _DEF_LoginModule_01 = new AttributeDefinition("_LoginModule_01",
			AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false
			).setObjectClassChoiceList(EnumConstant.ObjectClass.LoginModule);
	
	/**
	 * Same shape as _DEF_LoginModule_01; each numbered name gives one module reference its own
	 * attribute key.
	 */
	final AttributeDefinition _DEF_LoginModule_02 = new AttributeDefinition("_LoginModule_02",
			AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false
			).setObjectClassChoiceList(EnumConstant.ObjectClass.LoginModule);
	
	final AttributeDefinition _DEF_LoginModule_03 = new AttributeDefinition("_LoginModule_03",
			AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false
			).setObjectClassChoiceList(EnumConstant.ObjectClass.LoginModule);
	
	final AttributeDefinition _DEF_LoginModule_04 = new AttributeDefinition("_LoginModule_04",
			AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false
			).setObjectClassChoiceList(EnumConstant.ObjectClass.LoginModule);
	
	final AttributeDefinition _DEF_LoginModule_05 = new AttributeDefinition("_LoginModule_05",
			AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false
			).setObjectClassChoiceList(EnumConstant.ObjectClass.LoginModule);
	
	/**
	 * Whether this realm is public.
	 */
	final AttributeDefinition _DEF_Public = new AttributeDefinition("_Public",
			AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false
			).setDefaultValue(Boolean.FALSE);

	
	/**
	 * Defaults to TRUE, so login history is saved unless a realm sets this to false.
	 */
	final AttributeDefinition _DEF_enableLoginHistorySaving = new AttributeDefinition("enableLoginHistorySaving",
			AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.TRUE);
	
	/**
	 * Also defaults to TRUE when a realm leaves it unset.
	 */
	final AttributeDefinition _DEF_allowLoginOnFailureSavingHistory = new AttributeDefinition("allowLoginOnFailureSavingHistory",
			AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.TRUE);
	
	/**
	 * Defaults to FALSE, so the advanced check stays off unless a realm enables it.
	 */
	final AttributeDefinition DEF_IsAdvancedLoginRestrictionCheckEnabled =new AttributeDefinition("IsAdvancedLoginRestrictionCheckEnabled",
			AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.FALSE);
	
	final AttributeDefinition _DEF_ResponseConfig = new AttributeDefinition("AuthnRealmResponseConfig",
			AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false
			).setObjectClassChoiceList(EnumConstant.ObjectClass.ResponseConfig);
	
	final AttributeDefinition _DEF_ContextualAuthnPolicy = new AttributeDefinition(
			"ContextualAuthnPolicy", AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO,
			false).setObjectClassChoiceList(EnumConstant.ObjectClass.ContextualAuthnPolicy); 
	
	/**
	 * The definition map below is built only from this array, so a definition left out here is
	 * also absent from the map.
	 */
	public IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
		_DEF_LookupModule,
		_DEF_LoginModule_01,
		_DEF_LoginModule_02,
		_DEF_LoginModule_03,
		_DEF_LoginModule_04,
		_DEF_LoginModule_05,
		_DEF_Public,
		_DEF_enableLoginHistorySaving,
		DEF_IsAdvancedLoginRestrictionCheckEnabled,
		_DEF_ResponseConfig,
		_DEF_ContextualAuthnPolicy,
	};
	
	/**
	 * Must be declared after the array. Interface constants are initialized in textual order, and
	 * a forward reference to the array would not compile.
	 */
	public Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	public boolean isPublic();
	
	public ILookupModule getLookupModule();

	public List<ILoginModule> getLoginModules();

	public String getRadiusRealm();
	
	public ILookupModule getCachedLookupModule();
	
	public List<ILoginModule> getCachedLoginModules();
	
	public boolean isLoginHistorySavingEnabled();

	public boolean allowLoginOnFailureSavingHistory();
	
	public IEditableAuthnRealm edit();
	
	public boolean isAdvancedLoginRestrictionCheckEnabled();
	
	public ResponseConfig getResponsConfig();
	
	public IContextualAuthnPolicy getCachedContextualAuthnPolicy();
}
