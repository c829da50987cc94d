/*
 * Checks credentials against an FTP server with the Apache Commons Net FTPClient, using the host
 * and port cached by initialize. testConnection and verifyLogin connect, log in, log out and
 * disconnect. Every failure surfaces as CredVerificationException. The FTP protocol never changes
 * or resets passwords here. Those calls, and getUpdatePasswordMode, go to a second password target
 * resource handler chosen by the password.update.connector attribute. initialize loads and
 * initializes that handler, and the constructor limits which handler classes that attribute may
 * choose from.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.UUIDUtil;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.log4j.Logger;

public class FTPTargetResource implements IPasswordTargetResourceHandler,
		IConnectorFeature.ITestConnection, IConnectorFeature.IVerifyLogin,
		IConnectorFeature.IChangePassword, IConnectorFeature.IResetPassword {

	private static Logger logger = Logger.getLogger(FTPTargetResource.class);

	private IPasswordTargetResource targetResource;

	/**
	 * host and port are read once in initialize, so later attribute edits need a new initialize to
	 * take effect.
	 */
	private String host = null;
	private int port = 0;
	/**
	 * Stays null unless the connector attribute points to a password target resource. In that case
	 * change and reset throw, and getUpdatePasswordMode returns -1.
	 */
	private IPasswordTargetResourceHandler handlerPasswordUpdateConnector;
	private IBaseObject boCompletePasswordUpdateConnector;

	public static final String ATTR_HOST = "host";
	public static final String ATTR_PORT = "port";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_CLIENT_LAUNCHING_TIMEOUT = "checkout.launchingTimeout";
	public static final String ATTR_PASSWORD_UPDATE_CONNECTOR = "password.update.connector";

	public static final AttributeDefinition DEF_HOST = new AttributeDefinition(
			ATTR_HOST, AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, true);

	/**
	 * An unset port falls back to 21 through this default when initialize reads it.
	 */
	public static final AttributeDefinition DEF_PORT = new AttributeDefinition(
			ATTR_PORT, AttributeTO.DataType.INTEGER,
			AttributeTO.EncryptionFlag.NO, true).setDefaultValue(21);

	/**
	 * The choices are the connector enum names, returned in sorted order by getNames.
	 */
	public static final AttributeDefinition DEF_TYPE = new AttributeDefinition(
			ATTR_TYPE, AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, false)
			.setChoiceList(connector.getNames());

	public static final AttributeDefinition DEF_CLIENT_LAUNCHING_TIMEOUT = new AttributeDefinition(
			ATTR_CLIENT_LAUNCHING_TIMEOUT, AttributeTO.DataType.INTEGER,
			AttributeTO.EncryptionFlag.NO, false).setDefaultValue(30);

	/**
	 * This field is not final because each constructor call writes a criteria choice list into
	 * this shared static definition.
	 */
	public static AttributeDefinition DEF_PASSWORD_UPDATE_CONNECTOR = new AttributeDefinition(
			ATTR_PASSWORD_UPDATE_CONNECTOR, AttributeTO.DataType.BASEOBJECT,
			AttributeTO.EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.PasswordTargetResource);

	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
			DEF_HOST, DEF_PORT, DEF_TYPE, DEF_CLIENT_LAUNCHING_TIMEOUT,
			DEF_PASSWORD_UPDATE_CONNECTOR };

	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
			.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	private enum connector {
		// Unix
		Linux, Solaris, HP_UX, SCO, AIX,
		
		// Windows
		Windows_2000, Windows_XP, Windows_2003, Windows_2008, Windows_2012, Windows_7, Windows_8;

		// Additional methods to the enum
		public static String[] getNames() {
			// getNames copies every name into an array and sorts it as plain strings, where
			// uppercase letters sort before lowercase. So SCO comes before Solaris ('C' before
			// 'o'), and Windows_2000 comes before Windows_7.
			String[] str = new String[values().length];
			int i = 0;
			for (connector obj : connector.values()) {
				str[i] = obj.name();
				i++;
			}
			Arrays.sort(str);
			return str;
		}
	}

	/**
	 * The criteria are set on a static definition, so they apply to every instance, not just this
	 * one. They allow exactly five handler classes, combined with OR.
	 */
	public FTPTargetResource() {
		// restrict the password update connector choices to these handler classes
		Disjunction criteria = Restrictions.disjunction();
		criteria.add(Restrictions.eq("handlerClass",
				IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE
						.getShortHandlerClass()));
		criteria.add(Restrictions.eq("handlerClass",
				IUCMConstant.TargetResource.TELNET_UNIX_TARGET_RESOURCE
						.getShortHandlerClass()));
		criteria.add(Restrictions.eq("handlerClass",
				IUCMConstant.TargetResource.WINDOWS_TARGET_RESOURCE
						.getShortHandlerClass()));
		criteria.add(Restrictions.eq("handlerClass",
				IUCMConstant.TargetResource.NETWORK_DEVICE_TARGET_RESOURCE
						.getShortHandlerClass()));
		criteria.add(Restrictions.eq("handlerClass",
				IUCMConstant.TargetResource.CONNECTOR_WINDOWS
						.getShortHandlerClass()));
		DEF_PASSWORD_UPDATE_CONNECTOR.setCriteriaChoiceList(criteria);
	}

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		this.targetResource = (IPasswordTargetResource) baseObj;
		this.host = targetResource.getAttributeStringValueWithDefault(ATTR_HOST);
		this.port = targetResource.getAttributeIntegerValueWithDefault(ATTR_PORT);
		// Only a value that is an IPasswordTargetResource is used. The complete object is loaded
		// through the query service. Its handler is looked up by the user store id from its UUID,
		// the object class and its id. That handler is then initialized with the complete object
		// before any later delegation.
		IBaseObject bo=targetResource.getAttributeBaseObjectValueWithDefault(ATTR_PASSWORD_UPDATE_CONNECTOR);
		if (bo != null && bo instanceof IPasswordTargetResource) {
			boCompletePasswordUpdateConnector = ctx.getQueryService()
					.getCompleteObject(ctx.getServerSession(),bo, null, null);
			handlerPasswordUpdateConnector = (IPasswordTargetResourceHandler) ctx
					.getModuleHandlerEx(UUIDUtil.getUserStoreId(boCompletePasswordUpdateConnector.getUUID()),
							EnumConstant.ObjectClass.PasswordTargetResource,
							boCompletePasswordUpdateConnector.getId());
			handlerPasswordUpdateConnector.initialize(ctx, boCompletePasswordUpdateConnector);
			
		}
	}

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	@Override
	public void verifyLogin(IUCMCredential credential) {
		MethodLogger methodLogger = MethodLogger.enter(logger, "FTPConnector: verify login", credential.getId());

		String userId = credential.getUserId();
		String password = credential.getPassword().getClearValue();

		// isLogout is true, so the session is closed and the socket disconnected before this
		// returns.
		login(host, port, userId, password, true);
		
		methodLogger.exit();
	}

	@Override
	public void testConnection() {
		MethodLogger methodLogger = MethodLogger.enter(logger, "FTPConnector: test connection", targetResource.getId());
		
		// get user id and password by default value of target resource
		String userId = targetResource.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_USER.getName());
		String password = targetResource.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_PASSWORD.getName());
		
		// login using credentials
		login(host, port, userId, password, true);
		
		methodLogger.exit();
	}

	@Override
	public int getUpdatePasswordMode() {
		// Delegates to the connector's mode. If no connector is configured, it returns -1.
		if (handlerPasswordUpdateConnector != null) {
			return handlerPasswordUpdateConnector.getUpdatePasswordMode();
		}
		return -1;
	}

	/**
	 * Runs in three stages: connect, log in, then an optional log out. methodLogger.exit is called
	 * by hand on each path before a throw. A failed connect throws without calling disconnect.
	 */
	private void login(String host, int port, String userId, String password,
			boolean isLogout) {
		MethodLogger methodLogger = MethodLogger.enter(logger, "FTPConnector: login", "Host: " + host + ", port: " + port
				+ ", user: " + userId);
		
		// initialize variable
		boolean login = false;
		boolean logout = false;

		// initialize FTPClient
		logger.info("Initialize ftp object");
		FTPClient ftpClient = new FTPClient();

		// connect to host
		try {
			logger.info("Connect to host: " + host + ", port: " + port);
			ftpClient.connect(host, port);
		} catch (Exception e) {
			String msg = "Failed to connect. Please check configuration for host: " + host + ", port: " + port + ". Err: " + e.getLocalizedMessage();
			logger.error(msg, e);
			methodLogger.exit();
			throw new UCMException.CredVerificationException(msg, e);
		}
		
		// login
		try {
			logger.info("Login using user: " + userId);
			// FTPClient.login returns false for rejected credentials rather than throwing. That
			// case is handled in the final else branch.
			login = ftpClient.login(userId, password);
		} catch (Exception e) {
			String msg = "Login failed. Err: " + e.getLocalizedMessage();
			logger.error(msg, e);
			disconnect(ftpClient);
			methodLogger.exit();
			throw new UCMException.CredVerificationException(msg, e);
		}
		
		// Logout from server
		if (login) {
			logger.info("Login successful");
			
			if (isLogout) {
				// logout
				try {
					logger.info("Logout");
					logout = ftpClient.logout();
					// A false result throws inside the try, and the catch below rewraps it. The
					// caller then sees "Logout failed. Message : Logout failed".
					if (!logout) {
						logger.error("Logout failed");
						throw new UCMException.CredVerificationException("Logout failed");
					}
					logger.info("Logout succesful");
				} catch (Exception e) {
					String msg = "Logout failed. Message : " + e.getLocalizedMessage();
					logger.warn(msg, e);
					throw new UCMException.CredVerificationException(msg, e);
				} finally {
					// Disconnects whether logout succeeded or failed.
					disconnect(ftpClient);
					methodLogger.exit();
				}
			} else {
				methodLogger.exit();
			}
		} else {
			logger.info("Login failed. Please check username and password !");
			disconnect(ftpClient);
			methodLogger.exit();
			throw new UCMException.CredVerificationException("Login failed. Please check username and password !");
		}
	}

	/**
	 * If disconnect itself throws, that CredVerificationException propagates instead of the
	 * exception the caller was about to throw.
	 */
	private void disconnect(FTPClient ftpClient) {
		MethodLogger methodLogger = MethodLogger.enter(logger, "FTPConnector: disconnect", targetResource.getId());
			
    	// Disconnect from server
    	try {
    		logger.info("Disconnect");
    		ftpClient.disconnect();
    	} catch (Exception e) {
			String msg = "Disconnecting failed. Message : " + e.getLocalizedMessage();
			logger.warn(msg, e);
			throw new UCMException.CredVerificationException(msg, e);
    	} finally {
    		methodLogger.exit();
    	}
    }
	@Override
	public void resetPassword(IUCMCredential credential, Password newPassword) {
		// Reset is forwarded unchanged to the configured connector. It throws UCMException when no
		// connector is set or the connector lacks the reset feature.
		if (handlerPasswordUpdateConnector == null
				|| !(handlerPasswordUpdateConnector instanceof IConnectorFeature.IResetPassword)) {
			throw new UCMException(
					"Target resource handler to update http target target resource password in null or doesn't implement reset password");
		}
		((IConnectorFeature.IResetPassword) handlerPasswordUpdateConnector).resetPassword(
				credential, newPassword);
	}
	
	@Override
	public void changePassword(IUCMCredential credential, Password newPassword) {
		// Change follows the same rule as reset, but requires the change password feature instead.
		if (handlerPasswordUpdateConnector == null
				|| !(handlerPasswordUpdateConnector instanceof IConnectorFeature.IChangePassword)) {
			throw new UCMException(
					"Target resource handler to update http target target resource password in null or doesn't implement change password");
		}
		((IConnectorFeature.IChangePassword) handlerPasswordUpdateConnector).changePassword(
				credential, newPassword);
	}
}
