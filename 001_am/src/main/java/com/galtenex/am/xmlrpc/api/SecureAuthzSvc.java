/*
 * Forwards application authorization checks to the secure authorization service on the shared
 * proxy and wraps the reply in an AuthorizationResultTO.
 */
package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.AuthorizationResultTO;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

class SecureAuthzSvc implements ISecureAuthorizationService {

	private ProxyImpl impl;

	SecureAuthzSvc(ProxyImpl impl) {
		this.impl = impl;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public AuthorizationResultTO authorizeForApplication(String sessionToken, String applicationId, String resource, String method, Map options) throws XmlRpcException {

		// The resource and method strings are passed through unchanged.
		return new AuthorizationResultTO(impl.$proxy.getSecureAuthzSvc().authorizeForApplication(sessionToken, applicationId, resource, method, options));

	}

}
