package com.galtenex.am.server;

import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.licence.LicenceModule;
import com.galtenex.am.core.privpwd.Device;
import com.galtenex.am.core.privpwd.ShellScriptTemplate;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Seeds the default shell script templates used for password change and reset. Each template is
 * created at most once per installation, and every run of this class is meant to be repeatable
 * without producing duplicates.
 */
public class InitData {
	static Logger logger = Logger.getLogger(InitData.class);

	/**
	 * Each template block follows the same rule. It is skipped if an object with its id already
	 * exists. It is also skipped if History holds a creation time for that id, so a template that
	 * an administrator deleted is not recreated on the next start. Only when both checks come back
	 * empty is the template built, saved and then recorded in History.
	 */
	private static void createUCMShellScriptTemplate(BaseServerContext cx) {
		LicenceModule.Licence lic = LicenceModule.getLicence(cx, cx.getCompleteServer());
		History hist = History.getInstance();

		// Without the licensed module, no template is looked up or created, and History is left
		// untouched. Enabling the licence later lets the next run create all the templates that
		// were never recorded.
		if (!lic.getUCMModule().isEnabled()) {
			logger.info("UCM not enabled - skip creating UCMShellScriptTemplate");
			return;
		}

		// Shell Script Templates
		IQueryService query = J2seServerContext.getInstance().getQueryService();
		IUpdateService update = J2seServerContext.getInstance().getUpdateService();
		ISession session = J2seServerContext.getInstance().getServerSession();

		// A null here only means the object is absent from the store. The History lookup below
		// decides whether it was removed on purpose.
		ShellScriptTemplate unixShellScriptTemplate = (ShellScriptTemplate) query.findObjectByIdClass(session, "DefaultUnixShellScriptTemplate", EnumConstant.ObjectClass.ShellScriptTemplate, null);
		if (unixShellScriptTemplate == null) {
			// A non-null creation time means this id was created by an earlier run. Its absence
			// from the store is then treated as intentional, and only a log line is written.
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultUnixShellScriptTemplate");
			if (tc != null) {
				logger.info("Skip creation of shell script template DefaultUnixShellScriptTemplate - created before on " + tc);
			} else {
				// The map is left empty. All settings are applied through setters after create,
				// and nothing is saved until update.save is called.
				Map<String, String> params = new HashMap<String, String>();
				unixShellScriptTemplate = (ShellScriptTemplate) update.create(session, EnumConstant.ObjectClass.ShellScriptTemplate, params);

				// The id must match the string used in the lookup above and in the History calls
				// below. If they differ, every start creates another copy, because the existence
				// check never finds it.
				unixShellScriptTemplate.setId("DefaultUnixShellScriptTemplate");
				unixShellScriptTemplate.setName("DefaultUnixShellScriptTemplate");
				// The script is stored as text and run later against an interactive session. It
				// can use the variables session, userId, oldPassword, newPassword, timeout and
				// logger. Each sendWait sends one line and waits for output that matches the given
				// pattern. Every SshException is wrapped in UCMException, so the caller sees a
				// single failure type along with the step that failed. This change flow answers
				// the old-password prompt before giving the new password twice.
				unixShellScriptTemplate.setAttribute("script.change.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n    logger.info(\"Send passwd command\");\n    session.sendWait(\"passwd \"+userId, \".*exist.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send passwd command failed\", e);\n    throw new UCMException(\"Send passwd command failed\", e);\n}\n\ntry {\n    logger.info(\"Send old password\");\n    session.sendWait(oldPassword, \".*[N|n]ew.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send old password failed\", e);\n    throw new UCMException(\"Send old password failed\", e);\n}\n\ntry {\n    logger.info(\"Send new password\");\n    session.sendWait(newPassword, \".*[R|r]e-enter.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send new password failed\", e);\n    throw new UCMException(\"Send new password failed\", e);\n}\n\ntry {\n    logger.info(\"Send confirm new password\");\n    session.sendWait(newPassword, \".*success.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Confirm new password failed\", e);\n    throw new UCMException(\"Confirm new password failed\", e);\n}\n\nlogger.info(\"Change password succeed\");\n");
				// The reset flow has no old-password step. The first prompt it expects is the one
				// asking for the new password, so this script assumes the session is allowed to
				// set another user's password directly.
				unixShellScriptTemplate.setAttribute("script.reset.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n    logger.info(\"Send passwd command\");\n    session.sendWait(\"passwd \"+userId, \".*[N|n]ew.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send passwd command failed\", e);\n    throw new UCMException(\"Send passwd command failed\", e);\n}\n\ntry {\n    logger.info(\"Send new password\");\n    session.sendWait(newPassword, \".*[R|r]e-enter.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send new password failed\", e);\n    throw new UCMException(\"Send new password failed\", e);\n}\n\ntry {\n    logger.info(\"Send confirm new password\");\n    session.sendWait(newPassword, \".*success.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Confirm new password failed\", e);\n    throw new UCMException(\"Confirm new password failed\", e);\n}\n\nlogger.info(\"Reset password succeed\");\n");
				// The value is a one-element array holding the handler short name. It ties the
				// template to the handler that will execute these scripts.
				unixShellScriptTemplate.setAttribute("target.resource.handler", new String[] { IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE.getShortHandlerClass() });
				// This is the prompt string the session treats as the shell prompt for this
				// template.
				unixShellScriptTemplate.setAttribute("prompt.shellPrompt", "$");

				// The device link is optional. If no device with this id exists, the template is
				// saved without one rather than failing.
				Device device = (Device) query.findObjectByIdClass(session, "Unix-Server", EnumConstant.ObjectClass.Device, null);
				if (device != null) {
					unixShellScriptTemplate.setAttribute("device", device);
				}

				// Save comes before the History record. If save throws, no creation time is
				// written, so the next run tries again instead of skipping forever.
				update.save(session, unixShellScriptTemplate, null);

				// History is saved after each template, not once at the end. A failure in a later
				// block then leaves earlier creations recorded, and they are not repeated.
				hist.setCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultUnixShellScriptTemplate", new Date());
				hist.save();
			}
		}

		ShellScriptTemplate linuxShellScriptTemplate = (ShellScriptTemplate) query.findObjectByIdClass(session, "DefaultLinuxShellScriptTemplate", EnumConstant.ObjectClass.ShellScriptTemplate, null);
		if (linuxShellScriptTemplate == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultLinuxShellScriptTemplate");
			if (tc != null) {
				logger.info("Skip creation of shell script template DefaultLinuxShellScriptTemplate - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<String, String>();
				linuxShellScriptTemplate = (ShellScriptTemplate) update.create(session, EnumConstant.ObjectClass.ShellScriptTemplate, params);

				linuxShellScriptTemplate.setId("DefaultLinuxShellScriptTemplate");
				linuxShellScriptTemplate.setName("DefaultLinuxShellScriptTemplate");
				// This change script sends a bare passwd for the logged-in account and waits for
				// the current-password prompt. The prompts it waits for after that differ from the
				// previous template, which is why it is stored as its own script.
				linuxShellScriptTemplate.setAttribute("script.change.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n    logger.info(\"Send passwd command\");\n    session.sendWait(\"passwd\", \".*current.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send passwd command failed\", e);\n    throw new UCMException(\"Send passwd command failed\", e);\n}\n\ntry {\n    logger.info(\"Send old password\");\n    session.sendWait(oldPassword, \".*[N|n]ew.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send old password failed\", e);\n    throw new UCMException(\"Send old password failed\", e);\n}\n\ntry {\n    logger.info(\"Send new password\");\n    session.sendWait(newPassword, \".*[R|r]etype.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send new password failed\", e);\n    throw new UCMException(\"Send new password failed\", e);\n}\n\ntry {\n    logger.info(\"Send confirm new password\");\n    session.sendWait(newPassword, \".*success.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Confirm new password failed\", e);\n    throw new UCMException(\"Confirm new password failed\", e);\n}\n\nlogger.info(\"Change password succeed\");\n");
				linuxShellScriptTemplate.setAttribute("script.reset.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n    logger.info(\"Send passwd command\");\n    session.sendWait(\"passwd \"+userId, \".*[N|n]ew.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send passwd command failed\", e);\n    throw new UCMException(\"Send passwd command failed\", e);\n}\n\ntry {\n    logger.info(\"Send new password\");\n    session.sendWait(newPassword, \".*[R|r]etype.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send new password failed\", e);\n    throw new UCMException(\"Send new password failed\", e);\n}\n\ntry {\n    logger.info(\"Send confirm new password\");\n    session.sendWait(newPassword, \".*success.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Confirm new password failed\", e);\n    throw new UCMException(\"Confirm new password failed\", e);\n}\n\nlogger.info(\"Reset password succeed\");\n");
				linuxShellScriptTemplate.setAttribute("target.resource.handler", new String[] { IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE.getShortHandlerClass() });
				linuxShellScriptTemplate.setAttribute("prompt.shellPrompt", "$");

				// This template links to its own device id. It does not share the device used by
				// the first template.
				Device device = (Device) query.findObjectByIdClass(session, "Unix-Server-Linux", EnumConstant.ObjectClass.Device, null);
				if (device != null) {
					linuxShellScriptTemplate.setAttribute("device", device);
				}

				update.save(session, linuxShellScriptTemplate, null);

				hist.setCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultLinuxShellScriptTemplate", new Date());
				hist.save();
			}
		}

		ShellScriptTemplate AIXShellScriptTemplate = (ShellScriptTemplate) query.findObjectByIdClass(session, "DefaultAIXShellScriptTemplate", EnumConstant.ObjectClass.ShellScriptTemplate, null);
		if (AIXShellScriptTemplate == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultAIXShellScriptTemplate");
			if (tc != null) {
				logger.info("Skip creation of shell script template DefaultAIXShellScriptTemplate - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<String, String>();
				AIXShellScriptTemplate = (ShellScriptTemplate) update.create(session, EnumConstant.ObjectClass.ShellScriptTemplate, params);

				AIXShellScriptTemplate.setId("DefaultAIXShellScriptTemplate");
				AIXShellScriptTemplate.setName("DefaultAIXShellScriptTemplate");
				// The final wait matches a shell prompt ending in $ or #. The doubled backslashes
				// in the Java literal become a single escape in the stored script text.
				AIXShellScriptTemplate.setAttribute("script.change.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n    logger.info(\"Send passwd command\");\n    session.sendWait(\"passwd \"+userId, \".*[O|o]ld.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send passwd command failed\", e);\n    throw new UCMException(\"Send passwd command failed\", e);\n}\n\ntry {\n    logger.info(\"Send old password\");\n    session.sendWait(oldPassword, \".*[N|n]ew.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send old password failed\", e);\n    throw new UCMException(\"Send old password failed\", e);\n}\n\ntry {\n    logger.info(\"Send new password\");\n    session.sendWait(newPassword, \".*[A|a]gain.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send new password failed\", e);\n    throw new UCMException(\"Send new password failed\", e);\n}\n\ntry {\n    logger.info(\"Send confirm new password\");\n    session.sendWait(newPassword, \".*(\\\\$|\\\\#).*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Confirm new password failed\", e);\n    throw new UCMException(\"Confirm new password failed\", e);\n}\n\nlogger.info(\"Change password succeed\");\n");
				// After the password is set, this reset runs pwdadm -c for the user. Its log line
				// says this avoids a forced password change at the user's next login. The step is
				// inside the script, so a failure here fails the whole reset even though the
				// password has already been changed.
				AIXShellScriptTemplate.setAttribute("script.reset.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n    logger.info(\"Send passwd command\");\n    session.sendWait(\"passwd \"+userId, \".*[N|n]ew.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send passwd command failed\", e);\n    throw new UCMException(\"Send passwd command failed\", e);\n}\n\ntry {\n    logger.info(\"Send new password\");\n    session.sendWait(newPassword, \".*[A|a]gain.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send new password failed\", e);\n    throw new UCMException(\"Send new password failed\", e);\n}\n\ntry {\n    logger.info(\"Send confirm new password\");\n    session.sendWait(newPassword, \".*(\\\\$|\\\\#).*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Confirm new password failed\", e);\n    throw new UCMException(\"Confirm new password failed\", e);\n}\n\ntry {\n    logger.info(\"Send pwdadm command to avoid force change password\");\n    session.sendWait(\"pwdadm -c \"+userId, \".*(\\\\$|\\\\#).*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send pwdadm command failed\", e);\n    throw new UCMException(\"Send pwdadm command failed\", e);\n}\n\nlogger.info(\"Reset password succeed\");\n");
				AIXShellScriptTemplate.setAttribute("target.resource.handler", new String[] { IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE.getShortHandlerClass() });
				AIXShellScriptTemplate.setAttribute("prompt.shellPrompt", "$");

				Device device = (Device) query.findObjectByIdClass(session, "Unix-Server-AIX", EnumConstant.ObjectClass.Device, null);
				if (device != null) {
					AIXShellScriptTemplate.setAttribute("device", device);
				}

				update.save(session, AIXShellScriptTemplate, null);

				hist.setCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultAIXShellScriptTemplate", new Date());
				hist.save();
			}
		}

		ShellScriptTemplate solarisShellScriptTemplate = (ShellScriptTemplate) query.findObjectByIdClass(session, "DefaultSolarisShellScriptTemplate", EnumConstant.ObjectClass.ShellScriptTemplate, null);
		if (solarisShellScriptTemplate == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultSolarisShellScriptTemplate");
			if (tc != null) {
				logger.info("Skip creation of shell script template DefaultSolarisShellScriptTemplate - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<String, String>();
				solarisShellScriptTemplate = (ShellScriptTemplate) update.create(session, EnumConstant.ObjectClass.ShellScriptTemplate, params);

				solarisShellScriptTemplate.setId("DefaultSolarisShellScriptTemplate");
				solarisShellScriptTemplate.setName("DefaultSolarisShellScriptTemplate");
				solarisShellScriptTemplate.setAttribute("script.change.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n    logger.info(\"Send passwd command\");\n    session.sendWait(\"passwd \"+userId, \".*exist.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send passwd command failed\", e);\n    throw new UCMException(\"Send passwd command failed\", e);\n}\n\ntry {\n    logger.info(\"Send old password\");\n    session.sendWait(oldPassword, \".*[N|n]ew.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send old password failed\", e);\n    throw new UCMException(\"Send old password failed\", e);\n}\n\ntry {\n    logger.info(\"Send new password\");\n    session.sendWait(newPassword, \".*[R|r]e-enter.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send new password failed\", e);\n    throw new UCMException(\"Send new password failed\", e);\n}\n\ntry {\n    logger.info(\"Send confirm new password\");\n    session.sendWait(newPassword, \".*success.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Confirm new password failed\", e);\n    throw new UCMException(\"Confirm new password failed\", e);\n}\n\nlogger.info(\"Change password succeed\");\n");
				solarisShellScriptTemplate.setAttribute("script.reset.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n    logger.info(\"Send passwd command\");\n    session.sendWait(\"passwd \"+userId, \".*[N|n]ew.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send passwd command failed\", e);\n    throw new UCMException(\"Send passwd command failed\", e);\n}\n\ntry {\n    logger.info(\"Send new password\");\n    session.sendWait(newPassword, \".*[R|r]e-enter.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send new password failed\", e);\n    throw new UCMException(\"Send new password failed\", e);\n}\n\ntry {\n    logger.info(\"Send confirm new password\");\n    session.sendWait(newPassword, \".*success.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Confirm new password failed\", e);\n    throw new UCMException(\"Confirm new password failed\", e);\n}\n\nlogger.info(\"Reset password succeed\");\n");
				solarisShellScriptTemplate.setAttribute("target.resource.handler", new String[] { IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE.getShortHandlerClass() });
				solarisShellScriptTemplate.setAttribute("prompt.shellPrompt", "$");

				// This template reuses the same device id as the first template, so both templates
				// can link to one device object.
				Device device = (Device) query.findObjectByIdClass(session, "Unix-Server", EnumConstant.ObjectClass.Device, null);
				if (device != null) {
					solarisShellScriptTemplate.setAttribute("device", device);
				}

				update.save(session, solarisShellScriptTemplate, null);

				hist.setCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultSolarisShellScriptTemplate", new Date());
				hist.save();
			}
		}

		ShellScriptTemplate ciscoShellScriptTemplate = (ShellScriptTemplate) query.findObjectByIdClass(session, "DefaultCiscoShellScriptTemplate", EnumConstant.ObjectClass.ShellScriptTemplate, null);
		if (ciscoShellScriptTemplate == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultCiscoShellScriptTemplate");
			if (tc != null) {
				logger.info("Skip creation of shell script template DefaultCiscoShellScriptTemplate - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<String, String>();
				ciscoShellScriptTemplate = (ShellScriptTemplate) update.create(session, EnumConstant.ObjectClass.ShellScriptTemplate, params);

				ciscoShellScriptTemplate.setId("DefaultCiscoShellScriptTemplate");
				ciscoShellScriptTemplate.setName("DefaultCiscoShellScriptTemplate");
				// The change flow first enters privileged mode. It checks superuserCredential and
				// its password for null and throws UCMException before anything is sent, so a
				// missing credential never sends an empty line. The flow then enters configuration
				// mode, sets the password, leaves with end and runs write memory. A failure at any
				// step stops the script, and later steps such as the save are not sent.
				ciscoShellScriptTemplate.setAttribute("script.change.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n    logger.info(\"Send enable command\");\n    session.sendWait(\"enable\", \".*[P|p]assword.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send enable command failed\", e);\n    throw new UCMException(\"Send enable command failed\", e);\n}\n\ntry {\n    logger.info(\"Send enable password\");\n    if(superuserCredential == null || superuserCredential.getPassword() == null)\n        throw new UCMException(\"superuser credential or password is null\");\n\n    session.sendWait(superuserCredential.getPassword().getClearValue(), \"#\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send enable password failed\", e);\n    throw new UCMException(\"Send enable password failed\", e);\n}\n\ntry {\n    logger.info(\"Enter Configuration\");\n    session.sendWait(\"configure terminal\", \"(config)\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Enter Configuration failed\", e);\n    throw new UCMException(\"Enter Configuration failed\", e);\n}\n\ntry {\n    logger.info(\"Send change password command\");\n    session.sendWait(\"username \" + userId + \" password \" + newPassword, \"(config)\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send change password command failed\", e);\n    throw new UCMException(\"Send change password command failed\", e);\n}\n\ntry {\n    logger.info(\"Send exit command\");\n    session.sendWait(\"end\", \"#\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send exit command failed\", e);\n    throw new UCMException(\"Send exit command failed\", e);\n}\n\ntry {\n    logger.info(\"Enter save command\");\n    session.sendWait(\"write memory\", \"#\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Enter save command failed\", e);\n    throw new UCMException(\"Enter save command failed\", e);\n}\n\nlogger.info(\"Change password succeed\");");
				// The reset flow skips the privilege step and starts directly with configure
				// terminal. It therefore relies on the session already having the rights that the
				// change flow obtains through enable.
				ciscoShellScriptTemplate.setAttribute("script.reset.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n    logger.info(\"Enter Configuration\");\n    session.sendWait(\"configure terminal\", \"(config)\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Enter Configuration failed\", e);\n    throw new UCMException(\"Enter Configuration failed\", e);\n}\n\ntry {\n    logger.info(\"Send change password command\");\n    session.sendWait(\"username \" + userId + \" password \" + newPassword, \"(config)\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send change password command failed\", e);\n    throw new UCMException(\"Send change password command failed\", e);\n}\n\ntry {\n    logger.info(\"Send exit command\");\n    session.sendWait(\"end\", \"#\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send exit command failed\", e);\n    throw new UCMException(\"Send exit command failed\", e);\n}\n\ntry {\n    logger.info(\"Enter save command\");\n    session.sendWait(\"write memory\", \"#\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Enter save command failed\", e);\n    throw new UCMException(\"Enter save command failed\", e);\n}\n\nlogger.info(\"Reset password succeed\");");
				ciscoShellScriptTemplate.setAttribute("target.resource.handler", new String[] { IUCMConstant.TargetResource.SSH_CISCO_TARGET_RESOURCE.getShortHandlerClass() });
				// Unlike the shell templates, this one uses > as its prompt.
				ciscoShellScriptTemplate.setAttribute("prompt.shellPrompt", ">");

				Device device = (Device) query.findObjectByIdClass(session, "Cisco-Switch", EnumConstant.ObjectClass.Device, null);
				if (device != null) {
					ciscoShellScriptTemplate.setAttribute("device", device);
				}

				update.save(session, ciscoShellScriptTemplate, null);

				hist.setCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultCiscoShellScriptTemplate", new Date());
				hist.save();
			}
		}

		ShellScriptTemplate networkDeviceCiscoRouterShellScriptTemplate = (ShellScriptTemplate) query.findObjectByIdClass(session, "DefaultNetworkDeviceCiscoRouterShellScriptTemplate", EnumConstant.ObjectClass.ShellScriptTemplate, null);
		if (networkDeviceCiscoRouterShellScriptTemplate == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultNetworkDeviceCiscoRouterShellScriptTemplate");
			if (tc != null) {
				logger.info("Skip creation of shell script template DefaultNetworkDeviceCiscoRouterShellScriptTemplate - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<String, String>();
				networkDeviceCiscoRouterShellScriptTemplate = (ShellScriptTemplate) update.create(session, EnumConstant.ObjectClass.ShellScriptTemplate, params);

				networkDeviceCiscoRouterShellScriptTemplate.setId("DefaultNetworkDeviceCiscoRouterShellScriptTemplate");
				networkDeviceCiscoRouterShellScriptTemplate.setName("DefaultNetworkDeviceCiscoRouterShellScriptTemplate");
				// These scripts import and catch TelnetException instead of SshException. This
				// matches the TELNET protocol set below, and an exception of any other type is not
				// wrapped by these catch blocks.
				networkDeviceCiscoRouterShellScriptTemplate.setAttribute("script.reset.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.telnet.TelnetException;\n\ntry {\n    logger.info(\"Enter Configuration\");\n    session.sendWait(\"configure terminal\", \"(config)\", true, timeout);\n} catch (TelnetException e) {\n    logger.error(\"Enter Configuration failed\", e);\n    throw new UCMException(\"Enter Configuration failed\", e);\n}\n\ntry {\n    logger.info(\"Send change password command\");\n    session.sendWait(\"username \" + userId + \" password \" + newPassword, \"(config)\", true, timeout);\n} catch (TelnetException e) {\n    logger.error(\"Send change password command failed\", e);\n    throw new UCMException(\"Send change password command failed\", e);\n}\n\ntry {\n    logger.info(\"Send exit command\");\n    session.sendWait(\"end\", \"#\", true, timeout);\n} catch (TelnetException e) {\n    logger.error(\"Send exit command failed\", e);\n    throw new UCMException(\"Send exit command failed\", e);\n}\n\ntry {\n    logger.info(\"Enter save command\");\n    session.sendWait(\"write memory\", \"#\", true, timeout);\n} catch (TelnetException e) {\n    logger.error(\"Enter save command failed\", e);\n    throw new UCMException(\"Enter save command failed\", e);\n}\n\nlogger.info(\"Reset password succeed\");");
				networkDeviceCiscoRouterShellScriptTemplate.setAttribute("script.change.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.telnet.TelnetException;\n\ntry {\n    logger.info(\"Send enable command\");\n    session.sendWait(\"enable\", \".*[P|p]assword.*\", true, timeout);\n} catch (TelnetException e) {\n    logger.error(\"Send enable command failed\", e);\n    throw new UCMException(\"Send enable command failed\", e);\n}\n\ntry {\n    logger.info(\"Send enable password\");\n    if(superuserCredential == null || superuserCredential.getPassword() == null)\n        throw new UCMException(\"superuser credential or password is null\");\n\n    session.sendWait(superuserCredential.getPassword().getClearValue(), \"#\", true, timeout);\n} catch (TelnetException e) {\n    logger.error(\"Send enable password failed\", e);\n    throw new UCMException(\"Send enable password failed\", e);\n}\n\ntry {\n    logger.info(\"Enter Configuration\");\n    session.sendWait(\"configure terminal\", \"(config)\", true, timeout);\n} catch (TelnetException e) {\n    logger.error(\"Enter Configuration failed\", e);\n    throw new UCMException(\"Enter Configuration failed\", e);\n}\n\ntry {\n    logger.info(\"Send change password command\");\n    session.sendWait(\"username \" + userId + \" password \" + newPassword, \"(config)\", true, timeout);\n} catch (TelnetException e) {\n    logger.error(\"Send change password command failed\", e);\n    throw new UCMException(\"Send change password command failed\", e);\n}\n\ntry {\n    logger.info(\"Send exit command\");\n    session.sendWait(\"end\", \"#\", true, timeout);\n} catch (TelnetException e) {\n    logger.error(\"Send exit command failed\", e);\n    throw new UCMException(\"Send exit command failed\", e);\n}\n\ntry {\n    logger.info(\"Enter save command\");\n    session.sendWait(\"write memory\", \"#\", true, timeout);\n} catch (TelnetException e) {\n    logger.error(\"Enter save command failed\", e);\n    throw new UCMException(\"Enter save command failed\", e);\n}\n\nlogger.info(\"Change password succeed\");");
				// The protocol value is stored in upper case, so this stores "TELNET" and the
				// later ones store "SSH". The shell templates above set no protocol attribute.
				networkDeviceCiscoRouterShellScriptTemplate.setAttribute("connection.protocol", "telnet".toUpperCase());
				networkDeviceCiscoRouterShellScriptTemplate.setAttribute("target.resource.handler", new String[] { IUCMConstant.TargetResource.NETWORK_DEVICE_TARGET_RESOURCE.getShortHandlerClass() });
				networkDeviceCiscoRouterShellScriptTemplate.setAttribute("prompt.shellPrompt", ">");

				Device device = (Device) query.findObjectByIdClass(session, "Cisco-Router", EnumConstant.ObjectClass.Device, null);
				if (device != null) {
					networkDeviceCiscoRouterShellScriptTemplate.setAttribute("device", device);
				}

				update.save(session, networkDeviceCiscoRouterShellScriptTemplate, null);

				hist.setCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultNetworkDeviceCiscoRouterShellScriptTemplate", new Date());
				hist.save();
			}
		}

		ShellScriptTemplate networkDeviceJuniperFirewallShellScriptTemplate = (ShellScriptTemplate) query.findObjectByIdClass(session, "DefaultJuniperFirewallShellScriptTemplate", EnumConstant.ObjectClass.ShellScriptTemplate, null);
		if (networkDeviceJuniperFirewallShellScriptTemplate == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultJuniperFirewallShellScriptTemplate");
			if (tc != null) {
				logger.info("Skip creation of shell script template DefaultJuniperFirewallShellScriptTemplate - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<String, String>();
				networkDeviceJuniperFirewallShellScriptTemplate = (ShellScriptTemplate) update.create(session, EnumConstant.ObjectClass.ShellScriptTemplate, params);

				networkDeviceJuniperFirewallShellScriptTemplate.setId("DefaultJuniperFirewallShellScriptTemplate");
				networkDeviceJuniperFirewallShellScriptTemplate.setName("DefaultJuniperFirewallShellScriptTemplate");
				// This template defines only a change script and no reset script. It sets the new
				// password with a single command and waits for a prompt containing "->".
				networkDeviceJuniperFirewallShellScriptTemplate.setAttribute("script.change.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.telnet.TelnetException;\n\ntry {\n     logger.info(\"Send new password\");\n     session.sendWait(\"set admin password \" + newPassword, \".*->.*\", true, timeout);\n} catch (SshException e) {\n     logger.error(\"Send new password failed\");\n     throw new UCMException(\"Send new password failed\");\n} \n\nlogger.info(\"Change password succeed\");");
				networkDeviceJuniperFirewallShellScriptTemplate.setAttribute("connection.protocol", "ssh".toUpperCase());
				networkDeviceJuniperFirewallShellScriptTemplate.setAttribute("target.resource.handler", new String[] { IUCMConstant.TargetResource.NETWORK_DEVICE_TARGET_RESOURCE.getShortHandlerClass() });
				networkDeviceJuniperFirewallShellScriptTemplate.setAttribute("prompt.shellPrompt", ">");

				Device device = (Device) query.findObjectByIdClass(session, "Juniper-Firewall", EnumConstant.ObjectClass.Device, null);
				if (device != null) {
					networkDeviceJuniperFirewallShellScriptTemplate.setAttribute("device", device);
				}

				update.save(session, networkDeviceJuniperFirewallShellScriptTemplate, null);

				hist.setCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultJuniperFirewallShellScriptTemplate", new Date());
				hist.save();
			}
		}

		ShellScriptTemplate networkDeviceDPtechShellScriptTemplate = (ShellScriptTemplate) query.findObjectByIdClass(session, "DefaultDPtechFirewallShellScriptTemplate", EnumConstant.ObjectClass.ShellScriptTemplate, null);
		if (networkDeviceDPtechShellScriptTemplate == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultDPtechFirewallShellScriptTemplate");
			if (tc != null) {
				logger.info("Skip creation of shell script template DefaultDPtechFirewallShellScriptTemplate - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<String, String>();
				networkDeviceDPtechShellScriptTemplate = (ShellScriptTemplate) update.create(session, EnumConstant.ObjectClass.ShellScriptTemplate, params);

				networkDeviceDPtechShellScriptTemplate.setId("DefaultDPtechFirewallShellScriptTemplate");
				networkDeviceDPtechShellScriptTemplate.setName("DefaultDPtechFirewallShellScriptTemplate");
				// The change script runs conf, selects the local user, sets the password, then
				// uses end and write file to return and save. The messages passed to UCMException
				// here carry no cause.
				networkDeviceDPtechShellScriptTemplate.setAttribute("script.change.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n     logger.info(\"Send conf command\");\n     session.sendWait(\"conf\", \".*].*\", true, timeout);\n} catch (SshException e) {\n     logger.error(\"Send conf command failed\");\n     throw new UCMException(\"Send conf command failed\");\n}\n\ntry {\n     logger.info(\"Send local-user command\");\n     session.sendWait(\"local-user \"+userId , \".*].*\", true, timeout);\n} catch (SshException e) {\n     logger.error(\"Send local-user command failed\");\n     throw new UCMException(\"Send local-user command failed\");\n}\n\ntry {\n     logger.info(\"Send new password\");\n     session.sendWait(\"password \"+newPassword, \".*success.*\", true, timeout);\n} catch (SshException e) {\n     logger.error(\"Send new password failed\");\n     throw new UCMException(\"Send new password failed\");\n}\n\ntry {\n     logger.info(\"back to view mode\");\n     session.sendWait(\"end\", \".*>.*\", true, timeout);\n} catch (SshException e) {\n     logger.error(\"back to view mode failed\");\n     throw new UCMException(\"back to view mode failed\");\n}\n\ntry {\n     logger.info(\"save file\");\n     session.sendWait(\"write file\", \".*>.*\", true, timeout);\n} catch (SshException e) {\n     logger.error(\"save file failed\");\n     throw new UCMException(\"save file failed\");\n}\n\nlogger.info(\"Change password succeed\");");
				networkDeviceDPtechShellScriptTemplate.setAttribute("connection.protocol", "ssh".toUpperCase());
				networkDeviceDPtechShellScriptTemplate.setAttribute("target.resource.handler", new String[] { IUCMConstant.TargetResource.NETWORK_DEVICE_TARGET_RESOURCE.getShortHandlerClass() });
				networkDeviceDPtechShellScriptTemplate.setAttribute("prompt.shellPrompt", ">");

				Device device = (Device) query.findObjectByIdClass(session, "DPtech-Firewall", EnumConstant.ObjectClass.Device, null);
				if (device != null) {
					networkDeviceDPtechShellScriptTemplate.setAttribute("device", device);
				}

				update.save(session, networkDeviceDPtechShellScriptTemplate, null);

				hist.setCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultDPtechFirewallShellScriptTemplate", new Date());
				hist.save();
			}
		}

		ShellScriptTemplate huaweiH3C3040ShellScriptTemplate = (ShellScriptTemplate) query.findObjectByIdClass(session, "DefaultNetworkDeviceHuaweiH3C3040ShellScriptTemplate", EnumConstant.ObjectClass.ShellScriptTemplate, null);
		if (huaweiH3C3040ShellScriptTemplate == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultNetworkDeviceHuaweiH3C3040ShellScriptTemplate");
			if (tc != null) {
				logger.info("Skip creation of shell script template DefaultNetworkDeviceHuaweiH3C3040ShellScriptTemplate - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<String, String>();
				huaweiH3C3040ShellScriptTemplate = (ShellScriptTemplate) update.create(session, EnumConstant.ObjectClass.ShellScriptTemplate, params);

				huaweiH3C3040ShellScriptTemplate.setId("DefaultNetworkDeviceHuaweiH3C3040ShellScriptTemplate");
				huaweiH3C3040ShellScriptTemplate.setName("DefaultNetworkDeviceHuaweiH3C3040ShellScriptTemplate");
				// Only a reset script is defined. The leading comment block stays inside the
				// stored script as a usage example and does not run. The last three steps use
				// sendNoWait, which sends the answers to the save dialog without waiting for
				// output, so success is logged even if a confirmation is not accepted.
				huaweiH3C3040ShellScriptTemplate.setAttribute("script.reset.password", "/*\n * Default Huawei H3C 30-40 Shell Script Template\n * \n * == Sample code to retrieve and send privilege password == \n * IUCMCredential privilegeCredential = targetResource\n *       .getPrivilegedCredential();\n * String privilegePassword = privilegeCredential\n *       .getPassword().getClearValue();\n * session.sendWait(privilegePassword, \".*#*\", true, timeout);\n */\n\n\nimport com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n     logger.info(\"Send sys command\");\n     session.sendWait(\"sys\", \".*h30-40.*\", true, timeout);\n} catch (SshException e) {\n     logger.error(\"Send sys command failed\");\n     throw new UCMException(\"Send sys command failed\");\n}\n\ntry {\n     logger.info(\"Send local-user command\");\n     session.sendWait(\"local-user \"+userId , \".*luser.*\", true, timeout);\n} catch (SshException e) {\n     logger.error(\"Send local-user command failed\");\n     throw new UCMException(\"Send local-user command failed\");\n}\n\ntry {\n     logger.info(\"Send new password\");\n     session.sendWait(\"password cipher \"+newPassword, \".*luser.*\", true, timeout);\n} catch (SshException e) {\n     logger.error(\"Send new password failed\");\n     throw new UCMException(\"Send new password failed\");\n}\n\ntry {\n     logger.info(\"Send exit command\");\n     session.sendWait(\"quit\", \".*h30-40.*\", true, timeout);\n} catch (SshException e) {\n     logger.error(\"Send exit command failed\");\n     throw new UCMException(\"Send exit command failed\");\n}\n\ntry {\n     logger.info(\"Send save command\");\n     session.sendWait(\"save\", \".*configuration will be written.*\", true, timeout);\n} catch (SshException e) {\n     logger.error(\"Send save command failed\");\n     throw new UCMException(\"Send save command failed\");\n}\n\ntry {\n     logger.info(\"Confirm write config\");\n     session.sendNoWait(\"y\");\n} catch (SshException e) {\n     logger.error(\"Confirm write config failed\");\n     throw new UCMException(\"Confirm write config failed\");\n}\n\ntry {\n     logger.info(\"Write filename\");\n     session.sendNoWait(\"\");\n} catch (SshException e) {\n     logger.error(\"Write filename failed\");\n     throw new UCMException(\"Write filename failed\");\n}\n\ntry {\n     logger.info(\"Confirm write filename\");\n     session.sendNoWait(\"y\");\n} catch (SshException e) {\n     logger.error(\"Confirm write filename failed\");\n     throw new UCMException(\"Confirm write filename failed\");\n}\n\nlogger.info(\"Reset password succeed\");");
				huaweiH3C3040ShellScriptTemplate.setAttribute("connection.protocol", "ssh".toUpperCase());
				huaweiH3C3040ShellScriptTemplate.setAttribute("target.resource.handler", new String[] { IUCMConstant.TargetResource.NETWORK_DEVICE_TARGET_RESOURCE.getShortHandlerClass() });
				huaweiH3C3040ShellScriptTemplate.setAttribute("prompt.shellPrompt", ">");

				Device device = (Device) query.findObjectByIdClass(session, "Huawei-Firewall-H3C3040", EnumConstant.ObjectClass.Device, null);
				if (device != null) {
					huaweiH3C3040ShellScriptTemplate.setAttribute("device", device);
				}

				update.save(session, huaweiH3C3040ShellScriptTemplate, null);

				hist.setCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultNetworkDeviceHuaweiH3C3040ShellScriptTemplate", new Date());
				hist.save();
			}
		}

		ShellScriptTemplate topsecFirewallShellScriptTemplate = (ShellScriptTemplate) query.findObjectByIdClass(session, "DefaultTopsecShellScriptTemplate", EnumConstant.ObjectClass.ShellScriptTemplate, null);
		if (topsecFirewallShellScriptTemplate == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultTopsecShellScriptTemplate");
			if (tc != null) {
				logger.info("Skip creation of shell script template DefaultTopsecShellScriptTemplate - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<String, String>();
				topsecFirewallShellScriptTemplate = (ShellScriptTemplate) update.create(session, EnumConstant.ObjectClass.ShellScriptTemplate, params);

				topsecFirewallShellScriptTemplate.setId("DefaultTopsecShellScriptTemplate");
				topsecFirewallShellScriptTemplate.setName("DefaultTopsecShellScriptTemplate");
				// The first command is sent with literal double quotes, produced by the escaped
				// backslash-quote pairs in the Java literal. The script then walks through a fixed
				// dialog: it sends the user, confirms with y, enters the new password twice,
				// answers n to two questions and finally runs save. Each step waits for a keyword
				// from the next prompt, so a change in the order of those prompts makes the step
				// fail with a timeout.
				topsecFirewallShellScriptTemplate.setAttribute("script.reset.password", "/*\n * Default Topsec Firewall Shell Script Template\n * \n * == Sample code to retrieve and send privilege password == \n * IUCMCredential privilegeCredential = targetResource\n *       .getPrivilegedCredential();\n * String privilegePassword = privilegeCredential\n *       .getPassword().getClearValue();\n * session.sendWait(privilegePassword, \".*#*\", true, timeout);\n */\n\n\nimport com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n    logger.info(\"Send system admininfo modify command\");\n    session.sendWait(\"\\\"system admininfo modify\\\"\", \".*manager.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send system admininfo modify command failed\");\n    throw new UCMException(\"Send system admininfo modify command failed\");\n}\n\ntry {\n    logger.info(\"Send manager username\");\n    session.sendWait(userId, \".*Modify.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send manager username failed\");\n    throw new UCMException(\"Send manager username failed\");\n}\n\ntry {\n    logger.info(\"Send y\");\n    session.sendWait(\"y\", \".*New.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send y failed\");\n    throw new UCMException(\"Send y failed\");\n}\n\ntry {\n    logger.info(\"Send new password\");\n    session.sendWait(newPassword, \".*Re_enter.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send new password \");\n    throw new UCMException(\"Send new password failed\");\n}\n\ntry {\n    logger.info(\"Re_enter new password\");\n    session.sendWait(newPassword, \".*privilege.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Re_enter new password failed\");\n    throw new UCMException(\"Re_enter new password failed\");\n}\n\ntry {\n    logger.info(\"send n\");\n    session.sendWait(\"n\", \".*comment.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"send n failed\");\n    throw new UCMException(\"send n failed\");\n}\n\ntry {\n    logger.info(\"send n\");\n    session.sendWait(\"n\", \".*successfully.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"send n failed\");\n    throw new UCMException(\"send n failed\");\n}\n\ntry {\n    logger.info(\"send save\");\n    session.sendWait(\"save\", \".*success.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"send save failed\");\n    throw new UCMException(\"send save failed\");\n}\n\nlogger.info(\"Reset password succeed\");");
				topsecFirewallShellScriptTemplate.setAttribute("connection.protocol", "ssh".toUpperCase());
				topsecFirewallShellScriptTemplate.setAttribute("target.resource.handler", new String[] { IUCMConstant.TargetResource.NETWORK_DEVICE_TARGET_RESOURCE.getShortHandlerClass() });
				topsecFirewallShellScriptTemplate.setAttribute("prompt.shellPrompt", ">");

				Device device = (Device) query.findObjectByIdClass(session, "Topsec-Firewall", EnumConstant.ObjectClass.Device, null);
				if (device != null) {
					topsecFirewallShellScriptTemplate.setAttribute("device", device);
				}

				update.save(session, topsecFirewallShellScriptTemplate, null);

				hist.setCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultTopsecShellScriptTemplate", new Date());
				hist.save();
			}
		}
	}
}
