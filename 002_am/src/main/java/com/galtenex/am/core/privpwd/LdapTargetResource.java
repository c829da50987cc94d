/*
 * Connects the password core to an LDAP directory through JNDI. It reads host, port and base DN
 * from the owning target resource once, in initialize, which must run before any other call. Every
 * operation opens a fresh simple-bind context through createContext, does its work and closes it
 * through closeContext. A failed bind surfaces as a CredVerificationException, so a successful
 * testConnection or verifyLogin is just a bind that did not throw. changePassword binds as the
 * user with the old password, while resetPassword binds with the resource's privileged credential;
 * both then send an LdapRFC3062 extended operation.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

public class LdapTargetResource implements
		IPasswordTargetResourceHandler,
		IConnectorFeature.ITestConnection,
		IConnectorFeature.IVerifyLogin,
		IConnectorFeature.IChangePassword,
		IConnectorFeature.IResetPassword {
	/**
	 * Set by initialize; testConnection, resetPassword and getUpdatePasswordMode dereference it,
	 * so they cannot run before initialize.
	 */
	private IPasswordTargetResource targetResource;
	private static Logger logger = Logger.getLogger(LdapTargetResource.class);
	/**
	 * Copied from the resource attributes in initialize; later attribute edits are not seen until
	 * initialize runs again.
	 */
	private String host;
	private int port;
	private String baseDN;
	public static final String ATTR_HOST = "host";
	public static final String ATTR_PORT = "port";
	public static final String ATTR_BASE_DN = "baseDN";

	/**
	 * These definitions must stay declared above ATTRIBUTE_DEFINITIONS: static fields initialise
	 * in textual order, so moving the array higher would fill it with nulls.
	 */
	public static final AttributeDefinition DEF_HOST = new AttributeDefinition(
			ATTR_HOST, AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, true);
	/**
	 * Declares 389 as the default value for the port attribute.
	 */
	public static final AttributeDefinition DEF_PORT = new AttributeDefinition(
			ATTR_PORT, AttributeTO.DataType.INTEGER,
			AttributeTO.EncryptionFlag.NO, true).setDefaultValue(389);
	public static final AttributeDefinition DEF_BASE_DN = new AttributeDefinition(
			ATTR_BASE_DN, AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, true);

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		targetResource = (IPasswordTargetResource) baseObj;
		host = targetResource.getAttributeStringValueWithDefault(ATTR_HOST);
		port = targetResource.getAttributeIntegerValueWithDefault(ATTR_PORT);
		baseDN = targetResource
				.getAttributeStringValueWithDefault(ATTR_BASE_DN);
	}

	/**
	 * The first four entries are constants inherited from the implemented interfaces. The map
	 * below is built from this array, so it must be declared after it.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
			LdapTargetResource.DEF_TEST_CONNECTION_USER,
			LdapTargetResource.DEF_TEST_CONNECTION_PASSWORD,
			LdapTargetResource.DEF_UPDATE_PASSWORD_MODE,
			LdapTargetResource.DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL,
			LdapTargetResource.DEF_HOST,
			LdapTargetResource.DEF_PORT,
			LdapTargetResource.DEF_BASE_DN
	};

	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
			.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	/**
	 * Binds with the testConnectionUser and testConnectionPassword attributes. Reaching the
	 * success log after closeContext means the bind worked, since createContext throws on failure.
	 */
	public void testConnection() {
		MethodLogger ml = MethodLogger.enter(logger, "LdapConnector: test connection",
				targetResource.getId());

		logger.info("Initializing user and password");
		String user = targetResource.getAttributeStringValueWithDefault("testConnectionUser");
		String password = targetResource.getAttributeStringValueWithDefault("testConnectionPassword");

		logger.info("Connection testing for user : " + user);
		logger.info("Creating context");
		LdapContext ctx = this.createContext(user, password);
		closeContext(ctx);

		logger.info("Test connection succeed");
		ml.exit();
	}

	/**
	 * The bind itself is the check: a wrong password makes createContext throw
	 * CredVerificationException, which reaches the caller unchanged.
	 */
	public void verifyLogin(IUCMCredential credential) {
		MethodLogger ml = MethodLogger.enter(logger, "LdapConnector: verify login",
				credential.getId()+"@"+this.host);

		logger.info("Initializing user and password");
		String user = credential.getUserId();
		String password = credential.getPassword().getClearValue();

		logger.info("Verifying password for user : " + user);
		logger.info("Creating context");
		LdapContext ctx = this.createContext(user, password);
		closeContext(ctx);

		logger.info("Verify password succeed");
		ml.exit();
	}

	public void changePassword(IUCMCredential credential, Password newPassword) {
		MethodLogger ml = MethodLogger.enter(logger, "LdapConnector: change password",
				credential.getId()+"@"+this.host);

		logger.info("Initializing user and password");
		String user = credential.getUserId();
		String password = credential.getPassword().getClearValue();

		logger.info("Change password for user : " + user);
		logger.info("Creating context");
		LdapContext ctx = this.createContext(user, password);

		logger.info("Changing password");
		try {
			// The old password authenticates the bind and is also sent in the request alongside
			// the new one.
			ctx.extendedOperation(new LdapRFC3062(user, baseDN, password,
					newPassword.getClearValue()));
		} catch (Exception e) {
			String msg = "Change password fails. Message : "
				+ e.getLocalizedMessage();
			logger.error(msg, e);
			// Exit is logged here because the throw skips the exit at the end; the finally still
			// closes the context on both paths.
			ml.exit();
			throw new UCMException.CredChangePwdException(msg, e);
		} finally {
			closeContext(ctx);
		}

		logger.info("Change password succeed");
		ml.exit();
	}

	public void resetPassword(IUCMCredential credential, Password newPassword) {
		MethodLogger ml = MethodLogger.enter(logger, "LdapConnector: reset password",
				credential.getId()+"@"+this.host);

		logger.info("Initializing user and password");
		// Binds as the resource's privileged account rather than as the target user, so the user's
		// current password is not needed.
		IUCMCredential privCredential = targetResource
				.getPrivilegedCredential();
		String userPriv = privCredential.getUserId();
		String passwordPriv = privCredential.getPassword().getClearValue();
		String user = credential.getUserId();

		logger.info("Reset password for user : " + user
				+ ", using privilege user : " + userPriv);
		logger.info("Creating context");
		LdapContext ctx = this.createContext(userPriv, passwordPriv);

		logger.info("Resetting password");
		try {
			// The old password is null because the privileged bind, not the user's own password,
			// authorises the change.
			ctx.extendedOperation(new LdapRFC3062(user, baseDN, null, newPassword
					.getClearValue()));
		} catch (Exception e) {
			String msg = "Reset password fails. Message : "
				+ e.getLocalizedMessage();
			logger.error(msg, e);
			ml.exit();

			throw new UCMException.CredResetPwdException(msg, e);
		} finally {
			closeContext(ctx);
		}

		logger.info("Reset password succeed");
		ml.exit();
	}

	/**
	 * Read from the resource on every call rather than cached in initialize.
	 */
	public int getUpdatePasswordMode() {
		return targetResource
				.getAttributeIntegerValueWithDefault("UpdatePasswordMode");

	}

	/**
	 * Returns an open context or throws; it never returns null, so callers do not check for null.
	 */
	private LdapContext createContext(String user, String password) {
		MethodLogger ml = MethodLogger.enter(logger, "LdapConnector: create context",
				user);
		logger.info("Initialize environment");
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + this.host + ":" + this.port);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		// The user id is treated as a relative name: uid=alice with base DN ou=people,dc=corp
		// binds as uid=alice,ou=people,dc=corp.
		env.put(Context.SECURITY_PRINCIPAL, user + "," + this.baseDN);
		env.put(Context.SECURITY_CREDENTIALS, password);

		LdapContext ctx = null;
		logger.info("Creating context");
		try {
			ctx = new InitialLdapContext(env, null);
		} catch (Exception e) {
			String msg = "Creating context fails. Message : "
				+ e.getLocalizedMessage();
			logger.error(msg, e);
			throw new UCMException.CredVerificationException(msg, e);
		} finally {
			// The finally logs the exit on both the success path and the throw path.
			ml.exit();
		}

		return ctx;
	}

	/**
	 * A close failure is only logged, so it cannot replace the result or the exception of an
	 * operation that calls this from a finally block.
	 */
	private void closeContext(LdapContext ctx) {
		try {
			ctx.close();
		} catch (Exception e) {
			logger.warn("Closing context fails. Message : "
				+ e.getLocalizedMessage(), e);
		}
	}
}
