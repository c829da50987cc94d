package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Client side of the authorization service. Calls are sent through the
 * given {@link ApiProxy} to the remote module.
 */
class SecureAuthzSvc implements ISecureAuthorizationService {
    /**
     * Every call of this service goes through this one proxy.
     */
    private final ApiProxy proxy;

    private String module;

    /**
     * The module value is used as given; a null module becomes the text "null" in the method name.
     */
    SecureAuthzSvc(ApiProxy proxy, String module) {
        this.proxy = proxy;
        this.module = module;
    }

    /**
     * Asks the server to authorize an action on a resource of an application.
     *
     * @param sessionToken  The session token
     * @param applicationId The application id
     * @param resource      The resource to be accessed
     * @param method        The action to be done on the resource
     * @param params        The map of attributes needed for the authorization
     *                      process
     * @return The authorization result
     * @throws XmlRpcException When an xmlrpc error happens
     */
    public AuthorizationResultTO authorizeForApplication(String sessionToken,
        String applicationId, String resource, String method, Map params)
        throws XmlRpcException
    {
        // The remote method name is the module prefix joined to the method by a dot, so a change
        // to the module changes which server handler is called.
        Object ret = proxy.execWithTimeout(module + ".authorizeForApplication",
                new Object[] {ApiProxy.translateToXmlRpcType(sessionToken),
                ApiProxy.translateToXmlRpcType(applicationId),
                ApiProxy.translateToXmlRpcType(resource),
                ApiProxy.translateToXmlRpcType(method),
                ApiProxy.translateToXmlRpcType(params)});
        // A reply that does not convert to this type fails here with a class cast error.
        return (AuthorizationResultTO)
                ApiProxy.fromXmlRpcType(AuthorizationResultTO.class, null, ret);
    }
}
