/*
 * Exposes authentication operations as a JAX-WS SOAP service: login, logout, session verification
 * and refresh, preauthentication, user info retrieval, reauthentication, forced session
 * invalidation and listing persistent sessions. Each web method converts its SoapMap to a string
 * map through SoapHelper.toMap. Each one logs entry and exit with MethodLogger using a
 * 16-character prefix of the session token. When debug logging is on, steps are timed with
 * StopWatch. Every operation delegates to one AuthenticationService instance created on first use.
 * Failures pass through handleException, which logs them and hands them to
 * SoapException.handleException; the return value after that call is used only if it returns
 * normally.
 */
package com.galtenex.am.server.soap;

import com.galtenex.am.core.auth.UserCredential;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AuthResultTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.SessionTO;
import com.galtenex.am.dto.bean.UserInfoBean;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.SoapException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.ServerMonitoringConfiguration;
import com.galtenex.am.server.ServerStatistics;
import com.galtenex.am.server.ThreadLocalClientInfo;
import com.galtenex.am.server.service.AuthenticationService;
import com.galtenex.am.server.soap.dto.SoapMap;
import com.galtenex.am.server.soap.util.SoapHelper;
import com.galtenex.am.util.QueryUtil;

import java.security.cert.X509Certificate;
import java.util.Map;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@WebService(
			name = "AuthenticationService",
			serviceName = "AuthenticationService",
			portName = "AuthenticationServicePort",
			targetNamespace = "http://service.am.galtenex.com/")
public class SoapAuthenticationService {
	private static final Logger log = LogManager.getLogger(SoapAuthenticationService.class);

	/**
	 * Only used to look up the monitoring configuration that supplies the login timing threshold.
	 */
	private IServerContext serverContext;

	/**
	 * Null until the first call to getAuthenticationService creates it.
	 */
	private AuthenticationService authenticationService;

	public SoapAuthenticationService() {
		super();
		authenticationService = null;

		serverContext = J2seServerContext.getInstance();
	}

	@WebMethod
	@WebResult(name = "loginResponse")
	public AuthResultTO login(
			@WebParam(name = "session") String sessionToken,
			@WebParam(name = "userId") String userId,
			@WebParam(name = "password") String password,
			@WebParam(name = "params") SoapMap params) throws SoapException {
		return loginEx(sessionToken, userId, password, null, params);
	}

	@WebMethod
	@WebResult(name = "loginExResponse")
	public AuthResultTO loginEx(
			@WebParam(name = "session") String sessionToken,
			@WebParam(name = "userId") String userId,
			@WebParam(name = "password") String password,
			@WebParam(name = "challenge") ChallengeTO challenge,
			@WebParam(name = "params") SoapMap params) throws SoapException {
		return loginEx2(sessionToken, userId, password, challenge, params, null);
	}

	/**
	 * exclude keeps this internal variant, which takes a user template, out of the published
	 * service operations.
	 */
	@WebMethod(exclude=true)
	private AuthResultTO loginEx2(String sessionToken, String userId, String password,
			ChallengeTO challenge, SoapMap params, UserInfoBean userTemplate) throws SoapException {
		StopWatch sw = StopWatch.getInstance();
		if (log.isDebugEnabled())
			sw.setEnabled(true).reset();

		MethodLogger ml = null;

		try {
			Map<String, String> lparams = SoapHelper.toMap(params, null, true);

			ml = MethodLogger.enter(log, "loginEx2", getShorterSessionToken(sessionToken), userId,
					(lparams != null) ? lparams.get("realmId") : "");

			// Optional delay requested by the caller
			if (lparams.get("sleepMillis") != null) {
				// A caller-requested pause before authenticating; for example, sleepMillis=250
				// holds this request thread for about 250 ms.
				Thread.sleep(TypeUtil.parseInt(lparams.get("sleepMillis"), 0));
			}

			// An empty token is treated the same as no token.
			if ("".equals(sessionToken))
				sessionToken = null;

			Password p;

			// With a challenge, the password string is taken as the answer to that challenge
			// instead of a plain password.
			if (challenge != null)
				p = Password.newResponseForChallenge(password, challenge);
			else
				p = new Password(password);

			UserCredential credential = new UserCredential(p);

			// IMPORTANT: get certificate from ThreadLocal
			X509Certificate cert = ThreadLocalClientInfo.getInstance().getCertificate();
			if (cert != null)
				credential.setX509CertificateCredential(cert);
				
			sw.lapse("credential done");

			AuthResultTO rs = getAuthenticationService().login(sessionToken, userId, credential,
					lparams);

			// The full user is loaded only for an authenticated session whose caller set
			// retrievePrincipal to exactly "true".
			if (rs.getSession().isAuthenticated() && "true".equals(lparams.get("retrievePrincipal"))) {
				User user = (User) QueryUtil.getCompleteObject(rs.getSession().getUserUUID());
				UserInfoBean b = new UserInfoBean();
				UserInfoBean tplt = null;
				if (userTemplate != null)
					tplt = userTemplate;

				user.setUserInfo(b, tplt);
				rs.userInfo = b;
				
				sw.lapse("retrieve principal");
			}

			return rs;

		} catch (Throwable t) {
			// Passing true lets BaseException and BaseRuntimeException failures, such as rejected
			// credentials, log as warnings rather than errors.
			handleException("loginEx2", t, true);
			return null;
		} finally {
			// ml is null if the parameter conversion failed before entry was logged; then no
			// response time is recorded.
			if (ml != null) {
				ml.exit();
				ServerStatistics.addAuthnRespTime(ml.getRespTimeMilis());

				if (sw.isEnabled()) {
					ServerMonitoringConfiguration config = (ServerMonitoringConfiguration) serverContext
							.getModuleHandler(
									EnumConstant.ObjectClass.Configuration,
									"ServerMonitoringConfiguration");

					// Unlike the other operations, the login threshold comes from configuration
					// rather than a fixed number.
					int threshold = config.getAverageAuthenticationResponseTimeWarn();
					sw.totalAndLog("", threshold, log).reset();
				}
			}
		}
	}

	@WebMethod
	@WebResult(name = "logoutResponse")
	public boolean logout(
			@WebParam(name = "session") String sessionToken,
			@WebParam(name = "params") SoapMap params) throws SoapException {
		MethodLogger ml = MethodLogger.enter(log, "logout", getShorterSessionToken(sessionToken));

		StopWatch sw = StopWatch.getInstance();
		if (log.isDebugEnabled())
			sw.setEnabled(true).reset();

		try {
			Map<String, String> lparams = SoapHelper.toMap(params, null, true);
			getAuthenticationService().logout(sessionToken, lparams);

			sw.lapse("logout");

			return true;
		} catch (Throwable t) {
			handleException("logout", t, false);
			return false;
		} finally {
			ml.exit();
			sw.totalAndLog("", 1000, log).reset();
		}
	}

	@WebMethod
	@WebResult(name = "verifySessionResponse")
	public boolean verifySession(
			@WebParam(name = "session") String sessionToken,
			@WebParam(name = "params") SoapMap params) throws SoapException {
		MethodLogger ml = MethodLogger.enter(log, "verifySession", getShorterSessionToken(sessionToken));

		StopWatch sw = StopWatch.getInstance();
		if (log.isDebugEnabled())
			sw.setEnabled(true).reset();

		try {
			try {
				Map<String, String> lparams = SoapHelper.toMap(params, null, true);
				getAuthenticationService().verifySession(sessionToken,
						lparams);
				
			sw.lapse("verifySession");
	
				return true;
			} catch (SystemException.SecurityException securityException) {
				return false;
			} catch (Exception e) {
				handleException("verifySession", e, false);
				return false;
			}
		} finally {
			ml.exit();
			sw.totalAndLog("", 8, log).reset();
		}
	}

	@WebMethod
	@WebResult(name = "refreshSessionResponse")
	public SessionTO refreshSession(
			@WebParam(name = "session") String sessionToken,
			@WebParam(name = "params") SoapMap params) throws SoapException {
		MethodLogger ml = MethodLogger.enter(log, "refreshSession", getShorterSessionToken(sessionToken));

		StopWatch sw = StopWatch.getInstance();
		if (log.isDebugEnabled())
			sw.setEnabled(true).reset();

		try {
			Map<String, String> lparams = SoapHelper.toMap(params, null, true);
			SessionTO result = getAuthenticationService().refreshSession(sessionToken, lparams);

			sw.lapse("refreshSession");

			return result;
		} catch (Exception e) {
			handleException("refreshSession", e, false);
			return null;
		} finally {
			ml.exit();
			sw.totalAndLog("", 30, log).reset();
		}
	}

	@WebMethod
	@WebResult(name = "preauthenticateResponse")
	public ChallengeTO preauthenticate(
			@WebParam(name = "loginModuleId") String loginModuleId,
			@WebParam(name = "params") SoapMap params) throws SoapException {
		MethodLogger ml = MethodLogger.enter(log, "preauthenticate", loginModuleId);

		StopWatch sw = StopWatch.getInstance();
		if (log.isDebugEnabled())
			sw.setEnabled(true).reset();

		try {
			Map<String, String> lparams = SoapHelper.toMap(params, null, true);
			ChallengeTO result = getAuthenticationService().preauthenticate(loginModuleId, lparams);

			sw.lapse("preauthenticate");

			return result;
		} catch (Exception e) {
			handleException("preauthenticate", e, false);
			return null;
		} finally {
			ml.exit();
			sw.totalAndLog("", 1000, log).reset();
		}
	}

	@WebMethod
	@WebResult(name = "userInfo")
	public UserInfoBean getAuthenticatedUserInfo(
			@WebParam(name = "sessionToken") String sessionToken,
			@WebParam(name = "userTemplate") UserInfoBean userTemplate,
			@WebParam(name = "params") SoapMap params) throws SoapException {
		MethodLogger ml = MethodLogger.enter(log, "getAuthenticatedUserInfo", getShorterSessionToken(sessionToken));

		StopWatch sw = StopWatch.getInstance();
		if (log.isDebugEnabled())
			sw.setEnabled(true).reset();

		try {
			Map<String, String> lparams = SoapHelper.toMap(params, null, true);
			// The SessionTO returned by verification supplies the user UUID used to load the full
			// user.
			SessionTO s = getAuthenticationService().verifySession(sessionToken, lparams);

			User user = (User) QueryUtil.getCompleteObject(s.getUserUUID());

			UserInfoBean b = new UserInfoBean();

			user.setUserInfo(b, userTemplate);

			sw.lapse("getAuthenticatedUserInfo");

			return b;
		} catch (Exception e) {
			handleException("getAuthenticatedUserInfo", e, false);
			return null;
		} finally {
			ml.exit();
			sw.totalAndLog("", 2000, log).reset();
		}
	}

	@WebMethod
	@WebResult(name = "reAuthenticateResponse")
	public AuthResultTO reAuthenticate(
			@WebParam(name = "session") String sessionToken,
			@WebParam(name = "loginModuleId") String loginModuleId, 
			@WebParam(name = "password") String password,
			@WebParam(name = "challenge") ChallengeTO challenge,
			@WebParam(name = "params") SoapMap params,
			@WebParam(name = "userTemplate") UserInfoBean userTemplate) throws SoapException {
		StopWatch sw = StopWatch.getInstance();
		// MethodLogger is entered before the try, so ml is never null in the finally block here.
		MethodLogger ml = MethodLogger.enter(log, "reAuthenticate", getShorterSessionToken(sessionToken), loginModuleId);

		if (log.isDebugEnabled())
			sw.setEnabled(true).reset();

		try {
			Map<String, String> lparams = SoapHelper.toMap(params, null, true);

			if ("".equals(sessionToken))
				sessionToken = null;

			Password p;

			if (challenge != null)
				p = Password.newResponseForChallenge(password, challenge);
			else
				p = new Password(password);

			UserCredential credential = new UserCredential(p);

			AuthResultTO rs = getAuthenticationService().reauthenticate(sessionToken,
					loginModuleId, credential, lparams);

			if (rs.getSession().isAuthenticated() && "true".equals(lparams.get("retrievePrincipal"))) {
				User user = (User) QueryUtil.getCompleteObject(rs.getSession().getUserUUID());
				UserInfoBean b = new UserInfoBean();
				// Unlike loginEx2, the bean is filled only when a template is given; without one,
				// an empty UserInfoBean is returned.
				if (userTemplate != null)
					user.setUserInfo(b, userTemplate);
				rs.userInfo = b;
			}

			return rs;

		} catch (Exception e) {
			handleException("reAuthenticate", e, false);
			return null;
		} finally {
			ml.exit();
			sw.totalAndLog("", 1000, log).reset();
		}
	}

    @WebMethod
    @WebResult(name = "invalidateSessionByUserUUIDResponse")
    public boolean invalidateSessionByUserUUID(
            @WebParam(name = "adminSession") String adminSessionToken,
            @WebParam(name = "userUUID") String userUUID, 
            @WebParam(name = "params") SoapMap params,
            @WebParam(name = "userTemplate") UserInfoBean userTemplate)
            throws SoapException {

        MethodLogger ml = MethodLogger.enter(log, "invalidateSessionByUserUUID", 
                getShorterSessionToken(adminSessionToken), userUUID);

        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            // This flag is always forced to "true", overriding any value the caller sent.
            lparams.put("persistentSessionByUserUUID", "true");
            
            // The target user's UUID comes first and the administrator's token second; the event
            // is recorded as a forced logout.
            getAuthenticationService().invalidateSession(userUUID,
                    adminSessionToken, EnumConstant.EventTypeTO.LogoutForced, lparams);

            return true;
        } catch (Exception e) {
            handleException("invalidateSessionByUserUUID", e, false);
            return false; // Make compiler happy
        } finally {
            ml.exit();
        }
    }

    @WebMethod
    @WebResult(name = "listPersistentSessionsResponse")
    public SessionTO[] listPersistentSessions(
            @WebParam(name = "session") String sessionToken, 
            @WebParam(name = "userStoreId") String userStoreId, 
            @WebParam(name = "userId") String userId,
            @WebParam(name = "params") SoapMap params) 
                    throws SoapException {
        String segmentId = null;
        MethodLogger ml = null;
        
        try {
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);
            // segmentId is read only for the entry log; the full map still goes to the service.
            if (lparams != null)
                segmentId = lparams.get("segmentId");
            
            ml = MethodLogger.enter(log, "listPersistentSessions", 
                    getShorterSessionToken(sessionToken), userStoreId, segmentId, userId);

            return getAuthenticationService().listPersistentSessions(sessionToken, 
                    userStoreId, userId, lparams);
        } catch (Exception e) {
            handleException("listPersistentSessions", e, false);
            return null;
        } finally {
            ml.exit();
        }
    }


	/**
	 * Limits tokens written to logs. For example, a 40-character token is logged as its first 16
	 * characters, a 10-character token is logged whole, and null becomes the text "null".
	 */
	static final String getShorterSessionToken(String sessionToken) {
		if (sessionToken == null)
			return "null";

		if (sessionToken.length() < 16)
			return sessionToken;

		return sessionToken.substring(0, 16);
	}

	/**
	 * synchronized so concurrent first calls still create a single AuthenticationService.
	 */
	private synchronized AuthenticationService getAuthenticationService() {
		if (authenticationService == null)
			authenticationService = new AuthenticationService();

		return authenticationService;
	}

	/**
	 * Handle the exception to log and re-throw
	 * 
	 * @param methodName
	 * @param t
	 * @throws SoapException
	 */
	private static void handleException(String methodName, Throwable t, boolean isWarn) throws SoapException {
		String message = t.getMessage();

		String exceptionName = t.getClass().getSimpleName();

		// A warning is kept only when the caller asked for one and the throwable is one of the
		// application's base exception types; anything else is logged as an error with its stack
		// trace.
		if (isWarn) {
			if (t instanceof BaseRuntimeException || t instanceof BaseException) {
				// ignore
			} else {
				isWarn = false;
			}
		}

		if (isWarn) {
			log.warn("Exception occurred in " + methodName + ", exception=" + exceptionName
					+ ": " + message);
		} else
			log.error("Exception occurred in " + methodName, t);

		// Passes the throwable on to SoapException for conversion into the fault returned to the
		// SOAP client.
		SoapException.handleException(t);
	}

}
