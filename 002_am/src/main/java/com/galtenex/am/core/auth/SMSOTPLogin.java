/*
 * Runs a two-pass SMS one-time-password login. A call with a blank password generates and sends an
 * OTP through the SMS token service and throws ChallengeResponse; the next call carries the OTP
 * and is verified against a token UUID. With the one-OTP-per-user setting on, the UUID of the
 * latest token is saved on the user's login account when it is sent, and an answer bound to an
 * older token is rejected. initialize reads the token and notification policy ids from the full
 * login module, and that module keys the login account.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.core.impl.SmsOtpTokenPolicy;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.tokenmgmt.ITokenPolicy;
import com.galtenex.am.core.tokenmgmt.ITokenService;
import com.galtenex.am.core.tokenmgmt.TokenServiceImpl;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SMSOTPLogin implements ILoginHandler, IModuleFeature.IHasAttributeDefinitions, IModuleFeature.IGenerateChallenge, IModuleFeature.IVerifyPassword {
	static Logger logger = Logger.getLogger(SMSOTPLogin.class);
	private IServerContext serverContext;
	/**
	 * Full module fetched by id in initialize; it backs all attribute reads and keys the user's
	 * login account.
	 */
	private LoginModule completeModule;
	private String tokenPolicyId;
	/**
	 * Both ids stay null when the module leaves the attribute unset.
	 */
	private String eventNotificationPolicyId;
	public static final String ATTR_OneOTPPerUser = "SMSOneOTPPerUser";
	
	@Override
	public void initialize(IServerContext serverContext, IBaseObject module) {
		this.serverContext = serverContext;
		ILoginModule loginModule = (ILoginModule)module;
		completeModule = RealmRepository.getInstance().getCompleteLoginModule(loginModule.getId());
		
		IBaseObject tokpolicy = completeModule.getAttributeBaseObjectValue(DEF_TOKEN_POLICY.getName());
		if (tokpolicy != null)
			tokenPolicyId = tokpolicy.getId();
		IBaseObject eventNotification = completeModule.getAttributeBaseObjectValue(DEF_EVENT_NOTIFICATION_POLICY.getName());
		if (eventNotification != null)
			eventNotificationPolicyId = eventNotification.getId();
		
		
		logger.info("SMSOTPLogin initialized");
	}
	
	@Override
	public Challenge generateChallenge(SessionContext sessionContext,
			String[] seedsFromApp, Map<String,String> params) throws AuthenticationException {
		ITokenService ts = TokenServiceImpl.getTokenService("SMS");
		String usedTokenPolicyId = tokenPolicyId;
		ITokenPolicy policy;
		// A caller-supplied tokenPolicyId wins only if it is found in the policy cache; an unknown
		// id falls back to the configured policy.
		if (params.get("tokenPolicyId") != null){
			policy = (ITokenPolicy)PolicyRepository.getInstance().getCachedPolicy(params.get("tokenPolicyId"), EnumConstant.ObjectClass.TokenPolicy);
			if (policy != null)
				usedTokenPolicyId = policy.getId();
		}
		// The configured notification policy goes into params only when the caller gave none, so
		// params must be a mutable map.
		if (params.get("eventNotificationPolicyId") == null && eventNotificationPolicyId != null)
			params.put("eventNotificationPolicyId", eventNotificationPolicyId);
		return (Challenge)ts.generateOTP(sessionContext.getSession(), null, usedTokenPolicyId, seedsFromApp, params);
		
	}
	
	void saveLatestTokenUUID(SessionContext sessionContext, Challenge ch, Map<String,String> params) {
		// Nothing is stored unless one-OTP-per-user applies; otherwise the newest token UUID
		// overwrites the last one and the login accounts are saved.
		if (!isOneOTPPerUser(params))
			return ;
		
		// The session user must be a User instance for the cast in the next lines.
		LoginAccount acc = (LoginAccount)sessionContext.getUser().getLoginAccount(completeModule.getId());
		if (acc == null) acc = new LoginAccount(completeModule.getId());
		acc.setCustomAttr("tokenUUID", ch.getAttribute("tokenUUID"));
		((User)sessionContext.getUser()).setLoginAccount(completeModule.getId(), acc);
		((User)sessionContext.getUser()).saveLoginAccounts();
		
	}
	
	String getLatestTokenUUID(SessionContext sessionContext, Map<String,String> params) {
		// Null when the setting is off or the user has no login account for this module.
		if (!isOneOTPPerUser(params))
			return null;
		
		LoginAccount acc = (LoginAccount)sessionContext.getUser().getLoginAccount(completeModule.getId());
		if (acc == null)
			return null;
		String uuid = acc.getCustomAttrs().optString("tokenUUID");
		if (uuid == null)
			throw new RuntimeException("Why tokenUUID is still null");
		
		return uuid;
		
	}
	
	@Override
	public void authenticate(SessionContext sessionContext, ICredential credential,
			Map<String,String> params) throws AuthenticationException {
		if (logger.isTraceEnabled()) logger.trace("Entering login method ...");

		Preconditions.ensureParametersNotNull(sessionContext);
		// The credential must be a UserCredential.
		String otp = ((UserCredential)credential).getPassword().getClearValue();
		
		// A null params becomes an empty map, so the later puts in generateChallenge do not fail.
		if (params == null)
			params = new HashMap<String, String>();
		SmsOtpTokenHandler.setServiceContextAuthn(params);
		
		
		// Blank input such as "  " counts as no OTP and starts a new send.
		if (otp == null || otp.trim().length() == 0) {// no OTP given: generate and send a new one
			// An optional inputSeeds value is passed on as a one-element seed array.
			String seed = params.get("inputSeeds");
			String[] seeds = new String[0];
			if (seed != null)
				seeds = new String[]{seed};

			Challenge challenge = generateChallenge(sessionContext, seeds, params);
			// The token UUID is saved before the throw so the next call can check the answer
			// against it.
			saveLatestTokenUUID(sessionContext,challenge, params);
			throw new AuthenticationException.ChallengeResponse(challenge.toChallengeTO());
		}
		
		Preconditions.ensureParametersNotNull(credential);
		Preconditions.ensureParametersNotNull(otp);
		
		String tokenUUID1 = getLatestTokenUUID(sessionContext, params);
		
		String tokenUUID2 = credential.getPassword().getChallenge()!=null?credential.getPassword().getChallenge().getAttribute("tokenUUID"):null;
		
		// Example: the account holds token B after a resend, but the client answers the challenge
		// for token A, so the login is denied; if either UUID is missing, the check is skipped.
		if (tokenUUID1 != null && tokenUUID2 != null &&
				!tokenUUID1.equals(tokenUUID2)){
			throw new AuthenticationException.DeniedByPolicy("Token UUID is not the latest one when One Current SMS Per User policy is enabled");
		}
		// Verifies against the saved UUID when there is one, else against the UUID from the
		// credential's challenge.
		TokenServiceImpl.getTokenService("SMS").verifyOTP(
				sessionContext.getSession(), tokenUUID1!=null?tokenUUID1:tokenUUID2, otp, params);
		
	}
	

	
	public static final AttributeDefinition DEF_OneOTPPerUser = new AttributeDefinition(ATTR_OneOTPPerUser,
			AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(false); 
	
	public boolean isOneOTPPerUser(Map<String,String> params){
		// Only the string "true" in params turns the setting on; any other value leaves the
		// decision to the module attribute, which defaults to false.
		if (params!= null && "true".equals(params.get(DEF_OneOTPPerUser.getName())))
			return true;
		return completeModule.getAttributeBooleanValueWithDefault(DEF_OneOTPPerUser.getName());
	}
	
	public static final AttributeDefinition DEF_TOKEN_POLICY = new AttributeDefinition("TokenPolicy",
			AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false).setObjectClassChoiceList(EnumConstant.ObjectClass.TokenPolicy).setHandlerClassChoiceList(new Class[]{SmsOtpTokenPolicy.class}); 
	public static final AttributeDefinition DEF_EVENT_NOTIFICATION_POLICY = new AttributeDefinition("EventNotificationPolicy",
			AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false).setObjectClassChoiceList(EnumConstant.ObjectClass.EventNotificationPolicy); 
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[]{DEF_TOKEN_POLICY, DEF_EVENT_NOTIFICATION_POLICY, DEF_OneOTPPerUser};
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}
	
	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
	
	
	@Override
	public void verifyPassword(ISession userSession, IUser user,
			ICredential credential, Map<String, String> params)
			throws AuthenticationException {
		// The session must be a Session; a context is built from the full module and the whole
		// two-pass logic in authenticate is reused.
		SessionContext scx = SessionContext.newSessionContext(completeModule, (Session)userSession);
		authenticate(scx, credential, params);
	}
	
}
