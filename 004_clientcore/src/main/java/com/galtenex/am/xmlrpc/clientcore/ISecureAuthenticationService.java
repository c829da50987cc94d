/*
 * Declares the XML-RPC client calls for the session life cycle: logging in with credentials,
 * re-authenticating an existing session, checking and refreshing a session, reading the signed-in
 * user and logging out. Every call except loginEx starts from a session id. Every call reports
 * failures as XmlRpcException.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public interface ISecureAuthenticationService {

    AuthResultTO loginEx(String applicationName, String credentials, String loginModuleId,
            ChallengeTO challenge, Map contextProperties, UserInfoBean optionalFieldsToRetrieve)
            throws XmlRpcException;

    /**
     * Works on an existing session id with a challenge response, unlike loginEx, which starts from
     * an application name and credentials.
     */
    AuthResultTO reAuthenticate(String sessionId, String challengeResponse, String loginModuleId,
            ChallengeTO challenge, Map contextProperties, UserInfoBean additionalFieldsToRetrieve)
            throws XmlRpcException;

    boolean logout(String sessionId, Map contextProperties) throws XmlRpcException; 
    
    /**
     * Returns only a boolean, while verifySessionEx returns a SessionTO for the same inputs.
     */
    boolean verifySession(String sessionId, Map contextProperties) throws XmlRpcException; 

    SessionTO verifySessionEx(String sessionId, Map contextProperties)
            throws XmlRpcException;

    UserInfoBean getAuthenticatedUserInfo(String sessionId,
            UserInfoBean additionalFieldsToRetrieve,
            Map contextProperties) throws XmlRpcException;

    SessionTO refreshSession(String sessionId, Map contextProperties) 
            throws XmlRpcException;

}
