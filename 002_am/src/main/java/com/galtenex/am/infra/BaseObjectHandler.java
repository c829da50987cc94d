/*
 * Handles Hibernate persistence for BaseObject and its mapped subclasses. It creates new objects
 * with generated UUIDs, loads their attributes in bulk, and deletes objects after checking
 * references and recording a DeletedObject. Saving replays the edited object's recorded
 * ChangeEntry list onto a separate persisted copy. Plain property changes are applied by
 * reflection through a name-keyed map of BaseObject methods. Attribute changes create, update or
 * delete Attribute rows, with XLOB types handed to XlobServerUtil, and all replay steps share one
 * case-insensitive map of the rows fetched beforehand. A caller must make the object editable
 * through edit() before save(); a new object must also carry the new flag set by create().
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IAttribute;
import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditable;
import com.galtenex.am.core.IEditableAttribute;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IReadOnly;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.DeletedObject;
import com.galtenex.am.core.impl.Relation;
import com.galtenex.am.core.impl.Segment;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.util.CaseInsensitiveHashMap;
import com.galtenex.am.util.ChangeLogUtil;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.QueryUtil;
import com.galtenex.am.util.UUIDUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.mapping.PersistentClass;

/**
 * Implements the handler contract for BaseObject. Subclasses can reuse the save pipeline and
 * override invokeObjectChange, retrieveRelatedAttributes or getMethods. invokeObjectChanges is
 * final, so its replay-then-save order stays fixed.
 */
public class BaseObjectHandler implements IHibernateObjectHandler {
    private static final Logger log = LogManager.getLogger(BaseObjectHandler.class);
    
    /**
     * Key looked up in the params map by retrieveRelatedAttributes. Only a String value that
     * Boolean.valueOf reads as true, such as "true" or "TRUE", turns on the per-attribute version
     * check; any other value, or a missing entry, leaves it off.
     */
    public static final String PARAM_CheckAttributeVersion = "CheckAttributeVersion";
    
    /**
     * Used to look up handlers for attributes and DeletedObject, and to reach the server context
     * in getServer.
     */
    private final HibernatePersistenceProvider hpProvider;
    /**
     * Maps each ObjectClass constant to the mapped BaseObject subclass found in the Hibernate
     * configuration. It is filled once in the constructor and is read-only afterwards.
     */
    protected final Map<EnumConstant.ObjectClass, Class> objectClassMap;
    /**
     * Cached server, set lazily by getServer.
     */
    private IServer server;
    
    /**
     * Package prefix for the Class.forName fallback in create, used when an object class has no
     * Hibernate mapping. Nothing in this class assigns it.
     */
    protected String packageName = null;
    
    // key = method name
    private static final Map<String, Method> METHODS; 
    
    /**
     * Counts other objects (those whose UUID differs) that share the id, class name and parent.
     * Used when the parent UUID is set.
     */
    private static final String QUERY_IS_UNIQUE_Id_ObjectClass_ParentUUID = 
        "SELECT count(bo.UUID) FROM BaseObject bo WHERE bo.id = :id AND bo.class = :objectClass AND bo.parentUUID = :parentUUID AND bo.UUID <> :uuid";
    
    /**
     * Variant for a null parent. In SQL an equality test against a null parameter matches no rows,
     * so IS NULL has to be written out.
     */
    private static final String QUERY_IS_UNIQUE_Id_ObjectClass_ParentUUIDIsNULL = 
        "SELECT count(bo.UUID) FROM BaseObject bo WHERE bo.id = :id AND bo.class = :objectClass AND bo.parentUUID IS NULL AND bo.UUID <> :uuid";    
    
    static {
        // Built from BaseObject's public methods, including inherited ones, and keyed by bare name
        // so that a ChangeEntry action name maps straight to a method.
        Map<String, Method> methods = new HashMap<String, Method>();
        Method[] methodArray = BaseObject.class.getMethods();
        for(int i = 0; i < methodArray.length; i++) {
            // Overloads share a name, so only one of them survives here, and which one depends on
            // the unspecified order in which getMethods returns them.
            methods.put(methodArray[i].getName(), methodArray[i]);
        }
        
        try {
            // Pins the Integer overload of setIdInteger and the String overload of
            // setHandlerClass, replacing whichever same-named method the loop kept. This makes
            // replayed changes call the expected signature.
            methods.put("setIdInteger", BaseObject.class.getMethod("setIdInteger", new Class[] { Integer.class }));
            methods.put("setHandlerClass", BaseObject.class.getMethod("setHandlerClass", new Class[] { String.class }));
                
        } catch(Exception e) {
            // A missing method is fatal for the whole class: the exception escapes the static
            // initializer and the class cannot be loaded.
            throw new SystemException.JavaRuntimeException("Cannot find method, msg=" + e.getMessage(), e);
        }
        // Shared by all instances and never changed after class loading.
        METHODS = Collections.unmodifiableMap(methods);
    }
    
    public BaseObjectHandler(HibernatePersistenceProvider hpProvider) {
        this.hpProvider = hpProvider;
        // Scans every mapped class in the Hibernate configuration and keeps only those assignable
        // to BaseObject.
        Iterator<PersistentClass> clzMapping = this.hpProvider.getHibernateConfiguration().getClassMappings();
        Map<EnumConstant.ObjectClass, Class> map = new HashMap<EnumConstant.ObjectClass, Class>();
        while(clzMapping.hasNext()) {
            PersistentClass persistClz = clzMapping.next();
            try {
                if (BaseObject.class.isAssignableFrom(Class.forName(persistClz.getClassName()))) {
                	// The Hibernate node name must equal an ObjectClass constant name. valueOf
                	// throws for any other name, and that exception is not caught here, so
                	// construction fails.
                	map.put(EnumConstant.ObjectClass.valueOf(persistClz.getNodeName()),Class.forName(persistClz.getClassName()));
                }
            } catch (ClassNotFoundException e) {
                // A mapped class that cannot be loaded is logged and skipped, which leaves its
                // object class to the Class.forName fallback in create.
                log.error(persistClz.getNodeName() + ", Class not found", e);
            }
        }
        objectClassMap = Collections.unmodifiableMap(map);
    }
    
    /**
     * Resolves the class from objectClassMap first, then by name under packageName, checks that it
     * extends BaseObject, and instantiates it. Reflection failures are rethrown as
     * JavaRuntimeException.
     */
    @Override
    public ISaveable create(ISession amSession, Session hSession,
            EnumConstant.ObjectClass objectClass, Map params) {
        
        BaseObject baseObject = objectClass == null ? new BaseObject() : null;
        String className = packageName + "." + objectClass.name();
        
        try {
            Class clazz = objectClassMap.get(objectClass);
            if (clazz == null) clazz = Class.forName(className);
            if (!BaseObject.class.isAssignableFrom(clazz)) {
                throw new SystemException.JavaRuntimeException("Class " + 
                    clazz.getName() + " is not a subclass of " + BaseObject.class.getName());
            }
            // Requires an accessible no-argument constructor; otherwise InstantiationException or
            // IllegalAccessException is raised and wrapped below.
            baseObject = (BaseObject) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            throw new SystemException.JavaRuntimeException(
                    "Class not found for objectClass=" + objectClass + ", msg=" + e.getMessage(), e);
        } catch (InstantiationException e) {
            throw new SystemException.JavaRuntimeException("Failed to instantiate for objectClass=" +
                    objectClass + ", msg=" + e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new SystemException.JavaRuntimeException("Failed to instantiate for objectClass=" +
                    objectClass + ", msg=" + e.getMessage(), e);
        }
        
        // gen uuid
        int i = 0;
        // Makes up to ten attempts. A GUID of at least eight characters is accepted at once. A
        // shorter one is accepted only if no BaseObject has that key in the session, except for
        // ESSOAttributeStorage, which is never looked up. For example, if the first GUID is 20
        // characters long, the loop ends on attempt one.
        for(; i < 10; i++) {
            String uuid = GUIDCombGenerator.getGUID(baseObject.getObjectClass());
            if (uuid.length() >= 8) { 
                baseObject.setUUID(uuid);
                break;
            }
            IBaseObject foundObject = null;
            if (objectClass != null && objectClass != EnumConstant.ObjectClass.ESSOAttributeStorage) {
                // hSession.get returns null when no row has this key, which is the signal that the
                // UUID is free.
                foundObject = (IBaseObject) hSession.get(BaseObject.class, uuid);
            }
                
            if (foundObject == null) {
                baseObject.setUUID(uuid);
                break;
            }
        }
        
        // Reached with no UUID only if all ten attempts found a collision. That case surfaces as a
        // constraint violation rather than a system error.
        if (baseObject.getUUID() == null || baseObject.getUUID().length() == 0) {
            String msg = "Unable to gen unique uuid in 10 trials for " + baseObject.getObjectClass() + 
                ", retry or increase the length of uuid for this object class.";
            log.error(msg);
            throw new UpdateException.ConstraintViolated(msg);
        }

        // The new flag makes save insert the object and lets updateLastModifiedInformation set the
        // creator and created time.
        baseObject.setNew(true);
        return baseObject;
    }
    
    /**
     * Refuses deletion while any attribute refers to the object. Otherwise it records a
     * DeletedObject tombstone through that type's own handler, then removes the object from the
     * Hibernate session.
     */
    @Override
    public void delete(ISession amSession, Session hSession, IReadOnly object, Map params) {
        
        // Cannot delete if object is referred by other objects
        if (object instanceof BaseObject) {
            BaseObject bo = (BaseObject) object;
            // Referring objects are found through attributes whose stored object value equals the
            // class-qualified UUID built by UUIDUtil. Results are sorted by class, so the
            // exception lists referers grouped by type.
            List<Object[]> referers = hSession.createQuery("select o.UUID, o.id, o.class from BaseObject as o " +
            		"where o.UUID in (select a.UUID from Attribute a where a.baseObjectValueForPersistence=:baseObjectValue) " +
            		"order by o.class")
            	.setParameter("baseObjectValue", UUIDUtil.getObjectClassUUIDForAttribute(bo.getObjectClass(), bo.getUUID()))
                .list();
            if (referers != null && referers.size() > 0) {
                // Three parallel arrays with one slot per referer row, in query order.
                String[] refererUUIDs = new String[referers.size()];
                String[] refererIds = new String[referers.size()];
                EnumConstant.ObjectClass[] refererClasses = new EnumConstant.ObjectClass[referers.size()];
                
                int index = 0;
                Iterator i = referers.iterator();
                while(i.hasNext()) {
                    Object[] row = (Object[]) i.next();
                    refererUUIDs[index] = (String) row[0];
                    refererIds[index] = (String) row[1];
                    // A null class column leaves a null entry; a class name with no matching enum
                    // constant makes valueOf throw.
                    refererClasses[index++] = row[2] != null ? EnumConstant.ObjectClass.valueOf(row[2].toString()) : null;
                }

                UpdateException.ObjectIsBeingUsed objBeingUsedExc = 
                    new UpdateException.ObjectIsBeingUsed(bo.getObjectClass() + ", " + bo.getId() + 
                    		", cannot be deleted because of being used by other objects, referers.size=" + 
                    		referers.size(), refererUUIDs, refererIds, refererClasses);
                
                // The message label and its three arguments (class, id and referer count) let
                // callers render a localized message. The argument order must match the label's
                // placeholders.
                objBeingUsedExc.setMessageLabel("Exc_ObjectIsBeingUsed_Arg3");
                objBeingUsedExc.setMessageArgs(Arrays.asList(new String[] { String.valueOf(bo.getObjectClass()), 
                        bo.getId(), String.valueOf(referers.size()) }));
                
                throw objBeingUsedExc;
            }
            
            // Create DeletedObject and put it into table
            IHibernateObjectHandler delHandler = hpProvider.getHandler(new DeletedObject());
            // The tombstone is created and persisted by the DeletedObject handler, so it gets its
            // own UUID and follows that handler's persistence rules. It is written before the
            // object itself is deleted.
            DeletedObject delObj = (DeletedObject) delHandler.create(amSession, hSession, 
                    EnumConstant.ObjectClass.DeletedObject, params);
            delObj.setDeletedObject((BaseObject) object);
            delHandler.persist(amSession, hSession, delObj, params);
            
            // Anything other than a BaseObject falls through to the IllegalArgumentException
            // below.
            hSession.delete(object);
        } else {
            throw new IllegalArgumentException("Object is not BaseObject=" + object.getClass());
        }
    }
    
    /**
     * Only flags the object editable and returns the same instance. save checks this flag, so
     * objects must pass through here before being saved.
     */
    @Override
    public IEditable edit(ISession amSession, Session hSession, IReadOnly object, Map params) {
        if (object == null || !(object instanceof IBaseObject)) {
            throw new IllegalArgumentException("Invalid object, object=" + object +
                    ". Object should be an instance of IBaseObject implementation");
        }
        
        BaseObject baseObject = (BaseObject) object;
        baseObject.setEditable(true);
        return baseObject;
    }
    
    /**
     * Wraps the single object in a one-element array and reuses the bulk version, so both paths
     * load attributes the same way.
     */
    @Override
    public IReadOnly getComplete(ISession amSession, Session hSession, IReadOnly object, Map params) {
        if (object == null || !(object instanceof BaseObject)) {
            throw new SystemException.JavaRuntimeException("Invalid object, object=" + object +
                    ". Object should be an instance of BaseObject");
        }
        IReadOnly[] objects = getComplete(amSession, hSession,
                new IReadOnly[] { object }, params);
        
        return objects[0];
    }
    
    @Override
    public IReadOnly[] getComplete(ISession amSession, Session hSession, IReadOnly[] objects, Map params) {
        // A null array is rejected; an empty one is returned as is, without running a query.
        Preconditions.checkNull(objects, "Invalid objects, objects=" + objects + ". Objects should not be NULL");
        
        if (objects.length == 0) return objects;

        // Get uuid list
        String[] uuids = new String[objects.length];
        // Every entry must be a non-null BaseObject; the index of the first bad entry appears in
        // the error.
        for(int i = 0; i < objects.length; i++) {
            IReadOnly object = objects[i];
            if (object == null || !(object instanceof BaseObject)) {
                throw new SystemException.JavaRuntimeException("Invalid object, object #" + i + "=" + object +
                        ". Object should be an instance of BaseObject");
            }
            uuids[i] = ((BaseObject) object).getUUID();
        }
        
        // Get attributes based on the above uuid list
        Map<String, Map<String, Attribute>> attrMap = new HashMap<String, Map<String, Attribute>>();
        // One query fetches the attributes of all objects at once instead of one query per object.
        Query query = hSession.createQuery("from Attribute a where a.UUID in (:uuids) order by a.UUID asc")
            .setParameterList("uuids", uuids);
        // Query caching is on unless params sets persistence.query.cache to false.
        query.setCacheable(MapUtil.getPropertyAsBoolean(params,
                "persistence.query.cache", true));
        List<Attribute> result = (List<Attribute>) query.list();
        Iterator<Attribute> i = result.iterator();
        while(i.hasNext()) {
            Attribute attr = i.next();
            // Groups rows first by owning UUID, then by attribute name. A second row with the same
            // name for the same UUID replaces the first.
            Map<String, Attribute> attrList = attrMap.get(attr.getUUID());
            if (attrList == null) {
                attrList = new HashMap<String, Attribute>();
                attrMap.put(attr.getUUID(), attrList);
            }
            attrList.put(attr.getName(), attr);
        }
        
        // Join the attributes and the base object
        for(int i1 = 0; i1 < objects.length; i1++) {
            BaseObject baseObject = (BaseObject) objects[i1];
            Map<String, Attribute> attrDOs = attrMap.get(baseObject.getUUID());
            // Objects with no attribute rows are left unchanged.
            if (attrDOs != null) {
                // XLOB values stored as several rows are merged by XlobServerUtil before
                // conversion, so the object receives one attribute per logical value.
                XlobServerUtil.joinXlobAttributes(attrDOs);
                List<IAttribute> attrList = new ArrayList<IAttribute>(attrDOs.size());
                for(Attribute a : attrDOs.values()) {
                    attrList.add(a.toAttributeImpl());
                }
                baseObject.addAttributes(
                        attrList.toArray(new IAttribute[attrList.size()]));
            }
        }
        
        // Returns the same array that was passed in; its objects are filled in place.
        return objects;
    }
    
    @Override
    public String getHandledObject() {
    	// Identifies this handler by the BaseObject class name.
    	return EnumConstant.ObjectClass.BaseObject.name();
    }
    
    /**
     * Saves or updates the object row, or deletes it when it is flagged for deletion. Then it
     * hands every current attribute and every removed attribute to the attribute handler.
     */
    @Override
    public void persist(ISession amSession, Session hSession, ISaveable obj, Map params) {
        if (obj == null || !(obj instanceof BaseObject)) {
            throw new IllegalArgumentException("Invalid object, object=" + obj +
                    ". Object should be an instance of BaseObject");
        }
        
        BaseObject baseObject = (BaseObject) obj;

        // A deleting object goes through delete, so the reference check and the tombstone apply
        // here too.
        if (baseObject.isDeleting()) {
            delete(amSession, hSession, baseObject, params);
        } else {
            hSession.saveOrUpdate(baseObject);  
        }
 
        // Persist the attributes
        IEditableAttribute attr;
        IHibernateObjectHandler attrHandler = null;
        
        Collection attrs = baseObject.getAttributes().values();
        Iterator attrIterator = attrs.iterator();
        while (attrIterator.hasNext()) {
            attr = (IEditableAttribute) attrIterator.next();

            if (!(attr instanceof ISaveable)) {
                throw new IllegalStateException("Attribute is not an instance of ISaveable, attr=" + attr);
            }

            // The handler is looked up from the first attribute only and reused for all the rest,
            // in both loops.
            if (attrHandler == null) {
                attrHandler = getAttributeHandler(attr);
            }

            attrHandler.persist(amSession, hSession, attr, params);
        }
        
        attrs = baseObject.getRemovedAttributes().values();
        Iterator removedAttrIterator = attrs.iterator();
        while (removedAttrIterator.hasNext()) {
            attr = (IEditableAttribute) removedAttrIterator.next();

            if (!(attr instanceof ISaveable)) {
                throw new IllegalStateException("Attribute is not an instance of ISaveable, attr=" + attr);
            }

            if (attrHandler == null) {
                attrHandler = getAttributeHandler(attr);
            }

            // Removed attributes are flagged for deletion before being persisted, and they are
            // passed null params rather than the caller's.
            attr.setDeleting(true);
            attrHandler.persist(amSession, hSession, attr, null);
        }
    }  
        
    private void checkIdUniquenessWrtSegment(Session hSession, BaseObject bo) {
        String segUUID = bo.getParentUUID();
        if (segUUID == null || segUUID.length() == 0) {
            return;
        }

        if (bo.getObjectClass() == EnumConstant.ObjectClass.User) {
            Segment seg = (Segment) QueryUtil.getObject(segUUID, false);
        }
        
    }

    /**
     * Replays the changes recorded on the edited object onto a persisted copy and writes that
     * copy. In-store objects with version 0 or more are reloaded from the session. Negative
     * versions must carry the new flag and get a fresh instance from create with the same UUID.
     * Objects outside the system store are duplicated instead. After replay the session is
     * flushed, and the persisted attributes are converted back and added to the edited object.
     */
    @Override
    public void save(ISession amSession, Session hSession, ISaveable object, Map params) {
        if (object == null || !(object instanceof BaseObject)) {
            throw new IllegalArgumentException("Invalid object, object=" + object +
                    ". Object should be an instance of BaseObject");
        }
        BaseObject modifiedObject = (BaseObject) object;
        
        // Check if the b/o is editable
        if (!modifiedObject.isEditable()) {
            // The editable flag is set by edit; an object that skipped it is rejected before
            // anything is read or written.
            throw new SystemException.JavaRuntimeException("Object " + object + 
                " is not editable. Please get the object from IUpdateService.edit() to make it editable, " +
                "uuid=" + modifiedObject.getUUID() + ", id=" + modifiedObject.getId());
        }
        
        if (!modifiedObject.isDeleting()) {
            // Check uniqueness
            checkIdUniquenessWrtSegment(hSession, modifiedObject);
        }
        
        BaseObject persistedObject = null; 
        
        // Get the persisted object for inmemory objects only!
        if (modifiedObject.isInSystemStore()) {
            if (log.isTraceEnabled()) log.trace("Object is internal object, object=" + modifiedObject);
            
            // A version of 0 or more means the object already has a row, so the stored copy is
            // loaded for comparison.
            if (modifiedObject.getVersion() >= 0) {
                // Load the persisted b/o from hSession
                persistedObject = (BaseObject) hSession.get(modifiedObject.getClass(), modifiedObject.getUUID());
                if (persistedObject == null) {
                    throw new IllegalStateException("Failed to find object=" + modifiedObject + 
                        " from database, it may have been deleted, uuid=" + modifiedObject.getUUID());
                }
                // When the session already holds the edited instance, get returns that same
                // object, and the persisted and modified objects are one instance.
                if (log.isDebugEnabled() && (persistedObject == modifiedObject)) {
                    log.debug("persistedObject and modifiedObject has the same object reference; "+
                            "this means someone opens a long hibernate session");
                }
                
                // Compare whether the persisted and the modified object have the same version
                if (persistedObject.getVersion() != modifiedObject.getVersion()) {
                    if (MapUtil.getPropertyAsBoolean(params, 
                            "persistence.update.check_object_version", false)) {
                        throw new SystemException.ConcurrencyException("Persisted object is newer than the modified object, object=" +
                                object + ", persistedVersion=" + persistedObject.getVersion() + 
                                ", modifiedVersion=" + modifiedObject.getVersion());
                    } else {
                        log.info("The version in database is different from the modified object, version of modifiedObject=" +
                                modifiedObject.getVersion() + ", database=" + persistedObject.getVersion());
                    }
                }
            } else {
                if (!modifiedObject.isNew()) {
                    // modifiedObject.getVersion()<0 means that modifiedObject was
                    // supposed to be created using UpdateService.create(). Hence,
                    // if this is not satisfied, then we will throw exception.
                    throw new SystemException.JavaRuntimeException(
                            "Your object version indicates that it is a new object, "
                                    + "but the isNew flag is "
                                    + modifiedObject.isNew()
                                    + ". Please create the object using "
                                    + "UpdateService.create(), instead of creating a new instance on your own");
                }

                // create assigns a new UUID, which is overwritten at once so the row keeps the
                // UUID the caller already holds.
                persistedObject = (BaseObject) create(amSession, hSession,
                        modifiedObject.getObjectClass(), params);
                // UUID is the same with the new object
                persistedObject.setUUID(modifiedObject.getUUID());
                if (log.isDebugEnabled())
                    log.debug("Object is new");
            }
            // Carries the force-increment flag across, since the persisted copy is a different
            // instance from the edited one.
            persistedObject.setForceIncrementVersion(modifiedObject
                    .isForceIncrementVersion());
        } else {
            if (log.isTraceEnabled()) log.trace("Object is external object, object=" + modifiedObject);
            // Objects outside the system store are copied via duplicate instead of being loaded.
            persistedObject = modifiedObject.duplicate();
        }
                
        // Case-insensitive keys let change entries find attributes however the name was cased.
        Map<String, Attribute> persistedAttrs = new CaseInsensitiveHashMap<Attribute>();
        
        // Retrieve the attributes to prepare for object update
        persistedAttrs.putAll(retrieveRelatedAttributes(hSession, modifiedObject, persistedObject, params));
        // Non-XLOB and XLOB attributes are fetched separately. Both results merge into one map,
        // which the replay then updates in place.
        persistedAttrs.putAll(retrieveRelatedBlobAttributes(hSession, modifiedObject, persistedObject, null));

        // Copy handler class and attribute definitions from modified object
        persistedObject.setHandlerClass(modifiedObject.getHandlerClass());
        persistedObject.copyCompleteAttributeDefinitions(modifiedObject);
        
        // Hack: set the createdTime of modified object to persisted object.
        if (modifiedObject.isNew() && modifiedObject.getCreatedTime() != null) {
            // For a new object, a created time already set on the edited object is kept on the
            // persisted copy; updateLastModifiedInformation only fills it when it is null.
            persistedObject.setCreatedTime(modifiedObject.getCreatedTime());
        }
        
        // Update last modified time here. Then redo changes will overwrite it with persisted value
        updateLastModifiedInformation(amSession, persistedObject, params);
        
        // Redo all changes, post-update modification is done also!!!
        invokeObjectChanges(amSession, hSession, modifiedObject, persistedObject, persistedAttrs, params);
        
        // Hands the persisted copy to the edited object's update method after replay, so it sees
        // the final state, including the times and all replayed changes.
        modifiedObject.update(persistedObject);
        
        // After persisting the object and attributes, mark it as not new
        persistedObject.setNew(false);
        
        // Also internal state
        persistedObject.setComplete(false);
        persistedObject.setEditable(false);

        // Flushing sends the pending inserts, updates and deletes from the replay to the database
        // before the attributes are read back.
        hSession.flush();
        
        // Update persisted Attributes to modifiedObject
        XlobServerUtil.joinXlobAttributes(persistedAttrs);
        // The attributes returned to the caller come from the replayed map, not from the edited
        // object, so they reflect what was written.
        List<IAttribute> modifiedAttrs = new ArrayList<IAttribute>(persistedAttrs.size());
        for(Attribute i : persistedAttrs.values()) {
            modifiedAttrs.add(i.toAttributeImpl());
        }
        modifiedObject.addAttributes(
                modifiedAttrs.toArray(new IAttribute[modifiedAttrs.size()]));
    }
        
    /**
     * Fails fast with IllegalStateException when the provider has no handler for this attribute
     * type, instead of returning null to the caller.
     */
    protected IHibernateObjectHandler getAttributeHandler(IAttribute attribute) {
        IHibernateObjectHandler handler = hpProvider.getHandler(attribute);
        if (handler == null) {
            throw new IllegalStateException("Handler not found for object.class=" + attribute.getClass());
        }
        return handler;
    }
    
    /**
     * Invoke each change, then check id uniqueness and save or delete the persisted object
     */
    protected final void invokeObjectChanges(ISession amSession, Session hSession, 
            BaseObject modifiedObject, BaseObject persistedObject, Map<String, Attribute> existingAttrs,
            Map params) {   
        // Set when a replayed change alters the id or the parent, which are the fields the
        // uniqueness query depends on.
        boolean checkIdUniqueness = false;
        // Redo all changes, post-update modification is done also!!!
        List<ChangeEntry> newModifiedObject = new ArrayList<ChangeEntry>(modifiedObject.getChanges().size());
        // Iterates a copy of the change list, so entries added to the object's own list during
        // replay are not visited.
        newModifiedObject.addAll(modifiedObject.getChanges());
        Iterator<ChangeEntry> i = newModifiedObject.iterator(); 
        while(i.hasNext()) {
            ChangeEntry changeEntry = i.next();
            ChangeEntry.ChangeAction action = changeEntry.getAction();
            String propName = changeEntry.getPropertyName();
            Object[] propValues = changeEntry.getPropertyValues().toArray();
            
            if (log.isTraceEnabled()) log.trace("invoke: " + action + ", name=" + propName + 
                    ", value=" + TypeUtil.stringJoin(propValues));
            try {
                invokeObjectChange(amSession, hSession,
                        modifiedObject, persistedObject,
                        existingAttrs, changeEntry, params);
                
                if (ChangeEntry.ChangeAction.BaseObject.setId.equals(action) ||
                        ChangeEntry.ChangeAction.BaseObject.setParentUUID.equals(action)) {
                    checkIdUniqueness = true;
                }
            } catch (Exception e) {
                // Any failure, including constraint violations thrown by invokeObjectChange, is
                // wrapped with the action, property name and values for diagnosis.
                throw new SystemException.JavaRuntimeException(
                        "Failed to redo changes for object=" 
                        + modifiedObject + ", action=" + action + ", name=" + propName + 
                        ", value=" + TypeUtil.stringJoin(propValues) + ", msg=" + e.getMessage(), e);
            }
        }
        
        // Runs after all changes so the check sees the final id and parent. Relation objects are
        // exempt.
        if (checkIdUniqueness && !(persistedObject instanceof Relation)) { // skip Relation checking
            if (!isUnique_IdObjectClassParentUUID(amSession, hSession, persistedObject, params)) {
                throw new UpdateException.ConstraintViolated(                        
                        "BaseObject's id, objectClass, and parentUUID uniquness is violated for object with UUID=" + 
                        persistedObject.getUUID() + ", id=" + persistedObject.getId() +  
                        ", objectClass=" + persistedObject.getObjectClass() + 
                        ", parentUUID=" + persistedObject.getParentUUID());
            }
        }
        
        // Hibernate transient object
		if (persistedObject.isInSystemStore()) {
			// The new object is saved here, after replay, so its row is inserted with the replayed
			// values.
			if (persistedObject.isNew()) {
				hSession.save(persistedObject);
			} 
			// The deleting flag is read from the edited object, and delete runs on the persisted
			// copy after its changes have been replayed.
			if (modifiedObject.isDeleting()) {
				delete(amSession, hSession, persistedObject, params);
			}
		}
    }
    
    /**
     * This method invokes all objects changes (passed to the method) to the specified object
     * persistedObject is an object that is to be persisted, hence not a transient (or HIBERNATE object);
     * modifiedObject object is to be used as source for getting modified attributes
     */
    protected void invokeObjectChange(ISession amSession, Session hSession, 
            BaseObject modifiedObject, BaseObject persistedObject, 
            Map<String, Attribute> persistedAttrs, ChangeEntry changeEntry, Map params) {
        
        // Action, name and values are read from the entry; for attribute actions the entry itself
        // is passed on and the values array goes unused.
        ChangeEntry.ChangeAction action = changeEntry.getAction();
        String propName = changeEntry.getPropertyName();
        Object[] propValues = changeEntry.getPropertyValues().toArray();
        
        // Attribute actions go to invokeAttributeChange; every other action is treated as the name
        // of a BaseObject method.
        if (ChangeEntry.ChangeAction.BaseObject.setAttribute.equals(action)
                || ChangeEntry.ChangeAction.BaseObject.removeAttribute.equals(action)) {
            invokeAttributeChange(hSession, changeEntry, modifiedObject, persistedObject, persistedAttrs);
        } else {
            // Id changes are allowed only on new objects; on an existing one the change is refused
            // before any setter runs.
            if ((ChangeEntry.ChangeAction.BaseObject.setId.equals(action)
                    || ChangeEntry.ChangeAction.BaseObject.setIdInteger.equals(action)) && !persistedObject.isNew()) {
                if (log.isDebugEnabled()) log.debug("setId or setIdInteger is not allowed during editing, throw exception");
                throw new UpdateException.ConstraintViolated("Change of id is not allowed during editing");
            }

            // The action's enum value must equal a method name in the map. The recorded values
            // become the call arguments in order, so their count and types must match that method.
            // For example, an entry naming a one-argument setter and holding one string calls that
            // setter with the string.
            Method method = getMethods().get(action.getEnumValue());
                
            if (method == null) {
                if (log.isDebugEnabled()) 
                    log.debug("ChangeAction " + action + " could not be found. Available methods: " + dumpMap(METHODS));
                throw new SystemException.JavaRuntimeException("Method " + action + " not found");
            } 
            
            try {
                // Invoked on the persisted copy, never on the edited object. A setter's own
                // exception arrives wrapped in InvocationTargetException.
                method.invoke(persistedObject, propValues);
            } catch (IllegalArgumentException e) {
                throw new SystemException.JavaRuntimeException("IllegalArgumentException for method=" + method + ", msg=" + e.getMessage(), e);
            } catch (IllegalAccessException e) {
                throw new SystemException.JavaRuntimeException("IllegalAccessException for method=" + method + ", msg=" + e.getMessage(), e);
            } catch (InvocationTargetException e) {
                throw new SystemException.JavaRuntimeException("InvocationTargetException for method=" + method + ", msg=" + e.getMessage(), e);
            }
        }
    }
    
    /**
     * Applies one attribute set or remove to the shared attribute map and the session.
     */
    private void invokeAttributeChange(Session hSession, ChangeEntry changeEntry, 
            BaseObject modifiedObject, BaseObject persistedObject, Map<String, Attribute> existingAttrs) {
                     
        ChangeEntry.ChangeAction action = changeEntry.getAction();
        String propName = changeEntry.getPropertyName();
        
        // The edited object's attribute, read by name, decides whether the change concerns the
        // system store.
        IAttribute modifiedAttr = modifiedObject.getAttribute(propName); 
        
        if (ChangeEntry.ChangeAction.BaseObject.setAttribute.equals(action)) { // update
            // For setAttribute, the values hold the new value at index 0, the data type at index 3
            // and the encryption flag at index 4.
            AttributeTO.DataType actualDataType = (AttributeTO.DataType) changeEntry.getPropertyValue(3);
            
            // Attributes kept outside the system store are skipped. An attribute that is missing
            // from the edited object still proceeds.
            if (modifiedAttr != null && !modifiedAttr.isInSystemStore()) {
                log.info("Attribute is not stored in system store; thus it will not be modified");
                return;
            }
            
            // XLOB types are stored across several rows and take their own path.
            if (AttributeTO.DataType.isXlob(actualDataType)) {
                invokeXlobAttributeChange(hSession, changeEntry, 
                        modifiedObject, persistedObject, existingAttrs, actualDataType);
                return;
            }
            
            // Case-insensitive lookup in the map filled by retrieveRelatedAttributes.
            Attribute attr = existingAttrs.get(propName);
            
            // A missing row is created with the data type and encryption flag from the change,
            // registered in the map so later changes in the same replay find it, and saved
            // straight away. The value is set afterwards on the now-managed entity, and the later
            // flush writes it.
            if(attr == null) {
                attr = new Attribute(persistedObject.getUUID(), persistedObject.getObjectClass(),
                        propName, actualDataType, 
                        (AttributeTO.EncryptionFlag) changeEntry.getPropertyValue(4));
                existingAttrs.put(attr.getName(), attr);
                if (log.isTraceEnabled()) log.trace("Saving new attribute, name=" + attr.getName());
                hSession.save(attr);
            } 

            attr.setValue(changeEntry.getPropertyValue(0));
            IAttributeDefinition attrDef = modifiedObject.getAttributeDefinition(attr.getName());
            // The search value is kept only when the edited object's definition marks the
            // attribute searchable. The value is cast to String, so a searchable attribute must
            // carry a string value.
            if (attrDef != null && attrDef.isSearchable()) {
                attr.setSearchValue((String) changeEntry.getPropertyValue(0)); 
            }
            attr.setModifiedTime(new Date());

        } else if (ChangeEntry.ChangeAction.BaseObject.removeAttribute.equals(action)) {
            // For removeAttribute the data type sits at index 0 instead.
            AttributeTO.DataType actualDataType = (AttributeTO.DataType) changeEntry.getPropertyValue(0);
            
            if (AttributeTO.DataType.isXlob(actualDataType)) {
                invokeXlobAttributeChange(hSession, changeEntry, 
                        modifiedObject, persistedObject, existingAttrs, actualDataType);
                return;
            }
            
            // Removing the entry from the map keeps later lookups in this replay from seeing the
            // deleted row. A name with no row is logged and ignored.
            Attribute attr = existingAttrs.remove(propName);
            if (attr != null) {
                if (log.isTraceEnabled()) log.trace("Deleting attribute, name=" + propName);
                hSession.delete(attr);
            } else {
                log.debug("Should delete attribute, but could not find this attribute, let's skip it, name=" + 
                        propName);
            }
        }
    }
    
    /**
     * Applies a set or remove of an XLOB attribute. XlobServerUtil works out which rows to add,
     * drop or touch, and this method carries those out on the session.
     */
    private void invokeXlobAttributeChange(Session hSession, ChangeEntry changeEntry, 
            BaseObject modifiedObject, BaseObject persistedObject, 
            Map<String, Attribute> persistedAttrs, AttributeTO.DataType xlobDataType) {
        ChangeEntry.ChangeAction action = changeEntry.getAction();
        String propName = changeEntry.getPropertyName();
        
        // Change from non-xlob to xlob;
        // OR change from xlob to non-xlob
        // OR in-place mod from xlob to xlob
        // OR in-place mod from non-xlob to non-xlob
        
        if (!AttributeTO.DataType.isXlob(xlobDataType)) {
            // Callers must route only XLOB types here.
            throw new IllegalArgumentException("DataType is not XLOB");
        }

        // A removal is expressed as setting the value to null.
        Object value = (ChangeEntry.ChangeAction.BaseObject.removeAttribute.equals(action)) ?
                null : changeEntry.getPropertyValue(0);
        
        // Passing the shared map lets XlobServerUtil see and adjust the existing rows. The
        // encryption flag is read from index 4 for removals as well.
        XlobServerUtil.SetXlobResult setBlobResult = XlobServerUtil.setXlobAttribute(
                persistedObject, persistedAttrs, 
                propName, value, xlobDataType, (AttributeTO.EncryptionFlag) changeEntry.getPropertyValue(4));
        
        Attribute[] newAttrs = setBlobResult.getNewAttributeDOs();
        Attribute[] removedAttrs = setBlobResult.getRemovedAttributeDOs();
        Attribute[] modifiedAttrs = setBlobResult.getModifiedAttributeDOs();
        
        // Delete old attributes
        for(int j = 0; j < removedAttrs.length; j++) {
            // Null entries in the result arrays are skipped.
            Attribute attr = removedAttrs[j];
            if (attr != null) {
                if (log.isTraceEnabled()) log.trace(
                        "Deleting old xlob attribute, name=" + attr.getName());
                hSession.delete(attr);
            }
        }
        
        // One timestamp is shared by all new and modified rows of this change.
        Date modifiedTime = new Date();
        
        // Save new attributes
        for(int j = 0; j < newAttrs.length; j++) {
            Attribute attr = newAttrs[j];
            // Only rows with a negative version are saved, which treats them as not yet stored.
            if (attr != null && attr.getVersion() < 0) {
                attr.setModifiedTime(modifiedTime);
                if (log.isTraceEnabled()) log.trace(
                        "Saving new xlob attribute, name=" + attr.getName());
                hSession.save(attr);
            }
        }
        
        // Simulate updating attributes
        for(int j = 0; j < modifiedAttrs.length; j++) {
            Attribute attr = modifiedAttrs[j];
            if (attr != null) {
                // Modified rows are managed entities, so only the time is set here and the flush
                // writes them.
                attr.setModifiedTime(modifiedTime);
            }
        }
    }

    /**
     * Loads the non-XLOB attribute rows named in the edited object's change log and can check
     * their versions against the edited ones.
     */
    protected Map<String, Attribute> retrieveRelatedAttributes(Session hSession, 
            BaseObject modifiedObject, BaseObject persistedObject, Map params) {
        boolean isCheckAttrVersion = params != null ? Boolean.TRUE.equals(
                Boolean.valueOf((String) params.get(PARAM_CheckAttributeVersion))) : false;
        Map<String, Attribute> attrs = new CaseInsensitiveHashMap<Attribute>();
        Set<String> attrNames = ChangeLogUtil.getPropertyNamesForAttributeChanges(
                modifiedObject.getChanges(), 
                AttributeTO.DataType.NON_XLOB_TYPES.toArray(
                new AttributeTO.DataType[AttributeTO.DataType.NON_XLOB_TYPES.size()]));
        
        // With no relevant changes, no query is run and an empty map is returned.
        if (attrNames.size() > 0) {
            Criteria criteria = hSession.createCriteria(Attribute.class)
                .add(Restrictions.eq("UUID", modifiedObject.getUUID()));
            // Names are upper-cased and compared with the nameUpper column. For changes to "Color"
            // and "size", the restriction becomes nameUpper IN ("COLOR", "SIZE").
            criteria.add(Restrictions.in("nameUpper", 
                    attrNames.stream().map(String::toUpperCase).toArray(String[]::new)));
            // The map built from the query result replaces the empty one created above.
            attrs = Attribute.toMap(criteria.list());
            if (attrs.size() != 0 && log.isDebugEnabled())
                log.debug("Found " + attrs.size() + " attributes: " + attrs.keySet());

            if (isCheckAttrVersion) {
                // Compare attribute version
                Set<String> notFound = new HashSet<String>(attrNames);
                notFound.removeAll(attrs.keySet());
                checkModifiedAttributeVersion(modifiedObject, notFound, attrs);
            }
        }         
        
        return attrs;
    }
    
    /**
     * Like retrieveRelatedAttributes, but for XLOB types. It also pulls in the sub-rows an XLOB
     * value is split into, and it does not read params.
     */
    protected Map<String, Attribute> retrieveRelatedBlobAttributes(Session hSession, BaseObject modifiedObject,
            BaseObject persistedObject, Map params) {
        Map<String, Attribute> attrs = new CaseInsensitiveHashMap<Attribute>();
        Set<String> attrNames = ChangeLogUtil.getPropertyNamesForAttributeChanges(modifiedObject.getChanges(),
                AttributeTO.DataType.XLOB_TYPES.toArray(
                        new AttributeTO.DataType[AttributeTO.DataType.XLOB_TYPES.size()]));
        if (attrNames.size() > 0) {
            Criteria criteria = hSession.createCriteria(Attribute.class)
                    .add(Restrictions.eq("UUID", modifiedObject.getUUID()));
            
            Disjunction nameCriteria = Restrictions.disjunction();
            // for the name itself
            nameCriteria.add(Restrictions.in("nameUpper", 
                            attrNames.stream().map(String::toUpperCase).toArray(String[]::new)));
            // for the subname
            Iterator<String> i = attrNames.iterator();
            while(i.hasNext()) {
                String attrName = i.next();
                // Matches rows named after the attribute plus a dot and any suffix. A change to
                // "Photo" therefore loads rows such as "PHOTO.1" along with "PHOTO" itself.
                nameCriteria.add(Restrictions.like("nameUpper", attrName.toUpperCase() + ".%"));
            }
            criteria.add(nameCriteria);
            
            attrs = Attribute.toMap(criteria.list());
            if (attrs.size() != 0 && log.isDebugEnabled())
                log.debug("Found " + attrs.size() + " blob attributes: " + attrs.keySet());
        }
        return attrs;
    }
    
    // Throw StaleObject if the attribute version and modified attribute is not the same
    private void checkModifiedAttributeVersion(BaseObject modifiedObject, 
            Set<String> notFoundAttrNames, Map<String, Attribute> persistedAttrs) {
        // The first pass compares each loaded row with the edited object's attribute of the same
        // name, current or removed. Any version difference throws StaleObject.
        Iterator<Attribute> attrs = persistedAttrs.values().iterator();
        while (attrs.hasNext()) {
            Attribute attr = attrs.next();
            
            Map<String, IAttribute> modifiedAttrs = modifiedObject.getAttributes();
            modifiedAttrs.putAll(modifiedObject.getRemovedAttributes());
            
            String attrName = attr.getName();
            IAttribute modifiedAttr = modifiedAttrs.get(attrName);
            if (modifiedAttr != null && 
                    modifiedAttr.getVersion() != attr.getVersion()) {
                throw new UpdateException.StaleObject(
                        "Persisted attribute version is different from the modified attribute, attrName=" + attrName +
                        ", persistedVersion=" + attr.getVersion() + ", modifiedVersion=" + 
                        modifiedAttr.getVersion());
            }
        }
        
        // The reason why this is here is that we do not know that a modified attribute is different
        // or the same from the previous attribute. Hence, we assume that it has changed.
        Iterator<String> notFoundAttrNamesIter = notFoundAttrNames.iterator();
        // In the second pass, a changed attribute with no row but a version of 0 or more was
        // stored before, so its row has gone and the edit is stale. A negative version marks a new
        // attribute, which passes.
        while(notFoundAttrNamesIter.hasNext()) {
            String notFoundAttrName = notFoundAttrNamesIter.next();
            IAttribute attr = modifiedObject.getAttribute(notFoundAttrName);
            if (attr != null && attr.getVersion() >= 0) {
                throw new UpdateException.StaleObject(
                    "Persisted attribute cannot be found; most likely, the attribute has "
                    + "been deleted, attrName="
                        + notFoundAttrName 
                        + ", modifiedVersion=" + attr.getVersion());
            }
        }
    }
    
    /**
     * Joins the attribute names with commas and drops the trailing comma; an empty list gives an
     * empty string.
     */
    private String getAttributeNames(List attrs) {
        StringBuffer sb = new StringBuffer();
        IAttribute attr = null;
        Iterator i = attrs.iterator();
        while(i.hasNext()) {
            attr = (IAttribute) i.next();
            sb.append(attr.getName() + ",");
        }
        if (sb.length() > 0) {
            return sb.substring(0, sb.length() - 1);
        }
        return sb.toString();
    }

    public HibernatePersistenceProvider getHibernatePersistenceProvider() {
        return hpProvider;
    }
    
    /**
     * Update last-modified-time information
     */
    protected void updateLastModifiedInformation(ISession amSession,
            IEditableBaseObject baseObject, Map params) {
        // The parameter is cast to BaseObject, so only that implementation is accepted.
        BaseObject bo = (BaseObject) baseObject;
        
        Date now = new Date();
        // The actor stays null when there is no session.
        String actorUUID = null;
        
        if (amSession != null) {
            // Compared by identity with the shared server session. Changes made by the server are
            // attributed to the server's UUID, all others to the session's user.
            if (amSession == getServerSession()) {
                IServer server = getServer();
                actorUUID = server != null ? server.getUUID() : null;
            } else {
                actorUUID = amSession.getUserUUID();
            }
        }
        
        // The creator is set only for new objects, and the created time only if none was given, so
        // an existing creation record is never overwritten here.
        if (bo.isNew()) {
            if (bo.getCreatedTime() == null) {
                bo.setCreatedTime(now);
            }
            bo.setCreator(actorUUID);
        }
        
        bo.setModifiedTime(now);
        bo.setModifier(actorUUID);
        
        // Admin modification is recorded only for non-server sessions
        if (amSession != null && amSession != getServerSession()) {
            bo.setAdminModifiedTime(now);
            bo.setAdminModifier(actorUUID);
        } 
    }
            
    /**
     * Returns the shared server session that updateLastModifiedInformation compares against by
     * reference.
     */
    private ISession getServerSession() {
        return com.galtenex.am.core.auth.Session.SERVER_SESSION;
    }
    
    /**
     * Returns false when another object has the same id, class name and parent, or has the same id
     * and class with a null parent as well. The object's own row is excluded by UUID. For example,
     * a count of 1 means one other object clashes, and invokeObjectChanges throws
     * ConstraintViolated.
     */
    private boolean isUnique_IdObjectClassParentUUID(ISession amSession, Session hSession, IBaseObject baseObject, 
            Map params) {
        Query query = hSession.createQuery(
                baseObject.getParentUUID() == null ? 
            QUERY_IS_UNIQUE_Id_ObjectClass_ParentUUIDIsNULL :
            QUERY_IS_UNIQUE_Id_ObjectClass_ParentUUID);
        
        query.setParameter("id", baseObject.getId());
        query.setParameter("objectClass", baseObject.getObjectClass().name());
        query.setParameter("uuid", baseObject.getUUID());
        // The parentUUID parameter exists only in the non-null query, so it is bound only when
        // there is a parent.
        if (baseObject.getParentUUID() != null) {
            query.setParameter("parentUUID", baseObject.getParentUUID());
        }
        
        Number count = (Number) query.uniqueResult();
        
        // A null count is treated as unique.
        if (count != null && count.intValue() > 0) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Builds one line per entry for the debug log. Any exception while reading the map is logged
     * and an empty string returned, so diagnostics never break the caller.
     */
    private String dumpMap(Map map) {
        try {
            StringBuffer sb = new StringBuffer();
            Iterator i = map.keySet().iterator();
            
            while(i.hasNext()) {
                Object key = i.next();
                sb.append("\n" + key + "=" + map.get(key));
            }
            return sb.toString();
        } catch(Exception e) {
            log.debug("Exception occured when dumping map=" + map + ", msg=" + e.getMessage(), e);
            return "";
        }
    }
	
    /**
     * Fetches the complete server from the provider's server context on first use and caches it.
     * The second null check inside the lock keeps two threads from both fetching it.
     */
    protected IServer getServer() {
        if (server == null) {
            synchronized (this) {
                if (server == null) {
                    server = getHibernatePersistenceProvider().getServerContext().getCompleteServer();
                }
            }
        }
        return server;
    }

    /**
     * Subclasses may return a different method map to expose setters of their own object types to
     * invokeObjectChange.
     */
    protected Map<String, Method> getMethods() {
        return METHODS;
    }
    
}
