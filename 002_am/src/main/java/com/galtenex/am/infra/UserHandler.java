/*
 * Applies recorded changes to a persisted user. The setId action copies the new id. The addGroup
 * action stores a MemberOf TwoWayRelation with the user as object1 and the group as object2, but
 * only for groups whose UUID UUIDUtil.isExternal rejects. The removeGroup action looks that
 * relation up by user UUID, group UUID and name, and deletes it through the TwoWayRelation
 * handler. Other actions go to BaseObjectHandler.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.TwoWayRelation;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.util.UUIDUtil;

import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class UserHandler extends BaseObjectHandler {

	private final static Logger log = LogManager.getLogger(UserHandler.class);

	public UserHandler(HibernatePersistenceProvider hpProvider) {
		super(hpProvider);
	}

	@Override
	protected void invokeObjectChange(ISession amSession,
			Session session, BaseObject modifiedObject,
			BaseObject persistedObject, Map<String, Attribute> persistedAttrs,
			ChangeEntry changeEntry, @SuppressWarnings("rawtypes") Map params) {
		ChangeEntry.ChangeAction action = changeEntry.getAction();
		// Each handled action reads propValues[0]. An empty value list throws
		// ArrayIndexOutOfBoundsException.
		Object[] propValues = changeEntry.getPropertyValues().toArray();
		if(ChangeEntry.ChangeAction.BaseObject.setId.equals(action)) {
			persistedObject.setId((String) propValues[0]);
		} else if(ChangeEntry.ChangeAction.User.addGroup.equals(action)) {
			String grpUUID = (String) propValues[0];
			// For an external group UUID, the membership is only logged and no relation is stored.
			if(UUIDUtil.isExternal(grpUUID)) {
				log.info("Only joining membership of internal/external user to" +
					" internal group is handled, groupUUID=" + grpUUID);
				// This early return skips the base handler entirely for this action.
				return;
			}

			@SuppressWarnings("unchecked")
			IHibernateObjectHandler handler = getHibernatePersistenceProvider()
				.getHandler(EnumConstant.ObjectClass.TwoWayRelation);
			// The relation is created and saved through the registered handler. That handler skips
			// an existing identical triple and queues an AddRelation event.
			TwoWayRelation membership = (TwoWayRelation)
					handler.create(amSession, session, EnumConstant.ObjectClass.TwoWayRelation, params);
			membership.setName(EnumConstant.RelationNameTO.MemberOf);
			// The user is object1 and the group is object2, the same member-then-container
			// direction that the removeGroup query matches on.
			membership.setObject1(persistedObject);
			membership.setObject2UUID(grpUUID).
				setObject2Class(EnumConstant.ObjectClass.Group);
			handler.save(amSession, session, membership, params);
		} else if(ChangeEntry.ChangeAction.User.removeGroup.equals(action)) {
			String grpUUID = (String) propValues[0];
			// Removal has no external-UUID check. It deletes whatever single MemberOf relation
			// matches. Hibernate's uniqueResult throws if several rows match.
			TwoWayRelation membership = (TwoWayRelation) session.createCriteria(TwoWayRelation.class).
					add(Restrictions.eq("object1UUID", persistedObject.getUUID())).
					add(Restrictions.eq("object2UUID", grpUUID)).
					add(Restrictions.eq("name", EnumConstant.RelationNameTO.MemberOf)).uniqueResult();
			// A missing membership makes the removal a no-op, with no exception and no event.
			if(membership != null) {
				@SuppressWarnings("unchecked")
				IHibernateObjectHandler hnd = getHibernatePersistenceProvider().
						getHandler(EnumConstant.ObjectClass.TwoWayRelation);
				hnd.delete(amSession, session, membership, params);
			}
		} else {
			// Any action not handled above, including plain attribute changes, is left to
			// BaseObjectHandler.
			super.invokeObjectChange(amSession, session,
				modifiedObject, persistedObject, persistedAttrs, changeEntry, params);
		}
	}

	@Override public String getHandledObject() {
		return EnumConstant.ObjectClass.User.name();
	}
}
