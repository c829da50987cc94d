/*
 * Stores a lookup module's lookup method and user store as string attributes on a base object: the
 * method as its enum value and the store by UUID, with an empty UUID meaning the system store.
 * getUserStore resolves that UUID from the realm repository's cache. merge rebuilds the store from
 * a transfer object's store id, and toBaseObjectTO writes the id and method back out into a
 * LookupModuleTO. Edits go through the update service under the server session.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.LookupMethod;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.LookupModuleTO;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.Map;

/**
 * Implementation of {@link IEditableLookupModule}, holding the {@link LookupMethod}
 * and the {@link IUserStore} used for looking up users.
 * 
 */
public class LookupModule extends BaseObject implements IEditableLookupModule,
		IHasTO {
	private static final long serialVersionUID = 1L;

	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.LookupModule;
	}

	public String getLookupModuleId() {
		return getId();
	}

	/**
	 * Name of attribute which maintains the {@link LookupMethod}
	 */
	private static final String ATTR_METHOD = "_LookupMethod";

	@Override
	public LookupMethod getLookupMethod() {
		// Reads back the string written by setLookupMethod, which stores getEnumValue(), and
		// converts it with LookupMethod.valueOf.
		return LookupMethod.valueOf(getAttributeStringValueWithDefault(ATTR_METHOD));
	}

	@Override
	public void setLookupMethod(LookupMethod lookupMethod) {
		if (lookupMethod != null) {
			setAttribute(ATTR_METHOD, lookupMethod.getEnumValue());
		} else {
			// A null method clears the attribute rather than storing a value.
			setAttribute(ATTR_METHOD, null);
		}
	}

	public void setLookupModuleId(String id) {
		super.setId(id);
	}

	/**
	 * The matched user store, this is used in looking up functionality.
	 */
	private static final String ATTR_STORE_UUID = "_UserStoreUUID";

	@Override
	public IUserStore getUserStore() {
		String uuid = getAttributeStringValueWithDefault(ATTR_STORE_UUID);
		// A missing or empty UUID means no store was set, so the system store is returned;
		// otherwise the store is taken from the repository cache by UUID.
		if (uuid != null && uuid.length() != 0) {
			return (IUserStore) RealmRepository.getInstance()
					.getCachedAuthnObjectByUUID(EnumConstant.ObjectClass.UserStore, uuid);
		} else {
			return IUserStore.SYSTEM_STORE;
		}
	}

	@Override
	public void setUserStore(IUserStore userStore) {
		// The system and dummy stores are never recorded: both clear the attribute, so a module
		// given the dummy store reads back the system store.
		if (userStore != null && userStore != IUserStore.SYSTEM_STORE && userStore != IUserStore.DUMMY_STORE) {
			// Checks that the store exists before its UUID is recorded.
			Preconditions.ensureBaseObjectExist(userStore);
			setAttribute(ATTR_STORE_UUID, userStore.getUUID());
		} else {
			setAttribute(ATTR_STORE_UUID, null);
		}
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
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("LookupModule:" + getUUID() + "/");
		buf.append(getId());
		// The store and handler are shown only once the object is complete.
		if (isComplete()) {
			buf.append(", " + getUserStore());
			buf.append(", handler=" + getHandlerClass());
		}
		return buf.toString();
	}

	@Override
	public IEditableLookupModule edit() {
		BaseServerContext cx = J2seServerContext.getInstance();
		return (IEditableLookupModule) cx.getUpdateService().edit(
				cx.getServerSession(), this, null);
	}

	@Override
	public void merge(ITransferObject to) {
		// The type is checked before super.merge, so a transfer object of the wrong type is
		// rejected before this method changes anything.
		if (!(to instanceof LookupModuleTO)) {
			throw new IllegalArgumentException(
					"Failed to merge TO to object, since TO is not "
							+ LookupModuleTO.class.getName());
		}
		super.merge(to);
		ISession session = J2seServerContext.getInstance().getServerSession();
		LookupModuleTO moduleTO = (LookupModuleTO) to;
		// restore user store
		if (moduleTO.getUserStoreId() != null
				&& moduleTO.getUserStoreId().length() > 0) {
			// The store id is resolved under the server session; a null or empty id clears the
			// store, which then reads back as the system store.
			IUserStore userStore = RealmRepository.getInstance()
					.findUserStoreById(session, moduleTO.getUserStoreId());
			setUserStore(userStore);
		} else {
			setUserStore(null);
		}
	}

	@Override
	public BaseObjectTO toBaseObjectTO() {
		BaseObjectTO to = super.toBaseObjectTO();
		LookupModuleTO.LookupMethodTO lookupMethodTO = null;
		String userStoreId = null;
		// An incomplete TO carries null for both the method and the store id.
		if (to.isComplete()) {
			if (getLookupMethod() != null) {
				lookupMethodTO = LookupModuleTO.LookupMethodTO.valueOf(getLookupMethod().getEnumValue());
			}
			userStoreId = getUserStore().getId();
		}
		return new LookupModuleTO(to, userStoreId, lookupMethodTO);
	}

	@Override
	public LookupModuleTO toLookupModuleTO() {
		// The cast holds because toBaseObjectTO here always builds a LookupModuleTO.
		return (LookupModuleTO) toBaseObjectTO();
	}

}
