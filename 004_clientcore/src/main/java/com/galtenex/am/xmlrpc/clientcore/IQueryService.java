/*
 * Declares the read-side XML-RPC client calls: lookups of users, groups, segments, policies, OAuth
 * clients, time restrictions, bulk jobs, licence data and ESSO applications, plus generic tabular
 * queries. Most lookups take a session id, a domain id and a key such as an id, a UUID or a
 * compact DN. Most of them pass a bean of the result type named optionalParams alongside these
 * keys. Every call reports remote failures as XmlRpcException.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public interface IQueryService {

    Map getSystemInfo(String sessionId, Map contextProperties)
            throws XmlRpcException;

    /**
     * Differs from findUserById only in also narrowing the lookup by segment id. The group calls
     * below follow the same pattern.
     */
    UserInfoBean findUserByIdInSegment(String sessionId, String domainId,
            String segmentId, String userId, UserInfoBean optionalParams)
            throws XmlRpcException;

    UserInfoBean findUserById(String sessionId, String domainId,
            String userId, UserInfoBean optionalParams)
            throws XmlRpcException;

    UserInfoBean findUserByUUID(String sessionId, String domainId,
            String uuid, UserInfoBean optionalParams) throws XmlRpcException;

    /**
     * Searches from a segment id with a UserSearchParams and returns an array instead of a single
     * bean.
     */
    UserInfoBean[] findUsers(String sessionId, String searchSegmentId,
            UserSearchParams searchParams, UserInfoBean optionalParams)
            throws XmlRpcException;

    UserInfoBean[] listUsersByGroupId(String sessionId, String domainId, String groupId, 
            UserInfoBean optionalParams, Map contextProperties) throws XmlRpcException;
        

    GroupInfoBean findGroupByIdInSegment(String sessionId, String domainId,
            String segmentId, String groupId, GroupInfoBean optionalParams)
            throws XmlRpcException;

    GroupInfoBean findGroupById(String sessionId, String domainId,
            String groupId, GroupInfoBean optionalParams)
            throws XmlRpcException;

    GroupInfoBean findGroupByUUID(String sessionId, String domainId,
            String uuid, GroupInfoBean optionalParams)
            throws XmlRpcException;

    GroupInfoBean[] findGroups(String sessionId, String searchSegmentId,
            GroupSearchParams searchParams, GroupInfoBean optionalParams)
            throws XmlRpcException;

    BaseObjectInfoBean findObjectByDN(String sessionId, String domainId,
            String compactDN, BaseObjectInfoBean optionalParams)
            throws XmlRpcException;

    /**
     * Runs one AbstractInstruction and returns one TabularResultset. queryAll takes an array of
     * instructions and returns an array of result sets.
     */
    TabularResultset query(String sessionId, AbstractInstruction instruction, Map contextProperties)
            throws XmlRpcException;

    TabularResultset[] queryAll(String sessionId, AbstractInstruction[] instructions, Map contextProperties)
            throws XmlRpcException;

    BaseObjectInfoBean findSegmentById(String sessionId, String domainId, 
            String segmentId, BaseObjectInfoBean optionalParams,
            Map contextProperties) throws XmlRpcException;

    BaseObjectInfoBean findSegmentByUUID(String sessionId, String uuid,
            BaseObjectInfoBean optionalParams, Map contextProperties)
            throws XmlRpcException;

    BaseObjectInfoBean getRootSegment(String sessionId, String domainKey, 
            BaseObjectInfoBean optionalParams, Map contextProperties)
            throws XmlRpcException;

    BaseObjectInfoBean[] listChildSegments(String sessionId, String parentSegmentId,
            BaseObjectInfoBean optionalParams, Map contextProperties)
            throws XmlRpcException;

    /**
     * Unlike listChildSegments, it takes a maxDepth int that limits how far below the parent
     * segment the listing goes.
     */
    BaseObjectInfoBean[] listAllSegments(String sessionId, String parentSegmentKey, 
            int maxDepth, BaseObjectInfoBean optionalParams, Map contextProperties) 
        throws XmlRpcException;

    BaseObjectInfoBean[] listUserApplications(String sessionId, Map contextProperties) throws XmlRpcException;
    
    PasswordQualityPolicy getPasswordQualityPolicyById(String sessionId, String id)
            throws XmlRpcException;

    PasswordQualityPolicy getPasswordQualityPolicyByLoginModuleId(String sessionId, String loginModuleId)
            throws XmlRpcException;

    /**
     * Takes a user id and no session id. forceSetChallenge is passed through with the context map.
     */
    ChallengeQuestion[] listAllChallengeQuestions(String userId, 
            boolean forceSetChallenge, Map contextProperties)
        throws XmlRpcException; 

    /**
     * Takes only a segment id, with no session id or context map. getServerSystemVersion and
     * getServerLicense take no arguments at all.
     */
    Map getNumberOfAssignableTokensToUser(String segmentId) throws XmlRpcException;

    BaseObjectInfoBean getOAuthClientByClientId(String sessionId, String clientId) throws XmlRpcException;

    BaseObjectInfoBean getOAuthClientById(String sessionId, String id) throws XmlRpcException;
    
    Map getServerSystemVersion() throws XmlRpcException;

    TimeRestrictionTO findTimeRestrictionById(String sessionId, String id) throws XmlRpcException;

    TimeRestrictionTO[] findTimeRestrictions(String sessionId, Map contextProperties) throws XmlRpcException;

    BaseObjectInfoBean[] findSegments(String sessionId, String segmentId,
            BaseObjectSearchParams searchParams, BaseObjectInfoBean optionalParams, Map contextProperties)
            throws XmlRpcException;

    BulkJob findBulkJob(String sessionId, String id, Map contextProperties) throws XmlRpcException;
    /**
     * Filters by status and an array of job types, and caps the number of results through
     * maxResults.
     */
    BulkJob[] findBulkJobs(String sessionId, String status, String[] jobTypes, int maxResults, Map contextProperties)
            throws XmlRpcException;

    LicenceTO getServerLicense() throws XmlRpcException;
    
    BaseObjectTO findCompletePolicyById(String sessionId, String policyId, String domainId) throws XmlRpcException;

    /**
     * Takes the search criteria as an untyped map, and showAllApplication is a plain boolean flag.
     */
    ESSOAppInfoBean[] findESSOApplicationsByCriteria(String sessionId, Map essoAppCriteria, 
            boolean showAllApplication) throws XmlRpcException;
}
