/*
 * Declares lookups of a principal's administration privileges, both the ones it holds directly and
 * the ones that come through a given group, each taking the list of privileges to check.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IPrincipal;

import java.util.List;

public interface IAdminPrivilegeProvider extends IModuleHandler
{
	List<IPrincipal.IPrivilege> getOwnAdminPrivileges(IPrincipal pri, List<IPrincipal.IPrivilege> privilegesToCheck);

	List<IPrincipal.IPrivilege> getInheritedAdminPrivileges(IPrincipal pri, IGroup grp, List<IPrincipal.IPrivilege> privilegesToCheck);
}
