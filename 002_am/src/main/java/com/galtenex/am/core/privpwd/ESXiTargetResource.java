package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;
import com.vmware.vim25.AlreadyExists;
import com.vmware.vim25.HostAccountSpec;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.UserNotFound;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Map;

import org.apache.log4j.Logger;

public class ESXiTargetResource implements
		IPasswordTargetResourceHandler,
		IConnectorFeature.IChangePassword,
		IConnectorFeature.IResetPassword,
		IConnectorFeature.IVerifyLogin,
		IConnectorFeature.ITestConnection {

	/**
	 * Holds null until initialize runs, so calling any operation before that fails.
	 */
	public IPasswordTargetResource targetResource;
	public org.apache.log4j.Logger logger = Logger
			.getLogger(ESXiTargetResource.class);

	public static final String ATTR_HOST = "host";
	public static final String ATTR_CLIENT_LAUNCHING_TIMEOUT = "checkout.launchingTimeout";

	private static final AttributeDefinition DEF_HOST = new AttributeDefinition(
			ATTR_HOST, AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, true);

	public static final AttributeDefinition DEF_CLIENT_LAUNCHING_TIMEOUT = new AttributeDefinition(
			ATTR_CLIENT_LAUNCHING_TIMEOUT, AttributeTO.DataType.INTEGER,
			AttributeTO.EncryptionFlag.NO, false).setDefaultValue(30);

	/**
	 * The order here sets the order that getAttributeDefinitions returns, and the map below is
	 * derived from this array.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
			DEF_HOST,
			DEF_UPDATE_PASSWORD_MODE,
			DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL,
			DEF_CLIENT_LAUNCHING_TIMEOUT };

	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
			.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		targetResource = (IPasswordTargetResource) baseObj;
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
	public int getUpdatePasswordMode() {
		// Reads the mode by its definition's name, falling back to the attribute's default when no
		// value is set.
		return targetResource
				.getAttributeIntegerValueWithDefault(DEF_UPDATE_PASSWORD_MODE
						.getName());
	}

	@Override
	public void testConnection() {
		MethodLogger ml = MethodLogger.enter(logger,
				"ESXiConnector: test connection", targetResource.getId());
		// The test credentials come from the resource's test connection attributes, not from a
		// stored credential. login(..., true) closes the session before returning.
		String user = targetResource
				.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_USER
						.getName());
		String password = targetResource
				.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_PASSWORD
						.getName());

		logger.info("Test Connection. User: " + user);
		login(user, password, true);
		logger.info("Test Connection Successful");
		ml.exit();
	}

	@Override
	public void verifyLogin(IUCMCredential credential) {
		MethodLogger ml = MethodLogger.enter(logger,
				"ESXiConnector: verify login", credential.getId());
		String user = credential.getUserId();
		String password = credential.getPassword().getClearValue();

		logger.info("Verify Login. User: " + user);
		// Any failure reaches the caller as CredVerificationException, thrown from login.
		login(user, password, true);
		logger.info("Verify Login Successful");
		ml.exit();
	}

	@Override
	public void changePassword(IUCMCredential credential, Password newPassword) {
		MethodLogger ml = MethodLogger.enter(logger,
				"ESXiConnector: change password", credential.getId());
		String user = credential.getUserId();
		String password = credential.getPassword().getClearValue();
		ServiceInstance si = null;

		logger.info("Change Password. User: " + user);
		// isLogout is false so the session stays open for the update below. The finally block
		// closes it.
		si = login(user, password, false);
		// The account spec names the same user that logged in and carries the new clear text
		// password.
		HostAccountSpec q = new HostAccountSpec();
		q.setId(user);
		q.setPassword(newPassword.getClearValue());
		try {
			logger.info("Changing Password");
			si.getAccountManager().updateUser(q);
			logger.info("Change Password successful");
		} catch (AlreadyExists e) {
			logger.error("User already exist", e);
			throw new UCMException.CredChangePwdException(
					"User already exist");
		} catch (UserNotFound e) {
			logger.error("User not found", e);
			throw new UCMException.CredChangePwdException(
					"User not found");
		} catch (RuntimeFault e) {
			logger.error("Runtime Fault", e);
			throw new UCMException.CredChangePwdException(
					"Runtime Fault");
		} catch (RemoteException e) {
			logger.error("Remote Exception", e);
			throw new UCMException.CredChangePwdException(
					"Remote Exception");
		} finally {
			// This runs on success and on every fault. logout ignores a null session.
			logout(si);
			ml.exit();
		}
	}

	@Override
	public void resetPassword(IUCMCredential credential, Password newPassword) {
		MethodLogger ml = MethodLogger.enter(logger,
				"ESXiConnector: reset password", credential.getId());
		// Reset authenticates with the privileged credential but updates the account of the target
		// credential's user id. The target's current password is never used.
		IUCMCredential privilege = targetResource.getPrivilegedCredential();
		String user = privilege.getUserId();
		String password = privilege.getPassword().getClearValue();
		ServiceInstance si = null;

		logger.info("Reset Password. User: " + credential.getUserId());
		si = login(user, password, false);

		HostAccountSpec q = new HostAccountSpec();
		q.setId(credential.getUserId());
		q.setPassword(newPassword.getClearValue());
		try {
			logger.info("Resetting Password");
			si.getAccountManager().updateUser(q);
			logger.info("Reset Password successful");
		} catch (AlreadyExists e) {
			logger.error("User already exist", e);
			throw new UCMException.CredResetPwdException(
					"User already exist");
		} catch (UserNotFound e) {
			logger.error("User not found", e);
			throw new UCMException.CredResetPwdException(
					"User not found");
		} catch (RuntimeFault e) {
			logger.error("Runtime Fault", e);
			throw new UCMException.CredResetPwdException(
					"Runtime Fault");
		} catch (RemoteException e) {
			logger.error("Remote Exception", e);
			throw new UCMException.CredResetPwdException(
					"Remote Exception");
		} finally {
			logout(si);
			ml.exit();
		}
	}

	/**
	 * Returns an open session when isLogout is false. When isLogout is true, the session it
	 * returns has already been logged out, so callers that pass true ignore the result.
	 */
	private ServiceInstance login(String user, String password,
			boolean isLogout) {
		String host = targetResource
				.getAttributeStringValueWithDefault(DEF_HOST.getName());
		ServiceInstance si = null;

		try {
			logger.info("Login. Host: " + host + ", User: " + user);
			si = new ServiceInstance(new URL("https://" + host + "/sdk"),
					user, password, true);
			logger.info("Login Successful");
		} catch (RemoteException e) {
			String msg = e.getLocalizedMessage();

			// With no message, the exception's class string is matched instead. For example,
			// "class com.vmware.vim25.InvalidLogin" matches .*InvalidLogin.* and yields "Username
			// or Password might be wrong". A class containing NoPermission yields the permission
			// message, and any other class yields "Remote Exception".
			if (msg == null) {
				if (e.getClass().toString().matches(".*NoPermission.*")) {
					logger.error("User might not have permission to login", e);
					throw new UCMException.CredVerificationException(
							"User might not have permission to login");
				} else if (e.getClass().toString().matches(".*InvalidLogin.*")) {
					logger.error("Username or Password might be wrong", e);
					throw new UCMException.CredVerificationException(
							"Username or Password might be wrong");
				} else {
					logger.error("Remote Exception", e);
					throw new UCMException.CredVerificationException(
							"Remote Exception");
				}
			} else if (msg.matches(".*Connection timed out.*")) {
				logger.error("Server might be down", e);
				throw new UCMException.CredVerificationException(
						"Server might be down");
			} else {
				logger.error("Remote Exception", e);
				throw new UCMException.CredVerificationException(
						"Remote Exception");
			}
		} catch (MalformedURLException e) {
			logger.error("MalformedURLException", e);
			throw new UCMException.CredVerificationException(
					"MalformedURLException");
		} finally {
			// If construction failed, si is still null and logout does nothing.
			if (isLogout)
				logout(si);
		}

		return si;
	}

	/**
	 * Null-safe, so the finally blocks can call it even when login never produced a session.
	 */
	private void logout(ServiceInstance si) {
		if (si != null) {
			si.getServerConnection().logout();
			logger.info("Session disconnected");
		}
	}
}
