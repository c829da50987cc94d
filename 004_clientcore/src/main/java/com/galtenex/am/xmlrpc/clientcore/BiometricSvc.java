/*
 * Client-side stub for a remote biometric API. Each method translates its arguments into XML-RPC
 * values and calls, through the shared ApiProxy with a timeout, the server method named by the
 * module prefix plus a fixed suffix. It then converts the reply into a boolean, a BiometricTO
 * array, a BiometricResultTO or a ChallengeTO. The proxy and module prefix are set per instance,
 * so one instance addresses one remote module. Result classes are looked up by name once and
 * cached in static fields shared by all instances, and any XmlRpcException from the proxy passes
 * straight to the caller.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public class BiometricSvc implements IBiometricService {
    /**
     * Shared transport; every remote call in this class goes through its execWithTimeout.
     */
    private final ApiProxy proxy;
    private String module;

    /**
     * Package-private, so only code in this package creates instances. With module "bio" as an
     * example value, enrollTemplate calls the remote method "bio.enrollTemplate".
     */
    BiometricSvc(ApiProxy proxy, String module) {
        this.proxy = proxy;
        this.module = module;
    }

    public boolean enrollTemplate(String sessionToken, BiometricTO biometricData) throws XmlRpcException {
        // Arguments are positional: the session token first, then the BiometricTO, both translated
        // by ApiProxy. booleanFromXmlRpcType turns the server reply into the returned boolean.
        Object resultObj = proxy.execWithTimeout(new StringBuffer().append(module).append(".enrollTemplate")
                .toString(), new Object[] {
                ApiProxy.translateToXmlRpcType(sessionToken),
                ApiProxy.translateToXmlRpcType(biometricData) });
        return ApiProxy.booleanFromXmlRpcType(resultObj);
    }

    public boolean verifyForLogin(String sessionToken, BiometricTO biometricData) throws XmlRpcException {
        Object resultObj = proxy.execWithTimeout(new StringBuffer().append(module).append(".verifyForLogin")
                .toString(), new Object[] {
                ApiProxy.translateToXmlRpcType(sessionToken),
                ApiProxy.translateToXmlRpcType(biometricData) });
        return ApiProxy.booleanFromXmlRpcType(resultObj);
    }

    public BiometricTO[] findBiometricData(String sessionToken, String userStoreId, String userId,
            BiometricSpec biometricSpec) throws XmlRpcException {
        Object resultObj = proxy.execWithTimeout(new StringBuffer().append(module).append(".findBiometricData")
                .toString(), new Object[] {
                ApiProxy.translateToXmlRpcType(sessionToken),
                ApiProxy.translateToXmlRpcType(userStoreId), ApiProxy.translateToXmlRpcType(userId),
                ApiProxy.translateToXmlRpcType(biometricSpec) });
        // The reply must be an XML-RPC array. A non-array reply throws ClassCastException here,
        // and a null reply throws NullPointerException at results.length. Each element is
        // converted to a BiometricTO in order, and an empty array gives an empty result.
        Object[] results = (Object[]) resultObj;
        BiometricTO[] ret = new BiometricTO[results.length];
        // The BiometricTO class is resolved on the first call and reused afterward through the
        // static field.
        for (int i = 0; i < results.length; i++)
            ret[i] = (BiometricTO) ApiProxy.fromXmlRpcType(biometricTOClass == null ? biometricTOClass = loadClass("com.galtenex.am.xmlrpc.clientcore.BiometricTO") : biometricTOClass, null,
                    results[i]);
        return ret;
    }

    public boolean renewTemplate(String sessionToken, BiometricTO biometricData) throws XmlRpcException {
        Object resultObj = proxy.execWithTimeout(new StringBuffer().append(module).append(".renewTemplate").toString(),
                new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
                        ApiProxy.translateToXmlRpcType(biometricData) });
        return ApiProxy.booleanFromXmlRpcType(resultObj);
    }

    public BiometricResultTO enrollTemplates(String sessionToken, String biometricVendorId, BaseObjectIdentifier userIdentifier, String label, String[] templates, Map params) throws XmlRpcException {
        // userIdentifier is sent as its toMap() form, not through translateToXmlRpcType, so a null
        // identifier throws NullPointerException before any remote call. The same applies to every
        // method here that takes a BaseObjectIdentifier.
        Object resultObj = proxy.execWithTimeout(new StringBuffer().append(module).append(".enrollTemplates")
                .toString(), new Object[] {
                ApiProxy.translateToXmlRpcType(sessionToken),
                ApiProxy.translateToXmlRpcType(biometricVendorId),
                userIdentifier.toMap(),
                ApiProxy.translateToXmlRpcType(label),
                ApiProxy.translateToXmlRpcType(templates),
                ApiProxy.translateToXmlRpcType(params) });
        // The reply becomes a BiometricResultTO. Every conversion in this class passes null as the
        // second argument of fromXmlRpcType.
        return (BiometricResultTO) ApiProxy.fromXmlRpcType(biometricResultTOClass == null ? biometricResultTOClass = loadClass("com.galtenex.am.xmlrpc.clientcore.BiometricResultTO") : biometricResultTOClass,
                null, resultObj);
    }

    public BiometricResultTO removeTemplates(String sessionToken, String biometricVendorId, BaseObjectIdentifier userIdentifier, String label, Map params) throws XmlRpcException {
        Object resultObj = proxy.execWithTimeout(new StringBuffer().append(module).append(".removeTemplates")
                .toString(), new Object[] {
                ApiProxy.translateToXmlRpcType(sessionToken),
                ApiProxy.translateToXmlRpcType(biometricVendorId),
                userIdentifier.toMap(),
                ApiProxy.translateToXmlRpcType(label),
                ApiProxy.translateToXmlRpcType(params) });
        return (BiometricResultTO) ApiProxy.fromXmlRpcType(biometricResultTOClass == null ? biometricResultTOClass = loadClass("com.galtenex.am.xmlrpc.clientcore.BiometricResultTO") : biometricResultTOClass,
                null, resultObj);
    }

    public BiometricResultTO verifyTemplates(String sessionToken, String biometricVendorId, BaseObjectIdentifier userIdentifier, String label, String[] templates, Map params) throws XmlRpcException {
        Object resultObj = proxy.execWithTimeout(new StringBuffer().append(module).append(".verifyTemplates")
                .toString(), new Object[] {
                ApiProxy.translateToXmlRpcType(sessionToken),
                ApiProxy.translateToXmlRpcType(biometricVendorId),
                userIdentifier.toMap(),
                ApiProxy.translateToXmlRpcType(label),
                ApiProxy.translateToXmlRpcType(templates),
                ApiProxy.translateToXmlRpcType(params) });
        return (BiometricResultTO) ApiProxy.fromXmlRpcType(biometricResultTOClass == null ? biometricResultTOClass = loadClass("com.galtenex.am.xmlrpc.clientcore.BiometricResultTO") : biometricResultTOClass,
                null, resultObj);
    }

    /**
     * Unlike the user-bound calls, this one sends no user identifier: only the token, the vendor
     * id, the templates and the params.
     */
    public BiometricResultTO templateIdentifier(String sessionToken, String biometricVendorId, String[] templates, Map params) throws XmlRpcException {
        Object resultObj = proxy.execWithTimeout(new StringBuffer().append(module).append(".templateIdentifier")
                .toString(), new Object[] {
                ApiProxy.translateToXmlRpcType(sessionToken),
                ApiProxy.translateToXmlRpcType(biometricVendorId),
                ApiProxy.translateToXmlRpcType(templates),
                ApiProxy.translateToXmlRpcType(params) });
        return (BiometricResultTO) ApiProxy.fromXmlRpcType(biometricResultTOClass == null ? biometricResultTOClass = loadClass("com.galtenex.am.xmlrpc.clientcore.BiometricResultTO") : biometricResultTOClass,
                null, resultObj);
    }

    /**
     * Sends two separate template arrays, template1 then template2, so swapping the arguments
     * swaps their positions on the wire.
     */
    public BiometricResultTO verifyTemplatesExternal(String sessionToken, String biometricVendorId, String[] template1, String[] template2, Map params) throws XmlRpcException {
        Object resultObj = proxy.execWithTimeout(new StringBuffer().append(module).append(".verifyTemplatesExternal")
                .toString(), new Object[] {
                ApiProxy.translateToXmlRpcType(sessionToken),
                ApiProxy.translateToXmlRpcType(biometricVendorId),
                ApiProxy.translateToXmlRpcType(template1),
                ApiProxy.translateToXmlRpcType(template2),
                ApiProxy.translateToXmlRpcType(params) });
        return (BiometricResultTO) ApiProxy.fromXmlRpcType(biometricResultTOClass == null ? biometricResultTOClass = loadClass("com.galtenex.am.xmlrpc.clientcore.BiometricResultTO") : biometricResultTOClass,
                null, resultObj);
    }

    /**
     * The wire order is token, vendor id, identifier map, template1, template2, label, params.
     * Here the label comes after the templates, while enrollTemplates sends it before them.
     */
    public BiometricResultTO verifyAndEnrollTemplates(String sessionToken, String biometricVendorId, BaseObjectIdentifier userIdentifier, String[] template1, String[] template2, String label, Map params) throws XmlRpcException {
        Object resultObj = proxy.execWithTimeout(new StringBuffer().append(module).append(".verifyAndEnrollTemplates")
                .toString(), new Object[] {
                ApiProxy.translateToXmlRpcType(sessionToken),
                ApiProxy.translateToXmlRpcType(biometricVendorId),
                userIdentifier.toMap(),
                ApiProxy.translateToXmlRpcType(template1),
                ApiProxy.translateToXmlRpcType(template2),
                ApiProxy.translateToXmlRpcType(label),
                ApiProxy.translateToXmlRpcType(params) });
        return (BiometricResultTO) ApiProxy.fromXmlRpcType(biometricResultTOClass == null ? biometricResultTOClass = loadClass("com.galtenex.am.xmlrpc.clientcore.BiometricResultTO") : biometricResultTOClass,
                null, resultObj);
    }

    /**
     * Has the same argument shape as preVerifyTemplates, and both turn the server reply into a
     * ChallengeTO.
     */
    public ChallengeTO preEnrollTemplates(String sessionToken, String biometricVendorId, BaseObjectIdentifier userIdentifier, Map params) throws XmlRpcException {
        Object resultObj = proxy.execWithTimeout(new StringBuffer().append(module).append(".preEnrollTemplates")
                .toString(), new Object[] {
                ApiProxy.translateToXmlRpcType(sessionToken),
                ApiProxy.translateToXmlRpcType(biometricVendorId),
                userIdentifier.toMap(),
                ApiProxy.translateToXmlRpcType(params) });
        return (ChallengeTO) ApiProxy.fromXmlRpcType(challengeTOClass == null ? challengeTOClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO") : challengeTOClass,
                null, resultObj);
    }

    public ChallengeTO preVerifyTemplates(String sessionToken, String biometricVendorId, BaseObjectIdentifier userIdentifier, Map params) throws XmlRpcException {
        Object resultObj = proxy.execWithTimeout(new StringBuffer().append(module).append(".preVerifyTemplates")
                .toString(), new Object[] {
                ApiProxy.translateToXmlRpcType(sessionToken),
                ApiProxy.translateToXmlRpcType(biometricVendorId),
                userIdentifier.toMap(),
                ApiProxy.translateToXmlRpcType(params) });
        return (ChallengeTO) ApiProxy.fromXmlRpcType(challengeTOClass == null ? challengeTOClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO") : challengeTOClass,
                null, resultObj);
    }

    /**
     * Resolves a class by name through Class.forName. A missing class becomes a
     * NoClassDefFoundError whose cause is the ClassNotFoundException, so callers handle no checked
     * exception.
     */
    static Class loadClass(String className) {
        Class clazz;
        try {
            clazz = Class.forName(className);
            return clazz;
        } catch (ClassNotFoundException which) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(which);
        }
    }

    // Lazily resolved result classes
    static Class biometricTOClass;
    /**
     * Shared by enrollTemplates, removeTemplates, verifyTemplates, templateIdentifier,
     * verifyTemplatesExternal and verifyAndEnrollTemplates, and set by whichever of them runs
     * first.
     */
    static Class biometricResultTOClass;
    /**
     * Shared by preEnrollTemplates and preVerifyTemplates.
     */
    static Class challengeTOClass;
}
