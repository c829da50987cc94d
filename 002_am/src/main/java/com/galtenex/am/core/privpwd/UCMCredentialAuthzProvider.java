package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.accmgmt.AuthorizationResult;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMRequestTO;

import java.util.Set;

import org.hibernate.Session;

/**
 * A pluggable module handler that can be stopped. It answers the authorization checks for
 * credential requests. Most checks take a UCMAuthzContext and return an AuthorizationResult.
 */
public interface UCMCredentialAuthzProvider extends IModuleHandler, IModuleFeature.IStopable {

	/**
	 * Check user can subscribe to this role
	 */
	public AuthorizationResult checkUserHasRole(UCMAuthzContext authzContext);

	/**
	 * Unlike the checks, this takes the session and credential directly and assigns the chosen
	 * privilege.
	 */
	public AuthorizationResult assignRoleToPrincipal(ISession session,
			IUCMCredential credential, UCMCredentialPrivilege toBeSelected) ;

	public AuthorizationResult checkRoleValidator(UCMAuthzContext authzContext);

	public AuthorizationResult checkRequireHigherLevelApproval(UCMAuthzContext authzContext);

	public AuthorizationResult checkOffBizHourValidator(UCMAuthzContext authzContext);

	public AuthorizationResult checkCustodianApproveValidator(UCMAuthzContext authzContext);

	public AuthorizationResult checkCustodianRejectValidator(UCMAuthzContext authzContext) ;

	public AuthorizationResult checkPasswordDisplayCounterValidator(UCMAuthzContext authzContext) ;

	/**
	 * Requests outside business hours have their own list of next-level approvers, separate from
	 * the in-hours list.
	 */
	public Set<IPrincipal> listNextLevelApproverForOffBizHour(UCMAuthzContext authzContext);

	public Set<IPrincipal> listNextLevelApproverForBizHour(UCMAuthzContext authzContext);

	/**
	 * Check whether the target credential can be added into My Tasks
	 */
	public AuthorizationResult checkAddRequestToMyTasks(
			Session hibSession, ISession session,
			UCMCredentialTO credentialTO, UCMRequestTO targetRequestTO);

	/**
	 * check whether user can submit request for a credential that is pending
	 */
	public AuthorizationResult checkAllowMultipleRequestCredential(UCMAuthzContext authzContext);

	/**
	 * check whether user has already passed access policy
	 */
	public AuthorizationResult checkUserHasPassedAccessPolicy(UCMAuthzContext authzContext);
}
