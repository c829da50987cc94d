package com.galtenex.am.server.xmlrpc;

import com.galtenex.am.core.ICryptoService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.auth.AuthResult;
import com.galtenex.am.core.auth.ICredential;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.auth.UserCredential;
import com.galtenex.am.core.util.MapSerializer;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AuthResultTO;
import com.galtenex.am.dto.bean.ChallengeQuestionTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.ServerMonitoringConfiguration;
import com.galtenex.am.server.service.PasswordService;
import com.galtenex.am.server.service.QueryService;
import com.galtenex.am.server.xmlrpc.XmlRpcAuthnService.MethodLogger;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

/**
 * XmlRpcPasswordService is the XmlRpc abstraction layer to call upon
 * passwords services, such as change password, verify password, get unset challenge question, 
 * dynamic password generation, etc.
 * 
 *
 */
public class XmlRpcPasswordService {

	/**
	 * Taken once at construction and used only to read the monitoring threshold in the verify
	 * methods.
	 */
	private IServerContext serverContext = J2seServerContext.getInstance();

	private PasswordService pwdSvc = new PasswordService();

	static Logger logger = Logger.getLogger(XmlRpcPasswordService.class);

	/**
	 * This method allows a user to change a password for a user account on a
	 * specified login module.
	 * 
	 * @param sessionToken
	 *            session token of agent or user
	 * @param loginModule
	 *            login module id
	 * @param oldPassword
	 *            old user password
	 * @param newPassword
	 *            new user password
	 * @param params
	 *            default / additional parameters
	 * @return auth result
	 * @throws XmlRpcException
	 *             xmlrpc exception
	 */
	public Map changePassword(String sessionToken, String loginModule, String oldPassword, String newPassword,
			Map<String, String> params) throws XmlRpcException {
		MethodLogger ml = MethodLogger.enter(XmlRpcPasswordService.logger, "changePassword");
		try {
			AuthResultTO rs = pwdSvc.changePassword(sessionToken, loginModule, oldPassword, newPassword, params);
			// The transfer object is translated into its XML-RPC form, a map, for the response.
			return (Map) MapSerializer.translateToXmlRpcType(rs);
		} catch (Throwable t) {
			// The client receives null only if handleException returns instead of throwing. The
			// return also satisfies the compiler.
			MapSerializer.handleException(t);
			return null;
		} finally {
			// This sits in finally so every enter is paired with an exit, whether the call returns
			// or fails.
			ml.exit();
		}
	}
	
	/**
	 * Resolves the login module by id from the server's cached object repository. An unknown id
	 * ends the call with a QueryException instead of passing null on to the password service.
	 */
	private ILoginModule ensureLoginModule(IServerContext cx, ISession agentSession, String loginModuleId) {
		ILoginModule lm = (ILoginModule) cx.getCachedObjectRepository().getObjectById(
				EnumConstant.ObjectClass.LoginModule, loginModuleId, null);
		if (lm == null) {
			throw new QueryException("Login module not found");
		}
		return lm;
	}

	private QueryService qs = new QueryService();
	private IUser ensureUser(String agentSessionToken, String userStoreId, String segmentId, String userId) {
		// An empty segmentId is turned into null, so a blank segment and an absent one look up the
		// user the same way.
		if(segmentId != null && segmentId.length() == 0) {
			segmentId = null;
		}
		IUser u = qs.find_UserById(agentSessionToken, userStoreId, segmentId, userId);
		// A missing user ends the call with a QueryException that the caller's catch block hands
		// to handleException, like any other failure.
		if (u == null) {
			throw new QueryException("User not found for storeId="+userStoreId+" segmentId="+segmentId+" userId="+userId);
		}
		return u;
	}

	/**
	 * This method allows an agent to change a password for a given user
	 * account on a specified login module.
	 * 
	 * @param agentSessionToken agent session token
	 * @param userStoreId userstore id
	 * @param segmentId segment id
	 * @param userId user id
	 * @param loginModule login module id
	 * @param oldPassword old user password
	 * @param newPassword new user password
	 * @param params default / additional parameters
	 * @return auth result
	 * @throws XmlRpcException xmlrpc exception
	 */
	public Map changePasswordWithoutSession(String agentSessionToken, String userStoreId, String segmentId, String userId,
			String loginModule, String oldPassword, String newPassword, Map<String, String> params)
			throws XmlRpcException {
		MethodLogger ml = MethodLogger.enter(XmlRpcPasswordService.logger, "changePasswordWithoutSession");
		try {
			// The agent token is restored before the login module and user are resolved, so
			// anything restore throws reaches handleException before the user store is queried.
			Session agentSession = Session.restore(agentSessionToken);
			IServerContext cx = J2seServerContext.getInstance();
			ILoginModule lm = ensureLoginModule(cx, agentSession, loginModule);
			Password pw1 = new Password(oldPassword);
			Password pw2 = new Password(newPassword);
			IUser user = ensureUser(agentSessionToken, userStoreId, segmentId, userId);
			// This path goes through the server context's password service with resolved domain
			// objects rather than through pwdSvc. Its AuthResult is converted to an AuthResultTO
			// before serializing, which keeps the response shape the same as the other methods.
			AuthResult rs1 = cx.getPasswordService().changePasswordWithoutSession(user, lm, pw1, pw2, params);
			AuthResultTO rs = rs1.toAuthResultTO();
			return (Map) MapSerializer.translateToXmlRpcType(rs);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
			return null;
		} finally {
			ml.exit();
		}
	}

	/**
	 * This methods allows user to change a password for a user account on a
	 * specified login module.
	 * 
	 * @param sessionToken session token of agent or user
	 * @param loginModule login module id
	 * @param oldPassword old user password
	 * @param newPassword new user password
	 * @param challenge
	 *            question and answers
	 * @param params
	 *            default / additional parameters
	 * @return auth result
	 * @throws XmlRpcException xmlrpc exception
	 */
	public Map changePasswordEx(String sessionToken, String loginModule, String oldPassword, String newPassword,
			Map challenge, Map<String, String> params) throws XmlRpcException {
		MethodLogger ml = MethodLogger.enter(XmlRpcPasswordService.logger, "changePasswordEx");
		try {
			ChallengeTO c = null;
			// A missing challenge map is passed on as a null ChallengeTO, not as an empty one.
			if (challenge != null) {
				c = (ChallengeTO) MapSerializer.convertFromXmlRpcType(ChallengeTO.class, null, challenge);
			}
			AuthResultTO rs = pwdSvc.changePasswordEx(sessionToken, loginModule, oldPassword, newPassword, c, params);
			return (Map) MapSerializer.translateToXmlRpcType(rs);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
			return null;
		} finally {
			ml.exit();
		}
	}

	/**
	 * This methods allows an agent to change a password for a given user
	 * account on a specified login module.
	 * 
	 * @param agentSessionToken agent session token
	 * @param userStoreId userstore id
	 * @param segmentId segment id
	 * @param userId user id
	 * @param loginModule login module id
	 * @param oldPassword old user password
	 * @param newPassword new user password
	 * @param challenge
	 *            question and answers
	 * @param params
	 *            default / additional parameters
	 * @return auth result
	 * @throws XmlRpcException xmlrpc exception
	 */
	public Map changePasswordExWithoutSession(String agentSessionToken, String userStoreId, String segmentId, String userId,
			String loginModule, String oldPassword, String newPassword, Map challenge, Map<String, String> params)
			throws XmlRpcException {
		MethodLogger ml = MethodLogger.enter(XmlRpcPasswordService.logger, "changePasswordEx");
		try {
			ChallengeTO c = null;
			if (challenge != null) {
				c = (ChallengeTO) MapSerializer.convertFromXmlRpcType(ChallengeTO.class, null, challenge);
			}
			AuthResultTO rs = pwdSvc.changePasswordExWithoutSession(agentSessionToken, userStoreId, segmentId, userId, loginModule, oldPassword, 
					newPassword, c, params);
			return (Map) MapSerializer.translateToXmlRpcType(rs);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
			return null;
		} finally {
			ml.exit();
		}
	}

	/**
	 * This method allows an agent to change a password for an EXTERNAL user
	 * account on a specific login module.
	 * 
	 * @param sessionToken agent session token
	 * @param loginModule login module id
	 * @param oldPassword old external user password
	 * @param newPassword new external user password
	 * @param currentSTPV
	 *            current STPV for external user
	 * @param historicalSTPVs
	 *            old STPVs for external user
	 * @param challenge
	 *            question and answers
	 * @param salt salt string
	 * @param externalUserId external user id
	 * @param params
	 *            default / additional parameters
	 * @return auth result
	 * @throws XmlRpcException xmlrpc exception
	 */
	public Map changeExternalUserPassword(String sessionToken, String loginModule, String oldPassword,
			String newPassword, String currentSTPV, Object[] historicalSTPVs, Map challenge, String salt,
			String externalUserId, Map<String, String> params) throws XmlRpcException {
		MethodLogger ml = MethodLogger.enter(XmlRpcPasswordService.logger, "changeExternalUserPassword");
		try {
			ChallengeTO c = null;
			if (challenge != null) {
				c = (ChallengeTO) MapSerializer.convertFromXmlRpcType(ChallengeTO.class, null, challenge);
			}
			AuthResultTO rs = pwdSvc.changeExternalUserPassword(sessionToken, loginModule, oldPassword,
					newPassword, currentSTPV, convertObjectArrayToStringArray(historicalSTPVs), c, salt, externalUserId, params);
			return (Map) MapSerializer.translateToXmlRpcType(rs);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
			return null;
		} finally {
			ml.exit();
		}
	}

	/**
	 * Admin to reset the password.
	 *
	 * @param sessionToken the agent session token
	 * @param userId user id
	 * @param userStoreId userstore id
	 * @param loginModule login module id
	 * @param newPassword new password
	 * @param params default parameters list
	 * @return auth result
	 * @throws XmlRpcException xmlrpc exception
	 * */
	public Map resetPassword(String sessionToken, String userId, String userStoreId, String loginModule,
			String newPassword, Map<String, String> params) throws XmlRpcException {
		MethodLogger ml = MethodLogger.enter(XmlRpcPasswordService.logger, "XmlRpcPwdSvc.resetPassword");
		StopWatch sw = StopWatch.getInstance();
		// Timing is turned on when debug or trace logging is on. reset clears earlier timings on
		// the instance before this call is measured.
		if (logger.isDebugEnabled() || logger.isTraceEnabled()) {
			sw.setEnabled(true);
			sw.reset();
		}
		try {
			AuthResultTO rs = pwdSvc.resetPassword(sessionToken, userId, userStoreId, loginModule, newPassword, params);
			return (Map) MapSerializer.translateToXmlRpcType(rs);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
			return null;
		} finally {
			ml.exit();
			if (sw.isEnabled()) {
				int timeTaken = sw.total("exit");
				// A total of 200 or less is logged only when trace is on. Slower calls are logged
				// whenever timing is enabled.
				if (timeTaken > 200 || logger.isTraceEnabled()) {
					logger.debug(sw.getLogMsg());
				}
				// reset leaves the stopwatch empty for the next user of the instance.
				sw.reset();
			}
		}
	}

	/**
	 * This method allows an admin to reset a password for a user account on a
	 * specified login module.
	 * 
	 * @param sessionToken session token of agent or user
	 * @param userId user id
	 * @param userStoreId userstore id
	 * @param loginModule login module id
	 * @param newPassword new password
	 * @param challenge
	 *            question and answers
	 * @param params
	 *            default / additional parameters
	 * @return auth result
	 * @throws XmlRpcException xmlrpc exception
	 */
	public Map resetPasswordEx(String sessionToken, String userId, String userStoreId, String loginModule,
			String newPassword, Map challenge, Map<String, String> params) throws XmlRpcException {
		MethodLogger ml = MethodLogger.enter(XmlRpcPasswordService.logger, "resetPasswordEx");
		StopWatch sw = StopWatch.getInstance();
		// Unlike resetPassword, only debug turns timing on here, and the finally block logs every
		// call with no threshold.
		if (logger.isDebugEnabled()) {
			sw.setEnabled(true);
			sw.reset();
		}
		try {
			ChallengeTO c = null;
			if (challenge != null) {
				c = (ChallengeTO) MapSerializer.convertFromXmlRpcType(ChallengeTO.class, null, challenge);
			}
			AuthResultTO rs = pwdSvc.resetPasswordEx(sessionToken, userId, userStoreId, loginModule, newPassword, c, params);
			return (Map) MapSerializer.translateToXmlRpcType(rs);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
			return null;
		} finally {
			ml.exit();
			if (sw.isEnabled()) {
				sw.total("exit");
				logger.debug(sw.getLogMsg());
				sw.reset();
			}
		}
	}

	/**
	 * This method allows an administrator to reset a password for an external
	 * user account on a specified login module.
	 * 
	 * @param sessionToken the agent session token
	 * @param loginModule login module id
	 * @param newPassword new password
	 * @param challenge
	 *            question and answers
	 * @param salt salt string
	 * @param externalUserId external user id
	 * @param params
	 *            default / additional parameters
	 * @return auth result
	 * @throws XmlRpcException xmlrpc exception
	 */
	public Map resetExternalUserPassword(String sessionToken, String loginModule, String newPassword, Map challenge,
			String salt, String externalUserId, Map<String, String> params) throws XmlRpcException {
		MethodLogger ml = MethodLogger.enter(XmlRpcPasswordService.logger, "resetExternalUserPassword");
		try {
			ChallengeTO c = null;
			if (challenge != null) {
				c = (ChallengeTO) MapSerializer.convertFromXmlRpcType(ChallengeTO.class, null, challenge);
			}
			AuthResultTO rs = pwdSvc.resetExternalUserPassword(sessionToken, externalUserId, loginModule,
					newPassword, c, salt, params);
			return (Map) MapSerializer.translateToXmlRpcType(rs);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
			return null;
		} finally {
			ml.exit();
		}
	}

	/**
	 * This method verifies a password for a user on a specified login module.
	 *
	 * @param sessionToken The (agent) token to validate
	 * @param userId The user Id
	 * @param userStoreId THe user store Id
	 * @param loginModule The login module id
	 * @param password The password to verify
	 * @param params default parameters list
	 * @return auth result
	 * @throws XmlRpcException xmlrpc exception
	 * */
	public Map verifyPassword(String sessionToken, String userId, String userStoreId, String loginModule,
			String password, Map<String, String> params) throws XmlRpcException {
		MethodLogger ml = MethodLogger.enter(XmlRpcPasswordService.logger, "verifyPassword");
		StopWatch sw = StopWatch.getInstance();
		if (logger.isDebugEnabled()) {
			sw.setEnabled(true).reset();
		}

		try {
			AuthResultTO rs = pwdSvc.verifyPassword(sessionToken, userId, userStoreId, loginModule, password,
					params);
			// Lapse markers split the time spent in the service from the time spent serializing
			// the result.
			sw.lapse("verifyPassword");
			Map result = (Map) MapSerializer.translateToXmlRpcType(rs);
			sw.lapse("serialize");
			return result;
		} catch (Throwable t) {
			MapSerializer.handleException(t);
			return null;
		} finally {
			ml.exit();
			if (sw.isEnabled()) {
				// The threshold lookup is guarded so that a failure while reading the monitoring
				// configuration is only logged at debug level. An exception escaping a finally
				// block would replace the value being returned or the exception already in flight.
				// If the lookup fails, totalAndLog and reset are both skipped for this call.
				try {
					ServerMonitoringConfiguration config = (ServerMonitoringConfiguration) serverContext
							.getModuleHandler(EnumConstant.ObjectClass.Configuration, "ServerMonitoringConfiguration");
					int threshold = config.getAverageAuthenticationResponseTimeWarn();
					sw.totalAndLog("", threshold, logger).reset();
				} catch (Exception e) {
					logger.debug("Exception occurred when getting threshold", e);
				}
			}
		}
	}

	/**
	 * This method verifies a password for a user on a specified login module.
	 *
	 * @param sessionToken The (agent) token to validate
	 * @param userId The user Id
	 * @param userStoreId THe user store Id
	 * @param loginModule The login module id
	 * @param password The password to verify
	 * @param challenge
	 *            question and answers
	 * @param params default parameters list
	 * @return auth result
	 * @throws XmlRpcException xmlrpc exception
	 * */
	public Map verifyPasswordEx(String sessionToken, String userId, String userStoreId, String loginModule,
			String password, Map challenge, Map<String, String> params) throws XmlRpcException {
		MethodLogger ml = MethodLogger.enter(XmlRpcPasswordService.logger, "verifyPasswordEx");
		StopWatch sw = StopWatch.getInstance();
		if (logger.isDebugEnabled()) {
			sw.setEnabled(true).reset();
		}

		try {
			ChallengeTO c = null;
			if (challenge != null) {
				c = (ChallengeTO) MapSerializer.convertFromXmlRpcType(ChallengeTO.class, null, challenge);
			}
			AuthResultTO rs = pwdSvc.verifyPasswordEx(sessionToken, userId, userStoreId, loginModule, password,
					c, params);
			// The same label as in verifyPassword is used, so both methods produce timing lines
			// that read alike.
			sw.lapse("verifyPassword");
			Map result = (Map) MapSerializer.translateToXmlRpcType(rs);
			sw.lapse("serialize");
			return result;
		} catch (Throwable t) {
			MapSerializer.handleException(t);
			return null;
		} finally {
			ml.exit();
			if (sw.isEnabled()) {
				// Guarded for the same reason as in verifyPassword: nothing thrown here may
				// replace the result or the pending exception.
				try {
					ServerMonitoringConfiguration config = (ServerMonitoringConfiguration) serverContext
							.getModuleHandler(EnumConstant.ObjectClass.Configuration, "ServerMonitoringConfiguration");
					int threshold = config.getAverageAuthenticationResponseTimeWarn();
					sw.totalAndLog("", threshold, logger).reset();
				} catch (Exception e) {
					logger.debug("Exception occurred when getting threshold", e);
				}
			}
		}
	}

	/**
	 * This method verifies password for an external user
	 * 
	 * @param sessionToken agent session token
	 * @param externalUserId external user id
	 * @param loginModule login module id
	 * @param password password to be verified
	 * @param salt salt string
	 * @param STPV
	 *            STPV string
	 * @param challenge
	 *            question and answers
	 * @param params
	 *            default parameters list
	 * @return auth result
	 * @throws XmlRpcException xmlrpc exception
	 */
	public Map verifyExternalUserPassword(String sessionToken, String externalUserId, String loginModule,
			String password, String salt, String STPV, Map challenge, Map<String, String> params)
			throws XmlRpcException {
		MethodLogger ml = MethodLogger.enter(XmlRpcPasswordService.logger, "verifyExternalUserPassword");
		try {
			ChallengeTO c = null;
			if (challenge != null) {
				c = (ChallengeTO) MapSerializer.convertFromXmlRpcType(ChallengeTO.class, null, challenge);
			}
			AuthResultTO rs = pwdSvc.verifyExternalUserPassword(sessionToken, externalUserId, loginModule, password,
					c, salt, STPV, params);
			return (Map) MapSerializer.translateToXmlRpcType(rs);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
			return null;
		} finally {
			ml.exit();
		}
	}

	/**
	 * Validate the information and change user status.
	 * 
	 * @param sessionToken agent session token
	 * @param userId user id
	 * @param userStoreId userstore id
	 * @param loginModule login module id
	 * @param params default parameters list
	 * @return auth result
	 * @throws XmlRpcException xmlrpc exception
	 */
	public Map unlockLoginAccount(String sessionToken, String userId, String userStoreId, String loginModule,
			Map<String, String> params) throws XmlRpcException {
		MethodLogger ml = MethodLogger.enter(XmlRpcPasswordService.logger, "unlockLoginAccount");
		try {
			AuthResultTO rs = pwdSvc.unlockLoginAccount(sessionToken, userId, userStoreId, loginModule, params);
			return (Map) MapSerializer.translateToXmlRpcType(rs); // return result
		} catch (Throwable t) {
			MapSerializer.handleException(t);
			return null;
		} finally {
			ml.exit();
		}
	}

	/**
	 * Set history of password per user
	 * 
	 * @param sessionToken session token
	 * @param userStoreId userstore id
	 * @param segmentId segment id
	 * @param userId user id
	 * @param externalUser whether an external user
	 * @param loginModuleId login module id
	 * @param passwords password strings
	 * @param challenges
	 *            question and answers
	 * @param params
	 *            default parameters list
	 * @return auth result
	 * @throws XmlRpcException xmlrpc exception
	 */
	public Map setPasswordHistory(String sessionToken, String userStoreId, String segmentId, String userId, boolean externalUser,
			String loginModuleId, Object[] passwords, Object[] challenges, Map<String, String> params) throws XmlRpcException {
		MethodLogger ml = MethodLogger.enter(XmlRpcPasswordService.logger, "setPasswordHistory");
		try {
			// One credential is built per password, in the same order, so an empty passwords array
			// gives an empty history. Every element of passwords is cast to String.
			ICredential[] creds = new ICredential[passwords.length];
			ChallengeTO shared = null;
			for (int i = 0; i < creds.length; i++) {
				ChallengeTO ch = null;
				// A challenges array shorter than passwords is allowed, and missing or null
				// entries leave ch null. The challenges array itself must not be null, because its
				// length is read for every password.
				if (i < challenges.length && challenges[i] != null) {
					ch = (ChallengeTO) MapSerializer.convertFromXmlRpcType(ChallengeTO.class, null,
							challenges[i]);
				}
				// save the first ChallengeTO to use over
				if (shared == null) {
					shared = ch;
				}
				// Only the first non-null challenge becomes shared, and later ones never replace
				// it. With challenges [null, A, null, B], password 0 stays plain, 1 uses A, 2
				// reuses A and 3 uses its own B.
				Password pw;
				if (ch != null) {
					pw = Password.newResponseForChallenge((String) passwords[i], ch);
				} else if (shared != null) {
					pw = Password.newResponseForChallenge((String) passwords[i], shared);
				} else {
					pw = new Password((String) passwords[i]);
				}
				creds[i] = new UserCredential(pw);
			}
			AuthResultTO rs = pwdSvc.setPasswordHistory(sessionToken, userStoreId, segmentId, userId, externalUser, loginModuleId,
					creds, params);
			return (Map) MapSerializer.translateToXmlRpcType(rs);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
			return null;
		} finally {
			ml.exit();
		}
	}

	/**
	 * Get all unset challenge questions
	 * 
	 * @param sessionToken session token
	 * @param onlyIfPolicyNotMet only return questions if the policy is not met
	 * @param params
	 *            default parameters list
	 * @return an object array containing the challenges
	 * @throws XmlRpcException xmlrpc exception
	 */
	public Object[] getUnsetChallengeQuestions(String sessionToken, boolean onlyIfPolicyNotMet, Map<String, String> params)
			throws XmlRpcException {
		MethodLogger ml = MethodLogger.enter(XmlRpcPasswordService.logger, "getUnsetChallengeQuestions");
		try {
			Collection<ChallengeQuestionTO.ChallengeQuestion> rs = pwdSvc.getUnsetChallengeQuestions(sessionToken, onlyIfPolicyNotMet, params);
			// The collection is translated into an XML-RPC array, hence the Object[] cast.
			return (Object[]) MapSerializer.translateToXmlRpcType(rs);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
			return null;
		} finally {
			ml.exit();
		}
	}

	// ===========================================================================
	// Crypto Service API

	private ICryptoService cryptoService = J2seServerContext.getInstance().getCryptoService();

	/**
	 * Encrypt value with the given crypto key.
	 * 
	 * @param sessionToken session token
	 * @param keyId crypto key id
	 * @param clearValue clear text value
	 * @param salt salt string
	 * @param params
	 *            default parameters list
	 * @return encrypted text byte array
	 * @throws XmlRpcException xmlrpc exception
	 */
	public byte[] encryptValue(String sessionToken, String keyId, byte[] clearValue, String salt, Map<String, String> params)
			throws XmlRpcException {
		MethodLogger ml = MethodLogger.enter(XmlRpcPasswordService.logger, "encryptValue");
		try {
			// Called only for its side effects, because the restored session is not used. Running
			// it first means anything it throws reaches handleException before the crypto key is
			// used.
			Session.restore(sessionToken);
			return cryptoService.encryptValueAsBinary(keyId, clearValue, salt, params);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
			return null;
		} finally {
			ml.exit();
		}
	}

	/**
	 * Decrypts data. See {@link #encryptValue(String, String, byte[], String, Map)}
	 * 
	 * @param sessionToken agent or user session token
	 * @param keyId crypto key id
	 * @param encryptedValue encrypted value byte array
	 * @param salt salt string
	 * @param params
	 *            default parameters list
	 * @return decrypted value (clear text)
	 * @throws XmlRpcException xmlrpc exception
	 */
	public byte[] decryptValue(String sessionToken, String keyId, byte[] encryptedValue, String salt,
			Map<String, String> params) throws XmlRpcException {
		MethodLogger ml = MethodLogger.enter(XmlRpcPasswordService.logger, "decryptValue");
		try {
			// Restored before decrypting for the same reason as in encryptValue.
			Session.restore(sessionToken);
			return cryptoService.decryptValueAsBinary(keyId, encryptedValue, salt, params);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
			return null;
		} finally {
			ml.exit();
		}
	}

	// converts an object array to a String array
	private String[] convertObjectArrayToStringArray(Object[] objArry) {
		// Null or empty input yields an empty array, never null. Each element is cast to String,
		// and null elements stay null.
		String[] strArray = new String[0];
		if (objArry != null && objArry.length > 0) {
			strArray = new String[objArry.length];
			int i = 0;
			for (Object obj : objArry) {
				strArray[i] = (String) obj;
				i++;
			}
		}
		return strArray;
	}
	
	/**
	 * Returns an auto-generated password
	 * 
	 * @param sessionToken session token
	 * @param passwordMask password mask
	 * @param exclusion characters to exclude
	 * @param keyProviderId key provider id
	 * @param params default parameters list
	 * @return random password string
	 * @throws XmlRpcException xmlrpc exception
	 */
	public String generateRandomPassword(String sessionToken, String passwordMask, 
			String exclusion, String keyProviderId, Map<String, String> params) throws XmlRpcException {
		MethodLogger ml = MethodLogger.enter(XmlRpcPasswordService.logger, "generateRandomPassword");
		try {
			return pwdSvc.generateRandomPassword(sessionToken, passwordMask, exclusion, keyProviderId, params);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
			return null;
		} finally {
			ml.exit();
		}
	}

}
