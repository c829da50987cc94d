/*
 * Applies recorded changes to a persisted token group. The setId action copies the new id onto the
 * stored object. The addToken action builds a MemberOf TwoWayRelation with the token as object1
 * and the group as object2, and saves it through the TwoWayRelation handler. The removeToken
 * action finds that relation by token UUID, group UUID and name, and deletes it through the same
 * handler. Every other action falls through to BaseObjectHandler.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.TwoWayRelation;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * The Class TokenGroupHandler.
 *
 * @category Infrastructure
 * @resp-object TokenGroup
 *
 */
public class TokenGroupHandler extends BaseObjectHandler {

	public TokenGroupHandler(HibernatePersistenceProvider hpProvider) {
		super(hpProvider);
	}

	@Override
	protected void invokeObjectChange(ISession amSession, Session session, BaseObject modifiedObject,
			BaseObject persistedObject, Map<String, Attribute> persistedAttrs,
			ChangeEntry changeEntry, @SuppressWarnings("rawtypes") Map params) {
		// For each action handled here, the first property value is taken as a String. An empty
		// value list makes get(0) throw IndexOutOfBoundsException.
		ChangeEntry.ChangeAction changeAction = changeEntry.getAction();
		List<Object> propertyValues = changeEntry.getPropertyValues();
		if(changeAction.equals(ChangeEntry.ChangeAction.BaseObject.setId)) {
			persistedObject.setId((String) propertyValues.get(0));
		} else
		if (changeAction.equals(ChangeEntry.ChangeAction.TokenGroup.addToken)) {
			// For addToken, the single property value is the token's UUID.
			String tokenUUID = (String) propertyValues.get(0);
			@SuppressWarnings("unchecked")
			IHibernateObjectHandler handler = getHibernatePersistenceProvider()
				.getHandler(EnumConstant.ObjectClass.TwoWayRelation);
			// Creation and saving go through the registered handler, not directly through the
			// session. That way save can skip an existing identical relation and queue its
			// AddRelation event.
			TwoWayRelation relation = (TwoWayRelation) handler.create(amSession, session,
					EnumConstant.ObjectClass.TwoWayRelation, params);
			// The member is always object1 and the container is always object2. The removeToken
			// query below depends on this direction.
			relation.setName(EnumConstant.RelationNameTO.MemberOf);
			relation.setObject1UUID(tokenUUID).
				setObject1Class(EnumConstant.ObjectClass.Token);
			relation.setObject2(persistedObject).
				setObject2Class(EnumConstant.ObjectClass.TokenGroup);
			handler.save(amSession, session, relation, params);
		} else
		if (changeAction.equals(ChangeEntry.ChangeAction.TokenGroup.removeToken)) {
			// This query relies on the relation triple being unique. Hibernate's uniqueResult
			// throws if more than one row matches, and TwoWayRelationHandler.save does not store
			// duplicates.
			String tokenUUID = (String) propertyValues.get(0);
			// Retrieve the representative entity in Hibernate
			TwoWayRelation relation = (TwoWayRelation) session.createCriteria(TwoWayRelation.class).
					add(Restrictions.eq("object1UUID", tokenUUID)).
					add(Restrictions.eq("object2UUID", persistedObject.getUUID())).
					add(Restrictions.eq("name", EnumConstant.RelationNameTO.MemberOf)).uniqueResult();
			// If no matching relation is found, removing a token that is not a member does
			// nothing: it raises no error and reports no event.
			if(relation != null) {
				@SuppressWarnings("unchecked")
				IHibernateObjectHandler handler = getHibernatePersistenceProvider()
					.getHandler(EnumConstant.ObjectClass.TwoWayRelation);
				// Deleting through the handler, not the session, also queues a DeleteRelation
				// event.
				handler.delete(amSession, session, relation, params);
			}
		} else super.invokeObjectChange(amSession, session, modifiedObject, persistedObject,
			persistedAttrs, changeEntry, params);
	}

	@Override
	public String getHandledObject() {
		return EnumConstant.ObjectClass.TokenGroup.name();
	}
}
