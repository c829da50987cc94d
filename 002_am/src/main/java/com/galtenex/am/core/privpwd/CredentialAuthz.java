/*
 * Decides for each credential whether the session may see it, trying these checks in order. A
 * client type other than 1 passes at once, then a holder of View_Report whose role is the auditor
 * role passes, then the cached decision applies, then View on the credential's target resource,
 * and finally View on its safe. Each decision reached through the resource or safe checks is
 * stored in allowed or denied by credential UUID and reused for the life of this object.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.accmgmt.IRight;
import com.galtenex.am.core.accmgmt.IRole;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.ThreadLocalClientInfo;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Per-call authorization cache of UCMRepository's credential lookups, keyed by credential UUID. Access is
 * granted by View rights on the credential's target resource or, failing that, its safe.
 */
class CredentialAuthz {
	private final IServerContext context;
	private final UCMRepository repository;
	private ISession session;
	private HashSet<String> allowed = new HashSet<String>();
	private HashSet<String> denied = new HashSet<String>();
	CredentialAuthz(IServerContext context, UCMRepository repository, ISession session) {
		this.context = context;
		this.repository = repository;
		this.session = session;
	}
	boolean isAuthorized(UCMCredentialTO cred) {
		if (ThreadLocalClientInfo.getInstance().getClientType() != 1) return true;
		// auditors holding the view report right may see every credential
		List<IRight.RightBean> viewReportRight = session.getRightsByOpId(AdminOperationTO.OpIdTO.View_Report);
		// This check runs on every call before the cache and is never cached itself; a role with
		// any other id does not count, even with the right.
		if (viewReportRight != null && !viewReportRight.isEmpty()) {
			for (IRight.RightBean rb : viewReportRight) {
				IRole role = rb.privilege.getRole();
				if (role != null && EnumConstant.DefaultAdminRole.AuditorRole.toString().equals(role.getId())) {
					return true;
				}	
			}
		}
		if (allowed.contains(cred.getUUID())) return true;
		if (denied.contains(cred.getUUID())) return false;
		// A resource that cannot be found leaves b false, so the call falls through to the safe
		// check.
		IPasswordTargetResource rsc = repository.findPasswordTargetResourceByUUID(session, cred.getTargetResourceUUID(), false, true, null);
		boolean b = false;
		if (rsc != null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("UUID", rsc.getUUID());
			b = context.getAuthorizationService().isAuthorized(session, AdminOperationTO.OpIdTO.View_PasswordTargetResource, rsc.getId(), rsc.getObjectClass(), params);
		}
		// Access granted through the resource means the safe lookup is skipped.
		if (b) {
			allowed.add(cred.getUUID());
			return b;
		}
		IPasswordSafe safe = repository.findPasswordSafeByUUID(session, cred.getSafeUUID(), false, null);
		if (safe != null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("UUID", safe.getUUID());
			b = context.getAuthorizationService().isAuthorized(session, AdminOperationTO.OpIdTO.View_PasswordSafe, safe.getId(), safe.getObjectClass(), params);
		}
		// Denials are cached as well, so a later call for the same UUID returns false without any
		// lookup.
		if (b) {
			allowed.add(cred.getUUID());
		}
		else denied.add(cred.getUUID());
		return b;
	};
}
