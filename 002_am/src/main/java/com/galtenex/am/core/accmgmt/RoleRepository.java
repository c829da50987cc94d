/*
 * Access point for Role objects. The static fields take the query, update and authorization
 * services from the server context once, when the class loads. Cached lookups go through the
 * cached object repository and return null for unknown ids or for objects of another class. Finds,
 * saves and deletes go through GenericRepository with the caller's session. Before a delete,
 * deleteRole scans each principal that has a privileges attribute and refuses the delete if one of
 * its own admin privileges points at the role.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.Principal;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.core.workflow.IWorkflowRequest;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.Identity;
import com.galtenex.am.dto.bean.RightBean;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.QueryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoleRepository {
	private static final IServerContext serverContext = J2seServerContext.getInstance();
	static IQueryService qs = J2seServerContext.getInstance().getQueryService();
	static IUpdateService us = J2seServerContext.getInstance().getUpdateService();
	static IAuthorizationService as = J2seServerContext.getInstance().getAuthorizationService();
	private static final GenericRepository gr = new GenericRepository();
	private static final RoleRepository instance = new RoleRepository();

	public static RoleRepository getInstance() {
		return instance;

	}

	public IRole getCachedRoleById(String id) {
		Preconditions.ensureParametersNotNull(id);
		// Two steps: the id is mapped to a UUID through the cache, then the UUID to the object. A
		// miss at either step returns null.
		String uuid = serverContext.getCachedObjectRepository().getUUID(EnumConstant.ObjectClass.Role, id, null);
		if (uuid != null)
			return getCachedRoleByUUID(uuid);
		return null;
	}

	public IRole getCachedRoleByUUID(String uuid) {
		Preconditions.ensureParametersNotNull(uuid);
		IBaseObject object = serverContext.getCachedObjectRepository().getObjectByUUID(uuid);
		// The class check makes a cached non-Role object with this UUID return null instead of
		// failing on the cast.
		if (object != null && object.getObjectClass() == EnumConstant.ObjectClass.Role)
			return (IRole) object;
		return null;
	}

	@SuppressWarnings("unchecked")
	public IRole findRoleByUUID(ISession session, String uuid, boolean makeComplete, Map<String,String> params) {
		return (IRole) gr.findObjectByUUID(session, uuid, makeComplete, params);
	}
	
	/**
	 * Search (NOT cached) Roles by criteria expression
	 * 
	 * @param session
	 * @param criteria
	 *            criteria expression to search Roles
	 * @param makeComplete
	 *            " true " to load all Role's attribute values
	 * @param params
	 * @return a list of Roles matching criteria
	 */
	public Collection<IRole> findRolesByCriteria(ISession session, Criterion criteria, boolean makeComplete,
			Map<String,String> params) {
		Collection<? extends IBaseObject> list = gr.findObjectsByCriteria(session, null, criteria, EnumConstant.ObjectClass.Role,
				makeComplete, true, params);
		return TypeUtil.castBaseObjects(list, IRole.class, true);
	}

	/**
	 * Find the identities of the roles behind the rights of the session's user
	 * 
	 * @param session
	 *            the session
	 * @return a list of role identities the user is associated with
	 */
	public List<Identity> getRightsIdentityBySession(ISession session) {
		// Loads the complete principal of the session's user so that all of its rights are
		// available.
		Principal p = (Principal) QueryUtil.getCompleteObject(session.getUserUUID());
		List<RightBean> rightBeans = p.getAllRights();
		// Use MAP to prevent possible duplication
		Map<String, Identity> identities = new HashMap<String, Identity>();
		if (rightBeans != null) {
			for (RightBean r : rightBeans) {
				String uuid = r.privilege.getRoleUUID();
				IBaseObject b = getCachedRoleByUUID(uuid);
				String id = b.getId();
				Identity i = new Identity();
				i.id = id;
				i.uuid = uuid;
				// Keeps the first identity per role UUID. For example, three rights from two roles
				// give two identities, in HashMap order rather than rights order.
				if (identities.containsKey(i.uuid) == false)
					identities.put(uuid, i);
			}
		}
		return new ArrayList<Identity>(identities.values());
	}

	public IWorkflowRequest addRoles(ISession session, IRole... roles) {
		// All roles go to GenericRepository in one save call, and the workflow request of that
		// single result is returned.
		Collection<ISaveable> saveables = new ArrayList<ISaveable>(roles.length);
		for (IRole role : roles) {
			saveables.add(role);
		}
		Result result = gr.save(session, saveables);
		return result.getWorkflowRequest();
	}
	
	public IWorkflowRequest saveModifiedRole(ISession session, IRole role){
		Result result = gr.save(session, role);
		return result.getWorkflowRequest();
	}
	
	public IWorkflowRequest deleteRole(ISession session, IRole role) {
		boolean hasPriv = false;
		// Selects the UUIDs of objects that have the privileges attribute and are not listed in
		// DeletedObject.
		String queryString = "select distinct(UUID) from Attribute where at_name=? and UUID not in (select UUID from DeletedObject)";
		List<String> queryParams = new ArrayList<String>();
		queryParams.add(Principal._DEF_Privileges.getName());
		@SuppressWarnings("rawtypes")
		Collection uuids = gr.findByQuery(session, null, queryString, queryParams, false, null);
		if(uuids != null && uuids.size() != 0)
		{
			for(Object uuid : uuids)
			{
				// Loads each object complete with the server session, whatever session the caller
				// passed.
				IBaseObject object = gr.findObjectByUUID(J2seServerContext.getInstance().getServerSession(), (String)uuid, true, null);
				if(object != null && object instanceof IPrincipal)
				{
					IPrincipal prn = (IPrincipal) object;
					Collection<IPrincipal.IPrivilege> privs = prn.getOwnAdminPrivileges();
					for(IPrincipal.IPrivilege priv : privs)
					{
						// Roles are matched by UUID. break leaves only the privilege loop, so the
						// remaining principals are still loaded.
						if(priv.getRole().getUUID().equals(role.getUUID()))
						{
							hasPriv = true;
							break;
						}
					}
				}
			}
		}
		else
		{
			hasPriv = false;
		}
		if(hasPriv)
		{
			// The message label lets the client show a localized text for this refusal.
			DataValidationException exception = new DataValidationException("Couldn't delete admin role because other object uses it.");
			exception.setMessageLabel("Exc_CouldNotDeleteAdminRole");
			throw exception;
		}
		Result result = gr.delete(session, role);
		return result.getWorkflowRequest();
	}
	
}
