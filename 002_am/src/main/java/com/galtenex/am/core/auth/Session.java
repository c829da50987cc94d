/*
 * Keeps one user session's state in an AM5Session.Struct and moves it between a live object and an
 * encrypted token string. A session is created for a realm, gets a user through setUserUUID or
 * setDynamicAgentUser, and is then marked authenticated. regenerateSessionToken packs the struct
 * with the active session key, and restore rebuilds a Session from an incoming value in a fixed
 * order: the server session's own token, a dynamic agent certificate or ticket, a cached short id,
 * and finally decryption of a token of 33 or more characters. ensureValidity and refresh enforce
 * status and the domain's expiry and idle timeouts, and rights are loaded lazily per session.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.auth.AM5Session;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IDomain;
import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.accmgmt.IRight;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.impl.ServerRepository;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.crypto.CryptoService;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.Identity;
import com.galtenex.am.dto.bean.KeyInfoTO;
import com.galtenex.am.dto.bean.SessionTO;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.ThreadLocalClientInfo;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.QueryUtil;
import com.galtenex.am.util.Trace;
import com.galtenex.am.util.UUIDUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;

/**
 * Equality and hash code depend only on internalSessionId, so two objects restored from the same
 * token compare equal. The Serializable form is the packed token alone.
 */
public final class Session implements ISession, IHasTO {

	private static final long serialVersionUID = 1L;

	private static final transient Logger logger = Logger.getLogger(Session.class);

	// for loading/storing session data
	private AM5Session.Struct sessionData = new AM5Session.Struct();

	/**
	 * used before and during authentication
	 */
	private String userId;
	/**
	 * used before and during authentication
	 */
	ICredential cred;

	/**
	 * rights
	 */
	private transient Map<String, List<IRight.RightBean>> rights;

	public boolean isPersistent() {
		return sessionData.persistent;
	}

	void setPersistent(boolean b) {
		sessionData.persistent = b;
	}

	/**
	 * Read from the domain on every call, so every session returns the same policy.
	 */
	public EnumConstant.ConcurrentSessionPolicy getConcurrentSessionPolicy() {
		return J2seServerContext.getInstance()
						.getDomain().getConcurrentSessionPolicy();
	}

	// ////////////////////////////////////////////////
	// INSTANCE INITIALIZATION
	// ////////////////////////////////////////////////
	private Session() {
	}

	// only used for server initialization
	public static final transient Session SERVER_SESSION = new Session();
	/**
	 * Set once during class initialization. When true, a session whose FLAG_INTERACTIVE bit is
	 * clear is handled like a dynamic agent: ensureValidity skips its timeout checks, and it uses
	 * the non-interactive lifetime.
	 */
	private static boolean treatNonInteractiveAsDynamic;
	static {
		// populate SERVER_SESSION upon static initialization
		SERVER_SESSION.sessionData.internalSessionId = UUIDUtil
				.nextUUIDBase64URLSafe();
		SERVER_SESSION.sessionData.createdTime = new Date(
				System.currentTimeMillis());
		// getServerIdInteger never reads this value for SERVER_SESSION and asks the server context
		// instead.
		SERVER_SESSION.sessionData.serverIdInteger = Integer.MIN_VALUE;
		// regenerateSessionToken does not repack SERVER_SESSION, so its token stays equal to its
		// internal id for the life of the process, and isServerSession(String) compares incoming
		// tokens against that value.
		SERVER_SESSION.sessionData.sessionToken = SERVER_SESSION.sessionData.internalSessionId;
		// Both flags are assigned directly rather than through setAuthenticated, so
		// onAuthenticated never stamps a loginTime for this session.
		SERVER_SESSION.sessionData.authenticated = true;
		SERVER_SESSION.sessionData.userIdentified = true;
		SERVER_SESSION.sessionData.userUUID = User.SERVER_USER.getUUID();
		SERVER_SESSION.userId = "$SYSTEM-USER";

		// Boolean.parseBoolean yields true only for "true" in any letter case; every other value
		// leaves the option off.
		String value = System.getProperty("am.auth.session.treat-non-interactive-as-dynamic-agent");
		if(value!=null) {
			treatNonInteractiveAsDynamic = Boolean.parseBoolean(value);
		} else {
			treatNonInteractiveAsDynamic = false;
		}
	}

	/**
	 * getRealmId recognizes this realm by its UUID before it consults RealmRepository, so sessions
	 * in it resolve without a repository entry.
	 */
	public static final AuthnRealm TEMPORARY_REALM = new AuthnRealm();
	static {
		TEMPORARY_REALM.setUUID("TEMPORARY_REALM");
		TEMPORARY_REALM.setId("TEMPORARY_REALM");
		TEMPORARY_REALM.setName("TEMPORARY_REALM");
	}

	@SuppressWarnings("unused")
	public Session(IAuthnRealm authnRealm) {
		// A null realm fails here, before any id is generated.
		Preconditions.ensureParametersNotNull(authnRealm);
		this.sessionData.realmUUID = authnRealm.getUUID();

		// create a globally uuid as key to this session
		String tmp_id = "undefined";
		// check to prevent collision with the SERVER_SESSION
		for (int i = 0; i < 3; i++) {
			// Up to three attempts are made. If all three equal the server session id, the loop
			// ends with the colliding value and the equality check below throws.
			tmp_id = UUIDUtil.createType4UUID();
			if (!tmp_id
					.equals(SERVER_SESSION.sessionData.internalSessionId)) {
				break;
			} else {
				logger.warn("Generated iid same as server session !!! Try again");
			}
		}
		this.sessionData.internalSessionId = tmp_id;
		// Stamped with this server's id, so isSessionOriginatedFromThisServer is true for every
		// session created here.
		this.sessionData.serverIdInteger = J2seServerContext
				.getInstance().getServerIdInteger();

		this.sessionData.createdTime = new Date(System.currentTimeMillis());
		// Until the first refresh, the idle timeout counts from creation.
		this.sessionData.lastAccessTime = this.sessionData.createdTime;// initialized to the same value as creation
														// time
		this.sessionData.loginLocation = ThreadLocalClientInfo
				.getInstance().getUserIPAddr();
		this.sessionData.loginUserAgent = ThreadLocalClientInfo
				.getInstance().getUserUserAgent();
		// The anonymous UUID is stored, but userIdentified stays false, so getUserUUID returns
		// null until setUserUUID or setDynamicAgentUser runs.
		this.sessionData.userUUID = User.ANONYMOUS_USER.getUUID();

		// the internal session id must be 22 characters long
		if (this.sessionData.internalSessionId == null
				|| this.sessionData.internalSessionId.length() != 22) {
			// AssertionError is an Error, so handlers that catch Exception do not absorb it.
			throw new AssertionError("FATAL:Unable to generate 22-bytes UUID"
					+ this.sessionData.internalSessionId);
		}
		if (this.sessionData.internalSessionId
				.equals(SERVER_SESSION.sessionData.internalSessionId)) {
			throw new AssertionError("FATAL:Generated iid same as server session iid:"
					+ this.sessionData.internalSessionId);
		}

	}

	/**
	 * throws error when the userId differs from the already identified user. A domain-qualified userId
	 * (domain\\user) is right-matched to determine whether this is the same user.
	 */
	public Session forUser(String userId) {
		// A null userId fails here, before the identity check runs.
		Preconditions.ensureParametersNotNull(userId);
		if (this.isUserIdentified()) {
			String sesUserId = this.getUser().getId();
			if (!userId.equalsIgnoreCase(sesUserId)
					&& !userId.toLowerCase().endsWith("\\" + sesUserId.toLowerCase()))
				throw new IllegalStateException(
						"User id cannot change in the middle of authentication:from "
								+ this.getUser().getId() + " to " + userId);
		}
		// getUserId returns this value until setUserUUID clears it.
		this.userId = userId;
		return this;
	}

	/**
	 * Returns this so the call can be chained after forUser. getCredential reads the value until
	 * clearCredential drops it.
	 */
	public Session withCredential(ICredential cred) {
		Preconditions.ensureParametersNotNull(cred);
		this.cred = cred;
		return this;
	}

	public void clearCredential() {
		this.cred = null;
	}

	@Override
	public boolean isInteractive() {
		// Tests a single bit of sessionFlags, which setFlag and unsetFlag also change.
		return (this.sessionData.sessionFlags & FLAG_INTERACTIVE) == FLAG_INTERACTIVE;
	}
	// ////////////////////////////////////////////////
	// END INSTANCE INITIALIZATION
	// ////////////////////////////////////////////////

	// ///////////////////////////////////////////
	// INTERFACE ISession IMPLEMENTATION
	// ///////////////////////////////////////////
	@Override
	public String getRealmId() {
		// The two built-in realms are matched before the repository lookup. Any other UUID must be
		// resolvable by RealmRepository.
		if (sessionData.realmUUID == null) {
			return null;
		}
		if (TEMPORARY_REALM.getUUID().equals(sessionData.realmUUID)) {
			return TEMPORARY_REALM.getId();
		}
		if (DynamicAgentSession.DYNAMIC_AGENT_REALM.getUUID().equals(
				sessionData.realmUUID)) {
			return DynamicAgentSession.DYNAMIC_AGENT_REALM.getId();
		}
		return RealmRepository.getInstance()
				.getCachedAuthnObjectByUUID(EnumConstant.ObjectClass.AuthnRealm,
						sessionData.realmUUID).getId();
	}

	/**
	 * A null realm clears realmUUID, after which getRealmId returns null and isDynamicAgent is
	 * false.
	 */
	public void switchRealm(IAuthnRealm realm) {
		if (this.sessionData.realmUUID != null) {
			logger.warn("Session " + this.getIId() + " switching from realm "
					+ this.sessionData.realmUUID + " to " + (realm != null ? realm.getId() : null));
		}
		this.sessionData.realmUUID = (realm != null ? realm.getUUID() : null);
	}

	@Override
	public boolean isAuthenticated() {
		return sessionData.authenticated;
	}

	/**
	 * The change is one-way. It throws once the session is authenticated, even for false, and it
	 * needs an identified user first. onAuthenticated stamps loginTime whatever the argument is.
	 */
	final void setAuthenticated(boolean authenticated) {
		if (sessionData.authenticated) {
			throw new IllegalStateException("Session is already authenticated!!!");
		}
		if (sessionData.userIdentified) {
			this.sessionData.authenticated = authenticated;
			this.onAuthenticated();
		} else {
			throw new IllegalStateException("User not yet identified!!!");
		}
	}

	@Override
	public final boolean isUserIdentified() {
		return sessionData.userIdentified;
	}

	@Override
	public final String getUserUUID() {
		// Hides the anonymous UUID that the constructor stores until a user is identified.
		if (this.isUserIdentified()) {
			return sessionData.userUUID;
		}
		return null;
	}

	@Override
	public final String getImpersonatorUUID() {
		return this.sessionData.impersonatorUUID;
	}

	/**
	 * This internal method is called to indicate that current session is an impersonate of another cachedUser session
	 * specified by impersonatorUUID
	 * 
	 * @param uuid
	 *            UUID
	 */
	public void setImpersonatorUUID(String uuid) {
		// Setting any UUID, null included, also sets FLAG_IMPERSONATED_SESSION. Nothing here
		// clears that bit.
		this.sessionData.impersonatorUUID = uuid;
		this.setFlag(FLAG_IMPERSONATED_SESSION);
	}

	final void setUserUUID(String userUUID) {
		// A null UUID or one shorter than 3 characters is rejected before any lookup.
		if (userUUID != null && userUUID.length() >= 3) {
			// clears the userId down so that it will force a restamp an
			// updated userId when it is invoked
			this.userId = null;
			// The first lookup runs as the server session. The completion step that follows runs
			// as this session.
			this.cachedUser = J2seServerContext.getInstance()
					.getQueryService()
					.getUserByUUID(J2seServerContext.getInstance()
							.getServerSession(), userUUID, null);
			// the user may not exist anymore
			this.cachedUser = J2seServerContext.getInstance()
					.getQueryService().getCompleteUser(
							this, this.cachedUser, null, null);
			// Only when the user resolves does the session become identified. The rights cache is
			// dropped so that getRightsMap reloads it for the new user.
			if (this.cachedUser != null) {
				this.sessionData.userUUID = userUUID;
				this.sessionData.userIdentified = true;
				this.rights = null;
			} else {
				throw new IllegalArgumentException("User " + userUUID
						+ " not found!!!");
			}
		} else {
			throw new IllegalArgumentException("Invalid cachedUser uuid="
					+ userUUID);
		}
	}

	@Override
	public final String getServerId() {
		// Maps the numeric server id through ServerRepository's cache to its string id.
		return ServerRepository.getInstance()
				.getCompleteServerByIdIntegerFromCache(
						this.getServerIdInteger()).getId();
	}

	@Override
	public final Date getCreatedTime() {
		// must return clone as it is mutable
		return (Date) this.sessionData.createdTime.clone();
	}

	@Override
	public final Date getLastAccessTime() {
		// must return clone as it is mutable
		return (Date) this.sessionData.lastAccessTime.clone();
	}

	@Override
	public final String getAttribute(String key) {
		// Returns null for an absent key.
		return this.sessionData.attributes.get(key);
	}

	/**
	 * Returns the struct's live map, so changes made through it are packed into the next token.
	 */
	public final Map<String, String> getAttributes() {
		return this.sessionData.attributes;
	}

	/**
	 * A null or empty value removes the key, so stored attributes are never empty strings.
	 */
	public final void setAttribute(String key, String value) {
		if (value == null || value.toString().equals("")) {
			this.sessionData.attributes.remove(key);
		} else {
			this.sessionData.attributes.put(key, value);
		}
	}

	@Override
	public final String getIId() {
		return this.sessionData.internalSessionId;
	}

	@Override
	public final int hashCode() {
		// Consistent with equals: both use internalSessionId and fall back to identity when it is
		// null.
		if (this.sessionData.internalSessionId != null) {
			return this.sessionData.internalSessionId.hashCode();
		} else {
			return super.hashCode();
		}
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Session)) {
			return false;
		}

		Session other = (Session) obj;

		if (this.sessionData.internalSessionId == null) {
			if (other.sessionData.internalSessionId != null) {
				return false;
			}
		} else if (!this.sessionData.internalSessionId
				.equals(other.sessionData.internalSessionId)) {
			return false;
		}
		return true;
	}

	@Override
	public final int getServerIdInteger() {
		// The server session always reports the context's current id rather than the value stored
		// in its struct.
		if (SERVER_SESSION == this) {
			return J2seServerContext.getInstance()
					.getServerIdInteger();
		} else {
			return this.sessionData.serverIdInteger;
		}
	}

	@Override
	public final boolean isSessionOriginatedFromThisServer() {
		// Compares the session's server id with this process's id.
		return this.getServerIdInteger() == J2seServerContext.getInstance()
				.getServerIdInteger();
	}

	// ///////////////////////////////////////////////////
	// helper functions
	// ///////////////////////////////////////////////////

	private Map<String, Object> transientMap = new HashMap<String, Object>();
	/**
	 * Filled by getCompleteUserByUUID, setUserUUID and setDynamicAgentUser, and emptied by
	 * clearCachedUser.
	 */
	private IUser cachedUser;

	/**
	 * Wraps one JSONArray from sessionData.loginModuleStates by position: 0 authenticated, 1
	 * policy checked, 2 force-change reason (0 means not forced), 3 can change password, 4 login
	 * module UUID. Because the array is shared with the struct, its setters write straight into
	 * session data that goes into the next token.
	 */
	public static final class LoginModuleState implements Serializable {
		private static final long serialVersionUID = 1L;
		private transient Session _session;
		public static final int ForceChangePassword_NotSpecifed = 1;
		public static final int ForceChangePassword_Expired = 2;
		public static final int ForceChangePassword_Reset = 3;
		

		/**
		 * Resolves the stored UUID through RealmRepository on every call.
		 */
		public String getLoginModuleId() {
			String loginModuleUUID = getLoginModuleUUID();
			return RealmRepository.getInstance()
					.getCachedAuthnObjectByUUID(EnumConstant.ObjectClass.LoginModule, loginModuleUUID)
					.getId();
		}

		public boolean isAuthenticated() {
			// optInt yields 0 for a missing slot, so a new state reads as not authenticated.
			return jsonArray.optInt(0) != 0 ? true : false;
		}

		void setAuthenticated(boolean b) {
			JSONUtil.put(jsonArray, 0, b ? 1 : 0);
		}

		public boolean isPolicyChecked() {
			return jsonArray.optInt(1) != 0 ? true : false;
		}

		void setPolicyChecked(boolean b) {
			JSONUtil.put(jsonArray, 1, b ? 1 : 0);
		}

		public static final long getSerialVersionUID() {
			return serialVersionUID;
		}

		public final boolean isForceChangePassword() {
			// Any non-zero reason counts as forced.
			return jsonArray.optInt(2) != 0 ? true : false;
		}

		public void setForceChangePassword(boolean b) {
			// true stores 1, which matches ForceChangePassword_NotSpecifed, and false stores 0.
			JSONUtil.put(jsonArray, 2, b ? 1 : 0);

		}
		
		public void setForceChangePassword(int reason){			
			// one of the ForceChangePassword_* constants
			JSONUtil.put(jsonArray, 2, reason);			
		}
		
		/**
		 *@return the reason for Force Change password.
		 * 1. 	Reason is not specified.<br>
		 * 2. 	The password is expired <br>
		 * 3. 	The password is reset <br>
		 */
		public int getForceChangePasswordReason(){
			return jsonArray.optInt(2);
		}

		public final boolean canChangePassword() {
			return jsonArray.optInt(3) != 0 ? true : false;
		}

		void setCanChangePassword(boolean b) {
			JSONUtil.put(jsonArray, 3, b ? 1 : 0);
		}

		public final String getLoginModuleUUID() {
			return jsonArray.optString(4);
		}

		void setLoginModuleUUID(String uuid) {
			JSONUtil.put(jsonArray, 4, uuid);
		}

		public final int getBadLoginCount() {
			return -1;
		}

		void setBadLoginCount(int count) {
		}

		public final boolean canResetPassword() {
			return false;
		}

		void setCanResetPassword(boolean b) {
		}

		public final boolean canGenerateChallenge() {
			return false;
		}

		void setCanGenerateChallenge(boolean b) {
		}

		private Date pwdExpiryWarning = null;

		/**
		 * When attached to a session, the warning lives in that session's transient map under
		 * "<moduleUUID>.pwdExpiryWarning". It is therefore not packed into the token.
		 */
		public final Date getPasswordExpiryWarning() {
			if (_session != null) {
				return (Date) _session.getTransientAttribute(getLoginModuleUUID()
								+ ".pwdExpiryWarning");
			} else {
				return this.pwdExpiryWarning;
			}
		}

		void setPasswordExpiryWarning(Date d) {
			if (_session != null) {
				_session.setTransientAttribute(getLoginModuleUUID()
						+ ".pwdExpiryWarning", d);
			} else {
				this.pwdExpiryWarning = d;
			}
		}

		// ---------------------------------
		// underlying storage

		private JSONArray jsonArray = new JSONArray();

		private final JSONArray get_array() {
			return jsonArray;
		}

		/**
		 * Keeps a reference to the array passed in, so writes go into that array.
		 */
		private static final LoginModuleState from_json_array(Session session,
				JSONArray jsonArray) {
			LoginModuleState lms = new LoginModuleState();
			lms.jsonArray = jsonArray;
			lms._session = session;
			return lms;
		}

		// ---------------------------------
		// others

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("id=" + this.getLoginModuleId()).append(", ");
			sb.append("authenticated=" + this.isAuthenticated()).append(", ");
			sb.append("loginPolicyChecked=" + this.isPolicyChecked()).append(", ");
			sb.append("isForceChgPwd=" + this.isForceChangePassword()).append('(').append(this.getForceChangePasswordReason()).append("), ");
			sb.append("canChgPwd=" + this.canChangePassword()).append(", ");
			return sb.toString();
		}

		/**
		 * Copies each value through its getter, so the transfer object reflects the current array
		 * contents.
		 */
		public SessionTO.LoginModuleState toLoginModuleStateTO() {
			SessionTO.LoginModuleState lms = new SessionTO.LoginModuleState(
					getLoginModuleId(), isAuthenticated(), isPolicyChecked(), canChangePassword(),
					canResetPassword(), isForceChangePassword(), getBadLoginCount(),
					getPasswordExpiryWarning());
			lms.forceChangePasswordReason = this.getForceChangePasswordReason();
			return lms;
		}
	}

	/**
	 * next to SessionTO, this is a transient value object that is a ready-to or converted-from transient type for
	 * easier use in the system
	 * 
	 * @return array of login module states
	 */
	@Override
	public final LoginModuleState[] getLoginModuleStates() {
		// Builds a fresh wrapper for each stored array on every call. All of them write through to
		// the same session data.
		LoginModuleState[] lms = new LoginModuleState[this.sessionData.loginModuleStates
				.length()];
		for (int i = 0; i < lms.length; i++) {
			lms[i] = LoginModuleState.from_json_array(this,
					this.sessionData.loginModuleStates.optJSONArray(i));
		}
		return lms;
	}

	/**
	 * @param loginModule
	 *            module
	 * @return LoginModuleState
	 */
	public final LoginModuleState getLoginModuleState(ILoginModule loginModule) {
		return getLoginModuleState(loginModule.getId());
	}

	/**
	 * lazy-init, always return an LoginModuleState so API caller with not encounter nullPointer exception.
	 * */
	@Override
	public final LoginModuleState getLoginModuleState(String loginModuleId) {
		// Scans linearly and resolves each entry's id through the repository. The first state
		// whose id matches is returned.
		int size = this.sessionData.loginModuleStates.length();
		for (int i = 0; i < size; i++) {
			LoginModuleState lms = LoginModuleState.from_json_array(this,
					this.sessionData.loginModuleStates.optJSONArray(i));
			if (lms.getLoginModuleId().equals(loginModuleId)) {
				lms._session = this;
				return lms;
			}
		}

		// On a miss, a new state with the module's UUID and password-change capability is appended
		// to the session. Later calls then find it by scanning.
		LoginModuleState s = new LoginModuleState();
		ILoginModule module = (ILoginModule) RealmRepository.getInstance()
				.getCachedAuthnObjectById(EnumConstant.ObjectClass.LoginModule, loginModuleId);
		s.setLoginModuleUUID(module.getUUID());
		s.setCanChangePassword(module.canChangePassword());
		s.setCanResetPassword(module.canResetPassword());
		s.setCanGenerateChallenge(module.canGenerateChallenge());
		this.sessionData.loginModuleStates.put(s.get_array());

		s._session = this;
		return s;
	}

	@Override
	public final boolean invalidate() {
		// Only SERVER_SESSION is refused here.
		if (this == J2seServerContext.getInstance().getServerSession()) {
			throw new IllegalStateException("Server session cannot be invalidated!!!");
		}

		// inform authority accordingly
		SessionPO.Auth_OnInvalidated(this);

		// 0 = active
		if (this.sessionData.status == 0) {
			// SessionPO is notified before the status test, so it hears about every call. Only an
			// active session (status 0) changes to logged out (1) and returns true. When the
			// timeout check has already set -1 or -2, this returns false and keeps that status.
			IUser user = null;
			if (this.isUserIdentified()) {
				user = this.getUser();
			}

			this.sessionData.authenticated = false;
			this.sessionData.userIdentified = false;
			// 1 = logout
			this.sessionData.status = 1;

			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isDynamicAgent() {
		return DynamicAgentSession.isDynamicAgent(this);
	}

	/**
	 * check whether the session is still valid
	 * 
	 * @exception SystemException.SecurityException.SessionInvalid
	 *                if the session is not valid anymore
	 */
	@Override
	public final void ensureValidity() {
		// dynamic agent sessions skip the validity and timeout checks
		boolean ms = this.isDynamicAgent()
				|| (treatNonInteractiveAsDynamic && !isInteractive());

		if (!ms) {
			// inform authority accordingly
			SessionPO.Auth_OnCheckValidity(this);

			checkIdleOrExpiryTimeout();
		}

		// checkIdleOrExpiryTimeout may have changed the status just before this switch, so a
		// session that has just timed out throws here.
		switch (this.sessionData.status) {
		case 1: // logout
			throw new SystemException.SecurityException.SessionInvalid("Session "
					+ this.sessionData.internalSessionId + " logout");
		case -1: // expired
			throw new SystemException.SecurityException.SessionInvalid("Session" + this.sessionData.internalSessionId + " expired");
		case -2: // idle timeout
			throw new SystemException.SecurityException.SessionInvalid(
					"Session " + this.sessionData.internalSessionId + " idle timeout");
		case 0: // active
			return;
		default:
			throw new IllegalStateException("Unknown state " + this.sessionData.status);
		}
	}

	@Override
	public int getStatus() {
		return this.sessionData.status;
	}

	@Override
	public Date getLoginTime() {
		return this.sessionData.loginTime;
	}

	/**
	 * Walks the user's successful logins from the last element backwards and returns the first one
	 * strictly before this session's loginTime. It returns null when none qualifies, and it needs
	 * both an identified user and a stamped loginTime.
	 */
	public IUser.LoginEvent getLastSuccessfulLogin() {
		List<IUser.LoginEvent> evs = getUser()
				.getSuccessfulLogins();
		for (int i = evs.size() - 1; i > -1; i--) {
			if (evs.get(i).time.before(this.getLoginTime())) {
				return evs.get(i);
			}
		}
		return null;
	}

	/**
	 * Example: a time of 1,700,000,123,789 ms becomes 1,700,000,123,000 ms, which drops the 789 ms
	 * remainder.
	 */
	private void onAuthenticated() {
		this.sessionData.loginTime = new Date();
		// trimming off the millisecond part
		this.sessionData.loginTime.setTime(this.sessionData.loginTime
				.getTime()
				- this.sessionData.loginTime.getTime() % 1000);
	}

	public String getLoginUserAgent() {
		return this.sessionData.loginUserAgent;
	}

	/**
	 * 1 - Check session expired (get from domain attr sessionLifeTimeOut) 2 - check idle timeout (get from domain
	 * attr sessionIdleTimeOut)
	 */
	private void checkIdleOrExpiryTimeout() {
		// not applied to server session
		boolean notServerSession = this != J2seServerContext.getInstance()
				.getServerSession();

		StopWatch sw = StopWatch.getInstance();

		if (this.sessionData.status == 0 && notServerSession) {
			// getting the effective timeout values
			IDomain domain = J2seServerContext.getInstance().getDomain();
			int timeToLive = domain.getSessionLifeTimeInSeconds();
			int timeToIdle = domain.getSessionIdleTimeoutInSeconds();

			// The non-interactive lifetime applies only to authenticated dynamic-agent-like
			// sessions. The idle timeout is the same for all sessions.
			if (this.isAuthenticated() && (isDynamicAgent() || (treatNonInteractiveAsDynamic && !isInteractive()))) {
				timeToLive = domain
						.getSessionLifeTimeInSecondsForNonInteractive();
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Resolved idle timeout (s) is " + timeToIdle);
				logger.trace("Resolved expiry timeout (s) is " + timeToLive);
			}
			sw.lapse("Timeouts resolved");

			// timeouts in milliseconds
			long lifeTimeOut = timeToLive * 1000L;
			long idleTimeOut = timeToIdle * 1000L;
			long creationTimeInMili = this.sessionData.createdTime.getTime();// in mills
			long now = J2seServerContext.getInstance().getServerCurrentLocalTimeMillis();

			if (logger.isTraceEnabled()) {
				logger.trace("Created=" + this.sessionData.createdTime.getTime() + ",lastAcc="
						+ this.sessionData.lastAccessTime.getTime() + ",ttl(s)=" + timeToLive
						+ ",tti(s)=" + timeToIdle);
			}
			// an authenticated dynamic agent session with a zero life time never expires
			if ((!(this.isAuthenticated())
					|| !(isDynamicAgent() || (treatNonInteractiveAsDynamic && !isInteractive())))
					|| lifeTimeOut != 0) {
				// Example: created at 1,000,000 ms with a 3600 s lifetime, the session expires
				// once now exceeds 4,600,000 ms.
				if (creationTimeInMili + lifeTimeOut < now) {
					// log before altering
					logger.info("IId=" + this.sessionData.internalSessionId + ",createTime"
							+ "=" + creationTimeInMili + ",lifeTimeOut" + "=" + lifeTimeOut);
					// log event
					this.sessionData.status = -1;
					this.invalidate();
					IResponse res = new Challenge();
					SessionTerminationEvent ste = new SessionTerminationEvent();
					ste.newEventForSessionTermination(null, this);
					res = ste.toEventResponseData(res);
					ste.setBaseEventInfo(EnumConstant.EventCategoryTO.Session,
							EnumConstant.EventType.Session.Expired, this.getUser(), null, EventResult.SUCCESSFUL);
					J2seServerContext.getInstance()
							.getEventService().reportEvent(ste.toEvent(res));
					sw.lapse("sesExpTimeout reported");
					return;
				}
			}

			// Authenticated dynamic-agent-like sessions never hit the idle timeout.
			if ((!this.sessionData.authenticated || !(isDynamicAgent() || (treatNonInteractiveAsDynamic && !isInteractive())))) {
				// idle time out
				long lastAccessTimeInMili = 0;
				// A missing last access time falls back to the creation time.
				if (this.sessionData.lastAccessTime == null) {
					lastAccessTimeInMili = creationTimeInMili;
				} else {
					lastAccessTimeInMili = this.sessionData.lastAccessTime
							.getTime();// in mills
				}
				// Example: last access at 5,000,000 ms with a 900 s idle timeout, the session
				// times out once now exceeds 5,900,000 ms.
				if (lastAccessTimeInMili + idleTimeOut < now) {
					// log before altering
					logger.info("IId=" + this.sessionData.internalSessionId + ",lastAcc"
							+ "=" + lastAccessTimeInMili + " " + this.sessionData.lastAccessTime
							+ ",idleTimeOut=" + idleTimeOut);
					// log event
					this.sessionData.status = -2;
					this.invalidate();
					IResponse res = new Challenge();
					SessionTerminationEvent ste = new SessionTerminationEvent();
					ste.newEventForSessionTermination(null, this);
					ste.setBaseEventInfo(
							EnumConstant.EventCategoryTO.Session, EnumConstant.EventType.Session.IdleTimeout,
							this.getUser(), null, EventResult.SUCCESSFUL);
					J2seServerContext.getInstance()
							.getEventService().reportEvent(ste.toEvent(res));
					sw.lapse("sesIdleTimeout reported");
					return;
				}
			}
		}
		return;
	}

	/**
	 * Checks that this session is still valid and updates its last access time.
	 */
	@Override
	public final void refresh() {
		// A non-active status throws before ensureValidity runs. ensureValidity may itself time
		// out the session and throw, so lastAccessTime moves forward only for a session that is
		// still valid.
		if (this != SERVER_SESSION) {
			/*
			 * no effect on server session
			 */
			if (this.sessionData.status != 0) {
				throw new SystemException.SecurityException.SessionInvalid("Session "
						+ this.sessionData.internalSessionId + " invalid. Status="
						+ this.sessionData.status);
			}
			ensureValidity();

			this.sessionData.lastAccessTime = new Date(System
					.currentTimeMillis());

			// inform authority accordingly
			SessionPO.Auth_OnRefreshed(this);
		}
	}

	// ///////////////////////////////////////////
	// INSTANCE METHODS ( Besides the interface )
	// ///////////////////////////////////////////

	@Override
	public final IUser getAuthenticatedUser() {
		// Unlike getUser, this needs authentication and not just identification.
		if (this == J2seServerContext.getInstance().getServerSession()) {
			return J2seServerContext.getInstance().getServerUser();
		} else if (this.sessionData.authenticated) {
			return this.getCompleteUserByUUID();
		} else {
			return null;
		}
	}

	/**
	 * Updates the last access time without any validity check or authority notification, unlike
	 * refresh.
	 */
	final void restampLastAccessTime() {
		this.sessionData.lastAccessTime = new Date(System.currentTimeMillis());
	}

	@Override
	public final String getLoginLocation() {
		return this.sessionData.loginLocation;
	}

	@Override
	public final IUser getUser() {
		if (this == SERVER_SESSION) {
			return J2seServerContext.getInstance().getServerUser();
		} else if (this.sessionData.userIdentified) {
			return this.getCompleteUserByUUID();
		} else {
			return null;
		}
	}

	/**
	 * The first call queries as this session and caches the completed user. Later calls return the
	 * cache until clearCachedUser or a new user is set.
	 */
	private final IUser getCompleteUserByUUID() {
		if (this.cachedUser != null)
			return this.cachedUser;

		IUser u = J2seServerContext.getInstance()
				.getQueryService().getUserByUUID(this,
						this.getUserUUID(), null);
		this.cachedUser = J2seServerContext.getInstance()
					.getQueryService().getCompleteUser(this, u,
							null, null);
		return this.cachedUser;
	}

	/**
	 * Regenerates the session token, packed with the active session key.
	 * 
	 * @return regeneratedSesToken
	 */
	@Override
	public final String regenerateSessionToken() {
		// SERVER_SESSION keeps its id as its token. All other sessions are repacked, so each call
		// yields a new string.
		if (this == SERVER_SESSION) {
			// no effect on server session
		} else {
			this.sessionData.sessionToken = getEncryptedSerializedToken();
		}
		// The length limit also applies to the server session's stored token. The session dump is
		// logged before the AssertionError.
		if (this.sessionData.sessionToken.length() > 3000) {
			logger.error(getDump());
			throw new AssertionError("Session token length > 3000, cachedUser="
					+ getUserUUID());
		}
		if (this != SERVER_SESSION && logger.isTraceEnabled()) {
			logger.trace("packed:token length=" + this.sessionData.sessionToken.length());
		}
		return this.sessionData.sessionToken;
	}

	private final String getEncryptedSerializedToken() {
		// Only active sessions can be packed, so toSessionTO and serialization of an ended session
		// throw IllegalStateException.
		if (this.sessionData.status != 0) {
			throw new IllegalStateException("Session status is not active:"
					+ this.getStatus());
		}
		Trace.start(this.getClass(), "pack");
		IServerContext cx = J2seServerContext.getInstance();
		CryptoService cs = (CryptoService) cx.getCryptoService();
		// Always packs with the currently active key. pack receives the key's index, and restore
		// reads a key index from the token's header to fetch the matching key.
		KeyInfoTO.SymmetricKeyInfo info = cs.getSessionKey(cs
				.getActiveSessionKeyIndex(), null);
		// These two attributes go into the packed struct. The timestamp makes successive tokens
		// differ even when nothing else has changed.
		this.sessionData.attributes.put("userId", this.getUserId());
		this.sessionData.attributes.put("regenerated", ""
				+ System.currentTimeMillis());

		String sid = AM5Session.pack(info.getAlgorithm(), info
				.getCompleteAlgorithm(), info.getKeyIndex(), EncodingUtil
				.decode(info.getEncodedKey().getBytes()), this.sessionData);
		Trace.end(this.getClass(), "pack");
		return sid;
	}

	// ///////////////////////////////////////////
	// CLASS METHODS
	// ///////////////////////////////////////////
	public static Session restore(String sessionToken) {
		// Delegates with validity checking on.
		return restore(sessionToken, true);
	}

	/**
	 * Builds sessions in DYNAMIC_AGENT_REALM for each request, from a client certificate or from
	 * an ASSDSTScheme01 ticket, instead of from a stored token. isDynamicAgent is decided solely
	 * by that realm.
	 */
	static class DynamicAgentSession {
		static final AuthnRealm DYNAMIC_AGENT_REALM = new AuthnRealm();
		static {
			DYNAMIC_AGENT_REALM.setUUID("DYNAMIC_AGENT_REALM");
			DYNAMIC_AGENT_REALM.setId("DYNAMIC_AGENT_REALM");
		}

		private static ASSDSTScheme01.TicketVerifier assdst01Verifier = new ASSDSTScheme01.TicketVerifier();

		public static boolean isDynamicAgent(Session session) {
			return DynamicAgentSession.DYNAMIC_AGENT_REALM.getId().equals(
					session.getRealmId());
		}

		/*
		 * An empty token falls back to the client certificate; an "_assdst01_" token is verified as an
		 * ASSDSTScheme01 ticket. Anything else is not a dynamic agent session.
		 */
		private static final Session getInstance(String sessionTokenOrId) {
			// A null or empty token without a client certificate, or a non-empty token without the
			// ticket prefix, returns null so that restore continues with its other paths.
			if (sessionTokenOrId == null || sessionTokenOrId.length() == 0) {
				X509Certificate cert = ThreadLocalClientInfo.getInstance().getCertificate();
				if (cert != null) {
					return Session.DynamicAgentSession.getInstance(cert);
				}
			} else {
				if (sessionTokenOrId.startsWith(ASSDSTScheme01.TicketFactory.SID_PREFIX)) {
					return Session.DynamicAgentSession
							.getInstanceASSDSTScheme01(sessionTokenOrId);
				}
			}
			return null;
		}

		/**
		 * The certificate subject DN must be non-empty and must map to an existing non-interactive
		 * user. Otherwise QueryException or SecurityException is thrown.
		 */
		static Session getInstance(X509Certificate cert)
				throws QueryException {
			String dn = cert.getSubjectDN().getName();
			IServerContext cx = J2seServerContext.getInstance();
			if (TypeUtil.stringEmpty(dn, true)) {
				throw new QueryException.ObjectNotFound("User not found for certificate DN=" + dn);
			}
			IUser user = cx.getCachedObjectRepository().getInternalUserByDN(
					dn);
			if (user == null) {
				throw new QueryException.ObjectNotFound("User not found for certificate DN=" + dn);
			}
			if (user.isInteractive()) {
				throw new SystemException.SecurityException("User owning certificate should be a non-interactive cachedUser to make use of dynamic agent session");
			}
			Session s = new Session(DYNAMIC_AGENT_REALM);
			s.setDynamicAgentUser(user);
			return s;
		}

		/**
		 * parseSessionToken fills the 20-byte sig buffer, and verify checks it against the ticket
		 * and the agent user.
		 */
		static Session getInstanceASSDSTScheme01(String sessionToken) {
			byte[] sig = new byte[20];
			try {
				ASSDSTScheme01.Ticket ticket = ASSDSTScheme01.TicketFactory
						.parseSessionToken(sessionToken, sig);

				Map<String, Object> outParams = new HashMap<String, Object>();

				IUser user = (IUser) QueryUtil.getCompleteObject(ticket.agentId, EnumConstant.ObjectClass.User);
				if (user != null) {
					user = (IUser) QueryUtil.getCompleteObject(user);
				} else {
					throw new QueryException.ObjectNotFound("User not found for agentId=" + ticket.agentId);
				}
				if (user.isInteractive()) {
					throw new SystemException.SecurityException("User should be a non-interactive cachedUser to make use of dynamic agent session");
				}
				// Result codes: 0 accepts, 1 means expired or clocks out of sync (the verifier's
				// outParams go into the message), 2 means verification failed, 3 means no shared
				// secrets, and any other value is reported with its number.
				int ret = assdst01Verifier.verify(user, ticket, sig, outParams);

				if (ret == 0) {
					String key = ticket.agentId + '@' + ticket.randomId;

					Session s = new Session(DYNAMIC_AGENT_REALM);
					// setUserUUID must run first because setAuthenticated requires an identified
					// user.
					s.setUserUUID(user.getUUID());
					s.setAuthenticated(true);
					s.sessionData.lastAccessTime = new Date(System.currentTimeMillis());
					return s;
				} else if (ret == 1) {
					throw new SystemException.SecurityException.SessionInvalid(
							"ASSDSTScheme01 ticket expired or CPU time out of sync: " + outParams);
				} else if (ret == 2) {
					throw new SystemException.SecurityException.SessionInvalid(
							"ASSDSTScheme01 ticket verification failed");
				} else if (ret == 3) {
					throw new SystemException.SecurityException.SessionInvalid(
							"ASSDSTScheme01 ticket verification failed - no shared secrets");
				} else {
					throw new SystemException.SecurityException.SessionInvalid(
							"ASSDSTScheme01 ticket verification failed; ret=" + ret);
				}
			} catch (BaseRuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new SystemException.JavaRuntimeException("Error in getInstanceASSDSTScheme01",
						e);
			}
		}
	}

	private static final boolean looksLikeSessionId(String token) {
		// The partner of restore's length test: under 33 characters is tried as a cached id, and
		// 33 or more is decrypted.
		return (token != null) && token.length() < 33;
	}

	// an interactive user cannot be a dynamic agent
	void setDynamicAgentUser(IUser o) {
		if (o.isInteractive()) {
			throw new SystemException.SecurityException("Dynamic agent user " + o.getId() + " is interactive");
		}
		cachedUser = o;
		sessionData.userUUID = o.getUUID();
		sessionData.userIdentified = true;
		setAuthenticated(true);
		sessionData.lastAccessTime = new Date(System.currentTimeMillis());
	}

	/**
	 * For the server session, regenerateSessionToken returns its fixed id, so this is a string
	 * comparison that is false for null.
	 */
	private static final boolean isServerSession(String sessionTokenOrId) {
		return J2seServerContext.getInstance()
				.getServerSession().regenerateSessionToken()
				.equals(sessionTokenOrId);
	}

	/**
	 * Identity comparison with the context's server session.
	 */
	public boolean isServerSession() {
		return this == J2seServerContext.getInstance().getServerSession();
	}

	/**
	 * Tried in order: the server session token, a dynamic agent certificate or ticket, a short id
	 * in EhCacheSessionRepository, then decryption. A short id that is not cached falls through to
	 * the SessionInvalid branch at the end. So does a null token without a client certificate,
	 * since its length counts as 0.
	 */
	public static Session restore(String sessionToken, boolean ensureValidity) {
		final BaseServerContext cx = J2seServerContext
				.getInstance();
		if (isServerSession(sessionToken)) {
			return (Session) cx.getServerSession();
		} else {
			Session dynamicAgentSession = DynamicAgentSession.getInstance(sessionToken);
			if (dynamicAgentSession != null) {
				return dynamicAgentSession;
			}
		}

		if(looksLikeSessionId(sessionToken)) {
			Session session = EhCacheSessionRepository.getInstance().get(sessionToken);
			if(session!=null) {
				if (ensureValidity) {
					session.ensureValidity();
				}
				return session;
			}
		}
		final int l = sessionToken != null ? sessionToken.length() : 0;
		if (l >= 33) {
			final Session s;
			Trace.start(Session.class, "unpack");
			if (logger.isTraceEnabled()) {
				logger.trace("unpack:token length=" + l);
			}
			final CryptoService cs = (CryptoService) cx.getCryptoService();

			// Header layout: byte 0 carries the server id, and bytes 1 to 4 carry the key index as
			// hex text. For example, "001F" parses to index 31.
			ByteBuffer outerbb = ByteBuffer.wrap(AM5Session.toBytes(sessionToken));

			// first byte for server id
			byte serverIdHexEncoded[] = new byte[1];
			outerbb.get(serverIdHexEncoded);

			// next 4 bytes for key identifier ----
			byte cekIdBytes[] = new byte[4];
			outerbb.get(cekIdBytes);
			final int keyIndex = Integer.parseInt(AM5Session.toUTF8String(cekIdBytes), 16);

			if (logger.isTraceEnabled()) {
				logger.trace("Ses token length=" + l + ",SEK index=" + keyIndex);
			}
			StopWatch sw = StopWatch.getInstance();
			KeyInfoTO.SymmetricKeyInfo keyinfo = cs.getSessionKey(keyIndex, null);
			sw.lapse("Ses found SEK");

			final AM5Session.Struct struct = AM5Session.unpack(keyinfo
					.getAlgorithm(), keyinfo.getCompleteAlgorithm(), com.galtenex.am.util.Base64.decode(keyinfo
					.getEncodedKey().getBytes()), sessionToken);

			// The private constructor leaves transient state empty. The cached user, rights and
			// transient attributes are all rebuilt on demand.
			s = new Session();
			s.setStruct(struct);
			if (logger.isTraceEnabled()) {
				logger.trace(s.getDump());
			}

			sw.lapse("Ses unpacked");

			Trace.end(Session.class, "unpack");
			if (ensureValidity) {
				s.ensureValidity();
			}
			sw.lapse("ses validated");
			return s;
		} else {
			throw new SystemException.SecurityException.SessionInvalid(
					"If you are coming from WSA, you must set properly com.galtenex.am.server.xmlrpc.XmlRpcServlet.$simCert.file=conf/testagent.cer in amsystem.properties or use a proper HTTPS client ceriticfate to login. Not a valid sesToken by length:"
							+ sessionToken);
		}
	}

	private void setStruct(AM5Session.Struct struct) {
		this.sessionData = struct;

		// userIdentified is derived from a non-empty userUUID. The authenticated flag and status
		// come from the token unchanged.
		if (this.sessionData.userUUID != null
				&& this.sessionData.userUUID.length() > 0) {
			this.sessionData.userIdentified = true;
		}
		this.rights = null;
	}

	// ///////////////////////////////////////////////////////////
	// HELPER METHODS
	// ///////////////////////////////////////////////////////////
	@Override
	public String getDump() {
		StringBuilder buf = new StringBuilder();
		buf.append("Session:" + this.sessionData.internalSessionId + " {");
		buf.append("\n\tuserUUID=" + (getUserUUID() == null ? "" : getUserUUID()));
		buf.append("\n\trealm=" + getRealmId());
		buf.append("\n\tlastAccTime="
				+ (this.sessionData.lastAccessTime == null ? "" : this.sessionData.lastAccessTime
						.getTime()));
		buf.append("\n\tcreated=" + this.sessionData.createdTime.getTime());
		buf.append("\n\tstatus=" + this.sessionData.status);
		buf.append("\n\tauthenticated=" + this.sessionData.authenticated);
		buf.append("\n  \tsavedToDB=" + this.sessionData.persistent);
		buf.append("\n\tlogin module states:");
		for (LoginModuleState lms : getLoginModuleStates()) {
			buf.append("\n\t\t").append("uuid=" + lms.getLoginModuleUUID() + ",").append(
					lms.toString());
		}
		if (this.sessionData.attributes != null) {
			for (String key : this.sessionData.attributes.keySet()) {
				buf.append("\n\tCustom attr: key=" + key + ",val="
						+ this.sessionData.attributes.get(key));
			}
		}
		buf.append("\n}");
		return buf.toString();
	}

	// //////////////////////////////////////////////
	// INTERFACE ITransferObject IMPLEMENTATION
	// //////////////////////////////////////////////
	@Override
	public ICredential getCredential() {
		return cred;
	}

	@Override
	public String getUserId() {
		if (userId != null) {
			return userId;
		}
		String userUUID = getUserUUID();
		if (userUUID != null) {
			/*
			 * local UUID lookup
			 */
			if (userUUID.equals(User.SERVER_USER.getUUID())) {
				userId = "$SYSTEM-USER";
			} else {
				Identity identity = J2seServerContext.getInstance()
						.getCachedObjectRepository().getUserIdentityByUUID(getUserUUID());
				userId = identity.id;
			}
		}
		return userId;
	}

	@Override
	public void merge(ITransferObject to) {
		merge(to, null, null);
	}

	@Override
	public void merge(ITransferObject to, Map<String, String> params,
			Map<String, Object> cachedObjects) {
	}

	@Override
	public ITransferObject toTO() {
		return toSessionTO();
	}

	/**
	 * Restores without the validity check, but toSessionTO still repacks, which needs an active
	 * status.
	 */
	public static SessionTO toSessionTO(String sessionToken) {
		return restore(sessionToken, false).toSessionTO();
	}

	public  SessionTO.LoginModuleState[] getLoginModuleStateTOs() {
		LoginModuleState[] loginStates = getLoginModuleStates();
		SessionTO.LoginModuleState[] loginStatetos = new SessionTO.LoginModuleState[loginStates.length];
		for (int j = 0; j < loginStates.length; j++) {
			LoginModuleState i = loginStates[j];
			loginStatetos[j] = (i.toLoginModuleStateTO());
		}
		return loginStatetos;
	}

	// builds sessionTO
	@Override
	public SessionTO toSessionTO() {
		StopWatch sw = StopWatch.getInstance();
		this.regenerateSessionToken();
		sw.lapse("toTO.regenSesToken");
		// just building the interface object for external usage
		SessionTO result = new SessionTO(this.sessionData.sessionToken, this
				.isAuthenticated(), this.getServerId(), this.sessionData.userUUID,
				this.getLoginLocation());

		String realmId = this.getRealmId();
		if (realmId != null) {
			result.setRealmId(realmId);
		}
		result.setLoginTime(this.sessionData.createdTime);
		result.setIId(this.getIId());
		result.setUserId(this.getUserId());
		result.setLoginLocation(this.sessionData.loginLocation);
		result.setLoginUserAgent(this.sessionData.loginUserAgent);
		result.setLastAccessTime(this.getLastAccessTime());
		result.setSessionFlags(this.sessionData.sessionFlags);
		result.setImpersonatorUUID(this.sessionData.impersonatorUUID);

		// The user's parent object is added only if the cached object repository resolves it.
		IUser user = this.getUser();
		if (user != null && user.getParentUUID() != null) {
			IBaseObject seg = J2seServerContext.getInstance()
					.getCachedObjectRepository().getObjectByUUID(user.getParentUUID());
			if (seg != null) {
				result.setUserParent(seg.toBaseObjectTO());
			}
		}

		// Copies the session attributes, including the userId and regenerated entries that packing
		// has just added.
		Map<String, String> atts = this.getAttributes();
		if (atts != null) {
			result.getAttributes().putAll(atts);
		}
		sw.lapse("toTO.putAttrs");

		return result;
	}

	// //////////////////////////////////////////////
	// END INTERFACE ITransferObject IMPLEMENTATION
	// //////////////////////////////////////////////

	public void setTransientAttribute(String key, Object obj) {
		this.transientMap.put(key, obj);
	}

	@Override
	public Object getTransientAttribute(String key) {
		return this.transientMap.get(key);
	}

	@Override
	public List<IRight.RightBean> getRights() {
		// Flattens all operation groups into a new list on every call.
		List<IRight.RightBean> list = new ArrayList<IRight.RightBean>();
		for (List<IRight.RightBean> i : this.getRightsMap().values()) {
			list.addAll(i);
		}
		return list;
	}

	@Override
	public List<IRight.RightBean> getRightsByOpId(AdminOperationTO.OpIdTO operation) {
		// Keyed by the operation's enum name. A copy is returned so that callers cannot alter the
		// cache.
		List<IRight.RightBean> list = this.getRightsMap().get(
				operation.name());
		return list != null ? new ArrayList<IRight.RightBean>(list)
				: new ArrayList<IRight.RightBean>(0);
	}

	/**
	 * Synchronized so that concurrent callers load the map only once. Without an authenticated
	 * user an empty map is returned and nothing is cached, so rights load after authentication.
	 */
	private synchronized Map<String, List<IRight.RightBean>> getRightsMap() {
		if (this.rights == null) {
			if (logger.isTraceEnabled()) {
				logger.trace("Rights are empty, let's load it");
			}
			IUser user = this.getAuthenticatedUser();
			if (user == null) {
				return Collections.emptyMap();
			}
			// initialize rights
			this.rights = new HashMap<String, List<IRight.RightBean>>();
			// The cast requires the User implementation. A failure on a single own right is
			// logged, and that right is skipped.
			for (IRight.RightBean i : ((User) user).getOwnRights()) {
				try {
					String id = i.right.getAdminOperation().getId();
					List<IRight.RightBean> list = this.rights.get(id);
					if (list == null) {
						list = new ArrayList<IRight.RightBean>();
						this.rights.put(id, list);
					}
					list.add(i);
				} catch (Exception e) {
					logger.warn("Exception in reading rights", e);
				}
			}
			for (IRight.RightBean i : user.getInheritedRights()) {
				String id = i.right.getAdminOperation().getId();
				List<IRight.RightBean> list = this.rights.get(id);
				if (list == null) {
					list = new ArrayList<IRight.RightBean>();
					this.rights.put(id, list);
				}
				list.add(i);
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Rights' opIds: " + this.rights.keySet());
			}
		}
		return this.rights;
	}

	@Override
	public synchronized void refreshCachedRights() {
		if (this.rights != null) {
			if (logger.isTraceEnabled()) {
				logger.trace("Clearing cached rights");
			}
			this.rights = null;// clear the cache
			this.getRights();// force load
		}
	}

	@Override
	public int getIdleTimeoutSecs() {
		return J2seServerContext.getInstance().getDomain()
				.getSessionIdleTimeoutInSeconds();
	}

	@Override
	public int getLifeTimeSecs() {
		// Uses the same dynamic-agent test as the timeout check, but without requiring
		// authentication.
		if (isDynamicAgent() || (treatNonInteractiveAsDynamic && !isInteractive())) {
			return J2seServerContext.getInstance().getDomain()
					.getSessionLifeTimeInSecondsForNonInteractive();
		} else {
			return J2seServerContext.getInstance().getDomain()
					.getSessionLifeTimeInSeconds();
		}
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		// The serialized form is just the packed token, so an ended session cannot be serialized.
		oos.writeObject(this.regenerateSessionToken());
	}

	private void readObject(ObjectInputStream ois) throws ClassNotFoundException,
			IOException {
		if (this.sessionData == null) {
			this.sessionData = new AM5Session.Struct();
		}
		this.sessionData.sessionToken = (String) ois.readObject();
		// Rebuilds through restore without validity checks and adopts the restored object's state.
		Session restoredSession = restore(this.sessionData.sessionToken, false);
		// copy the restored state
		this.sessionData = restoredSession.sessionData;
		this.cred = restoredSession.cred;
		this.rights = restoredSession.rights;
		this.transientMap = restoredSession.transientMap;
		this.userId = restoredSession.userId;
	}

	@Override
	public void clearCachedUser() {
		this.cachedUser = null;
	}

	/**
	 * Bit values in sessionFlags. testFlag returns true only when every bit of its argument is
	 * set, and passing 0 is always true.
	 */
	private static final int FLAG_INTERACTIVE = 1;
	private static final int FLAG_IMPERSONATED_SESSION = 4;

	@Override
	public boolean testFlag(int flag) {
		return (this.sessionData.sessionFlags & flag) == flag;
	}

	@Override
	public void setFlag(int flag) {
		this.sessionData.sessionFlags = this.sessionData.sessionFlags | flag;
	}

	@Override
	public void unsetFlag(int flag) {
		this.sessionData.sessionFlags = this.sessionData.sessionFlags & (~flag);
	}

}
