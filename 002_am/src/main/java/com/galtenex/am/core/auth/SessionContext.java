package com.galtenex.am.core.auth;

import com.galtenex.am.core.IUser;
import com.galtenex.am.server.ThreadLocalClientInfo;
import com.galtenex.am.util.Preconditions;

/**
 * Provides operations on session context for {@link ILoginModule}<br>
 * Provide AA & login session interfaces to {@link ILoginModule}<br>
 * <br>
 * <b>API access:</b> Public
 */
public class SessionContext {
	private Session session;
	private ILoginModule loginModule;

	private SessionContext() {
	}

	/**
	 * The module must exist, but the session is stored as given and is not checked, so every
	 * accessor fails if it was null.
	 */
	static SessionContext newSessionContext(ILoginModule module, Session session) {
		Preconditions.ensureBaseObjectExist(module);

		SessionContext context = new SessionContext();
		context.session = session;
		context.loginModule = module;
		return context;
	}

	/**
	 * Prefixes every key with the owning module's id and a dot, so modules sharing one session
	 * never see each other's attributes; for example key "otp" under module "m1" is stored as
	 * "m1.otp".
	 */
	private String getKey(Object key) {
		return loginModule.getId() + '.' + key;
	}

	/**
	 * Create a transient attribute in login module session
	 */
	public void setTransientAttribute(String key, Object value) {
		session.setTransientAttribute(getKey(key), value);
	}

	/**
	 * Get the transient attribute in login module session
	 */
	public Object getTransientAttribute(String key) {
		return session.getTransientAttribute(getKey(key));
	}

	/**
	 * Get the user in current login flow.
	 * 
	 * @return user for current login flow
	 */
	public IUser getUser() {
		return session.getUser();
	}

	/**
	 * Get the realm id in current login flow.
	 * 
	 * @return realm id for current login flow
	 */
	public String getRealmId() {
		return session.getRealmId();
	}

	/**
	 * Retrieve the login location in current login flow.
	 */
	public String getLoginLocation() {
		return session.getLoginLocation();
	}

	/**
	 * Retrieve client ID in current login flow.
	 */
	public String getClientId() {
		// Read from the current thread's client info rather than from the session, so it is only
		// meaningful on the thread handling the request.
		return ThreadLocalClientInfo.getInstance().getClientId();
	}

	/**
	 * Retrieve client type in current login flow.
	 */
	public int getClientType() {
		return ThreadLocalClientInfo.getInstance().getClientType();
	}

	public Session getSession() {
		return session;
	}
}
