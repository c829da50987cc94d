/*
 * Authenticates a user with the single dynamic-code token of type "SHDLDC" assigned to them.
 * initialize must run first, because it binds the login module and creates the token repository.
 * authenticate delegates to verifyPassword, which looks up the token and then takes one of three
 * paths based on the credential's challenge and response. It either verifies a challenge response,
 * issues a new challenge by throwing ChallengeResponse, or verifies a one-time password through
 * the token service.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.tokenmgmt.ITokenService;
import com.galtenex.am.core.tokenmgmt.ShanghaiDonglianDynamicCodeToken;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ShanghaiDonglianDCLogin implements ILoginHandler, IModuleFeature.IVerifyPassword, IModuleFeature.IHasAttributeDefinitions {
	private static Logger logger = Logger.getLogger(ShanghaiDonglianDCLogin.class);
	
	private IServerContext serverContext;
	/**
	 * Resolved at construction from the J2SE server context singleton, not from the context later
	 * passed to initialize.
	 */
	private ITokenService tokenService = J2seServerContext.getInstance().getTokenService();
	private ILoginModule loginModule;
	
	private TokenRepository repo;
	private ShanghaiDonglianDynamicCodeToken shdcTokenHandler;
	
	/**
	 * The base object is cast to ILoginModule, so it must be one. repo is created here, so this
	 * must run before verifyPassword.
	 */
	public void initialize(IServerContext serverContext, IBaseObject baseObj) {
		this.loginModule = (ILoginModule) baseObj;
		
		repo = new TokenRepository();
		shdcTokenHandler = new ShanghaiDonglianDynamicCodeToken();
	}
	
	
	
	/**
	 * Find assigned tokens of user. Throw exception if user has no assigned token, or user has more than 1 token
	 */
	private Token getAssignedToken(IUser user) throws AuthenticationException {
		// Exactly one matching token is required, so zero tokens and two or more tokens both raise
		// TokenNotFound, each with its own message.
		List<Token> tokens = repo.findAssignedTokens(user, null, "SHDLDC", null);
		if (tokens.size() == 0) {
			throw new AuthenticationException.TokenNotFound("User has no assigned token");
		} else if (tokens.size() > 1) {
			throw new AuthenticationException.TokenNotFound("User has more than one token");
		}
		
		return tokens.get(0);
	}
	
	/**
	 * Handle the password verification by token. Token must be assigned to the user first.
	 * 
	 * If no response is given, a challenge is generated and returned through an exception;
	 * otherwise the response is verified by the token service.
	 */
	public void authenticate(SessionContext sessionContext, 
			ICredential credential, Map<String, String> params) 
			throws AuthenticationException {
		verifyPassword(sessionContext.getSession(), sessionContext.getUser(), credential, params);
	}

	/**
	 * No attributes are defined. This field must stay declared before ATTRIBUTE_DEFINITIONS_MAP,
	 * whose initializer reads it.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {};
	
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	/**
	 * @see IModuleFeature.IVerifyPassword
	 */
	public void verifyPassword(ISession userSession, IUser user, ICredential credential, Map<String, String> params) 
			throws AuthenticationException {
		
		// The token lookup comes first, so a user without exactly one token fails before the
		// credential is examined.
		Token token = getAssignedToken(user);
		
		ChallengeTO challenge = credential.getPassword().getChallenge();
		String response = credential.getPassword().getClearValue();
		
		// A challenge carrying authentication code 18888 marks the second step, and the response
		// is checked against that challenge's "challenge" attribute. Without it, a null or empty
		// response asks for a new challenge, and any other response is treated as a one-time
		// password.
		if (challenge != null && challenge.getAuthenticationCode() == 18888) {
			// challenge response case
			this.tokenService.verifyResponse(userSession, token.getUUID(), challenge.getAttribute("challenge"), response, params);
		} else {
			// new session
			// if response not empty, OTP, else challenge
			if (response == null || response.length() <= 0) {
				// challenge
				Challenge generatedChallenge = (Challenge)this.tokenService.generateChallenge(userSession, token.getUUID(), params);
				// The generated challenge reaches the caller only through this exception. The
				// token service's result is cast to Challenge, so it must return one.
				throw new AuthenticationException.ChallengeResponse(generatedChallenge.toChallengeTO());
			} else {
				// OTP						
				this.tokenService.verifyOTP(userSession, token.getUUID(), response, params);
			}
		}
	}

}
