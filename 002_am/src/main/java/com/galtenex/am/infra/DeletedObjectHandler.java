/*
 * Carries out Hibernate persistence operations for deleted-object records on behalf of the
 * persistence provider. create hands out a fresh DeletedObject. persist and save both end in
 * saveOrUpdate, and delete removes the row; all three first check that the object is an
 * IDeletedObject. edit returns the caller's object once getComplete has confirmed it is a
 * DeletedObject, because nothing further is loaded for these records. getHandledObject reports the
 * object-class name this handler answers to.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IDeletedObject;
import com.galtenex.am.core.IEditable;
import com.galtenex.am.core.IReadOnly;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.DeletedObject;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;

import java.util.Map;

import org.hibernate.Session;

/**
 * <b><code>DeletedObjectHandler</code></b>
 * <p>
 * Hibernate object handler for DeletedObject
 * </p>
 * 
 */
public class DeletedObjectHandler implements IHibernateObjectHandler {
    private final HibernatePersistenceProvider hpProvider;

    public DeletedObjectHandler(HibernatePersistenceProvider hpProvider) {
        this.hpProvider = hpProvider;
    }

    @Override
    public ISaveable create(ISession amSession, Session hSession, EnumConstant.ObjectClass objectClass, Map params) {
        // The object class and params are ignored, so every call yields a new DeletedObject that
        // has not yet been written to the session.
        return new DeletedObject();
    }

    @Override
    public void delete(ISession amSession, Session hSession, IReadOnly object, Map params) {
        // The check uses the IDeletedObject interface, whereas edit and getComplete require the
        // concrete DeletedObject class, so an object can pass here yet be rejected there.
        if (object instanceof IDeletedObject) {
            hSession.delete(object);
        } else {
            throw new IllegalArgumentException("Object is not DeletedObject=" + object.getClass());
        }
    }

    @Override
    public IEditable edit(ISession amSession, Session hSession, IReadOnly object, Map params) {
        // Delegates to getComplete, which repeats the type check and hands back the same instance,
        // so the editable result is the caller's own object rather than a copy.
        if (object != null && object instanceof DeletedObject) {
            DeletedObject deletedObject = null;
            deletedObject = (DeletedObject) getComplete(amSession, hSession, (DeletedObject) object, params);
            return deletedObject;
        } else {
            throw new IllegalArgumentException("Invalid object, object=" + object + ". "
                    + "Object should be an instance of DeletedObject");
        }
    }

    @Override
    public IReadOnly getComplete(ISession amSession, Session hSession, IReadOnly object, Map params) {
        // Unlike edit, a wrong type here raises the project's SystemException.JavaRuntimeException
        // rather than IllegalArgumentException; in either case nothing is loaded.
        if (object != null && object instanceof DeletedObject) {
            DeletedObject deletedObject = (DeletedObject) object;
            return deletedObject;
        } else {
            throw new SystemException.JavaRuntimeException(
                    "Invalid object, object=" + object + ". " + "Object should be an instance of DeletedObject");
        }
    }

    @Override
    public IReadOnly[] getComplete(ISession amSession, Session session, IReadOnly[] object, Map params) {
        // The array comes back as given, without the per-element type check that the single-object
        // overload performs.
        return object;
    }

    @Override
    public String getHandledObject() {
        return EnumConstant.ObjectClass.DeletedObject.name();
    }

    @Override
    public void persist(ISession amSession, Session hSession, ISaveable object, Map params) {
        if (object instanceof IDeletedObject) {
            // saveOrUpdate inserts a new record or updates one the session already knows, which is
            // why save can simply reuse this method.
            hSession.saveOrUpdate(object);
        } else {
            throw new IllegalArgumentException("Object is not DeletedObject=" + object.getClass());
        }
    }

    @Override
    public void save(ISession amSession, Session hSession, ISaveable object, Map params) {
        persist(amSession, hSession, object, params);
    }

}
