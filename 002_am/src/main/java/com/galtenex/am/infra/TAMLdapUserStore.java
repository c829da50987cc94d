/*
 * Supplies the attribute definitions for one kind of LDAP user store. It builds the user, group
 * and OU object-class definitions from the LdapUserStore ones, with the defaults inetOrgPerson,
 * groupOfNames and organizationalUnit. It publishes them with the inherited definitions as a
 * static array and as a map built from that array at class initialization. The array must
 * therefore stay declared above the map.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;

import java.util.Map;

/**
 * This store omits the group-id, member-URL, groupOfURLs object class and groupOfURLs cache
 * interval definitions that SunDSUserStore lists.
 */
public class TAMLdapUserStore extends LdapUserStore {

	// Object classes
	static public final AttributeDefinition DEF_ObjectClassForUser =
		new AttributeDefinition(LdapUserStore.DEF_ObjectClassForUser)
  	.setDefaultValue("inetOrgPerson");

	/**
	 * This static field hides the parent field of the same name, so ATTRIBUTE_DEFINITIONS picks up
	 * this groupOfNames default.
	 */
	static public final AttributeDefinition DEF_ObjectClassForGroup =
		new AttributeDefinition(LdapUserStore.DEF_ObjectClassForGroup)
  	.setDefaultValue("groupOfNames");

	/**
	 * This is redefined even though its default matches SunDSUserStore, so that the list holds
	 * this class's own instance.
	 */
	static public final AttributeDefinition DEF_ObjectClassForOU =
		new AttributeDefinition(LdapUserStore.DEF_ObjectClassForOU)
  	.setDefaultValue("organizationalUnit");

	/** This attribute defines all attribute definitions already registered in system */
	static final public IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
		DEF_AttributeForDN, DEF_AttributeForId, DEF_AttributeForName,
		DEF_AttributeForOU_Id, DEF_AttributeForUUID,
		DEF_AttributeForEmail, DEF_AttributeForMobile,
		DEF_AttributeForMember, DEF_AttributeForMemberOf,
		DEF_AttributesMapping,
		DEF_BinaryAttributes, DEF_ReturningAttributes,
		DEF_SearchContext, DEF_SearchFilterForGroup,
		DEF_SearchFilterForUser, DEF_SearchFilterForOU,
		DEF_UseConnectionPool, DEF_ConnectTimeout, DEF_ReadTimeout,
		DEF_UseSSL, _DEF_Urls, _DEF_LoginId, _DEF_Password,
		_DEF_AuthMechanism, DEF_UseRDNToSearchMember,
		DEF_UseLdapPaging, DEF_Referral,
		DEF_ObjectClassForUser, DEF_ObjectClassForGroup,
		DEF_ObjectClassForOU, DEF_Cache_MaxSize,
		DEF_Cache_TimeToIdle, DEF_Cache_TimeToLive, DEF_Cache_EvictionPolicy
	};

	/** This attribute defines all attribute definitions already registered in system.
	 * It is designed for efficient querying */
	static final public Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP =
			AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	/* ======== public methods ======== */
	@Override public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		// The shared static map is returned, and it is identical across calls.
		return ATTRIBUTE_DEFINITIONS_MAP;
	}
	@Override public IAttributeDefinition[] getAttributeDefinitions() {
		// The static array is exposed directly, so changes made by callers affect all instances.
		return ATTRIBUTE_DEFINITIONS;
	}
}
