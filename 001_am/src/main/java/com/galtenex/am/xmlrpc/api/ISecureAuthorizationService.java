/*
 * A single authorization check on an application resource for a session, taking a requiredRight
 * and, unlike IAuthorizationService, no username.
 */
package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.AuthorizationResultTO;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Secure AuthorizationService interface
 */
public interface ISecureAuthorizationService {

	public AuthorizationResultTO authorizeForApplication(String sessionId, String applicationId,
			String resourceName, String requiredRight, Map options) 
			throws XmlRpcException;

}
