package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.privpwd.IUCMCredential;
import com.galtenex.am.core.privpwd.NestedGroupUcmAuthzProvider;
import com.galtenex.am.core.privpwd.UCMAuthzContext;
import com.galtenex.am.core.privpwd.UCMCredentialAuthzProvider;
import com.galtenex.am.core.privpwd.UCMCredentialPrivilege;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMRequestTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

/**
 * 
 * Server side authorization extensions
 * 
 * */
public class ServerAuthzContext {
	
	/**
	 * Order of addition is the order providers run in the privilege chains below.
	 */
	private Collection<IAdminPrivilegeProvider> adminPrivilegeProviders=new ArrayList<IAdminPrivilegeProvider>();
	private UCMCredentialAuthzProvider ucmAuthzProviders=null;
	
	/**
	 * Add admin priv provider
	 * 
	 * @param prov
	 */
	final public void addAdminPrivilegeProvider(IAdminPrivilegeProvider prov){
		// Not synchronized, unlike getAdminPrivilegeProviders and clear, so registering while
		// another thread reads is not guarded here.
		adminPrivilegeProviders.add(prov);
	}
	
	/**
	 * Remove admin priv provider
	 * 
	 * @param prov
	 */
	final public void removeAdminPrivilegeProvider(IAdminPrivilegeProvider prov){
		adminPrivilegeProviders.remove(prov);
	}
	
	/**
	 * Set UCM credential authz provider.
	 * It's a singleton.
	 * @param prov
	 */
	final public void setUCMCredentialAuthzProvider(UCMCredentialAuthzProvider prov){
		this.ucmAuthzProviders=prov;
	}
	
	/**
	 * Get UCM credential authz provider.
	 * @return
	 */
	final public UCMCredentialAuthzProvider getUCMCredentialAuthzProvider(){
		return this.ucmAuthzProviders;
	}
	
	/**
	 * When assigning a role to a principal<br>
	 * 
	 * Executed by ucmAuthzProviders, or by a NestedGroupUcmAuthzProvider when none is set.<br>
	 * 
	 * An authorization provider can throw exception to restrict privilege
	 * granting.
	 */
	final public void onUCMCredentialAssignRoleToPrincipal(ISession grantor, IUCMCredential credential, UCMCredentialPrivilege privilege){
		// With no provider set, a new NestedGroupUcmAuthzProvider is made on each call; none is
		// cached, so every UCM method below falls back the same way.
		final UCMCredentialAuthzProvider provider = this.ucmAuthzProviders != null ? this.ucmAuthzProviders
				: new NestedGroupUcmAuthzProvider();
		provider.assignRoleToPrincipal(grantor, credential, privilege);
	}
	
	/**
	 * Get all admin privilege providers
	 * 
	 * @return array of admin privilege providers
	 */
	public synchronized IAdminPrivilegeProvider[] getAdminPrivilegeProviders(){
		// Returns a snapshot array, so callers iterate a copy and are unaffected by later add or
		// remove calls.
		return adminPrivilegeProviders.toArray(new IAdminPrivilegeProvider[adminPrivilegeProviders.size()]);
	}
	
	/**
	 * For checking whether the given user has the admin privilege of the given
	 * UCM credential type. For details, check the explanation on
	 * {@link UCMCredentialAuthzProvider}.
	 * 
	 * @param authzCtx
	 * @return AuthorizationResult
	 */
	public AuthorizationResult onCredentialCheckUserHasRole(UCMAuthzContext authzCtx) {
		final UCMCredentialAuthzProvider provider = this.ucmAuthzProviders != null ? this.ucmAuthzProviders
				: new NestedGroupUcmAuthzProvider();
		return provider.checkUserHasRole(authzCtx);
	}

	/**
	 * For checking whether the given user has passed the access policy of the
	 * role. You should always call
	 * {@link #onCredentialCheckUserHasRole(UCMAuthzContext)} to make sure the
	 * user has the corresponding role First, then call this method to make sure
	 * the user has passed the access policy.
	 * 
	 * @param authzCtx
	 * @return AuthorizationResult
	 */
	public AuthorizationResult onCredentialCheckUserHasPassedAccessPolicy(UCMAuthzContext authzCtx) {
		final UCMCredentialAuthzProvider provider = this.ucmAuthzProviders != null ? this.ucmAuthzProviders
				: new NestedGroupUcmAuthzProvider();
		return provider.checkUserHasPassedAccessPolicy(authzCtx);
	}

	/**
	 * For checking whether the given user has the role approver privilege.
	 * 
	 * @param ucmAuthzCtx
	 * @return
	 */
	public AuthorizationResult onCredentialCheckRoleValidator(UCMAuthzContext ucmAuthzCtx) {
		final UCMCredentialAuthzProvider provider = this.ucmAuthzProviders != null ? this.ucmAuthzProviders
				: new NestedGroupUcmAuthzProvider();
		return provider.checkRoleValidator(ucmAuthzCtx);
	}

	/**
	 * For checking whether the given role requires higher level role approval.
	 * 
	 * @param ucmAuthzCtx
	 * @return
	 */
	public AuthorizationResult onCredentialRequireHigherLevelApproval(UCMAuthzContext ucmAuthzCtx) {
		final UCMCredentialAuthzProvider provider = this.ucmAuthzProviders != null ? this.ucmAuthzProviders
				: new NestedGroupUcmAuthzProvider();
		return provider.checkRequireHigherLevelApproval(ucmAuthzCtx);
	}

	/**
	 * For checking whether the given role is on or off business hour.
	 * 
	 * @param ucmAuthzCtx
	 * @return
	 */
	public AuthorizationResult onOffBizHourValidator(UCMAuthzContext ucmAuthzCtx) {
		final UCMCredentialAuthzProvider provider = this.ucmAuthzProviders != null ? this.ucmAuthzProviders
				: new NestedGroupUcmAuthzProvider();
		return provider.checkOffBizHourValidator(ucmAuthzCtx);
	}

	/**
	 * For checking whether the given user has the custodian approve privilege.
	 * 
	 * @param ucmAuthzCtx
	 * @return
	 */
	public AuthorizationResult onCustodianApproveValidator(UCMAuthzContext ucmAuthzCtx) {
		final UCMCredentialAuthzProvider provider = this.ucmAuthzProviders != null ? this.ucmAuthzProviders
				: new NestedGroupUcmAuthzProvider();
		return provider.checkCustodianApproveValidator(ucmAuthzCtx);
	}

	/**
	 * For checking whether the given user has the custodian reject privilege.
	 * 
	 * @param ucmAuthzCtx
	 * @return
	 */
	public AuthorizationResult onCustodianRejectValidator(UCMAuthzContext ucmAuthzCtx) {
		final UCMCredentialAuthzProvider provider = this.ucmAuthzProviders != null ? this.ucmAuthzProviders
				: new NestedGroupUcmAuthzProvider();
		return provider.checkCustodianRejectValidator(ucmAuthzCtx);
	}
	
	/**
	 * For checking whether the given role exceed the display counter
	 * 
	 * @param ucmAuthzCtx
	 * @return
	 */
	public AuthorizationResult onPasswordDisplayCounterValidator(UCMAuthzContext ucmAuthzCtx) {
		final UCMCredentialAuthzProvider provider = this.ucmAuthzProviders != null ? this.ucmAuthzProviders
				: new NestedGroupUcmAuthzProvider();
		return provider.checkPasswordDisplayCounterValidator(ucmAuthzCtx);
	}

	/**
	 * Lists the next level role approvers for on-business-hour approval.
	 * 
	 * @param ucmAuthzCtx
	 * @return
	 */
	public Set<IPrincipal> listNextLevelApproverForBizHour(UCMAuthzContext ucmAuthzCtx) {
		final UCMCredentialAuthzProvider provider = this.ucmAuthzProviders != null ? this.ucmAuthzProviders
				: new NestedGroupUcmAuthzProvider();
		return provider.listNextLevelApproverForBizHour(ucmAuthzCtx);
	}

	/**
	 * Lists the next level role approvers for off-business-hour approval.
	 * 
	 * @param ucmAuthzCtx
	 * @return
	 */
	public Set<IPrincipal> listNextLevelApproverForOffBizHour(UCMAuthzContext ucmAuthzCtx) {
		final UCMCredentialAuthzProvider provider = this.ucmAuthzProviders != null ? this.ucmAuthzProviders
				: new NestedGroupUcmAuthzProvider();
		return provider.listNextLevelApproverForOffBizHour(ucmAuthzCtx);
	}

	/**
	 * For checking whether user can add the credential request to his own "My
	 * Tasks" view.
	 */
	public AuthorizationResult onCheckAddRequestToMyTasks(Session hs, ISession sess, UCMCredentialTO cred,
			UCMRequestTO req) {
		final UCMCredentialAuthzProvider provider = this.ucmAuthzProviders != null ? this.ucmAuthzProviders
				: new NestedGroupUcmAuthzProvider();
		return provider.checkAddRequestToMyTasks(hs, sess, cred, req);
	}

	/**
	 * For checking whether multiple requests for the given credential is
	 * allowed.
	 * 
	 * @param ucmAuthzCtx
	 * @return
	 */
	public AuthorizationResult onAllowMultipleRequestCredential(UCMAuthzContext ucmAuthzCtx) {
		final UCMCredentialAuthzProvider provider = this.ucmAuthzProviders != null ? this.ucmAuthzProviders
				: new NestedGroupUcmAuthzProvider();
		return provider.checkAllowMultipleRequestCredential(ucmAuthzCtx);
	}

	/**
	 * Privilege provider for principals' most direct and single privilege.
	 * Each registered provider is applied in turn to the current privileges.
	 * 
	 * @param p
	 * @param currentPrivs
	 * @return
	 */
	final public List<IPrincipal.IPrivilege> onPrincipalGetOwnAdminPrivileges(IPrincipal p,List<IPrincipal.IPrivilege> currentPrivs){
		// Each provider gets the previous provider's output, so a later provider can add to or
		// replace what earlier ones returned; with no providers the input list comes back
		// unchanged.
		List<IPrincipal.IPrivilege> privs=currentPrivs;
		for(IAdminPrivilegeProvider prov:this.getAdminPrivilegeProviders()){
			privs=prov.getOwnAdminPrivileges(p,privs);
		}
		return privs;
	}
	
	/**
	 * Privilege provider for principals' inherited admin privileges from
	 * the given direct base. Each registered provider is applied in turn to
	 * the current privileges.
	 * 
	 * @param directBase
	 *            one of the direct bases
	 * @param p
	 * @param currentPrivs
	 * @return
	 */
	final public List<IPrincipal.IPrivilege> onPrincipalGetInheritedAdminPrivileges(IPrincipal p,IGroup directBase,List<IPrincipal.IPrivilege> currentPrivs){
		// Chained in registration order like onPrincipalGetOwnAdminPrivileges, once for each
		// direct base group the caller passes in.
		List<IPrincipal.IPrivilege> privs=currentPrivs;
		for(IAdminPrivilegeProvider prov:this.getAdminPrivilegeProviders()){
			privs=prov.getInheritedAdminPrivileges(p,directBase,privs);
		}
		return privs;
	}

	/**
	 * Drops all admin providers and the UCM provider, so later UCM calls fall back to
	 * NestedGroupUcmAuthzProvider.
	 */
	public synchronized void clear(){
		this.adminPrivilegeProviders.clear();
		this.reset();
	}
	
	private void reset() {
		this.ucmAuthzProviders = null;
	}
}
