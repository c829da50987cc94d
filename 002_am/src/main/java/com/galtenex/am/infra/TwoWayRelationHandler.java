/*
 * Stores and removes named links between two objects, as TwoWayRelation rows in a Hibernate
 * session, and queues an event for each link added or deleted. Object handlers get this handler
 * from the persistence provider and call create, then save. save sends relations marked as
 * deleting to delete, skips a relation whose (object1UUID, name, object2UUID) triple is already
 * stored, and otherwise stamps the creation time and calls saveOrUpdate. delete first looks up the
 * stored row by the same triple, so a newly built relation with matching values removes the
 * persisted one.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IEditable;
import com.galtenex.am.core.IReadOnly;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.impl.TwoWayRelation;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.QueryException;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * The Class TwoWayRelationHandler.
 *
 * @category Infrastructure
 */
public class TwoWayRelationHandler implements IHibernateObjectHandler {

	private final static Logger log = Logger.getLogger(TwoWayRelationHandler.class);
	/**
	 * The provider supplies the session wrapper that events are reported through.
	 */
	private final HibernatePersistenceProvider hpProvider;

	public TwoWayRelationHandler(HibernatePersistenceProvider hpProvider) {
		this.hpProvider = hpProvider;
	}

	@Override
	public ISaveable create(ISession amSession,
			Session session, EnumConstant.ObjectClass objectClass, @SuppressWarnings("rawtypes") Map params) {
		// This returns an empty relation, and the caller must set the name, both ends and both
		// classes before calling save.
		return new TwoWayRelation();
	}

	@Override
	public void delete(ISession amSession,
			Session session, IReadOnly object, @SuppressWarnings("rawtypes") Map params) {
		// A null argument or any other type throws IllegalArgumentException.
		if(object != null && object instanceof TwoWayRelation) {
			if (log.isDebugEnabled()) log.debug("Deleting TwoWayRelation, object=" + object);
			TwoWayRelation persistedObject = queryExisting(amSession, session, (TwoWayRelation)object);
			// If no stored row matches the triple, the instance passed in is deleted instead.
			if(persistedObject == null) persistedObject = (TwoWayRelation) object;
			session.delete(persistedObject);
			// The event describes the stored row when one was found.
			createEvent(amSession, persistedObject, true);
		} else throw new IllegalArgumentException("Invalid object, object=" + object
				+ ". Object should be an instance of TwoWayRelation");
	}

	@Override
	public IEditable edit(ISession amSession,
			Session session, IReadOnly object, @SuppressWarnings("rawtypes") Map params) {
		// The object itself is returned and no copy is made. A non-IEditable argument throws
		// ClassCastException.
		return (IEditable)object;
	}

	@Override
	public IReadOnly getComplete(ISession amSession,
			Session session, IReadOnly object, @SuppressWarnings("rawtypes") Map params) {
		// No extra loading is done, and the object comes back unchanged.
		return object;
	}

	@Override
	public IReadOnly[] getComplete(
			ISession amSession, Session session, IReadOnly[] objects, @SuppressWarnings("rawtypes") Map params)
			throws QueryException {
		return objects;
	}

	@Override
	public String getHandledObject() {
		return EnumConstant.ObjectClass.TwoWayRelation.name();
	}

	@Override
	public void persist(ISession amSession,
			Session session, ISaveable object, @SuppressWarnings("rawtypes") Map params) {
		// persist writes without the duplicate check, so callers wanting uniqueness must go
		// through save.
		session.saveOrUpdate(object);
	}

	@Override
	public void save(ISession amSession,
			Session session, ISaveable object, @SuppressWarnings("rawtypes") Map params) {
		if(object != null && object instanceof TwoWayRelation) {
			TwoWayRelation modifiedObject = (TwoWayRelation)object;
			// A relation flagged as deleting is removed even though save was called.
			if(modifiedObject.isDeleting()) {
				delete(amSession, session, modifiedObject, params);
			} else
			if(isExist(amSession, session, modifiedObject)) {
				// A duplicate save is skipped silently, with no event, so adding the same
				// membership twice leaves exactly one row.
				if (log.isDebugEnabled()) log.debug(
						"Skip saving since there is an existing relation, object=" + modifiedObject);
			} else {
				if (log.isDebugEnabled()) log.debug("Saving TwoWayRelation, object=" + modifiedObject);
				modifiedObject.setCreatedTime(new Date());
				// This is called with the original ISaveable reference, which is the same object
				// as modifiedObject.
				persist(amSession, session, object, params);
				createEvent(amSession, modifiedObject, false);
			}
		} else throw new IllegalArgumentException("Invalid object, object=" + object
				+ ". Object should be an instance of TwoWayRelation");
	}

	private TwoWayRelation queryExisting(ISession amSession,
			Session session, TwoWayRelation relation) {
		// The lookup matches on all three of object1UUID, name and object2UUID. Hibernate's
		// uniqueResult throws if more than one row has that triple.
		return (TwoWayRelation) session.createCriteria(TwoWayRelation.class).
			add(Restrictions.eq("object1UUID", relation.getObject1UUID())).
			add(Restrictions.eq("name", relation.getName())).
			add(Restrictions.eq("object2UUID", relation.getObject2UUID())).uniqueResult();
	}

	private boolean isExist(ISession amSession,
			Session session, TwoWayRelation relation) {
		return queryExisting(amSession, session, relation) != null;
	}

	// ---- event creation
	private IEvent createEvent(ISession session, TwoWayRelation saveable, boolean isDeletion) {
		EnumConstant.EventTypeTO eventType;
		if(isDeletion) {
			eventType = EnumConstant.EventType.Persistence.DeleteRelation;
		} else {
			eventType = EnumConstant.EventType.Persistence.AddRelation;
		}
		// A null ISession gives an event with no authenticated user.
		IUser authenticatedUser = session!=null ? session.getAuthenticatedUser() : null;

		// The description follows the form eventType(name) between object1UUID and object2UUID.
		IEvent event = new Event(null, EnumConstant.EventCategoryTO.Persistence, eventType,
				eventType + "(" + saveable.getName() + ") between " +
				saveable.getObject1UUID() + " and " + saveable.getObject2UUID(),
				null, authenticatedUser, TypeUtil.listSingleValue(session));
		event.setResult(EventResult.SUCCESSFUL);
		// The structured fields repeat both ends, both classes and the relation name, so consumers
		// need not parse the description.
		event.setField("object1UUID", saveable.getObject1UUID());
		event.setField("object2UUID", saveable.getObject2UUID());
		event.setField("object1Class", saveable.getObject1Class());
		event.setField("object2Class", saveable.getObject2Class());
		event.setField("relationName", saveable.getName());
		HibernatePersistenceProvider.SessionWrapper sesWrapper = hpProvider.getSessionWrapper(true, null);
		// The event is handed to the session wrapper to be reported upon commit, not reported at
		// once.
		sesWrapper.reportEventUponCommit(hpProvider.getServerContext(), event);
		return event;
	}
}
