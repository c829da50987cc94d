/*
 * Drives password operations on a network device over Telnet or SSH through a login-then-script
 * flow. initialize must run first: it reads host, port and protocol from the target resource and,
 * when a shell script template is attached, loads it fully, takes the login, password and shell
 * prompts and the timeout from it, and builds the TelnetSshConnection that every other method logs
 * in through. testConnection and verifyLogin only log in and disconnect; resetPassword and
 * changePassword log in, then hand the open SSH or Telnet session to the template to run its
 * script. Each operation disconnects any session it opened and rethrows failures as a UCMException
 * subtype naming the host.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The NetworkDeviceTargetResource implements following features:
 * <ul>
 * <li>IChangePassword
 * <li>IResetPassword
 * <li>IVerifyLogin
 * <li>ITestConnection
 * </ul>
 */
public class NetworkDeviceTargetResource implements INetworkDeviceTargetResource, IConnectorFeature.IChangePassword,
		IConnectorFeature.IResetPassword, IConnectorFeature.IVerifyLogin, IConnectorFeature.ITestConnection {

	/**
	 * State set by initialize and shared by all operations; conn and the three prompt fields stay
	 * unset unless a shell script template is attached.
	 */
	private IPasswordTargetResource targetResource;
	private IServerContext ctx;
	private IShellScriptTemplate shellScriptTemplate;
	private TelnetSshConnection conn;
	private IUCMConstant.TargetResourceProtocol protocol;
	private String host;
	private int port;
	private String loginPrompt;
	private String passwordPrompt;
	private String shell;

	static Logger logger = Logger.getLogger(NetworkDeviceTargetResource.class);

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		this.ctx = ctx;
		this.targetResource = (IPasswordTargetResource) baseObj;
		this.host = targetResource.getAttributeStringValueWithDefault(DEF_HOST.getName());
		this.port = targetResource.getAttributeIntegerValueWithDefault(DEF_PORT.getName());
		String targetResourceProtocol = targetResource.getAttributeStringValueWithDefault(DEF_PROTOCOL.getName());
		// The stored protocol text becomes the enum that each operation compares against the
		// template's own connection protocol.
		this.protocol = IUCMConstant.TargetResourceProtocol.valueof(targetResourceProtocol);
		IBaseObject bo = targetResource.getAttributeBaseObjectValueWithDefault("shell.script.template");
		if (bo != null && bo instanceof IShellScriptTemplate) {
			this.shellScriptTemplate = (IShellScriptTemplate) ctx.getQueryService().getCompleteObject(
					ctx.getServerSession(), bo, null, null);
			this.loginPrompt = shellScriptTemplate
					.getAttributeStringValueWithDefault(IShellScriptTemplate.DEF_PROMPT_LOGIN_USERNAME.getName());
			this.passwordPrompt = shellScriptTemplate
					.getAttributeStringValueWithDefault(IShellScriptTemplate.DEF_PROMPT_LOGIN_PASSWORD.getName());
			this.shell = shellScriptTemplate
					.getAttributeStringValueWithDefault(IShellScriptTemplate.DEF_PROMPT_SHELL_PROMPT.getName());
			// The template's timeout is scaled by 1000 before it reaches the connection, so a
			// value of 30 becomes 30000.
			int timeout = shellScriptTemplate
					.getAttributeIntegerValueWithDefault(IShellScriptTemplate.DEF_TIMEOUT.getName());
			timeout = timeout * 1000;
			this.conn = new TelnetSshConnection(timeout, null);
			// The template is given the server context and the target resource it will run
			// against.
			shellScriptTemplate.initialize(ctx, targetResource);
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
	public int getUpdatePasswordMode() {
		// Read from the target resource on each call rather than cached in initialize.
		return targetResource.getAttributeIntegerValueWithDefault(DEF_UPDATE_PASSWORD_MODE.getName());
	}

	@Override
	public void testConnection() {
		MethodLogger ml = MethodLogger.enter(logger, "NetworkDeviceTargetResource:testConn", host);
		ConnectorSession session = null;
		try {
			// Uses the dedicated test-connection account stored on the target resource, not any
			// managed credential.
			String loginId = targetResource.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_USER.getName());
			String password = targetResource.getAttributeStringValueWithDefault(DEF_TEST_CONNECTION_PASSWORD.getName());
			logger.info("Login id: " + loginId);
			// The null-credential exception is itself caught below and rewrapped with the host in
			// its message.
			if (loginId == null || password == null)
				throw new UCMException.CredVerificationException("Login id or password is null!");
			// The login alone is the test; this method and verifyLogin pass true as the last login
			// argument, while the password-changing methods pass false.
			session = conn.login(protocol, new AMListener(protocol), loginId, password, host, port, shell, loginPrompt,
					passwordPrompt, true);
		} catch (Exception e) {
			logger.error("Test connection failed, host=" + host, e);
			throw new UCMException.CredVerificationException("Test connection failed, host=" + host, e);
		} finally {
			// Disconnect runs only when login returned a session, on success and failure alike.
			ml.exit();
			if (session != null)
				conn.disconnect(session);
		}
	}

	@Override
	public void verifyLogin(IUCMCredential currentCredential) {
		MethodLogger ml = MethodLogger.enter(logger, "NetworkDeviceTargetResource:verifyLogin", host);
		ConnectorSession session = null;
		try {
			// Same login probe as testConnection, but with the credential being verified instead
			// of the test account.
			String loginId = currentCredential.getUserId();
			String password = currentCredential.getPassword().getClearValue();
			logger.info("Login id: " + loginId);
			if (loginId == null || password == null)
				throw new UCMException.CredVerificationException("Login id or password is null!");
			session = conn.login(protocol, new AMListener(protocol), loginId, password, host, port, shell, loginPrompt,
					passwordPrompt, true);
		} catch (Exception e) {
			logger.error("Test connection failed, host=" + host, e);
			throw new UCMException.CredVerificationException("Test connection failed, host=" + host, e);
		} finally {
			ml.exit();
			if (session != null)
				conn.disconnect(session);
		}
	}

	@Override
	public void resetPassword(IUCMCredential credential, Password newPassword) {
		MethodLogger ml = MethodLogger.enter(logger, "NetworkDeviceTargetResource:resetPassword", host);
		ConnectorSession session = null;
		try {
			// Reset logs in with a separate privileged credential, looked up by the UUID stored on
			// the target resource, rather than with the credential being reset.
			String privilegedCredentialUUID = targetResource
					.getAttributeStringValueWithDefault(DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL.getName());
			if (privilegedCredentialUUID == null) {
				logger.error("Privileged credential for reset password is not set!");
				throw new BaseRuntimeException("Privileged credential for reset password is not set!");
			}
			IUCMCredential privilegedCredential = ctx.getUCMService().findCredentialByUUID(ctx.getServerSession(),
					privilegedCredentialUUID, null);
			String loginId = privilegedCredential.getUserId();
			String password = privilegedCredential.getPassword() == null ? null : privilegedCredential.getPassword()
					.getClearValue();
			logger.info("Privileged credential login id: " + loginId);
			// Both missing-privileged-credential checks throw BaseRuntimeException, which the
			// catch below turns into CredResetPwdException.
			if (loginId == null || password == null) {
				logger.error("Privileged login id or password is null!");
				throw new BaseRuntimeException("Privileged login id or password is null!");
			}
			session = conn
					.login(protocol, new AMListener(protocol), loginId, password, host, port, shell, loginPrompt,
							passwordPrompt, false);
			// Without a template only the privileged login happens and no reset script runs.
			if (shellScriptTemplate != null) {
				String scriptTemplateProtocol = shellScriptTemplate
						.getAttributeStringValueWithDefault(IShellScriptTemplate.DEF_ConnectionProtocol.getName());
				// The session type must match on both sides: an SSH resource with an SSH template
				// uses the SSH session, a Telnet resource with a TELNET template uses the Telnet
				// session; a mismatch such as SSH with TELNET throws, and the catch rewraps that
				// exception.
				if (session != null && protocol == IUCMConstant.TargetResourceProtocol.SSH
						&& IShellScriptTemplate.ConnectionProtocol.SSH.name().equals(scriptTemplateProtocol))
					shellScriptTemplate.executeResetPassword(session.getSshSession(), credential, newPassword);
				else if (session != null && protocol == IUCMConstant.TargetResourceProtocol.Telnet
						&& IShellScriptTemplate.ConnectionProtocol.TELNET.name().equals(scriptTemplateProtocol))
					shellScriptTemplate.executeResetPassword(session.getTelnetSession(), credential, newPassword);
				else
					throw new UCMException.CredResetPwdException("Protocol not supported, ShellScriptProtocol="
							+ scriptTemplateProtocol + ", TargetResourceProtocol=" + protocol.name());
			}
		} catch (Exception e) {
			logger.error("Reset password failed, host=" + host, e);
			throw new UCMException.CredResetPwdException("Reset password failed, host=" + host, e);
		} finally {
			ml.exit();
			if (session != null)
				conn.disconnect(session);
		}
	}

	@Override
	public void changePassword(IUCMCredential credential, Password newPassword) {
		MethodLogger ml = MethodLogger.enter(logger, "NetworkDeviceTargetResource:changePassword", host);
		ConnectorSession session = null;
		try {
			// Change logs in as the credential itself, using its current password, before running
			// the template's change script.
			String loginId = credential.getUserId();
			String password = credential.getPassword() == null ? null : credential.getPassword().getClearValue();
			logger.info("Login id: " + loginId);
			if (loginId == null || password == null)
				throw new UCMException.CredVerificationException("Login id or password is null!");
			session = conn.login(protocol, new AMListener(protocol), loginId, password, host, port, shell, loginPrompt,
					passwordPrompt, false);
			// With no template the method returns after login; the finally block still disconnects
			// the session.
			if (shellScriptTemplate == null)
				return;
			String scriptTemplateProtocol = shellScriptTemplate
					.getAttributeStringValueWithDefault(IShellScriptTemplate.DEF_ConnectionProtocol.getName());
			// Same two-sided protocol match as in resetPassword, dispatching to the change script
			// instead.
			if (session != null && protocol == IUCMConstant.TargetResourceProtocol.SSH
					&& IShellScriptTemplate.ConnectionProtocol.SSH.name().equals(scriptTemplateProtocol))
				shellScriptTemplate.executeChangePassword(session.getSshSession(), credential, newPassword);
			else if (session != null && protocol == IUCMConstant.TargetResourceProtocol.Telnet
					&& IShellScriptTemplate.ConnectionProtocol.TELNET.name().equals(scriptTemplateProtocol))
				shellScriptTemplate.executeChangePassword(session.getTelnetSession(), credential, newPassword);
			else
				throw new UCMException.CredChangePwdException("Protocol not supported, ShellScriptProtocol="
						+ scriptTemplateProtocol + ", TargetResourceProtocol=" + protocol.name());

		} catch (Exception e) {
			// Every failure, including the protocol mismatch above, leaves as
			// CredChangePwdException.
			logger.error("Change password failed, host=" + host, e);
			throw new UCMException.CredChangePwdException("Change password failed, host=" + host, e);
		} finally {
			ml.exit();
			if (session != null)
				conn.disconnect(session);
		}
	}
}
