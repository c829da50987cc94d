/*
 * Supplies the attribute definitions for one kind of LDAP user store. It builds three object-class
 * definitions from the LdapUserStore ones and gives them their own defaults: person,
 * groupOfUniqueNames and organizationalUnit. It lists them with the inherited definitions in one
 * array, and builds a lookup map from that array. Both are static and built once at class
 * initialization, in textual order, so the array must stay declared before the map that reads it.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;

import java.util.Map;

/**
 * Unlike TAMLdapUserStore, this store lists the group-id, member-URL, groupOfURLs object class and
 * groupOfURLs cache interval definitions.
 */
public class SunDSUserStore extends LdapUserStore {

	// Object classes
	static public final AttributeDefinition DEF_ObjectClassForUser =
		new AttributeDefinition(LdapUserStore.DEF_ObjectClassForUser)
  	.setDefaultValue("person");

	/**
	 * This static field hides the inherited field of the same name, so the bare names inside
	 * ATTRIBUTE_DEFINITIONS resolve to this class's definitions, not the parent's.
	 */
	static public final AttributeDefinition DEF_ObjectClassForGroup =
		new AttributeDefinition(LdapUserStore.DEF_ObjectClassForGroup)
  	.setDefaultValue("groupOfUniqueNames");

	/**
	 * This keeps the same default value as TAMLdapUserStore, but it is still built from the parent
	 * definition so that it is listed as this class's own entry.
	 */
	static public final AttributeDefinition DEF_ObjectClassForOU =
		new AttributeDefinition(LdapUserStore.DEF_ObjectClassForOU)
  	.setDefaultValue("organizationalUnit");

	/** This attribute defines all attribute definitions already registered in system */
	static final public IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
		DEF_AttributeForDN, DEF_AttributeForId,
		DEF_AttributeForGrp_Id, DEF_AttributeForName,
		DEF_AttributeForOU_Id, DEF_AttributeForUUID,
		DEF_AttributeForEmail, DEF_AttributeForMobile,
		DEF_AttributeForMember, DEF_AttributeForMemberURL,
		DEF_AttributeForMemberOf, DEF_AttributesMapping,
		DEF_BinaryAttributes, DEF_ReturningAttributes,
		DEF_SearchContext, DEF_SearchFilterForGroup,
		DEF_SearchFilterForUser, DEF_SearchFilterForOU,
		DEF_UseConnectionPool, DEF_ConnectTimeout, DEF_ReadTimeout,
		DEF_UseSSL, _DEF_Urls, _DEF_LoginId, _DEF_Password,
		_DEF_AuthMechanism, DEF_UseRDNToSearchMember,
		DEF_UseLdapPaging, DEF_Referral,
		DEF_ObjectClassForUser, DEF_ObjectClassForGroup,
		DEF_ObjectClassForGroupOfURLs, DEF_ObjectClassForOU,
		DEF_Cache_MaxSize, DEF_Cache_TimeToIdle,
		DEF_Cache_TimeToLive, DEF_Cache_EvictionPolicy,
		DEF_Cache_GroupOfURLs_Interval
	};

	/** This attribute defines all attribute definitions already registered in system.
	 * It is designed for efficient querying */
	static final public Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP =
			AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	/* ======== public methods ======== */
	@Override public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		// Every call and every instance get the same static map, built from ATTRIBUTE_DEFINITIONS.
		return ATTRIBUTE_DEFINITIONS_MAP;
	}
	@Override public IAttributeDefinition[] getAttributeDefinitions() {
		// This returns the static array itself, not a copy, so writing into it changes the list
		// seen by every instance.
		return ATTRIBUTE_DEFINITIONS;
	}
}
