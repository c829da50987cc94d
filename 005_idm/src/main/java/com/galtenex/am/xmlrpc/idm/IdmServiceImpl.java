/*
 * Adapts each IdmService call into a remote XML-RPC call made through proxy.execWithTimeout. Each
 * call passes a fixed "IdmService.xxx" method name and a positional argument array that starts
 * with the session token and ends with the caller's params map. Beans going out are flattened with
 * toMap(), and replies come back as a Boolean, a single Map, or an Object[] of Maps, which are
 * rebuilt into fresh beans with setFrom(Map). Most write operations come in pairs: the public
 * method wraps the result of its "2" twin, which returns the clientcore transfer type, in the
 * matching dto.bean type. The proxy field is the only state, so instances hold nothing between
 * calls.
 */
package com.galtenex.am.xmlrpc.idm;

import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.WorkflowRequestTO;
import com.galtenex.am.xmlrpc.api.API;
import com.galtenex.am.xmlrpc.idmcore.IdmEventParamBean;
import com.galtenex.am.xmlrpc.idmcore.IdmExecutionBean;
import com.galtenex.am.xmlrpc.idmcore.IdmExecutionSearchCriteriaBean;
import com.galtenex.am.xmlrpc.idmcore.IdmProcessSearchCriteriaBean;
import com.galtenex.am.xmlrpc.idmcore.IdmResourceInfoBean;
import com.galtenex.am.xmlrpc.idmcore.MultiStringMapBean;
import com.galtenex.am.xmlrpc.idmcore.RoleConflictPolicyBean;
import com.galtenex.am.xmlrpc.idmcore.RoleConflictSetBean;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/* package */ class IdmServiceImpl
  implements IdmService {

	/**
	 * Set once in the constructor and read by every method below; it is the class's only state.
	 */
	private API.Proxy proxy;
	
	/**
	 * Package-private, so instances are built inside this package. The proxy is stored as given
	 * without a null check, so a null proxy only shows up as a NullPointerException on the first
	 * remote call or in getIdmService.
	 */
	IdmServiceImpl(API.Proxy p) {
		this.proxy = p;
	}

	/**
	 * Each M_ constant below equals this module name, a dot, and the Java method name; for example
	 * M_saveIdmUser is "IdmService" + "." + "saveIdmUser".
	 */
	static final String MODULE = "IdmService";

	/**
	 * These strings are sent as the remote method name, so editing a constant changes what the
	 * server is asked to run, while renaming a Java method does not.
	 */
	static final String M_onCreateUserEvent = "IdmService.onCreateUserEvent";
	static final String M_onDisableUserEvent = "IdmService.onDisableUserEvent";
	static final String M_onEvaluateEntitlementPolicyEvent = "IdmService.onEvaluateEntitlementPolicyEvent";
	static final String M_onChangeEntitlementEvent = "IdmService.onChangeEntitlementEvent";
	static final String M_onRestoreEntitlementEvent = "IdmService.onRestoreEntitlementEvent";
	static final String M_getITRoleScopeValues = "IdmService.getITRoleScopeValues";
	
	
	static final String M_getRoleConflictPolicy = "IdmService.getRoleConflictPolicy";
	static final String M_createRoleConflictPolicy = "IdmService.createRoleConflictPolicy";
	static final String M_updateRoleConflictPolicy = "IdmService.updateRoleConflictPolicy";
	static final String M_deleteRoleConflictPolicy = "IdmService.deleteRoleConflictPolicy";
	
	static final String M_getEntitlementPolicy = "IdmService.getEntitlementPolicy";
	static final String M_createEntitlementPolicy = "IdmService.createEntitlementPolicy";
	static final String M_updateEntitlementPolicy = "IdmService.updateEntitlementPolicy";
	static final String M_deleteEntitlementPolicy = "IdmService.deleteEntitlementPolicy";
	
	static final String M_listRoleConflictPolicies = "IdmService.listRoleConflictPolicies";
	static final String M_listEntitlementPolicies = "IdmService.listEntitlementPolicies";
	static final String M_listBusinessRoles = "IdmService.listBusinessRoles";
	
	static final String M_getIdentityByUUID = "IdmService.getIdentityByUUID";
	static final String M_findIdmUser = "IdmService.findIdmUser";
	static final String M_findIdmUsers = "IdmService.findIdmUsers";
	static final String M_evaluateEntitlementPolicy = "IdmService.evaluateEntitlementPolicy";
	static final String M_evaluateRoleConflictPolicy = "IdmService.evaluateRoleConflictPolicy";
    static final String M_findIdmResources = "IdmService.findIdmResources";
	
	static final String M_saveIdmUser = "IdmService.saveIdmUser";
	static final String M_createIdmUser = "IdmService.createIdmUser";
	
	static final String M_changeIdmUserBusinessRole = "IdmService.changeIdmUserBusinessRole";
	static final String M_updateBusinessRole = "IdmService.updateBusinessRole";
	
	static final String M_backupIdmUserEntitlements = "IdmService.backupIdmUserEntitlements";
	static final String M_getTasksByCriteria = "IdmService.getTasksByCriteria";
	static final String M_deleteProcessInstance = "IdmService.deleteProcessInstance";
	
	static final String M_getActiveProcessByCriteria = "IdmService.getActiveProcessByCriteria";

	static final String M_onDeleteResourceInstanceEvent = "IdmService.onDeleteResourceInstanceEvent";
	static final String M_onDeleteITRoleEvent = "IdmService.onDeleteITRoleEvent";
	static final String M_onDeleteITRoleScopeEvent = "IdmService.onDeleteITRoleScopeEvent";
	static final String M_onPolicyChangeReEvaluation = "IdmService.onPolicyChangeReEvaluation";
	static final String M_updateObjectName = "IdmService.updateObjectName";
	
	/**
	 * The bare module prefix with its trailing dot, the same prefix every named constant above
	 * begins with.
	 */
	static final String M_ = "IdmService.";

	/**
	 * Sends the token, the event flattened by toMap(), and params in that order, because XML-RPC
	 * parameters are positional. The reply is cast to Boolean and unboxed; a reply of another type
	 * throws ClassCastException.
	 */
	public boolean onCreateUserEvent(String sessionToken, IdmEventParamBean event, Map params)
			throws XmlRpcException{
		Boolean b =
			(Boolean)proxy.execWithTimeout(M_onCreateUserEvent, new Object[] {sessionToken, event.toMap(), params});
		return b.booleanValue();
	}

	public boolean onDisableUserEvent(String sessionToken, IdmEventParamBean event, Map params)
			throws XmlRpcException{
		Boolean b =
			(Boolean)proxy.execWithTimeout(M_onDisableUserEvent, new Object[] {sessionToken, event.toMap(), params});
		return b.booleanValue();
	}

	public boolean onEvaluateEntitlementPolicyEvent(String sessionToken,
			IdmEventParamBean event, Map params)
			throws XmlRpcException{
		Boolean b =
			(Boolean)proxy.execWithTimeout(M_onEvaluateEntitlementPolicyEvent, new Object[] {sessionToken, event.toMap(), params});
		return b.booleanValue();
	}


	/**
	 * The instruction array travels as the fourth positional argument, after the event map and
	 * before params.
	 */
	public boolean onChangeEntitlementEvent(String sessionToken,
			IdmEventParamBean event,
			AbstractIdmInstruction[] instructions, 
			Map params) throws XmlRpcException {
		// Builds one map per instruction in the caller's order, so three instructions give inmaps
		// of length 3 with inmaps[0] taken from instructions[0]. An empty array still makes the
		// remote call, with an empty list.
		Object[] inmaps = new Object[instructions.length];
		for (int i = 0; i < inmaps.length; i++) {
			inmaps[i] = instructions[i].toMap();
		}
		Boolean b =
			(Boolean)proxy.execWithTimeout(M_onChangeEntitlementEvent, new Object[] {sessionToken, event.toMap(), inmaps, params});
		return b.booleanValue();
	}

	/**
	 * Follows the same event shape, with the backup set's business key inserted as a plain string
	 * between the event map and params.
	 */
	public boolean onRestoreEntitlementEvent(String sessionToken,
			IdmEventParamBean event, String backupSetBusinessKey, Map params)
			throws XmlRpcException {
		Boolean b =
			(Boolean)proxy.execWithTimeout(M_onRestoreEntitlementEvent, new Object[] {sessionToken, event.toMap(), backupSetBusinessKey, params});
		return b.booleanValue();
	}

	
	/**
	 * Flattens every scope identifier into a map, sends the list, and returns the reply maps as
	 * they arrive, without building beans.
	 */
	public Map[] getITRoleScopeValues(String sessionToken,
			IdentifierBean[] scopes, Map params)
			throws XmlRpcException {
		Object[] sm = new Object[scopes.length];
		for (int i = 0; i < sm.length; i++) {
			sm[i] = scopes[i].toMap();
		}
		Object[] oo = (Object[])proxy.execWithTimeout(M_getITRoleScopeValues, new Object[] {sessionToken,sm, params});
		// The reply is a generic Object[]. Copying it into a Map[] casts each element in turn, so
		// a non-map element fails with ClassCastException at its index, and an empty reply gives
		// an empty array.
		Map[] mm = new Map[oo.length];
		for (int i = 0; i < mm.length; i++) {
			mm[i] = (Map)oo[i];
		}
		return mm;
	}
	
	/**
	 * Decodes a single map reply into a newly created bean through setFrom, so callers never share
	 * a bean between calls.
	 */
	public RoleConflictPolicyBean getRoleConflictPolicy(String sessionToken,
			String policyId, Map params)
			throws XmlRpcException {
		Map m = (Map)proxy.execWithTimeout(M_getRoleConflictPolicy, new Object[] {sessionToken, policyId, params});
		RoleConflictPolicyBean b = new RoleConflictPolicyBean();
		b.setFrom(m);
		return b;
	}

	public EntitlementPolicyBean getEntitlementPolicy(String sessionToken,
			String policyId, Map params)
			throws XmlRpcException {
		Map m = (Map)proxy.execWithTimeout(M_getEntitlementPolicy, new Object[] {sessionToken, policyId, params});
		EntitlementPolicyBean b = new EntitlementPolicyBean();
		b.setFrom(m);
		return b;
	}

	/**
	 * Listing methods send only the token and params. Each element of the reply array becomes its
	 * own new IdentityBean, and an empty reply yields a zero-length array.
	 */
	public IdentityBean[] listRoleConflictPolicies(String sessionToken,
			Map params)
			throws XmlRpcException {
		Object[] oo = (Object[])proxy.execWithTimeout(M_listRoleConflictPolicies, new Object[] {sessionToken, params});
		IdentityBean[] ii = new IdentityBean[oo.length];
		for (int i = 0; i < ii.length; i++) {
			ii[i] = new IdentityBean();
			ii[i].setFrom((Map)oo[i]);
		}
		return ii;
	}

	public IdentityBean[] listBusinessRoles(String sessionToken, Map params)
			throws XmlRpcException {
		Object[] oo = (Object[])proxy.execWithTimeout(M_listBusinessRoles, new Object[] {sessionToken, params});
		IdentityBean[] ii = new IdentityBean[oo.length];
		for (int i = 0; i < ii.length; i++) {
			ii[i] = new IdentityBean();
			ii[i].setFrom((Map)oo[i]);
		}
		return ii;
	}
	
	public IdentityBean[] listEntitlementPolicies(String sessionToken,
			Map params)
			throws XmlRpcException {
		Object[] oo = (Object[])proxy.execWithTimeout(M_listEntitlementPolicies, new Object[] {sessionToken, params});
		IdentityBean[] ii = new IdentityBean[oo.length];
		for (int i = 0; i < ii.length; i++) {
			ii[i] = new IdentityBean();
			ii[i].setFrom((Map)oo[i]);
		}
		return ii;
	}

	/**
	 * Sends two parallel string arrays. The code does not compare their lengths, so any pairing
	 * between uuids[i] and objectClasses[i] is left to the server.
	 */
	public IdentityBean[] getIdentityByUUID(String sessionToken,
			String[] uuids, String[] objectClasses, Map params)
			throws XmlRpcException {
		// Null entries are only reported on standard error, not removed or rejected, so the call
		// still goes out with them. For example {"a", null} prints "uuid.1 is null" and both
		// entries are sent.
		for (int i = 0; i < uuids.length; i++) {
			if (uuids[i] == null) {
				System.err.println("uuid." + i + " is null");
			}
		}
		for (int i = 0; i < objectClasses.length; i++) {
			if (objectClasses[i] == null) {
				System.err.println("objectClasses." + i + " is null");
			}
		}
		// Both string arrays go through API.Proxy.toObjectArray before being placed in the
		// argument list, in the order uuids, then objectClasses.
		Object[] oo = (Object[])proxy.execWithTimeout(M_getIdentityByUUID,
				new Object[] {sessionToken,
							API.Proxy.toObjectArray(uuids),
							API.Proxy.toObjectArray(objectClasses),
							params});
		IdentityBean[] ii = new IdentityBean[oo.length];
		for (int i = 0; i < ii.length; i++) {
			ii[i] = new IdentityBean();
			ii[i].setFrom((Map)oo[i]);
		}
		return ii;
	}

	/**
	 * Any filtering is carried by params alone; every returned map becomes a separate IdmUserBean.
	 */
	public IdmUserBean[] findIdmUsers(String sessionToken, Map params)
			throws XmlRpcException {
		Object[] oo = (Object[])proxy.execWithTimeout(M_findIdmUsers, new Object[] {sessionToken, params});
		IdmUserBean[] uu = new IdmUserBean[oo.length];
		for (int i = 0; i < uu.length; i++) {
			uu[i] = new IdmUserBean();
			uu[i].setFrom((Map)oo[i]);
		}
		return uu;
	}

	/**
	 * Both iden and template are flattened with toMap(), so a null for either throws
	 * NullPointerException before anything is sent.
	 */
	public IdmUserBean findIdmUser(String sessionToken,
			IdentifierBean iden, IdmUserBean template, Map params)
			throws XmlRpcException {
		Map o = (Map)proxy.execWithTimeout(M_findIdmUser, new Object[] {sessionToken, iden.toMap(), template.toMap(), params});
		IdmUserBean u = new IdmUserBean();
		u.setFrom(o);
		return u;
	}

	/**
	 * Returns one bean per element of the reply array, in server order, for the identity and
	 * policy id given.
	 */
	public EntitlementPolicyEvaluatedRuleBean[] evaluateEntitlementPolicy(
			String sessionToken, IdentifierBean iden, String policyId,
			Map params)
			throws XmlRpcException {
		Object[] oo = (Object[])proxy.execWithTimeout(M_evaluateEntitlementPolicy, new Object[] {sessionToken, iden.toMap(), policyId, params});
		EntitlementPolicyEvaluatedRuleBean[] bb = new EntitlementPolicyEvaluatedRuleBean[oo.length];
		for (int i = 0; i < bb.length; i++) {
			bb[i] = new EntitlementPolicyEvaluatedRuleBean();
			bb[i].setFrom((Map)oo[i]);
		}
		return bb;
	}

	/**
	 * The hypothetical privileges are sent as a flattened map between the identity and the policy
	 * id. Each conflict set in the reply becomes its own RoleConflictSetBean.
	 */
	public RoleConflictSetBean[] evaluateRoleConflictPolicy(String sessionToken,
			IdentifierBean iden, MultiStringMapBean hypotheticalPrivileges, String policyId,
			Map params)
			throws XmlRpcException {
		Object[] oo = (Object[])proxy.execWithTimeout(M_evaluateRoleConflictPolicy, new Object[] {sessionToken, iden.toMap(), hypotheticalPrivileges.toMap(), policyId, params});
		RoleConflictSetBean[] bb = new RoleConflictSetBean[oo.length];
		for (int i = 0; i < bb.length; i++) {
			bb[i] = new RoleConflictSetBean();
			bb[i].setFrom((Map)oo[i]);
		}
		return bb;
	}

    /**
     * The template bean is the only search input besides params; results are rebuilt as the same
     * bean type used for the template.
     */
    public IdmResourceInfoBean[] findIdmResources(String sessionToken,
            IdmResourceInfoBean template, Map params)
            throws XmlRpcException {
        Object[] oo = (Object[])proxy.execWithTimeout(M_findIdmResources, new Object[] {sessionToken, template.toMap(), params});
        IdmResourceInfoBean[] uu = new IdmResourceInfoBean[oo.length];
        for (int i = 0; i < uu.length; i++) {
            uu[i] = new IdmResourceInfoBean();
            uu[i].setFrom((Map)oo[i]);
        }
        return uu;
    }

	/**
	 * Delegates to saveIdmUser2 and wraps its clientcore result in the dto.bean ResultTO, so both
	 * methods make exactly one remote call.
	 */
	public ResultTO saveIdmUser(String sessionToken, IdmUserBean user,
			Map params) throws XmlRpcException {
		return new ResultTO(saveIdmUser2(sessionToken, user, params));
	}

	/**
	 * The single-map reply is decoded into a new clientcore ResultTO through setFrom.
	 */
	public com.galtenex.am.xmlrpc.clientcore.ResultTO saveIdmUser2(String sessionToken,
			IdmUserBean user, Map params)
			throws XmlRpcException {
		Map m = (Map)proxy.execWithTimeout(M_saveIdmUser, new Object[] {sessionToken, user.toMap(), params});
		com.galtenex.am.xmlrpc.clientcore.ResultTO rs = new com.galtenex.am.xmlrpc.clientcore.ResultTO();
		rs.setFrom(m);
		return rs;
	}

	public IdmUserBean createIdmUser(String sessionToken,
			IdentifierBean user, IdentifierBean businessRole, Map params)
			throws XmlRpcException {
		Map m = (Map)proxy.execWithTimeout(M_createIdmUser, new Object[] {sessionToken, user.toMap(), businessRole.toMap(), params});
		IdmUserBean rs = new IdmUserBean();
		rs.setFrom(m);
		return rs;
	}

	/**
	 * Same wrapping pattern as saveIdmUser: the work is done by the "2" variant and only the
	 * return type differs.
	 */
	public ResultTO changeIdmUserBusinessRole(String sessionToken,
			IdentifierBean user, IdentifierBean businessRole, Map params)
			throws XmlRpcException {
		com.galtenex.am.xmlrpc.clientcore.ResultTO rs = changeIdmUserBusinessRole2(
				sessionToken, user, businessRole, params);
		return new ResultTO(rs);
	}

	/**
	 * Sends the user identifier, then the business role identifier, each flattened; swapping them
	 * would send them in each other's positions.
	 */
	public com.galtenex.am.xmlrpc.clientcore.ResultTO changeIdmUserBusinessRole2(
			String sessionToken, IdentifierBean user, IdentifierBean businessRole, 
			Map params)
			throws XmlRpcException {
		Map m = (Map)proxy.execWithTimeout(M_changeIdmUserBusinessRole, new Object[] {sessionToken, user.toMap(), businessRole.toMap(), params});
		com.galtenex.am.xmlrpc.clientcore.ResultTO rs = new com.galtenex.am.xmlrpc.clientcore.ResultTO();
		rs.setFrom(m);
		return rs;
	}

	/**
	 * Wraps backupIdmUserEntitlements2. The business key is sent as a raw string after the user
	 * map.
	 */
	public ResultTO backupIdmUserEntitlements(String sessionToken,
			IdentifierBean user, String businessKey, Map params)
			throws XmlRpcException {
		return new ResultTO(backupIdmUserEntitlements2(sessionToken, user, businessKey, params));
	}

	public com.galtenex.am.xmlrpc.clientcore.ResultTO backupIdmUserEntitlements2(
			String sessionToken, IdentifierBean user, String businessKey, 
			Map params)
			throws XmlRpcException {
		Map m = (Map)proxy.execWithTimeout(M_backupIdmUserEntitlements, new Object[] {sessionToken, user.toMap(), businessKey, params});
		com.galtenex.am.xmlrpc.clientcore.ResultTO rs = new com.galtenex.am.xmlrpc.clientcore.ResultTO();
		rs.setFrom(m);
		return rs;
	}

	/**
	 * Wraps updateBusinessRole2, which sends the role identifier before the segment identifier.
	 */
	public ResultTO updateBusinessRole(String sessionToken,
			IdentifierBean businessRole, IdentifierBean segment, Map params)
			throws XmlRpcException {
		return new ResultTO(updateBusinessRole2(sessionToken, businessRole, segment, params));
	}

	public com.galtenex.am.xmlrpc.clientcore.ResultTO updateBusinessRole2(
			String sessionToken, IdentifierBean businessRole, IdentifierBean segment, 
			Map params)
			throws XmlRpcException {
		Map m = (Map)proxy.execWithTimeout(M_updateBusinessRole, new Object[] {sessionToken, businessRole.toMap(), segment.toMap(), params});
		com.galtenex.am.xmlrpc.clientcore.ResultTO rs = new com.galtenex.am.xmlrpc.clientcore.ResultTO();
		rs.setFrom(m);
		return rs;
	}

	/**
	 * Wraps updateObjectName2. There the argument order is token, objectClass string, flattened
	 * identity, new name string, params.
	 */
	public ResultTO updateObjectName(String sessionToken,
			String objectClass, IdentifierBean identity, String name, Map params)
			throws XmlRpcException {
		return new ResultTO(updateObjectName2(sessionToken, objectClass, identity, name, params));
	}

	public com.galtenex.am.xmlrpc.clientcore.ResultTO updateObjectName2(
			String sessionToken, String objectClass, IdentifierBean identity, String name,
			Map params)
			throws XmlRpcException {
		Map m = (Map)proxy.execWithTimeout(M_updateObjectName, new Object[] {
				sessionToken, objectClass, identity.toMap(), name, params});
		com.galtenex.am.xmlrpc.clientcore.ResultTO rs = new com.galtenex.am.xmlrpc.clientcore.ResultTO();
		rs.setFrom(m);
		return rs;
	}

	/**
	 * Policy writes return a workflow request rather than the stored policy. The "2" variant
	 * decodes the reply map into a clientcore WorkflowRequestTO, and this method wraps it in the
	 * dto.bean type.
	 */
	public WorkflowRequestTO createEntitlementPolicy(String sessionToken,
			EntitlementPolicyBean policy, Map params) throws XmlRpcException {
		return new WorkflowRequestTO(createEntitlementPolicy2(
				sessionToken, policy, params));
	}

	public com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO createEntitlementPolicy2(
			String sessionToken, EntitlementPolicyBean policy, Map params)
			throws XmlRpcException {
		Map m = (Map)proxy.execWithTimeout(M_createEntitlementPolicy,
				new Object[] {sessionToken, policy.toMap(), params});
		com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO wf = 
			new com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO();
		wf.setFrom(m);
		return wf;
	}

	public WorkflowRequestTO updateEntitlementPolicy(String sessionToken,
			EntitlementPolicyBean policy, Map params) throws XmlRpcException {
		return new WorkflowRequestTO(updateEntitlementPolicy2(
				sessionToken, policy, params));
	}

	public com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO updateEntitlementPolicy2(
			String sessionToken, EntitlementPolicyBean policy, Map params)
			throws XmlRpcException {
		Map m = (Map)proxy.execWithTimeout(M_updateEntitlementPolicy,
				new Object[] {sessionToken, policy.toMap(), params});
		com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO wf = 
			new com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO();
		wf.setFrom(m);
		return wf;
	}

	/**
	 * Deletion sends only the policy's identifier, not the whole policy bean; otherwise it mirrors
	 * create and update.
	 */
	public WorkflowRequestTO deleteEntitlementPolicy(String sessionToken,
			IdentifierBean policy, Map params) throws XmlRpcException {
		return new WorkflowRequestTO(deleteEntitlementPolicy2(
				sessionToken, policy, params));
	}

	public com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO deleteEntitlementPolicy2(
			String sessionToken, IdentifierBean policy, Map params)
			throws XmlRpcException {
		Map m = (Map)proxy.execWithTimeout(M_deleteEntitlementPolicy,
				new Object[] {sessionToken, policy.toMap(), params});
		com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO wf = 
			new com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO();
		wf.setFrom(m);
		return wf;
	}

	/**
	 * The role conflict policy create, update and delete methods repeat the entitlement policy
	 * pattern above with their own method-name constants.
	 */
	public WorkflowRequestTO createRoleConflictPolicy(String sessionToken,
			RoleConflictPolicyBean policy, Map params) throws XmlRpcException {
		return new WorkflowRequestTO(createRoleConflictPolicy2(
				sessionToken, policy, params));
	}

	public com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO createRoleConflictPolicy2(
			String sessionToken, RoleConflictPolicyBean policy, Map params)
			throws XmlRpcException {
		Map m = (Map)proxy.execWithTimeout(M_createRoleConflictPolicy,
				new Object[] {sessionToken, policy.toMap(), params});
		com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO wf = 
			new com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO();
		wf.setFrom(m);
		return wf;
	}

	public WorkflowRequestTO updateRoleConflictPolicy(String sessionToken,
			RoleConflictPolicyBean policy, Map params) throws XmlRpcException {
		return new WorkflowRequestTO(updateRoleConflictPolicy2(
				sessionToken, policy, params));
	}

	public com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO updateRoleConflictPolicy2(
			String sessionToken, RoleConflictPolicyBean policy, Map params)
			throws XmlRpcException {
		Map m = (Map)proxy.execWithTimeout(M_updateRoleConflictPolicy,
				new Object[] {sessionToken, policy.toMap(), params});
		com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO wf = 
			new com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO();
		wf.setFrom(m);
		return wf;
	}

	public WorkflowRequestTO deleteRoleConflictPolicy(String sessionToken,
			IdentifierBean policy, Map params) throws XmlRpcException {
		return new WorkflowRequestTO(deleteRoleConflictPolicy2(
				sessionToken, policy, params));
	}

	public com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO deleteRoleConflictPolicy2(
			String sessionToken, IdentifierBean policy, Map params)
			throws XmlRpcException {
		Map m = (Map)proxy.execWithTimeout(M_deleteRoleConflictPolicy,
				new Object[] {sessionToken, policy.toMap(), params});
		com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO wf = 
			new com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO();
		wf.setFrom(m);
		return wf;
	}
	
	/**
	 * Unlike the earlier event hooks, the business key comes before the event map and the object
	 * UUID after it. The delete hooks below share this five-argument order.
	 */
	public boolean onDeleteResourceInstanceEvent(String sessionToken,
			String businessKey, IdmEventParamBean event, String objUUID, Map params)
			throws XmlRpcException {
		Boolean b =
			(Boolean)proxy.execWithTimeout(M_onDeleteResourceInstanceEvent, 
					new Object[] {
						sessionToken,
						businessKey,
						event.toMap(),
						objUUID,
						params
					});
		return b.booleanValue();
	}

	public boolean onDeleteITRoleEvent(String sessionToken,
			String businessKey, IdmEventParamBean event, String objUUID, Map params)
			throws XmlRpcException {
		Boolean b =
			(Boolean)proxy.execWithTimeout(M_onDeleteITRoleEvent, 
					new Object[] {
						sessionToken,
						businessKey,
						event.toMap(),
						objUUID,
						params
					});
		return b.booleanValue();
	}

	public boolean onDeleteITRoleScopeEvent(String sessionToken,
			String businessKey, IdmEventParamBean event, String objUUID, Map params)
			throws XmlRpcException {
		Boolean b =
			(Boolean)proxy.execWithTimeout(M_onDeleteITRoleScopeEvent, 
					new Object[] {
						sessionToken,
						businessKey,
						event.toMap(),
						objUUID,
						params
					});
		return b.booleanValue();
	}

	/**
	 * Sends only the token and params; the server is given no event or object to narrow the
	 * re-evaluation.
	 */
	public boolean onPolicyChangeReEvaluation(String sessionToken,
			Map params) throws XmlRpcException {
		Boolean b =
			(Boolean)proxy.execWithTimeout(M_onPolicyChangeReEvaluation, 
					new Object[] {
						sessionToken,
						params
					});
		return b.booleanValue();
	}

	/**
	 * The criteria bean is flattened and sent alone. Each task map in the reply becomes a new
	 * IdmUserTaskBean, and an empty reply yields an empty array.
	 */
	public IdmUserTaskBean[] getTasksByCriteria(String sessionToken,
			IdmProcessSearchCriteriaBean criteria, Map params)
			throws XmlRpcException {
		Object[] oo = (Object[])proxy.execWithTimeout(M_getTasksByCriteria, 
				new Object[] {
					sessionToken,
					criteria.toMap(),
					params
				});
		IdmUserTaskBean[] tt = new IdmUserTaskBean[oo.length];
		for (int i = 0; i < tt.length; i++) {
			tt[i] = new IdmUserTaskBean();
			tt[i].setFrom((Map)oo[i]);
		}
		return tt;
	}

	/**
	 * Uses a different criteria type from getTasksByCriteria but the same decode loop, here
	 * producing IdmExecutionBean elements.
	 */
	public IdmExecutionBean[] getActiveProcessByCriteria(String sessionToken,
			IdmExecutionSearchCriteriaBean criteria, Map params)
			throws XmlRpcException {
		Object[] oo = (Object[])proxy.execWithTimeout(M_getActiveProcessByCriteria,
				new Object[] {
					sessionToken,
					criteria.toMap(),
					params
				});
		IdmExecutionBean[] tt = new IdmExecutionBean[oo.length];
		for (int i = 0; i < tt.length; i++) {
			tt[i] = new IdmExecutionBean();
			tt[i].setFrom((Map)oo[i]);
		}
		return tt;
	}

	/**
	 * Takes the same criteria type as getTasksByCriteria and adds a reason string before params.
	 * The reply is unboxed from Boolean like the event hooks.
	 */
	public boolean deleteProcessInstance(String sessionToken,
			IdmProcessSearchCriteriaBean criteria, String reason, Map params)
			throws XmlRpcException {
		Boolean b =
			(Boolean)proxy.execWithTimeout(M_deleteProcessInstance, 
					new Object[] {
						sessionToken,
						criteria.toMap(),
						reason,
						params
					});
		return b.booleanValue();
	}

	/**
	 * Makes no remote call itself. It asks IdmServiceFactory for the idmcore service, passing the
	 * API proxy obtained from this class's proxy.
	 */
	public com.galtenex.am.xmlrpc.idmcore.IdmService getIdmService() {
		return com.galtenex.am.xmlrpc.idmcore.IdmServiceFactory.getIdmService(this.proxy.getApiProxy());
	}

}
