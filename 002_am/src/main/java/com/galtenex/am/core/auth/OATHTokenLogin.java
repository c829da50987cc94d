/*
 * Verifies a one-time password against the OATH tokens assigned to a user. Both public entry
 * points reach the private verifyPassword, which either runs the prepareLogin state machine to
 * settle on one token or, when the AutoRetry attribute read in initialize is set, runs
 * prepareAutoRetryLogin and tries the OTP on each assigned token in turn. The nested Memento holds
 * the preparation state and chosen token UUID and is stored as JSON in a session attribute, so a
 * token-choice challenge sent in one request can be answered in the next. The final check goes to
 * the OATH token service's verifyOTP.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.core.tokenmgmt.TokenServiceImpl;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OATH token login.<br/>
 * Application/AuthMode specific data is keyed by appId and authMode within the OATH token.
 * 
 */
public class OATHTokenLogin implements ILoginHandler, IModuleFeature.IHasAttributeDefinitions, IModuleFeature.IVerifyPassword {

	/**
	 * Set by initialize and used for the server session and token service in every token lookup,
	 * so initialize must run before any verification.
	 */
	private IServerContext context;
	private ILoginModule loginModule;

	/**
	 * Indicate whether this module will continue to loop through all
	 * assigned OATH token(s) in order until a token is successfully verified. 
	 */
	private boolean autoRetry = false;
	
	private static Logger logger = Logger.getLogger(OATHTokenLogin.class);
	
	public static final String ATTR_Retry = "AutoRetry";
		
	/**
	 * Boolean, unencrypted attribute with a FALSE default; initialize reads it from the login
	 * module to set autoRetry.
	 */
	public static final IAttributeDefinition DEF_RETRY = new AttributeDefinition(ATTR_Retry,
			AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.FALSE);

	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = { DEF_RETRY };

	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	/**
	 * The base object must be a LoginModule or the cast fails; autoRetry comes from its AutoRetry
	 * attribute, read with the default that DEF_RETRY supplies.
	 */
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		this.context = ctx;
		this.loginModule = (LoginModule) baseObj;
		autoRetry = loginModule.getAttributeBooleanValueWithDefault(ATTR_Retry);
	}

	/**
	 * Rebuilds the Memento from the session's saved state, verifies the credential, and only when
	 * no exception is thrown writes the Memento back so the next request resumes from this state.
	 */
	public void authenticate(SessionContext sessionContext, ICredential credential, Map<String, String> params)
			throws AuthenticationException {
		Session session = sessionContext.getSession();
		Memento memento = new Memento(session);
		verifyPassword(sessionContext.getSession(), sessionContext.getUser(), credential, memento, params);
		if (memento != null) {
			memento.setChallangeAttributeState(session);
		}
	}

	/**
	 * Advances the Memento from GET_ASSIGNED_TOKEN or SELECT_TOKEN through TOKEN_FOUND to
	 * PREPARE_LOGIN_OK, returning null when done or a Challenge when the user must pick a token.
	 * With a single assigned token, state 0 finds it and moves to 2, then state 2 picks the blob
	 * and moves to 3, so the loop exits after two iterations.
	 */
	private Challenge prepareLogin(ISession session, IUser user, ICredential credential, Memento memento, Map<String, String> params)
			throws AuthenticationException {
		int index = 0;
		try {
			while (memento.getState() != Memento.STATE_PREPARE_LOGIN_OK) {
				if (logger.isTraceEnabled())
					logger.trace("OATH token prelogin: iteration=" + index + " state=" + memento.getState());
				if (memento.getState() == Memento.STATE_GET_ASSIGNED_TOKEN) {
					List<Token> tokens = new TokenRepository().findAssignedTokens(user, null, "OATH", params);
					if (tokens.size() == 0)
						throw new AuthenticationException.TokenNotFound("No token assignments found");
					// Exactly one assigned token needs no choice from the user.
					if (tokens.size() == 1) {
						String tokenUuid = tokens.get(0).getUUID();
						memento.setTokenUuid(tokenUuid);
						memento.setState(Memento.STATE_TOKEN_FOUND);
					}
					else {
						String preferredSerNum = null;
						// With several tokens, a preferred serial number under the params key
						// token.serialNum.preferred selects the token; without it the user is sent
						// a choice challenge.
						if ((preferredSerNum = (params != null ? params.get(Memento.PARAM_Token_PreferredBySerialNum) : null)) == null) {
							// present multiple choice
							Challenge challenge = new Challenge();
							challenge.setCode("-33333");
							challenge.addMsgLabel("Lbl_SelectTokenToUse", null);
							List<String> values = new ArrayList<String>();
							List<String> texts = new ArrayList<String>();
							for (Token token : tokens) {
								values.add(token.getUUID());
								texts.add(token.getModel() + ' ' + token.getSerialNum());
							}
							// Choice values are token UUIDs, which the SELECT_TOKEN step expects
							// back as selectedChoice; each text joins model and serial number with
							// a space, so model X with serial 123 shows as "X 123".
							challenge.setAttribute("choiceValues", values.toArray(new String[values.size()]));
							challenge.setAttribute("choiceTexts", texts.toArray(new String[texts.size()]));
							
							// The state is set before returning so the finally block saves
							// SELECT_TOKEN and the next request resumes at the selection step.
							memento.state = Memento.STATE_SELECT_TOKEN;
							return challenge;
						}
						else {
							// find first token with preferred serial number
							for (Token token : tokens) {
								// Only the first token with a matching serial number is used; if
								// none matches, the state stays GET_ASSIGNED_TOKEN and the check
								// below throws.
								if (preferredSerNum.equals(token.getSerialNum())) {
									memento.setTokenUuid(token.getUUID());
									memento.setState(Memento.STATE_TOKEN_FOUND);
									break;
								}
							}
							if (memento.getState() != Memento.STATE_TOKEN_FOUND)
								throw new AuthenticationException.TokenNotFound("No token assignment found for preferred serial number " + preferredSerNum);
						}
					}
				}
				else if (memento.getState() == Memento.STATE_SELECT_TOKEN) {
					if (credential == null || credential.getPassword() == null || credential.getPassword().getChallenge() == null)
						throw new AuthenticationException.TokenNotFound("Please select a token and return it as selectedChoice of challenge");
					// An empty or missing selection returns a challenge copied from the incoming
					// one, so the user is asked again. A non-empty selection is accepted only if
					// it equals the UUID of a token currently assigned to this user.
					memento.setTokenUuid(credential.getPassword().getChallenge().getSelectedChoice());
					if (memento.getTokenUuid() == null || memento.getTokenUuid().length() == 0) {
						Challenge challenge = new Challenge();
						challenge.merge(credential.getPassword().getChallenge());
						return challenge;
					}
					boolean assigned = false;
					for (Token token : new TokenRepository().findAssignedTokens(user, null, "OATH", params)) {
						if (memento.getTokenUuid().equals(token.getUUID())) {
							assigned = true;
							break;
						}
					}
					if (!assigned)
						throw new AuthenticationException.TokenNotFound("No token assignment found for selected token");
					memento.setState(Memento.STATE_TOKEN_FOUND);
				}
				else if (memento.getState() == Memento.STATE_TOKEN_FOUND) {
					// appId and authMode come only from params and are not part of the saved JSON,
					// so they are read again on every request. When both are empty, authMode
					// defaults to OTP.
					if (params != null) {
						memento.appId = params.get("appId");
						memento.authMode = params.get("authMode");
					}
					if (TypeUtil.stringEmpty(memento.appId, true) && TypeUtil.stringEmpty(memento.authMode, true))
						memento.authMode = EnumConstant.OATHKeyUsage.OTP.name();
					List<Map<String, String>> blobsByAppId = new ArrayList<Map<String, String>>();
					List<Map<String, String>> blobsByAuthMode = new ArrayList<Map<String, String>>();
					Token token;
					token = new TokenRepository().findTokenByUUID(context.getServerSession(), memento.getTokenUuid(), true, params);
					List<Map<String, String>> blobs = context.getTokenService().getTokenProperties(context.getServerSession(), token.getUUID(), params);
					
					// get token blob/configuration by appId or authMode
					for (Map<String, String> blob : blobs) {
						// A non-null appId takes precedence: blobs are then matched by appId alone
						// and authMode is ignored during the scan.
						if (memento.appId != null) {
							if (memento.appId.equals(blob.get("appId")))
								blobsByAppId.add(blob);
						}
						else if (memento.authMode != null) {
							if (memento.authMode.equals(blob.get("authMode")))
								blobsByAuthMode.add(blob);
						}
					}
					// Exactly one matching blob is required: none gives NotImplemented and more
					// than one gives TokenError.
					if (blobsByAppId.size() == 0 && blobsByAuthMode.size() == 0)
						throw new AuthenticationException.NotImplemented("Cannot get token blob for appId=" + memento.appId + ", authMode=" + memento.authMode);
					if (blobsByAppId.size() > 1)
						throw new AuthenticationException.TokenError("More than one token blobs with appId=" + memento.appId);
					if (blobsByAuthMode.size() > 1)
						throw new AuthenticationException.TokenError("More than one token blobs with authMode=" + memento.authMode);

					// When the blob matched by appId, authMode is cleared, so verifyOTP receives
					// appId with a null authMode. For example, appId=web with blobs {appId=web}
					// and {authMode=OTP} yields appId=web and authMode=null.
					if (blobsByAppId.size() == 1) {
						memento.authMode = null;
					}
					memento.setState(Memento.STATE_PREPARE_LOGIN_OK);
				}
				else
					throw new AuthenticationException.OtherReasons("Prepare login unhandled state " + memento.getState());
				index++;
				// Stops a state machine that never reaches PREPARE_LOGIN_OK; every path that
				// completes does so within two iterations.
				if (index > 50)
					throw new AuthenticationException.OtherReasons("PreLogin failed to terminate after " + index + " iterations");
			}
			return null;
		}
		finally {
			// Runs on every exit, including exceptions and returned challenges, so the session
			// holds the latest state and token UUID; the session must be a Session for the cast.
			if (memento != null)
				memento.setChallangeAttributeState((Session) session);
		}
	}
	
	/**
	 * Prepare for auto-retry login. 
	 * <br><br>
	 * Difference from {@link #prepareLogin()}: 
	 * <br><br>
	 * - There is no step to select specific OATH token(s). Instead, retrieve all OATH tokens
	 * assigned to user and prepare for all, so that the OTP can be verified against each
	 * assigned OATH token one by one. 
	 * 
	 */
	private void prepareAutoRetryLogin(ISession session, IUser user, ICredential credential, Memento memento, Map<String, String> params)
			throws AuthenticationException {
		// Only states 0 and 2 are handled, so a SELECT_TOKEN state restored from the session is
		// rejected with OtherReasons. Nothing is saved to the session here, and tokenUuidList
		// exists only in this Memento instance.
		while (memento.getState() != Memento.STATE_PREPARE_LOGIN_OK) {
			if (memento.getState() == Memento.STATE_GET_ASSIGNED_TOKEN) {
				List<Token> tokens = new TokenRepository().findAssignedTokens(user, null, "OATH", params);
				if (tokens.size() == 0)
					throw new AuthenticationException.TokenNotFound("No token assignments found");
				if (tokens.size() == 1) {
					List<String> tokenUuid = new ArrayList<String>();
					tokenUuid.add(tokens.get(0).getUUID());
					memento.setTokenUuidList(tokenUuid);
					memento.setState(Memento.STATE_TOKEN_FOUND);
					continue; // loop again
				}
				else {
					// Every assigned token's UUID is kept in the order the repository returns,
					// which is the order verifyPassword tries them.
					List<String> values = new ArrayList<String>();
					List<String> texts = new ArrayList<String>();
					for (Token token : tokens) {
						values.add(token.getUUID());
						texts.add(token.getModel() + ' ' + token.getSerialNum());
					}
					memento.setTokenUuidList(values);
					memento.state = Memento.STATE_TOKEN_FOUND;
					continue; // loop again
				}
			}else if (memento.getState() == Memento.STATE_TOKEN_FOUND) {
				if (autoRetry){
					// authMode is always OTP here and is not cleared when appId matches, so
					// verifyOTP receives both appId and authMode.
					memento.authMode = EnumConstant.OATHKeyUsage.OTP.name();
					if (params != null) {
						memento.appId = params.get("appId");
					}
					List<Map<String, String>> blobsByAppId = new ArrayList<Map<String, String>>();
					List<Map<String, String>> blobsByAuthMode = new ArrayList<Map<String, String>>();
					
					
					// Retrieve the corresponding application ID and authentication mode for the OATH Token 
					for (String tokenUuid : memento.getTokenUuidList()){
						
						Token token = new TokenRepository().findTokenByUUID(context.getServerSession(), tokenUuid, true, params);
						List<Map<String, String>> blobs = context.getTokenService().getTokenProperties(context.getServerSession(), token.getUUID(), params);
						// The match lists accumulate across tokens, so the check below fails only
						// if no token examined so far has a matching blob; a later token without
						// one passes once an earlier token matched.
						for (Map<String, String> blob : blobs) {
							if (memento.appId != null) {
								if (memento.appId.equals(blob.get("appId")))
									blobsByAppId.add(blob);
							}
							else if (memento.authMode != null) {
								if (memento.authMode.equals(blob.get("authMode")))
									blobsByAuthMode.add(blob);
							}
						}
						
						if (blobsByAppId.size() == 0 && blobsByAuthMode.size() == 0)
							throw new AuthenticationException.NotImplemented("Cannot get token blob for appId=" + memento.appId + ", authMode=" + memento.authMode);
					}
					memento.setState(Memento.STATE_PREPARE_LOGIN_OK);
				}
			}else
				throw new AuthenticationException.OtherReasons("Prepare login unhandled state " + memento.getState());
		}
	}

	/**
	 * Entry point for IVerifyPassword; the Memento is built from the session's saved state, so a
	 * pending token choice is resumed here as well.
	 */
	public void verifyPassword(ISession userSession, IUser user, ICredential credential, Map<String, String> params)
			throws AuthenticationException {
		verifyPassword(userSession, user, credential, new Memento(userSession), params);
	}

	private void verifyPassword(ISession userSession, IUser user, ICredential credential, Memento memento, Map<String, String> params)
			throws AuthenticationException {
		// The credential must be a UserCredential, and its clear password, which is the OTP, must
		// be non-null.
		Preconditions.ensureParametersNotNull(credential);
		String otp = ((UserCredential) credential).getPassword().getClearValue();
		Preconditions.ensureParametersNotNull(otp);
		// A memento already at PREPARE_LOGIN_OK comes from an earlier login, so preparation
		// starts again and the OTP is always verified.
		if (memento.getState() == Memento.STATE_PREPARE_LOGIN_OK)
			memento.setState(Memento.STATE_GET_ASSIGNED_TOKEN);
		if (memento.getState() != Memento.STATE_PREPARE_LOGIN_OK) {
			if (autoRetry){
				
				// Prepare Auto Retry Login
				prepareAutoRetryLogin(userSession, user, credential, memento, params);
				if (memento.getState() != Memento.STATE_PREPARE_LOGIN_OK)
					throw new AuthenticationException.OtherReasons("Failed to prepare login");
				
				Iterator<String> uuidListItr = memento.getTokenUuidList().iterator();
				Token token;
				String tokenSrl;
				String tokenUuid;
				
				logger.info("User ID = [" + user.getId() + "], Number of Assigned Token(s) = [" + memento.getTokenUuidList().size() + "]");
				
				// Keeps track of the current iteration 
				int counter = 1;
				
				// State variable to keep track of token verification result(s)
				boolean successful = false;
				
				// Loop through all available assigned OATH Token and verify accordingly
				while (uuidListItr.hasNext()) {
					token = new TokenRepository().findTokenByUUID(context.getServerSession(), uuidListItr.next(), true, params);
					tokenSrl = token.getSerialNum();
			        
					// Retrieve token's identifier
					tokenUuid = token.getUUID();

					// params is copied before appId and authMode are added, so the caller's map is
					// left unchanged.
					if (params == null) params = new HashMap<String, String>(); else params = new HashMap<String, String>(params);
					params.put("appId",  memento.appId);
					params.put("authMode", memento.authMode);
					
					// An AuthenticationException from any token but the last moves on to the next
					// token, and the last token's exception is rethrown. With three tokens where
					// the OTP matches only the third, counter goes 1, 2, 3 and the method returns
					// after the third verifyOTP.
					try{
						logger.debug("Verifying Token [" + counter + "] : " + tokenUuid + " (OATH-" + tokenSrl + ")");
						
						// Verify entered OTP against current iteration Token 
						TokenServiceImpl.getTokenService("OATH").verifyOTP(userSession, tokenUuid, otp, params);
						successful = true;
						
					}catch(AuthenticationException authExc){
						
						// If Token verification fails and there are more Tokens need to be verified on, proceed to next Token verification
						if (counter < memento.getTokenUuidList().size()){
							logger.debug("Token [" + counter + "] " + tokenUuid + " (OATH-" + tokenSrl + ") : Verification failed, proceed to next Token verification.");
							counter ++;
							continue;
						}else{
							logger.debug("Token [" + counter + "] " + tokenUuid + " (OATH-" + tokenSrl + ") : Verification failed.");
							logger.debug("Verification failed on all available Token(s).");
							throw authExc;
						}								
					}
					
					// Success on any token ends the method at once, so later tokens are not tried.
					if (successful){
						logger.debug("Token [" + counter + "] " + tokenUuid + " (OATH-" + tokenSrl + ") : Verification succeeded.");
						return;
					}	
				}
			}else{
				// A non-null Challenge means the user must choose a token; it is thrown as a
				// ChallengeResponse, and the saved SELECT_TOKEN state lets the next call continue
				// from there.
				Challenge challenge = prepareLogin(userSession, user, credential, memento, params);

				if (challenge != null) {
					throw AuthenticationException.ChallengeResponse.newInstance(challenge.toChallengeTO());

				}
				if (memento.getState() != Memento.STATE_PREPARE_LOGIN_OK)
					throw new AuthenticationException.OtherReasons("Failed to prepare login");

				// Retrieve corresponding OATH Token using UUID
				Token token = new TokenRepository().findTokenByUUID(context.getServerSession(), memento.getTokenUuid(), true, params);
				
				// Retrieve token's identifier
				String tokenUuid = token.getUUID();
				
				if (params == null) params = new HashMap<String, String>(); else params = new HashMap<String, String>(params);
				params.put("appId",  memento.appId);
				params.put("authMode", memento.authMode);
				
				// Verify entered OTP against selected/preferred OATH Token
				TokenServiceImpl.getTokenService("OATH").verifyOTP(userSession, tokenUuid, otp, params);
			}
		}
	}

	/**
	 * Preparation state shared across requests: only state and tokenUuid go into the JSON, while
	 * tokenUuidList, appId and authMode last only for the current call.
	 */
	static class Memento {

		public static final String CHALLENGE_ATTRIBUTE_STATE = "OathTokenLoginState";
		static final String PARAM_Token_PreferredBySerialNum = "token.serialNum.preferred";

		/**
		 * States are saved as plain ints in the JSON, so renumbering them would misread states
		 * already stored in sessions.
		 */
		public static final int STATE_GET_ASSIGNED_TOKEN = 0;
		public static final int STATE_SELECT_TOKEN = 1;
		public static final int STATE_TOKEN_FOUND = 2;
		public static final int STATE_PREPARE_LOGIN_OK = 3;

		private String JSON_STATE = "state";
		private String JSON_TOKENUUID = "tokenUuid";

		private int state = STATE_GET_ASSIGNED_TOKEN;
		private String tokenUuid;
		private List<String> tokenUuidList;
		private String appId;
		private String authMode;
		
		/**
		 * Missing or empty session state leaves the defaults of state 0 and no token. org.json's
		 * optInt and optString yield 0 and an empty string for absent keys, so {"state":1}
		 * restores SELECT_TOKEN with an empty tokenUuid. Unparsable JSON is logged and also leaves
		 * the defaults.
		 */
		public Memento(ISession session) {
			String s = null;
			if (session != null)
				s = session.getAttribute(CHALLENGE_ATTRIBUTE_STATE);
			if (s != null && s.length() != 0) {
				try {
					JSONObject json = new JSONObject(s);
					setState(json.optInt(JSON_STATE));
					setTokenUuid(json.optString(JSON_TOKENUUID));
				}
				catch (JSONException e) {
					logger.error("Failed to create new Memento object, reason: " + e.getMessage(), e);
				}
			}
		}

		public int getState() {
			return state;
		}

		public void setState(int state) {
			this.state = state;
		}

		public String getTokenUuid() {
			return tokenUuid;
		}

		public void setTokenUuid(String tokenUuid) {
			this.tokenUuid = tokenUuid;
		}

		public void setChallangeAttributeState(Session session) {
			session.setAttribute(CHALLENGE_ATTRIBUTE_STATE, toString());
		}

		/**
		 * Holds only the state and tokenUuid keys that the constructor reads back.
		 */
		public String toString() {
			JSONObject json = new JSONObject();
			JSONUtil.put(json, JSON_STATE, state);
			JSONUtil.put(json, JSON_TOKENUUID, tokenUuid);
			return json.toString();
		}

		public List<String> getTokenUuidList() {
			return tokenUuidList;
		}

		public void setTokenUuidList(List<String> tokenUuidList) {
			this.tokenUuidList = tokenUuidList;
		}
	}
}
