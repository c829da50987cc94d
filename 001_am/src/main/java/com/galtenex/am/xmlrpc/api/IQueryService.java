/*
 * XML-RPC contract for read-only lookups of users, groups, segments, objects by DN, password
 * quality policies, challenge questions and OAuth clients, plus generic instruction-based queries.
 * Most find methods take a fields bean of the same type they return, so the caller passes a
 * template and gets back a bean of that kind. Lookups come in three keys: id within a segment, id
 * alone, and UUID.
 */
package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.AbstractInstruction;
import com.galtenex.am.dto.bean.BaseObjectInfoBean;
import com.galtenex.am.dto.bean.ChallengeQuestion;
import com.galtenex.am.dto.bean.GroupInfoBean;
import com.galtenex.am.dto.bean.GroupSearchParams;
import com.galtenex.am.dto.bean.PasswordQualityPolicy;
import com.galtenex.am.dto.bean.TabularResultset;
import com.galtenex.am.dto.bean.UserInfoBean;
import com.galtenex.am.dto.bean.UserSearchParams;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Insecure QueryService interface
 */
public interface IQueryService {
	
	public Map getSystemInfo(String sessionId,
			Map options) 
			throws XmlRpcException;
	
	/**
	 * The three user lookups differ only in key: id with segmentId, id alone, or uuid. All three
	 * keep accountType and the fields template.
	 */
	public UserInfoBean findUserByIdInSegment(String sessionId, String id,
			String segmentId, String accountType, UserInfoBean fields)
			throws XmlRpcException;
	
	public UserInfoBean findUserById(String sessionId, String id,
			String accountType, UserInfoBean fields)
			throws XmlRpcException;
	
	public UserInfoBean findUserByUUID(String sessionId, String uuid,
			String accountType, UserInfoBean fields)
			throws XmlRpcException;
	
	/**
	 * Search results come back as an array, filtered by the UserSearchParams within the given
	 * segment.
	 */
	public UserInfoBean[] findUsers(String sessionId, String segmentId,
			UserSearchParams searchParams, UserInfoBean fields)
			throws XmlRpcException;
	
	public UserInfoBean[] listUsersByGroupId(String sessionId, String groupId,
			String segmentId, UserInfoBean fields, Map options)
			throws XmlRpcException;
	
	public GroupInfoBean findGroupByIdInSegment(String sessionId, String id,
			String segmentId, String accountType, GroupInfoBean fields)
			throws XmlRpcException;
	
	public GroupInfoBean findGroupById(String sessionId, String id,
			String accountType, GroupInfoBean fields)
			throws XmlRpcException;
	
	public GroupInfoBean findGroupByUUID(String sessionId, String uuid,
			String accountType, GroupInfoBean fields)
			throws XmlRpcException;
	
	public GroupInfoBean[] findGroups(String sessionId, String segmentId,
			GroupSearchParams searchParams, GroupInfoBean fields)
			throws XmlRpcException;
	
	/**
	 * Finds a base object from its DN and returns the generic BaseObjectInfoBean, not a user or
	 * group bean.
	 */
	public BaseObjectInfoBean findObjectByDN(String sessionId, String dn,
			String accountType, BaseObjectInfoBean fields)
			throws XmlRpcException;
	
	/**
	 * query runs one AbstractInstruction into one TabularResultset. queryAll takes an array of
	 * instructions and returns an array of result sets.
	 */
	public TabularResultset query(String sessionId,
			AbstractInstruction instruction, Map options)
			throws XmlRpcException;
	
	public TabularResultset[] queryAll(String sessionId,
			AbstractInstruction[] instructions, Map options)
			throws XmlRpcException;

	/**
	 * Here the options map is named map, and findSegmentByUUID drops accountType.
	 */
	public BaseObjectInfoBean findSegmentById(String sessionId, String id,
			String accountType, BaseObjectInfoBean fields, Map map)
			throws XmlRpcException;

	public BaseObjectInfoBean findSegmentByUUID(String sessionId, String uuid,
			BaseObjectInfoBean fields, Map map)
			throws XmlRpcException;

	public BaseObjectInfoBean getRootSegment(String sessionId,
			String accountType, BaseObjectInfoBean fields, Map options)
			throws XmlRpcException;
	
	/**
	 * Takes a segment name rather than an id, as listAllSegments does.
	 */
	public BaseObjectInfoBean[] listChildSegments(String sessionId,
			String segmentName, BaseObjectInfoBean fields, Map options)
			throws XmlRpcException;
	
	/**
	 * Adds a maxDepth limit to the walk from fromSegmentName.
	 */
	public BaseObjectInfoBean[] listAllSegments(String sessionId,
			String fromSegmentName, int maxDepth, BaseObjectInfoBean fields, Map options)
			throws XmlRpcException;
	
	public PasswordQualityPolicy getPasswordQualityPolicyById(String sessionId, String policyId)
			throws XmlRpcException;
	
	public PasswordQualityPolicy getPasswordQualityPolicyByLoginModuleId(String sessionId, String loginModuleId)
			throws XmlRpcException;
	
	public ChallengeQuestion[] listAllChallengeQuestions(String sessionId, boolean atActivation, Map options)
			throws XmlRpcException;
	
	/**
	 * The only method in this interface that takes no sessionId; its sole argument is segmentId.
	 */
	public Map getNumberOfAssignableTokensToUser(String segmentId) throws XmlRpcException;
	
	/**
	 * Both OAuth client lookups name their second parameter segmentId despite the method names.
	 */
	public BaseObjectInfoBean getOAuthClientByClientId(String sessionId, String segmentId)
			throws XmlRpcException;
	
	public BaseObjectInfoBean getOAuthClientById(String sessionId, String segmentId)
			throws XmlRpcException;
	
}
