/*
 * Handles Hibernate persistence for PinMailer objects and the PinMailerAttribute rows linked to
 * them by UUID. create hands out a new, unsaved mailer with a fresh UUID. edit only marks the
 * given instance editable. save delegates to persist, which synchronizes the attribute rows with
 * the mailer's in-memory attributes and flushes. If the mailer is flagged as deleting, persist
 * then removes the mailer and all its attribute rows.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IEditable;
import com.galtenex.am.core.IReadOnly;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.pinmailer.PinMailer;
import com.galtenex.am.core.pinmailer.PinMailerAttribute;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.util.ClassUtil;
import com.galtenex.am.util.UUIDUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class PinMailerHandler implements IHibernateObjectHandler {

    private static final Logger log = LogManager.getLogger(PinMailerHandler.class);

    private final HibernatePersistenceProvider hpProvider;

    public PinMailerHandler(HibernatePersistenceProvider hpProvider) {
        this.hpProvider = hpProvider;
    }

    @Override
    public ISaveable create(ISession amSession, Session session, EnumConstant.ObjectClass objectClass, Map params) {
        PinMailer pm = new PinMailer();
        pm.setUUID(UUIDUtil.nextUUID(PinMailer.class));
        // The new flag marks an object that has no database row yet; nothing is written until save
        // or persist.
        pm.setNew(true);
        return pm;
    }

    @Override
    public void delete(ISession amSession, Session session, IReadOnly object, Map params) {
        if (object instanceof PinMailer) {
            PinMailer pm = (PinMailer) object;
            // The attribute rows are not removed by this call. The bulk HQL below deletes every
            // row sharing the mailer's UUID, whatever its name or part index.
            session.delete(pm);

            int updatedRows = session.createQuery("delete from PinMailerAttribute where UUID=:uuid")
                    .setString("uuid", pm.getUUID())
                    .executeUpdate();

            // updatedRows is the count returned by executeUpdate, that is, the number of attribute
            // rows deleted.
            log.info("Deleted PinMailer uuid="+pm.getUUID()+", id="+pm.getId()+", entryUId="+pm.getEntryUId()
                    +", num of attributes="+updatedRows);
        }
        else {
            throw new IllegalArgumentException("Object is not "+ PinMailer.class.getName() +
                    ", object="+object.getClass());
        }
    }

    @Override
    public IEditable edit(ISession amSession, Session session, IReadOnly object, Map params) {
        if (object == null || !(object instanceof PinMailer))
            throw new IllegalArgumentException("Invalid object, object="+object+
                    ". Object should be an instance of PinMailer implementation");

        PinMailer pm = (PinMailer) object;
        // The same instance is returned, only flagged editable; no copy is made.
        pm.setEditable(true);

        return pm;
    }

    @Override
    public IReadOnly getComplete(ISession amSession, Session session, IReadOnly object, Map params) {
        // No extra loading is done; the argument is returned as is.
        return object;
    }

    @Override
    public IReadOnly[] getComplete(ISession amSession, Session session, IReadOnly[] objects, Map params) {
        return objects;
    }

    @Override
    public String getHandledObject() {
        return ClassUtil.getClassShortName(PinMailer.class);
    }

    @Override
    public void persist(ISession amSession, Session session, ISaveable object, Map params) {
        if (object == null || !(object instanceof PinMailer))
            throw new IllegalArgumentException("Invalid object, object="+object+
                    ". Object should be an instance of "+ PinMailer.class.getName());

        PinMailer pm = (PinMailer) object;

        if (log.isDebugEnabled()) {
            log.debug("Saving PinMailer uuid="+pm.getUUID()+", id="+pm.getId()+", version="+pm.getVersion());
        }

        // Snapshots the stored attribute rows before anything is saved. Each row is keyed as
        // name.partIndex, so name pin with part 2 becomes pin.2. If two rows share a key, the
        // later row wins.
        List<PinMailerAttribute> queryResult = session.createCriteria(PinMailerAttribute.class)
                .add(Restrictions.eq("UUID", pm.getUUID()))
                .list();
        Map<String, PinMailerAttribute> persistedAttrs = new HashMap<>();
        for (PinMailerAttribute i : queryResult) {
            persistedAttrs.put(i.getName()+"."+i.getPartIndex(), i);
        }

        if (log.isDebugEnabled()) {
            log.debug("PinMailerAttributes persisted in the database: "+persistedAttrs.keySet());
        }

        // The mailer row is written first; its attributes follow.
        session.saveOrUpdate(pm);

        // Attributes whose key already has a stored row are merged; any other attribute is
        // inserted as a new row.
        for (PinMailerAttribute i : pm.getInternalAttributes().values()) {
            PinMailerAttribute persistedAttr = persistedAttrs.get(i.getName() + "." + i.getPartIndex());

            if (persistedAttr != null) {
                if (log.isTraceEnabled())
                    log.trace("Updating PinMailerAttribute name="+i.getName()+", partIndex="+i.getPartIndex());

                // The matching row is already loaded into this session by the query above. merge
                // copies state onto the session's instance instead of attaching a second object.
                session.merge(i);
            }
            else {
                if (log.isTraceEnabled())
                    log.trace("Saving PinMailerAttribute name=" + i.getName() + ", partIndex=" + i.getPartIndex());

                session.save(i);
            }
        }

        // Stored keys are compared against the keys of the internal attribute map. That map must
        // therefore use the same name.partIndex form, or rows still in use would be deleted here.
        Set<String> removedNames = new HashSet<>(persistedAttrs.keySet());
        removedNames.removeAll(pm.getInternalAttributes().keySet());

        for (String i : removedNames) {
            PinMailerAttribute persistedAttr = persistedAttrs.get(i);

            if (persistedAttr != null) {
                if (log.isTraceEnabled())
                    log.trace("Deleting PinMailerAttribute name="+persistedAttr.getName()+
                            ", partIndex="+persistedAttr.getPartIndex());

                session.delete(persistedAttr);
            }
        }

        // Writes all pending inserts, updates and deletes before the optional deletion below,
        // whose bulk HQL works directly on database rows.
        session.flush();

        // A mailer flagged as deleting is saved first and only then deleted, together with all of
        // its attribute rows.
        if (pm.isDeleting()) {
            delete(amSession, session, pm, params);
        }
    }

    @Override
    public void save(ISession amSession, Session session, ISaveable object, Map params) {
        // save and persist behave identically.
        persist(amSession, session, object, params);
    }

}
