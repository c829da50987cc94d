/*
 * Reads one CSV field of URNs with BraceURN.parseAll and applies it to the UserApplication on top
 * of the context stack. Each URN is dispatched by its namespace id. Resource, method and local
 * role URNs are added when missing, and permission URNs rebuild the application's permission list
 * from scratch. URNs are handled in field order, and permissions are resolved only against
 * resources and methods the application already holds. So those must exist beforehand or come
 * earlier in the field. A failed lookup becomes a field error through ImportContext, and only that
 * item is skipped.
 */
package com.galtenex.am.util.uix;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.accmgmt.UserApplication;
import com.galtenex.am.dto.bean.ApplicationTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.DynamicRole;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.util.BraceURN;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.util.QueryUtil;
import com.galtenex.am.util.uix.CsvLineProcessor.Context;
import com.galtenex.am.util.uix.CsvLineProcessor.FieldProcessor;
import com.galtenex.am.util.uix.CsvLineProcessor.ProcessingException;
import com.galtenex.am.util.uix.ImportProcessorFactoryInfraEdition.ImportContext;

public class ObjectSpecificObjectsImporter implements FieldProcessor {

	private void log(String s) {
		ImportProcessorFactoryInfraEdition.log("ObjSpecObjsImporter: " + s);
	}

	private void addFldError(Context context, String msg) {
		ImportContext ctx = ImportContext.getInstance(context);
		ctx.addFieldError(msg);
	}

	@Override
	public void process(Context context, final String fld)
			throws ProcessingException {
		// The object being imported is the last element of the context stack, and this field does
		// nothing for other types.
		BaseObject bo = ((BaseObject) context.stack.lastElement());
		if (bo instanceof UserApplication) {
			process(context, fld, (UserApplication) bo);
		}
	}

	private void process(Context context, final String fld, UserApplication bo)
			throws ProcessingException {
		BraceURN.Generic[] specificObjs = BraceURN.parseAll(fld);
		// Permissions are cleared before the loop, while resources, methods and local roles are
		// only ever added. A field with no am5perm URNs therefore leaves the application with no
		// permissions.
		bo.getPermissions().clear();
		for (int x = 0; x < specificObjs.length; ++x) {
			if ("am5resource".equals(specificObjs[x].getNID())) {
				BraceURN.Resource rsc = new BraceURN.Resource();
				rsc.setAttributes(specificObjs[x]);
				process(context, fld, bo, rsc);
			} else if ("am5method".equals(specificObjs[x].getNID())) {
				BraceURN.Method mm = new BraceURN.Method();
				mm.setAttributes(specificObjs[x]);
				process(context, fld, bo, mm);
			} else if ("am5role".equals(specificObjs[x].getNID())) {
				BraceURN.Role rlm = new BraceURN.Role();
				rlm.setAttributes(specificObjs[x]);
				// A role URN that is not local falls through without being added or logged.
				if (rlm.isLocal()) {
					process(context, fld, bo, rlm);
					continue;
				}
			} else if ("am5perm".equals(specificObjs[x].getNID())) {
				BraceURN.Permission prmm = new BraceURN.Permission();
				prmm.setAttributes(specificObjs[x]);
				process(context, fld, bo, prmm);
			} else {
				// Unknown namespace ids are only logged; they are not recorded as field errors.
				log("No field processor for UserApplication, urn "
						+ specificObjs[x].getNID());
			}
		}
	}

	private void process(Context context, final String fld
			, UserApplication bo, BraceURN.Resource rsc)
					throws ProcessingException {
		// Adds the resource only when none with this id exists, so repeated or already present ids
		// are ignored; methods and local roles below follow the same rule.
		BaseObjectTO x = bo.getResourceById(rsc.getId());
		if (x == null) {
			bo.addResource(rsc.getId());
		}
	}

	private void process(Context context, final String fld
			, UserApplication bo, BraceURN.Method mm)
				throws ProcessingException {
		BaseObjectTO x = bo.getMethodById(mm.getId());
		if (x == null) {
			bo.addMethod(mm.getId());
		}
	}

	private void process(Context context, final String fld
			, UserApplication bo, BraceURN.Role rlm)
					throws ProcessingException {
		BaseObjectTO x = bo.getLocalRoleById(rlm.getRoleId());
		if (x == null) {
			bo.addLocalRole(rlm.getRoleId());
		}
	}

	private void process(Context context, final String fld
			, UserApplication bo, BraceURN.Permission perm)
					throws ProcessingException {
log("process perm rsc=" + perm.getResourceId() + " meth=" + perm.getMethodId());
		// Without both ids nothing is added, and the problem is reported as a field error.
		if (perm.getResourceId() == null || perm.getMethodId() == null) {
			addFldError(context, "Skip permission: resource=" +
					perm.getResourceId() + " method=" + perm.getMethodId());
			return;
		}
		// Both lookups search only this application, so a method imported later in the same field
		// is not yet visible here.
		BaseObjectTO oRsc = bo.getResourceById(perm.getResourceId());
		if (oRsc == null) {
			addFldError(context, "Resource not found: " + perm.getResourceId());
			return;
		}
		BaseObjectTO oMeth = bo.getMethodById(perm.getMethodId());
		if (oMeth == null) {
			addFldError(context, "Method not found: " + perm.getMethodId());
			return;
		}

		ApplicationTO.PermissionTO x = new ApplicationTO.PermissionTO();
		x.resources.add(oRsc.getUUID());
		x.methods.add(oMeth.getUUID());
		// The permission is in the list before the rest is filled in, so a missing role, response,
		// module or restriction only leaves it with fewer entries.
		bo.getPermissions().add(x);

		x.auditFlag = EnumConstant.AuditFlag.valueOf(perm.getAuditFlag());
		x.authenticationLevel = perm.getAuthnLevel();

		for (BraceURN.Role rl : perm.getRoles()) {
			// Local roles resolve against the application's own local roles. Other ids are tried
			// first as a DynamicRole and then as a global ApplicationRole through QueryUtil.
			if (rl.isLocal()) {
				BaseObjectTO oRoleL = bo.getLocalRoleById(rl.getRoleId());
				if (oRoleL == null) {
					addFldError(context
							, "Local role not found: " + rl.getRoleId());
					continue;
				}
				x.roleUUIDs.add(oRoleL.getUUID());
			} else {
				DynamicRole droll = DynamicRole.valueOf(rl.getRoleId());
				if (droll != null) {
					x.roleUUIDs.add(droll.getUUID());
					continue;
				}
				IBaseObject oRole = QueryUtil.getObject
					(rl.getRoleId(), ObjectClass.ApplicationRole, false);
				if (oRole == null) {
					addFldError(context
							, "Global role not found: " + rl.getRoleId());
					continue;
				}
				x.roleUUIDs.add(oRole.getUUID());
			}
		}

		x.paramRestriction = perm.getParamRestriction();

		// Responses and login modules are looked up by id through QueryUtil, and each one not
		// found is reported and left out.
		for (String oIdResp : perm.getResponseIds()) {
			IBaseObject oResp = QueryUtil.getObject
				(oIdResp, ObjectClass.ResponseConfig, false);
			if (oResp == null) {
				addFldError(context, "Response not found: " + oIdResp);
				continue;
			}
			x.responses.add(oResp.getUUID());
		}

		for (String oIdMod : perm.getSpecificLoginModuleIds()) {
			IBaseObject oMod = QueryUtil.getObject
				(oIdMod, ObjectClass.LoginModule, false);
			if (oMod == null) {
				addFldError(context, "LoginModule not found: " + oIdMod);
				continue;
			}
			x.specificLoginModules.add(oMod.getUUID());
		}

		BraceURN.Identity[] restrs = perm.getRestrictions();
		// A null restriction array counts as empty, and each restriction names its own object
		// class, which selects the ObjectClass to query.
		for (int x2 = 0; restrs != null && x2 < restrs.length; ++x2) {
			IBaseObject oRes = QueryUtil.getObject
				(restrs[x2].getId()
				, ObjectClass.valueOf(restrs[x2].getObjectClass())
				, false);
			if (oRes == null) {
				addFldError(context, "Restriction not found: "
						+ restrs[x2].getId()
						+ ' ' + restrs[x2].getObjectClass());
				continue;
			}
			x.restrictions.add(oRes.getUUID());
		}
	}
}
