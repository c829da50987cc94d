/*
 * Accepts a login that was authenticated elsewhere, optionally narrowed by a list of allowed
 * client and type pairs and by a shared secret. initialize loads the complete module once, and
 * authenticate reads both settings from that copy. Each check runs only when its setting is
 * present, so a module with neither setting accepts every call.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.Map;

import org.apache.log4j.Logger;

/*
 * Trusts an externally authenticated login, optionally checking a shared secret
 * and a list of allowed users
 */
public class TrustExternalLoginHandler implements ILoginHandler, IModuleFeature.IHasAttributeDefinitions
		{

	static Logger logger= Logger.getLogger(TrustExternalLoginHandler.class);

  	private ILoginModule module;
	private IBaseObject completeModule;
	private IServerContext serverContext;

	public static String ATTR_hashScheme="hashScheme";
	public static String ATTR_sharedSecret="sharedSecret";
	public static String ATTR_usersRestriction="UsersRestriction";
	
	public static AttributeDefinition DEF_sharedSecret=new  AttributeDefinition(ATTR_sharedSecret,AttributeTO.DataType.STRING,AttributeTO.EncryptionFlag.YES,false);
	public static AttributeDefinition DEF_usersRestriction = new AttributeDefinition(ATTR_usersRestriction,AttributeTO.DataType.MULTISTRING,AttributeTO.EncryptionFlag.NO,false);
	
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS={DEF_sharedSecret,DEF_usersRestriction};
	public static final Map ATTRIBUTE_DEFINITIONS_MAP=AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	
	public IAttributeDefinition[] getAttributeDefinitions(){
		return ATTRIBUTE_DEFINITIONS;
	}
	public Map getAttributeDefinitionMap(){
		return ATTRIBUTE_DEFINITIONS_MAP;
	}
	
	/**
	 * Must run before authenticate; module settings are read once here, so later edits to the
	 * module are not seen until initialize runs again.
	 */
	public void initialize(IServerContext serverContext, IBaseObject module){
		this.serverContext = serverContext;
		this.module= (ILoginModule) module;
		completeModule = this.serverContext.getQueryService().getCompleteObject(serverContext.getServerSession(),this.module, null, null);
	}

	public void authenticate(SessionContext sessionCtx, ICredential context, Map<String,String> params)
		throws AuthenticationException {
		// Entries are compared as exact strings, with the client id and the numeric client type
		// joined by a comma: client id svc with type 3 must match the entry svc,3. A match also
		// requires a user with that id to exist. If no entry matches, VerificationFailed is
		// thrown.
		String[] userRestrictions = completeModule.getAttributeStringMultiValues(ATTR_usersRestriction);
		if(userRestrictions!=null && userRestrictions.length>0){
			boolean userMatched=false;

			// restriction entries have the form "userId,clientType"
			String userId = sessionCtx.getClientId();
			// Built from an int, so clientType is never null; only a null client id falls back to
			// an empty string.
			String clientType = new Integer(sessionCtx.getClientType()).toString();
			StringBuilder userClientTypeSB = new StringBuilder(userId!=null?userId:"").
				append(",").append(clientType!=null?clientType:"");

			for (String userRestriction : userRestrictions) {
				if (!userRestriction.equals(userClientTypeSB.toString()))
					continue;

				IUser user = J2seServerContext.getInstance().
				getQueryService().findUserById(Session.SERVER_SESSION,
					userId, null);
			
				if (user == null)
					throw new AuthenticationException.VerificationFailed("Invalid user. User must be from Default Store with no segment.");
				userMatched=true;
				break;
			}
			if(!userMatched)
				throw new AuthenticationException.VerificationFailed("User not matched with Users Restriction list.");
		}
			
		String password = null;
		if (context.getPassword() != null)
			password = context.getPassword().getClearValue();
		// When a non-empty secret is configured, the credential's password must equal it exactly,
		// and a missing password fails. With no secret set, no password is checked.
		String sharedSecret = completeModule.getAttributeStringValue(ATTR_sharedSecret);
		if(sharedSecret!=null && sharedSecret.length()!=0) {
			if(!sharedSecret.equals(password))
				throw new AuthenticationException.VerificationFailed();
		}
	}

	public Class<? extends ICredential> getCredentialImpl()
	{
		return UserCredential.class;
	}
	
	
}
