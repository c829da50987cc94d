/*
 * Declares the XML-RPC client calls for password work: verifying, changing, resetting and
 * generating passwords, unlocking accounts, encrypting and decrypting values, setting password
 * history and listing unset challenge questions. Most calls take a session id and an untyped
 * context map, and the Ex variants add a ChallengeTO. Every call reports remote failures as
 * XmlRpcException.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public interface IPasswordService {

    AuthResultTO verifyPassword(String sessionId, String userId,
            String password, String accessType,
            String parameters, Map context)
            throws XmlRpcException;

    AuthResultTO verifyPasswordEx(String sessionId, String userId,
            String password, String accessType,
            String parameters, ChallengeTO challenge, Map context)
            throws XmlRpcException;

    /**
     * Same inputs as verifyPasswordEx plus an external login id.
     */
    AuthResultTO verifyExternalUserPassword(String sessionId, String userId,
            String password, String accessType,
            String parameters, String externalLoginId, 
            ChallengeTO challenge, Map context)
            throws XmlRpcException;

    AuthResultTO changePassword(String sessionId, String userId, 
            String oldPassword, String newPassword, Map context) throws XmlRpcException;

    AuthResultTO changePasswordEx(String sessionId, String userId,
            String oldPassword, String newPassword,
            ChallengeTO challenge, Map context)
            throws XmlRpcException;

    /**
     * Unlike the other change calls, it takes parameters as a String array and also needs an
     * access type, an external login id and an external qlevel.
     */
    AuthResultTO changeExternalUserPassword(String sessionId, String userId,
            String oldPassword, String newPassword,
            String accessType, String parameters[],
            ChallengeTO challenge, String externalLoginId, 
            String externalQlevel, Map context)
            throws XmlRpcException;

    AuthResultTO resetPasswordEx(String sessionId, String adminId,
            String accessType, String parameters,
            String userId, ChallengeTO challenge,
            Map context) throws XmlRpcException;

    AuthResultTO resetExternalUserPassword(String sessionId, String adminId,
            String userId, ChallengeTO challenge, String newPassword,
            String externalLoginId, Map context)
            throws XmlRpcException;

    /**
     * Unlike the resetPassword overload below, its second argument is the user id and it carries
     * the new password itself.
     */
    AuthResultTO resetPassword(String sessionId, String userId,
            String password, String accessType,
            String parameters, Map context)
            throws XmlRpcException;

    AuthResultTO unlockLoginAccount(String sessionId, String userId,
            String accessType, String parameters,
            Map context) throws XmlRpcException;

    /**
     * Works on raw bytes with a named key store. decryptValue takes the same arguments with
     * encrypted bytes, and both return byte arrays.
     */
    byte[] encryptValue(String sessionId, String userId, byte[] clearTextValue,
            String keyStoreName, Map context) throws XmlRpcException;

    byte[] decryptValue(String sessionId, String userId, byte[] encryptedValue,
            String keyStoreName, Map context) throws XmlRpcException;

    String generateRandomPassword(String sessionId, String adminId,
            String accessType, String parameters,
            Map context) throws XmlRpcException;

    /**
     * Overload of the resetPasswordEx above that passes a ResetPasswordParams in place of the
     * context map.
     */
    AuthResultTO resetPasswordEx(String sessionId, String adminId,
            String accessType, String parameters,
            String userId, ChallengeTO challenge,
            ResetPasswordParams resetParams) throws XmlRpcException; 

    AuthResultTO resetExternalUserPassword(String sessionId, String adminId, 
            String userId, ChallengeTO challenge, String newPassword, 
            String externalLoginId, ResetPasswordParams resetParams)
            throws XmlRpcException; 

    /**
     * Takes an admin id and a target user id with ResetPasswordParams, and takes no password
     * argument.
     */
    AuthResultTO resetPassword(String sessionId, String adminId,
            String accessType, String parameters,
            String userId, ResetPasswordParams resetParams) throws XmlRpcException;

    /**
     * Takes no session id. Instead the caller supplies the login id, host and IP address alongside
     * the old and new passwords.
     */
    AuthResultTO changePasswordWithoutSession(String userId, String oldPassword, 
            String newPassword, String parameters,
            String loginId, String host,
            String ipAddress, Map context) 
        throws XmlRpcException;

    AuthResultTO changePasswordExWithoutSession(String userId, String oldPassword,
            String newPassword, String parameters, String loginId,
            String host, String ipAddress, ChallengeTO challenge,
            Map context) throws XmlRpcException;

    /**
     * Takes arrays of passwords and of ChallengeTO for one target user, plus a forceChange flag
     * and an application id.
     */
    AuthResultTO setPasswordHistory(String authenticatedSessionId, 
            String authenticatedUserId, String targetUserId, String applicationId,
            boolean forceChange, String loginId, String[] password,
            ChallengeTO[] challenge, Map context) throws XmlRpcException;
    
    ChallengeQuestion[] getUnsetChallengeQuestions(String userId, 
            boolean includeAll, Map context) throws XmlRpcException;

}
