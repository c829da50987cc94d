/*
 * Adapts the generic LDAP user store to OpenLDAP. It supplies default object classes for users,
 * groups and organizational units. It exposes its own definition array and map, so the three
 * subclass object-class definitions replace the inherited ones. After base initialization it
 * clears the DN attribute, and it resolves group members through the member-attribute lookup.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

public class OpenLdapUserStore extends LdapUserStore {

    //==================
    // CONFIGURATIONS
    //==================

    public static final AttributeDefinition DEF_ObjectClassForUser = new AttributeDefinition(LdapUserStore.DEF_ObjectClassForUser)
        .setDefaultValue("person")
    ;

    /**
     * Built from the inherited group definition, with only the default value overridden.
     */
    public static final AttributeDefinition DEF_ObjectClassForGroup = new AttributeDefinition(LdapUserStore.DEF_ObjectClassForGroup)
        .setDefaultValue("groupOfUniqueNames")
    ;

    public static final AttributeDefinition DEF_ObjectClassForOU = new AttributeDefinition(LdapUserStore.DEF_ObjectClassForOU)
        .setDefaultValue("organizationalUnit")
    ;

    /**
     * Inside this class the three DEF_ObjectClassFor names resolve to the subclass fields declared
     * above. So this array carries the OpenLDAP defaults, and every other entry is the inherited
     * definition.
     */
    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
        DEF_AttributeForDN,
        DEF_AttributeForId,
        DEF_AttributeForName,
        DEF_AttributeForOU_Id,
        DEF_AttributeForUUID,
        DEF_AttributeForEmail,
        DEF_AttributeForMobile,
        DEF_AttributeForMember,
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
        DEF_ObjectClassForOU,
        DEF_Cache_MaxSize,
        DEF_Cache_TimeToIdle,
        DEF_Cache_TimeToLive,
        DEF_Cache_EvictionPolicy,
    };

    /**
     * Must stay below ATTRIBUTE_DEFINITIONS. Static initializers run in source order, and the
     * array would still be null if this line came first.
     */
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    @Override
    public void initialize(IServerContext serverContext, IBaseObject module) {
        super.initialize(serverContext, module);

        // Cleared only after super.initialize, so base initialization cannot set it again. From
        // here on this store runs with no DN attribute.
        this.attributeForDN = null;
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
    public IBaseObject[] getMembers(ISession session, IGroup group, Map<String, String> params) {
        // Delegates to the inherited member-attribute lookup, passing the same session, group and
        // params unchanged.
        return getMembersUsingMembers(session, group, params);
    }

}
