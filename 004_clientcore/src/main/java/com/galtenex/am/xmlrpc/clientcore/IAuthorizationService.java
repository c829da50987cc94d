package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public interface IAuthorizationService
{
    /**
     * @param params   : 
	 * 		PARAM_SilentLogin 		=null(false)
	 * 								show Challenge for login. 
     * @return  Authorization result
     */
    AuthorizationResultTO authorizeForApplication(String sessionToken, String userStoreId, String userId, String secondaryAccounts, Map params) throws XmlRpcException;
    
    
    /**
     * Just check if the user is Authorized for speicificed application.
     */
    boolean isAuthorizedForApplication(String sessionToken, String userStoreId, String userId, String applicationId, Map params) throws XmlRpcException;
    
    /**
	 * getWebApplicationUrls - <br/>
	 * 
	 * 
	 * @param applicationIds - WebResourceIDs(applications)
	 * @param params = <pre>
	 * 		PARAM_OnlyUrls = array
	 *     PARAM_UuidMode &UUID_MODE_Map = application uuid to url map
	 * Defalt return map : 
	 *     key- WebResourceID; value- URLs(String[])
	 * If PARAM_OnlyUrls =1 : 
	 *     return-Map,content is all unduplicated URLs(String[])
	 */
	Map getWebApplicationUrls(String sessionToken, String[] applicationIds, Map params) throws XmlRpcException;
    /**
     * getWebApplications - <br/>
     * To get Application by applicationIds, parameter usually used to get returned applicationIds from getUserAssignedApplications
     * 
     * @param sessionToken valid user session token.
     * @param applicationIds list of applicationIds, IDs of application (applicationUUID).
     * @param params The interface fields will be returned
     */
    ApplicationTO[] getWebApplications(String sessionToken, String[] applicationIds, Map params) throws XmlRpcException;
    
	/**
	 * retrieve an ApplicationTO bean, via application id.
	 * 
     * @param sessionToken The principal for which the AZ operation is performed as. 
	 * 
	 * @param applicationId the application id, identifies which application.
	 * 
	 * @return ApplicationTO bean 
	 */
    ApplicationTO findApplicationById(String sessionToken, String applicationId, Map params) throws XmlRpcException;
    
    /**
     * getSecondaryAccounts :
     * 
	* @param sessionToken The principal for which the AZ operation is performed as. 
	*
     * @param userStoreId can be NULL,  accounts store id( backendStoreId )
     * @param applicationId application id
     * @param secondaryAccountIds a list of account id in backend store
     * @param params can be NULL, use to indicate something like if need password
     * @return    including userStoreId, uuid, userUuid, accountStoreId, parameters(Map, encrypted password in "password")
     */
    SecondaryAccountTO[] getSecondaryAccounts(String sessionToken, String userStoreId, String userId, String applicationId, String[] secondaryAccountIds, Map params) throws XmlRpcException;
    
	/**
	 * @param sessionToken The principal for which the AZ operation is performed as. 
	 * @param params reserved
	 * @see getSecondaryAccounts()   
	 */
    ResultTO saveSecondaryAccounts(String sessionToken, String userStoreId, String userId, String applicationId, SecondaryAccountTO[] secondaryAccounts,Map params) throws XmlRpcException;
    
    /**
	 * @param sessionToken The principal for which the AZ operation is performed as. 
	 * @param params reserved
	 * @see getSecondaryAccounts()   
	 */
    ResultTO deleteSecondaryAccounts(String sessionToken, String userStoreId, String userId, String applicationId, String[] secondaryAccountIds,Map params) throws XmlRpcException;
    
    /**
     * This variant identifies the user and accounts by identifier objects rather than plain id
     * strings.
     */
    SecondaryAccountTO[] getSecondaryAccounts2(String sessionToken, UserIdentifier userIdentifier, String applicationId, BaseObjectIdentifier[] secondaryAccountIds, Map params) throws XmlRpcException;
    
    /**
     * @param sAccounts  SecondaryAccountTOs, should have a userIdentifier binding, to indicate how to save.
     * 
     * @param userStoreIdentifier IdentifierByXXX in the sAccounts take precedence over this userIdentifier
     * 
     * @param params reserved
     * @see getSecondaryAccounts()   
     */
    ResultTO saveSecondaryAccounts2(String sessionToken, UserIdentifier userStoreIdentifier, SecondaryAccountTO[] sAccounts, Map params) throws XmlRpcException;
    
    /**
     * @param userStoreIdentifier IdentifierByXXX in the sAccounts take precedence over this userIdentifier, can be NULL 
     * 
     * @param params reserved
     * @see getSecondaryAccounts()   
     */
    ResultTO deleteSecondaryAccounts2(String sessionToken, UserIdentifier userStoreIdentifier, String applicationId, BaseObjectIdentifier[] secondaryAccountIds, Map params) throws XmlRpcException;
    
    /**
     * @return EntryResults, in the same order of input param 'authzParams' 
     */
    AuthzEntry.Result[] authorizeForApplications(String sessionToken, AuthzEntry.Param[] authzParams, Map params) throws XmlRpcException;
    
    /**
     * Takes a batch of application ids where findApplicationById takes one.
     */
    ApplicationTO[] findApplicationsByIds(String sessionToken, String[] applicationIds, Map params) throws XmlRpcException;
    
    /**
     * Returns the URLs the given user may reach.
     */
    String[] getAccessibleUrls(String sessionToken, String userUuid, Map params) throws XmlRpcException;
    /**
     * retrieve an SAMLAuthnContext bean, via authenticate request.
     */
    
    SAMLAuthnContext samlReadAuthnRequest(String sessionToken, String authnRequest, Map Params) throws XmlRpcException;
    /**
     * generate an SAMLAuthnResponse bean for an authenticate request.
     */
    SAMLAuthnResponse samlGenerateAuthnResponse(String sessionToken, String authnRequest, String applicationUuid,  Map params) throws XmlRpcException;
    /**
     * generate an IdP-initiated SAMLAuthnResponse bean.
     */
    SAMLAuthnResponse samlGenerateAuthnResponseIdPInitiated(String sessionToken, String applicationUuid, Map params) throws XmlRpcException;
    /**
     * generate an IdP-initiated SAMLAuthnResponse bean for a given user.
     * 
     * @param authn_params   included LEVEL_OF_CONFIDENCE
     */
    SAMLAuthnResponse samlGenerateAuthnResponseIdPInitiatedEx(String sessionToken, String applicationUuid, String userUuid, Map params, Map authn_params) throws XmlRpcException;
    /**
     * generate an artifact for an authenticate response.
     */
    String samlGenerateArtifactForAuthnResponse(String sessionToken, String authnResponse, Map params) throws XmlRpcException;
    
    /**
     * requestData is passed through as the raw authorization request.
     */
    OAuthResponse oauthProcessAuthorizationRequest(String sessionToken,
			String directoryUUID, String userId, String clientId, String requestData, Map params) throws XmlRpcException;
    
	/**
	 * Both requestData and extraData are forwarded with the grant type.
	 */
	OAuthResponse oauthProcessAccessTokenRequest(String sessionToken,
			String clientId, String grant_type, String requestData, Map extraData) throws XmlRpcException;
	/**
     * retrieve an OAuthClientInfo bean, via client_id.
     */
	BaseObjectInfoBean oauthGetClientInfo(String sessionToken,
			String clientId, BaseObjectInfoBean OAuthClientInfo, Map params) throws XmlRpcException;
	/**
     * retrieve an UserInfo bean, via access token, which is retrieved by "oauthProcessAccessTokenRequest" routine .
     */
	UserInfoBean oauthGetUserInfo(String sessionToken,
			String accessTokenString, UserInfoBean userInfo, Map params) throws XmlRpcException;
	/**
     * retrieve information of user's secondary account name, via accountStoreName.
     * 
     * @param accountStoreName   
     *                              (back-end store Account Name)
     */
	String oauthGetUserSecondaryAccount(String sessionToken,
			String accountStoreName, Map params) throws XmlRpcException; 
	
	/**
     * verify whether oauth access token still valid 
     */
	
	boolean oauthVerifyAccessToken(String sessionToken, String AccessTokenString, Map params) throws XmlRpcException;

	/**
	 * Impersonation Rule Management
	 */
	ImpersonationRule[] findImpersonationRules(String sessionToken, ImpersonationRule.SearchParams params) throws XmlRpcException;
	/**
	 * Creates or updates a rule from its specification.
	 */
	boolean saveImpersonationRule(String sessionToken, ImpersonationRule.Specs spec) throws XmlRpcException;
	/**
	 * Removes one rule by its object.
	 */
	boolean deleteImpersonationRule(String sessionToken, ImpersonationRule imprule) throws XmlRpcException;
	/**
	 * This overload selects the rules to remove by time range and status rather than by object.
	 */
	boolean deleteImpersonationRule(String sessionToken, String startTime, String endTime, int status) throws XmlRpcException;
    
	/**
	 * Lists the SAML service providers assigned to the session's user.
	 */
	SamlAppInfoBean[] samlListUserAssignedSP(String sessionToken, Map params) throws XmlRpcException;
	
	/**
	 * To find assigned OAuthClient by user. 
	 */
	OAuthClientTO[] oauthListUserAssignedOAuthClient(String sessionToken, BaseObjectIdentifier userIdentifier, Map params) throws XmlRpcException;
	/**
	 * To find assigned OAuthClient by group. 
	 */
	OAuthClientTO[] oauthListGroupAssignedOAuthClient(String sessionToken, BaseObjectIdentifier groupIdentifier, Map params) throws XmlRpcException;
	/**
	 * To list all OAuthClients. 
	 */
	OAuthClientTO[] oauthListAllOAuthClients(String sessionToken, Map params) throws XmlRpcException;
	
	
	//SAML request/response beans
	AuthnRequestTO samlGenerateAuthnRequest(String sessionToken, String idpUUID, String spUUID, Map params) throws XmlRpcException;
	/**
	 * verifySignature controls whether the response signature is checked while parsing.
	 */
	AuthnResponseTO samlParseAuthnResponse(String sessionToken, String spUUID, String idpUUID, String response, boolean verifySignature, Map optionParams) throws XmlRpcException;
	/**
	 * Exchanges an artifact token for the authentication response it refers to.
	 */
	AuthnResponseTO samlResolveArtifactForAuthnResponse(String sessionToken, String idpUUID, String userStoreId, String token, String directoryToken, Map filterParams) throws XmlRpcException;

}
