/*
 * Handles login with tokens of the REQUIRED_TOKEN_MODEL in two steps chosen by params. With
 * generateActivationCode, an OTP made by the SMS token service under a token policy becomes the
 * shared secret for a server activation code. That code is built from the ALEA param and the
 * static vector of the user's token batch, and both codes are sent back by throwing a
 * ChallengeResponse. Without that key, the credential's clear password is verified by the token
 * service against the user's token. Both paths go through checkAndAssignToken, which reuses the
 * user's assigned token of the model or assigns the first activated one.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.core.impl.SmsOtpTokenPolicy;
import com.galtenex.am.core.tokenmgmt.ITokenBatch;
import com.galtenex.am.core.tokenmgmt.ITokenPolicy;
import com.galtenex.am.core.tokenmgmt.ITokenService;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.core.tokenmgmt.TokenAssignment;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.core.tokenmgmt.TokenServiceImpl;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.TokenConsts;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class VascoDP4WebLogin implements ILoginHandler, IModuleFeature.IHasAttributeDefinitions {

	static Logger logger = Logger.getLogger(VascoDP4WebLogin.class);
	
	private IServerContext serverContext;
	private LoginModule completeModule;// all needed data of this login module

	/**
	 * Token service taken from the server context singleton at construction, independent of
	 * initialize.
	 */
	private ITokenService gts = J2seServerContext.getInstance().getTokenService();
	/**
	 * Ids of the module's configured token policy and event notification policy; each stays null
	 * when initialize finds no such attribute.
	 */
	private String tokenPolicyId;
	private String eventNotificationPolicyId;

	public static final String REQUIRED_TOKEN_MODEL = "WEB10";

	public static final String CHALLENGE_ACTIVATIONCODE_CODE="ActivationCode";
	public static final String ATTR_EventNotificationPolicy = "EventNotificationPolicy";
	/**
	 * Links the module to an event notification policy object; it is the one definition in
	 * ATTRIBUTE_DEFINITIONS and its map.
	 */
	public static final AttributeDefinition DEF_EVENT_NOTIFICATION_POLICY = new AttributeDefinition(ATTR_EventNotificationPolicy, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
					.setObjectClassChoiceList(EnumConstant.ObjectClass.EventNotificationPolicy);
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {DEF_EVENT_NOTIFICATION_POLICY};
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	/**
	 * Token policy attribute, limited to TokenPolicy objects handled by SmsOtpTokenPolicy;
	 * initialize reads its value by name.
	 */
	public static final AttributeDefinition DEF_TOKEN_POLICY = new AttributeDefinition("TokenPolicy", AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.TokenPolicy)
			.setHandlerClassChoiceList(SmsOtpTokenPolicy.class);;

	/**
	 * One repository per handler, created in the constructor and reused by the lookups below.
	 */
	private TokenRepository repository;

	public VascoDP4WebLogin(){
		repository = new TokenRepository();
	}

	@Override
	public void initialize(IServerContext ctx, IBaseObject module) {
		this.serverContext = ctx;
		ILoginModule loginModule = (ILoginModule)module;
		completeModule = RealmRepository.getInstance().getCompleteLoginModule(loginModule.getId());

		// Each policy attribute is optional; a missing one leaves the matching id field null.
		IBaseObject tokpolicy = completeModule.getAttributeBaseObjectValue(DEF_TOKEN_POLICY.getName());
		if(tokpolicy!=null)
		{
			this.tokenPolicyId = tokpolicy.getId();
		}
		IBaseObject eventNotification = completeModule.getAttributeBaseObjectValue(ATTR_EventNotificationPolicy);
		if(eventNotification!=null)
		{
			this.eventNotificationPolicyId = eventNotification.getId();
		}
		logger.info("VascoDP4WEBLogin initialized");
	}

	private Challenge generateUserActivationCode(SessionContext sessionContext, String[] seedsFromApp,
										   Map<String, String> params) throws AuthenticationException{
		// Uses the token service registered under SMS, separate from gts, to create the user
		// activation code.
		ITokenService ts = TokenServiceImpl.getTokenService("SMS");
		String usedTokenPolicyId = tokenPolicyId;
		ITokenPolicy policy = null;
		// A tokenPolicyId param overrides the configured policy only when the lookup finds it.
		// Example: configured id A and param B found gives B; param C not found leaves A.
		if(params.get("tokenPolicyId")!=null)
		{
			policy = (ITokenPolicy)PolicyRepository.getInstance().findPolicyById(
					serverContext.getServerSession(), params.get("tokenPolicyId"), EnumConstant.ObjectClass.TokenPolicy);
			if(policy!=null)
			{
				usedTokenPolicyId=policy.getId();
			}
		}
		// Fills in the configured event notification policy only if the caller gave none, writing
		// into the caller's params map.
		if(params.get("eventNotificationPolicyId") == null && eventNotificationPolicyId != null){
			params.put("eventNotificationPolicyId", eventNotificationPolicyId);
		}
		// No token UUID is passed, and the result is cast to Challenge, so the service must return
		// that type.
		return (Challenge)ts.generateOTP(sessionContext.getSession(), null, usedTokenPolicyId, seedsFromApp, params);
	}

	private Challenge generateServerActivationCode(SessionContext sessionContext, String sharedSecret,
												   Map<String, String> params) throws AuthenticationException{

		/*check and assign WEB10 token to the current user first*/
		Token assignedToken = checkAndAssignToken(sessionContext, params);

		/*generate server activation code*/
		Map<String, String> acParams = new HashMap<String, String>();
		// An absent or empty ALEA aborts here, after checkAndAssignToken has already run and
		// possibly assigned a token.
		acParams.put("ALEA", params.get("ALEA"));
		if(params.get("ALEA") == null || params.get("ALEA").length() == 0){
			logger.error("ALEA is empty!");
			throw new AuthenticationException("Failed to generate Server Activation Code because ALEA is empty!");
		}

		// Reloads the token by UUID before reading its batch id, then loads the batch to get its
		// static vector.
		assignedToken = repository.findTokenByUUID(serverContext.getServerSession(), assignedToken.getUUID(), false, null);
		ITokenBatch tokenBatch = repository.findTokenBatchById(serverContext.getServerSession(), assignedToken.getBatch().getId(), true, null);
		acParams.put("staticVector", tokenBatch.getStaticVector());
		// An absent or empty static vector also aborts with AuthenticationException.
		if(tokenBatch.getStaticVector() == null || tokenBatch.getStaticVector().length() == 0){
			logger.error("Static Vector is empty!");
			throw new AuthenticationException("Failed to generate Server Activation Code because Static Vector is empty!");
		}
		logger.info("is logger debugEnabled()? " + logger.isDebugEnabled());

		if(logger.isDebugEnabled()){
			logger.debug("tokenUUID=" + assignedToken.getUUID() + ", ALEA=" + acParams.get("ALEA") + ", staticVector=" + acParams.get("staticVector"));
		}
		// The user activation code's OTP serves as the shared secret; the result is tagged with
		// the token UUID so authenticate can pass it on.
		Challenge challenge = (Challenge)gts.generateActivationCode(serverContext.getServerSession(), assignedToken.getUUID(), sharedSecret, acParams);
		challenge.setAttribute("tokenUUID", assignedToken.getUUID());
		return challenge;
	}

	/**
	 * Returns the user's token of the model, assigning one when needed. It throws if no activated
	 * token of the model exists. Otherwise the first assignment with the required model is
	 * returned, or, failing that, the first search result is assigned via gts. Example: the search
	 * finds T1 and T2 and the user holds only another model, so T1 is assigned and returned.
	 */
	private Token checkAndAssignToken(SessionContext sessionContext, Map<String, String> params) throws AuthenticationException{
		/*first check if WEB10 token assigned to current user, if yes, get it and do next steps*/
		/*if not, assign it then get it*/
		List<Token> tokens;
		Map<TokenConsts.TokenSearchKeys, String> searchCriteria = new HashMap<TokenConsts.TokenSearchKeys, String>();
		searchCriteria.put(TokenConsts.TokenSearchKeys.MODEL_EQUALS, REQUIRED_TOKEN_MODEL);
		searchCriteria.put(TokenConsts.TokenSearchKeys.STATUS_EQUALS, EnumConstant.ObjectStatus.Activated.name());
		tokens = repository.findTokens(serverContext.getServerSession(), "", searchCriteria, false, params);
		if(tokens == null || tokens.size() == 0){
			throw new AuthenticationException("No active token with model " + REQUIRED_TOKEN_MODEL + " found.");
		}
		List<String> tokenUUIDs = new ArrayList<String>();
		for(Token token : tokens){
			tokenUUIDs.add(token.getUUID());
		}
		String userUUID = sessionContext.getUser().getUUID();
		List<String> holderUUIDs = new ArrayList<String>();
		holderUUIDs.add(userUUID);
		List<TokenAssignment> assignments = new TokenRepository().findTokenAssignmentsByHolderOrTokenUUIDs(serverContext.getServerSession(), "", holderUUIDs, null, params);
		boolean isTokenAssigned = false;
		Token assignedToken = null;
		if(assignments != null && assignments.size() != 0){
			for(TokenAssignment assignment : assignments){
				if(!assignment.getToken().getModel().equals(REQUIRED_TOKEN_MODEL)){
					continue;
				}
				isTokenAssigned = true;
				assignedToken = assignment.getToken();
				if(logger.isDebugEnabled()){
					logger.debug("user already has following token assigned, tokenUUID=" + assignedToken.getUUID());
				}
				break;
			}
		}else{
			isTokenAssigned = false;
		}

		if(!isTokenAssigned){
			if(logger.isDebugEnabled()){
				logger.debug("Auto assign token to user, tokenUUID=" + tokenUUIDs.get(0));
			}
			gts.assignToken(serverContext.getServerSession(), "", tokenUUIDs.get(0), userUUID, params);
			assignedToken = tokens.get(0);
		}
		return assignedToken;
	}

	@Override
	public void authenticate(SessionContext sessionContext, ICredential credential, Map<String, String> params)
			throws AuthenticationException {
		if(logger.isTraceEnabled()){
			logger.trace("Entering login method ...");
		}

		Preconditions.ensureParametersNotNull(sessionContext);

		// Activation codes are made only when params holds generateActivationCode; every other
		// call, including one with null params, is handled as an OTP login.
		if(params != null && params.containsKey("generateActivationCode")){
			String[] seeds;
			String seed = params.get("inputSeeds");
			// A missing inputSeeds yields an empty seed array; otherwise the single value becomes
			// a one-element array.
			if(seed == null){
				seeds = new String[0];
			}else{
				seeds = new String[]{seed};
			}
			/*generate user activation code*/
			Challenge userActivationCode = generateUserActivationCode(sessionContext, seeds, params);
			if(logger.isDebugEnabled()){
				logger.debug("userActivationCode is generated");
			}
			/*generate server activation code*/
			Challenge serverActivationCode = generateServerActivationCode(sessionContext, userActivationCode.getSecureAttribute("otp").getClearValue(), params);
			if(logger.isDebugEnabled()){
				logger.debug("serverActivationCode is generated");
			}
			/*return these to UI*/
			Challenge challenge = new Challenge();//generate a new Challenge
			challenge.setAttribute("tokenUUID", serverActivationCode.getAttribute("tokenUUID"));
			challenge.setSecureAttribute("userActivationCode", userActivationCode.getSecureAttribute("otp"));
			challenge.setSecureAttribute("serverActivationCode", new Password(serverActivationCode.getAttribute("activationCode")));
			challenge.setAttribute("snSuffix", serverActivationCode.getAttribute("snSuffix"));
			challenge.setCode(CHALLENGE_ACTIVATIONCODE_CODE);
			challenge.setMessage(CHALLENGE_ACTIVATIONCODE_CODE);
			// Thrown to deliver the codes, so this branch never returns normally.
			throw new AuthenticationException.ChallengeResponse(challenge.toChallengeTO());
		}else{
			/*check the credential first*/
			Preconditions.ensureParametersNotNull(credential);

			// The credential must be a UserCredential; any other ICredential type fails the cast.
			String otp = ((UserCredential) credential).getPassword().getClearValue();
			Preconditions.ensureParametersNotNull(otp);

			// Ensures a token is assigned before verifying, so a first login may assign one as a
			// side effect.
			Token assignedToken = checkAndAssignToken(sessionContext, params);
			if(params == null){
				params = new HashMap<String, String>();
			}
			// authMode SG and challenge 0 go into the map handed to verifyOTP; a non-null map from
			// the caller is changed in place.
			params.put("authMode", "SG");
			params.put("challenge", "0");
			if(logger.isDebugEnabled()){
				logger.debug("authMode="+(params == null ? null : params.get("authMode")));
			}
			gts.verifyOTP(serverContext.getServerSession(), assignedToken.getUUID(), otp, params);
		}
	}

	/**
	 * Both accessors return the shared static definitions built once for the class.
	 */
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

}
