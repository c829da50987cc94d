/*
 * Reads the session lifetime and idle timeout from attributes of the domain. The domain is
 * captured from the singleton server context when an instance is constructed, and each getter
 * reads its attribute afresh, falling back to the attribute's default.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IDomain;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;

public class DomainBasedSessionTimeoutPolicy {

	BaseServerContext serverContext = J2seServerContext.getInstance();
	IDomain domain = serverContext.getDomain();

	public int getExpiryTimeoutInSeconds() {
		IBaseObject base = (IBaseObject) domain;

		return base.getAttributeIntegerValueWithDefault("_SessionLifeTimeSeconds");
	}

	public int getIdleTimeoutInSeconds() {
		IBaseObject base = (IBaseObject) domain;

		return base.getAttributeIntegerValueWithDefault("_SessionIdleTimeSeconds");
	}
}
