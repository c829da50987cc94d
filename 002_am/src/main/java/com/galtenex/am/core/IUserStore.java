/*
 * Declares what a user store exposes: its transfer-object form, whether it is a segment store or
 * updateable, and whether it holds a given object or id. It also fixes the store-level attribute
 * definitions, with their defaults and allowed values, once as an array and once as a map built
 * from that array. Two shared store instances are built from the domain and dummy store ids.
 */
package com.galtenex.am.core;

import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.UserStoreTO;

import java.util.Map;

public interface IUserStore extends IBaseObject, IHasHandlerClass {

    final String DOMAIN_STORE_ID = UserStoreTO.DOMAIN_STORE_ID;
    
    final String DUMMY_USERSTORE_ID = UserStoreTO.DUMMY_USERSTORE_ID;

    /**
     * Interface fields are static, so this one instance is shared by every caller; both
     * constructor arguments are the domain store id.
     */
    final IUserStore SYSTEM_STORE = new UserStore(DOMAIN_STORE_ID, DOMAIN_STORE_ID);

    final IUserStore DUMMY_STORE = new UserStore(DUMMY_USERSTORE_ID, DUMMY_USERSTORE_ID);

    @Deprecated
    final String _ATTR_StoreType = "_StoreType";

    final String _ATTR_SegmentStore = "_SegmentStore";
    
    final String _ATTR_UserIdUniqueness = "_UserIdUniqueness";

    final String _ATTR_IsUpdateable = "_IsUpdateable";

    final String SEGMENT_STORE_ENABLED = "Enabled";
    
    final String SEGMENT_STORE_DISABLED = "Disabled";

    @Deprecated
    final AttributeDefinition _DEF_StoreType = new AttributeDefinition(_ATTR_StoreType, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

    /**
     * Defaults to Disabled, and its choice list offers only the Enabled and Disabled strings.
     */
    final AttributeDefinition _DEF_SegmentStore = new AttributeDefinition(_ATTR_SegmentStore, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
	    .setDefaultValue(SEGMENT_STORE_DISABLED).setChoiceList(new String[] { SEGMENT_STORE_ENABLED, SEGMENT_STORE_DISABLED });

    final AttributeDefinition _DEF_IsUpdateable = new AttributeDefinition(_ATTR_IsUpdateable, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
	    .setDefaultValue(Boolean.FALSE);

    /**
     * _DEF_HandlerClass is inherited from a parent interface; the deprecated store-type definition
     * is still listed, so it stays part of both collections.
     */
    final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] { _DEF_HandlerClass, _DEF_StoreType, _DEF_SegmentStore,
	    _DEF_IsUpdateable };

    final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    public UserStoreTO toUserStoreTO();

    @Deprecated
    public abstract String getStoreType();

    public abstract boolean isSegmentStoreEnabled();

    public abstract boolean isUpdateable();

    public abstract boolean contains(IHasUUID object);

    public abstract boolean contains(String id);

}
