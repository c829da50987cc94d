/*
 * Decides workflow authorization for credential requests. It checks whether a session user holds a
 * role on a credential, either directly, through a group, or through a dynamic requester access
 * policy. It also reports whether more approval levels remain, whether emergency-period (off
 * business hours) approval or rejection applies, and which principals may approve next. Role
 * checks run from checkRoleValidator into checkUserHasPassedAccessPolicy and then
 * checkUserHasRole. isEmergencyPeriod reads the UCMConfiguration object on every call, and
 * initialize must run first because the emergency-period, access-policy, safe-lookup and
 * approver-listing paths use the stored context.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.accmgmt.AuthorizationResult;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.impl.ServerRepository;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.IUCMConstant.Role;
import com.galtenex.am.dto.bean.IUCMConstant.WorkflowAction;
import com.galtenex.am.dto.bean.IUCMConstant.WorkflowState;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMEmergencyPeriod;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.hibernate.util.QueryHelper;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.hibernate.Query;

public class DefaultUcmAuthzProvider implements UCMCredentialAuthzProvider {

    private static final Logger logger = Logger
	    .getLogger(DefaultUcmAuthzProvider.class);
    /**
     * Regex for String.split with a character class, so "Requester,Approver", "Requester;Approver"
     * and "Requester|Approver" each split into the same two role names.
     */
    public static final String ROLE_PARAM_SEPARATOR = "[,;|]"; /* For example: "Role1,Role2............" */

    protected ServerRepository serverRepository = ServerRepository
	    .getInstance();

    /**
     * Set only by initialize; every path that reaches ctx fails until initialize has been called.
     */
    protected IServerContext ctx;
    protected IBaseObject baseObj;

    public void initialize(IServerContext ctx, IBaseObject baseObj) {
	this.ctx = ctx;
	this.baseObj = baseObj;
    }

    public void stop() {

    }

    /**
     * Starts from a denied result and flips it to allowed only when an assignment on the
     * credential has the required role and its principal is the session user or one of the user's
     * groups. Once allowed, the result is never reset inside the loop, so any single match wins.
     */
    public AuthorizationResult checkUserHasRole(UCMAuthzContext authzContext) {
	ISession session = authzContext.getUserSession();
	Role requiredRole = authzContext.getRequiredRole();
	AuthorizationResult authzResult = new AuthorizationResult(false);
	try {
	    Collection<UCMCredentialPrivilege> credentialRoles = authzContext
		    .getCredential().getRoleAssignments();
	    StringBuffer sb = new StringBuffer();
	    sb.append("CheckCredentialRole{");
	    sb.append("user:").append(session.getUserId()).append(",");
	    sb.append("credential:").append(authzContext.getCredential().getId())
		    .append(",");
	    sb.append("requiredRole:").append(requiredRole).append("}");
	    logger.info(sb.toString());
	    // Clearing the buffer lets the same builder collect the per-assignment debug listing
	    // below.
	    sb.delete(0, sb.length());

	    // A credential with no role assignments can never grant a role, so the denied result is
	    // returned at once.
	    if ((credentialRoles == null || credentialRoles.isEmpty())) {
		return authzResult;
	    }

	    // Separation of duties: the user who last modified the request may not also approve it as
	    // Approver (APPROVE) or as Custodian (CUSTODIAN_APPROVE). The request is only dereferenced
	    // when the role and action both match.
	    if (requiredRole == Role.Approver
		    && authzContext.getWorkflowAction() == WorkflowAction.APPROVE
		    && authzContext.getWorkflowRequest()
			    .getLastModifierUUID()
			    .equals(session.getUserUUID())) {
		return authzResult;
	    }

	    if (requiredRole == Role.Custodian
		    && authzContext.getWorkflowAction() == WorkflowAction.CUSTODIAN_APPROVE
		    && authzContext.getWorkflowRequest()
			    .getLastModifierUUID()
			    .equals(session.getUserUUID())) {
		return authzResult;
	    }

	    sb.append("AvailableCredentialRoles{");
	    // The loop does not stop at the first match, so the debug listing always covers every
	    // assignment.
	    for (UCMCredentialPrivilege privilege : credentialRoles) {
		Role credentialRole = privilege.getRole();
		String prnUUID = privilege.getPrincipal().getUUID();
		sb.append("{role:").append(requiredRole).append(",");
		sb.append("principal:").append(prnUUID).append("},");
		if (requiredRole == credentialRole) {
		    Collection<IGroup> groups = session.getUser().getGroups();
		    // A direct user match skips the group scan for this assignment via continue; otherwise
		    // each of the user's groups is compared by UUID.
		    if (prnUUID.equals(session.getUserUUID())) {
			authzResult.setAllowed(true);
			continue;
		    }
		    for (IGroup group : groups) {
			if (prnUUID.equals(group.getUUID())) {
			    authzResult.setAllowed(true);
			}
		    }
		}
	    }
	    sb.append("}");
	    logger.debug(sb.toString());
	} catch (AuthorizationException e) {
	    /* Catch exception thrown by ExtProvider and set Authorization result not allowed with exception thrown messages. */
	    logger.warn("Failed authz checking by external provider for credential "
		    + this, e);
	    // An AuthorizationException becomes a denied result carrying a Challenge, with the
	    // exception message and the numeric code as a string (code 7 becomes "7"), instead of
	    // propagating to the caller.
	    authzResult.setAllowed(false);
	    Challenge response = new Challenge();
	    response.setMessage(e.getMessage());
	    response.setCode(String.valueOf(e.getCode()));
	    authzResult.setChallenge(response);
	}
	return authzResult;
    }

    @Override
    public AuthorizationResult assignRoleToPrincipal(ISession grantor,
	    IUCMCredential credential, UCMCredentialPrivilege privilege) {
	// Always returns null, so any caller must handle a null result.
	return null;
    }

    /*
     * return 'true' if the pass session user meets the requester/approver role
     * required for the specified request.
     */
    public AuthorizationResult checkRoleValidator(UCMAuthzContext ucmAuthzCtx) {
	// Resolves a comma, semicolon or pipe separated role spec against the request's first
	// credential. It returns allowed as soon as one listed role passes the access policy or an
	// explicit assignment.
	ISession userSession = ucmAuthzCtx.getUserSession();
	UCMRequestTO request = ucmAuthzCtx.getWorkflowRequest();
	String requiredRolesSpec = ucmAuthzCtx.getRequiredRolesSpec();
	boolean isCheckRequester = ucmAuthzCtx.isCheckRequester();
	LazyLoadedList<UCMCredentialTO> credentials = request.getCredentials();

	// A request without credentials has nothing to guard, so it is allowed outright.
	if (credentials.size() < 1) {
	    return new AuthorizationResult(true);
	}

	UCMCredentialTO credential = credentials.get(0);

	/*
	 * With approver selection during the emergency period, the 'Approver'
	 * role alone is refused, and a 'Custodian' check also accepts the
	 * 'Approver' role.
	 */
	if (approverSelectionAllowed(userSession, credential, request, null)) {
	    // Only a spec that is exactly "Approver" or exactly "Custodian" is affected. For example,
	    // "Custodian" becomes "Custodian,Approver", while "Requester,Approver" is left unchanged.
	    boolean isEP = isEmergencyPeriod(request);
	    if (isEP && Role.Approver.name().equals(requiredRolesSpec)) {
		return new AuthorizationResult(false);
	    } else if (isEP
		    && Role.Custodian.name().equals(requiredRolesSpec)) {
		StringBuilder requiredRoleSpecBuilder = new StringBuilder(
			requiredRolesSpec);
		requiredRoleSpecBuilder.append(",").append(Role.Approver
			.name());
		requiredRolesSpec = requiredRoleSpecBuilder.toString();
	    }
	}

	Collection<Role> requiredRoles = new ArrayList<Role>();

	String[] requiredRolesStrArray = requiredRolesSpec.toString().split(
		ROLE_PARAM_SEPARATOR);
	if (requiredRolesSpec != null) {
	    for (String requiredRole : requiredRolesStrArray) {
		// A token equal to the server session user's id acts as a pseudo role. It allows only that
		// server user and is otherwise skipped, so it never reaches Role.valueOf.
		if (requiredRole.equals(Session.SERVER_SESSION.getUser().getId())) {
		    if (userSession.getUser().getId()
			    .equals(Session.SERVER_SESSION.getUser().getId())) {
			return new AuthorizationResult(true);
		    }
		} else {
		    try {
			// Every other token must be an exact Role enum name. An unknown name such as
			// "approver" in lower case raises UCMWorkflowException instead of producing a denial.
			requiredRoles.add(Role.valueOf(requiredRole));
		    } catch (IllegalArgumentException e) {
			throw new UCMException.UCMWorkflowException(e
				.getMessage(), e);
		    }
		}
	    }
	}

	/*
	 * the requester role maps to the requesters UUID, whereas all other
	 * roles map to the UUIDs in the "Approver" credential privilege
	 * assignments
	 */
	if (isCheckRequester && !userSession.getUserUUID().equals(
		request.getCreatorUUID())) {
	    // A failed requester check throws rather than returning denied. Because it runs after
	    // parsing, the server-user shortcut above returns before it.
	    throw new UCMException.UCMWorkflowException("User :"
		    + userSession.getUserId()
		    + " is not requester of this request: "
		    + request.getTitle());
	}

	// Roles are tried in spec order, and the access policy is consulted first because it can grant
	// only Requester. For example, with "Requester,Approver", a user matched by no policy rule but
	// holding Approver on the credential is allowed on the second pass. An empty role list ends
	// denied.
	for (Role requiredRole : requiredRoles) {
	    UCMAuthzContext ucmAuthzContext = new UCMAuthzContext(userSession,
		    new UCMCredential(credential), requiredRole, request);
	    AuthorizationResult result = checkUserHasPassedAccessPolicy(ucmAuthzContext);
	    if (!result.isAllowed()) {
		result = checkUserHasRole(ucmAuthzContext);
	    }
	    logger.debug("Result of checking required role " + requiredRole
		    + " is " + result.isAllowed());
	    if (result.isAllowed()) {
		return new AuthorizationResult(true);
	    }
	}
	return new AuthorizationResult(false);
    }

    /*
     * return 'true' if there is another level of approval required for the
     * specified request
     */
    public AuthorizationResult checkRequireHigherLevelApproval(
	    UCMAuthzContext ucmAuthzCtx) {
	UCMRequestTO request = ucmAuthzCtx.getWorkflowRequest();
	int requiredLevel = request.getRequiredApprovalLevels();
	// Zero or negative required levels mean there is no staged approval, so no higher level is
	// required.
	if (requiredLevel < 1) {
	    return new AuthorizationResult(false);
	}
	int currentLevel = request.getCurrentApprovalLevel();
	// Example: required 2 and current 1 gives true; required 2 and current 2 gives false.
	boolean requireApproval = request.getRequiredApprovalLevels() > currentLevel;
	logger.info("IntermediateApproval{required:" + requiredLevel
		+ ",current:" + currentLevel + ", requireApproval:"
		+ requireApproval + "}");
	return new AuthorizationResult(requireApproval);
    }

    /*
     * return 'true' if self service approval during off biz hours is enabled
     * and it is currently the emergency period for the request
     */
    public AuthorizationResult checkOffBizHourValidator(
	    UCMAuthzContext ucmAuthzCtx) {
	UCMRequestTO request = ucmAuthzCtx.getWorkflowRequest();
	// Allowed only when the configuration flag is on and the request is in its emergency period
	// right now.
	boolean isSelfServiceApprovalDuringOffBizHoursEnabled = J2seServerContext
		.getInstance().getUCMConfguration()
		.isSelfServiceApprovalDuringOffBizHoursEnabled();
	if (isSelfServiceApprovalDuringOffBizHoursEnabled) {
	    return new AuthorizationResult(isEmergencyPeriod(request));
	}
	logger.info("UCM self service approval during off biz hours disabled");
	return new AuthorizationResult(false);
    }

    public AuthorizationResult checkCustodianApproveValidator(
	    UCMAuthzContext ucmAuthzCtx) {
	UCMRequestTO request = ucmAuthzCtx.getWorkflowRequest();
	// Same rule as checkOffBizHourValidator, but gated by the custodian off-hours flag.
	boolean isCustodianApprovalDuringOffBizHoursEnabled = J2seServerContext
		.getInstance().getUCMConfguration()
		.isCustodianApprovalDuringOffBizHoursEnabled();
	if (isCustodianApprovalDuringOffBizHoursEnabled) {
	    return new AuthorizationResult(isEmergencyPeriod(request));
	}
	logger.info("UCM Custodian approval during off biz hours disabled");
	return new AuthorizationResult(false);
    }

    public AuthorizationResult checkCustodianRejectValidator(
	    UCMAuthzContext ucmAuthzCtx) {
	UCMRequestTO request = ucmAuthzCtx.getWorkflowRequest();
	ISession session = ucmAuthzCtx.getUserSession();
	LazyLoadedList<UCMCredentialTO> credentials = request.getCredentials();
	// Without credentials, rejection is not restricted.
	if (credentials.size() < 1) {
	    return new AuthorizationResult(true);
	}
	UCMCredentialTO credential = credentials.get(0);

	UCMAuthzContext ucmAuthzContext = new UCMAuthzContext(session,
		new UCMCredential(credential), Role.Custodian, request);
	// Only custodians are restricted here; a user without the Custodian role on the first
	// credential falls through to allowed at the end.
	AuthorizationResult result = checkUserHasRole(ucmAuthzContext);
	logger.debug("Result of checking required role Custodian is "
		+ result.isAllowed());
	if (result.isAllowed()) {
	    boolean isCustodianApprovalDuringOffBizHoursEnabled = J2seServerContext
		    .getInstance().getUCMConfguration()
		    .isCustodianApprovalDuringOffBizHoursEnabled();
	    boolean isEP = isEmergencyPeriod(request);
	    // With the flag on, a custodian may reject only during the emergency period; with it off,
	    // only outside it.
	    if (isCustodianApprovalDuringOffBizHoursEnabled) {
		return new AuthorizationResult(isEP);
	    }
	    logger.info("UCM Custodian approval during off biz hours disabled");
	    return isEP ? new AuthorizationResult(false)
		    : new AuthorizationResult(true);
	}
	return new AuthorizationResult(true);
    }

    /*
     * return 'true' if the maximum allowed counter is not reached yet.
     */
    public AuthorizationResult checkPasswordDisplayCounterValidator(
	    UCMAuthzContext ucmAuthzCtx) {
	UCMRequestTO request = ucmAuthzCtx.getWorkflowRequest();
	// The limit comes from the safe of the request's first credential.
	int maxCounter = new UCMCredential(request.getCredentials().get(0))
		.getPasswordSafe().getPasswordDisplayCounter();
	// A maximum below 1 turns the limit off.
	if (maxCounter < 1) {
	    logger.info("Max. password display counter is disabled");
	    return new AuthorizationResult(true);
	}
	int currentCounter = request.getPasswordDisplayCounter();
	// Example: with a maximum of 3, counter 2 is allowed and counter 3 is denied.
	boolean isAllowDisplayPassword = currentCounter < maxCounter;
	logger.info("Request display password counter: " + currentCounter
		+ ", max. counter: " + maxCounter + ", allow display: "
		+ isAllowDisplayPassword);
	return new AuthorizationResult(isAllowDisplayPassword);
    }

    /*
     * return the group or user the can assume the approver role for off biz
     * hours time.
     */
    public Set<IPrincipal> listNextLevelApproverForOffBizHour(
	    UCMAuthzContext ucmAuthzCtx) {
	// Returns null rather than an empty set when any condition below fails. Callers must
	// distinguish null, meaning not applicable, from a set that may still be empty.
	IConfiguration ucmConfig = serverRepository.findConfigurationById(
		ctx.getServerSession(), "UCMConfiguration", true, null);
	ISession userSession = ucmAuthzCtx.getUserSession();
	UCMRequestTO request = ucmAuthzCtx.getWorkflowRequest();
	LazyLoadedList<UCMCredentialTO> credentials = request.getCredentials();
	// Cap on the number of principals returned; addPrincipalToSetWithLimit refuses additions once
	// the set holds this many.
	int limit = 31;
	boolean isEP = isEmergencyPeriod(request);

	UCMAuthzContext roleAuthzContext = new UCMAuthzContext(userSession,
		request, Role.Requester.toString(), true);
	// For a request with credentials, a caller who is not its creator makes checkRoleValidator
	// throw rather than return denied.
	AuthorizationResult checkRole = checkRoleValidator(roleAuthzContext);
	Set<IPrincipal> principals = null;
	boolean isMultipleApprovalLevel = false;
	// Multiple approval levels are judged from the first credential's required levels only.
	if ((credentials != null) && (credentials.get(0) != null)) {
	    UCMCredentialTO credential = credentials.get(0);
	    if (credential.getRequiredApprovalLevels() > 0) {
		isMultipleApprovalLevel = true;
	    }
	}
	boolean isCustodianApproval = false;
	// Custodian approval applies only when the configured off-hours approval action equals the
	// CUSTODIAN_APPROVE name; a missing configuration leaves it false.
	if (ucmConfig != null) {
	    isCustodianApproval = WorkflowAction.CUSTODIAN_APPROVE.getName()
		    .equals(
			    ucmConfig
				    .getAttributeStringValueWithDefault("ApprovalActionDuringOffBizHours"));
	}
	if (checkRole.isAllowed() && isEP && isMultipleApprovalLevel
		&& isCustodianApproval) {
	    // Both Approver and Custodian assignments are taken at every level. Assignments come from
	    // the context's credential, not the request's credential list.
	    Collection<UCMCredentialPrivilege> privileges = ucmAuthzCtx
		    .getCredential().getRoleAssignments();
	    // The TreeSet orders by case-insensitive id and removes duplicates, so a user assigned
	    // directly and also through a group appears once.
	    principals = new TreeSet<IPrincipal>(
		    new PrincipalComparator());
	    for (UCMCredentialPrivilege privilege : privileges) {
		if (privilege.getRole() == Role.Approver
			|| privilege.getRole() == Role.Custodian) {
		    IPrincipal principal = privilege.getPrincipal();
		    if (principal != null
			    && principal.getObjectClass() == ObjectClass.Group) {
			IGroup group = (IGroup) principal;
			// Group principals are expanded to their members; other principals are added as they
			// are.
			IBaseObject[] users = ctx.getQueryService()
				.getMembers(userSession, group, null);
			for (IBaseObject bo : users) {
			    if (!addPrincipalToSetWithLimit(principals,
				    (IPrincipal) bo, limit)) {
				// This break leaves only the member loop, but later additions keep failing because
				// the set is already full, so the cap still holds.
				break;
			    }
			}
		    } else {
			if (!addPrincipalToSetWithLimit(principals, privilege
				.getPrincipal(), limit)) {
			    break;
			}
		    }
		}
	    }
	}
	return principals;
    }

    /*
     * return the group or user the can assume the approver role for business
     * hours time.
     */
    public Set<IPrincipal> listNextLevelApproverForBizHour(
	    UCMAuthzContext ucmAuthzCtx) {
	ISession userSession = ucmAuthzCtx.getUserSession();
	UCMRequestTO request = ucmAuthzCtx.getWorkflowRequest();
	LazyLoadedList<UCMCredentialTO> credentials = request.getCredentials();
	// The next approvers are those assigned one level above the current one; for example, current
	// level 1 selects Approver assignments at level 2.
	int nextAppLevel = request.getCurrentApprovalLevel() + 1;
	int limit = 31;
	boolean isEP = isEmergencyPeriod(request);

	StringBuilder roleSpec = new StringBuilder(Role.Requester.toString());
	roleSpec.append(",").append(Role.Approver.toString());

	UCMAuthzContext bizHourContext = new UCMAuthzContext(userSession,
		request, roleSpec.toString(), false);
	// The caller must hold Requester or Approver through the access policy or an explicit
	// assignment.
	AuthorizationResult bizHourRoles = checkRoleValidator(bizHourContext);

	// special check for regular user who doesn't have Requester role:
	// check 'Requester' role of credential pwdsafe
	UCMAuthzContext requesterContext = new UCMAuthzContext(userSession,
		request, Role.Requester.name(), false);
	AuthorizationResult requesterRole = checkRoleValidator(requesterContext);

	boolean isMultipleApprovalLevel = false;
	if ((credentials != null) && (credentials.get(0) != null)) {
	    UCMCredentialTO credential = credentials.get(0);
	    if (credential.getRequiredApprovalLevels() > 0) {
		isMultipleApprovalLevel = true;
	    }
	}

	Set<IPrincipal> principals = null;

	ArrayList<WorkflowAction> workflowActions = request.getWorkflowInfo()
		.getValidatedActions();
	// Requires the role check, no emergency period, multiple approval levels, and either a caller
	// who is not the creator or a request whose validated actions do not include WITHDRAW.
	// Otherwise null is returned.
	if (bizHourRoles.isAllowed()
		&& (!isEmergencyPeriod(request) || requesterRole.isAllowed()) && !isEP
		&& isMultipleApprovalLevel
		&& (!userSession.getUserUUID().equals(request.getCreatorUUID()) || !workflowActions
			.contains(WorkflowAction.WITHDRAW))) {
	    principals = new TreeSet<IPrincipal>(
		    new PrincipalComparator());
	    Collection<UCMCredentialPrivilege> privileges = ucmAuthzCtx
		    .getCredential().getRoleAssignments();
	    for (UCMCredentialPrivilege privilege : privileges) {
		// Unlike the off-hours list, only Approver assignments at exactly the next level count;
		// Custodian assignments are ignored.
		if (privilege.getRole() == Role.Approver
			&& privilege.getApprovelLevel() == nextAppLevel) {
		    IPrincipal principal = privilege.getPrincipal();
		    if (principal != null
			    && principal.getObjectClass() == ObjectClass.Group) {
			IGroup group = (IGroup) principal;
			IBaseObject[] users = ctx.getQueryService()
				.getMembers(userSession, group, null);
			for (IBaseObject bo : users) {
			    if (!addPrincipalToSetWithLimit(principals,
				    (IPrincipal) bo, limit)) {
				break;
			    }
			}
		    } else {
			if (!addPrincipalToSetWithLimit(principals, privilege
				.getPrincipal(), limit)) {
			    break;
			}
		    }
		}
	    }
	}
	return principals;
    }

    /**
     * When approver selection is allowed, the request is added to the
     * session user's tasks only if the user or one of the user's groups is a
     * selected approver for the current approval level.
     */
    @Override
    public AuthorizationResult checkAddRequestToMyTasks(org.hibernate.Session hs,
	    ISession sess, UCMCredentialTO cred, UCMRequestTO req) {
	// When approver selection is not allowed, every request is added to the user's tasks.
	boolean res = true;
	if (approverSelectionAllowed(sess, cred, req, null)) {
	    List<String> currUserGroupList = new ArrayList<String>();
	    // The user's own UUID comes first, then the UUIDs of the authenticated user's groups, so a
	    // selection matches whether it names the user directly or one of the groups.
	    currUserGroupList.add(sess.getUserUUID());
	    if (sess.getAuthenticatedUser().getGroups() != null) {
		for (IGroup group : sess.getAuthenticatedUser().getGroups()) {
		    currUserGroupList.add(group.getUUID());
		}
	    }
	    res = validateSelectedNextApprover(hs, currUserGroupList, req);
	}
	return new AuthorizationResult(res);
    }

    /**
     * if approver selection is not allowed, then allow to add more than one
     * credential
     */
    @Override
    public AuthorizationResult checkAllowMultipleRequestCredential(
	    UCMAuthzContext ucmAuthzCtx) {
	// A null credential also yields a denied result, the same as a safe that allows approver
	// selection.
	AuthorizationResult result = new AuthorizationResult(false);
	IUCMCredential credential = ucmAuthzCtx.getCredential();
	if (credential != null) {
	    IPasswordSafe safe = credential.getPasswordSafe();
	    boolean allowApproverSelection = safe
		    .getAttributeBooleanValueWithDefault("AllowApproverSelection");
	    if (!allowApproverSelection) {
		result.setAllowed(true);
	    }
	}
	return result;
    }

    public AuthorizationResult checkUserHasPassedAccessPolicy(
	    UCMAuthzContext authzContext) {
	// Grants only the Requester role. A rule in the DynamicRequesterAccessPolicy module that
	// applies to one of the user's groups must tag the credential's target resource or, failing
	// that, its password safe.
	ISession session = authzContext.getUserSession();
	Role requiredRole = authzContext.getRequiredRole();
	IUCMCredential credToCheck = authzContext.getCredential();
	AuthorizationResult authzResult = new AuthorizationResult(false);
	UCMAccessPolicy policy = (UCMAccessPolicy) ctx.getModuleHandler(
		ObjectClass.Configuration, "DynamicRequesterAccessPolicy");

	// Any other role is denied here so that checkRoleValidator falls back to explicit role
	// assignments.
	if (!Role.Requester.equals(requiredRole)) {
	    logger.debug("Access policy only applicable for requester, current role="
		    + requiredRole);
	    authzResult.setAllowed(false);
	    return authzResult;
	}

	// Any exception thrown inside this block is logged and leaves the result denied.
	try {
	    if (policy == null) {
		// No policy => none has permission
		return authzResult;
	    }
	    Collection<IGroup> groups = session.getUser().getGroups();
	    List<String> groupUUIDs = new ArrayList<String>();
	    for (IGroup group : groups) {
		groupUUIDs.add(group.getUUID());
	    }
	    // Rules are looked up by the user's group UUIDs only; a user with no matching rule is
	    // denied.
	    List<UCMRule> rules = policy.getRules(groupUUIDs);
	    if (rules.isEmpty()) {
		authzResult.setAllowed(false);
		return authzResult;
	    }
	    List<String> dynamicTagUUIDs = new ArrayList<String>();
	    // Each rule contributes the UUID of its dynamic tag; the tags are then resolved to target
	    // resources and safes.
	    for (UCMRule rule : rules) {
		IBaseObject dynamicTag = rule
			.getAttributeBaseObjectValue("dynamicTagSelection");
		dynamicTagUUIDs.add(dynamicTag.getUUID());
	    }

	    Map<String, String> params = new HashMap<String, String>();

	    /* Check if having rule to allow requester on the target resource the credential belongs to */
	    List<String> allowedTargetRscUUIDs = ctx.getUCMService()
		    .findBaseObjectUUIDsByDynamicCredTagUUIDs(
			    session,
			    ObjectClass.PasswordTargetResource,
			    dynamicTagUUIDs,
			    params);

	    // A match on the target resource suffices; the safe check below runs only when no rule
	    // covers the resource.
	    if (allowedTargetRscUUIDs.contains(credToCheck.getTargetResource()
		    .getUUID())) {
		authzResult.setAllowed(true);
		return authzResult;
	    }

	    authzResult.setAllowed(false);
	    logger.debug("UCM Access Policy doesn't have rule(s) to allowed "
		    + session.getUserId() + " to checkout credential "
		    + credToCheck.getId() + " on targetRsc="
		    + credToCheck.getTargetResource().getId());

	    /* Check if no rule to allow to the target resource, check on its safe */
	    List<String> allowedPwdSafeUUIDs = ctx.getUCMService()
		    .findBaseObjectUUIDsByDynamicCredTagUUIDs(
			    session,
			    ObjectClass.PasswordSafe,
			    dynamicTagUUIDs,
			    params);

	    // A credential whose safe is not among the tagged safes is denied; otherwise it is allowed
	    // below.
	    if (!allowedPwdSafeUUIDs.contains(credToCheck.getPasswordSafe()
		    .getUUID())) {
		authzResult.setAllowed(false);
		logger.debug("UCM Access Policy doesn't have rule(s) to allowed "
			+ session.getUserId()
			+ " to checkout credential "
			+ credToCheck.getId()
			+ " with pwdSafe=" + credToCheck.getPasswordSafe().getId());
		return authzResult;
	    }

	    authzResult.setAllowed(true);
	    return authzResult;
	} catch (Exception e) {
	    logger.warn("Failed to verify access policy of user "
		    + session.getUserId() + ", requiredRole="
		    + requiredRole, e);
	}
	return authzResult;
    }

    private boolean validateSelectedNextApprover(org.hibernate.Session hs,
	    List<String> userGroupList, UCMRequestTO req) {
	// Matches NEXTAPPROVER relation rows that link this request to the user or one of the user's
	// groups. The rows must be in pending-approval state at the request's current approval level.
	String uuid1 = req.getUUID();
	int approverLevel = req.getCurrentApprovalLevel();
	StringBuffer sb = new StringBuffer("from UCMRelationTO ");
	sb.append("where UUID1 = ? ");
	sb.append("and UUID2 in ");
	sb.append(QueryHelper.buildInQuery(userGroupList));
	sb.append("and relation = ? and attr1Int = ? and attr2Int = ?");
	sb.append(" and attr1Char16 = ?");
	// Positional parameters bind to the five ? placeholders in the order they appear in the query
	// text.
	Query q = hs.createQuery(sb.toString());
	q.setParameter(0, uuid1);
	q.setParameter(1, UCMRelationTO.REL_NEXTAPPROVER);
	q.setParameter(2, WorkflowState.PENDING_APPROVAL.code());
	q.setParameter(3, approverLevel);
	// During the emergency period a Custodian selection is expected; otherwise an Approver
	// selection. Any matching row makes the user a selected next approver.
	if (isEmergencyPeriod(req)) {
	    q.setParameter(4, Role.Custodian.name());
	} else {
	    q.setParameter(4, Role.Approver.name());
	}
	List l = q.list();
	return (l != null) && (l.size() > 0);
    }

    /**
     * When no safe is passed, it is loaded by the credential's safe UUID. Selection needs the
     * safe's flag and at least one required approval level.
     */
    protected boolean approverSelectionAllowed(ISession sess,
	    UCMCredentialTO cred, IPasswordSafe safe) {
	if (safe == null) {
	    safe = ctx.getUCMService().findPasswordSafeByUUID(sess,
		    cred.getSafeUUID(), true, null);
	}
	return safe.allowApproverSelection()
		&& cred.getRequiredApprovalLevels() > 0;
    }

    private boolean approverSelectionAllowed(ISession sess,
	    UCMCredentialTO cred, UCMRequestTO req, IPasswordSafe safe) {
	// Also requires the request not to have passed the credential's last level; with 2 required
	// levels, current level 2 passes and 3 does not.
	return (approverSelectionAllowed(sess, cred, safe) && req
		.getCurrentApprovalLevel() <= cred.getRequiredApprovalLevels());
    }

    private boolean isEmergencyPeriod(UCMRequestTO request) {
	boolean isEP;
	// The configuration is fetched on every call, so changes to the emergency period take effect
	// without restarting this provider.
	Calendar now = new GregorianCalendar();
	IConfiguration ucmConfig = serverRepository.findConfigurationById(
		ctx.getServerSession(), "UCMConfiguration", true, null);

	if (ucmConfig == null) {
	    isEP = false;
	} else {
	    UCMEmergencyPeriod ep = (UCMEmergencyPeriod) ucmConfig
		    .toBaseObjectTO().getAttributeValue("UCMEmergencyPeriod");
	    /*
	     * If EmergencyPeriod is disable or empty, Emergency Period time
	     * compare (current_time > UCMEmergencyPeriodFrom && current_time <
	     * UCMEmergencyPeriodTo) won't work. Set to false for that
	     * situation.
	     */
	    if (ep == null) {
		isEP = false;
	    } else {
		Date dtCheckoutStartTime = request.getCheckoutStartTime();
		// With no checkout start time, only the current time decides.
		if (dtCheckoutStartTime == null) {
		    isEP = ep.isEmergencyPeriod(now.getTime());
		} else {
		    /*
		     * Both Normal and Emergency Period have Duration, need
		     * additional
		     * "when credential Chekcout Start Time is in future time"
		     * condition.
		     */
		    isEP = ep.isEmergencyPeriod(now.getTime())
			    && now.getTime().compareTo(dtCheckoutStartTime) >= 0;
		}
	    }
	}
	return isEP;
    }

    /**
     * method to add principal into a looked up set and return boolean if success
     * 
     * @return true if successfully added; otherwise false
     */
    private boolean addPrincipalToSetWithLimit(Set<IPrincipal> col,
	    IPrincipal o, int limit) {
	boolean isSuccess = false;
	// A null set or a set already holding limit entries returns false, which callers use to stop
	// adding. For example, with limit 31, a set of 30 accepts one more and then refuses.
	if (col != null && col.size() < limit) {
	    // Returns true even when the principal was already present and add changed nothing, so
	    // duplicates never stop the caller's loop.
	    col.add(o);
	    isSuccess = true;
	}
	return isSuccess;
    }
    

    private class PrincipalComparator implements Comparator<IPrincipal> {

	public int compare(IPrincipal prnCheck, IPrincipal prnValidator) {
	    // Case-insensitive id comparison defines set identity in the TreeSets above, so principals
	    // with ids "Admin" and "admin" collapse into one entry.
	    return prnCheck.getId().compareToIgnoreCase(prnValidator.getId());
	}
    }
}
