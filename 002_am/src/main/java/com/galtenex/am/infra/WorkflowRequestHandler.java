/*
 * Stores and loads workflow requests through Hibernate, keeping each request's attributes as
 * separate Attribute rows keyed by the request's UUID. create builds an unsaved request with a
 * fresh UUID, and getComplete loads the attribute rows for many requests in one query, joins split
 * XLOB parts back into whole values and attaches them; edit does the same and then marks the
 * request editable. persist, also reached through save, matches the request's current and removed
 * attributes against the stored rows, saves or deletes the request itself, flushes, and then puts
 * the stored attribute values back into the request. Splitting and joining of XLOB values is left
 * to XlobServerUtil.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IAttribute;
import com.galtenex.am.core.IEditable;
import com.galtenex.am.core.IReadOnly;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.AttributeImpl;
import com.galtenex.am.core.workflow.WorkflowRequest;
import com.galtenex.am.core.workflow.WorkflowRequestMediator;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.UUIDUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class WorkflowRequestHandler implements IHibernateObjectHandler {
    private static final Logger log = LogManager.getLogger(WorkflowRequestHandler.class);

    /** The dao context of this persistence provider.*/
    private final HibernatePersistenceProvider hpProvider;

    public WorkflowRequestHandler(HibernatePersistenceProvider hpProvider) {
        this.hpProvider = hpProvider;
    }

    /**
     * objectClass and params are not used; the new flag keeps persist from looking up and evicting
     * an earlier copy of this request.
     */
    @Override
    public ISaveable create(ISession amSession, org.hibernate.Session session, EnumConstant.ObjectClass objectClass, Map params) {
        WorkflowRequest wr = new WorkflowRequest();
        WorkflowRequestMediator.setUUID(wr, UUIDUtil.nextUUID(WorkflowRequest.class));
        WorkflowRequestMediator.setNew(wr, true);
        return wr;
    }

    @Override
    public void delete(ISession amSession, Session hSession, IReadOnly object, Map params) {
        if (object==null || !(object instanceof WorkflowRequest))
            throw new IllegalArgumentException("Object is not an instance of WorkflowRequest"+(object!=null ? ", object class="+object.getClass() : "")+", object="+object);

        hSession.delete(object);
    }

    @Override
    public IEditable edit(ISession amSession, Session hSession, IReadOnly object, Map params) {
        if (object==null || !(object instanceof WorkflowRequest))
            throw new IllegalArgumentException("Object is not an instance of WorkflowRequest"+(object!=null ? ", object class="+object.getClass() : "")+", object="+object);

        WorkflowRequest wr = (WorkflowRequest) getComplete(amSession, hSession, object, params);
        WorkflowRequestMediator.setEditable(wr, true);
        return wr;
    }

    @Override
    public IReadOnly getComplete(ISession amSession, Session hSession, IReadOnly object, Map params) {
        // Wraps the single object in a one-element array so it goes through the same bulk query.
        return getComplete(amSession, hSession, new IReadOnly[] {object}, params)[0];
    }

    @Override
    public IReadOnly[] getComplete(ISession amSession, Session hSession, IReadOnly[] objects, Map params) throws QueryException {
        Preconditions.checkNull(objects, "Invalid objects, objects="+objects+". Objects should not be NULL");

        if (objects.length==0) return objects;

        // Collect UUIDs
        String[] uuids = new String[objects.length];
        for (int i=0; i<objects.length; i++) {
            IReadOnly object = objects[i];
            if (object==null || !(object instanceof WorkflowRequest))
                throw new SystemException.JavaRuntimeException("Invalid object, object #"+i+"="+object+". Object should be an instance of WorkflowRequest");

            uuids[i] = ((WorkflowRequest)object).getUUID();
        }

        // Retrieve attribute map
        Map<String,Map<String,Attribute>> attrMap = new HashMap<>();
        // One query with an IN list covers all requests; its rows are grouped below into UUID to
        // (attribute name to row).
        Query query = hSession.createQuery("from Attribute a where a.UUID in (:uuids) order by a.UUID asc").setParameterList("uuids", uuids);
        // Query caching is on unless params sets "persistence.query.cache" to false.
        query.setCacheable(MapUtil.getPropertyAsBoolean(params, "persistence.query.cache", true));
        List<Attribute> result = query.list();
        for (Attribute attr : result) {
            Map<String,Attribute> attrList = attrMap.get(attr.getUUID());
            if (attrList==null) {
                attrList = new HashMap<>();
                attrMap.put(attr.getUUID(), attrList);
            }

            // If two rows share a UUID and a name, the one listed later replaces the earlier one.
            attrList.put(attr.getName(), attr);
        }

        // Put the attribute map into the objects
        for (int i=0; i<objects.length; i++) {
            WorkflowRequest wr = (WorkflowRequest) objects[i];
            Map<String, Attribute> attrDOs = attrMap.get(wr.getUUID());
            // A request with no stored attribute rows is left unchanged.
            if (attrDOs!=null) {
                // Join XLOB attributes
                XlobServerUtil.joinXlobAttributes(attrDOs);

                // Convert to attributes and put into workflow request
                List<IAttribute> attrList = new ArrayList<>(attrDOs.size());
                for (Attribute a : attrDOs.values())
                    attrList.add(a.toAttributeImpl());

                wr.addAttributes(attrList.toArray(new IAttribute[attrList.size()]));
            }
        }

        return objects;
    }

    @Override
    public String getHandledObject() {
        return EnumConstant.ObjectClass.WorkflowRequest.name();
    }

    @Override
    public void persist(ISession amSession, org.hibernate.Session hSession, ISaveable object, Map params) {
        if (object==null || !(object instanceof WorkflowRequest))
            throw new IllegalArgumentException("Invalid object, object="+object+". Object should be an instance of WorkflowRequest");

        WorkflowRequest wr = (WorkflowRequest) object;

        // Stored rows for this request, by name; the steps below keep this map in line with what
        // is saved or deleted, so it can be put back into the request at the end.
        Map<String, Attribute> persistedAttrs = retrieveRelatedAttributes(hSession, wr, params);

        // One timestamp is shared by every row changed in this call.
        Date modifiedTime = new Date();

        // Handle new or modified attributes
        for (IAttribute attr : wr.getAttributes().values()) {
            if (AttributeTO.DataType.isXlob(attr.getDataType())) {
                // This attribute is a LOB
                if (log.isTraceEnabled()) log.trace("Saving xlob attribute, name="+attr.getName()+", value="+attr.getObjectValue());

                // Split the LOB into header and part attributes
                XlobServerUtil.SetXlobResult result = XlobServerUtil.setXlobAttribute(wr, persistedAttrs, attr.getName(), attr.getObjectValue(), attr.getDataType(), attr.getEncryptionFlag());

                // Save new XlobParts
                for (Attribute i : result.getNewAttributeDOs()) {
                    // setXlobAttribute has already put these rows into persistedAttrs; here they
                    // only need saving.
                    i.setModifiedTime(modifiedTime);
                    if (log.isTraceEnabled()) log.trace("Saving new xlob attribute, name="+i.getName());
                    hSession.save(i);
                }

                // Update modified time for XlobHeader and XlobParts
                for (Attribute i : result.getModifiedAttributeDOs()) {
                    // These rows were loaded through this session, so changing them is enough for
                    // the flush to write them.
                    i.setModifiedTime(modifiedTime);
                }

                // Delete deleted XlobParts
                for (Attribute i : result.getRemovedAttributeDOs()) {
                    if (log.isTraceEnabled()) log.trace("Removing xlob attribute, name="+i.getName());
                    hSession.delete(i);
                }
            } else if (AttributeTO.DataType.isXlobPart(attr.getDataType())) {
                /*
                 * XlobPart should only be saved as part of XlobHeader
                 * Skip it to prevent error
                 */
                continue;
            } else if (!((AttributeImpl) attr).isNew()) {
                // Old attribute
                if (log.isTraceEnabled()) log.trace("Saving attribute, name="+attr.getName());
                // A non-new attribute is expected to have a stored row of the same name here.
                Attribute attrDO = persistedAttrs.get(attr.getName());
                attrDO.setValue(attr);
                attrDO.setModifiedTime(modifiedTime);
            } else {
                // New attribute
                if (log.isTraceEnabled()) log.trace("Saving new attribute, name="+attr.getName());

                Attribute attrDO = new Attribute((AttributeImpl) attr);
                attrDO.setModifiedTime(modifiedTime);
                hSession.save(attrDO);

                // Recorded so the attributes put back into the request at the end include this
                // row.
                persistedAttrs.put(attrDO.getName(), attrDO);
            }
        }

        // Handle removed attributes
        for (IAttribute attr : wr.getRemovedAttributes().values()) {
            if (log.isTraceEnabled()) log.trace("Deleting old xlob attribute, name="+attr.getName());
            // Removal goes by name; a removed attribute with no stored row is only logged.
            Attribute attrDO = persistedAttrs.get(attr.getName());
            if (attrDO!=null) {
                hSession.delete(attrDO);
                persistedAttrs.remove(attrDO.getName());
            } else {
                if (log.isDebugEnabled()) log.debug("Attribute does not exist, skip the deletion, name="+attr.getName());
            }
        }

        // Handle main object
        if (wr.isDeleting()) {
            // Workflow is in DELETING state
            delete(amSession, hSession, wr, params);
        } else {
            // Normal save
            if (!wr.isNew() && !hSession.contains(wr)) {
                // Evict the instance already held by this session before saving wr
                Object sample = hSession.get(WorkflowRequest.class, wr.getUUID());
                // saveOrUpdate fails if the session already holds another instance with the same
                // identifier, so that copy is evicted before saving wr.
                if (sample!=null) hSession.evict(sample);
            }

            hSession.saveOrUpdate(wr);
        }

        // Flush the changes so the modified objects can be read from database
        hSession.flush();

        // Join XLOB attributes and put modified attributes into workflow request
        XlobServerUtil.joinXlobAttributes(persistedAttrs);
        // After the join, persistedAttrs holds one whole-valued entry per XLOB and no part
        // entries, so the request gets back full values rather than pieces.
        List<IAttribute> modifiedAttrs = new ArrayList<>(persistedAttrs.size());
        for (Attribute i : persistedAttrs.values())
            modifiedAttrs.add((i).toAttributeImpl());
        wr.addAttributes(modifiedAttrs.toArray(new IAttribute[modifiedAttrs.size()]));
    }

    @Override
    public void save(ISession amSession, Session hSession, ISaveable object, Map params) {
        // Saving and persisting are the same operation for workflow requests.
        persist(amSession, hSession, object, params);
    }

    /**
     * Loads every stored attribute row whose UUID equals the object's; persist looks the map up by
     * attribute name.
     */
    protected Map<String, Attribute> retrieveRelatedAttributes(Session hSession, AbstractHasAttributes modifiedObject, Map params) {
        // Collect entities
        Criteria criteria = hSession.createCriteria(Attribute.class).add(Restrictions.eq("UUID", modifiedObject.getUUID()));
        Map<String,Attribute> attrs = Attribute.toMap(criteria.list());
        if (log.isDebugEnabled()) log.debug("Found "+attrs.size()+" attributes: "+attrs.keySet());
        return attrs;
    }
}
