/*
 * Adapts IAuthorizationService onto the authorization service object reached through
 * proxyImpl.$proxy. Each method fetches that object with getAuthzService() on every call, passes
 * its arguments through, and maps between the com.galtenex.am.dto.bean types callers use and the
 * same-named com.galtenex.am.xmlrpc.clientcore types the service works with. Incoming beans are
 * turned into service form by their own convert methods. Single results are wrapped by a dto.bean
 * constructor, and arrays go through static read helpers. Strings, booleans, Maps and String
 * arrays pass through untouched, the only state is the ProxyImpl reference, and any
 * XmlRpcException from the service propagates unchanged.
 */
package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.ApplicationTO;
import com.galtenex.am.dto.bean.AuthorizationResultTO;
import com.galtenex.am.dto.bean.AuthzEntry;
import com.galtenex.am.dto.bean.BaseObjectIdentifier;
import com.galtenex.am.dto.bean.BaseObjectInfoBean;
import com.galtenex.am.dto.bean.ImpersonationRule;
import com.galtenex.am.dto.bean.OAuthResponse;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.SAMLAuthnContext;
import com.galtenex.am.dto.bean.SAMLAuthnResponse;
import com.galtenex.am.dto.bean.SecondaryAccountTO;
import com.galtenex.am.dto.bean.UserIdentifier;
import com.galtenex.am.dto.bean.UserInfoBean;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Package-private, so only code in this package can create it; one ProxyImpl given at construction
 * serves every call.
 */
class AuthzSvc implements IAuthorizationService {
	/**
	 * The $proxy field is read on every call and never cached here, so each call uses whatever
	 * $proxy refers to at that moment.
	 */
	private ProxyImpl proxyImpl;

	AuthzSvc(ProxyImpl proxyImpl) {
		this.proxyImpl = proxyImpl;
	}

	/**
	 * Returns the full authorization result, where isAuthorizedForApplication below returns only a
	 * boolean for the same five arguments.
	 */
	public AuthorizationResultTO authorizeForApplication(String sessionToken,
			String applicationId, String resource, String method, Map params)
			throws XmlRpcException {
		com.galtenex.am.xmlrpc.clientcore.AuthorizationResultTO authzResult = proxyImpl.$proxy
				.getAuthzService().authorizeForApplication(sessionToken,
						applicationId, resource, method, params);
		return new AuthorizationResultTO(authzResult);
	}

	public boolean isAuthorizedForApplication(String sessionToken,
			String applicationId, String resource, String method, Map params)
			throws XmlRpcException {
		return proxyImpl.$proxy.getAuthzService().isAuthorizedForApplication(
				sessionToken, applicationId, resource, method, params);
	}

	/**
	 * The Map reply is returned exactly as received, with no conversion into dto.bean types.
	 */
	public Map getWebApplicationUrls(String sessionToken,
			String[] applicationIds, Map params) throws XmlRpcException {
		return proxyImpl.$proxy.getAuthzService().getWebApplicationUrls(
				sessionToken, applicationIds, params);
	}

	/**
	 * readApplicationTOs turns the clientcore array into dto.bean ApplicationTOs;
	 * findApplicationsByIds further down uses the same helper.
	 */
	public ApplicationTO[] getWebApplications(String sessionToken,
			String[] applicationIds, Map params) throws XmlRpcException {
		com.galtenex.am.xmlrpc.clientcore.ApplicationTO apps[] = proxyImpl.$proxy
				.getAuthzService().getWebApplications(sessionToken,
						applicationIds, params);
		return ApplicationTO.readApplicationTOs(apps);
	}

	public ApplicationTO findApplicationById(String sessionToken,
			String applicationId, Map params) throws XmlRpcException {
		com.galtenex.am.xmlrpc.clientcore.ApplicationTO app = proxyImpl.$proxy
				.getAuthzService().findApplicationById(sessionToken,
						applicationId, params);
		return new ApplicationTO(app);
	}

	public String[] getAccessibleUrls(String sessionToken, String webAppId,
			Map params) throws XmlRpcException {
		return proxyImpl.$proxy.getAuthzService().getAccessibleUrls(
				sessionToken, webAppId, params);
	}

	public SecondaryAccountTO[] getSecondaryAccounts(String sessionToken,
			String userStoreId, String segmentId, String userId,
			String[] appIds, Map params) throws XmlRpcException {
		com.galtenex.am.xmlrpc.clientcore.SecondaryAccountTO accounts[] = proxyImpl.$proxy
				.getAuthzService().getSecondaryAccounts(sessionToken,
						userStoreId, segmentId, userId, appIds, params);
		return SecondaryAccountTO.readSecondaryAccountTOs(accounts);
	}

	/**
	 * Outgoing accounts go through the static convertSecondaryAccountTOs, the opposite direction
	 * from readSecondaryAccountTOs used by the getters.
	 */
	public ResultTO saveSecondaryAccounts(String sessionToken,
			String userStoreId, String segmentId, String userId,
			SecondaryAccountTO[] accts, Map params) throws XmlRpcException {
		com.galtenex.am.xmlrpc.clientcore.ResultTO result = proxyImpl.$proxy
				.getAuthzService().saveSecondaryAccounts(sessionToken, userStoreId,
						segmentId, userId, SecondaryAccountTO
								.convertSecondaryAccountTOs(accts), params);
		return new ResultTO(result);
	}

	public ResultTO deleteSecondaryAccounts(String sessionToken,
			String userStoreId, String segmentId, String userId,
			String[] appIds, Map params) throws XmlRpcException {
		com.galtenex.am.xmlrpc.clientcore.ResultTO result = proxyImpl.$proxy
				.getAuthzService().deleteSecondaryAccounts(sessionToken,
						userStoreId, segmentId, userId, appIds, params);
		return new ResultTO(result);
	}

	/**
	 * Identifies the user by a UserIdentifier and the applications by an object class plus
	 * BaseObjectIdentifiers, instead of store, segment and id strings. A null userIdentifier
	 * throws NullPointerException before the service is reached, and the same holds for the two
	 * other methods ending in 2.
	 */
	public SecondaryAccountTO[] getSecondaryAccounts2(String sessionToken,
			UserIdentifier userIdentifier, String appObjectClass,
			BaseObjectIdentifier[] appIdentifiers, Map params)
			throws XmlRpcException {
		com.galtenex.am.xmlrpc.clientcore.SecondaryAccountTO accounts[] = proxyImpl.$proxy
				.getAuthzService().getSecondaryAccounts2(sessionToken,
						userIdentifier.convertUserIdentifier(), appObjectClass,
						BaseObjectIdentifier
								.convertBaseObjectIdentifiers(appIdentifiers),
						params);
		return SecondaryAccountTO.readSecondaryAccountTOs(accounts);
	}

	/**
	 * Only the user identifier and the account array are converted; the token and params go
	 * through as given.
	 */
	public ResultTO saveSecondaryAccounts2(String sessionToken,
			UserIdentifier userIdentifier, SecondaryAccountTO[] accts,
			Map params) throws XmlRpcException {
		com.galtenex.am.xmlrpc.clientcore.ResultTO result = proxyImpl.$proxy
				.getAuthzService().saveSecondaryAccounts2(sessionToken,
						userIdentifier.convertUserIdentifier(),
						SecondaryAccountTO.convertSecondaryAccountTOs(accts),
						params);
		return new ResultTO(result);
	}

	public ResultTO deleteSecondaryAccounts2(String sessionToken,
			UserIdentifier userIdentifier, String appObjectClass,
			BaseObjectIdentifier[] appIdentifiers, Map params)
			throws XmlRpcException {
		com.galtenex.am.xmlrpc.clientcore.ResultTO result = proxyImpl.$proxy
				.getAuthzService().deleteSecondaryAccounts2(sessionToken,
						userIdentifier.convertUserIdentifier(), appObjectClass,
						BaseObjectIdentifier
								.convertBaseObjectIdentifiers(appIdentifiers),
						params);
		return new ResultTO(result);
	}

	/**
	 * Batch form: each AuthzEntry.Param is converted by convertParams, and the returned array is
	 * read back into AuthzEntry.Result beans by readResults.
	 */
	public AuthzEntry.Result[] authorizeForApplications(String sessionToken,
			AuthzEntry.Param[] authzParams, Map params) throws XmlRpcException {
		com.galtenex.am.xmlrpc.clientcore.AuthzEntry.Result[] results = proxyImpl.$proxy
				.getAuthzService().authorizeForApplications(sessionToken,
						AuthzEntry.Param.convertParams(authzParams), params);
		return AuthzEntry.Result.readResults(results);
	}

	public ApplicationTO[] findApplicationsByIds(String sessionToken,
			String[] applicationIds, Map params) throws XmlRpcException {
		return ApplicationTO.readApplicationTOs(proxyImpl.$proxy
				.getAuthzService().findApplicationsByIds(sessionToken,
						applicationIds, params));
	}

	/**
	 * Takes no session token; the request and relay state strings are forwarded as given and the
	 * reply is wrapped in SAMLAuthnContext.
	 */
	public SAMLAuthnContext samlReadAuthnRequest(
			String authenticationRequest, String relayState, Map params)
			throws XmlRpcException {
		return new SAMLAuthnContext(proxyImpl.$proxy
				.getAuthzService().samlReadAuthnRequest(
						 authenticationRequest, relayState,
						params));
	}

	public SAMLAuthnResponse samlGenerateAuthnResponse(String sessionToken,
			String authenticationRequest, String relayState, Map params)
			throws XmlRpcException {
		return new SAMLAuthnResponse(proxyImpl.$proxy.getAuthzService()
				.samlGenerateAuthnResponse(sessionToken, authenticationRequest,
						relayState, params));
	}

	/**
	 * Unlike samlGenerateAuthnResponse, there is no incoming authentication request here, and the
	 * target is named only by spId.
	 */
	public SAMLAuthnResponse samlGenerateAuthnResponseIdPInitiated(
			String sessionToken, String spId, Map params) throws XmlRpcException {
		return new SAMLAuthnResponse(proxyImpl.$proxy.getAuthzService()
				.samlGenerateAuthnResponseIdPInitiated(sessionToken, spId, params));
	}

	public OAuthResponse oauthProcessAuthorizationRequest(String sessionToken,
			String clientId, String responseType, String redirectUri,
			String scope, Map params) throws XmlRpcException {
		return new OAuthResponse(proxyImpl.$proxy.getAuthzService()
				.oauthProcessAuthorizationRequest(sessionToken, clientId,
						responseType, redirectUri, scope, params));
	}

	/**
	 * Identified by an access token rather than a session token; userTemplate must be non-null
	 * because it is converted before the call.
	 */
	public UserInfoBean oauthGetUserInfo(String accessToken,
			String expectedOAuthClientId, UserInfoBean userTemplate, Map params)
			throws XmlRpcException {
		return new UserInfoBean(proxyImpl.$proxy.getAuthzService().oauthGetUserInfo(
				accessToken, expectedOAuthClientId,
				userTemplate.convertUserInfoBean(), params));
	}

	/**
	 * The secondary account comes back as a plain String with no wrapping.
	 */
	public String oauthGetUserSecondaryAccount(String accessToken,
			String expectedOAuthClientId, Map params) throws XmlRpcException {
		return proxyImpl.$proxy.getAuthzService().oauthGetUserSecondaryAccount(accessToken, expectedOAuthClientId, params);
	}

	/**
	 * A null template throws NullPointerException before the service is called.
	 */
	public BaseObjectInfoBean oauthGetClientInfo(String sessionToken,
			String clientId, BaseObjectInfoBean template, Map params)
			throws XmlRpcException {
		return new BaseObjectInfoBean(proxyImpl.$proxy.getAuthzService().oauthGetClientInfo(
				sessionToken, clientId, template.convertBaseObjectInfoBean(),
				params));
	}

	/**
	 * The boolean verdict is returned unchanged, with no local check of the token.
	 */
	public boolean oauthVerifyAccessToken(String accessToken,
			String expectedOAuthClientId, Map params) throws XmlRpcException {
		return proxyImpl.$proxy.getAuthzService().oauthVerifyAccessToken(
				accessToken, expectedOAuthClientId, params);
	}

	/**
	 * Unpacks the rule into impersonated UUID, impersonator UUID and sequence number and delegates
	 * to the four-argument overload, so both entry points reach the service the same way; rule
	 * must be non-null.
	 */
	public boolean deleteImpersonationRule(String sessionToken, ImpersonationRule rule) throws XmlRpcException {
		return deleteImpersonationRule(sessionToken, rule.getImpersonatedUUID(), rule.getImpersonatorUUID(), rule.getSequence());
	}

	public boolean deleteImpersonationRule(String sessionToken, String impersonatedUUID, String impersonatorUUID, int sequenceNumber) throws XmlRpcException {
		return proxyImpl.$proxy.getAuthzService().deleteImpersonationRule(sessionToken, impersonatedUUID, impersonatorUUID, sequenceNumber);
	}

	/**
	 * The search parameters are converted by sp.convertSearchParams, and the returned array is
	 * read back with readImpersonationRules.
	 */
	public ImpersonationRule[] findImpersonationRules(String sessionToken, ImpersonationRule.SearchParams sp) throws XmlRpcException {
		return ImpersonationRule.readImpersonationRules(proxyImpl.$proxy.getAuthzService().findImpersonationRules(sessionToken, sp.convertSearchParams()));
	}

	/**
	 * Only the token and the converted specs are sent; the service's boolean is returned as is.
	 */
	public boolean saveImpersonationRule(String sessionToken, ImpersonationRule.Specs specs) throws XmlRpcException {
		return proxyImpl.$proxy.getAuthzService().saveImpersonationRule(sessionToken, specs.convertSpecs());
	}
}
