/*
 * Applies an edit instruction to one user application. init looks the application up by the "id"
 * parameter and replaces it with an editable copy. execute walks the nested sub-instructions and
 * adds or removes resources, methods, local roles and permissions on that copy, and commit checks
 * the id and name and then saves the copy. Every step works on the shared application field, so
 * init must run before execute and commit. Sub-instructions run in array order, so a permission
 * can only refer to a resource or method that was added earlier or is already stored.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.accmgmt.Application;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.dto.bean.ApplicationTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.util.Preconditions;

import java.util.HashMap;

public class TI_ModifyApplication extends AbstractTopLevelInstruction
		implements ITopLevelInstruction.HandlesDependentInstruction {

	/**
	 * Editable copy made by prepareApp; every add and remove method changes it, and commit saves
	 * it.
	 */
	protected Application application;
	protected IUpdateService updateSvc;
	protected GenericRepository genericRepository;
	protected InstructionBean currentInstruction;

	@Override
	void init(InstructionBean bean) {
		// Find current application
		this.currentInstruction = bean;
		// updateSvc and genericRepository must be set before prepareApp runs, because it uses
		// both.
		this.updateSvc = getServerContext().getUpdateService();
		this.genericRepository = com.galtenex.am.core.impl.GenericRepository.getInstance();
		this.application = prepareApp(bean);
	}

	private Application prepareApp(InstructionBean bean) {
		// Find the application
		String appId = bean.getStringParam("id");
		Application app = (Application) genericRepository.findObjectByIdClass(getSession(), "", appId,
				EnumConstant.ObjectClass.UserApplication, true, getParams());
		// A missing application makes init fail at once, so execute and commit never see a null
		// application.
		if (app == null)
			throw new UpdateException.ObjectNotFound("Application not found for appId=" + appId);
		// Returns the editable copy from the update service instead of the looked-up object, so
		// changes stay on the copy until commit.
		return (Application) updateSvc.edit(getSession(), app, getParams());
	}

	@Override
	public void cancel() {
		// nothing to do here - it's ok to discard temporary transfer objects
	}

	@Override
	public void commit() {
		// Now, save the changes
		Preconditions.checkEmptyString(application.getId(), true, "Access Agent Id cannot be blank.");
		// Both checks run before save, so a blank id or name stops commit before anything is
		// written.
		Preconditions.checkEmptyString(application.getName(), true, "Access Agent Name cannot be blank.");
		Result rs = genericRepository.save(getSession(), application);
		try {
			// An authentication failure while building the result is rethrown as a
			// SecurityException that carries the original class name and message.
			this.result = rs.toResultTO();
		} catch (AuthenticationException e) {
			throw new SystemException.SecurityException(e.getClass() + ": " + e.getMessage(), e);
		}
	}

	// Dependent instructions
	private static HashMap<String, Object> dependentInstructions = new HashMap<String, Object>();
	static {
		// Each name maps to itself; only the keys matter, since isHandled uses containsKey alone.
		String[] keys = new String[] { "addResource", "removeResource", "addMethod", "removeMethod", "addRole",
				"removeRole", "addPermission", "removePermission" };
		for (String key : keys) {
			dependentInstructions.put(key, key);
		}
	}

	@Override
	public void execute() {
		// add resources, methods, etc, according to instructions
		InstructionBean[] beans = currentInstruction.getInstructions();
		for (int i = 0; i < beans.length; i++) {
			// Names not in this chain are skipped without error; each match calls exactly one
			// private handler.
			if ("addResource".equals(beans[i].getName()))
				this.addResource(beans[i]);
			else if ("removeResource".equals(beans[i].getName()))
				this.removeResource(beans[i]);
			else if ("addMethod".equals(beans[i].getName()))
				this.addMethod(beans[i]);
			else if ("removeMethod".equals(beans[i].getName()))
				this.removeMethod(beans[i]);
			else if ("addRole".equals(beans[i].getName()))
				this.addRole(beans[i]);
			else if ("removeRole".equals(beans[i].getName()))
				this.removeRole(beans[i]);
			else if ("addPermission".equals(beans[i].getName()))
				this.addPermission(beans[i]);
			else if ("removePermission".equals(beans[i].getName()))
				this.removePermission(beans[i]);

		}
	}

	@Override
	public boolean isHandled(InstructionBean b) {
		// True for exactly the eight names registered in the static block, e.g. "addRole" but not
		// "setDescription".
		return dependentInstructions.containsKey(b.getName());
	}

	private BaseObjectTO addResource(InstructionBean b) {
		// Add new resource
		String id = b.getStringParam("id");
		BaseObjectTO r = application.getResourceById(id);
		// Adding an id that already exists does nothing and keeps its existing description;
		// updateTO runs only when an entry was created.
		if (r == null) {
			r = application.addResource(id);
			r.setDescription(b.getStringParam("desc"));
			application.updateTO();
		}
		return r;
	}

	private void removeResource(InstructionBean b) {
		String id = b.getStringParam("id");
		BaseObjectTO r = application.getResourceById(id);
		// Removing an unknown id does nothing.
		if (r != null) {
			application.getResources().remove(r);
			application.updateTO();
		}
	}

	private BaseObjectTO addMethod(InstructionBean b) {
		// Add new method
		String id = b.getStringParam("id");
		BaseObjectTO r = application.getMethodById(id);
		if (r == null) {
			r = application.addMethod(id);
			r.setDescription(b.getStringParam("desc"));
			application.updateTO();
		}
		return r;
	}

	private void removeMethod(InstructionBean b) {
		String id = b.getStringParam("id");
		BaseObjectTO r = application.getMethodById(id);
		if (r != null) {
			application.getMethods().remove(r);
			application.updateTO();
		}
	}

	/**
	 * <i>application/&lt;id></i>/addRole { id=String desc=String }
	 */
	private BaseObjectTO addRole(InstructionBean b) {
		// Add new local role
		String id = b.getStringParam("id");
		BaseObjectTO r = application.getLocalRoleById(id);
		if (r == null) {
			r = application.addLocalRole(id);
			r.setDescription(b.getStringParam("desc"));
			application.updateTO();
		}
		return r;
	}

	private void removeRole(InstructionBean b) {
		String id = b.getStringParam("id");
		BaseObjectTO r = application.getLocalRoleById(id);
		if (r != null) {
			application.getLocalRoles().remove(r);
			application.updateTO();
		}
	}

	/**
	 * Unlike the add methods, these lookups throw ObjectNotFound instead of creating the missing
	 * entry.
	 */
	private BaseObjectTO ensureResource(String id) {
		BaseObjectTO r = application.getResourceById(id);
		if (r == null)
			throw new UpdateException.ObjectNotFound("Resource " + id);
		return r;
	}

	private BaseObjectTO ensureMethod(String id) {
		BaseObjectTO r = application.getMethodById(id);
		if (r == null)
			throw new UpdateException.ObjectNotFound("Method " + id);
		return r;
	}

	private BaseObjectTO ensureRole(String id) {
		BaseObjectTO r = application.getLocalRoleById(id);
		if (r == null)
			throw new UpdateException.ObjectNotFound("Role " + id);
		return r;
	}

	private ApplicationTO.PermissionTO addPermission(InstructionBean b) {
		// Add new permission, or extend an existing one with the given roles
		String resourceId = b.getStringParam("resource");
		String methodId = b.getStringParam("method");
		ApplicationTO.PermissionTO r = application.getPermissionById(resourceId, methodId);
		// A new permission needs both the resource and the method to exist; an existing permission
		// is reused without checking them again.
		if (r == null) {
			BaseObjectTO resource = ensureResource(resourceId);
			BaseObjectTO method = ensureMethod(methodId);
			r = application.addPermission(resource, method);
		}
		String[] roles = b.getStringArrayParam("roles");
		// A null roles array adds nothing. Roles are checked one at a time, so with roles
		// ["a","b"] where "b" is unknown, "a" has already been added when the exception is thrown.
		for (int i = 0; (roles != null) && (i < roles.length); i++)
			r.roleUUIDs.add(ensureRole(roles[i]).getUUID());
		// Runs even when no role was added, because a new permission may have been created above.
		application.updateTO();
		return r;
	}

	private void removePermission(InstructionBean b) {
		String resourceId = b.getStringParam("resource");
		String methodId = b.getStringParam("method");
		ApplicationTO.PermissionTO r = application.getPermissionById(resourceId, methodId);
		if (r != null) {
			application.getPermissions().remove(r);
			application.updateTO();
		}
	}

	@Override
	public Object getObject() {
		return this.application;
	}

	/**
	 * Starts as an empty ResultTO, so getResult before commit returns an empty result, not null.
	 */
	private ResultTO result = new ResultTO();

	@Override
	public ResultTO getResult() {
		return result;
	}

}
