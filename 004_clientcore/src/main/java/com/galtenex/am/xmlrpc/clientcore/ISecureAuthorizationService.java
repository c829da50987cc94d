/*
 * Declares one XML-RPC client call that checks a session's access to a named application with its
 * parameters and returns an AuthorizationResultTO.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public interface ISecureAuthorizationService {

    AuthorizationResultTO authorizeForApplication(String sessionId, 
            String accessToBeChecked, String appName, String appParams, 
            Map contextProperties) throws XmlRpcException;

}
