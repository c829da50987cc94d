/*
 * Handles login for users holding an activated token of the REQUIRED_TOKEN_MODEL through one
 * authenticate entry point that picks a step from the keys in params. A challenge request or an
 * assignToken request answers by throwing AuthenticationException.ChallengeResponse, which carries
 * attributes such as register and staticVector. A registrationRequest or a plain login passes the
 * credential's clear password to the token service. The assignedToken field is shared state: only
 * isTokenAssignedToUser and assignTokenToUser set it, and the registration and plain-login
 * branches read it, so on a given instance one of the first two steps has to run before them.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.tokenmgmt.ITokenBatch;
import com.galtenex.am.core.tokenmgmt.ITokenService;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.core.tokenmgmt.TokenAssignment;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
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

public class VascoDP110Login implements ILoginHandler, IModuleFeature.IHasAttributeDefinitions {

	static Logger logger = Logger.getLogger(VascoDP110Login.class);

	private IServerContext serverContext;
	private LoginModule completeModule;// all needed data of this login module

	/**
	 * Token service taken from the server context singleton when the instance is built, so it is
	 * available even before initialize runs.
	 */
	private ITokenService gts = J2seServerContext.getInstance().getTokenService();

	public static final String REQUIRED_TOKEN_MODEL = "DP110";

	public static final String CHALLENGE_CHALLENGE_STRING = "ChallengeString";

	/**
	 * Token found or assigned for the current user by isTokenAssignedToUser or assignTokenToUser;
	 * it stays set on the instance across calls, and the registration and login branches of
	 * authenticate dereference it.
	 */
	Token assignedToken;
	
	@Override
	public void initialize(IServerContext ctx, IBaseObject module) {
		this.serverContext = ctx;
		// The cast throws ClassCastException if the module passed in is not an ILoginModule; its
		// id is then used to load the complete module.
		ILoginModule loginModule = (ILoginModule)module;
		completeModule = RealmRepository.getInstance().getCompleteLoginModule(loginModule.getId());
		logger.info("VascoDP110Login initialized");
	}

	/**
	 * Returns the challenge string for the DP110 token; currently a fixed value.
	 * @return challengeString
	 * @throws AuthenticationException
	 */
	private String generateChallengeString(SessionContext sessionContext, String[] seedsFromApp,
										   Map<String, String> params) throws AuthenticationException{
		// Returns a constant and ignores the session, seeds and params it is given.
		return "1234567890123456";
	}

	/**
	 * check if the requested user already has DP110 token assigned.
	 * @param params
	 * @return true if already assigned
	 */
	private boolean isTokenAssignedToUser(SessionContext sessionContext, Map<String, String> params) throws AuthenticationException{
		List<Token> tokens;
		Map<TokenConsts.TokenSearchKeys, String> searchCriteria = new HashMap<TokenConsts.TokenSearchKeys, String>();
		searchCriteria.put(TokenConsts.TokenSearchKeys.MODEL_EQUALS, REQUIRED_TOKEN_MODEL);
		searchCriteria.put(TokenConsts.TokenSearchKeys.STATUS_EQUALS, EnumConstant.ObjectStatus.Activated.name());
		TokenRepository repository = new TokenRepository();
		tokens = repository.findTokens(serverContext.getServerSession(), "", searchCriteria, false, params);
		// At least one activated token of the model must exist anywhere; otherwise this throws
		// instead of returning false.
		if(tokens == null || tokens.size() == 0){
			throw new AuthenticationException("No active token with model=" + REQUIRED_TOKEN_MODEL + " found.");
		}else{
			String userUUID = sessionContext.getUser().getUUID();
			List<String> holderUUIDs = new ArrayList<String>();
			holderUUIDs.add(userUUID);
			// Looks up assignments by holder only (the token UUID list is null), using the current
			// user's UUID.
			List<TokenAssignment> assignments = new TokenRepository().findTokenAssignmentsByHolderOrTokenUUIDs(serverContext.getServerSession(), "", holderUUIDs, null, params);
			if(assignments != null && assignments.size() != 0){
				boolean isTokenAlreadyAssigned = false;
				// The first assignment whose token has the required model wins: for assignments of
				// model X and then REQUIRED_TOKEN_MODEL, the first is skipped, the second is
				// cached in assignedToken and true is returned.
				for(TokenAssignment assignment : assignments){
					if(!assignment.getToken().getModel().equals(REQUIRED_TOKEN_MODEL)){
						continue;
					}
					assignedToken = assignment.getToken();
					isTokenAlreadyAssigned = true;
					if(logger.isDebugEnabled()){
						logger.debug("user " + sessionContext.getUser().getId() + " already has following token assigned, tokenSerialNum=" + assignedToken.getSerialNum());
					}
					break;
				}
				if(!isTokenAlreadyAssigned){
					if(logger.isDebugEnabled()){
						logger.debug("user " + sessionContext.getUser().getId() + " has no token with model=" + REQUIRED_TOKEN_MODEL +" assigned.");
					}
				}
				return isTokenAlreadyAssigned;
			}
			if(logger.isDebugEnabled()){
				logger.debug("user " + sessionContext.getUser().getId() + " has no token assigned.");
			}
			// Reached when the user has no assignments at all; assignedToken keeps whatever value
			// an earlier call left.
			return false;
		}
	}

	/**
	 * Returns early when a token of the model is already assigned, with assignedToken then already
	 * pointing at it. Otherwise it searches for activated tokens matching the model, the
	 * tokenSerialNumber param and a fixed vendor value, and assigns the first match. params must
	 * be non-null because it is read directly.
	 */
	private void assignTokenToUser(SessionContext sessionContext, Map<String, String> params) throws AuthenticationException{
		if(isTokenAssignedToUser(sessionContext, params)){
			return;
		}
		List<Token> tokens;
		Map<TokenConsts.TokenSearchKeys, String> searchCriteria = new HashMap<TokenConsts.TokenSearchKeys, String>();
		searchCriteria.put(TokenConsts.TokenSearchKeys.MODEL_EQUALS, REQUIRED_TOKEN_MODEL);
		searchCriteria.put(TokenConsts.TokenSearchKeys.SERIALNUM_EQUALS, params.get("tokenSerialNumber"));
		searchCriteria.put(TokenConsts.TokenSearchKeys.VENDOR_EQUALS, "VASCO");
		searchCriteria.put(TokenConsts.TokenSearchKeys.STATUS_EQUALS, EnumConstant.ObjectStatus.Activated.name());
		TokenRepository repository = new TokenRepository();
		tokens = repository.findTokens(serverContext.getServerSession(), "", searchCriteria, false, params);
		if(tokens == null || tokens.size() == 0){
			throw new AuthenticationException("No active token with model=" + REQUIRED_TOKEN_MODEL
					+ " and serialNum=" + params.get("tokenSerialNumber") + " found.");
		}
		List<String> tokenUUIDs = new ArrayList<String>();
		for(Token token : tokens){
			tokenUUIDs.add(token.getUUID());
		}
		String userUUID = sessionContext.getUser().getUUID();
		if(logger.isDebugEnabled()){
			logger.debug("Auto assign token to user, tokenUUID=" + tokenUUIDs.get(0));
		}
		// Only the first match is assigned, even if the search returned several; the same entry is
		// cached so later steps use it.
		gts.assignToken(serverContext.getServerSession(), "", tokenUUIDs.get(0), userUUID, params);
		assignedToken = tokens.get(0);
		
	}

	@Override
	public void authenticate(SessionContext sessionContext, ICredential credential, Map<String, String> params)
			throws AuthenticationException {
		if(logger.isTraceEnabled()){
			logger.trace("Entering login method ...");
		}
		// A null session context is rejected before any branch runs; params and credential are
		// checked only in the branches that need them.
		Preconditions.ensureParametersNotNull(sessionContext);

		// Branch order matters: when params holds several step keys, only the first one in the
		// order generateChallengeString, assignToken, registrationRequest is honoured.
		if(params != null && params.containsKey("generateChallengeString")){
			String[] seeds;
			String seed = params.get("inputSeeds");
			// A missing inputSeeds yields an empty seed array; otherwise the single value becomes
			// a one-element array.
			if(seed == null){
				seeds = new String[0];
			}else{
				seeds = new String[]{seed};
			}
			String challengeString = generateChallengeString(sessionContext, seeds, params);
			Challenge challenge = new Challenge();
			challenge.setAttribute("challengeString", challengeString);
			// register=true tells the caller the user holds no token of the model yet. When one is
			// assigned, its batch's static vector is returned instead, with null sent as an empty
			// string.
			if(!isTokenAssignedToUser(sessionContext, params)){
				challenge.setAttribute("register", "true");
			}else{
				challenge.setAttribute("register", "false");
				ITokenBatch tokenBatch = new TokenRepository().findCompleteTokenBatchById(serverContext.getServerSession(), assignedToken.getBatch().getId(), null);
				challenge.setAttribute("staticVector", tokenBatch.getStaticVector() == null ? "" : tokenBatch.getStaticVector());
			}
			challenge.setCode(CHALLENGE_CHALLENGE_STRING);
			challenge.setMessage(CHALLENGE_CHALLENGE_STRING);
			// The challenge is returned by throwing, so this branch never completes normally.
			throw new AuthenticationException.ChallengeResponse(challenge.toChallengeTO());
		}else if(params != null && params.containsKey("assignToken")){
			//assign the token, then return the static vector of its batch
			assignTokenToUser(sessionContext, params);
			Challenge challenge = new Challenge();
			ITokenBatch tokenBatch = new TokenRepository().findCompleteTokenBatchById(serverContext.getServerSession(), assignedToken.getBatch().getId(), null);
			challenge.setAttribute("staticVector", tokenBatch.getStaticVector() == null ? "" : tokenBatch.getStaticVector());
			challenge.setCode("AssignToken");
			challenge.setMessage("AssignToken");
			throw new AuthenticationException.ChallengeResponse(challenge.toChallengeTO());
		}else if(params != null && params.containsKey("registrationRequest")){

			Preconditions.ensureParametersNotNull(credential);

			// The credential must be a UserCredential; any other ICredential type fails the cast.
			String otp = ((UserCredential) credential).getPassword().getClearValue();
			Preconditions.ensureParametersNotNull(otp);
			logger.debug("registrationRequest, tokenSerialNumber="+params.get("tokenSerialNumber")+", challengeString="+params.get("challengeString"));
			if(params == null){
				params = new HashMap<String, String>();
			}
			params.put("authMode", "MM");
			// Uses the token cached in assignedToken; authMode MM is written into the caller's
			// params map, which is then handed to the token service.
			gts.changeEncryptedStaticPasswordEs(serverContext.getServerSession(), assignedToken.getUUID(), otp, params);
		}else{
			Preconditions.ensureParametersNotNull(credential);

			String otp = ((UserCredential) credential).getPassword().getClearValue();
			Preconditions.ensureParametersNotNull(otp);
			// In the default branch params may be null, so a fresh map is created before authMode
			// is set.
			if(params == null){
				params = new HashMap<String, String>();
			}
			params.put("authMode", "MM");
			// authenticate returns normally only if verifyOTP does not throw.
			gts.verifyOTP(serverContext.getServerSession(), assignedToken.getUUID(), otp, params);
		}
	}

	/**
	 * Declares no configurable attributes: both accessors return null rather than empty
	 * collections.
	 */
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return null;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return null;
	}

}
