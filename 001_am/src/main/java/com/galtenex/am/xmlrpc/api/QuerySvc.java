/*
 * Adapts each query call from the dto bean types to a remote query service and back, by fetching
 * that service from the shared ProxyImpl's $proxy on every call. Each method converts its bean
 * arguments with their convert... methods, forwards the call with the session token and plain
 * values unchanged, and wraps whatever comes back in a new dto bean through that bean's
 * constructor. Array results are rebuilt one element at a time into a new array of the same length
 * and order. Methods that return a Map hand back the service's result untouched.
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

class QuerySvc implements IQueryService {

	/**
	 * The one shared dependency: no service object is cached, so every method reads impl.$proxy
	 * afresh and sees whatever proxy it holds at call time.
	 */
	private ProxyImpl impl;

	/**
	 * No null check here, so a null impl shows up only as a NullPointerException on the first
	 * method call.
	 */
	QuerySvc(ProxyImpl impl) {
		this.impl = impl;
	}

	/**
	 * The result is already a Map, so it is returned as is, with no bean wrapping.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public Map getSystemInfo(String sessionToken, Map options) throws XmlRpcException {

		return impl.$proxy.getQueryService().getSystemInfo(sessionToken, options);

	}

	/**
	 * The prototype is converted and sent with the request; convertUserInfoBean is called on it
	 * directly, so a null prototype throws NullPointerException before any remote call is made.
	 */
	@Override
	public UserInfoBean findUserByIdInSegment(String sessionToken, String storeId, String segmentId, String requestedUserId, UserInfoBean prototype) throws XmlRpcException {

		com.galtenex.am.xmlrpc.clientcore.UserInfoBean user = impl.$proxy.getQueryService().findUserByIdInSegment(sessionToken, storeId, segmentId, requestedUserId, prototype.convertUserInfoBean());
		// The clientcore bean is wrapped in a dto UserInfoBean so callers never see the clientcore
		// type.
		return new UserInfoBean(user);

	}

	/**
	 * Same flow as the segment lookup above, minus the segment id.
	 */
	@Override
	public UserInfoBean findUserById(String sessionToken, String storeId, String requestedUserId, UserInfoBean prototype) throws XmlRpcException {

		com.galtenex.am.xmlrpc.clientcore.UserInfoBean user = impl.$proxy.getQueryService().findUserById(sessionToken, storeId, requestedUserId, prototype.convertUserInfoBean());
		return new UserInfoBean(user);

	}

	/**
	 * Looks the user up by uuid within storeId, with the same prototype rule and wrapping.
	 */
	@Override
	public UserInfoBean findUserByUUID(String sessionToken, String storeId, String uuid, UserInfoBean prototype) throws XmlRpcException {

		com.galtenex.am.xmlrpc.clientcore.UserInfoBean user = impl.$proxy.getQueryService().findUserByUUID(sessionToken, storeId, uuid, prototype.convertUserInfoBean());
		return new UserInfoBean(user);

	}

	/**
	 * The search parameters and the return bean are both converted before the call, so neither may
	 * be null.
	 */
	@Override
	public UserInfoBean[] findUsers(String sessionToken, String storeId, UserSearchParams searchParams, UserInfoBean returnBean) throws XmlRpcException {

		com.galtenex.am.xmlrpc.clientcore.UserInfoBean[] users = impl.$proxy.getQueryService().findUsers(sessionToken, storeId, searchParams.convertUserSearchParams(), returnBean.convertUserInfoBean());

		// The result array is sized from the service's array and filled index by index, keeping
		// server order: three users give beans[0] to beans[2], and an empty array gives an empty
		// array.
		UserInfoBean[] beans = new UserInfoBean[users.length];
		for (int i = 0; i < beans.length; i++) {
			beans[i] = new UserInfoBean(users[i]);
		}

		return beans;

	}

	@Override
	@SuppressWarnings("rawtypes")
	public UserInfoBean[] listUsersByGroupId(String sessionToken, String storeId, String groupId, UserInfoBean returnBean, Map options) throws XmlRpcException {

		// The options map is forwarded unchanged; nothing here reads or fills it.
		com.galtenex.am.xmlrpc.clientcore.UserInfoBean[] users = impl.$proxy.getQueryService().listUsersByGroupId(sessionToken, storeId, groupId, returnBean.convertUserInfoBean(), options);

		UserInfoBean[] beans = new UserInfoBean[users.length];
		for (int i = 0; i < beans.length; i++) {
			beans[i] = new UserInfoBean(users[i]);
		}

		return beans;
	}

	/**
	 * Group lookups mirror the user lookups, but convert with convertGroupInfoBean and wrap in
	 * GroupInfoBean.
	 */
	@Override
	public GroupInfoBean findGroupByIdInSegment(String sessionToken, String userStoreId, String segmentId, String requestedGroupId, GroupInfoBean returnBean) throws XmlRpcException {

		com.galtenex.am.xmlrpc.clientcore.GroupInfoBean group = impl.$proxy.getQueryService().findGroupByIdInSegment(sessionToken, userStoreId, segmentId, requestedGroupId, returnBean.convertGroupInfoBean());
		return new GroupInfoBean(group);

	}

	@Override
	public GroupInfoBean findGroupById(String sessionToken, String userStoreId, String requestedGroupId, GroupInfoBean returnBean) throws XmlRpcException {

		com.galtenex.am.xmlrpc.clientcore.GroupInfoBean group = impl.$proxy.getQueryService().findGroupById(sessionToken, userStoreId, requestedGroupId, returnBean.convertGroupInfoBean());
		return new GroupInfoBean(group);

	}

	@Override
	public GroupInfoBean findGroupByUUID(String sessionToken, String userStoreId, String uuid, GroupInfoBean returnBean) throws XmlRpcException {

		com.galtenex.am.xmlrpc.clientcore.GroupInfoBean group = impl.$proxy.getQueryService().findGroupByUUID(sessionToken, userStoreId, uuid, returnBean.convertGroupInfoBean());
		return new GroupInfoBean(group);
	}

	@Override
	public GroupInfoBean[] findGroups(String sessionToken, String userStoreId, GroupSearchParams searchParams, GroupInfoBean returnBean) throws XmlRpcException {

		com.galtenex.am.xmlrpc.clientcore.GroupInfoBean[] groups = impl.$proxy.getQueryService().findGroups(sessionToken, userStoreId, searchParams.convertGroupSearchParams(),
				returnBean.convertGroupInfoBean());

		GroupInfoBean[] beans = new GroupInfoBean[groups.length];
		// The loop is bounded by groups.length instead of beans.length; both are the same, because
		// beans was sized from groups.
		for (int i = 0; i < groups.length; i++) {
			beans[i] = new GroupInfoBean(groups[i]);
		}

		return beans;
	}

	/**
	 * Looks an object up by its dn and returns the general BaseObjectInfoBean form instead of a
	 * user or group bean.
	 */
	@Override
	public BaseObjectInfoBean findObjectByDN(String sessionToken, String userStoreId, String dn, BaseObjectInfoBean returnBean) throws XmlRpcException {

		com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean bean = impl.$proxy.getQueryService().findObjectByDN(sessionToken, userStoreId, dn, returnBean.convertBaseObjectInfoBean());

		return new BaseObjectInfoBean(bean);

	}

	@Override
	@SuppressWarnings("rawtypes")
	public BaseObjectInfoBean findSegmentById(String sessionToken, String userStoreId, String segmentId, BaseObjectInfoBean returnBean, Map options) throws XmlRpcException {

		// Segments also come back as BaseObjectInfoBean; the options map is passed through.
		com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean bean = impl.$proxy.getQueryService().findSegmentById(sessionToken, userStoreId, segmentId, returnBean.convertBaseObjectInfoBean(), options);

		return new BaseObjectInfoBean(bean);

	}

	@Override
	@SuppressWarnings("rawtypes")
	public BaseObjectInfoBean findSegmentByUUID(String sessionToken, String uuid, BaseObjectInfoBean returnBean, Map options) throws XmlRpcException {

		// Unlike findSegmentById, this takes no store id, only the segment's uuid.
		com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean bean = impl.$proxy.getQueryService().findSegmentByUUID(sessionToken, uuid, returnBean.convertBaseObjectInfoBean(), options);

		return new BaseObjectInfoBean(bean);

	}

	@Override
	@SuppressWarnings("rawtypes")
	public BaseObjectInfoBean getRootSegment(String sessionToken, String userStoreId, BaseObjectInfoBean returnBean, Map options) throws XmlRpcException {

		com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean bean = impl.$proxy.getQueryService().getRootSegment(sessionToken, userStoreId, returnBean.convertBaseObjectInfoBean(), options);

		return new BaseObjectInfoBean(bean);

	}

	@Override
	@SuppressWarnings("rawtypes")
	public BaseObjectInfoBean[] listChildSegments(String sessionToken, String segmentUUID, BaseObjectInfoBean returnBean, Map options) throws XmlRpcException {

		// Children are found by the parent's segmentUUID, and each returned element is wrapped in
		// turn.
		com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean[] beans = impl.$proxy.getQueryService().listChildSegments(sessionToken, segmentUUID, returnBean.convertBaseObjectInfoBean(), options);

		BaseObjectInfoBean[] array = new BaseObjectInfoBean[beans.length];
		for (int i = 0; i < array.length; i++) {
			array[i] = new BaseObjectInfoBean(beans[i]);
		}

		return array;

	}

	@Override
	@SuppressWarnings("rawtypes")
	public BaseObjectInfoBean[] listAllSegments(String sessionToken, String userStoreId, int maxSegments, BaseObjectInfoBean returnBean, Map options) throws XmlRpcException {

		// maxSegments is forwarded as given, with no clamping here, so how zero or a negative
		// limit is handled is up to the service.
		com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean[] beans = impl.$proxy.getQueryService().listAllSegments(sessionToken, userStoreId, maxSegments, returnBean.convertBaseObjectInfoBean(),
				options);

		BaseObjectInfoBean[] array = new BaseObjectInfoBean[beans.length];
		for (int i = 0; i < array.length; i++) {
			array[i] = new BaseObjectInfoBean(beans[i]);
		}

		return array;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public TabularResultset query(String sessionToken, AbstractInstruction instruction, Map options) throws XmlRpcException {

		// A single instruction is converted through its own instance method, so a null instruction
		// throws NullPointerException here.
		com.galtenex.am.xmlrpc.clientcore.TabularResultset resultset = impl.$proxy.getQueryService().query(sessionToken, instruction.convertAbstractInstruction(), options);

		return new TabularResultset(resultset);

	}

	@Override
	@SuppressWarnings("rawtypes")
	public TabularResultset[] queryAll(String sessionToken, AbstractInstruction[] instructions, Map options) throws XmlRpcException {

		// The whole instruction array is converted by the static convertAbstractInstructions, so
		// how a null array or null element is handled is up to that helper.
		com.galtenex.am.xmlrpc.clientcore.TabularResultset[] resultset = impl.$proxy.getQueryService().queryAll(sessionToken, AbstractInstruction.convertAbstractInstructions(instructions), options);

		// One wrapper is built for each returned result set, so the length follows the service's
		// reply.
		TabularResultset[] array = new TabularResultset[resultset.length];

		for (int i = 0; i < resultset.length; i++) {
			array[i] = new TabularResultset(resultset[i]);
		}

		return array;
	}

	@Override
	public PasswordQualityPolicy getPasswordQualityPolicyById(String sessionToken, String passwordQualityPolicyId) throws XmlRpcException {

		// The policy lookups take no template bean; the service's result is wrapped directly.
		com.galtenex.am.xmlrpc.clientcore.PasswordQualityPolicy policy = impl.$proxy.getQueryService().getPasswordQualityPolicyById(sessionToken, passwordQualityPolicyId);

		return new PasswordQualityPolicy(policy);
	}

	@Override
	public PasswordQualityPolicy getPasswordQualityPolicyByLoginModuleId(String sessionToken, String loginModuleId) throws XmlRpcException {

		// Same as the lookup by id, but keyed by the login module.
		com.galtenex.am.xmlrpc.clientcore.PasswordQualityPolicy policy = impl.$proxy.getQueryService().getPasswordQualityPolicyByLoginModuleId(sessionToken, loginModuleId);

		return new PasswordQualityPolicy(policy);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ChallengeQuestion[] listAllChallengeQuestions(String sessionToken, boolean onlyInUse, Map options) throws XmlRpcException {

		// onlyInUse is passed through unchanged, and the questions come back wrapped one by one in
		// the same order.
		com.galtenex.am.xmlrpc.clientcore.ChallengeQuestion[] questions = impl.$proxy.getQueryService().listAllChallengeQuestions(sessionToken, onlyInUse, options);

		ChallengeQuestion[] result = new ChallengeQuestion[questions.length];

		for (int i = 0; i < result.length; i++) {
			result[i] = new ChallengeQuestion(questions[i]);
		}

		return result;

	}

	@Override
	@SuppressWarnings("rawtypes")
	public Map getNumberOfAssignableTokensToUser(String sessionToken) throws XmlRpcException {

		// Returned as the raw Map the service gives.
		return impl.$proxy.getQueryService().getNumberOfAssignableTokensToUser(sessionToken);

	}

	@Override
	public BaseObjectInfoBean getOAuthClientByClientId(String sessionToken, String clientId) throws XmlRpcException {

		// Looks an OAuth client up by clientId, while the next method uses id; both return the
		// generic BaseObjectInfoBean.
		com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean oauthClient = impl.$proxy.getQueryService().getOAuthClientByClientId(sessionToken, clientId);

		return new BaseObjectInfoBean(oauthClient);

	}

	@Override
	public BaseObjectInfoBean getOAuthClientById(String sessionToken, String id) throws XmlRpcException {

		com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean oauthClient = impl.$proxy.getQueryService().getOAuthClientById(sessionToken, id);

		return new BaseObjectInfoBean(oauthClient);

	}

}
