/*
 * Applies group-specific change entries to a persisted group inside a Hibernate session. Adding a
 * user or token creates a MemberOf TwoWayRelation, made through the TwoWayRelation handler, that
 * points from the member to the group. Removing one looks up that relation by member UUID, group
 * UUID and relation name and deletes it. A setId action writes the id directly, and every other
 * action is passed to the base handler.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.TwoWayRelation;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.EnumConstant.RelationNameTO;
import com.galtenex.am.infra.ChangeEntry.ChangeAction;

import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Handler for Group. Object type specific Handle handling for group.
 */
public class GroupHandler extends BaseObjectHandler {
	private static final Logger log = LogManager.getLogger(GroupHandler.class);

	/**
	 * Instantiates a new group handler.
	 */
	public GroupHandler(HibernatePersistenceProvider hpProvider) {
		super(hpProvider);
	}

	/**
	 * Invoke specific handling for modifications to the object.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected void invokeObjectChange(ISession amSession, Session hSession, BaseObject modifiedObject,
			BaseObject persistedObject, Map<String, Attribute> persistedAttrs, ChangeEntry changeEntry, Map params) {

		ChangeAction action = changeEntry.getAction();
		// Property values are positional: index 0 holds the id or member UUID, and for add actions
		// index 1 holds the member's object class.
		Object[] propValues = changeEntry.getPropertyValues().toArray();

		IHibernateObjectHandler relationHandler = getHibernatePersistenceProvider().getHandler(ObjectClass.TwoWayRelation);

		// Handle special base object properties not mapped by handler.
		if (ChangeAction.BaseObject.setId.equals(action)) {
			// Set id
			persistedObject.setId((String) propValues[0]);

		} else if (ChangeAction.Group.addUser.equals(action) || ChangeAction.Group.addToken.equals(action)) {
			// Add memberID
			String baseObjectUUID = (String) propValues[0];
			ObjectClass baseObjectClass = (ObjectClass) propValues[1];

			// User additions are skipped when the group is not in the system store. Token
			// additions have no such check and always create a relation.
			if (ChangeAction.Group.addUser.equals(action) && !persistedObject.isInSystemStore()) {
				log.info("Only joining membership of internal/external user to internal group is handled, grpUUID="
						+ persistedObject.getUUID());
				return;
			}
			TwoWayRelation membership = (TwoWayRelation) relationHandler.create(amSession, hSession, ObjectClass.TwoWayRelation,
					params);

			// Object1 is the member and object2 the group, the same orientation that the removal
			// query below matches on.
			membership.setName(RelationNameTO.MemberOf);
			membership.setObject1UUID(baseObjectUUID);
			membership.setObject1Class(baseObjectClass);
			membership.setObject2(persistedObject);

			relationHandler.save(amSession, hSession, membership, params);

		} else if (ChangeAction.Group.removeUser.equals(action) || ChangeAction.Group.removeToken.equals(action)) {
			// Remove memberID
			String baseObjectUUID = (String) propValues[0];

			Criteria crit = hSession.createCriteria(TwoWayRelation.class);

			crit.add(Restrictions.eq("object1UUID", baseObjectUUID));
			crit.add(Restrictions.eq("object2UUID", persistedObject.getUUID()));
			crit.add(Restrictions.eq("name", RelationNameTO.MemberOf));

			// uniqueResult returns null when no membership exists, and then nothing is deleted.
			// Hibernate throws if more than one row matches.
			TwoWayRelation membership = (TwoWayRelation) crit.uniqueResult();
			if (membership != null) {
				IHibernateObjectHandler handler = getHibernatePersistenceProvider().getHandler(ObjectClass.TwoWayRelation);
				handler.delete(amSession, hSession, membership, params);
			}

		} else {
			// Forward all other actions to super class.
			super.invokeObjectChange(amSession, hSession, modifiedObject, persistedObject, persistedAttrs, changeEntry, params);
		}

	}

	/**
	 * Return name of object handled by handler (Group).
	 */
	@Override
	public String getHandledObject() {
		return ObjectClass.Group.name();
	}
}
