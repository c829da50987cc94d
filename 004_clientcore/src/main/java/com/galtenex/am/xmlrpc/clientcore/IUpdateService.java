/*
 * Declares the update calls a client makes over XML-RPC for users, groups, segments, applications
 * and OAuth clients, plus generic instruction execution. Most user and deletion calls return a
 * WorkflowRequestTO. createUser returns a UserTO, and execute, executeAll and deleteSegment return
 * ResultTO values.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public interface IUpdateService
{


    /**
     * User data arrives as String arrays for lock parameters, groups and credential info.
     */
    public UserTO createUser(String sessionId, String xmlFilter, String userId,
            String[] lockUserParams, String[] userGroupList, String[] userCredentialInfo,
            Map properties) throws XmlRpcException;


    public WorkflowRequestTO editUser(String sessionId, String xmlFilter, String userUuid,
            String[] requestedAttributes, String[] addUserGroup, String[] removeUserGroup,
            String[] resumedSelfsvcAccessList, String[] suspendedSelfsvcAccessList,
            String[] userAttributes, Map properties) throws XmlRpcException;

    /**
     * addUser and saveModifiedUser take a whole UserTO, unlike the array-based createUser and
     * editUser.
     */
    public WorkflowRequestTO addUser(String sessionId, String xmlFilter, UserTO user) throws XmlRpcException;

    public WorkflowRequestTO saveModifiedUser(String sessionId, String xmlFilter, UserTO user) throws XmlRpcException;

    /**
     * deleteUser takes userId before storeId, while deleteGroup below takes storeId before
     * groupId, so argument order differs between the two.
     */
    public WorkflowRequestTO deleteUser(String sessionId, String xmlFilter, boolean isUuid, String userId,
            String storeId, Map properties) throws XmlRpcException;

    public WorkflowRequestTO deleteGroup(String sessionId, String xmlFilter, boolean isUuid, String storeId,
            String groupId, Map properties) throws XmlRpcException;

    public WorkflowRequestTO deleteUserApplicationById(String sessionId, String appId,
            Map properties) throws XmlRpcException;

    public ResultTO execute(String sessionId, AbstractInstruction instruction, Map options)
    throws XmlRpcException;

	public ResultTO deleteSegment(String sessionId, BaseObjectIdentifier deleteSelectedSegments, Map options)
	throws XmlRpcException;

	public ResultTO[] executeAll(String sessionId, AbstractInstruction[] instructions, Map options) throws XmlRpcException;

	public WorkflowRequestTO deleteOAuthClientByClientId(String sessionId, String clientId, Map properties) throws XmlRpcException;

	public WorkflowRequestTO deleteESSOApplication(String sessionId, ESSOApplicationTO essoApp) throws XmlRpcException;

}
