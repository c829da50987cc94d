/*
 * Declares the write side of a user: description, attributes, group membership, ESSO entitlements,
 * an interactive flag and per-login-module account state. Each login account setting (status,
 * forced password change, bad login count, start time, end time) has a setter and a getter, once
 * for an ILoginModule and once for a login module id string. setLoginAccount replaces a whole
 * account for one module. getAuthnAccount can create the account when createWhenNotExists is true.
 */
package com.galtenex.am.core;

import com.galtenex.am.core.auth.AuthnAccount;
import com.galtenex.am.core.auth.ILoginAccount;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.esso.ESSOResourceEntitlement;
import com.galtenex.am.core.esso.IESSOResource;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Date;

public interface IEditableUser extends IEditablePrincipal, IUser {

	// ------ inherited not specified props ------

	@Override
	public void setDescription(String description);

	// ------ props related to imported Attributes ------

	@Override
	public void setAttribute(String name, Object value);

	@Override
	public void setAttribute(String name, Object value, AttributeTO.DataType dataType);

	@Override
	public void removeAttribute(String name);

	// ------ int grps ------

	public boolean removeGroup(IGroup group);

	/**
	 * IEditableGroup.addUser is the group-side counterpart, documented to also add the group to
	 * the user's collection and to need an editable user.
	 */
	public void addGroup(IGroup group);

	// ------ essoResource ------

	@Override
	public void addESSOEntitlement(ESSOResourceEntitlement essoResource);

	@Override
	public boolean removeESSOEntitlement(IESSOResource resource);

	@Override
	public boolean changeESSOEntitlement(ESSOResourceEntitlement resource);

	// ------ isInteractive ------

	public void setInteractive(boolean isInteractive);

	// ------ loginAccounts ------

	public void setLoginAccountStatus(ILoginModule loginModule, EnumConstant.ObjectStatus status);
	/**
	 * Getters sit next to the setters here, so login account state can be read and changed on the
	 * same object during one edit.
	 */
	public EnumConstant.ObjectStatus getLoginAccountStatus(ILoginModule loginModule);

	public void setLoginAccountForceChgPwd(ILoginModule loginModule, boolean status);
	public boolean getLoginAccountForceChgPwd(ILoginModule loginModule);

	/**
	 * The count is a primitive int, so it has no null state, unlike the Date and status getters.
	 */
	public void setLoginAccountBadLoginCount(ILoginModule loginModule, int count);
	public int getLoginAccountBadLoginCount(ILoginModule loginModule);

	public void setLoginAccountStartTime(ILoginModule loginModule, Date startTime);
	public Date getLoginAccountStartTime(ILoginModule loginModule);

	public void setLoginAccountEndTime(ILoginModule loginModule, Date endTime);
	public Date getLoginAccountEndTime(ILoginModule loginModule);

	public void setLoginAccount(ILoginModule loginModule, ILoginAccount account);

	/**
	 * These overloads take the login module id string and mirror the ILoginModule overloads above,
	 * for callers that hold only the id.
	 */
	public void setLoginAccountStatus(String loginModuleId, EnumConstant.ObjectStatus status);
	public EnumConstant.ObjectStatus getLoginAccountStatus(String loginModuleId);

	public void setLoginAccountForceChgPwd(String loginModuleId, boolean status);
	public boolean getLoginAccountForceChgPwd(String loginModuleId);

	public void setLoginAccountBadLoginCount(String loginModuleId, int count);
	public int getLoginAccountBadLoginCount(String loginModuleId);

	public void setLoginAccountStartTime(String loginModuleId, Date startTime);
	public Date getLoginAccountStartTime(String loginModuleId);

	public void setLoginAccountEndTime(String loginModuleId, Date endTime);
	public Date getLoginAccountEndTime(String loginModuleId);

	/**
	 * Used only by internal subclasses of AuthnProvider */
	public AuthnAccount getAuthnAccount(String loginModuleId, boolean createWhenNotExists);

	/**
	 * Used only by internal subclasses of AuthnProvider */
	public void setAuthnAccount(String loginModuleId, AuthnAccount account);

}
