/*
 * Handles AuthnRealm objects through the shared base-object handling and adds one rule: a realm
 * cannot be deleted while any user has an authentication account tied to it. The check queries
 * UserAuthState rows of type "R" for the realm's UUID before deletion is passed to the base
 * handler.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IReadOnly;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.AuthnRealm;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.UpdateException;

import java.util.List;
import java.util.Map;

import org.hibernate.Session;

public class AuthnRealmHandler extends BaseObjectHandler {

	public AuthnRealmHandler(final HibernatePersistenceProvider hpProvider) {
		super(hpProvider);
	}

	public void delete(ISession amSession, Session hSession, IReadOnly object, Map params) {
		if (object instanceof AuthnRealm) {
			final BaseObject bo = (BaseObject) object;

			// Check whether any user has an authentication account of this realm.
			@SuppressWarnings("unchecked")
			final List<String> referers = hSession
					.createQuery("select u.userUUID from UserAuthState u where u.type=:authType and u.authUUID=:authUUID")
					.setParameter("authType", "R").setParameter("authUUID", ((BaseObject) object).getUUID()).setMaxResults(1)
					.list();
			// One referring user is enough to block the delete, so the query fetches at most one
			// row; a null first element counts as no referrer.
			if (referers != null && !referers.isEmpty() && referers.get(0) != null) {
				throw new UpdateException.ObjectIsBeingUsed(bo.getObjectClass() + ", " + bo.getId()
						+ ", cannot be deleted because at least one user has an authentication account of this realm");
			}

			// Deletion reaches the base handler only after the check passes, so a failed check
			// leaves the realm in place.
			super.delete(amSession, hSession, object, params);
		} else {
			throw new IllegalArgumentException("Object is not AuthnRealm=" + object.getClass());
		}
	}

	public String getHandledObject() {
		return EnumConstant.ObjectClass.AuthnRealm.name();
	}
}
