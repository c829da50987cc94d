/*
 * Manages passwords for Windows accounts on a remote host, reached by its server name or IP
 * address or, when set, by its domain name, through the native NetPasswd calls. initialize must
 * run first, since every operation reads its settings from the stored target resource. Test
 * connection, verify login, change password and reset password all follow one sequence: check
 * inputs, take the target's lock, log on, act, log off, and release the lock in a finally block.
 * When the DomainName attribute is non-empty it replaces the server name as the host and as the
 * prefix of the login id. The lock comes from a shared UCMLocksStore keyed by target id, so
 * operations on the same target run one at a time.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.esso.IPrincipalApplicationAttribute;
import com.galtenex.am.core.esso.PrincipalApplicationAttribute;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.amcust.microsoft.win32.NetPasswd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class RDPTargetResource implements IPasswordTargetResourceHandler,
		IConnectorFeature.ITestConnection, IConnectorFeature.IVerifyLogin,
		IConnectorFeature.IChangePassword, IConnectorFeature.IResetPassword,
		IPasswordTargetResourceHandler.IDynamicPrincipalApplicationAttributesWithGateway {
	private Logger logger = Logger.getLogger(RDPTargetResource.class);
	private IPasswordTargetResource targetResource;
	/**
	 * Set by initialize and used only as a log argument in testConnection. The operations read the
	 * server attribute again each time.
	 */
	private String serverName;

	public static final String ATTR_TYPE = "type";
	public static final String ATTR_SERVER_NAME = "serverName"; // server_name
																// or IP of the
																// RDP_SERVER
	public static final String ATTR_DOMAIN_NAME = "DomainName"; // Domain name
																// of the server
																// RDP_SERVER
	public static final String ATTR_LockTimeout = "LockTimeout";

	/**
	 * The choice list is the sorted constant names of the connector enum below.
	 */
	public static final AttributeDefinition DEF_TYPE = new AttributeDefinition(
			ATTR_TYPE, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
			.setChoiceList(connector.getNames());

	public static final AttributeDefinition DEF_SERVER_NAME = new AttributeDefinition(
			ATTR_SERVER_NAME, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);// server_name
																		// or
																		// IP
																		// of
																		// the
																		// RDP_SERVER

	public static final AttributeDefinition DEF_DOMAIN_NAME = new AttributeDefinition(
			ATTR_DOMAIN_NAME, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false); // Domain
																			// name
																			// of
																			// the
																			// server
																			// RDP_SERVER

	public static final AttributeDefinition DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL = new AttributeDefinition(
			"PrivilegedResetPasswordCredential", AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.UCMCredentialPrivileged)
			.setHandlerClassChoiceList(new Class[] { RDPTargetResource.class });

	/**
	 * A number of seconds; getLockandLocked passes it to tryLock, so with the default a caller
	 * waits at most 20 seconds for the target's lock.
	 */
	public static final AttributeDefinition DEF_LockTimeout = new AttributeDefinition(
			ATTR_LockTimeout, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
			.setDefaultValue(20);

	/**
	 * This array is what getAttributeDefinitions returns, in this order. DEF_UPDATE_PASSWORD_MODE
	 * and the two test connection definitions are not declared in this class, so they come from
	 * the implemented interfaces.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
			DEF_TYPE,
			DEF_UPDATE_PASSWORD_MODE,
			DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL,
			DEF_TEST_CONNECTION_USER,
			DEF_TEST_CONNECTION_PASSWORD,
			DEF_SERVER_NAME,
			DEF_DOMAIN_NAME,
			DEF_LockTimeout
	};
	
	/**
	 * The map is built once from the same array and shared by every instance.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
			.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	/**
	 * Serves only as the source of the names offered for the type attribute.
	 */
	private enum connector {
		// Win32
		Windows_2000, Windows_XP, Windows_2003, Windows_2008, Windows_2012, Windows_7, Windows_8;
		/**
		 * Copies the names and then sorts them as strings, so digits sort before letters. The
		 * result is Windows_2000, Windows_2003, Windows_2008, Windows_2012, Windows_7, Windows_8,
		 * Windows_XP.
		 */
		public static String[] getNames() {
			String[] names = new String[values().length];
			int i = 0;
			for (connector enumTemp : connector.values()) {
				names[i] = enumTemp.name();
				i++;
			}
			Arrays.sort(names);

			return names;
		}
	}

	@Override
	public void initialize(IServerContext context, IBaseObject targetResource) {
		// Precondition: the object must be an IPasswordTargetResource, or this cast throws
		// ClassCastException.
		this.targetResource = (IPasswordTargetResource) targetResource;
		this.serverName = targetResource.getAttributeStringValue(ATTR_SERVER_NAME);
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
		return targetResource
				.getAttributeIntegerValueWithDefault(DEF_UPDATE_PASSWORD_MODE
						.getName());
	}

	@Override
	public void testConnection() {
		MethodLogger ml = MethodLogger.enter(logger, "RDPConnector: test connection", serverName);

		// Only this operation checks for a missing initialize call; the other operations assume
		// targetResource is already set.
		if (targetResource == null) {
			String msg = "Connector handler is not initialized! please call initialize function first";
			logger.error(msg);
			throw new UCMException(msg);
		}

		logger.info("Test connection to target server: " + targetResource.getId());
		String server = targetResource
				.getAttributeStringValueWithDefault(DEF_SERVER_NAME.getName());
		String loginId = targetResource
				.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_USER
						.getName());
		String password = targetResource
				.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_PASSWORD
						.getName());
		// Only null is rejected here; an empty login id or password still reaches the native
		// logon.
		if (loginId == null || password == null) {
			String msg = "Test connection failed! Login id or password is null";
			logger.error(msg);
			throw new UCMException.CredVerificationException(msg);
		}

		if ((server == null) || server.equals("")) {
			String msg = "Test connection failed! server name/IP is null or empty";
			logger.error(msg);
			throw new UCMException.CredVerificationException(msg);
		}

		// lock stays null if getLockandLocked throws, so the finally block unlocks only a lock
		// that this thread actually holds. Calling unlock without holding the lock would throw
		// IllegalMonitorStateException.
		ReentrantLock lock = null;
		try {
			lock = getLockandLocked();
			logger.info("Test connection. loginId: " + loginId);
			// With isReset false, login prefixes the id with the domain or the server.
			login(server, loginId, password, false);

			logger.info("Test connection successful!");
			// This line is reached only after a successful logon, because login throws on failure.
			// The finally block still releases the lock in both cases.
			logoff(server);
		} finally {
			if (lock != null && lock.isHeldByCurrentThread() && lock.isLocked()) {
				logger.info("Unlocking the lock for id: " + targetResource.getId());
				lock.unlock();
			}
			ml.exit();
		}
	}

	@Override
	public void verifyLogin(IUCMCredential credential) {
		MethodLogger ml = MethodLogger.enter(logger, "RDPConnector: verify login", credential.getId(), credential.getTargetResourceUserId());
		String server = targetResource
				.getAttributeStringValueWithDefault(DEF_SERVER_NAME.getName());
		String loginId = credential.getTargetResourceUserId();
		// Unlike changePassword, the password is read in clear text from the credential and is not
		// decrypted.
		String password = credential.getPassword().getClearValue();
		if (loginId == null || password == null) {
			logger.error("Verification failed! Login id or password is null");
			// exit is called by hand here because this throw comes before the try block whose
			// finally would otherwise call it.
			ml.exit();
			throw new UCMException.CredVerificationException(
					"Verification failed! Login id or password is null");
		}

		if ((server == null) || server.equals("")) {
			logger.error("Verification failed! server name/IP is null or empty");
			ml.exit();
			throw new UCMException.CredVerificationException(
					"Verification failed! server name/IP is null or empty");
		}

		ReentrantLock lock = null;
		try {
			lock = getLockandLocked();
			logger.info("Verify login. Credential: " + credential.getId() + ", loginId: " + loginId);
			login(server, loginId, password, false);
			logger.info("Verify login successful!");
			logoff(server);
		} finally {
			if (lock != null && lock.isHeldByCurrentThread() && lock.isLocked()) {
				logger.info("Unlocking the lock for id: "
						+ targetResource.getId());
				lock.unlock();
			}
			ml.exit();
		}
	}

	@Override
	public void changePassword(IUCMCredential credential, Password newPassword) {
		MethodLogger ml = MethodLogger.enter(logger, "RDPConnector: change password", credential.getId(), credential.getTargetResourceUserId());
		String server = targetResource
				.getAttributeStringValueWithDefault(DEF_SERVER_NAME.getName());
		String loginId = credential.getTargetResourceUserId();
		// The current password is decrypted from the stored credential before it is used for the
		// logon and the change.
		String currentPassword = new UCMCredentialEncryptor()
				.getDecryptedPassword(credential);
		if ((loginId == null) || (currentPassword == null)) {
			String msg = "Change password failed! Login id or current password is null";
			logger.error(msg);
			throw new UCMException.CredChangePwdException(msg);
		}
		if ((server == null) || server.equals("")) {
			String msg = "Change password failed! server name/IP is null or empty";
			logger.error(msg);
			throw new UCMException.CredChangePwdException(msg);
		}
		if ((newPassword == null)
				|| newPassword.getClearValue().equals("")) {
			String msg = "Change password failed! new password is null or empty";
			logger.error(msg);
			throw new UCMException.CredChangePwdException(msg);
		}

		ReentrantLock lock = null;
		try {
			lock = getLockandLocked();
			// login with old password to test it
			login(server, loginId, currentPassword, false);

			// A one-element array that serves as an out parameter, through which the native call
			// returns its error text.
			String errMsg[] = new String[1];
			
			String domainName = targetResource.getAttributeStringValueWithDefault(DEF_DOMAIN_NAME.getName());
			// Example: with serverName "host1" and DomainName "CORP", the password is changed
			// against "CORP"; with an empty DomainName it is changed against "host1".
			server = ((domainName != null) && (domainName.length() > 0))? domainName: server;
			
			logger.info("Change password. Credential: " + credential.getId()
					+ ", host: " + server + ", loginId: " + loginId);
			boolean result = NetPasswd.netChangePassword(server, loginId, currentPassword,
					newPassword.getClearValue(), errMsg);
			// A false result logs off first and then throws with the native error text, so the
			// session is closed before the lock is released.
			if (!result) {
				logoff(server);
				String msg = "Change password failed!. Error message: "
						+ errMsg[0];
				logger.error(msg);
				throw new UCMException.CredVerificationException(msg);
			}
			logger.info("Change password succesful!");
			logoff(server);
		} finally {
			if (lock != null && lock.isHeldByCurrentThread() && lock.isLocked()) {
				logger.info("Unlocking the lock for id: "
						+ targetResource.getId());
				lock.unlock();
			}
			ml.exit();
		}
	}

	@Override
	public void resetPassword(IUCMCredential credential, Password newPassword) {
		MethodLogger ml = MethodLogger.enter(logger, "RDPConnector: reset password", credential.getId(), credential.getTargetResourceUserId());
		String loginId = credential.getTargetResourceUserId(); 
		if ((loginId == null) || loginId.equals("")) {
			String msg = "Reset password failed! Login id is null or empty";
			logger.error(msg);
			throw new UCMException.CredResetPwdException(msg);
		}
		
		// Reset uses the privileged credential configured on this target and not the credential
		// being reset.
		IUCMCredential privCredential = targetResource.getPrivilegedCredential();
		if (privCredential == null) {
			String msg = "Privileged credential not found for target res "
					+ targetResource.getId();
			logger.error(msg);
			throw new UCMException.CredResetPwdException(msg);
		}
		logger.info("Using privileged credential: " + privCredential.getId());
		String privCredPassword = new UCMCredentialEncryptor()
				.getDecryptedPassword(privCredential);

		if ((privCredPassword == null) || privCredPassword.equals("")) {
			String msg = "Reset password failed! privileged credential password is null or empty";
			logger.error(msg);
			throw new UCMException.CredResetPwdException(msg);
		}

		IPasswordTargetResource privResource = privCredential.getTargetResource();
		String privDomain = privResource.getAttributeStringValueWithDefault(DEF_DOMAIN_NAME.getName());
		String privServer = ((privDomain != null) && (privDomain.length() > 0))? privDomain: privResource.getAttributeStringValueWithDefault(DEF_SERVER_NAME.getName());
		
		String privId = privCredential.getUserId();  
		if (privServer != null) {
			privId = privServer + "\\" + privId;
		}
		
		String localDomain = targetResource.getAttributeStringValueWithDefault(DEF_DOMAIN_NAME.getName());
		// The host chosen here is the domain if one is set, else the server, and it is used for
		// the logon, the reset and the logoff.
		String localServer = ((localDomain != null) && (localDomain.length() > 0))? localDomain: targetResource.getAttributeStringValueWithDefault(DEF_SERVER_NAME.getName());
		
		ReentrantLock lock = null;
		try {
			lock = getLockandLocked();
			// login with privileged information 
			login(localServer, privId, privCredPassword, true);
			logger.info("Login successfully!");

			String errMsg[] = new String[1];
			logger.info("Reset password. Credential: " + credential.getId()
					+ ", host: " + localServer + ", loginId: " + loginId);
			
			boolean result = NetPasswd.netResetPassword(localServer, loginId,
					newPassword.getClearValue(), errMsg);
			if (!result) {
				// logoff applies the same domain-first choice, so it closes the session on the
				// same host that was logged on to.
				logoff(localServer);
				String msg = "Reset password failed! Err: " + errMsg[0];
				logger.error(msg);
				throw new UCMException.CredResetPwdException(msg);
			}
			logoff(localServer);
		} finally {
			if (lock != null && lock.isHeldByCurrentThread() && lock.isLocked()) {
				logger.info("Unlocking the lock for id: " + targetResource.getId());
				lock.unlock();
			}
			ml.exit();
		}
	}

	private void login(String server, String loginId, String password, boolean isReset) {
		if (!isReset) {
			String domainName = targetResource.getAttributeStringValueWithDefault(DEF_DOMAIN_NAME.getName());
			server = ((domainName != null) && (domainName.length() > 0))? domainName: server;
			loginId = server + "\\" + loginId;
		}
		logger.info("Login to server: " + server + ", loginId: " + loginId);
		String errMsg[] = new String[1];
		boolean result = NetPasswd.netLogon(server, loginId, password, errMsg);
		if (!result) {
			String msg = "Login to RDP target server failed. Err: "
					+ errMsg[0];
			logger.error(msg);
			throw new UCMException.CredVerificationException(msg);
		}
	}
	
	/**
	 * A failed logoff only logs a warning and does not throw, so it cannot hide the result of the
	 * operation before it.
	 */
	private void logoff(String server) {
		String domainName = targetResource.getAttributeStringValueWithDefault(DEF_DOMAIN_NAME.getName());
		server = ((domainName != null) && (domainName.length() > 0))? domainName: server;
		logger.info("Logoff from server: " + server);
		
		String errMsg[] = new String[1];
		boolean result = NetPasswd.netLogoff(server, errMsg);
		if (!result) {
			logger.warn("Logoff from RDP target resource failed. Err: "
					+ errMsg[0]);
		}
	}
	
	/**
	 * Returns two attributes, %pwd.1 and %uid.1, whose defaults are the checked-out gateway
	 * credential's password and user id. Without a gateway it returns an empty array.
	 */
	@Override
	public IPrincipalApplicationAttribute[] getPrincipalApplicationAttributes(
			IPrincipal prn, UCMCredentialTO cred,
			UCMCredentialTO checkedOutGateway, UCMCheckoutEntry ck) {
		ArrayList<IPrincipalApplicationAttribute> atts = new ArrayList<IPrincipalApplicationAttribute>();
		if (checkedOutGateway != null) {
			PrincipalApplicationAttribute aPwd = new PrincipalApplicationAttribute();
			aPwd.setName("%pwd.1");
			// If the gateway has no password, %pwd.1 is still added, but with no default value.
			if (checkedOutGateway.getPassword() != null) {
				aPwd.setDefaultValue(checkedOutGateway.getPassword()
						.getClearValue());
			}
			atts.add(aPwd);

			PrincipalApplicationAttribute aUid = new PrincipalApplicationAttribute();
			aUid.setName("%uid.1");
			aUid.setDefaultValue(checkedOutGateway.getUserId());
			atts.add(aUid);
		}
		return atts.toArray(new IPrincipalApplicationAttribute[atts.size()]);
	}

	/**
	 * Each target id maps to one lock in the shared store, so calls on the same target from any
	 * instance wait for each other. A timeout, an interrupt or a null lock all end in
	 * CredVerificationException.
	 */
	private ReentrantLock getLockandLocked() {
		MethodLogger ml = MethodLogger.enter(logger,
				"RDPConnector: lock and locked", targetResource.getId());
		String targId = targetResource.getId();
		UCMLocksStore ucmLocksStore = UCMLocksStore.getInstance();
		int timeout = targetResource
				.getAttributeIntegerValueWithDefault(ATTR_LockTimeout);
		logger.info("Getting lock for connector: " + targId
				+ ", lock timeout: " + timeout);
		ReentrantLock lock = ucmLocksStore.getLock(targId);
		if (lock != null) {
			try {
				// The timeout exception thrown here is caught by the catch block below and thrown
				// again, wrapped with a "Failed to lock" message.
				if (!lock.tryLock(timeout, TimeUnit.SECONDS)) {
					logger.error("Timeout when getting the lock for connector: "
							+ targId);
					throw new UCMException.CredVerificationException(
							"Timeout when getting the lock for connector: "
									+ targId);
				}
				logger.info("Lock for connector: " + targId
						+ " is locked");
				return lock;
			} catch (Exception e) {
				String msg = "Failed to lock the locking for connector: "
						+ targId + ". Err: " + e.getLocalizedMessage();
				logger.error(msg, e);
				throw new UCMException.CredVerificationException(msg, e);
			} finally {
				ml.exit();
			}
		}
		String msg = "Lock is null for connector: " + targId;
		logger.error(msg);
		throw new UCMException.CredVerificationException(msg);
	}
}
