/*
 * Client-side query service that turns each Java call into one remote XML-RPC call through a
 * shared ApiProxy, then converts the reply back into client beans. Every method builds the remote
 * procedure name from the module prefix, a dot and the operation name. It packs its arguments into
 * an Object array and calls execWithTimeout on the proxy. A reply becomes a typed object in one of
 * two ways: ApiProxy.fromXmlRpcType with a Class looked up once and cached in a static field, or a
 * new bean filled from the reply Map by setFrom. Array replies are converted one element at a
 * time, in the order received.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Each instance binds one proxy and one module prefix and keeps no other state between calls, so
 * its methods can be called in any order.
 */
class QuerySvc implements IQueryService {

	/**
	 * Carries every request: all remote calls go through its execWithTimeout, so timeout handling
	 * comes from there and not from this class.
	 */
	private ApiProxy proxy;
	/**
	 * Prefix of each remote procedure name; with module "q", findUsers calls "q.findUsers". Only a
	 * dot is added, so a value that already ends in a dot produces a doubled dot.
	 */
	private String module;

	QuerySvc(ApiProxy proxy, String module) {
		this.proxy = proxy;
		this.module = module;
	}

	public Map getSystemInfo(String sessionToken, Map requestedApiVersion) throws XmlRpcException {
		// The requested version map goes through translateToXmlRpcType before sending. The reply
		// is converted back as java.util.Map, with mapClass resolved on the first call and reused
		// afterwards.
		Object obj = proxy.execWithTimeout(module + ".getSystemInfo", new Object[] { sessionToken, ApiProxy.translateToXmlRpcType(requestedApiVersion) });
		return (Map)ApiProxy.fromXmlRpcType(mapClass == null ? (mapClass = classForName("java.util.Map")) : mapClass, null, obj);
	}

	public UserInfoBean findUserByIdInSegment(String sessionToken, String userstoreId, String segmentId, String id, UserInfoBean searchParams) throws XmlRpcException {
		Object obj = proxy.execWithTimeout(module + ".findUserByIdInSegment", new Object[] { sessionToken, userstoreId, segmentId, id, ApiProxy.translateToXmlRpcType(searchParams) });

		// The conditional is a lazy cache. While userInfoBeanClass is null, classForName loads the
		// bean class and stores it in the static field. Every later call, in this or any other
		// method, reuses the stored Class without another lookup.
		return (UserInfoBean)ApiProxy.fromXmlRpcType(userInfoBeanClass == null ? (userInfoBeanClass = classForName("com.galtenex.am.xmlrpc.clientcore.UserInfoBean")) : userInfoBeanClass, null, obj);
	}

	public UserInfoBean findUserById(String sessionToken, String userstoreId, String id, UserInfoBean template) throws XmlRpcException {
		// template.toMap() is called directly rather than through translateToXmlRpcType, so a null
		// template throws NullPointerException before any request is sent.
		Object obj = proxy.execWithTimeout(module + ".findUserById", new Object[] { sessionToken, userstoreId, id, template.toMap() });

		return (UserInfoBean)ApiProxy.fromXmlRpcType(userInfoBeanClass == null ? (userInfoBeanClass = classForName("com.galtenex.am.xmlrpc.clientcore.UserInfoBean")) : userInfoBeanClass, null, obj);
	}

	public UserInfoBean findUserByUUID(String sessionToken, String userstoreId, String userUUID, UserInfoBean searchParams)
			throws XmlRpcException {
		// As in findUserById, searchParams is flattened with toMap(), so a null argument fails
		// locally with NullPointerException.
		Object obj = proxy.execWithTimeout(module + ".findUserByUUID", new Object[] { sessionToken, userstoreId, userUUID, searchParams.toMap() });
		return (UserInfoBean)ApiProxy.fromXmlRpcType(userInfoBeanClass == null ? (userInfoBeanClass = classForName("com.galtenex.am.xmlrpc.clientcore.UserInfoBean")) : userInfoBeanClass, null, obj);
	}

	public UserInfoBean[] findUsers(String sessionToken, String userstoreId, UserSearchParams searchParams, UserInfoBean userInfoBean)
			throws XmlRpcException {
		// searchParams is flattened with toMap(), so it must not be null, while the template bean
		// goes through translateToXmlRpcType.
		Object obj = proxy.execWithTimeout(module + ".findUsers", new Object[] { sessionToken, userstoreId, searchParams.toMap(), ApiProxy.translateToXmlRpcType(userInfoBean) });

		// The reply must be an XML-RPC array, or this cast throws ClassCastException. An empty
		// reply yields an empty result array, not null.
		Object result[] = (Object[])obj;
		UserInfoBean out[] = new UserInfoBean[result.length];
		for (int i = 0; i < result.length; i++) {
			// Each element is converted on its own, so out[i] corresponds to result[i]. A
			// two-element reply gives an array of length 2 in the same order.
			out[i] = (UserInfoBean)ApiProxy.fromXmlRpcType(userInfoBeanClass == null ? (userInfoBeanClass = classForName("com.galtenex.am.xmlrpc.clientcore.UserInfoBean")) : userInfoBeanClass, null, result[i]);
		}
		return out;
	}

	public UserInfoBean[] listUsersByGroupId(String sessionToken, String userstoreId, String groupId, UserInfoBean uib, Map searchParams)
			throws XmlRpcException {
		// Both the template bean and the search map are translated here, unlike findUsers, where
		// the search object is flattened with toMap().
		Object obj = proxy.execWithTimeout(module + ".listUsersByGroupId", new Object[] {sessionToken, userstoreId, groupId, ApiProxy.translateToXmlRpcType(uib), ApiProxy.translateToXmlRpcType(searchParams)});

		Object result[] = (Object[]) obj;
		UserInfoBean out[] = new UserInfoBean[result.length];
		for (int i = 0; i < result.length; i++) {
			out[i] = (UserInfoBean)ApiProxy.fromXmlRpcType(userInfoBeanClass == null ? (userInfoBeanClass = classForName("com.galtenex.am.xmlrpc.clientcore.UserInfoBean")) : userInfoBeanClass, null, result[i]);
		}
		return out;
	}

	public GroupInfoBean findGroupByIdInSegment(String sessionToken, String userstoreId, String segmentId, String id, GroupInfoBean searchParams)
			throws XmlRpcException {
		Object obj = proxy.execWithTimeout(module + ".findGroupByIdInSegment", new Object[] { sessionToken, userstoreId, segmentId, id, ApiProxy.translateToXmlRpcType(searchParams) });

		// groupInfoBeanClass is filled on the first group lookup and shared with findGroupById,
		// findGroupByUUID and findGroups.
		return (GroupInfoBean)ApiProxy.fromXmlRpcType(groupInfoBeanClass == null ? (groupInfoBeanClass = classForName("com.galtenex.am.xmlrpc.clientcore.GroupInfoBean")) : groupInfoBeanClass, null, obj);
	}

	public GroupInfoBean findGroupById(String sessionToken, String userstoreId, String id, GroupInfoBean searchParams) throws XmlRpcException {
		Object obj = proxy.execWithTimeout(module + ".findGroupById", new Object[] { sessionToken, userstoreId, id, ApiProxy.translateToXmlRpcType(searchParams) });

		return (GroupInfoBean)ApiProxy.fromXmlRpcType(groupInfoBeanClass == null ? (groupInfoBeanClass = classForName("com.galtenex.am.xmlrpc.clientcore.GroupInfoBean")) : groupInfoBeanClass, null, obj);
	}

	public GroupInfoBean findGroupByUUID(String sessionToken, String userstoreId, String groupUUID, GroupInfoBean searchParams)
			throws XmlRpcException {
		Object obj = proxy.execWithTimeout(module + ".findGroupByUUID", new Object[] { sessionToken, userstoreId, groupUUID, ApiProxy.translateToXmlRpcType(searchParams) });
		return (GroupInfoBean)ApiProxy.fromXmlRpcType(groupInfoBeanClass == null ? (groupInfoBeanClass = classForName("com.galtenex.am.xmlrpc.clientcore.GroupInfoBean")) : groupInfoBeanClass, null, obj);
	}

	public GroupInfoBean[] findGroups(String sessionToken, String userstoreId, GroupSearchParams searchParams, GroupInfoBean groupInfoBean)
			throws XmlRpcException {
		// Same request shape and conversion as findUsers, with group beans. A null searchParams
		// throws NullPointerException before sending.
		Object obj = proxy.execWithTimeout(module + ".findGroups", new Object[] { sessionToken, userstoreId, searchParams.toMap(), ApiProxy.translateToXmlRpcType(groupInfoBean) });

		Object result[] = (Object[])obj;
		GroupInfoBean out[] = new GroupInfoBean[result.length];
		for (int i = 0; i < result.length; i++) {
			out[i] = (GroupInfoBean)ApiProxy.fromXmlRpcType(groupInfoBeanClass == null ? (groupInfoBeanClass = classForName("com.galtenex.am.xmlrpc.clientcore.GroupInfoBean")) : groupInfoBeanClass, null, result[i]);
		}
		return out;
	}

	public BaseObjectInfoBean findObjectByDN(String sessionToken, String storeId, String dn, BaseObjectInfoBean baseSearchParams) throws XmlRpcException {
		Object obj = proxy.execWithTimeout(module + ".findObjectByDN", new Object[] { sessionToken, storeId, dn, ApiProxy.translateToXmlRpcType(baseSearchParams) });

		// baseObjectInfoBeanClass is loaded here or by any other method returning
		// BaseObjectInfoBean, whichever runs first.
		return (BaseObjectInfoBean)ApiProxy.fromXmlRpcType(baseObjectInfoBeanClass == null ? (baseObjectInfoBeanClass = classForName("com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean")) : baseObjectInfoBeanClass, null, obj);
	}

	public BaseObjectInfoBean findSegmentById(String sessionToken, String userstoreId, String segmentId, BaseObjectInfoBean baseSearchParams, Map optionalParams)
			throws XmlRpcException {
		// Both the search bean and optionalParams are translated before sending.
		Object obj = proxy.execWithTimeout(module + ".findSegmentById", new Object[] { sessionToken, userstoreId, segmentId, ApiProxy.translateToXmlRpcType(baseSearchParams), ApiProxy.translateToXmlRpcType(optionalParams) });

		return (BaseObjectInfoBean)ApiProxy.fromXmlRpcType(baseObjectInfoBeanClass == null ? (baseObjectInfoBeanClass = classForName("com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean")) : baseObjectInfoBeanClass, null, obj);
	}

	public BaseObjectInfoBean findSegmentByUUID(String sessionToken, String segmentUUID, BaseObjectInfoBean baseSearchParams, Map optionalParams)
			throws XmlRpcException {
		// Unlike findSegmentById, no userstore id is sent; the segment UUID alone identifies the
		// target.
		Object obj = proxy.execWithTimeout(module + ".findSegmentByUUID", new Object[] { sessionToken, segmentUUID, ApiProxy.translateToXmlRpcType(baseSearchParams), ApiProxy.translateToXmlRpcType(optionalParams) });

		return (BaseObjectInfoBean)ApiProxy.fromXmlRpcType(baseObjectInfoBeanClass == null ? (baseObjectInfoBeanClass = classForName("com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean")) : baseObjectInfoBeanClass, null, obj);
	}

	/**
	 * baseSearchParams is flattened with toMap(), so null fails locally, and optionalParams is
	 * sent exactly as given, without translateToXmlRpcType.
	 */
	public BaseObjectInfoBean getRootSegment(String sessionToken, String userstoreId, BaseObjectInfoBean baseSearchParams, Map optionalParams)
			throws XmlRpcException {
		// returns object info bean
		Object obj = proxy.execWithTimeout(module + ".getRootSegment", new Object[] { sessionToken, userstoreId, baseSearchParams.toMap(), optionalParams });

		// The reply is not passed through fromXmlRpcType. It is cast to Map, so a non-map reply
		// throws ClassCastException, and copied into a new bean by setFrom.
		BaseObjectInfoBean result = new BaseObjectInfoBean();
		result.setFrom((Map) obj);
		return result;
	}

	public BaseObjectInfoBean[] listChildSegments(String sessionToken, String segmentUUID, BaseObjectInfoBean baseSearchParams, Map optionalParams)
			throws XmlRpcException {
		// returns object info bean []
		Object objs[] = (Object[])proxy.execWithTimeout(module + ".listChildSegments", new Object[] { sessionToken, segmentUUID, baseSearchParams.toMap(), optionalParams });

		// Each reply element is cast to Map and copied into a new bean. One element that is not a
		// Map throws ClassCastException and ends the whole conversion.
		BaseObjectInfoBean out[] = new BaseObjectInfoBean[objs.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = new BaseObjectInfoBean();
			out[i].setFrom((Map) objs[i]);
		}
		return out;
	}

	/**
	 * maximumNumberOfSegments is boxed into an Integer because the request array holds only
	 * objects. The value is sent unchecked, so zero or negative limits are left to the server.
	 */
	public BaseObjectInfoBean[] listAllSegments(String sessionToken, String userstoreId, int maximumNumberOfSegments, BaseObjectInfoBean baseSearchParams, Map optionalParams) throws XmlRpcException {
			// returns object info bean []
			Object objs[] = (Object[])proxy.execWithTimeout(module + ".listAllSegments",
					new Object[] { sessionToken, userstoreId, new Integer(maximumNumberOfSegments), baseSearchParams.toMap(), optionalParams });

			BaseObjectInfoBean out[] = new BaseObjectInfoBean[objs.length];
			for (int i = 0; i < out.length; i++) {
				out[i] = new BaseObjectInfoBean();
				out[i].setFrom((Map) objs[i]);
			}
			return out;
	}

	/**
	 * Only the session token and the optional map are sent. The conversion loop matches
	 * listChildSegments.
	 */
	public BaseObjectInfoBean[] listUserApplications(String sessionToken, Map optionalParams) throws XmlRpcException {
		// returns object info bean []
		Object objs[] = (Object[])proxy.execWithTimeout(module + ".listUserApplications", new Object[] { sessionToken, optionalParams });
		BaseObjectInfoBean out[] = new BaseObjectInfoBean[objs.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = new BaseObjectInfoBean();
			out[i].setFrom((Map) objs[i]);
		}
		return out;
	}

	public TabularResultset query(String sessionToken, AbstractInstruction queryInstruction, Map optionalParams) throws XmlRpcException {
		// The instruction is translated with translateToXmlRpcType, and the reply becomes a
		// TabularResultset through the lazily cached tabularResultsetClass.
		Object obj = proxy.execWithTimeout(module + ".query", new Object[] { sessionToken, ApiProxy.translateToXmlRpcType(queryInstruction), ApiProxy.translateToXmlRpcType(optionalParams) });
		return (
			(TabularResultset)ApiProxy.fromXmlRpcType(tabularResultsetClass == null ? (tabularResultsetClass = classForName("com.galtenex.am.xmlrpc.clientcore.TabularResultset")) : tabularResultsetClass, null, obj)
		);
	}

	public TabularResultset[] queryAll(String sessionToken, AbstractInstruction[] queryInstructions, Map optionalParams) throws XmlRpcException {
		// The whole instruction array is translated in one call and sent as a single request. The
		// reply array is then converted element by element into result sets, in the order
		// received.
		Object obj = proxy.execWithTimeout(module + ".queryAll", new Object[] { sessionToken, ApiProxy.translateToXmlRpcType(queryInstructions), ApiProxy.translateToXmlRpcType(optionalParams) });
		Object objs[] = (Object[])obj;
		TabularResultset[] results = new TabularResultset[objs.length];
		for(int i=0;i<objs.length;i++) {
			results[i] = (
				(TabularResultset)ApiProxy.fromXmlRpcType(tabularResultsetClass == null ? (tabularResultsetClass = classForName("com.galtenex.am.xmlrpc.clientcore.TabularResultset")) : tabularResultsetClass, null, objs[i])
			);
		}
		return results;
	}

	public PasswordQualityPolicy getPasswordQualityPolicyById(String sessionToken, String policyId) throws XmlRpcException {
		// build request map
		HashMap request = new HashMap();
		// This method and getPasswordQualityPolicyByLoginModuleId call the same remote procedure,
		// getPasswordQualityPolicy. Only the key of the one-entry request map differs: "policyId"
		// here, "loginModuleId" there.
		request.put("policyId", policyId);

		// fire the request
		Object obj = proxy.execWithTimeout(module + ".getPasswordQualityPolicy", new Object[] { sessionToken, request });

		// process the result
		Map result = (Map) obj;
		// The reply is cast to Map with no null check and copied into a new policy with setFrom.
		PasswordQualityPolicy returnValue = new PasswordQualityPolicy();
		returnValue.setFrom(result);
		return returnValue;
	}

	public PasswordQualityPolicy getPasswordQualityPolicyByLoginModuleId(String sessionToken, String loginModuleId) throws XmlRpcException {
		// build request map
		HashMap request = new HashMap();
		// Same remote procedure as the id lookup; this key is the only thing that distinguishes
		// the two requests.
		request.put("loginModuleId", loginModuleId);

		// fire the request
		Object obj = proxy.execWithTimeout(module + ".getPasswordQualityPolicy", new Object[] { sessionToken, request });

		// process the result
		Map result = (Map) obj;
		PasswordQualityPolicy returnValue = new PasswordQualityPolicy();
		returnValue.setFrom(result);
		return returnValue;
	}

	/**
	 * inUse is boxed into a Boolean for the request array, and the request map is translated
	 * before sending.
	 */
	public ChallengeQuestion[] listAllChallengeQuestions(String sessionToken, boolean inUse, Map theRequest) throws XmlRpcException {
		// fire the request
		Object obj = proxy.execWithTimeout(module + ".listAllChallengeQuestions", new Object[] { sessionToken, new Boolean(inUse), ApiProxy.translateToXmlRpcType(theRequest) });

		Object result[] = (Object[]) obj;
		ChallengeQuestion[] out = new ChallengeQuestion[result.length];
		for (int i = 0; i < out.length; i++) {
			// challengeQuestionClass is cached on the first element converted; an empty reply
			// leaves it unloaded.
			out[i] = (ChallengeQuestion)ApiProxy.fromXmlRpcType(challengeQuestionClass == null ? (challengeQuestionClass = classForName("com.galtenex.am.xmlrpc.clientcore.ChallengeQuestion")) : challengeQuestionClass, null, result[i]);
		}
		return out;
	}

	/**
	 * Sends only the session token, and the reply is converted as a Map through the shared
	 * mapClass cache.
	 */
	public Map getNumberOfAssignableTokensToUser(String sessionToken) throws XmlRpcException {
		// fire the request
		Object obj = proxy.execWithTimeout(module + ".getNumberOfAssignableTokensToUser", new Object[] { sessionToken });
		return (Map)ApiProxy.fromXmlRpcType(mapClass == null ? (mapClass = classForName("java.util.Map")) : mapClass, null, obj);
	}

	/**
	 * getOAuthClientByClientId and getOAuthClientById send the same arguments and convert the
	 * reply the same way; only the remote procedure called differs.
	 */
	public BaseObjectInfoBean getOAuthClientByClientId(String sessionToken, String oauthClientId) throws XmlRpcException {
		// fire the request
		Object result = proxy.execWithTimeout(module + ".getOAuthClientByClientId", new Object[] { sessionToken, oauthClientId });
		return (BaseObjectInfoBean)ApiProxy.fromXmlRpcType(baseObjectInfoBeanClass == null ? (baseObjectInfoBeanClass = classForName("com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean")) : baseObjectInfoBeanClass, null, result);
	}

	/**
	 * Same as the client-id lookup, but calls getOAuthClientById on the server.
	 */
	public BaseObjectInfoBean getOAuthClientById(String sessionToken, String oauthClientId) throws XmlRpcException {
		// fire the request
		Object result = proxy.execWithTimeout(module + ".getOAuthClientById", new Object[] { sessionToken, oauthClientId });
		return (BaseObjectInfoBean)ApiProxy.fromXmlRpcType(baseObjectInfoBeanClass == null ? (baseObjectInfoBeanClass = classForName("com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean")) : baseObjectInfoBeanClass, null, result);
	}

	/**
	 * Sends an empty argument array, so no session token is needed on the client side. The
	 * conversion reuses mapClass.
	 */
	public Map getServerSystemVersion() throws XmlRpcException {
		// fire the request
		Object obj = proxy.execWithTimeout(module + ".getServerSystemVersion", new Object[0]);
		return (Map)ApiProxy.fromXmlRpcType(mapClass == null ? (mapClass = classForName("java.util.Map")) : mapClass, null, obj);
	}

	/**
	 * name is sent as the identifier, and the reply Map is copied into a new TimeRestrictionTO by
	 * setFrom.
	 */
	public TimeRestrictionTO findTimeRestrictionById(String sessionToken, String name) throws XmlRpcException {
		// fire the request
		Map response = (Map) proxy.execWithTimeout(module + ".findTimeRestrictionById",
				new Object[] { sessionToken, name });
		TimeRestrictionTO result = new TimeRestrictionTO();
		result.setFrom(response);
		return result;
	}

	/**
	 * requestParams is sent as given, without translation, and each element of the reply array
	 * must be a Map.
	 */
	public TimeRestrictionTO[] findTimeRestrictions(String sessionToken, Map requestParams) throws XmlRpcException {
		// fire the request
		Object[] response = (Object[]) proxy.execWithTimeout(module + ".findTimeRestrictions",
				new Object[] { sessionToken, requestParams });
		TimeRestrictionTO[] returnValue = new TimeRestrictionTO[response.length];
		for (int i = 0; i < response.length; i++) {
			TimeRestrictionTO timeRestriction = new TimeRestrictionTO();
			timeRestriction.setFrom((Map) response[i]);
			returnValue[i] = timeRestriction;
		}
		return returnValue;
	}

	public BaseObjectInfoBean[] findSegments(String sessionToken,
			String userstoreId, BaseObjectSearchParams searchParams,
			BaseObjectInfoBean templateObject, Map optionalParams)
			throws XmlRpcException {
		// searchParams is flattened with toMap() and templateObject is translated, while
		// optionalParams is passed unchanged.
		Object result = proxy.execWithTimeout(module + ".findSegments",	new Object[] { sessionToken, userstoreId, searchParams.toMap(),ApiProxy.translateToXmlRpcType(templateObject),optionalParams});
		Object[] objs = (Object[])result;
		BaseObjectInfoBean[] returnValue = new BaseObjectInfoBean[objs.length];
		for(int i = 0; i < objs.length; i++){
			// Each element goes through fromXmlRpcType with the cached BaseObjectInfoBean class,
			// then is cast when stored.
			Object segment = ApiProxy.fromXmlRpcType((baseObjectInfoBeanClass == null) ? (baseObjectInfoBeanClass = classForName("com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean")) : baseObjectInfoBeanClass, null, objs[i]);
			returnValue[i] = (BaseObjectInfoBean)segment;
		}
		return returnValue;
	}

	/**
	 * The reply is cast straight to Map and copied into a new BulkJob; jobId and optionalParams
	 * are sent unchanged.
	 */
	public BulkJob findBulkJob(String sessionToken, String jobId, Map optionalParams) throws XmlRpcException {
		// fire the request
		Map result = (Map) proxy.execWithTimeout(module + ".findBulkJob", new Object[] { sessionToken, jobId, optionalParams });
		BulkJob job  = new BulkJob();
		job.setFrom(result);
		return job;
	}

	/**
	 * jobStatus goes through ApiProxy.toObjectArray and numberOfJobs is boxed into an Integer, so
	 * the request holds objects only. template is passed unchanged.
	 */
	public BulkJob[] findBulkJobs(String sessionToken, String jobType, String[] jobStatus, int numberOfJobs, Map template) throws XmlRpcException {
		// fire the request
		Object[] result = (Object[]) proxy.execWithTimeout(module + ".findBulkJobs", new Object[] { sessionToken, jobType, ApiProxy.toObjectArray(jobStatus), new Integer(numberOfJobs), template });
		BulkJob[] returnValue = new BulkJob[result.length];
		for(int i = 0; i < result.length; i++){
			returnValue[i]  = new BulkJob();
			returnValue[i].setFrom((Map)result[i]);
		}
		return returnValue;
	}

	/**
	 * API function get the server license.
	 *
	 * @return the server license
	 */
	public LicenceTO getServerLicense() throws XmlRpcException {
		// Sends an empty argument array with no session token. licenceTOClass is loaded on the
		// first call only.
		Object obj = proxy.execWithTimeout(module + ".getServerLicense",new Object[] {});
		return (LicenceTO)ApiProxy.fromXmlRpcType((licenceTOClass==null?(licenceTOClass = classForName("com.galtenex.am.xmlrpc.clientcore.LicenceTO")):licenceTOClass),null,obj);
	}	

	public BaseObjectTO findCompletePolicyById(String sessionToken,
			String segmentId, String policyName) throws XmlRpcException {
		// segmentId and policyName are sent unchanged, and the reply Map is copied into a new
		// BaseObjectTO.
		Map response = (Map) proxy.execWithTimeout(module + ".findCompletePolicyById", new Object[] { sessionToken, segmentId, policyName });
		BaseObjectTO policy = new BaseObjectTO();
		policy.setFrom(response);
		return policy;
	}

	/**
	 * API function to find the ESSO applications that satisfy the given Criteria.
	 * 
	 * @param sessionToken
	 *            The session token of authenticated administrator session.
	 * @param caseMap
	 *            The search criteria Map.
	 * @param getCompleteApp
	 *            Indicates whether the complete Application Info should be returned
	 * @return the list of essoAppBean matching the search criteria.
	 */
	public ESSOAppInfoBean[] findESSOApplicationsByCriteria(String sessionToken,
			Map caseMap, boolean getCompleteApp) throws XmlRpcException {
		// getCompleteApp is boxed into a Boolean, and caseMap is passed without translation.
		Object result = proxy.execWithTimeout(module	+ ".findESSOApplicationsByCriteria", new Object[] { sessionToken, caseMap, new Boolean(getCompleteApp) });
		Object[] objs = (Object[])result;
		ESSOAppInfoBean[] returnValue = new ESSOAppInfoBean[objs.length];

		// Each element is cast to Map and copied into a new ESSOAppInfoBean; an empty reply
		// returns an empty array.
		for (int i = 0; i < objs.length; i++) {
			returnValue[i] = new ESSOAppInfoBean();
			returnValue[i].setFrom((Map)objs[i]);
		}
		return returnValue;
	}

	/**
	 * Turns the checked ClassNotFoundException from Class.forName into an unchecked
	 * NoClassDefFoundError carrying it as cause. This lets the lazy-cache expressions run inside
	 * methods that declare only XmlRpcException. A wrong class name therefore surfaces as an Error
	 * on the first call that needs it, not at construction.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// initCause returns Throwable, so the result is cast back to NoClassDefFoundError
			// before being thrown.
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}

	/**
	 * These static fields start as null and are filled by the first method that needs each class.
	 * They are shared by every instance for the life of the loaded class.
	 */
	static Class mapClass;
	static Class userInfoBeanClass;
	static Class groupInfoBeanClass;
	static Class baseObjectInfoBeanClass;
	static Class tabularResultsetClass;
	static Class challengeQuestionClass;
	static Class licenceTOClass;
}
