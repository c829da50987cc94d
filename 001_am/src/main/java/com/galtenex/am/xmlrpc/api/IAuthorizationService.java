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
 * Insecure AuthorizationService interface
 */
public interface IAuthorizationService {
	/**
	 * Checks whether the named user may use the application, optionally for one resource, and
	 * returns the full result object rather than a yes or no.
	 */
	public AuthorizationResultTO authorizeForApplication(String sessionId,
			String username, String applicationId, String resource, Map options) 
			throws XmlRpcException;

	/**
	 * Same inputs as authorizeForApplication, but the answer comes back as a plain boolean.
	 */
	public boolean isAuthorizedForApplication(String sessionId,
			String username, String applicationId, String resource, Map options) 
			throws XmlRpcException;

	/**
	 * Returns a Map for the requested application ids; the key and value types are not fixed by
	 * this signature.
	 */
	public Map getWebApplicationUrls(String sessionId,
			String[] applicationIds, Map options) 
			throws XmlRpcException;
	
	public ApplicationTO[] getWebApplications(String sessionId,
			String[] applicationIds, Map options) 
			throws XmlRpcException;
	
	/**
	 * Looks up one application by id, while findApplicationsByIds takes an array of ids.
	 */
	public ApplicationTO findApplicationById(String sessionId,
			String applicationId, Map options) 
			throws XmlRpcException;

	/**
	 * Secondary accounts are chosen by user, segment and account type, and the list can be
	 * narrowed to the given application ids.
	 */
	public SecondaryAccountTO[] getSecondaryAccounts(String sessionId,
			String username, String segmentId, String accountType,
			String[] applicationIds, Map options) 
			throws XmlRpcException;
	
	/**
	 * Writes the given secondary accounts for the user named by username, segment and account
	 * type.
	 */
	public ResultTO saveSecondaryAccounts(String sessionId, String username,
			String segmentId, String accountType, SecondaryAccountTO[] secondaryAccounts, Map options)
			throws XmlRpcException;
	
	/**
	 * Deletes secondary accounts by uuid for the user named by username, segment and account type.
	 */
	public ResultTO deleteSecondaryAccounts(String sessionId, String username,
			String segmentId, String accountType, String[] uuids, Map options)
			throws XmlRpcException;
	
	/**
	 * Same lookup as getSecondaryAccounts, with the user given as a UserIdentifier and
	 * applications as BaseObjectIdentifier objects instead of strings.
	 */
	public SecondaryAccountTO[] getSecondaryAccounts2(String sessionId,
			UserIdentifier user, String accountType, BaseObjectIdentifier[] applications, Map options)
			throws XmlRpcException;
	
	/**
	 * Unlike saveSecondaryAccounts, there are no segment or account type arguments here, only the
	 * UserIdentifier.
	 */
	public ResultTO saveSecondaryAccounts2(String sessionId,
			UserIdentifier user, SecondaryAccountTO[] secondaryAccounts, Map options)
			throws XmlRpcException;
	
	/**
	 * Deletes by account type and application, not by the uuids that deleteSecondaryAccounts
	 * takes.
	 */
	public ResultTO deleteSecondaryAccounts2(String sessionId,
			UserIdentifier user, String accountType, BaseObjectIdentifier[] applications, Map options)
			throws XmlRpcException;
	
	/**
	 * Batch form of authorizeForApplication: a set of AuthzEntry.Param goes in and
	 * AuthzEntry.Result values come back.
	 */
	public AuthzEntry.Result[] authorizeForApplications(String sessionId,
			AuthzEntry.Param[] params, Map options)
			throws XmlRpcException;
	
	public ApplicationTO[] findApplicationsByIds(String sessionId,
			String[] applicationIds, Map options) 
			throws XmlRpcException;
	
	/**
	 * Returns the URLs of one application that the session may reach.
	 */
	public String[] getAccessibleUrls(String sessionId,
			String applicationId, Map options)
			throws XmlRpcException;
	
	/**
	 * SAML 2.0 AuthnRequest is decoded and read, returning information about 
	 * the Service Provider (authentication context for SSO Profile). 
	 * This is needed when application uses modern identity provider to perform authentication.
	 * 
	 * @param sessionId
	 * @param authnRequest
	 * @param options
	 * @return
	 * @throws XmlRpcException
	 */
	public SAMLAuthnContext samlReadAuthnRequest(String sessionId,
			String authnRequest, Map options)
			throws XmlRpcException;
	
	/**
	 * Generates SAML Authentication Response Message 
	 * conforms to SAML 2.0 Web Browser SSO Profile.
	 * 
	 * 
	 * @param sessionId
	 * @param authnRequest
	 * @param identityProviderId
	 * @param options
	 * @return
	 * @throws XmlRpcException
	 */
	public SAMLAuthnResponse samlGenerateAuthnResponse(String sessionId,
			String authnRequest, String identityProviderId,
			Map options)
			throws XmlRpcException;
	
	/**
	 * Generates SAML Authentication Response Message 
	 * conforms to SAML 2.0 Web Browser SSO Profile, but without AuthnRequest.
	 * This method is intended to be used by modern identity provider 
	 * that participates in the IdP-initiated SSO Profile.
	 * 
	 * @param sessionId
	 * @param identityProviderId
	 * @param options
	 * @return
	 * @throws XmlRpcException
	 */
	public SAMLAuthnResponse samlGenerateAuthnResponseIdPInitiated(String sessionId,
			String identityProviderId,
			Map options)
			throws XmlRpcException;
	
	/**
	 * Processes authorization request.
	 * 
	 * 
	 * @param sessionId
	 * @param clientId
	 * @param redirectUri
	 * @param scope
	 * @param state
	 * @param options
	 * @return
	 * @throws XmlRpcException
	 */
	public OAuthResponse oauthProcessAuthorizationRequest(String sessionId,
			String clientId, String redirectUri, String scope, String state,
			Map options)
			throws XmlRpcException;
	
	/**
	 * Get registered client info.
	 * 
	 * 
	 * @param sessionId
	 * @param applicationId
	 * @param optionalFields
	 * @param options (optional)
	 * @return
	 * @throws XmlRpcException
	 */
	public BaseObjectInfoBean oauthGetClientInfo(String sessionId,
			String applicationId, BaseObjectInfoBean optionalFields,
			Map options)
			throws XmlRpcException;
	
	/**
	 * Looks up the user behind an OAuth access token; optionalFields picks which user attributes
	 * come back.
	 */
	public UserInfoBean oauthGetUserInfo(String sessionId,
			String accessToken, UserInfoBean optionalFields,
			Map options)
			throws XmlRpcException;
	
	/**
	 * Returns, as one string, the secondary account tied to the user of the access token.
	 */
	public String oauthGetUserSecondaryAccount(String sessionId,
			String accessToken, Map options)
			throws XmlRpcException;
	
	/**
	 * Returns a boolean for whether the access token is accepted.
	 */
	public boolean oauthVerifyAccessToken(String sessionId,
			String accessToken, Map options)
			throws XmlRpcException;
	
	/**
	 * Takes no options map, unlike most calls in this interface.
	 */
	public ImpersonationRule[] findImpersonationRules(String sessionId,
			ImpersonationRule.SearchParams searchParams)
			throws XmlRpcException;
	
	/**
	 * Creates or updates a rule from its Specs and returns a boolean.
	 */
	public boolean saveImpersonationRule(String sessionId,
			ImpersonationRule.Specs specs)
			throws XmlRpcException;
	
	/**
	 * Deletes the rule given as an object.
	 */
	public boolean deleteImpersonationRule(String sessionId,
			ImpersonationRule rule)
			throws XmlRpcException;
	
	/**
	 * Overload that deletes by application id, application type and a numeric delegation type
	 * instead of by rule object.
	 */
	public boolean deleteImpersonationRule(String sessionId, String applicationId,
			String applicationType, int delegationType)
			throws XmlRpcException;
}
