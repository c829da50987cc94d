/*
 * Exposes XML-RPC authentication calls in which clients hold a dynamic session cookie instead of
 * the real session token. Every call except renewDynamicSessionCookie first resolves the cookie to
 * a session token through DynamicSessionCookieService and then delegates to AuthenticationService.
 * Login, refresh and re-authentication swap the returned token for a renewed cookie. Results go
 * back as XML-RPC maps built by MapSerializer. Most failures are passed to
 * MapSerializer.handleException, and null or false is returned if that call returns normally.
 */
package com.galtenex.am.server.xmlrpc;

import com.galtenex.am.core.auth.DynamicSessionCookieService;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.auth.UserCredential;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.util.MapSerializer;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AuthResultTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.SessionTO;
import com.galtenex.am.dto.bean.UserInfoBean;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.ServerStatistics;
import com.galtenex.am.server.ThreadLocalClientInfo;
import com.galtenex.am.server.service.AuthenticationService;
import com.galtenex.am.util.BaseEncryptor;
import com.galtenex.am.util.QueryUtil;

import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public class DynSesXmlRpcAuthnService {

	private Logger logger = Logger.getLogger(getClass());
	/**
	 * Fetched once from J2seServerContext when the instance is built and shared by all methods for
	 * cookie lookup, renewal and removal.
	 */
	private DynamicSessionCookieService dynSesSvc = J2seServerContext.getInstance().getDynamicSessionCookieService();
	private AuthenticationService as = new AuthenticationService();

	/**
	 * Takes the real session token directly, not a cookie: it restores the session to read its IId
	 * and passes the caller's current cookie to renewDynamicCookie.
	 */
	public String renewDynamicSessionCookie(String currentCookie, String sessionToken, Map<String, String> params)
			throws XmlRpcException {
		try {
			SessionTO s = Session.restore(sessionToken).toSessionTO();

			return dynSesSvc.renewDynamicCookie(currentCookie, s.getIId(), s.getSessionToken());
		} catch (Throwable t) {
			MapSerializer.handleException(t);
			return null;
		}
	}

	public Map loginEx(String sessionToken, String userId, String password, Map challenge, Map<String/* Node */, String/*
																											 * Node
																											 * /Credential
																											 * /
																											 * Attribute
																											 * /
																											 * Value
																											 */> params,
			Map userTemplate) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "loginEx", sessionToken,
				userId, params != null ? params.get("realmId") : "");
		try {
			// A missing params map becomes empty, so later lookups such as retrievePrincipal need
			// no null checks.
			if (params == null) {
				params = new HashMap();
			}
			// When sleepMillis is present, the call is delayed by that many milliseconds before
			// any authentication work.
			if (params.get("sleepMillis") != null) {
				Thread.sleep(TypeUtil.parseInt(params.get("sleepMillis"), 0));
			}
			Password p = null;
			String dyncookie = null;
			// An empty token means a fresh login with no session; any other value is treated as a
			// dynamic cookie and must resolve, or SessionInvalid is thrown.
			if ("".equals(sessionToken))
				sessionToken = null;
			else {
				dyncookie = sessionToken;
				sessionToken = dynSesSvc.getSessionToken(dyncookie);
				if (sessionToken == null)
					throw new SystemException.SecurityException.SessionInvalid();
			}

			// With a challenge map, the password is turned into a response for that ChallengeTO;
			// without one, it is used as a plain Password.
			if (challenge != null) {
				ChallengeTO c = (ChallengeTO) MapSerializer.convertFromXmlRpcType(ChallengeTO.class, null, challenge);
				p = Password.newResponseForChallenge(password, c);
			} else {
				p = new Password(password);
			}
			UserCredential credential = new UserCredential(p);
			// A client certificate bound to the current thread, if there is one, is added to the
			// credential alongside the password.
			X509Certificate cert = ThreadLocalClientInfo.getInstance().getCertificate();
			if (cert != null) {
				credential.setX509CertificateCredential(cert);
			}
			AuthResultTO rs = as.login(sessionToken, userId, credential, params);
			// User details are loaded only for an authenticated session and only when
			// retrievePrincipal is exactly the string true; the optional template map is converted
			// to a UserInfoBean that setUserInfo receives.
			if (rs.getSession().isAuthenticated() && "true".equals(params.get("retrievePrincipal"))) {
				User u = (User) QueryUtil.getCompleteObject(rs.getSession().getUserUUID());
				UserInfoBean userInfo = new UserInfoBean();
				UserInfoBean tplt = null;
				if (userTemplate != null) {
					tplt = (UserInfoBean) MapSerializer.convertFromXmlRpcType(UserInfoBean.class, null, userTemplate);
				}
				u.setUserInfo(userInfo, tplt);
				rs.userInfo = userInfo;
			}
			// The session token in the result is replaced by the renewed dynamic cookie, so the
			// client receives the cookie rather than the internal token.
			rs.getSession().setSessionToken(
					dynSesSvc.renewDynamicCookie(dyncookie, rs.getSession().getIId(), rs.getSession().getSessionToken()));
			return (Map) MapSerializer.translateToXmlRpcType(rs);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
			return null;
		} finally {
			ml.exit();
			// record the authentication response time in the server statistics
			long resp = ml.getRespTimeMilis();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(resp);
			int millis = c.get(Calendar.MILLISECOND);
			ServerStatistics.setAuthnRespTime(millis, resp);
		}
	}

	/**
	 * Returns true for a usable session and false when the cookie does not resolve or the session
	 * check raises a SecurityException; that case returns false without going through
	 * handleException.
	 */
	public boolean verifySession(String sessionToken, Map<String, String> params) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "verifySession", sessionToken);
		try {
			String dyncookie = null;
			// A null or empty token skips cookie lookup and goes to verifySession unchanged.
			if (sessionToken != null && sessionToken.length() > 0) {
				dyncookie = sessionToken;
				sessionToken = dynSesSvc.getSessionToken(dyncookie);
				if (sessionToken == null)
					throw new SystemException.SecurityException.SessionInvalid();
			}
			SessionTO s = as.verifySession(sessionToken, params);
			s.setSessionToken(dyncookie);
			return s != null;
		} catch (com.galtenex.am.dto.exception.SystemException.SecurityException e) {
			return false;
		} catch (Exception e) {
			MapSerializer.handleException(e);
			return false;
		} finally {
			ml.exit();
		}
	}

	/**
	 * Same resolution as verifySession, but returns the session as an XML-RPC map whose token
	 * field is set to the caller's cookie rather than the internal token.
	 */
	public Map verifySessionEx(String sessionToken, Map<String, String> params) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "verifySessionEx", sessionToken);
		try {
			String dyncookie = null;
			if (sessionToken != null && sessionToken.length() > 0) {
				dyncookie = sessionToken;
				sessionToken = dynSesSvc.getSessionToken(dyncookie);
				if (sessionToken == null)
					throw new SystemException.SecurityException.SessionInvalid();
			}
			SessionTO s = as.verifySession(sessionToken, params);
			s.setSessionToken(dyncookie);
			return (Map) MapSerializer.translateToXmlRpcType(s);
		} catch (com.galtenex.am.dto.exception.SystemException.SecurityException e) {
			MapSerializer.handleException(e);
			return null;
		} catch (Exception e) {
			MapSerializer.handleException(e);
			return null;
		} finally {
			ml.exit();
		}
	}

	/**
	 * Resolves the cookie, verifies the session and returns the full user record, shaped by the
	 * optional template map.
	 */
	public Map getAuthenticatedUserInfo(String sessionToken, Map userTemplate, Map<String, String> params)
			throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "getAuthenticatedUserInfo",
				sessionToken);
		try {
			String dyncookie = null;
			if (sessionToken != null && sessionToken.length() > 0) {
				dyncookie = sessionToken;
				sessionToken = dynSesSvc.getSessionToken(dyncookie);
				if (sessionToken == null)
					throw new SystemException.SecurityException.SessionInvalid();
			}
			SessionTO s = as.verifySession(sessionToken, params);
			User u = (User) QueryUtil.getCompleteObject(s.getUserUUID());
			UserInfoBean userInfo = new UserInfoBean();
			UserInfoBean tplt = null;
			if (userTemplate != null) {
				tplt = (UserInfoBean) MapSerializer.convertFromXmlRpcType(UserInfoBean.class, null, userTemplate);
			}
			u.setUserInfo(userInfo, tplt);

			// When retrieveSessionIIDAsAttribute is exactly true, the session IId is added under
			// sessionIID, creating the attributes map if the user has none.
			if ("true".equals(params.get("retrieveSessionIIDAsAttribute"))) {
				if (userInfo.attributes == null) {
					userInfo.attributes = new HashMap();
				}
				userInfo.attributes.put("sessionIID", s.getIId());
			}

			return (Map) MapSerializer.translateToXmlRpcType(userInfo);
		} catch (Exception e) {
			MapSerializer.handleException(e);
			return null;
		} finally {
			ml.exit();
		}
	}

	/**
	 * Refreshes the session behind the cookie and answers with the refreshed session, whose token
	 * is replaced by a renewed dynamic cookie.
	 */
	public Map refreshSession(String sessionToken, Map<String, String> params) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "refreshSession", sessionToken);
		try {
			String dyncookie = null;
			if (sessionToken != null && sessionToken.length() > 0) {
				dyncookie = sessionToken;
				sessionToken = dynSesSvc.getSessionToken(dyncookie);

				// Logs only whether the cookie resolved, which keeps the token value itself out of
				// the log.
				logger.debug("refreshSession resolved=" + (sessionToken != null));
				if (sessionToken == null)
					throw new SystemException.SecurityException.SessionInvalid();
			}

			SessionTO s = as.refreshSession(sessionToken, params);
			s.setSessionToken(dynSesSvc.renewDynamicCookie(dyncookie, s.getIId(), s.getSessionToken()));
			return (Map) MapSerializer.translateToXmlRpcType(s);
		} catch (Exception e) {
			MapSerializer.handleException(e);
			return null;
		} finally {
			ml.exit();
		}
	}

	/**
	 * Returns false without touching the session when the cookie does not resolve; otherwise it
	 * logs out and then drops the cookie, so a logout that throws leaves the cookie in place.
	 */
	public boolean logout(String sessionToken, Map<String, String> params) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "logout", sessionToken);
		try {
			String dyncookie = null;
			if (sessionToken != null && sessionToken.length() > 0) {
				dyncookie = sessionToken;
				sessionToken = dynSesSvc.getSessionToken(dyncookie);

				if (sessionToken == null)
					return false;
			}
			as.logout(sessionToken, params);
			if (dyncookie != null)
				dynSesSvc.removeDynamicCookie(dyncookie);
			return true;
		} catch (Exception e) {
			MapSerializer.handleException(e);
			return false;
		} finally {
			ml.exit();
		}
	}

	/**
	 * Works like loginEx but re-authenticates an existing session against the given login module;
	 * it has no sleepMillis delay and adds no client certificate to the credential.
	 */
	public Map reAuthenticate(String sessionToken, String loginModuleId, String password, Map challenge,
			Map<String/* Node */, String/* Node /Credential / Attribute / Value */> params, Map userTemplate)
			throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "reAuthenticate", sessionToken,
				loginModuleId);
		try {
			if (params == null) {
				params = new HashMap();
			}
			if ("".equals(sessionToken)) {
				sessionToken = null;
			}
			String dyncookie = null;
			if (sessionToken != null && sessionToken.length() > 0) {
				dyncookie = sessionToken;
				sessionToken = dynSesSvc.getSessionToken(dyncookie);
				if (sessionToken == null)
					throw new SystemException.SecurityException.SessionInvalid();
			}
			Password p = null;

			// A password whose first colon is past index 4 is decrypted first: with the colon at
			// index 5 it is decrypted, while at index 3, or with no colon (-1), it is used as
			// given.
			if (password.indexOf(':') > 4) {
				password = BaseEncryptor.decryptPassphrase(password);
			}
			if (challenge != null) {
				ChallengeTO c = (ChallengeTO) MapSerializer.convertFromXmlRpcType(ChallengeTO.class, null, challenge);
				p = Password.newResponseForChallenge(password, c);
			} else {
				p = new Password(password);
			}
			UserCredential credential = new UserCredential(p);

			AuthResultTO rs = as.reauthenticate(sessionToken, loginModuleId, credential, params);
			if (rs.getSession().isAuthenticated() && "true".equals(params.get("retrievePrincipal"))) {
				User u = (User) QueryUtil.getCompleteObject(rs.getSession().getUserUUID());
				UserInfoBean userInfo = new UserInfoBean();

				UserInfoBean tplt = null;
				if (userTemplate != null) {
					tplt = (UserInfoBean) MapSerializer.convertFromXmlRpcType(UserInfoBean.class, null, userTemplate);
				}
				u.setUserInfo(userInfo, tplt);
				rs.userInfo = userInfo;
			}
			// As in loginEx, the returned session carries a renewed dynamic cookie in place of the
			// internal token.
			rs.getSession().setSessionToken(
					dynSesSvc.renewDynamicCookie(dyncookie, rs.getSession().getIId(), rs.getSession().getSessionToken()));
			return (Map) MapSerializer.translateToXmlRpcType(rs);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
			return null;
		} finally {
			ml.exit();
		}
	}
}
