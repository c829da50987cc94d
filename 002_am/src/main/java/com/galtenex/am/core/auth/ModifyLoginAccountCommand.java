/*
 * Changes the status of a user's login accounts, keyed by login module id, and authentication
 * accounts, keyed by authn realm id, and reports an event per change. execute edits the user found
 * by the stored UUID, applies each login change and saves them, then applies and saves each authn
 * change. Reactivating a locked or disabled login account first needs the module's login policy to
 * allow it. The same UUID drives the authorization check, workflow rule evaluation, the workflow
 * content id and the object lock.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.CommandResult;
import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.impl.AbstractCommand;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ModifyLoginAccountCommand extends AbstractCommand {
	private static final long serialVersionUID = 1L;

	/**
	 * Every parameter is kept in the command's parameter map under a fixed key, here userUUID.
	 */
	public String getUserUUID() {
		return getParameterAsString("userUUID");
	}

	public void setUserUUID(String uuid) {
		setParameter("userUUID", uuid);
	}

	public String getStatus() {
		return getParameterAsString("status");
	}

	public void setStatus(EnumConstant.ObjectStatus s) {
		// Stores the enum name so execute can turn it back with ObjectStatus.valueOf.
		setParameter("status", s.name());
	}

	public String getLoginModuleId() {
		return getParameterAsString("loginModuleId");
	}

	public void setLoginModuleId(String id) {
		setParameter("loginModuleId", id);
	}

	/**
	 * &lt;LoginModuleId, new Status&gt;
	 */
	public Map<String, String> getModifiedLoginAccounts() {
		return getParameterAsMap("modifiedLoginAccounts");
	}

	/**
	 * &lt;LoginModuleId, new Status&gt;
	 */
	public void setModifiedLoginAccounts(Map<String, String> modifiedLoginAccounts) {
		setParameter("modifiedLoginAccounts", modifiedLoginAccounts);
	}

	/**
	 * &lt;AuthnRealmId, new Status&gt;
	 */
	public Map<String, String> getModifiedAuthnAccounts() {
		return getParameterAsMap("modifiedAuthnAccounts");
	}

	/**
	 * &lt;AuthnRealmId, new Status&gt;
	 */
	public void setModifiedAuthnAccounts(Map<String, String> modifiedAuthnAccounts) {
		setParameter("modifiedAuthnAccounts", modifiedAuthnAccounts);
	}

	/**
	 * Users are looked up under the server session, not the caller's.
	 */
	private IUser getUser(String uuid) {
		final ISession s = serverContext.getServerSession();
		return qs.getUserByUUID(s, uuid, null);
	}

	private ILoginModule getLoginModule(String id) {
		return (ILoginModule) RealmRepository.getInstance().getCachedAuthnObjectById(
				EnumConstant.ObjectClass.LoginModule, id);
	}

	private IAuthnRealm getAuthnRealm(String id) {
		return (IAuthnRealm) RealmRepository.getInstance().getCachedAuthnObjectById(
				EnumConstant.ObjectClass.AuthnRealm, id);
	}

	@Override
	public CommandResult execute(ISession session) throws BaseException {
		Preconditions.ensureParametersNotNull(session);
		IUser u = null;
		IEditableUser targetUser = null;
		u = getUser(getUserUUID());
		// Fails when no user has the stored UUID.
		Preconditions.ensureBaseObjectsNotNull(u);
		targetUser = u.edit();

		final CommandResult result = new CommandResult();
		Map<String, String> modifiedAuthnAccounts = getModifiedAuthnAccounts();
		Map<String, String> modifiedLoginAccounts = getModifiedLoginAccounts();
		final String singleLoginModuleId = getLoginModuleId();
		final String singleNewStatus = getStatus();
		// Null maps become empty ones so the checks below need no null tests.
		if (modifiedAuthnAccounts == null) {
			modifiedAuthnAccounts = new HashMap<String, String>();
		}
		if (modifiedLoginAccounts == null) {
			modifiedLoginAccounts = new HashMap<String, String>();
		}
		// The single module id and status are used only when no login map was given; for example
		// loginModuleId m1 with status Locked and no map yields {m1=Locked}.
		if (modifiedLoginAccounts.isEmpty() && !(TypeUtil.stringEmpty(singleLoginModuleId, true))
				&& !(TypeUtil.stringEmpty(singleNewStatus, true))) {
			modifiedLoginAccounts.put(singleLoginModuleId, singleNewStatus);
		}
		// With neither kind of change the command fails rather than return an empty result.
		if (modifiedAuthnAccounts.isEmpty() && modifiedLoginAccounts.isEmpty()) {
			throw new AuthenticationException.OtherReasons(
					"No login account or authentication account is modified");
		}
		for (Map.Entry<String, String> i : modifiedLoginAccounts.entrySet()) {
			EnumConstant.ObjectStatus newStatus;
			try {
				// An unknown or null status name makes valueOf throw, which is rethrown naming the
				// status and the module.
				newStatus = EnumConstant.ObjectStatus.valueOf(i.getValue());
			} catch (Exception e) {
				throw new AuthenticationException.OtherReasons("New status, " + i.getValue()
						+ ", for login module " + i.getKey() + ", is invalid");
			}
			updateLoginAccount(session, targetUser, i.getKey(), newStatus, result);
		}
		((User) targetUser).saveLoginAccounts();
		// Login accounts are saved before authn entries are parsed, so an invalid authn status
		// raises after saveLoginAccounts has run.
		for (Map.Entry<String, String> i : modifiedAuthnAccounts.entrySet()) {
			EnumConstant.ObjectStatus newStatus;
			try {
				newStatus = EnumConstant.ObjectStatus.valueOf(i.getValue());
			} catch (Exception e) {
				throw new AuthenticationException.OtherReasons("New status, " + i.getValue()
						+ ", for authn realm " + i.getKey() + ", is invalid");
			}
			updateAuthnAccount(session, targetUser, i.getKey(), newStatus, result);
		}
		((User) targetUser).saveAuthnAccounts();
		// The result carries one event for each modified login and authn account.
		return result;
	}

	private void updateLoginAccount(ISession session, IEditableUser targetUser, String loginModuleId,
			EnumConstant.ObjectStatus newStatus, CommandResult result) throws BaseException {
		ILoginModule loginModule = getLoginModule(loginModuleId);
		Preconditions.ensureBaseObjectsNotNull(loginModule);
		ILoginAccount acct = targetUser.getLoginAccount(loginModule);
		// Reactivating an account that is Locked or Disabled must pass the module's login policy;
		// other changes skip this check, as does a module with no policy.
		if (newStatus == EnumConstant.ObjectStatus.Activated
				&& (acct.getStatus() == EnumConstant.ObjectStatus.Locked
						|| acct.getStatus() == EnumConstant.ObjectStatus.Disabled)) {
			// Check policy if policy is defined
			ILoginPolicy p = loginModule.getCachedLoginPolicy();
			if (p != null) {
				IModuleHandler h1 = ((BaseServerContext) serverContext).getModuleHandler(p, true);
				// The policy's handler must implement EnableAccountWithoutResetPassword, or the
				// change is denied outright.
				if (!(h1 instanceof ILoginPolicyHandler.EnableAccountWithoutResetPassword)) {
					throw new AuthenticationException.DeniedByPolicy("Login policy "
							+ p.getId() + " does not allow unlocking account without resetting password for login module "+loginModule.getId());
				}
				ILoginPolicyHandler.EnableAccountWithoutResetPassword h2 = (ILoginPolicyHandler.EnableAccountWithoutResetPassword) h1;
				// The handler sees the policy, module, user, current account and the command's
				// params map, and its EvalResult reason is reported on denial.
				ILoginPolicyHandler.EvalResult rs = h2.evaluateBeforeEnableAccount(p, loginModule, targetUser, acct,
						getParameterAsMap("params"));
				if (!rs.allowed) {
					throw new AuthenticationException.DeniedByPolicy("Login policy "
							+ p.getId() + " on login module " + loginModule.getId() + ": " + rs.reason);
				}
			}
		}
		targetUser.setLoginAccountStatus(loginModule, newStatus);
		// Activation resets both the bad login count and the change-password rejection count to
		// zero.
		if (newStatus == EnumConstant.ObjectStatus.Activated) {
			targetUser.setLoginAccountBadLoginCount(loginModule, 0);
			// Also clear counters for change-password rejection
			((User) targetUser).setLoginAccountBadLoginCountForChangePwd(loginModuleId, 0);
		}
		IEvent event = createEventForLoginAccount(session,
				EnumConstant.EventType.Principal.ModifyLoginAccount, targetUser, acct);
		result.addEventToReport(event);
	}

	private void updateAuthnAccount(ISession session, IEditableUser targetUser, String realmId,
			EnumConstant.ObjectStatus newStatus, CommandResult result) throws BaseException {
		IAuthnRealm authnRealm = getAuthnRealm(realmId);
		Preconditions.ensureBaseObjectsNotNull(authnRealm);
		// The account is fetched and written back under the realm's own id.
		AuthnAccount acct = targetUser.getAuthnAccount(authnRealm.getId(), true);
		acct.setStatus(newStatus);
		targetUser.setAuthnAccount(authnRealm.getId(), acct);
		IEvent event = createEventForAuthnAccount(session,
				EnumConstant.EventType.Principal.ModifyAuthnAccount, targetUser, acct);
		result.addEventToReport(event);
	}

	private Event createEventForLoginAccount(ISession session, EnumConstant.EventTypeTO eventType,
			IEditableUser targetUser, ILoginAccount acc) {
		// The event lists the caller's session as its only session entry and records the module id
		// and the status read from the account.
		return (Event) new Event(null, EnumConstant.EventCategoryTO.Principal, eventType, null, targetUser,
				null, TypeUtil.listSingleValue(session)).setResult(EventResult.SUCCESSFUL).setField(
				"loginModuleId", acc.getLoginModuleId()).setField("status", acc.getStatus());
	}

	private Event createEventForAuthnAccount(ISession session, EnumConstant.EventTypeTO eventType,
			IEditableUser targetUser, IAuthnAccount acc) {
		return (Event) new Event(null, EnumConstant.EventCategoryTO.Principal, eventType, null, targetUser,
				null, TypeUtil.listSingleValue(session)).setResult(EventResult.SUCCESSFUL).setField("realmId",
				acc.getRealmId()).setField("status", acc.getStatus());
	}

	@Override
	public IAuthorizationResult checkAuthorization(ISession session) {
		IUser u = getUser(getUserUUID());
		if (u == null) {
			// Unlike execute, a missing user here raises IllegalArgumentException.
			throw new IllegalArgumentException("User cannot be found for UUID=" + getUserUUID());
		}
		// Authorization uses the EditLoginAccountStatus_User operation on the target user.
		return as.authorize(session, AdminOperationTO.OpIdTO.EditLoginAccountStatus_User, u,
				u.getObjectClass(), null);
	}

	@Override
	public String evaluateWorkflowType(ISession session) {
		IUser user = getUser(getUserUUID());
		if (user == null) {
			throw new IllegalArgumentException("User cannot be found for UUID=" + getUserUUID());
		}
		return serverContext.getWorkflowService().evaluateWorkflowRules(session, user,
				AdminOperationTO.OpIdTO.EditLoginAccountStatus_User.getObjectClass(),
				AdminOperationTO.OpIdTO.EditLoginAccountStatus_User.getActionTO(), null);
	}

	@Override
	public String getWorkflowAction() {
		return AdminOperationTO.ActionTO.EditLoginAccountStatus.name();
	}

	@Override
	public String getWorkflowType() {
		return EnumConstant.ObjectClass.User.name();
	}

	@Override
	public String getWorkflowContent() {
		// Maps the UUID to the user's id under the server session; a UUID missing from the result
		// gives null.
		Map<String, String> result = qs.retrieveObjectIdByUUID(
				serverContext.getServerSession(), Arrays.asList(getUserUUID()), null);
		return result.get(getUserUUID());
	}

	@Override
	public Collection<String> getBaseObjectUUIDsToLock() {
		// Only the target user's UUID is returned for locking.
		return Arrays.asList(getUserUUID());
	}
}
