/*
 * Password connector that forwards login checks and password changes as JSON commands through one
 * UCMConnectorRequest built in initialize. Each operation calls prepareJsonData on that shared
 * request and then connect, so initialize must run first or the request field is still null. Any
 * exception from either step is logged and rethrown as the credential verification or
 * change-password exception, with the target user id in the message and the original kept as
 * cause. The attribute definitions it returns are constants it does not declare itself.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

import org.apache.log4j.Logger;

public class ConnectorIBMSystem implements IConnectorIBMSystem, IPasswordTargetResourceHandler, IConnectorFeature.ITestConnection, IConnectorFeature.IChangePassword, IConnectorFeature.IVerifyLogin, IConnectorFeature.ITestChangePassword {

	private static Logger log = Logger.getLogger(ConnectorIBMSystem.class);

	/**
	 * Kept from initialize so testConnection can read the stored test account attributes.
	 */
	private IBaseObject baseObj;
	/**
	 * Created in initialize and reused by every operation, which overwrites its prepared data and
	 * then sends it.
	 */
	private UCMConnectorRequest ucmRequest;
	
	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		this.baseObj = baseObj;
		// Timeout is looked up by the plain name "timeout" through the default-aware getter and
		// handed to the request.
		int timeout = baseObj.getAttributeIntegerValueWithDefault("timeout");
		ucmRequest = new UCMConnectorRequest(baseObj, ctx, timeout);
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
		// Always 0 here, the same value the other connectors in this package return.
		return 0;
	}

	@Override
	public void verifyLogin(IUCMCredential credential) {
		MethodLogger ml = MethodLogger.enter(log, "ConnectorIBMSystem:verify login", credential.getId());
		String userId = credential.getTargetResourceUserId();
		try {
			// A credential without a stored password sends null as the password rather than
			// failing here.
			String password = credential.getPassword() == null ? null : credential.getPassword().getClearValue();
			ucmRequest.prepareJsonData(IUCMConnectorRequest.CommandType.VERIFY_LOGIN, userId, password);
			ucmRequest.connect();
		} catch (Exception e) {
			log.error("Verify login failed for user id '" + userId + "'. Err : " + e.getLocalizedMessage(), e);
			throw new UCMException.CredVerificationException("Verify login failed for user id '" + userId + "'. Err : " + e.getLocalizedMessage(), e);
		} finally {
			// Runs on success and failure alike, so each enter is matched by an exit.
			ml.exit();
		}
	}

	@Override
	public void changePassword(IUCMCredential credential, Password newPassword) {
		MethodLogger ml = MethodLogger.enter(log, "ConnectorIBMSystem:change password", credential.getId());
		String userId = credential.getTargetResourceUserId();
		try {
			// Either password may be null: the old one comes from the credential, the new one from
			// the argument.
			String oldPwd = credential.getPassword() == null ? null : credential.getPassword().getClearValue();
			String newPwd = newPassword == null ? null : newPassword.getClearValue();
			ucmRequest.prepareJsonData(IUCMConnectorRequest.CommandType.CHANGE_PWD, userId, oldPwd, newPwd);
			ucmRequest.connect();
		} catch (Exception e) {
			log.error("Change password failed for user id '" + userId + "'. Err : " + e.getLocalizedMessage());
			throw new UCMException.CredChangePwdException("Change password failed for user id '" + userId + "'. Err : " + e.getLocalizedMessage(), e);
		} finally {
			ml.exit();
		}
	}

	@Override
	public void testConnection() {
		MethodLogger ml = MethodLogger.enter(log, "ConnectorIBMSystem:test connection");
		// The test uses the user and password stored as attributes on the configured object, not a
		// credential.
		String userId = baseObj.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_USER.getName());
		try {
			String password = baseObj.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_PASSWORD.getName());
			// Reuses the VERIFY_LOGIN command, so a connection test is a login check with the
			// configured test account.
			ucmRequest.prepareJsonData(IUCMConnectorRequest.CommandType.VERIFY_LOGIN, userId, password);
			ucmRequest.connect();
		} catch (Exception e) {
			log.error("Test connection failed for user id '" + userId + "'. Err : " + e.getLocalizedMessage());
			throw new UCMException.CredVerificationException("Test connection failed for user id '" + userId + "'. Err : " + e.getLocalizedMessage(), e);
		} finally {
			ml.exit();
		} 
	}
	
	@Override
	public void testChangePassword(String userId, String oldPassword, String newPassword) {
		MethodLogger ml = MethodLogger.enter(log, "ConnectorIBMSystem:test change password", userId);
		try {
			ucmRequest.prepareJsonData(IUCMConnectorRequest.CommandType.CHANGE_PWD, userId, oldPassword, newPassword);
			ucmRequest.connect();
		} catch (Exception e) {
			log.error("Change password failed for user id '" + userId + "'. Err : " + e.getLocalizedMessage());
			throw new UCMException.CredChangePwdException("Change password failed for user id '" + userId + "'. Err : " + e.getLocalizedMessage(), e);
		} finally {
			ml.exit();
		}
	}

}
