/*
 * Specializes the base object handler for segments. A parent change is accepted only for a new
 * segment, and only when the parent UUID is internal. In that case the parent is copied onto the
 * persisted object and Ancestry rows are written linking the segment to its parent and to each of
 * the parent's ancestors. A parent change on a stored segment is rejected, and every other change
 * goes to the base handler. Deletion is refused while any object names the segment as its parent;
 * otherwise the base delete runs and the segment's ancestry rows are removed.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IReadOnly;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.Ancestry;
import com.galtenex.am.core.impl.Segment;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.util.UUIDUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class SegmentHandler extends BaseObjectHandler {

    private static final Logger log = LogManager.getLogger(SegmentHandler.class);

    public SegmentHandler(HibernatePersistenceProvider hpProvider) {
        super(hpProvider);
    }

    @Override
    protected void invokeObjectChange(ISession amSession, Session session,
            BaseObject modifiedObject, BaseObject persistedObject, Map<String, Attribute> persistedAttrs,
            ChangeEntry changeEntry, Map params)
    {
        ChangeEntry.ChangeAction action = changeEntry.getAction();
        // For setParentUUID, the first property value is the new parent UUID.
        Object[] propValues = changeEntry.getPropertyValues().toArray();

        if (ChangeEntry.ChangeAction.BaseObject.setParentUUID.equals(action) ) {
            if (modifiedObject.isNew()) {
                // modifying of parentUUID is allowed only for a new object
                String parentUUID = (String) propValues[0];
                if (!UUIDUtil.isExternal(parentUUID)) {
                    // only joining to internal segment is allowed
                    persistedObject.setParentUUID(modifiedObject.getParentUUID());
                    persistedObject.setParentObjectClass(modifiedObject.getParentObjectClass());

                    // A null parent writes no ancestry rows.
                    if (modifiedObject.isNew() && modifiedObject.getParentUUID()!=null) {
                        // update all cached ancestry of the new object
                        List<Ancestry> parentAncs = session.createCriteria(Ancestry.class)
                                .add(Restrictions.eq("descendant", modifiedObject.getParentUUID()))
                                .list();
                        // Each ancestor of the parent becomes an ancestor of the new segment, one
                        // generation further away. For example, if R is recorded at gap 2 above
                        // parent P, R is recorded at gap 3 above the new segment.
                        for (Ancestry pa : parentAncs) {
                            Ancestry ancestry = new Ancestry();
                            ancestry.setType(EnumConstant.AncestryType.Segment);
                            ancestry.setAncestor(pa.getAncestor());
                            ancestry.setAncestorClass(pa.getAncestorClass());
                            ancestry.setDescendant(modifiedObject.getUUID());
                            ancestry.setDescendantClass(modifiedObject.getObjectClass());
                            ancestry.setGenerationGap(pa.getGenerationGap()+1);

                            session.save(ancestry);
                        }
                        // The parent must be stored as a Segment; an empty result makes get(0)
                        // throw IndexOutOfBoundsException.
                        Segment parent = (Segment)session.createCriteria(Segment.class)
                                .add(Restrictions.eq("UUID", modifiedObject.getParentUUID()))
                                .list().get(0);
                        Ancestry ancestry = new Ancestry();
                        ancestry.setType(EnumConstant.AncestryType.Segment);
                        ancestry.setAncestor(parent.getUUID());
                        ancestry.setAncestorClass(parent.getObjectClass());
                        ancestry.setDescendant(modifiedObject.getUUID());
                        ancestry.setDescendantClass(modifiedObject.getObjectClass());
                        // The direct link to the parent is written separately, with gap 1.
                        ancestry.setGenerationGap(1);

                        session.save(ancestry);
                    }
                }
                else {
                    // An external parent is only logged. The change is dropped without an
                    // exception, so the segment keeps its previous parent.
                    log.info("Only joining to internal segment is allowed, parentUUID="+parentUUID);
                }
            }
            else {
                // Any parent change on a segment that is already stored is refused.
                throw new UpdateException.ConstraintViolated("Moving of segment is not supported");
            }
        }
        else {
            super.invokeObjectChange(amSession, session,
                    modifiedObject, persistedObject, persistedAttrs, changeEntry, params);
        }
    }

    @Override
    public void delete(ISession amSession, Session session, IReadOnly object, Map params) {
        Segment seg = (Segment) object;

        // disallow delete if there's child objects
        Query q = session.createQuery("select UUID,id from BaseObject where parentUUID=?");
        // Marks the child lookup's results as cacheable.
        q.setCacheable(true);
        q.setString(0, seg.getUUID());

        List list = q.list();
        // Any object whose parentUUID is this segment blocks the deletion, whatever its class.
        if (list.size()>0) {
            // has child objects
            UpdateException e = new UpdateException.ObjectIsBeingUsed("Segment has child objects: "+list.size());
            e.setMessageLabel("Exc_ObjectContainsOtherObjects_1");
            ArrayList<String> args = new ArrayList<>();
            StringBuffer buf=new StringBuffer();
            for (int i=0; i<list.size(); i++) {
                Object[] row = (Object[]) list.get(i);
                if (buf.length()>0)
                    buf.append(", ");
                // Column 1 is id, because the query selects UUID and id. Children with ids 7 and 9
                // give the single message argument "7, 9".
                buf.append(row[1]);
            }
            args.add(buf.toString());
            e.setMessageArgs(args);
            throw e;
        }

        // The base delete runs first, and then only the rows naming this segment as descendant are
        // removed.
        super.delete(amSession, session, object, params);

        q = session.createQuery("delete from Ancestry where descendant=?");
        q.setString(0, seg.getUUID());
        q.executeUpdate();
    }

    @Override
    public String getHandledObject() {
        return EnumConstant.ObjectClass.Segment.name();
    }

}
