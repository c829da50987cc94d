/*
 * Checks a user's password by doing an LDAP simple bind with the user's DN and clear-text
 * password, and passes password resets on to the configured user store handler. initialize must
 * run first. It caches the server context, the module's store id, the UseUserUserStore flag and a
 * repository over that store, and the other methods read all of these. authenticate hands off to
 * verifyPassword, which finds the DN, picks the LDAP store, binds and closes the context. When the
 * bind fails, it turns the directory's error text into a typed AuthenticationException by matching
 * "data NNN" fragments.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.IUserStoreHandler;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.util.UUIDUtil;
import com.galtenex.am.infra.LdapConnector;
import com.galtenex.am.infra.LdapUserStore;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.apache.log4j.Logger;

/**
 * The login module that binds to LDAP directory for authentication.
 * A user must be in a LDAP user store for this to work.
 */

public class LdapLogin implements ILoginHandler, IModuleFeature.IVerifyPassword, IModuleFeature.IResetPassword {
	static Logger logger = Logger.getLogger(LdapLogin.class);
	
	private LoginModule loginModule;
	private IServerContext serverContext;
	private String storeId;
	private UserRepository userRepo;
	
	/**
	 * When true, the DN and the bind target come from the store encoded in the user's UUID rather
	 * than the module's store; it is set only in initialize, and the attribute definition defaults
	 * it to false.
	 */
	private boolean useUserUserStore=false;
	
	public static final String ATTR_USE_USER_USERSTORE = "UseUserUserStore";
	
	@Override
	public void initialize(IServerContext serverContext, IBaseObject module)
			throws QueryException {
		this.serverContext = serverContext;
		// The cast requires the module to be a LoginModule; any other type throws
		// ClassCastException here.
		loginModule = (LoginModule)module;
		storeId = loginModule.getUserStore().getId();
		useUserUserStore = loginModule.getAttributeBooleanValueWithDefault(ATTR_USE_USER_USERSTORE);
		// The repository searches the module's own store and is used when the user lives in a
		// different store.
		userRepo = new UserRepository(loginModule.getUserStore());
	}

	@Override
	public void authenticate(SessionContext sessionCtx, ICredential context,
			Map<String, String> params) throws AuthenticationException {
		// The session and user come from the session context, and params are passed on unchanged.
		verifyPassword(sessionCtx.getSession(), sessionCtx.getUser(), context, params);
	}
	
	/**
	 * Escape control characters from s
	 */
	static String escapeControlChars(String s) {
		StringBuffer esc = new StringBuffer();
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isISOControl(c) && !Character.isWhitespace(c)) {
				int code = (int)c;
				esc.append("\\u").append(Integer.toHexString(code));
			}
			else {
				esc.append(c);
			}
		}
		return esc.toString();
	}

	@Override
	public void verifyPassword(ISession userSession, IUser user, ICredential credential, Map<String, String> params) throws AuthenticationException {
		String userUUID = user.getUUID();
		String password = credential.getPassword().getClearValue();
		// A null or whitespace-only password is rejected before any lookup or bind, with a message
		// label attached for display.
		if ( password == null || password.trim().length() == 0 ) {
			AuthenticationException e = new AuthenticationException.DeniedByPasswordLengthPolicy("Password should not be empty");
			e.setMessageLabel("Lbl_PASSWORD_IS_EMPTY");
			throw e;
		}		
		// login could only succeed if attrs exist in the user store for which user is homed.
		String dn = null;
		try {
			// The user's own DN is used when the flag is set or when the user already belongs to
			// the module's store. Otherwise the user is looked up by id in the module's store, so
			// that the DN matches the store being bound.
			if ((useUserUserStore)||(storeId.equals(UUIDUtil.getUserStoreId(userUUID)))) {
				dn = user.getDN();
			}
			else{
				IBaseObject baseObject = userRepo.findUserById(serverContext.getServerSession(), user.getId());
				if (baseObject != null)
					dn = baseObject.getDN();
			}
			
			// A missing DN, including when the repository lookup returns null, fails before any
			// connection is opened.
			if (dn == null) {
				throw new AuthenticationException.UserNotFound("Could not find LDAP DN for user "+user.getId());
			}
			
			// The store chosen matches where the DN came from; getUserStoreHandler throws
			// SystemFailure if the handler is not an LdapUserStore.
			LdapUserStore store = this.getUserStoreHandler( useUserUserStore ? UUIDUtil.getUserStoreId(userUUID): storeId );
			
			// If this call returns, the bind succeeded and the password is accepted; a rejected
			// bind arrives as a NamingException.
			DirContext dirContext = LdapConnector.getInitialDirContext(store, "simple", dn, password, true);
			
			// now we know user is at the right place and logon success. The connection is now closed.
		
			dirContext.close();
		}
		catch(NamingException e) {
			logger.warn("Could not bind user "+dn+" to LDAP user store "+storeId );
			// Only javax.naming.AuthenticationException is classified; the escaped message is both
			// searched and attached as the extended message.
			if (e instanceof javax.naming.AuthenticationException) {
				String errorMsg = escapeControlChars(e.getMessage());
				logger.warn(e.getMessage());
				// The checks run in sequence and the first match throws. For example, a message
				// containing "data 775" produces DeniedByPolicyMaxFailedAttemptsReached with
				// extended code "775".
				if (errorMsg.indexOf("data 52e")>-1) {
					throw new AuthenticationException.VerificationFailed("invalid credentials")
					.withExtendedCodeHex("52e")
					.withExtendedMessage(errorMsg);
					
				}

				// This pattern requires a trailing comma. If the module store's
				// BypassWorkstationCheck attribute is true, the method returns normally, so
				// verification succeeds even though the bind failed.
				if (errorMsg.indexOf("data 531,")>-1) {
					IUserStore userStore = (IUserStore)RealmRepository.getInstance().getCachedAuthnObjectById(EnumConstant.ObjectClass.UserStore, storeId);
					boolean allowByPassWorkstationRestriction = userStore.getAttributeBooleanValueWithDefault("BypassWorkstationCheck");
					if (allowByPassWorkstationRestriction) {
						return;
					} else {
						throw new AuthenticationException.DeniedByPolicy("not permitted to logon at this workstation")
						.withExtendedCodeHex("531")
						.withExtendedMessage(errorMsg);
					}
				}
				if (errorMsg.indexOf("data 530")>-1) {
					throw new AuthenticationException.DeniedByPolicy("not permitted to logon at this time")
					.withExtendedCodeHex("530")
					.withExtendedMessage(errorMsg);
				}
				if (errorMsg.indexOf("data 533")>-1) {
					throw new AuthenticationException.AccountNotEnabled("account disabled")
					.withExtendedCodeHex("533")
					.withExtendedMessage(errorMsg);
					
				}
				if (errorMsg.indexOf("data 775")>-1) {
					AuthenticationException authEx = new AuthenticationException.DeniedByPolicyMaxFailedAttemptsReached("user account locked");
					authEx.withExtendedCodeHex("775");
					authEx.setExtendedMessage(errorMsg);
					throw authEx;
				}
				if (errorMsg.indexOf("data 701")>-1) {
					throw new AuthenticationException.AccountTimeInvalid("account expired")
					.withExtendedCodeHex("701")
					.withExtendedMessage(errorMsg);
				}
				if (errorMsg.indexOf("data 525")>-1) {
					throw new AuthenticationException.UserNotFound("User "+user.getId()+" not found in store "+storeId)
					.withExtendedCodeHex("525")
					.withExtendedMessage(errorMsg);
				}
				if (errorMsg.indexOf("data 532")>-1) {
					throw new AuthenticationException.DeniedByPolicy("Password has expired, change your password first")
					.withExtendedCodeHex("532")
					.withExtendedMessage(errorMsg);
				}
				if (errorMsg.indexOf("data 773")>-1) {
					throw new AuthenticationException.DeniedByPolicy("User must reset password")
					.withExtendedCodeHex("773")
					.withExtendedMessage(errorMsg);
				}
			}
			else {
				// Naming errors other than authentication failures are logged at error level
				// before falling through.
				logger.error( e );
			}
			// Any failure not matched above, whether an unrecognised code or a non-authentication
			// naming error, ends up as OtherReasons carrying the raw message.
			throw new AuthenticationException.OtherReasons(e.getMessage());
		}
	}
	
	/**
	 * Looks up the handler for the given id in the server context; a missing handler or one of
	 * another type is logged and reported as SystemFailure.
	 */
	private LdapUserStore getUserStoreHandler(String storeId) throws AuthenticationException {
		IUserStoreHandler handler = serverContext.getUserStoreHandler(storeId);
		if (handler instanceof LdapUserStore) {
			return (LdapUserStore)handler;
		}
		logger.info("UserStore handler is not found or not an instance of LdapUserStore, id="+storeId+", handler="+handler);
		throw new AuthenticationException.SystemFailure("UserStore handler is not found or not an instance of LdapUserStore, id="+storeId);
	}

	// ==================== IModuleFeature ====================
	
	/**
	 * Attribute definition.
	 */
	public static final IAttributeDefinition DEF_USE_USER_USERSTORE = new AttributeDefinition(ATTR_USE_USER_USERSTORE, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.FALSE);
	
	/**
	 * Attribute definition.
	 */
	public static final IAttributeDefinition _DEF_REQUIRE_USERSTORE = new AttributeDefinition("_RequireUserStore", AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.TRUE);

	/**
	 * Definitions.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS =  { _DEF_REQUIRE_USERSTORE, DEF_USE_USER_USERSTORE };

	/**
	 * Definition map.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	/**
	 * Get definitions.
	 * @return attribute definitions.
	 */
	public IAttributeDefinition[] getAttributeDefinitions() {
		// The same static array is returned on every call, so changing it affects every instance.
		return ATTRIBUTE_DEFINITIONS;
	}

	/**
	 * Get definition map.
	 * @return the map of definitions.
	 */	
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}


	@Override
	public void resetPassword(IEditableUser targetUser, Password newPassword, Map<String, String> params) throws AuthenticationException {
		
		// The reset always goes to the module's configured store, whatever the UseUserUserStore
		// setting.
		IUserStoreHandler userStoreHandler = getUserStoreHandler(storeId);
		IModuleFeature.ResultEx resultEx = null;
		AuthResult authResult = null;
		// The extended reset interface is tried first; any responses it returns are copied into a
		// local AuthResult.
		if ( userStoreHandler instanceof IModuleFeature.IResetPasswordEx ) {
			authResult = new AuthResult();
			resultEx = ((IModuleFeature.IResetPasswordEx)userStoreHandler).resetPasswordEx(targetUser, newPassword, params);
			if (resultEx != null && resultEx.getResponses() != null) {
				authResult.getResponses().putAll(resultEx.getResponses());
			}
		}
		else if ( userStoreHandler instanceof IModuleFeature.IResetPassword ) {
			authResult = new AuthResult();
			((IModuleFeature.IResetPassword)userStoreHandler).resetPassword(targetUser, newPassword, params);
		}
		else {
			// A handler that implements neither reset interface is reported as NotImplemented,
			// naming the target user's store.
			throw new AuthenticationException.NotImplemented("Fuction \"Reset Password\" is not supported for userStore "+targetUser.getUserStore().getId());
		}
		
	}



	
}
