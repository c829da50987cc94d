/*
 * Exposes authorization, application lookup, SAML and OAuth operations as service calls that take
 * a session token or an access token string. Most methods first restore a session from the token
 * with Session.restore. Several also record the caller's remote address from the "remoteAddr"
 * entry of params as thread-local client info. They then delegate to the authorization component
 * from authz(), the GenericRepository, the cached realm and object repositories, or the SAML and
 * OAuth services held in fields. Core results are converted into transfer objects, plain maps or
 * arrays before they are returned.
 */
package com.galtenex.am.server.service;

import com.galtenex.am.core.IApplication;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.accmgmt.Application;
import com.galtenex.am.core.accmgmt.AuthorizationResult;
import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.core.accmgmt.SecondaryAccount;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.oauth.AccessToken;
import com.galtenex.am.core.oauth.IOAuthClient;
import com.galtenex.am.core.oauth.IOAuthService;
import com.galtenex.am.core.oauth.OAuthClient;
import com.galtenex.am.core.saml.ISAMLService;
import com.galtenex.am.core.saml.SAMLAuthnContext;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.ApplicationTO;
import com.galtenex.am.dto.bean.AuthorizationResultTO;
import com.galtenex.am.dto.bean.BaseObjectInfoBean;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.OAuthResponseTO;
import com.galtenex.am.dto.bean.PrivilegeTO;
import com.galtenex.am.dto.bean.RightTO;
import com.galtenex.am.dto.bean.RoleTO;
import com.galtenex.am.dto.bean.SAMLAuthnContextTO;
import com.galtenex.am.dto.bean.SAMLAuthnResponseTO;
import com.galtenex.am.dto.bean.UserInfoBean;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SAMLException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.QueryUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bouncycastle.crypto.InvalidCipherTextException;

public class AuthorizationService extends AbstractService {

	private static final Logger log = Logger.getLogger(AuthenticationService.class);

	/**
	 * Repository used for the query- and criteria-based application lookups, created once per
	 * service instance.
	 */
	private GenericRepository gr = new GenericRepository();

	/**
	 * The SAML and OAuth services are taken from the J2seServerContext singleton while the
	 * instance is constructed, so that context must already be available.
	 */
	private ISAMLService saml = J2seServerContext.getInstance().getSAMLService();

	private IOAuthService oauth = J2seServerContext.getInstance().getOAuthService();

	public AuthorizationService() {
		super();
	}

	/**
	 * Turns each admin operation id object returned by the authorization component into its string
	 * id, keeping the component's order.
	 */
	public Collection<String> getAllAdminOperations() {
		Collection<String> dto = new ArrayList<String>();
		Collection<AdminOperationTO.OpIdTO> ops = authz().getAllAdminOperations();
		for (AdminOperationTO.OpIdTO o : ops) {
			dto.add(o.getId());
		}
		return dto;
	}

	/**
	 * The operation and resource class arrive as names and are turned into OpIdTO and ObjectClass
	 * values with valueOf before delegation; the remote address is recorded only when params is
	 * given.
	 */
	public boolean isAuthorized(String sessionToken, String operation, String resourceId, String resourceClass,
			Map params) throws AuthorizationException {
		if (params != null) {
			AuthenticationService.setThreadLocalClientInfo((String) (params.get("remoteAddr")));
		}
		return authz().isAuthorized(
				Session.restore(sessionToken),
				AdminOperationTO.OpIdTO.valueOf(operation),
				resourceId,
				EnumConstant.ObjectClass.valueOf(resourceClass),
				params
			);
	}

	/**
	 * Loads the target object through the repository for the restored session, asks the
	 * authorization component for a full result, and copies its entitling rights into RightTO
	 * form; when the result has no entitling-rights list, the returned list is empty rather than
	 * null.
	 */
	public AuthorizationResultTO authorize(String sessionToken, String operation, BaseObjectTO objTO,
			EnumConstant.ObjectClass ocTO, Map params) throws AuthorizationException {
		ISession session = Session.restore(sessionToken);
		IBaseObject bo = gr().getBaseObject(session, objTO, false);
		IAuthorizationResult rs = authz().authorize(session, AdminOperationTO.OpIdTO.valueOf(operation), bo, ocTO, params);
		ArrayList<RightTO> dto = new ArrayList<RightTO>();
		for (int i = 0; rs.getEntitlingRights() != null && i < rs.getEntitlingRights().size(); i++) {
			dto.add(rs.getEntitlingRights().get(i).toRightTO());
		}
		return new AuthorizationResultTO(rs.isAllowed(), dto, rs.getForbiddingRules());
	}

	/**
	 * Authorize a user access to a resource (with an HTTP method) of an application.
	 */
	public AuthorizationResultTO authorizeForApplication(String sessionToken, String appId, String resource,
			String method, Map<String, String> params) throws AuthorizationException {
		// Only the realm cache is consulted for the application; a miss throws ObjectNotFound
		// naming the id before any session is restored.
		IApplication app = (IApplication) RealmRepository.getInstance().getCachedAuthnObjectById(
				EnumConstant.ObjectClass.UserApplication, appId);
		if (app == null) {
			throw new QueryException.ObjectNotFound("application=" + appId);
		}
		return authorizeForApplication(sessionToken, app, resource, method, params);
	}

	/**
	 * Overload for an already resolved application: it stores the remote address, restores the
	 * session, records a StopWatch lap, and converts the result, which must be an
	 * AuthorizationResult instance, into a transfer object.
	 */
	public AuthorizationResultTO authorizeForApplication(String sessionToken, IApplication app, String resource,
			String method, Map<String, String> params) throws AuthorizationException {
		if (params != null) {
			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		}
		ISession session = Session.restore(sessionToken);
		StopWatch.getInstance().lapse("Ses restored");
		AuthorizationResult rs = (AuthorizationResult) authz().authorizeForApplication(session, app, resource, method,
				params);
		return rs.toAuthorizationResultTO();
	}

	/**
	 * Authorize a user access to a resource (with an HTTP method) of an application.
	 */
	public boolean isAuthorizedForApplication(String sessionToken, String appId, String resource, String method,
			Map<String, String> params) throws AuthorizationException {
		// Same cached application lookup as authorizeForApplication, but this overload returns
		// only the yes or no decision.
		IApplication app = (IApplication) RealmRepository.getInstance().getCachedAuthnObjectById(
				EnumConstant.ObjectClass.UserApplication, appId);
		if (app == null) {
			throw new QueryException.ObjectNotFound("application=" + appId);
		}
		return isAuthorizedForApplication(sessionToken, app, resource, method, params);
	}

	public boolean isAuthorizedForApplication(String sessionToken, IApplication app, String resource, String method,
			Map<String, String> params) throws AuthorizationException {
		if (params != null) {
			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		}
		ISession session = Session.restore(sessionToken);
		return authz().isAuthorizedForApplication(session, app, resource, method, params);
	}

	/**
	 * Restores the session and returns the authorization component's result for that session and
	 * operation id unchanged.
	 */
	public IAuthorizationResult checkRoleBySessionAndOpId(String sessionToken, AdminOperationTO.OpIdTO opId) {
		ISession session = Session.restore(sessionToken);
		return authz().checkRoleBySessionAndOpId(session, opId);
	}

	public List<RoleTO> findAdminRolesBySession(String sessionToken) {
		ISession session = Session.restore(sessionToken);
		return authz().findAdminRolesBySession(session);
	}

	/**
	 * Builds a parameterised query over UserApplication objects whose handlerClass is WebApp; for
	 * ids {"a","b"} the query ends in "and id in (?,?)" and the parameters are ["WebApp","a","b"].
	 * An empty id array leaves out the id filter, so every WebApp is returned; each id is
	 * converted with toString.
	 */
	public List<ApplicationTO> getWebApplications(String sessionToken, Object[] applicationIds, Map<String, String> params)
			throws InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
			InvalidParameterSpecException, InvalidKeySpecException, IllegalStateException, InvalidCipherTextException {
		if (params != null) {
			// A failure while storing the client address is printed and ignored, so the lookup
			// still goes ahead.
			try {
				AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		Session s = Session.restore(sessionToken);
		List<ApplicationTO> apps = new ArrayList<ApplicationTO>();
		StringBuffer qs = new StringBuffer("from UserApplication where handlerClass=?");
		ArrayList<String> qp = new ArrayList<String>();
		qp.add("WebApp");
		if (applicationIds.length > 0) {
			qs.append(" and id in (");
			for (int i = 0; i < applicationIds.length; i++) {
				if (i > 0) {
					qs.append(",");
				}
				qs.append("?");
				qp.add(applicationIds[i].toString());
			}
			qs.append(")");

		}
		Collection<?> apps1 = gr.findByQuery(s, "", qs.toString(), qp, true, params);
		// Each query result is cast to Application and converted with toApplicationTO.
		for (Object o1 : apps1) {
			Application o = (Application) o1;
			apps.add(o.toApplicationTO());
		}
		return apps;
	}

	/**
	 * Criteria form of the same filter: handlerClass equals WebApp and, when ids are given, id
	 * equals any one of them, so ids {"a","b"} give handlerClass=WebApp AND (id=a OR id=b). Ids
	 * are cast to String, and the matching objects are returned without conversion to transfer
	 * objects.
	 */
	public Collection<? extends IBaseObject> getWebApplicationUrls(String sessionToken, Object[] applicationIds, Map<String, String> params) {
		if (params != null) {
			AuthenticationService.setThreadLocalClientInfo(params.get("remoteAddr"));
		}
		HashMap<String, IBaseObject> apps = new HashMap<String, IBaseObject>();
		J2seServerContext cx = J2seServerContext.getInstance();
		Conjunction cr = Restrictions.conjunction();
		cr.add(Restrictions.eq("handlerClass", "WebApp"));
		if (applicationIds.length > 0) {
			Disjunction dis = Restrictions.disjunction();
			for (Object o : applicationIds) {
				dis.add(Restrictions.eq("id", (String) o));
			}
			cr.add(dis);
		}
		Session s = Session.restore(sessionToken);
		return gr.findObjectsByCriteria(s, "", cr, EnumConstant.ObjectClass.UserApplication, true,
				true, params);
	}

	public ApplicationTO findApplicationById(String sessionToken, String appId, Map<String, String> params) {
		Session s = Session.restore(sessionToken);
		return findApplicationById(s, appId, params);
	}

	/**
	 * Chooses one of three lookups. A name_eq entry in params wins and returns the first
	 * application whose name matches, ignoring appId; otherwise an appId such as "$UUID=abc" is
	 * looked up by the UUID "abc"; any other appId is looked up by id. Returns null when nothing
	 * is found.
	 */
	public ApplicationTO findApplicationById(Session s, String appId, Map<String, String> params) {
		IServerContext cx = J2seServerContext.getInstance();
		IBaseObject o = null;
		if (params != null && params.get("name_eq") != null) {
			Conjunction criteria = Restrictions.conjunction();
			criteria.add(Restrictions.eq("name", params.get("name_eq")));
			Collection<? extends IBaseObject> oo = gr.findObjectsByCriteria(s, "", criteria,
					EnumConstant.ObjectClass.UserApplication, true, true, params);
			// When several applications share the name, only the first one returned is used.
			if (oo.size() > 0) {
				o = oo.iterator().next();
			}
		} else if (appId.startsWith("$UUID=")) {
			String uuid = appId.substring("$UUID=".length());
			o = cx.getCachedObjectRepository().getObjectByUUID(uuid);
		} else {
			o = cx.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.UserApplication, appId, "");
		}
		if (o == null) {
			return null;
		}
		ApplicationTO to = (ApplicationTO) ((Application) o).toBaseObjectTO();
		// For each attribute the object marks as encrypted, the transfer object's value is
		// overwritten with the value read from the object itself.
		for (String nam : to.getAttributeNames()) {
			if (o.isAttributeEncrypted(nam)) {
				to.setAttributeValue(nam, o.getAttributeValue(nam));
			}
		}
		return to;
	}

	/**
	 * Batch authorization request.
	 *
	 * params authzParams An array of authz params, each of which consists of (appId, resource, method).
	 *
	 * return Array of result maps, each holding a "code" (zero indicates "allowed") and an optional "message".
	 */
	public Object[] authorizeForApplications(String sessionToken, Object[] authzParams, Map params) {
		// Each entry is a Map holding appId, resource and method, and each entry yields one result
		// map at the same index. The code starts at -1, so a denied request that throws nothing
		// returns code -1 with no message, while an allowed one returns 0 with a message such as
		// "entitlingPrivs=2".
		StopWatch w = StopWatch.getInstance();
		Object[] results = new Object[authzParams.length];
		for (int i = 0; i < authzParams.length; i++) {
			Map ap = (Map) authzParams[i];
			String appId = (String) ap.get("appId");
			String resource = (String) ap.get("resource");
			String method = (String) ap.get("method");
			int code = -1;
			String message = null;
			try {
				IApplication app = (IApplication) RealmRepository.getInstance().getCachedAuthnObjectById(
						EnumConstant.ObjectClass.UserApplication, appId);
				if (app == null) {
					throw new QueryException.ObjectNotFound("application="
							+ appId);
				}
				w.lapse("Found appObj");
				AuthorizationResultTO rs = authorizeForApplication(sessionToken, app, resource, method, params);
				if (rs.isAllowed()) {
					code = 0;
					message = "entitlingPrivs=" + rs.getEntitlingPrivileges().size();
				}
			} catch (BaseRuntimeException e) {
				code = e.getCode();
				message = e.getMessage();
			} finally {
				HashMap<String, Object> rp = new HashMap<String, Object>();
				results[i] = rp;
				rp.put("code", Integer.valueOf(code));
				if (message != null) {
					rp.put("message", message);
				}
			}
		}
		return results;
	}

	/**
	 * Single-application form: the id is passed as the appId parameter and its entry is read back,
	 * so it should hold one id; a comma-separated value would be split, and the lookup by the
	 * whole string would return null.
	 */
	public String[] getAccessibleUrls(String webAppId, IUser user) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appId", webAppId);
		Map<String, String[]> m = getAccessibleUrls(user, params);
		return m.get(webAppId);
	}

	/**
	 * Get all accessible URLs for the specified WebApps.
	 *
	 * The resources referenced by the application permissions are filtered by the user's application roles.
	 *
	 * @throws QueryException.ObjectNotFound
	 */
	public Map<String, String[]> getAccessibleUrls(IUser user, Map<String, String> params) {
		// The appId parameter is split on commas with any surrounding spaces, so "a, b ,c" gives
		// ["a","b","c"]. Every id must be in the realm cache and be a WebApp before any roles are
		// read; the first failure throws ObjectNotFound.
		String[] webAppIds = params.get("appId").split(" *, *");
		Application[] apps = new Application[webAppIds.length];
		for (int i = 0; i < apps.length; i++) {
			Application app = (Application) RealmRepository.getInstance().getCachedAuthnObjectById(
					EnumConstant.ObjectClass.UserApplication, webAppIds[i]);
			if (app == null) {
				throw new QueryException.ObjectNotFound("application=" + webAppIds[i]);
			}
			if (!"WebApp".equals(app.getHandlerClass())) {
				throw new QueryException.ObjectNotFound("Application is not a WebApp");
			}
			apps[i] = app;
		}
		// Role UUIDs from privileges without an application apply to every application; the others
		// are grouped by application UUID.
		HashSet<String> globRoleUUIDs = new HashSet<String>();
		HashMap<String, HashSet<String>> appRoleUUIDs = new HashMap<String, HashSet<String>>();
		// An incomplete user is first reloaded in full so that its role lists are filled.
		if (!user.isComplete()) {
			user = (IUser) QueryUtil.getCompleteObject(user);
		}
		for (PrivilegeTO p : user.getOwnApplicationRoles()) {
			if (p.getApplicationUUID() == null) {
				globRoleUUIDs.add(p.getRoleUUID());
			} else {
				HashSet<String> set = appRoleUUIDs.get(p.getApplicationUUID());
				if (set == null) {
					set = new HashSet<String>();
					appRoleUUIDs.put(p.getApplicationUUID(), set);
				}
				set.add(p.getRoleUUID());
			}
		}
		// Inherited application roles go into the same sets as the user's own roles.
		for (PrivilegeTO p : user.getInheritedApplicationRoles()) {
			if (p.getApplicationUUID() == null) {
				globRoleUUIDs.add(p.getRoleUUID());
			} else {
				HashSet<String> set = appRoleUUIDs.get(p.getApplicationUUID());
				if (set == null) {
					set = new HashSet<String>();
					appRoleUUIDs.put(p.getApplicationUUID(), set);
				}
				set.add(p.getRoleUUID());
			}
		}
		Map<String, String[]> urlMap = new HashMap<String, String[]>();
		// For each application, resource UUIDs are mapped to resource ids, and a permission grants
		// its resources when any of the user's global roles, or roles for this application, is
		// among its role UUIDs. With global role g and a permission for roles {g} on resources
		// {r1}, the id of r1 is added; resource UUIDs not among the application's resources are
		// skipped.
		for (Application app : apps) {
			HashMap<String, String> resourceMap = new HashMap<String, String>();
			HashSet<String> urls = new HashSet<String>();
			for (BaseObjectTO r : app.getResources()) {
				resourceMap.put(r.getUUID(), r.getId());
			}
			for (ApplicationTO.PermissionTO p : app.getPermissions()) {
				HashSet<String> roleUUIDs = new HashSet<String>(globRoleUUIDs);
				if (appRoleUUIDs.containsKey(app.getUUID())) {
					roleUUIDs.addAll(appRoleUUIDs.get(app.getUUID()));
				}
				for (String roleUUID : roleUUIDs) {
					if (p.roleUUIDs.contains(roleUUID)) {
						for (String uuid : p.resources) {
							String url = resourceMap.get(uuid);
							if (url != null && !urls.contains(url)) {
								urls.add(url);
							}
						}
					}
				}
			}
			// Results are keyed by application id, so a repeated id in the request yields a single
			// entry.
			urlMap.put(app.getId(), urls.toArray(new String[urls.size()]));
		}
		return urlMap;
	}

	/**
	 * Read a SAML authentication request from an SP and process it.
	 *
	 * The authentication context parsed from the SAML authentication request is returned.
	 */
	public SAMLAuthnContextTO samlReadAuthnRequest(String authenticationRequest, String relayState,
			Map<String, String> params) throws SAMLException, SAMLException.InvalidRequest {
		// Session.restore is called with null because no session token is passed, and its return
		// value is not used; the parsed context is returned in transfer form.
		Session.restore(null);
		return saml.readAuthnRequest(authenticationRequest, relayState).toSAMLAuthnContextTO();
	}

	public SAMLAuthnResponseTO samlGenerateAuthnResponse(String sessionToken, String authenticationRequest,
			String relayState, Map<String, String> params) throws SAMLException, SAMLException.InvalidRequest,
			SystemException.SecurityException.SessionInvalid {
		// The session is restored first; the request is then parsed into an authentication context
		// and a response is generated for that session, with StopWatch laps after each step.
		ISession session = Session.restore(sessionToken);
		SAMLAuthnContext authnCtx = saml.readAuthnRequest(authenticationRequest, relayState);
		StopWatch w = StopWatch.getInstance();
		w.lapse("readAuthnRequest");
		SAMLAuthnResponseTO result = saml.generateAuthnResponse(authnCtx, session).toSAMLAuthnResponseTO();
		w.lapse("generateAuthnResponse");
		return result;
	}

	/**
	 * IdP-initiated variant: the context is created from the service provider id instead of a
	 * parsed request, and the relay state and extra attributes are passed to
	 * generateAuthnResponseEx.
	 */
	public SAMLAuthnResponseTO samlGenerateAuthnResponseIdPInitiatedEx(String sessionToken, String spId,
			String relayState, Map<String, String> attributes, Map<String, String> params)
			throws SAMLException, SystemException.SecurityException.SessionInvalid {
		ISession session = Session.restore(sessionToken);
		SAMLAuthnContext authnCtx = saml.newSAMLAuthnRequestContext(spId);

		return saml.generateAuthnResponseEx(authnCtx, session, relayState, attributes)
				.toSAMLAuthnResponseTO();
	}

	/**
	 * Same IdP-initiated flow, without relay state or attributes.
	 */
	public SAMLAuthnResponseTO samlGenerateAuthnResponseIdPInitiated(String sessionToken, String spId,
			Map<String, String> params) throws SAMLException, SystemException.SecurityException.SessionInvalid {
		ISession session = Session.restore(sessionToken);
		SAMLAuthnContext authnCtx = saml.newSAMLAuthnRequestContext(spId);
		return saml.generateAuthnResponse(authnCtx, session).toSAMLAuthnResponseTO();
	}

	/**
	 * A failure to restore the session is logged and turned into an OAuth error response with
	 * error access_denied and description "Invalid session" instead of being thrown.
	 */
	public OAuthResponseTO oauthProcessAuthorizationRequest(String sessionToken, String clientId, String responseType,
			String redirectUri, String scope, Map<String, String> params) {
		ISession session;
		try {
			session = Session.restore(sessionToken);
		} catch (Exception e) {
			log.warn("Exception in oauthProcessAuthorizationRequest", e);
			return new OAuthResponseTO().setError("access_denied").setErrorDescription("Invalid session");
		}
		return oauth.processAuthorizationRequest(session, clientId, responseType, redirectUri, scope, params);
	}

	/**
	 * The access token is restored and checked against the expected client id, its user UUID is
	 * resolved through the short-lived principal cache, and that user fills a new UserInfoBean
	 * guided by userTemplate.
	 */
	public UserInfoBean oauthGetUserInfo(String accessToken, String expectedClientId, UserInfoBean userTemplate,
			Map<String, String> params) {
		Session.restore(null);

		AccessToken accessTokenObj = AccessToken.restore(serverContext, accessToken, expectedClientId);
		User user = (User) UserRepository.getPrincipalByShortLiveCache(accessTokenObj.getUserUUID());

		UserInfoBean b = new UserInfoBean();
		user.setUserInfo(b, userTemplate);

		return b;
	}

	/**
	 * Finds the secondary account that links the token's user UUID to its client UUID for the
	 * OAuthClient class and returns its login id; a missing account throws ObjectNotFound naming
	 * both UUIDs.
	 */
	public String oauthGetUserSecondaryAccount(String accessToken, String expectedClientId, Map<String, String> params) {
		Session.restore(null);

		AccessToken accessTokenObj = AccessToken.restore(serverContext, accessToken, expectedClientId);
		SecondaryAccount acc = SecondaryAccount.findSecondaryAccount(accessTokenObj.getUserUUID(), accessTokenObj.getClientUUID(), EnumConstant.ObjectClass.OAuthClient);
		if (acc == null) {
			throw new QueryException.ObjectNotFound("No secondary account for userUUID=" + accessTokenObj.getUserUUID()
					+ ", clientUUID=" + accessTokenObj.getClientUUID());
		}
		return acc.getLoginId();
	}

	/**
	 * Verify an access token for the expected client.
	 *
	 * true if the specified access token is valid, false if it is invalid.
	 */
	public boolean oauthVerifyAccessToken(String accessToken, String expectedClientId, Map<String, String> params) {
		Session.restore(null);

		// Only SystemException.SecurityException is reported as false; any other exception from
		// restoring the token propagates.
		try {
			AccessToken.restore(serverContext, accessToken, expectedClientId);
			return true;
		} catch (SystemException.SecurityException e) {
			return false;
		}
	}

	public BaseObjectInfoBean oauthGetClientInfo(String sessionToken, String clientId, BaseObjectInfoBean template,
			Map<String, String> params) {
		Session.restore(null);

		// The client is fetched from the OAuth repository's cache by client id and copies its
		// information into a new bean, as selected by the template.
		IOAuthClient client = serverContext.getOAuthService().getRepository().getCachedClientByClientId(clientId);
		BaseObjectInfoBean rs = new BaseObjectInfoBean();
		((OAuthClient) client).setBaseObjectInfo(rs, template);
		return rs;
	}
}
