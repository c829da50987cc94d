/*
 * Checks a one-time password from a token assigned to the user, first settling which token to use
 * through a small state machine kept in an OATHTokenLogin.Memento built from the session. Both
 * authenticate and the public verifyPassword go through the private verifyPassword, which runs
 * prepareLogin until the state reaches 3. When the user holds several tokens, a challenge listing
 * them is thrown instead, and the client answers it on a later call. Once a token UUID is settled,
 * the token is loaded and the vendor's token service verifies the OTP. initialize must run first,
 * since getVendor and the token lookup use the module and server context it stores.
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
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * BRTokenLogin module.
 */
public class BRTokenLogin implements ILoginHandler, IModuleFeature.IHasAttributeDefinitions, IModuleFeature.IVerifyPassword
{
	// -- private attributes

	private IServerContext context;
	/**
	 * Set by initialize through a cast of the base object; the Vendor attribute is read from it.
	 */
	private ILoginModule loginModule;

	private Logger logger = Logger.getLogger(BRTokenLogin.class);


	/**
	 * BRTokenLogin initializer.
	 */
	public void initialize(IServerContext ctx, IBaseObject baseObj)
	{
		this.context = ctx;
		this.loginModule = (ILoginModule) baseObj;
	}


/** Name of the vendor attribute. */
public static final String ATTR_Vendor = "Vendor";

/** Definition of the vendor attribute. */
public static final AttributeDefinition DEF_VENDOR = new AttributeDefinition
(
	ATTR_Vendor,
	AttributeTO.DataType.STRING,
	AttributeTO.EncryptionFlag.NO,
	true
)
.setDefaultValue("BRTOKEN_FM_SAFENET")
.setChoiceList(new String[] {"BRTOKEN", "BRTOKEN_FM_SAFENET"})
;

/**
 * The vendor both filters the user's token assignments and picks the token service that verifies
 * the OTP.
 */
public String getVendor()
{ return this.loginModule.getAttributeStringValueWithDefault(ATTR_Vendor); }


/**
 * BRTokenLogin module supports following module definition attributes:
 */
public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[]
{
DEF_VENDOR
};

/** Defines attributes for this module. */
public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP =
    AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

public IAttributeDefinition[] getAttributeDefinitions() { return ATTRIBUTE_DEFINITIONS; }
public Map<String, IAttributeDefinition> getAttributeDefinitionMap() { return ATTRIBUTE_DEFINITIONS_MAP; }	
	
	
	// -- Login module entry points

	public void authenticate(SessionContext sessionContext, ICredential credential,
			Map<String, String> params) throws AuthenticationException 
	{
		Session session = sessionContext.getSession();

		// The memento is built from the session, and the state machine in prepareLogin reads and
		// advances it.
		OATHTokenLogin.Memento m = new OATHTokenLogin.Memento(session);
		verifyPassword(sessionContext.getSession(), sessionContext.getUser(), 
				credential, m, params);
		
		// Reached only when verifyPassword did not throw; writes the memento's state back to the
		// session.
		if(m != null)
			m.setChallangeAttributeState(session);
	}
	

	/*
	 * States: 0 initial, 1 token selection pending, 2 token selected, 3 ready for OTP verification.
	 */
	private Challenge prepareLogin(ISession session, IUser user, ICredential cred, OATHTokenLogin.Memento memento, Map<String, String> params)
	throws AuthenticationException 
	{
		// Counts loop passes so that a state that never reaches 3 ends in an exception instead of
		// looping forever.
		int n=0;
		try
		{
			// Each pass moves at most one step, so a user with exactly one token goes 0 to 2 to 3
			// in two passes, and the method returns null.
			while (memento.getState() != 3)
			{
				if (logger.isTraceEnabled())
					logger.trace("BRToken prelogin: iteration=" + n + " state=" + memento.getState());

				if (memento.getState() == 0)
				{
					List<Token> tokens;
					tokens = new TokenRepository().findAssignedTokens(user, null, getVendor(), params);
					if (tokens.size() == 0)
						throw new AuthenticationException.TokenNotFound("No token assignments found");
					else if (tokens.size() != 1)
					{
						/*
						 * Multiple choices found
						 */
						Challenge challenge = new Challenge();
						// With two or more tokens the user must choose; state 1 makes the next
						// call read the selection from the challenge response.
						challenge.setCode("-33333");
						challenge.addMsgLabel("Lbl_SelectTokenToUse", null);

						List<String> values = new ArrayList<>();
						List<String> texts = new ArrayList<>();

						for (Token token: tokens)
						{
							values.add(token.getUUID());
							texts.add(token.getModel() + ' ' + token.getSerialNum());
						}

						// Both arrays are filled in the same order, so index i in choiceValues (a
						// UUID) and index i in choiceTexts ("model serial") describe the same
						// token.
						challenge.setAttribute("choiceValues", values.toArray(new String[values.size()]));
						challenge.setAttribute("choiceTexts", texts.toArray(new String[texts.size()]));

						memento.setState(1);
						return challenge;
					}
					else
					{
						/*
						 * Only 1 token assignment found
						 */
						String tokenUuid = tokens.get(0).getUUID();
						memento.setTokenUuid(tokenUuid);
						memento.setState(2);
					}
				}
				
				else if (memento.getState() == 1)
				{
					/*
					 * Check challenge credentials
					 */
					if (cred == null || cred.getPassword() == null || cred.getPassword().getChallenge() == null)
						throw new AuthenticationException.TokenNotFound("Please select a token and return it as selectedChoice of challenge");

					// The client returns the chosen UUID as the challenge's selected choice.
					memento.setTokenUuid(cred.getPassword().getChallenge().getSelectedChoice());
					
					// An empty or missing selection returns the submitted challenge again and
					// leaves the state at 1, so the client is asked once more.
					if (memento.getTokenUuid() == null || memento.getTokenUuid().length() == 0)
					{	
						Challenge challenge = new Challenge();
						challenge.merge(cred.getPassword().getChallenge());
						return challenge;
					}

					// Assignments are queried again so that only a UUID among the user's own
					// tokens is accepted.
					List<Token> assignedTokens = new TokenRepository().findAssignedTokens(user, null, getVendor(), params);
					boolean assigned = false;
					for (Token token: assignedTokens)
					{
						if (memento.getTokenUuid().equals(token.getUUID()))
						{
							assigned = true;
							break;
						}
					}
					if (!assigned)
						throw new AuthenticationException.TokenNotFound("Selected token is not assigned to the user");

					memento.setState(2);
				}
				
				else if (memento.getState() == 2)
				{
					// State 2 needs no further work and moves straight to ready.
					memento.setState(3);
				}
				
				else
					throw new AuthenticationException.OtherReasons("Prepare login unhandled state " + memento.getState());

				n++;
				if (n > 50)
					throw new AuthenticationException.OtherReasons("PreLogin failed to terminate after " + n + " iterations");
			}
			
			return null;
		}
		finally
		{	
			// Runs on return and on exception alike, so a pending selection (state 1) is stored in
			// the session for the next request.
			if (memento != null)
				memento.setChallangeAttributeState((Session) session);
		}
	}

	public void verifyPassword(ISession userSession, IUser user, ICredential credential,
			Map<String, String> params) throws AuthenticationException 
	{
		// Each public call builds its memento from the session, so it resumes any selection
		// already under way.
		verifyPassword(userSession, user, credential, new OATHTokenLogin.Memento(userSession), params);
	}
	

	private void verifyPassword(ISession userSession, IUser user, ICredential credential,
			OATHTokenLogin.Memento memento, Map<String, String> params) throws AuthenticationException 
	{
		Preconditions.ensureParametersNotNull(credential);
		// The credential is cast to UserCredential, and its clear password value is taken as the
		// OTP.
		String otp = ( (UserCredential) credential).getPassword().getClearValue();
		Preconditions.ensureParametersNotNull(otp);
		
		if (memento.getState() != 3)
		{
			Challenge challenge = prepareLogin(userSession, user, credential, memento, params);
			// A pending choice reaches the caller as a ChallengeResponse exception carrying the
			// token list.
			if (challenge != null)
				throw AuthenticationException.ChallengeResponse.newInstance(challenge.toChallengeTO());
			if(memento.getState() != 3)
				throw new AuthenticationException.OtherReasons("Failed to prepare login");
		}
		
		Token token = new TokenRepository().findTokenByUUID(context.getServerSession(), memento.getTokenUuid(), true, params);
		String tokenUuid = token.getUUID();
		
		
		// The service for the configured vendor checks the OTP against the token that was loaded
		// by the UUID from the memento.
		TokenServiceImpl.getTokenService(getVendor()).verifyOTP(userSession, tokenUuid, otp, params);
	}
	
	
}
