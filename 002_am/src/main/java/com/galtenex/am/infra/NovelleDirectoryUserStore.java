/*
 * Configures an LdapUserStore subclass that changes only its attribute definitions. Its own
 * defaults are GUID for the unique id, DN for the distinguished name, cn for the id, sn for the
 * name and member for membership, with person and groupOfNames as object classes. The definitions
 * array combines these with definitions inherited from LdapUserStore. A lookup map built from that
 * array, together with the array itself, is what the two overridden getters return.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.Map;

public class NovelleDirectoryUserStore extends LdapUserStore {
	
	public static final AttributeDefinition DEF_AttributeForUUID = new AttributeDefinition("AttributeForUUID", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("GUID");
	
	public static final AttributeDefinition DEF_AttributeForDN = new AttributeDefinition("AttributeForDN", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("DN");
	public static final AttributeDefinition DEF_AttributeForId = new AttributeDefinition("AttributeForId", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("cn");
	public static final AttributeDefinition DEF_AttributeForName = new AttributeDefinition("AttributeForName", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("sn");
	
	/**
	 * Copies the parent's definition and replaces only its default. Because this static field
	 * hides the parent's, the unqualified name in the array below picks this copy.
	 */
	public static final AttributeDefinition DEF_ObjectClassForUser = new AttributeDefinition(LdapUserStore.DEF_ObjectClassForUser).setDefaultValue("person"); 
	public static final AttributeDefinition DEF_ObjectClassForGroup = new AttributeDefinition(LdapUserStore.DEF_ObjectClassForGroup).setDefaultValue("groupOfNames");
	
	public static final AttributeDefinition DEF_AttributeForMember = new AttributeDefinition("AttributeForMember", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue("member");
	
	/**
	 * The order here is the order the getter returns. Names not declared in this class resolve to
	 * LdapUserStore's static definitions.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] { 
		DEF_AttributeForDN,
		DEF_AttributeForId,
		DEF_AttributeForGrp_Id,
		DEF_AttributeForName,
		DEF_AttributeForOU_Id,
		DEF_AttributeForUUID,
		DEF_AttributeForEmail,
		DEF_AttributeForMobile,
		DEF_AttributeForMember,
		DEF_AttributeForMemberURL,
		DEF_AttributeForMemberOf,
		DEF_AttributesMapping,
		DEF_BinaryAttributes,
		DEF_ReturningAttributes,
		DEF_SearchContext,
		DEF_SearchFilterForGroup, 
		DEF_SearchFilterForUser,
		DEF_SearchFilterForOU,
		DEF_UseConnectionPool,
		DEF_ConnectTimeout,
		DEF_ReadTimeout,
		DEF_UseSSL,
		_DEF_Urls,
		_DEF_LoginId,
		_DEF_Password,
		_DEF_AuthMechanism,
		DEF_UseRDNToSearchMember,
		DEF_UseLdapPaging,
		DEF_Referral,
		DEF_ObjectClassForUser,
		DEF_ObjectClassForGroup,
		DEF_ObjectClassForGroupOfURLs,
		DEF_ObjectClassForOU,
		DEF_Cache_MaxSize,
		DEF_Cache_TimeToIdle,
		DEF_Cache_TimeToLive,
		DEF_Cache_EvictionPolicy,
		DEF_Cache_GroupOfURLs_Interval
	};

	/**
	 * Must stay after the array: static fields initialize in source order, so an earlier
	 * declaration would see a null array.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	/**
	 * Both getters return the same static objects on every call, shared by all instances.
	 */
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}
	
	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

}
