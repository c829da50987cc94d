/*
 * Client stub that turns each service method into one XML-RPC request sent through a shared
 * ApiProxy with execWithTimeout. The remote method name is the module string, a dot, and the Java
 * method name. Most arguments pass through ApiProxy.translateToXmlRpcType, but some booleans, ids
 * and params maps are sent as given. Replies come back in one of four ways: arrays of maps are
 * copied element by element into new value objects with setFrom; single credentials go through
 * ApiProxy.fromXmlRpcType; booleans go through booleanFromXmlRpcType; and the
 * updatePasswordByUUIDs map is returned as is. The static ucmCredentialClass cache is shared by
 * all instances.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Package-private, so only code in this package can construct it; callers outside use it through
 * IUCMService.
 */
class UCMSvc implements IUCMService {

    /**
     * Every remote call in this class goes through this proxy, including its timeout handling.
     */
    private final ApiProxy proxy;
    /**
     * Prefix of every remote method name; with a module of "ucm", checkout calls "ucm.checkout".
     */
    private String module;

    /**
     * Neither argument is checked; MessageFormat renders a null module as "null", giving names
     * such as "null.checkout".
     */
    UCMSvc(ApiProxy proxy, String module) {
        this.proxy = proxy;
        this.module = module;
    }

    /**
     * Sends token, search params, template and params in that order, and expects an Object[] whose
     * elements are maps. A null reply fails at oo.length with NullPointerException, and a reply
     * that is not an array fails with ClassCastException.
     */
    public UCMCredential[] listAvailableCredentials(String sessionToken, UCMSearchParams searchParams, UCMCredential template, Map params) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.listAvailableCredentials", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(searchParams), ApiProxy.translateToXmlRpcType(template), ApiProxy.translateToXmlRpcType(params)});
        // Order is kept: a reply of two maps yields two credentials, the first built from the
        // first map.
        Object[] oo = (Object[]) m;
        UCMCredential[] cc = new UCMCredential[oo.length];
        for (int i = 0; i < cc.length; i++) {
            // setFrom fills a fresh credential for each element, so no two entries share one
            // object.
            cc[i] = new UCMCredential();
            cc[i].setFrom((Map) oo[i]);
        }
        return cc;
    }

    /**
     * Same request shape and reply conversion as listAvailableCredentials; only the remote method
     * name differs.
     */
    public UCMCredential[] findCredentials(String sessionToken, UCMSearchParams searchParams, UCMCredential template, Map params) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.findCredentials", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(searchParams), ApiProxy.translateToXmlRpcType(template), ApiProxy.translateToXmlRpcType(params)});
        Object[] oo = (Object[]) m;
        UCMCredential[] cc = new UCMCredential[oo.length];
        for (int i = 0; i < cc.length; i++) {
            cc[i] = new UCMCredential();
            cc[i].setFrom((Map) oo[i]);
        }
        return cc;
    }

    /**
     * Same request shape and reply conversion as listAvailableCredentials, under the name
     * listCheckedOutCredentials.
     */
    public UCMCredential[] listCheckedOutCredentials(String sessionToken, UCMSearchParams searchParams, UCMCredential template, Map params) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.listCheckedOutCredentials", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(searchParams), ApiProxy.translateToXmlRpcType(template), ApiProxy.translateToXmlRpcType(params)});
        Object[] oo = (Object[]) m;
        UCMCredential[] cc = new UCMCredential[oo.length];
        for (int i = 0; i < cc.length; i++) {
            cc[i] = new UCMCredential();
            cc[i].setFrom((Map) oo[i]);
        }
        return cc;
    }

    /**
     * Sends only token, search params and template; this call takes no params map.
     */
    public UCMCredential consumePassword(String sessionToken, UCMSearchParams searchParams, UCMCredential template) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.consumePassword", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(searchParams), ApiProxy.translateToXmlRpcType(template)});
        // The first credential-returning call loads UCMCredential by name and stores it in the
        // static cache, and later calls reuse it. The single reply is then converted by
        // fromXmlRpcType rather than by setFrom.
        return (UCMCredential) ApiProxy.fromXmlRpcType((ucmCredentialClass == null) ? (ucmCredentialClass = loadClass("com.galtenex.am.xmlrpc.clientcore.UCMCredential")) : ucmCredentialClass, null, m);
    }

    /**
     * The seven arguments go out in this fixed order, and the server matches them by position;
     * numHours is passed through the same translation as the objects.
     */
    public UCMCredential checkout(String sessionToken, String storeId, String credentialId, String workflowRequest, int numHours, UCMCredential template, Map params) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.checkout", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(storeId), ApiProxy.translateToXmlRpcType(credentialId), ApiProxy.translateToXmlRpcType(workflowRequest), ApiProxy.translateToXmlRpcType(numHours), ApiProxy.translateToXmlRpcType(template), ApiProxy.translateToXmlRpcType(params)});
        return (UCMCredential) ApiProxy.fromXmlRpcType((ucmCredentialClass == null) ? (ucmCredentialClass = loadClass("com.galtenex.am.xmlrpc.clientcore.UCMCredential")) : ucmCredentialClass, null, m);
    }

    /**
     * Mirrors checkout without numHours, so it sends six positional arguments.
     */
    public UCMCredential checkin(String sessionToken, String storeId, String credentialId, String workflowRequest, UCMCredential template, Map params) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.checkin", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(storeId), ApiProxy.translateToXmlRpcType(credentialId), ApiProxy.translateToXmlRpcType(workflowRequest), ApiProxy.translateToXmlRpcType(template), ApiProxy.translateToXmlRpcType(params)});
        return (UCMCredential) ApiProxy.fromXmlRpcType((ucmCredentialClass == null) ? (ucmCredentialClass = loadClass("com.galtenex.am.xmlrpc.clientcore.UCMCredential")) : ucmCredentialClass, null, m);
    }

    /**
     * The boolean is wrapped in a Boolean and params is sent untranslated, unlike the maps in the
     * credential calls. The reply is read with booleanFromXmlRpcType.
     */
    public boolean savePSMLoginLogs(String sessionToken, UCMExternalLoginLogTO[] loginLogs, boolean reportEventOnly, Map params) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.savePSMLoginLogs", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(loginLogs), new Boolean(reportEventOnly), params});
        return ApiProxy.booleanFromXmlRpcType(m);
    }

    /**
     * Same argument handling as savePSMLoginLogs, but it takes session log objects.
     */
    public boolean savePSMSessionStartLogs(String sessionToken, UCMExternalSessionLogTO[] sessionLogs, boolean reportEventOnly, Map params) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.savePSMSessionStartLogs", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(sessionLogs), new Boolean(reportEventOnly), params});
        return ApiProxy.booleanFromXmlRpcType(m);
    }

    public boolean savePSMCommandLogs(String sessionToken, UCMExternalCommandLogTO[] commandLogs, boolean reportEventOnly, Map params) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.savePSMCommandLogs", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(commandLogs), new Boolean(reportEventOnly), params});
        return ApiProxy.booleanFromXmlRpcType(m);
    }

    /**
     * Takes the same login log type as savePSMLoginLogs and differs only in the remote method
     * name.
     */
    public boolean savePSMLogoutLogs(String sessionToken, UCMExternalLoginLogTO[] logoutLogs, boolean reportEventOnly, Map params) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.savePSMLogoutLogs", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(logoutLogs), new Boolean(reportEventOnly), params});
        return ApiProxy.booleanFromXmlRpcType(m);
    }

    public boolean savePSMSessionEndLogs(String sessionToken, UCMExternalSessionLogTO[] sessionLogs, boolean reportEventOnly, Map params) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.savePSMSessionEndLogs", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(sessionLogs), new Boolean(reportEventOnly), params});
        return ApiProxy.booleanFromXmlRpcType(m);
    }

    /**
     * Only the token is translated; the id string is sent as given.
     */
    public boolean isExistingLoginLog(String sessionToken, String id) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.isExistingLoginLog", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), id});
        return ApiProxy.booleanFromXmlRpcType(m);
    }

    public boolean isExistingSessionLog(String sessionToken, String id) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.isExistingSessionLog", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), id});
        return ApiProxy.booleanFromXmlRpcType(m);
    }

    /**
     * The event object is translated, while params goes out as given.
     */
    public boolean reportEventForPSMTargetResource(String sessionToken, PSMTargetResourceEventTO psmTragetResourceEvent, Map params) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.reportEventForPSMTargetResource", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(psmTragetResourceEvent), params});
        return ApiProxy.booleanFromXmlRpcType(m);
    }

    /**
     * Converts an array-of-maps reply into credentials in the same way as
     * listAvailableCredentials, but sends no params map.
     */
    public UCMCredential[] findCredentialsByHosts(String sessionToken, UCMSearchParams searchParams, UCMCredential template) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.findCredentialsByHosts", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(searchParams), ApiProxy.translateToXmlRpcType(template)});
        Object[] oo = (Object[]) m;
        UCMCredential[] cc = new UCMCredential[oo.length];
        for (int i = 0; i < cc.length; i++) {
            cc[i] = new UCMCredential();
            cc[i].setFrom((Map) oo[i]);
        }
        return cc;
    }

    /**
     * Array-of-maps reply, copied element by element into new UCMRequest objects.
     */
    public UCMRequest[] listMyTasks(String sessionToken, UCMRequest template) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.listMyTasks", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(template)});
        Object[] oo = (Object[]) m;
        UCMRequest[] cc = new UCMRequest[oo.length];
        for (int i = 0; i < cc.length; i++) {
            cc[i] = new UCMRequest();
            cc[i].setFrom((Map) oo[i]);
        }
        return cc;
    }

    /**
     * The action string is translated along with the token and the request.
     */
    public boolean submitRequestAction(String sessionToken, UCMRequest request, String action) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.submitRequestAction", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(request), ApiProxy.translateToXmlRpcType(action)});
        return ApiProxy.booleanFromXmlRpcType(m);
    }

    public UCMRequest[] getRequests(String sessionToken, UCMSearchCriteriaRequest criteria, UCMRequest template) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.getRequests", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(criteria), ApiProxy.translateToXmlRpcType(template)});
        Object[] oo = (Object[]) m;
        UCMRequest[] cc = new UCMRequest[oo.length];
        for (int i = 0; i < cc.length; i++) {
            cc[i] = new UCMRequest();
            cc[i].setFrom((Map) oo[i]);
        }
        return cc;
    }

    /**
     * Sends the token and the quick-search string; the reply is converted like listMyTasks.
     */
    public UCMRequest[] getNewRequestsForApproval(String sessionToken, String quickSearch) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.getNewRequestsForApproval", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(quickSearch)});
        Object[] oo = (Object[]) m;
        UCMRequest[] cc = new UCMRequest[oo.length];
        for (int i = 0; i < cc.length; i++) {
            cc[i] = new UCMRequest();
            cc[i].setFrom((Map) oo[i]);
        }
        return cc;
    }

    /**
     * The reply must be a single map; it is copied into a new UCMRequest with setFrom, not
     * converted by fromXmlRpcType as the credential results are.
     */
    public UCMRequest getRequestByUuid(String sessionToken, String uuid) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.getRequestByUuid", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(uuid)});
        UCMRequest cc = new UCMRequest();
        cc.setFrom((Map) m);
        return cc;
    }

    /**
     * Shares its request and reply shape with approveRequest, custodianApproveRequest and
     * rejectRequest: token plus request in, boolean out.
     */
    public boolean updateRequest(String sessionToken, UCMRequest request) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.updateRequest", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(request)});
        return ApiProxy.booleanFromXmlRpcType(m);
    }

    public boolean approveRequest(String sessionToken, UCMRequest request) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.approveRequest", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(request)});
        return ApiProxy.booleanFromXmlRpcType(m);
    }

    public boolean custodianApproveRequest(String sessionToken, UCMRequest request) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.custodianApproveRequest", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(request)});
        return ApiProxy.booleanFromXmlRpcType(m);
    }

    public boolean rejectRequest(String sessionToken, UCMRequest request) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.rejectRequest", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(request)});
        return ApiProxy.booleanFromXmlRpcType(m);
    }

    /**
     * Takes no session token and sends an empty argument array.
     */
    public UCMBaseObject[] getAuthRealms() throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.getAuthRealms", module), new Object[]{});
        Object[] oo = (Object[]) m;
        UCMBaseObject[] cc = new UCMBaseObject[oo.length];
        for (int i = 0; i < cc.length; i++) {
            cc[i] = new UCMBaseObject();
            cc[i].setFrom((Map) oo[i]);
        }
        return cc;
    }

    public UCMConnector[] findConnectors(String sessionToken, UCMQueryParamsConnector queryParams, Map params) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.findConnectors", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(queryParams), ApiProxy.translateToXmlRpcType(params)});
        // This is the only array-returning method that checks for a null reply; it passes null on
        // to the caller instead of failing.
        if (m == null) {
            return null;
        }
        Object[] oo = (Object[]) m;
        UCMConnector[] cc = new UCMConnector[oo.length];
        for (int i = 0; i < cc.length; i++) {
            cc[i] = new UCMConnector();
            cc[i].setFrom((Map) oo[i]);
        }
        return cc;
    }

    /**
     * The reply is cast to Map and returned without converting its contents.
     */
    public Map updatePasswordByUUIDs(String sessionToken, String[] credentialUUIDs, Map params) throws XmlRpcException {
        Object m = proxy.execWithTimeout(MessageFormat.format("{0}.updatePasswordByUUIDs", module), new Object[]{ApiProxy.translateToXmlRpcType(sessionToken), ApiProxy.translateToXmlRpcType(credentialUUIDs), ApiProxy.translateToXmlRpcType(params)});
        return (Map) m;
    }

    /**
     * Turns a missing class into an unchecked NoClassDefFoundError and keeps the original
     * exception as its cause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // initCause returns Throwable, so the cast is needed to throw the error with its
            // declared type.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

    /**
     * Cache for loadClass, filled on first use by consumePassword, checkout or checkin.
     */
    static Class ucmCredentialClass;
}
