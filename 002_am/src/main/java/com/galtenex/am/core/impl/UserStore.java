/*
 * A user store object built on BaseObject. It keeps its settings as attributes: store type,
 * segment-store switch and updateable flag. merge copies state in from a UserStoreTO, and
 * toBaseObjectTO and toUserStoreTO build one back out. edit asks the update service for an
 * editable copy under the server session. contains decides membership by UUID alone, using
 * UUIDUtil together with this store's id.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IEditableUserStore;
import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UserStoreTO;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.UUIDUtil;

import java.util.Map;

public class UserStore extends BaseObject implements IEditableUserStore,
		IHasTO {
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor
	 */
	public UserStore() {
	}

	/**
	 * Constructor with UUID, ID.
	 * 
	 * @param uuid
	 * @param id
	 */
	public UserStore(String uuid, String id) {
		// The id field is assigned directly, while the UUID goes through its setter.
		this.id = id;
		this.setUUID(uuid);
	}

	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.UserStore;
	}

	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		// Both getters return the same shared static definitions on every call.
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	/**
	 * Always runs under the server session, whatever session the caller holds, and passes null
	 * params.
	 */
	public IEditableUserStore edit() {
		BaseServerContext cx = J2seServerContext.getInstance();
		return (IEditableUserStore) cx.getUpdateService().edit(
				cx.getServerSession(), this, null);
	}

	@Override
	public void merge(ITransferObject to) {
		// The type check comes before super.merge, so a wrong TO throws before any state changes.
		// The store type is copied after the base fields.
		if (!(to instanceof UserStoreTO)) {
			throw new IllegalArgumentException(
					"Failed to merge TO to object, since TO is not "
							+ UserStoreTO.class.getName());
		}
		super.merge(to);
		UserStoreTO userStoreTo = (UserStoreTO) to;
		this.setStoreType(userStoreTo.getStoreType());
	}

	@Override
	public BaseObjectTO toBaseObjectTO() {
		String storeType = null;
		// An incomplete object sends null as the store type rather than reading its attributes.
		if (isComplete()) {
			storeType = getStoreType();
		}
		return new UserStoreTO(super.toBaseObjectTO(), storeType);
	}

	@Override
	public UserStoreTO toUserStoreTO() {
		// The cast holds because toBaseObjectTO here always builds a UserStoreTO.
		return (UserStoreTO) toBaseObjectTO();
	}

	/**
	 * Print as a string.
	 * 
	 * @return String
	 */

	public String toString() {
		// Identity comparison: only the shared SYSTEM_STORE and DUMMY_STORE instances get the
		// short labels.
		if (this == IUserStore.SYSTEM_STORE) {
			return "UserStore: system store";
		}

		if (this == IUserStore.DUMMY_STORE) {
			return "UserStore: dummy store";
		}

		IUserStore store = this;
		StringBuilder buf = new StringBuilder();
		buf.append("UserStore: " + getUUID());
		buf.append("/" + getId());
		buf.append(", handler=" + getHandlerClass());
		// The segment flag is printed only for complete objects; otherwise the output stops after
		// the handler.
		if (store.isComplete()) {
			buf.append(", segmentEnabled=").append(
					store.isSegmentStoreEnabled());
		}
		return buf.toString();
	}

	@Deprecated
	public void setStoreType(String userStoreType) {
		setAttribute("_StoreType", userStoreType, AttributeTO.DataType.STRING);
	}

	@Deprecated
	public String getStoreType() {
		return getAttributeStringValueWithDefault("_StoreType");
	}

	public boolean isSegmentStoreEnabled() {
		// Enabled only when "_SegmentStore" equals "Enabled" ignoring case; a missing or other
		// value reads as false.
		return "Enabled"
				.equalsIgnoreCase(getAttributeStringValueWithDefault("_SegmentStore"));
	}

	public void setSegmentStoreEnabled(Boolean value) {
		// Null and false both store "Disabled", so a later read returns false.
		this.setAttribute("_SegmentStore",
				Boolean.TRUE.equals(value) ? "Enabled" : "Disabled",
				AttributeTO.DataType.STRING);
	}

	public boolean contains(IHasUUID object) {
		// A null object is never contained; otherwise the check goes by its UUID.
		if (object == null) {
			return false;
		}

		return contains(object.getUUID());
	}

	public boolean contains(String objectUUID) {
		return UUIDUtil.isUUIDFromThisUserStore(id, objectUUID);
	}

	public boolean isUpdateable() {
		// Reads "_IsUpdateable" through the attribute's default when it is unset.
		return getAttributeBooleanValueWithDefault("_IsUpdateable");
	}

	public void setUpdateable(boolean updateable) {
		this.setAttribute("_IsUpdateable", Boolean.valueOf(updateable));
	}

}
