/*
 * Applies edits to a user through the inherited base-object modify flow, then saves the user's
 * authentication accounts, login accounts, token sharing id and login history, and reports enabled
 * and disabled app ids in the result. execute builds an UpdatePseVersionWhenUserEnableDisableApp
 * helper from the user before the inherited flow runs and executes it only after every save, so it
 * is created before the saves and runs after them. Audit events, workflow evaluation and the
 * modified-fields entry are all built from the user's added, modified and removed account maps.
 * The static validate checks the user id against domain length limits and an optional pattern, but
 * only for new users or when the id was changed.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.CommandResult;
import com.galtenex.am.core.IDomain;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IValidator;
import com.galtenex.am.core.accmgmt.AuthorizationResult;
import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.core.auth.AuthnAccount;
import com.galtenex.am.core.auth.LoginAccount;
import com.galtenex.am.core.esso.AM4USOCompatIssues;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.infra.ChangeEntry;
import com.galtenex.am.infra.ModifiedField;
import com.galtenex.am.infra.ModifiedFieldsEntry;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.AuditUtil;
import com.galtenex.am.util.UUIDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ModifyUserCommand extends ModifyBaseObjectCommand<IEditableUser> implements IValidator {
    private static final long serialVersionUID = 1L;
    /**
     * Field names used in authentication-account audit events; oldStatus is written only when the
     * account reports a non-null previous status.
     */
    public static final String EVENT_FIELD_status = "status";
    public static final String EVENT_FIELD_oldStatus = "oldStatus";

    public ModifyUserCommand() {
    }

    /**
     * Same as the no-arg constructor followed by setUser.
     */
    public ModifyUserCommand(IEditableUser user) {
        setUser(user);
    }

    @Override
    public CommandResult execute(ISession session) throws BaseException {
        // The cast requires the edited object to be the concrete User class; any other
        // IEditableUser implementation fails here with a ClassCastException.
        User user = (User) getBaseObject();

        // modify logic for esso
        AM4USOCompatIssues.UpdatePseVersionWhenUserEnableDisableApp fix = new AM4USOCompatIssues.UpdatePseVersionWhenUserEnableDisableApp(
                user);

        // amadmin has a special meaning, can't delete it as well!!!
        if (isDeletingBaseObject()
                && ("amadmin".equals(user.getId()) || "amadmin1".equals(user.getId()))
                && TypeUtil.stringEmpty(user.getParentUUID(), true)
                && !UUIDUtil.isExternal(user.getUUID())) {
            // Deletion is refused only when all of these hold: the id is exactly amadmin or
            // amadmin1, the parent UUID is empty per TypeUtil.stringEmpty, and the UUID is not
            // external. For example, deleting amadmin that has a non-empty parent UUID is allowed
            // through.
            throw new DataValidationException("Initial admins: amadmin and amadmin1 cannot be deleted" + ", user="
                    + user);
        }

        // The inherited modify runs first; the account, token-sharing and history saves and the
        // token check below all happen after it returns.
        CommandResult rs = super.execute(session);

        user.saveAuthnAccounts();
        user.saveLoginAccounts();
        user.saveTokenSharingId();
        user.saveLoginHistory();
        // For a deleted user, any token still found for its UUID aborts with a
        // DataValidationException; the lookup passes a one-element UUID list and null as its last
        // argument. The UCM relation is removed only after that check passes.
        if (user.isDeleting()) {
            TokenRepository tokenRepository = new TokenRepository();
            List<String> tempIds = tokenRepository.findTokenUUIDByUserUUID(
                    serverContext.getServerSession(), Arrays.asList(user.getUUID()), null);
            if (null != tempIds && !tempIds.isEmpty()) {
                throw new DataValidationException(
                        "At least one token is assigned to this user, unassign the token before delete this user");
            }
            deleteUCMRelation(user.getUUID());
        }

        // should be always the last fix!
        fix.execute(session);
        // The app ids gathered by the helper's execute are copied into the result under
        // esso.enabledApps and esso.disabledApps, so callers see them alongside the modify result.
        rs.setField("esso.enabledApps", fix.getEnabledIds());
        rs.setField("esso.disabledApps", fix.getDisabledIds());

        return rs;
    }

    @Override
    protected CommandResult setEventToResult(ISession session, CommandResult result) {
        IEditableBaseObject baseObject = getBaseObject();
        // The comparison is by reference. When the call comes from the server's own session, only
        // ESSO entitlements are audited; account, privilege and app-privilege events are produced
        // only for other sessions.
        if (session == serverContext.getServerSession()) {
            result = AuditUtil.auditESSOEntitlements(session, result, baseObject);
            return result;
        }
        result = auditAuthnAccounts(session, result);
        result = auditLoginAccounts(session, result);
        result = AuditUtil.auditPrivileges(session, result, baseObject);
        result = AuditUtil.auditESSOEntitlements(session, result, baseObject);
        result = AuditUtil.auditAppPrivileges(session, result, baseObject);
        return result;
    }

    /**
     * Emits one Add, Modify or Delete LoginAccount event per entry of the user's added, modified
     * and removed maps, in that order; empty maps emit nothing.
     */
    private CommandResult auditLoginAccounts(ISession session, CommandResult result) {
        User user = (User) getBaseObject();
        for (Map.Entry<String, LoginAccount> i : user.getAddedLoginAccounts().entrySet()) {
            result.addEventToReport(createEventForLoginAccount(session,
                    EnumConstant.EventType.Principal.AddLoginAccount, i.getValue()));
        }

        for (Map.Entry<String, LoginAccount> i : user.getModifiedLoginAccounts().entrySet()) {
            result.addEventToReport(createEventForLoginAccount(session,
                    EnumConstant.EventType.Principal.ModifyLoginAccount, i.getValue()));
        }

        for (Map.Entry<String, LoginAccount> i : user.getRemovedLoginAccounts().entrySet()) {
            result.addEventToReport(createEventForLoginAccount(session,
                    EnumConstant.EventType.Principal.DeleteLoginAccount, i.getValue()));
        }

        return result;
    }

    /**
     * Same three-pass pattern as auditLoginAccounts, applied to authentication accounts, with each
     * event built by createEventForAuthnAccount.
     */
    private CommandResult auditAuthnAccounts(ISession session, CommandResult result) {
        User user = (User) getBaseObject();
        for (Map.Entry<String, AuthnAccount> i : user.getAddedAuthnAccounts().entrySet()) {
            result.addEventToReport(createEventForAuthnAccount(session,
                    EnumConstant.EventType.Principal.AddAuthnAccount, i.getValue()));
        }

        for (Map.Entry<String, AuthnAccount> i : user.getModifiedAuthnAccounts().entrySet()) {
            result.addEventToReport(createEventForAuthnAccount(session,
                    EnumConstant.EventType.Principal.ModifyAuthnAccount, i.getValue()));
        }

        for (Map.Entry<String, AuthnAccount> i : user.getRemovedAuthnAccounts().entrySet()) {
            result.addEventToReport(createEventForAuthnAccount(session,
                    EnumConstant.EventType.Principal.DeleteAuthnAccount, i.getValue()));
        }

        return result;
    }

    private Event createEventForLoginAccount(ISession session, EnumConstant.EventTypeTO eventType,
                                             LoginAccount acc) {
        return AuditUtil.createEventForLoginAccount(session, eventType, acc, getBaseObject());
    }

    private Event createEventForAuthnAccount(ISession session, EnumConstant.EventTypeTO eventType,
                                             AuthnAccount acc) {
        String oldStatus = acc.getOldStatus();
        // Builds a successful Principal-category event on the user, attributed to the session,
        // carrying the account's realmId and current status. An account whose getOldStatus returns
        // null gets no oldStatus field at all rather than a null one.
        Event event = (Event) new Event(null, EnumConstant.EventCategoryTO.Principal, eventType, null, getBaseObject(),
                null, TypeUtil.listSingleValue(session))
                .setResult(EventResult.SUCCESSFUL)
                .setField("realmId", acc.getRealmId())
                .setField(EVENT_FIELD_status, acc.getStatus());
        if (oldStatus != null) {
            event.setField(EVENT_FIELD_oldStatus, acc.getOldStatus());
        }
        return event;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public ModifyUserCommand setUser(IEditableUser user) {
        super.setBaseObject(user);
        return this;
    }

    @Override
    public IAuthorizationResult checkAuthorization(ISession session) {
        // The inherited result and the user are passed to checkUserGroupDelegationAuthorization,
        // whose answer is returned; the casts require the base object to be a Principal and the
        // inherited result to be an AuthorizationResult.
        IAuthorizationResult result = super.checkAuthorization(session);

        return as.checkUserGroupDelegationAuthorization(session, (Principal) this.getBaseObject(),
                (AuthorizationResult) result);

    }

    @Override
    protected AdminOperationTO.OpIdTO getAuthorizationOpIdForCreate() {
        return AdminOperationTO.OpIdTO.Create_User;
    }

    @Override
    protected AdminOperationTO.OpIdTO getAuthorizationOpIdForDelete() {
        return AdminOperationTO.OpIdTO.Delete_User;
    }

    @Override
    protected AdminOperationTO.OpIdTO getAuthorizationOpIdForEdit() {
        return AdminOperationTO.OpIdTO.Edit_User;
    }

    @Override
    public String evaluateWorkflowType(ISession session) {
        // Builds two parallel lists of object classes and actions that must stay the same length,
        // since each index pairs a class with an action. For a user not being deleted:
        // Right/Assign if privileges were added, and User/AssignMembership once each for added and
        // removed groups, so both give that pair twice.
        User user = (User) getBaseObject();
        List<EnumConstant.ObjectClass> resourceClasses = new ArrayList<EnumConstant.ObjectClass>();
        List<AdminOperationTO.ActionTO> resourceOperations = new ArrayList<AdminOperationTO.ActionTO>();

        if (!user.isDeleting()) {
            if (!user.getAddedPrivileges().isEmpty()) {
                resourceClasses.add(EnumConstant.ObjectClass.Right);
                resourceOperations.add(AdminOperationTO.ActionTO.Assign);
            }
            if (!user.getAddedGroup().isEmpty()) {
                resourceClasses.add(EnumConstant.ObjectClass.User);
                resourceOperations.add(AdminOperationTO.ActionTO.AssignMembership);
            }
            if (!user.getRemovedGroup().isEmpty()) {
                resourceClasses.add(EnumConstant.ObjectClass.User);
                resourceOperations.add(AdminOperationTO.ActionTO.AssignMembership);
            }
        }

        // New takes precedence over deleting; any other state counts as an edit. For example,
        // editing a user with added privileges gives classes [Right, op class] and actions
        // [Assign, op action].
        AdminOperationTO.OpIdTO opId;
        if (isNewBaseObject()) {
            opId = getAuthorizationOpIdForCreate();
        } else if (isDeletingBaseObject()) {
            opId = getAuthorizationOpIdForDelete();
        } else {
            opId = getAuthorizationOpIdForEdit();
        }
        resourceClasses.add(opId.getObjectClass());
        resourceOperations.add(opId.getActionTO());

        return serverContext.getWorkflowService().evaluateWorkflowRules(session, user, resourceClasses,
                resourceOperations, null);
    }

    private void deleteUCMRelation(String userUUID) {
        serverContext.getUCMService().deleteUserFromUCMRelation(userUUID);
    }

    @Override
    public ModifiedFieldsEntry generateModifiedFieldsEntry() throws BaseRuntimeException,
            JSONException, BaseException {
        // Starts a fresh entry on every call, then fills it in a fixed order: login accounts,
        // admin privileges, app privileges, authentication accounts, and finally change entries
        // for the User class.
        this.modifiedFieldsEntry = new ModifiedFieldsEntry();
        populateLoginAccountModifiedFields();
        populateAdminPrivModifiedFields();
        populateAppPrivModifiedFields();
        populateAuthnAccountModifiedFields();
        populateChangeEntryModifiedFields(EnumConstant.ObjectClass.User);

        return modifiedFieldsEntry;
    }

    /**
     * Files each login account's modified fields under its login module id, with the prefix a_la,
     * m_la or d_la for added, modified or removed accounts.
     */
    private void populateLoginAccountModifiedFields() {
        User user = (User) getBaseObject();

        for (Map.Entry<String, LoginAccount> i : user.getAddedLoginAccounts().entrySet()) {
            modifiedFieldsEntry.addModifiedFieldsToSpecialHandlingFields(
                    "a_la", i.getValue().getLoginModuleId(),
                    ModifiedField.toModifiedFields(i.getValue().getModifiedFields()));
        }

        for (Map.Entry<String, LoginAccount> i : user.getModifiedLoginAccounts().entrySet()) {
            modifiedFieldsEntry.addModifiedFieldsToSpecialHandlingFields(
                    "m_la", i.getValue().getLoginModuleId(),
                    ModifiedField.toModifiedFields(i.getValue().getModifiedFields()));
        }

        for (Map.Entry<String, LoginAccount> i : user.getRemovedLoginAccounts().entrySet()) {
            modifiedFieldsEntry.addModifiedFieldsToSpecialHandlingFields(
                    "d_la", i.getValue().getLoginModuleId(),
                    ModifiedField.toModifiedFields(i.getValue().getModifiedFields()));
        }
    }

    /**
     * Same as the login-account pass, but keyed by realm id under a_aa, m_aa and d_aa.
     */
    private void populateAuthnAccountModifiedFields() {
        User user = (User) getBaseObject();

        for (Map.Entry<String, AuthnAccount> i : user.getAddedAuthnAccounts().entrySet()) {
            modifiedFieldsEntry.addModifiedFieldsToSpecialHandlingFields(
                    "a_" + "aa", i
                            .getValue().getRealmId(),
                    ModifiedField.toModifiedFields(i.getValue().getModifiedFields()));
        }

        for (Map.Entry<String, AuthnAccount> i : user.getModifiedAuthnAccounts().entrySet()) {
            modifiedFieldsEntry.addModifiedFieldsToSpecialHandlingFields(
                    "m_" + "aa", i
                            .getValue().getRealmId(),
                    ModifiedField.toModifiedFields(i.getValue().getModifiedFields()));
        }

        for (Map.Entry<String, AuthnAccount> i : user.getRemovedAuthnAccounts().entrySet()) {
            modifiedFieldsEntry.addModifiedFieldsToSpecialHandlingFields(
                    "d_" + "aa", i
                            .getValue().getRealmId(),
                    ModifiedField.toModifiedFields(i.getValue().getModifiedFields()));
        }
    }

    @Override
    public void validate() {
        // Delegates to the static overload with this command's server context and user.
        validate(serverContext, getBaseObject());
    }

    /**
     * An existing principal is validated only when its change list holds a setId action, so edits
     * that leave the id alone skip every domain lookup below.
     */
    public static void validate(IServerContext serverContext, IPrincipal baseObject) {
        if (!baseObject.isNew()) {
            boolean checkId = false;
            Collection<ChangeEntry> changes = ((BaseObject) baseObject).getChanges();
            for (ChangeEntry i : changes) {
                if (ChangeEntry.ChangeAction.BaseObject.setId.equals(i.getAction())) {
                    checkId = true;
                    break;
                }
            }
            if (!checkId) {
                return;
            }
        }

        // Both limits come from domain attributes with defaults; a maximum below the minimum is
        // reported as a settings error before the id is inspected.
        IDomain domain = serverContext.getDomain();
        int minUserIdLength = domain.getAttributeIntegerValueWithDefault("MinUserIdLength");
        int maxUserIdLength = domain.getAttributeIntegerValueWithDefault("MaxUserIdLength");
        if (maxUserIdLength < minUserIdLength) {
            DataValidationException e = new DataValidationException(
                    "maxUserIdLength is smaller than minUserIdLength, failed to validate. Please check your setting!");
            e.setMessageLabel("Exc_VerifyUserIdLengthFailed_SettingError");
            throw e;
        }
        if (TypeUtil.stringEmpty(baseObject.getId(), true)) {
            DataValidationException e = new DataValidationException("Id cannot be empty");
            e.setMessageLabel("Err_NoBlankArg1");
            List<String> args = new ArrayList<String>();
            args.add("Lbl_Id");
            e.setMessageArgs(args);
            throw e;
        }
        // Bounds are inclusive: with a minimum of 3 and a maximum of 20, ids of 3 to 20 characters
        // pass, while "ab" fails the minimum check.
        int idLength = baseObject.getId().length();
        if (idLength < minUserIdLength) {
            DataValidationException e = new DataValidationException("Id cannot be less than " + minUserIdLength
                    + " characters");
            e.setMessageLabel("Err_MinLengthArg2");
            List<String> args = new ArrayList<String>();
            args.add("Lbl_Id");
            args.add(minUserIdLength + "");
            e.setMessageArgs(args);
            throw e;
        }
        if (idLength > maxUserIdLength) {
            DataValidationException e = new DataValidationException("Id cannot be more than " + maxUserIdLength
                    + " characters");
            e.setMessageLabel("Err_MaxLengthArg2");
            List<String> args = new ArrayList<String>();
            args.add("Lbl_Id");
            args.add(maxUserIdLength + "");
            e.setMessageArgs(args);
            throw e;
        }
        // The attribute is used as a regular expression that the whole id must match via
        // String.matches; a blank value disables the check. For example, the pattern [a-z0-9]+
        // rejects "Bob".
        String userCharset = domain.getAttributeStringValueWithDefault("UserIdCharset");
        if (!TypeUtil.stringEmpty(userCharset, true) && !baseObject.getId().matches(userCharset)) {
            DataValidationException e = new DataValidationException("Id contains invalid characters");
            e.setMessageLabel("Err_InvalidCharsForRegex");
            List<String> args = new ArrayList<String>();
            args.add("Lbl_Id");
            e.setMessageArgs(args);
            throw e;
        }
    }
}
