/*
 * Password connector that sends login checks and password changes as JSON commands through a
 * single UCMConnectorRequest set up in initialize. Every operation fills that request with
 * prepareJsonData and then calls connect, so initialize must come first. Any exception is logged
 * and rethrown as a CredVerificationException or CredChangePwdException naming the target user id.
 * The attribute definitions it returns are constants it does not declare itself.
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

public class ConnectorWeblogic implements IConnectorWeblogic, IPasswordTargetResourceHandler, IConnectorFeature.ITestConnection, IConnectorFeature.IChangePassword, IConnectorFeature.IVerifyLogin {
	
	private static Logger log = Logger.getLogger(ConnectorWeblogic.class);

	/**
	 * Kept so testConnection can read the stored test account.
	 */
	private IBaseObject baseObj;
	/**
	 * Shared by all operations; each call replaces the prepared data before connecting.
	 */
	private UCMConnectorRequest ucmRequest;
	
	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		this.baseObj = baseObj;
		// Timeout is read by the literal name "timeout" through the default-aware getter.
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
		// Always 0 for this connector.
		return 0;
	}

	@Override
	public void verifyLogin(IUCMCredential credential) {
		MethodLogger ml = MethodLogger.enter(log, "ConnectorWeblogic:verify login", credential.getId());
		String userId = credential.getTargetResourceUserId();
		try {
			// Null-safe: a missing stored password is sent as null.
			String password = credential.getPassword() == null ? null : credential.getPassword().getClearValue();
			ucmRequest.prepareJsonData(IUCMConnectorRequest.CommandType.VERIFY_LOGIN, userId, password);
			ucmRequest.connect();
		} catch (Exception e) {
			log.error("Verify login failed for user id '" + userId + "'. Err : " + e.getLocalizedMessage(), e);
			throw new UCMException.CredVerificationException("Verify login failed for user id '" + userId + "'. Err : " + e.getLocalizedMessage(), e);
		} finally {
			ml.exit();
		}
	}

	@Override
	public void changePassword(IUCMCredential credential, Password newPassword) {
		MethodLogger ml = MethodLogger.enter(log, "ConnectorWeblogic:change password", credential.getId());
		String userId = credential.getTargetResourceUserId();
		try {
			// Old password from the credential, new one from the argument; either may be null.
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
		MethodLogger ml = MethodLogger.enter(log, "ConnectorWeblogic:test connection");
		// The test account comes from configured attributes rather than a credential.
		String userId = baseObj.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_USER.getName());
		try {
			String password = baseObj.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_PASSWORD.getName());
			// The connection test is just a VERIFY_LOGIN with that account.
			ucmRequest.prepareJsonData(IUCMConnectorRequest.CommandType.VERIFY_LOGIN, userId, password);
			ucmRequest.connect();
		} catch (Exception e) {
			log.error("Test connection failed for user id '" + userId + "'. Err : " + e.getLocalizedMessage());
			throw new UCMException.CredVerificationException("Test connection failed for user id '" + userId + "'. Err : " + e.getLocalizedMessage(), e);
		} finally {
			ml.exit();
		} 
	}
}
