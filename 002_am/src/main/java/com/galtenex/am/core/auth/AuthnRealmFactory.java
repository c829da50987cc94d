/*
 * Singleton that builds a new authentication realm. It asks the server update service to create an
 * AuthnRealm object from params, then sets its id and name.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.Map;

public class AuthnRealmFactory {
	
	private static final class AuthnRealmFactoryHolder {
		/**
		 * The holder class is initialised on the first getInstance call, so the JVM creates the
		 * single instance then and only once.
		 */
		private static final AuthnRealmFactory	INSTANCE	= new AuthnRealmFactory();
	}
	private AuthnRealmFactory() {
		super();
	}
	public static AuthnRealmFactory getInstance() {
		return AuthnRealmFactoryHolder.INSTANCE;
	}
	public IEditableAuthnRealm createAuthnRealm(ISession session, String module_id, String name,
			Map params) throws UpdateException {
		// Only the session is checked; module_id, name and params are passed on unchecked.
		Preconditions.ensureParametersNotNull(session);
		IEditableAuthnRealm realm = (IEditableAuthnRealm)J2seServerContext.getInstance().getUpdateService().create(session,EnumConstant.ObjectClass.AuthnRealm,params);
		realm.setId(module_id);
		realm.setName(name);
		return realm;
	}

}
