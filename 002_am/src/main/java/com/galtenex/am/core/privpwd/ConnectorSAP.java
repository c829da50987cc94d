/*
 * Password connector that declares its own host, port and timeout attributes and sends login
 * checks and password changes through a UCMConnectorRequest created in initialize. Each operation
 * prepares JSON command data on that one request object and then calls connect, so initialize must
 * run before any of them. Every failure is logged and rethrown as the matching UCMException
 * subtype naming the target user id, with the original as cause. Unlike the other connectors here
 * it offers no test-change-password operation.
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

import java.util.Map;

import org.apache.log4j.Logger;

public class ConnectorSAP implements IPasswordTargetResourceHandler, IConnectorFeature.ITestConnection, IConnectorFeature.IChangePassword, IConnectorFeature.IVerifyLogin {
	
	private static Logger log = Logger.getLogger(ConnectorSAP.class);

	public static final String ATTR_HOST = "host";
	public static final String ATTR_PORT = "port";
	public static final String ATTR_TIMEOUT = "timeout";

	/**
	 * Host is the only definition built with true as its last flag; port and timeout pass false.
	 */
	public static final AttributeDefinition DEF_HOST = new AttributeDefinition(ATTR_HOST, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
	public static final AttributeDefinition DEF_PORT = new AttributeDefinition(ATTR_PORT, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false);
	/**
	 * Timeout alone gets a default value, 60, through the chained setDefaultValue call.
	 */
	public static final AttributeDefinition DEF_TIMEOUT = new AttributeDefinition(ATTR_TIMEOUT, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(60);
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
			DEF_HOST,
			DEF_PORT,
			DEF_TIMEOUT,
	};
	/**
	 * Map form of the same three definitions, built once from the array; both getters return these
	 * shared static objects as they are.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	private IBaseObject baseObj;
	/**
	 * Built in initialize; each operation overwrites its prepared data and then connects.
	 */
	private UCMConnectorRequest ucmRequest;
	
	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		this.baseObj = baseObj;
		// Uses the ATTR_TIMEOUT constant, so the name matches DEF_TIMEOUT and its default of 60.
		int timeout = baseObj.getAttributeIntegerValueWithDefault(ATTR_TIMEOUT);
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
		MethodLogger ml = MethodLogger.enter(log, "ConnectorSAP:verify login", credential.getId());
		String userId = credential.getTargetResourceUserId();
		try {
			// Null-safe: a credential with no password sends null.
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
		MethodLogger ml = MethodLogger.enter(log, "ConnectorSAP:change password", credential.getId());
		String userId = credential.getTargetResourceUserId();
		try {
			// The old password comes from the credential, the new one from the argument; each
			// becomes null when absent.
			String oldPwd = credential.getPassword() == null ? null : credential.getPassword().getClearValue();
			String newPwd = newPassword == null ? null : newPassword.getClearValue();
			ucmRequest.prepareJsonData(IUCMConnectorRequest.CommandType.CHANGE_PWD, userId, oldPwd, newPwd);
			ucmRequest.connect();
		} catch (Exception e) {
			// Message and cause go into the thrown exception; the logger here receives only the
			// message.
			log.error("Change password failed for user id '" + userId + "'. Err : " + e.getLocalizedMessage());
			throw new UCMException.CredChangePwdException("Change password failed for user id '" + userId + "'. Err : " + e.getLocalizedMessage(), e);
		} finally {
			ml.exit();
		}
	}

	@Override
	public void testConnection() {
		MethodLogger ml = MethodLogger.enter(log, "ConnectorSAP:test connection");
		// These test-account constants are not among this class's three definitions; unqualified,
		// they must come from one of the implemented interfaces.
		String userId = baseObj.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_USER.getName());
		try {
			String password = baseObj.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_PASSWORD.getName());
			// A connection test is a VERIFY_LOGIN command sent with the stored test account.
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
