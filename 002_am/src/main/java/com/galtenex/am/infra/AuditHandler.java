/*
 * Handles persistence of Audit objects in a Hibernate session. create returns a fresh Audit, while
 * edit and getComplete check the object and return it unchanged. save and persist store it with
 * Session.save, and delete removes it with Session.delete. edit, getComplete and persist reject
 * null or non-Audit objects with IllegalArgumentException, and delete rejects non-Audit objects
 * the same way.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IEditable;
import com.galtenex.am.core.IReadOnly;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.event.Audit;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.util.ClassUtil;

import java.util.Map;

import org.hibernate.Session;

public class AuditHandler implements IHibernateObjectHandler {

	private final HibernatePersistenceProvider hpProvider;

	public AuditHandler(HibernatePersistenceProvider hpProvider) {
		super();
		this.hpProvider = hpProvider;
	}

	/**
	 * The object class and params are ignored, and the Audit comes back unsaved, so save or
	 * persist must follow to store it.
	 */
	public ISaveable create(ISession amSession, Session session, EnumConstant.ObjectClass objectClass, Map params) {
		final Audit audit = new Audit();

		return audit;
	}

	public void delete(ISession amSession, Session hSession, IReadOnly object, Map params) {
		if (object instanceof Audit) {
			// Removes the Audit through the Hibernate session directly, with no reference check
			// before deletion.
			hSession.delete(object);
		} else {
			throw new IllegalArgumentException("Object is not Audit=" + object.getClass());
		}
	}

	public IEditable edit(ISession amSession, Session hSession, IReadOnly object, Map params) {
		if (object == null || !(object instanceof Audit)) {
			throw new IllegalArgumentException("Invalid object, object=" + object
					+ ". Object should be an instance of Audit implementation");
		}

		final Audit audit = (Audit) object;

		return audit;
	}

	public IReadOnly getComplete(ISession amSession, Session session, IReadOnly object, Map params) {
		if (object == null || !(object instanceof Audit)) {
			throw new IllegalArgumentException("Invalid object, object=" + object
					+ ". Object should be an instance of Audit implementation");
		}

		return object;
	}

	public IReadOnly[] getComplete(ISession amSession, Session session, IReadOnly[] objects, Map params) {
		return null;
	}

	public String getHandledObject() {
		// Identifies the handled type by Audit's short class name, while the other handlers shown
		// use ObjectClass enum names.
		return ClassUtil.getClassShortName(Audit.class);
	}

	public void persist(ISession amSession, Session hSession, ISaveable object, Map params) {
		if (object == null || !(object instanceof Audit)) {
			throw new IllegalArgumentException("Invalid object, object=" + object + ". Object should be an instance of Audit");
		}

		final Audit audit = (Audit) object;

		hSession.save(audit);
	}

	public void save(ISession amSession, Session hSession, ISaveable object, Map params) {
		// save and persist behave alike: both run persist's type check and then Session.save.
		this.persist(amSession, hSession, object, params);
	}
}
