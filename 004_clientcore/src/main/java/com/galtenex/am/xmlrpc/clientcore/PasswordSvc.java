/*
 * Client-side password operations, each turned into one XML-RPC request sent through the shared
 * ApiProxy. The remote method name is the module prefix plus the operation name. Most arguments
 * pass through ApiProxy.translateToXmlRpcType before execWithTimeout sends them. Replies are
 * turned back into typed objects with ApiProxy.fromXmlRpcType, with bytesFromXmlRpcType for byte
 * results, or cast directly. The Class objects used for that conversion are looked up by name on
 * first use and kept in static fields shared by every instance.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Password Service APIs.
 *
 */
class PasswordSvc implements IPasswordService {

    /**
     * Carries every remote call; all methods here go through its execWithTimeout, so the timeout
     * behaviour is whatever the proxy applies.
     */
    private final ApiProxy proxy;
    /**
     * Prefix for every remote method name; with module "pwd", verifyPassword calls
     * "pwd.verifyPassword". Set once in the constructor and only read afterwards.
     */
    private String module;

    /**
     * Package-private, so instances are built inside this package with a proxy and module prefix
     * chosen by the caller.
     */
    PasswordSvc(ApiProxy proxy, String module) {
        this.proxy = proxy;
        this.module = module;
    }

/**
 * Sends the six arguments in the order the remote method expects, so reordering them here would
 * shift values into the wrong remote parameters.
 */
public AuthResultTO verifyPassword(String sessionToken, String userId, String userStoreId, String loginModule, String password, Map params) throws XmlRpcException {

        // The array order is the wire order; each value is converted individually so nested
        // objects and maps become XML-RPC structures.
        Object result = proxy.execWithTimeout(module + ".verifyPassword", new Object[] {
            ApiProxy.translateToXmlRpcType(sessionToken),
            ApiProxy.translateToXmlRpcType(userId),
            ApiProxy.translateToXmlRpcType(userStoreId),
            ApiProxy.translateToXmlRpcType(loginModule),
            ApiProxy.translateToXmlRpcType(password),
            ApiProxy.translateToXmlRpcType(params)
        });

        // Loads the AuthResultTO class on the first call and stores it in the static field, so
        // later calls in any instance reuse it; the converted reply is then cast, and a reply that
        // does not convert to AuthResultTO fails here with a ClassCastException.
        result = ApiProxy.fromXmlRpcType(this.authResultTOClass == null ? this.authResultTOClass = classForName("com.galtenex.am.xmlrpc.clientcore.AuthResultTO") : this.authResultTOClass, null, result);
        return (AuthResultTO)result;
    }

/**
 * Same as verifyPassword but adds a ChallengeTO, sent between the password and the params map.
 */
public AuthResultTO verifyPasswordEx(String sessionToken, String userId, String userStoreId, String loginModule, String password, ChallengeTO challenge, Map params) throws XmlRpcException {

        Object result = proxy.execWithTimeout(module + ".verifyPasswordEx", new Object[] {
            ApiProxy.translateToXmlRpcType(sessionToken),
            ApiProxy.translateToXmlRpcType(userId),
            ApiProxy.translateToXmlRpcType(userStoreId),
            ApiProxy.translateToXmlRpcType(loginModule),
            ApiProxy.translateToXmlRpcType(password),
            ApiProxy.translateToXmlRpcType(challenge),
            ApiProxy.translateToXmlRpcType(params)
        });

        result = ApiProxy.fromXmlRpcType(this.authResultTOClass == null ? this.authResultTOClass = classForName("com.galtenex.am.xmlrpc.clientcore.AuthResultTO") : this.authResultTOClass, null, result);
        return (AuthResultTO)result;
    }

/**
 * Verifies a user identified only by an external id, so no userStoreId is sent; salt and STPV go
 * after the password and before the challenge.
 */
public AuthResultTO verifyExternalUserPassword(String sessionToken, String externalUserId, String loginModule, String password, String salt, String STPV, ChallengeTO challenge, Map params) throws XmlRpcException {

        Object result = proxy.execWithTimeout(module + ".verifyExternalUserPassword", new Object[] {
            ApiProxy.translateToXmlRpcType(sessionToken),
            ApiProxy.translateToXmlRpcType(externalUserId),
            ApiProxy.translateToXmlRpcType(loginModule),
            ApiProxy.translateToXmlRpcType(password),
            ApiProxy.translateToXmlRpcType(salt),
            ApiProxy.translateToXmlRpcType(STPV),
            ApiProxy.translateToXmlRpcType(challenge),
            ApiProxy.translateToXmlRpcType(params)
        });

        result = ApiProxy.fromXmlRpcType(this.authResultTOClass == null ? this.authResultTOClass = classForName("com.galtenex.am.xmlrpc.clientcore.AuthResultTO") : this.authResultTOClass, null, result);
        return (AuthResultTO)result;
    }

/**
 * Changes the password of the user tied to the session token, so no user or store id is sent.
 */
public AuthResultTO changePassword(String sessionToken, String loginModule, String oldPassword, String newPassword, Map params) throws XmlRpcException {

        Object result = proxy.execWithTimeout(module + ".changePassword", new Object[] {
            ApiProxy.translateToXmlRpcType(sessionToken),
            ApiProxy.translateToXmlRpcType(loginModule),
            ApiProxy.translateToXmlRpcType(oldPassword),
            ApiProxy.translateToXmlRpcType(newPassword),
            ApiProxy.translateToXmlRpcType(params)
        });

        result = ApiProxy.fromXmlRpcType(this.authResultTOClass == null ? this.authResultTOClass = classForName("com.galtenex.am.xmlrpc.clientcore.AuthResultTO") : this.authResultTOClass, null, result);
        return (AuthResultTO)result;
    }

/**
 * Like changePassword with a ChallengeTO added just before params.
 */
public AuthResultTO changePasswordEx(String sessionToken, String loginModule, String oldPassword, String newPassword, ChallengeTO challenge, Map params) throws XmlRpcException {

        Object result = proxy.execWithTimeout(module + ".changePasswordEx", new Object[] {
            ApiProxy.translateToXmlRpcType(sessionToken),
            ApiProxy.translateToXmlRpcType(loginModule),
            ApiProxy.translateToXmlRpcType(oldPassword),
            ApiProxy.translateToXmlRpcType(newPassword),
            ApiProxy.translateToXmlRpcType(challenge),
            ApiProxy.translateToXmlRpcType(params)
        });

        result = ApiProxy.fromXmlRpcType(this.authResultTOClass == null ? this.authResultTOClass = classForName("com.galtenex.am.xmlrpc.clientcore.AuthResultTO") : this.authResultTOClass, null, result);
        return (AuthResultTO)result;
    }

/**
 * Ten arguments whose order differs from the method signature only in that nothing is reordered;
 * historicalSTPVs is an array and is converted as a whole, and externalUserId travels near the end
 * rather than first.
 */
public AuthResultTO changeExternalUserPassword(String sessionToken, String loginModule, String oldPassword, String newPassword, String currentSTPV, String[] historicalSTPVs, ChallengeTO challenge, String salt, String externalUserId, Map params) throws XmlRpcException {

        Object result = proxy.execWithTimeout(module + ".changeExternalUserPassword", new Object[] {
            ApiProxy.translateToXmlRpcType(sessionToken),
            ApiProxy.translateToXmlRpcType(loginModule),
            ApiProxy.translateToXmlRpcType(oldPassword),
            ApiProxy.translateToXmlRpcType(newPassword),
            ApiProxy.translateToXmlRpcType(currentSTPV),
            ApiProxy.translateToXmlRpcType(historicalSTPVs),
            ApiProxy.translateToXmlRpcType(challenge),
            ApiProxy.translateToXmlRpcType(salt),
            ApiProxy.translateToXmlRpcType(externalUserId),
            ApiProxy.translateToXmlRpcType(params)
        });

        result = ApiProxy.fromXmlRpcType(this.authResultTOClass == null ? this.authResultTOClass = classForName("com.galtenex.am.xmlrpc.clientcore.AuthResultTO") : this.authResultTOClass, null, result);
        return (AuthResultTO)result;
    }

/**
 * Variant that takes a raw Map for params; the overload below takes ResetPasswordParams and calls
 * the same remote method.
 */
public AuthResultTO resetPasswordEx(String sessionToken, String userId, String userStoreId, String loginModule, String newPassword, ChallengeTO challenge, Map params) throws XmlRpcException {

        Object result = proxy.execWithTimeout(module + ".resetPasswordEx", new Object[] {
            ApiProxy.translateToXmlRpcType(sessionToken),
            ApiProxy.translateToXmlRpcType(userId),
            ApiProxy.translateToXmlRpcType(userStoreId),
            ApiProxy.translateToXmlRpcType(loginModule),
            ApiProxy.translateToXmlRpcType(newPassword),
            ApiProxy.translateToXmlRpcType(challenge),
            ApiProxy.translateToXmlRpcType(params)
        });

        result = ApiProxy.fromXmlRpcType(this.authResultTOClass == null ? this.authResultTOClass = classForName("com.galtenex.am.xmlrpc.clientcore.AuthResultTO") : this.authResultTOClass, null, result);
        return (AuthResultTO)result;
    }

/**
 * Same remote call as the Map overload, but params must not be null because toMap is called on it
 * directly.
 */
public AuthResultTO resetPasswordEx(String sessionToken, String userId, String userStoreId, String loginModule, String newPassword, ChallengeTO challenge, ResetPasswordParams params) throws XmlRpcException {

        // The last element is params.toMap() as returned, without a further translateToXmlRpcType
        // step.
        Object result = proxy.execWithTimeout(module + ".resetPasswordEx", new Object[] {
            ApiProxy.translateToXmlRpcType(sessionToken),
            ApiProxy.translateToXmlRpcType(userId),
            ApiProxy.translateToXmlRpcType(userStoreId),
            ApiProxy.translateToXmlRpcType(loginModule),
            ApiProxy.translateToXmlRpcType(newPassword),
            ApiProxy.translateToXmlRpcType(challenge),
            params.toMap()
        });

        result = ApiProxy.fromXmlRpcType(this.authResultTOClass == null ? this.authResultTOClass = classForName("com.galtenex.am.xmlrpc.clientcore.AuthResultTO") : this.authResultTOClass, null, result);
        return (AuthResultTO)result;
    }

/**
 * Map-based reset for an externally identified user; salt and externalUserId follow the challenge.
 */
public AuthResultTO resetExternalUserPassword(String sessionToken, String loginModule, String newPassword, ChallengeTO challenge, String salt, String externalUserId, Map params) throws XmlRpcException {

        Object result = proxy.execWithTimeout(module + ".resetExternalUserPassword", new Object[] {
            ApiProxy.translateToXmlRpcType(sessionToken),
            ApiProxy.translateToXmlRpcType(loginModule),
            ApiProxy.translateToXmlRpcType(newPassword),
            ApiProxy.translateToXmlRpcType(challenge),
            ApiProxy.translateToXmlRpcType(salt),
            ApiProxy.translateToXmlRpcType(externalUserId),
            ApiProxy.translateToXmlRpcType(params)
        });

        result = ApiProxy.fromXmlRpcType(this.authResultTOClass == null ? this.authResultTOClass = classForName("com.galtenex.am.xmlrpc.clientcore.AuthResultTO") : this.authResultTOClass, null, result);
        return (AuthResultTO)result;
    }

/**
 * ResetPasswordParams overload of the method above; a null params throws NullPointerException
 * before any request is sent.
 */
public AuthResultTO resetExternalUserPassword(String sessionToken, String loginModule, String newPassword, ChallengeTO challenge, String salt, String externalUserId, ResetPasswordParams params) throws XmlRpcException {

        Object result = proxy.execWithTimeout(module + ".resetExternalUserPassword", new Object[] {
            ApiProxy.translateToXmlRpcType(sessionToken),
            ApiProxy.translateToXmlRpcType(loginModule),
            ApiProxy.translateToXmlRpcType(newPassword),
            ApiProxy.translateToXmlRpcType(challenge),
            ApiProxy.translateToXmlRpcType(salt),
            ApiProxy.translateToXmlRpcType(externalUserId),
            params.toMap()
        });

        result = ApiProxy.fromXmlRpcType(this.authResultTOClass == null ? this.authResultTOClass = classForName("com.galtenex.am.xmlrpc.clientcore.AuthResultTO") : this.authResultTOClass, null, result);
        return (AuthResultTO)result;
    }

/**
 * Reset without a challenge; the Map and ResetPasswordParams overloads share the remote method
 * name "resetPassword".
 */
public AuthResultTO resetPassword(String sessionToken, String userId, String userStoreId, String loginModule, String newPassword, Map params) throws XmlRpcException {

        Object result = proxy.execWithTimeout(module + ".resetPassword", new Object[] {
            ApiProxy.translateToXmlRpcType(sessionToken),
            ApiProxy.translateToXmlRpcType(userId),
            ApiProxy.translateToXmlRpcType(userStoreId),
            ApiProxy.translateToXmlRpcType(loginModule),
            ApiProxy.translateToXmlRpcType(newPassword),
            ApiProxy.translateToXmlRpcType(params)
        });

        result = ApiProxy.fromXmlRpcType(this.authResultTOClass == null ? this.authResultTOClass = classForName("com.galtenex.am.xmlrpc.clientcore.AuthResultTO") : this.authResultTOClass, null, result);
        return (AuthResultTO)result;
    }

/**
 * params.toMap() is evaluated while the argument array is built, so a null params fails before the
 * request.
 */
public AuthResultTO resetPassword(String sessionToken, String userId, String userStoreId, String loginModule, String newPassword, ResetPasswordParams params) throws XmlRpcException {

        Object result = proxy.execWithTimeout(module + ".resetPassword", new Object[] {
            ApiProxy.translateToXmlRpcType(sessionToken),
            ApiProxy.translateToXmlRpcType(userId),
            ApiProxy.translateToXmlRpcType(userStoreId),
            ApiProxy.translateToXmlRpcType(loginModule),
            ApiProxy.translateToXmlRpcType(newPassword),
            params.toMap()
        });

        result = ApiProxy.fromXmlRpcType(this.authResultTOClass == null ? this.authResultTOClass = classForName("com.galtenex.am.xmlrpc.clientcore.AuthResultTO") : this.authResultTOClass, null, result);
        return (AuthResultTO)result;
    }

/**
 * Unlock sends no password at all, only the user identity, login module and params.
 */
public AuthResultTO unlockLoginAccount(String sessionToken, String userId, String userStoreId, String loginModule, Map params) throws XmlRpcException {

        Object result = proxy.execWithTimeout(module + ".unlockLoginAccount", new Object[] {
            ApiProxy.translateToXmlRpcType(sessionToken),
            ApiProxy.translateToXmlRpcType(userId),
            ApiProxy.translateToXmlRpcType(userStoreId),
            ApiProxy.translateToXmlRpcType(loginModule),
            ApiProxy.translateToXmlRpcType(params)
        });

        result = ApiProxy.fromXmlRpcType(this.authResultTOClass == null ? this.authResultTOClass = classForName("com.galtenex.am.xmlrpc.clientcore.AuthResultTO") : this.authResultTOClass, null, result);
        return (AuthResultTO)result;
    }

/**
 * Sends the data bytes with a key id and salt and returns the bytes the server produces.
 */
public byte[] encryptValue(String sessionToken, String keyId, byte[] data, String salt, Map params) throws XmlRpcException {

        Object result = proxy.execWithTimeout(module + ".encryptValue", new Object[] {
            ApiProxy.translateToXmlRpcType(sessionToken),
            ApiProxy.translateToXmlRpcType(keyId),
            ApiProxy.translateToXmlRpcType(data),
            ApiProxy.translateToXmlRpcType(salt),
            ApiProxy.translateToXmlRpcType(params)
        });

        // Byte replies use bytesFromXmlRpcType instead of the class-based conversion, and the
        // result is then cast to byte[].
        result = ApiProxy.bytesFromXmlRpcType(result);
        return (byte[])result;
    }

/**
 * Mirror of encryptValue: the encrypted bytes go in the same position, and the reply goes through
 * the same byte conversion.
 */
public byte[] decryptValue(String sessionToken, String keyId, byte[] encryptedValue, String salt, Map params) throws XmlRpcException {

        Object result = proxy.execWithTimeout(module + ".decryptValue", new Object[] {
            ApiProxy.translateToXmlRpcType(sessionToken),
            ApiProxy.translateToXmlRpcType(keyId),
            ApiProxy.translateToXmlRpcType(encryptedValue),
            ApiProxy.translateToXmlRpcType(salt),
            ApiProxy.translateToXmlRpcType(params)
        });

        result = ApiProxy.bytesFromXmlRpcType(result);
        return (byte[])result;
    }

/**
 * Identifies the user explicitly by store, segment and user id instead of relying on the session's
 * own user.
 */
public AuthResultTO changePasswordWithoutSession(String sessionToken, String userStoreId, String segmentId, String userId, String loginModule, String oldPassword, String newPassword, Map params) throws XmlRpcException {

        // The seven string arguments are placed in the array as they are, and only params goes
        // through translateToXmlRpcType.
        Object result = proxy.execWithTimeout(module + ".changePasswordWithoutSession", new Object[] {
            sessionToken,
            userStoreId,
            segmentId,
            userId,
            loginModule,
            oldPassword,
            newPassword,
            ApiProxy.translateToXmlRpcType(params)
        });

        result = ApiProxy.fromXmlRpcType(this.authResultTOClass == null ? this.authResultTOClass = classForName("com.galtenex.am.xmlrpc.clientcore.AuthResultTO") : this.authResultTOClass, null, result);
        return (AuthResultTO)result;
    }

/**
 * Same as changePasswordWithoutSession with a ChallengeTO converted and sent before params.
 */
public AuthResultTO changePasswordExWithoutSession(String sessionToken, String userStoreId, String segmentId, String userId, String loginModule, String oldPassword, String newPassword, ChallengeTO challenge, Map params) throws XmlRpcException {

        Object result = proxy.execWithTimeout(module + ".changePasswordExWithoutSession", new Object[] {
            sessionToken,
            userStoreId,
            segmentId,
            userId,
            loginModule,
            oldPassword,
            newPassword,
            ApiProxy.translateToXmlRpcType(challenge),
            ApiProxy.translateToXmlRpcType(params)
        });

        result = ApiProxy.fromXmlRpcType(this.authResultTOClass == null ? this.authResultTOClass = classForName("com.galtenex.am.xmlrpc.clientcore.AuthResultTO") : this.authResultTOClass, null, result);
        return (AuthResultTO)result;
    }

/**
 * Sends whole arrays of passwords and challenges in one call; externalUser is a primitive and is
 * boxed so it can sit in the Object[] argument array.
 */
public AuthResultTO setPasswordHistory(String agentSessionToken, String userStoreId, String segmentId, String userId, boolean externalUser, String loginModule, String[] passwords, ChallengeTO[] challenges, Map params) throws XmlRpcException {

        // params is the last element and, unlike most methods here, is not passed through
        // translateToXmlRpcType.
        Object result = proxy.execWithTimeout(module + ".setPasswordHistory", new Object[] {
            agentSessionToken,
            userStoreId,
            segmentId,
            userId,
            new Boolean(externalUser),
            loginModule,
            ApiProxy.translateToXmlRpcType(passwords),
            ApiProxy.translateToXmlRpcType(challenges),
            params
        });

        result = ApiProxy.fromXmlRpcType(this.authResultTOClass == null ? this.authResultTOClass = classForName("com.galtenex.am.xmlrpc.clientcore.AuthResultTO") : this.authResultTOClass, null, result);
        return (AuthResultTO)result;
    }

/**
 * Returns one ChallengeQuestion per element of the reply array, in the same order.
 */
public ChallengeQuestion[] getUnsetChallengeQuestions(String sessionToken, boolean onlyIfPolicyNotMet, Map params) throws XmlRpcException {

        // The reply is cast to Object[] at once, so the remote method must return an array; a
        // reply of any other type fails with a ClassCastException here.
        Object[] results = (Object[])proxy.execWithTimeout(module + ".getUnsetChallengeQuestions", new Object[] {
            sessionToken,
            new Boolean(onlyIfPolicyNotMet),
            ApiProxy.translateToXmlRpcType(params)
        });
        // The output array has the reply's length, so an empty reply gives an empty array, not
        // null.
        ChallengeQuestion[] challengeQuestions = new ChallengeQuestion[results.length];
        for (int i = 0; i < challengeQuestions.length; i++) {
            // Each element is converted on its own, with the ChallengeQuestion class loaded once
            // and cached like authResultTOClass.
            challengeQuestions[i] = (ChallengeQuestion)ApiProxy.fromXmlRpcType(this.challengeQuestionClass == null ? this.challengeQuestionClass = classForName("com.galtenex.am.xmlrpc.clientcore.ChallengeQuestion") : this.challengeQuestionClass, null, results[i]);
        }
        return challengeQuestions;
    }

/**
 * Arguments and the reply are passed without conversion; the reply is expected to be a plain
 * string.
 */
public String generateRandomPassword(String sessionToken, String passwordMask, String exclusion, String keyProviderId, Map params) throws XmlRpcException {

        Object result = proxy.execWithTimeout(module + ".generateRandomPassword", new Object[] {
            sessionToken,
            passwordMask,
            exclusion,
            keyProviderId,
            params
        });

        // A reply that is not a String makes this cast throw ClassCastException.
        return (String)result;
    }

    /**
     * Static cache for AuthResultTO, filled on first use by the ternary in each method and shared
     * by every PasswordSvc instance.
     */
    static Class authResultTOClass;
    /**
     * Static cache for the ChallengeQuestion class, used only by getUnsetChallengeQuestions.
     */
    static Class challengeQuestionClass;
    
    /**
     * Resolves a class by its full name through Class.forName, which also initialises the class.
     */
    static Class classForName(String cls) {
        try {
            return Class.forName(cls);
        }
        catch (ClassNotFoundException consumed) {
            // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError and
            // keeps the original exception as its cause.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(consumed);
        }
    }
}
