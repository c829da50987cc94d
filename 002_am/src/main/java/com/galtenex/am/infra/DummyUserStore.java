/*
 * Acts as a read-only user store that keeps no user records: each user is built on demand from its
 * UUID rather than looked up. initialize must run first, because it stores the user-store module
 * whose id retrieveObjectIdByUUID compares against the store id carried in each UUID.
 * findObjectByUUID and findObjectByIdClass both funnel into getUserByUUID; the latter first
 * prefixes the id with IUserStore.DUMMY_USERSTORE_ID and a colon. Listing, DN lookup, extended
 * actions and object-class queries throw MethodNotSupported, both updateable checks report false,
 * and stop and testConnection do nothing.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IBasicQueryService;
import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.IQueryServiceExtension;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.IUserStoreHandler;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.ClassUtil;
import com.galtenex.am.util.UUIDUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DummyUserStore implements IPersistenceProvider, IUserStoreHandler, IBasicQueryService,
        IQueryServiceExtension.RetrieveByUUIDQuery {

    private static final Logger log = LogManager.getLogger(DummyUserStore.class);
    public static final String CLASS_SHORT_NAME = ClassUtil.getClassShortName(DummyUserStore.class);

    /**
     * Set by initialize and read by retrieveObjectIdByUUID. Until initialize has run it is null,
     * so that method would throw on the first UUID it checks.
     */
    private IBaseObject module;

    /** {@inheritDoc} */
    @Override
    public IBaseObject getCompleteObject(ISession session, IBaseObject object, String[] iHasMoreInterfaceNames,
            Map<String, String> params) {

        // Only the object class is verified; a user object is returned exactly as given, and
        // nothing more is loaded for it.
        if (object.getObjectClass() != EnumConstant.ObjectClass.User) {
            throw new SystemException.JavaRuntimeException("Object is not user");
        } else {
            return object;
        }
    }

    public IUser getUserByUUID(ISession session, String uuid, Map<String, String> params) {
        // Every call builds a new User and nothing is cached, so two lookups of the same UUID give
        // separate objects with the same fields.
        IEditableUser user = new User();
        // User is dummy, we use 'id' field to store id instead of uuid.
        user.setId(UUIDUtil.getExternalUUID(uuid));
        // The name is a copy of the id, which is the external part derived from the UUID.
        user.setName(user.getId());
        ((User) user).setUUID(uuid);
        ((BaseObject) user).setInSystemStore(false);
        return user;
    }

    /** {@inheritDoc} */
    @Override
    public void initialize(IServerContext serverContext, IBaseObject module) {
        // The module must be an IUserStore because its id later decides which UUIDs belong to this
        // store; a null module also fails here.
        if (module == null || !(module instanceof IUserStore)) {
            throw new SystemException.JavaRuntimeException(
                    "Failed to initialize UserStore because module (userStore) is NULL or not an instance of IUserStore,"
                            + " module=" + module);
        }
        this.module = module;
    }

    /** {@inheritDoc} */
    @Override
    public IBaseObject findObjectByDN(ISession session, String dn, Map<String, String> params) {

        throw new SystemException.JavaRuntimeException.MethodNotSupported("Method is not supported");
    }

    /** {@inheritDoc} */
    @Override
    public IBaseObject findObjectByIdClass(ISession session, String id, EnumConstant.ObjectClass objectClass,
            Map<String, String> params) {
        if (objectClass == EnumConstant.ObjectClass.User) {
            // The id is joined to the dummy store id with a colon, e.g. id "jdoe" becomes
            // DUMMY_USERSTORE_ID + ":jdoe", and that string is passed on as the UUID.
            return getUserByUUID(session, IUserStore.DUMMY_USERSTORE_ID + ":" + id, params);
        } else {
            throw new SystemException.JavaRuntimeException.MethodNotSupported("Method is not supported");
        }
    }

    @Override
    public IBaseObject findObjectByUUID(ISession session, String uuid, Map<String, String> params) {
        return getUserByUUID(session, uuid, params);
    }

    /** {@inheritDoc} */
    public AbstractHasAttributes getCompleteHasAttributesObject(ISession session, AbstractHasAttributes object,
            String[] hasMoreInterfaceNames, Map<String, String> params) {
        throw new SystemException.JavaRuntimeException.MethodNotSupported("Method is not supported");
    }

    /** {@inheritDoc} */
    @Override
    public IBaseObject[] listObjects(ISession session, EnumConstant.ObjectClass objectClass, Criterion criteria,
            Map<String, String> params) {
        throw new SystemException.JavaRuntimeException.MethodNotSupported("Method is not supported");
    }

    @Override
    public Map<String, String> retrieveObjectIdByUUID(ISession session, Collection<String> uuids,
            Map<String, String> params) {
        // Null or empty input returns the shared immutable empty map instead of allocating a
        // HashMap.
        if (uuids == null || uuids.size() == 0) {
            return Collections.emptyMap();
        }

        // Sized to the input, which is the most it can hold, since each UUID adds at most one
        // entry.
        Map<String, String> uuidIdMap = new HashMap<String, String>(uuids.size());
        for (String uuid : uuids) {
            // UUIDs whose store id differs from this module's id are skipped, so the result can
            // have fewer entries than the input. A UUID that appears twice in the collection ends
            // up as a single key.
            if (module.getId().equals(UUIDUtil.getUserStoreId(uuid))) {
                uuidIdMap.put(uuid, UUIDUtil.getExternalUUID(uuid));
            }
        }

        return uuidIdMap;
    }

    /** {@inheritDoc} */
    public Set getSupportedObjectClass() {
        throw new SystemException.JavaRuntimeException.MethodNotSupported("Method is not supported");
    }

    /** {@inheritDoc} */
    @Override
    public Result executeExtendedAction(String action, Map<String, ?> arguments, Map<String, String> params) {
        throw new SystemException.JavaRuntimeException.MethodNotSupported("Method is not supported");
    }

    /** {@inheritDoc} */
    @Override
    public boolean isObjectClassSupported(EnumConstant.ObjectClass objectClass) {
        throw new SystemException.JavaRuntimeException.MethodNotSupported("Method is not supported");
    }

    @Override
    /** {@inheritDoc} */
    public boolean isUpdateable() {
        // Reports the store as not updatable, and the overload below does the same for every
        // object class.
        return false;
    }

    @Override
    /** {@inheritDoc} */
    public boolean isUpdateable(EnumConstant.ObjectClass objectClass) {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void stop() {
        // No thing to do
    }

    @Override
    /** {@inheritDoc} */
    public void testConnection(Map<String, String> params) {
        // Do nothing
    }

}
