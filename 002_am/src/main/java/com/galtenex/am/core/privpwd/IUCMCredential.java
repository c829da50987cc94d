/*
 * Defines the contract of a managed credential as accessors and operations: identity and status,
 * its password, owning password safe and target resource, role assignments and role-based email
 * and phone lookups, check-out and check-in tracking, workflow and approval data, and the recorded
 * results of the last password update and test login. It also links to related credentials, namely
 * a functional ID credential, a shared root credential, a gateway credential and credentials in a
 * linked connector, and converts to UCMCredentialTO.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMAttributeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMCredentialTagDescriptor;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.exception.UCMException;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface IUCMCredential {

	public EnumConstant.ObjectStatus getObjectStatus();
	
	public String getStatus();

	public int getLastPasswordUpdateResult();

	public String getLastPasswordUpdateMsg();

	public Date getLastPasswordUpdateTime();

	public String getLastTestLoginMsg();

	public Date getLastTestLoginTime();

	public int getLastTestLoginResult();

	/**
	 * This takes the result as an IUCMConstant.Result, while getLastTestLoginResult returns a
	 * plain int, and no timestamp is passed in.
	 */
	public void setLastLoginVerificationHistory(IUCMConstant.Result result, String msg);

	public int getRequiredApprovalLevels();

	public long getVersion();

	public String getDescription();

	public void setDescription(String description);

	public String getId();

	public String getIdUpper();

	public IUCMConstant.WorkflowState getWorkflowState();

	public void setWorkflowState(IUCMConstant.WorkflowState workflowState);

	public String getUUID();

	public boolean isForceCheckIn();

	public IUCMConstant.UsageMode getUsageMode();

	public String getValue();

	public EnumConstant.ObjectClass getObjectClass();

	public void setPasswordSafe(IPasswordSafe passwordsafe);

	public IPasswordSafe getPasswordSafe();

	public IPasswordTargetResource getTargetResource();

	public Collection<UCMCredentialPrivilege> getRoleAssignments();

	public void setRoleAssignments(Collection<UCMCredentialPrivilege> roleAssignments);

	public LazyLoadedList<UCMRelationTO> getInterCredentialRelations();

	public LazyLoadedList<UCMAttributeTO> getAttributes();

	public UCMAttributeTO getAttribute(String key);

	public String getLastCheckedInByUUID();

	public Date getLastCheckedInTime();

	public String getLastCheckedOutByUUID();

	public Date getLastCheckedOutTime();

	public String getLastApprovedByUUID();

	public Date getLastApprovedTime();

	public int getTestLoginFailCount();

	public void setTestLoginFailCount(int testLoginFailCount);

	public String getTargetResourceUserId();

	public Password getPassword();

	public String getLockingRequest();

	public boolean isDirty();

	public void markClean();

	public boolean isAutoPasswordUpdate();

	public UCMCredentialPrivilege getRoleAssignment(String principalAuth, IUCMConstant.Role role, int i);

	public boolean isNew();

	public void setEncryptedPassword(String encryptedPassword);

	public UCMCredentialTO toCredentialTO();
	
	public List<UCMCredentialTagDescriptor> getCredentialTagDefinition();
	
	public List<UCMCheckoutEntry> getCheckoutEntries();
	
	public boolean addCheckoutEntry(UCMCheckoutEntry entry);

	/**
	 * Interface methods are implicitly public, so leaving out the public modifier here and on the
	 * other bare declarations changes nothing.
	 */
	boolean isRestrictedUsageOnRDPTargetResource();

	public IPasswordTargetResource getGatewayTargetResource();

	public void setPassword(Password password);

	public void changeCheckOutEntries(List<UCMCheckoutEntry> checkoutEntries);

	public IUCMCredential getFunctionalIdCredential();
	
	/**
	 * Each has-method pairs with the get-method just before it, so callers can check for the
	 * linked credential before fetching it.
	 */
	public boolean hasFunctionalIdCredential();
	
	public IUCMCredential getSharedRootCredential();
	
	public boolean hasSharedRootCredential();

	public void assignRoleToPrincipal(ISession session, UCMCredentialPrivilege rolePrivilege);

	Collection<UCMCheckoutEntry> getCheckoutEntiresForRemoval(UCMCheckInContextTO connectorFilter);

	public String getUserId();

	/**
	 * This records a password update outcome the same way setLastLoginVerificationHistory records
	 * a test login, as a Result plus a message.
	 */
	public void setLastPasswordUpdate(IUCMConstant.Result result, String msg);

	boolean isCheckInAllowed();

	public void checkout(ISession session);

	public void checkin(ISession session);

	public void makeAvailableForCheckoutNClearCheckOutEntries();

	/**
	 * This declares UCMException.GatewayCredentialNotAvailableException, just as validateCheckout
	 * declares UCMException.CredCheckoutException for the same UCMCheckoutContext type.
	 */
	IUCMCredential findAssociatedGatewayCredential(UCMCheckoutContext checkoutContext) throws UCMException.GatewayCredentialNotAvailableException;

	public boolean updateNewPasswordToTargetResource(ISession session, Password newPassword, boolean executeValidation);

	public boolean isRDPGatewayCredential();

	public boolean isValidCheckInState();

	public boolean isCheckoutable();

	public void validateCheckout(UCMCheckoutContext checkoutContext) throws UCMException.CredCheckoutException;

	public boolean isAllowConcurrentCheckout();

	public void setAllowConcurrentCheckout(boolean value);

	/**
	 * There are three overloads of the same lookup: by role alone, then with a boxed Integer limit
	 * that may be passed as null, then also with a list of UIDs to exclude.
	 */
	public String[] getEmails(IUCMConstant.Role role);

	public String[] getEmails(IUCMConstant.Role role, Integer limit);
	
	public String[] getEmails(IUCMConstant.Role role, Integer limit, List<String> excludeUIDs);

	public String[] getPhoneNumbers(IUCMConstant.Role role);

	public Collection<UCMCheckoutEntry> getCheckinOverdueEntries();

	public void setCheckInOverDue();

	public boolean isLastCheckOutEntry();

	public boolean isPasswordExpired();

	boolean isPasswordUpdateOnCheckInDisabled();

	public void assignRolesToPrincipal(ISession session, Collection<UCMCredentialPrivilege> roleAssignments);

	public void addCredentialTagDescriptors(Collection<UCMCredentialTagDescriptor> tags);

	/**
	 * This filters by workflow state and returns IUCMCredential instances rather than transfer
	 * objects.
	 */
	public List<IUCMCredential> getCredentialInLinkedConnector(IUCMConstant.WorkflowState workflowState);

}
