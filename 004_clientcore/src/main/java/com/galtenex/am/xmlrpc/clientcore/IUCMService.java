/*
 * Declares the credential-management calls a client makes over XML-RPC. These cover listing and
 * searching credentials, consuming a password, checking credentials out and back in, storing PSM
 * login, session and command logs, and driving approval requests. Every method declares
 * XmlRpcException, and every one except getAuthRealms takes a session id first. The update,
 * approve, custodian-approve and reject calls each take a UCMRequest and return a boolean.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public interface IUCMService
{
    /**
     * listCheckedOutCredentials, listAvailableCredentials and findCredentials share one signature:
     * search params, a UCMCredential filter and a properties Map.
     */
    public UCMCredential[] listCheckedOutCredentials(String sessionId, UCMSearchParams searchParams,
            UCMCredential searchFilter, Map properties) throws XmlRpcException;

    public UCMCredential[] listAvailableCredentials(String sessionId, UCMSearchParams searchParams,
            UCMCredential searchFilter, Map properties) throws XmlRpcException;

    public UCMCredential[] findCredentials(String sessionId, UCMSearchParams searchParams,
            UCMCredential searchFilter, Map properties) throws XmlRpcException;

    /**
     * Unlike the list calls, it takes no properties Map and works on a single credential.
     */
    public UCMCredential consumePassword(String sessionId, UCMSearchParams searchParams,
            UCMCredential credential) throws XmlRpcException;

    /**
     * Checks the credential out for numHours (minutes when properties has "time.unit"="minute");
     * the reply carries the credential with its checkout entries.
     */
    public UCMCredential checkout(String sessionId, String storeId, String credentialId,
            String workflowRequest, int numHours, UCMCredential template, Map properties) throws XmlRpcException;

    /**
     * Mirrors checkout but has no duration argument.
     */
    public UCMCredential checkin(String sessionId, String storeId, String credentialId,
            String workflowRequest, UCMCredential template, Map properties) throws XmlRpcException;

    /**
     * Also takes no properties Map, only the search params and a UCMCredential query.
     */
    public UCMCredential[] findCredentialsByHosts(String sessionId, UCMSearchParams searchParams,
            UCMCredential credentialQuery) throws XmlRpcException;

    /**
     * Each PSM log saver takes an array of log records, a remote flag and options, and returns a
     * boolean. Login and logout share UCMExternalLoginLogTO, while session start and end share
     * UCMExternalSessionLogTO.
     */
    public boolean savePSMLoginLogs(String sessionId, UCMExternalLoginLogTO[] loginLogs,
            boolean remote, Map options) throws XmlRpcException;

    public boolean savePSMSessionStartLogs(String sessionId, UCMExternalSessionLogTO[] sessionLogs,
            boolean remote, Map options) throws XmlRpcException;

    public boolean savePSMCommandLogs(String sessionId, UCMExternalCommandLogTO[] commandLogs,
            boolean remote, Map options) throws XmlRpcException;

    public boolean savePSMLogoutLogs(String sessionId, UCMExternalLoginLogTO[] logoutLogs,
            boolean remote, Map options) throws XmlRpcException;

    public boolean savePSMSessionEndLogs(String sessionId, UCMExternalSessionLogTO[] sessionEndLogs,
            boolean remote, Map options) throws XmlRpcException;

    /**
     * Both existence checks look a log up by nativeId alone.
     */
    public boolean isExistingLoginLog(String sessionId, String nativeId) throws XmlRpcException;

    public boolean isExistingSessionLog(String sessionId, String nativeId) throws XmlRpcException;

    public boolean reportEventForPSMTargetResource(String sessionId,
            PSMTargetResourceEventTO psmTargetResourceEvent, Map properties) throws XmlRpcException;

    public UCMRequest[] listMyTasks(String sessionId, UCMRequest filter) throws XmlRpcException;

    /**
     * The action is a free String rather than a fixed type.
     */
    public boolean submitRequestAction(String sessionId, UCMRequest request, String action)
            throws XmlRpcException;

    public UCMRequest[] getRequests(String sessionId,
            UCMSearchCriteriaRequest searchCriteriaRequest, UCMRequest filter) throws XmlRpcException;

    public UCMRequest[] getNewRequestsForApproval(String sessionId, String approverId)
            throws XmlRpcException;

    public UCMRequest getRequestByUuid(String sessionId, String uuid) throws XmlRpcException;

    public boolean updateRequest(String sessionId, UCMRequest request) throws XmlRpcException;

    public boolean approveRequest(String sessionId, UCMRequest request) throws XmlRpcException;

    public boolean custodianApproveRequest(String sessionId, UCMRequest request)
            throws XmlRpcException;

    public boolean rejectRequest(String sessionId, UCMRequest request) throws XmlRpcException;

    /**
     * The only method here that takes no session id, or any argument at all.
     */
    public UCMBaseObject[] getAuthRealms() throws XmlRpcException;

    /**
     * Options arrive in a Map named options, as in the PSM calls, rather than properties.
     */
    public UCMConnector[] findConnectors(String sessionId, 
    		UCMQueryParamsConnector filter,
    		Map options)	throws XmlRpcException;

	/**
	 * Takes request UUIDs as an array and returns an untyped Map.
	 */
	public Map updatePasswordByUUIDs(String sessionId, String[] requestUuid, Map options) throws XmlRpcException;
}
