/*
 * Turns a request into the list of launchers the client can use to log in to the requested
 * resource. It resolves the resource by UUID, fetches each launcher the resource names, and copies
 * each launcher's login info into its transfer object. When the request's first credential has a
 * command restriction with denied commands, those commands are added under "RestrictedCommands".
 * The list comes back empty when the request is null, the resource UUID is empty, the resource is
 * not found or it names no launchers.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMLauncherLoginInfoTO;
import com.galtenex.am.dto.bean.UCMLauncherTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.server.IServerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UCMGateway {

	public static List<UCMLauncherTO> genLoginStrategy(IServerContext context, ISession session, UCMRequestTO request) {
		List<UCMLauncherTO> res = new ArrayList<UCMLauncherTO>();
		if (request != null) {
			String uuidResource = request.getResourceUuid();
			// Only the first credential in the request is used to find the command restriction.
			UCMCredentialTO credentialTO = request.getCredentials().get(0);
			if (uuidResource != null && !uuidResource.isEmpty() && credentialTO != null) {
				UCMRepositoryBaseObject repositoryBaseObject = new UCMRepositoryBaseObject(context);
				UCMResource resource = repositoryBaseObject.getResourceByUuid(session, uuidResource, true, true, null);
				if (resource != null) {
					String[] uuidLaunchers = resource.getLauncher();
					if (uuidLaunchers != null) {
						for (String uuidLauncher : uuidLaunchers) {
							UCMLauncher launcher = repositoryBaseObject.getLauncherByUuid(session, uuidLauncher, true, true, null);
							// Launcher UUIDs that do not resolve are skipped, so the result can be
							// shorter than the resource's launcher list.
							if (launcher != null) {
								UCMLauncherTO launcherTO = new UCMLauncherTO(launcher.toBaseObjectTO());
								// A new map is filled for each launcher so that adding
								// "RestrictedCommands" does not change the map the launcher
								// returned.
								Map<String, UCMLauncherLoginInfoTO> loginInfo = new HashMap<String, UCMLauncherLoginInfoTO>();
								loginInfo.putAll(launcher.getLoginInfo());
								String commandRestrictionUuid = credentialTO.getAttrCommandRestriction();
								if (commandRestrictionUuid != null && !commandRestrictionUuid.isEmpty()) {
									CommandRestriction commandRestriction = 
											context.getUCMService().getCommandRestrictionByUuid(session, commandRestrictionUuid, true, true, null);
									String[] deniedCommands = commandRestriction.getDeniedCommands();
									// The restriction entry is added only when at least one
									// command is denied.
									if (deniedCommands != null && deniedCommands.length > 0) {
										loginInfo.put("RestrictedCommands", new UCMLauncherLoginInfoTO(Arrays.asList(deniedCommands)));
									}
								}
								launcherTO.setLoginInfo(loginInfo);
								res.add(launcherTO);
							}
						}
					}
				}
			}
		}
		return res;
	}
}
