/*
 * Stores BeanShell scripts for changing and resetting passwords and runs them against an SSH or
 * Telnet session that the caller has already opened. initialize must be called first: it records
 * the target resource and server context, resolves the timeout and sets the flag that both execute
 * methods check. Each execute method loads its script attribute and looks up an optional superuser
 * credential through the EnabledCredential attribute. It then binds the inputs as script variables
 * in one interpreter, evaluates the script and closes the session afterwards, whatever the
 * outcome.
 */
package com.galtenex.am.core.privpwd;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.ParseException;
import bsh.TargetError;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.ShellScriptTemplateTO;
import com.galtenex.am.dto.bean.UCMAttributeTO;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.IServerContext;
import com.jscape.inet.ssh.SshSession;
import com.jscape.inet.telnet.TelnetSession;

import java.util.Map;

public class ShellScriptTemplate extends BaseObject implements IShellScriptTemplate, IEditableBaseObject {
	private static final long serialVersionUID = 1L;
	/**
	 * A single interpreter per template instance, so variables bound by one call stay defined
	 * until a later call overwrites them.
	 */
	private Interpreter beanShell = new Interpreter();
	/**
	 * Set only by initialize; both execute methods throw while it is false.
	 */
	private boolean isInitialized = false;
	private IPasswordTargetResource targetResource;
	private int timeout;
	private IServerContext ctx;

	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.ShellScriptTemplate;
	}

	@Override
	public BaseObjectTO toBaseObjectTO() {
		BaseObjectTO to = super.toBaseObjectTO();
		return new ShellScriptTemplateTO(to);
	}

	@Override
	public ITransferObject toTO() {
		return toBaseObjectTO();
	}

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
	
	public String getConnectionProtocol() {
		return getAttributeStringValueWithDefault(DEF_ConnectionProtocol.getName());
	}

	@Override
	public void initialize(IServerContext ctx, IPasswordTargetResource targetResource) {
		this.targetResource = targetResource;
		timeout = targetResource.getAttributeIntegerValueWithDefault("timeout");
		this.ctx = ctx;
		// A target timeout of zero falls back to the template's own timeout attribute. Example:
		// target 0 and template 30 gives 30, which becomes 30000.
		if (timeout == 0) {
			// Use the timeout configured on the Shell Script Template object
			timeout = getAttributeIntegerValueWithDefault("timeout");
		}
		// milliseconds
		timeout = timeout * 1000;
		isInitialized = true;
	}

	@Override
	public void executeChangePassword(Object session, IUCMCredential credential, Password newPassword) {
		if (logger.isDebugEnabled()) {
			logger.info("Execute change password using shell script template, id=" + getId());
		}
		if (!isInitialized) {
			throw new UCMException.CredChangePwdException("ShelScriptTemplate not initialized!, id = " + getId());
		}
		String changePwdScript = getAttributeStringValueWithDefault("script.change.password");
		// A missing or empty script is rejected before the interpreter is touched.
		if (changePwdScript == null || changePwdScript.isEmpty()) {
			logger.error("ShelScriptTemplate for change password was empty, ShellScriptTemplate id = " + getId());
			throw new UCMException.CredResetPwdException(
					"ShelScriptTemplate for reset password was empty, ShellScriptTemplate id = " + getId());
		}
		executeBeanShell(session, credential, newPassword, changePwdScript);
	}

	@Override
	public void executeResetPassword(Object session, IUCMCredential credential, Password newPassword) {
		if (logger.isDebugEnabled()) {
			logger.info("Execute reset password using shell script template, id=" + getId());
		}
		if (!isInitialized) {
			throw new UCMException.CredResetPwdException("ShelScriptTemplate was not initialized!, id= " + getId());
		}
		String resetPwdScript = getAttributeStringValueWithDefault("script.reset.password");
		if (resetPwdScript == null || resetPwdScript.isEmpty()) {
			logger.error("ShelScriptTemplate for reset password was empty, ShellScriptTemplate id = " + getId());
			throw new UCMException.CredResetPwdException(
					"ShelScriptTemplate for reset password was empty, ShellScriptTemplate id = " + getId());
		}
		executeBeanShell(session, credential, newPassword, resetPwdScript);
	}

	private void executeBeanShell(Object session, IUCMCredential credential, Password newPassword, String script) {
		IUCMCredential superuserCredential = null;
		// If the attribute is absent or has no value, the script receives a null
		// superuserCredential.
		UCMAttributeTO superuserAttr = credential.getAttribute("EnabledCredential");
		if (superuserAttr != null && superuserAttr.getStringValue() != null) {
			// superuserAttr.getStringValue() returns UUID of the superuser
			// credential.
			superuserCredential = ctx.getUCMService().findCredentialByUUID(ctx.getServerSession(),
					superuserAttr.getStringValue(), null);
		}
		executeBeanShell(session, credential, newPassword, script, superuserCredential);

	}

	/**
	 * Public so that callers that already hold the superuser credential can skip the lookup. The
	 * script sees targetResource, credential, timeout (in milliseconds), session, logger, userId,
	 * oldPassword, newPassword and superuserCredential.
	 */
	public void executeBeanShell(Object session, IUCMCredential credential, Password newPassword, String script,
			IUCMCredential superuserCredential) {
		MethodLogger ml = MethodLogger.enter(logger, "ShellScriptTemplate.executeBeanShell");
		try {
			beanShell.set("targetResource", targetResource);
			beanShell.set("credential", credential);
			beanShell.set("timeout", timeout);
			beanShell.set("session", session);
			beanShell.set("logger", logger);
			beanShell.set("userId", credential.getTargetResourceUserId());
			// When the credential has no password, oldPassword is bound as an empty string.
			beanShell.set("oldPassword",
					credential.getPassword() == null ? "" : credential.getPassword().getClearValue());
			beanShell.set("newPassword", newPassword.getClearValue());
			beanShell.set("superuserCredential", superuserCredential);

			beanShell.eval(script);
		} catch (ParseException e) {
			logger.error("Script parsing failed. Message : ." + e.getMessage(), e);
			throw new UCMException(e.getMessage(), e);
		} catch (TargetError e) {
			logger.error("Script throws an exception. Message : ." + e.getTarget().getLocalizedMessage(), e);
			throw new UCMException(e.getTarget().getLocalizedMessage(), e);
		} catch (EvalError e) {
			logger.error("EvalError Exception. Message : " + e.getMessage(), e);
			throw new UCMException(e.getMessage(), e);
		} finally {
			ml.exit();
			// Disconnects even after a successful script, so the caller's session cannot be
			// reused. Disconnect errors are only logged, so they never replace an exception raised
			// by the script. Sessions that are neither SSH nor Telnet are left open.
			if (session != null) {
				if (session instanceof SshSession) {
					try {
						SshSession sshSession = (SshSession) session;
						sshSession.disconnect();
						if (logger.isDebugEnabled())
							logger.debug("sshDisconnect {Host=" + sshSession.getSsh().getHostname() + ",Port="
									+ sshSession.getSsh().getPort() + ",Timeout=" + sshSession.getSsh().getTimeout()
									+ "}");
					} catch (Exception e) {
						logger.error("sshDisconnect failed! ", e);
					}
				} else if (session instanceof TelnetSession) {
					try {
						TelnetSession telnetSession = (TelnetSession) session;
						telnetSession.disconnect();
						if (logger.isDebugEnabled())
							logger.debug(
									"telnetDisconnect {Host=" + telnetSession.getTelnet().getHostname() + ",Port="
											+ telnetSession.getTelnet().getPort() + ",Timeout="
											+ telnetSession.getTelnet().getTimeout() + "}");
					} catch (Exception e) {
						logger.error("telnetDisconnect failed! ", e);
					}
				}
			}
		}

	}

}
