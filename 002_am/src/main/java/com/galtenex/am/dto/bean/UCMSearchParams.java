package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.Password;

import java.util.Date;

/**
 * The class contains the search parameter for all the UCM API calls
 * 
 */
public class UCMSearchParams implements ITransferObject {

	/**
	 * Fixed serial version for this serializable parameter holder.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The class contains methods to facilitate accessing search parameters 
	 * related to request history by specific search screen components.
	 * 
	 * 
	 */
	public static class FacadeRequestHistory implements ITransferObject {

		private static final long serialVersionUID = 1L;

		/**
		 * The wrapped parameters. This is null after the protected no-argument constructor, and
		 * every accessor then throws NullPointerException.
		 */
		private UCMSearchParams to;

		/**
		 * No-argument constructor, used only when no wrapped object is supplied; it leaves the
		 * wrapped reference null.
		 */
		protected FacadeRequestHistory() { }

		public FacadeRequestHistory(UCMSearchParams to) {
			this.to = to;
		}

		public String getAssignedUser() {
			return to.assignedUser;
		}

		/**
		 * Splits the assigned user text on commas without trimming. For example, "a, b" gives "a"
		 * and " b", an empty string gives one empty element, and trailing empty parts are dropped.
		 * Returns null when nothing is set.
		 */
		public String[] getCommaDelimitedUsers() {
			if (to.assignedUser != null) {
				return to.assignedUser.split(",");
			}
			return null;
		}

		public void setAssignedUser(String assignedUser) {
			to.assignedUser = assignedUser;
		}

		public String getAssignedUserStoreId() {
			return to.assignedUserStoreId;
		}

		public void setAssignedUserStoreId(String assignedUserStoreId) {
			to.assignedUserStoreId = assignedUserStoreId;
		}

		/**
		 * Returns the same array object that is stored, so changes to the array's elements show in
		 * the parameters.
		 */
		public EnumConstant.ObjectClass[] getObjectClass() {
			return to.objectClasses;
		}

		public void setObjectClass(EnumConstant.ObjectClass[] objectClasses) {
			to.objectClasses = objectClasses;
		}

		public String getCredentialId() {
			return to.credentialId;
		}

		/**
		 * Same split rule as getCommaDelimitedUsers: no trimming of parts, and null when no
		 * credential id is set.
		 */
		public String[] getCommaDelimitedCredentialIds() {
			if (to.credentialId != null) {
				return to.credentialId.split(",");
			}
			return null;
		}

		public void setCredentialId(String credentialId) {
			to.credentialId = credentialId;
		}

		public boolean isIncludeRejectedRequest() {
			return to.includeRejectedRequest;
		}

		public void setIncludeRejectedRequest(boolean includeRejectedRequest) {
			to.includeRejectedRequest = includeRejectedRequest;
		}

		public String getExcludeUserUuid() {
			return to.excludeUserUuid;
		}

		public void setExcludeUserUuid(String excludeUserUuid) {
			to.excludeUserUuid = excludeUserUuid;
		}

		public Date getStartTime() {
			return to.startTime;
		}

		public void setStartTime(Date startTime) {
			to.startTime = startTime;
		}

		public Date getEndTime() {
			return to.endTime;
		}

		public void setEndTime(Date endTime) {
			to.endTime = endTime;
		}
	}

	/**
	 * The class contains methods to facilitate accessing search parameters 
	 * related to checked out credentials by specific search screen components.
	 * 
	 * 
	 */
	public static class FacadeCheckedOutCredential implements ITransferObject {

		private static final long serialVersionUID = 1L;

		/**
		 * Null after the protected no-argument constructor; accessors then throw
		 * NullPointerException.
		 */
		private UCMSearchParams to;

		protected FacadeCheckedOutCredential() { }

		public FacadeCheckedOutCredential(UCMSearchParams to) {
			this.to = to;
		}

		public void setTargetResourceStoreId(String targetResourceStoreId) {
			to.targetResourceStoreId = targetResourceStoreId;
		}

		public String getTargetResourceStoreId() {
			return to.targetResourceStoreId;
		}

		public void setSenderCode(int senderCode) {
			to.senderCode = senderCode;
		}

		public int getSenderCode() {
			return to.senderCode;
		}

		public void setObjectStatus(EnumConstant.ObjectStatus objectStatus) {
			to.objectStatus = objectStatus;
		}

		public EnumConstant.ObjectStatus getObjectStatus() {
			return to.objectStatus;
		}

		public void setCredentialId(String credentialId) {
			to.credentialId = credentialId;
		}

		public String getCredentialId() {
			return to.credentialId;
		}
	}

	/**
	 * A reference to Credential Facade (RequestHistory)
	 */
	public FacadeRequestHistory requestHistory = new FacadeRequestHistory(this);

	/**
	 * A reference to Credential Facade (CheckedOutCredential)
	 */
	public FacadeCheckedOutCredential checkedOutCredential = new FacadeCheckedOutCredential(this);

	private String credentialUUID;
	private String safeUUID;
	private String credentialUserId;
	private String requestUUID;
	private String credentialId;
	private EnumConstant.ObjectClass[] objectClasses;
	private String[] tags;
	private String[] dynamicCredTags;
	private boolean retrieveTag;
	private String[] targetResourceUUIDs;
	private IUCMConstant.UsageMode usageMode;
	private EnumConstant.ObjectStatus objectStatus;
	private boolean retrieveCredentials;
	private boolean retrieveWorkflow;
	private boolean adfTemplateOnly;
	private String targetResourceStoreId;
	private String assignedUser;
	private String assignedUserStoreId;
	private String assignedRole;
	private boolean updateRoleAssignment;
	private boolean updateCredentialTag;
	private boolean updateCheckoutEntry;
	private boolean checkInByCheckInOverdueTask;
	private boolean sharedRootAccess;
	private boolean viewPasswordOnly;
	private boolean fromBackgroundTask;
	private Password newPassword;
	/**
	 * Held as an int rather than a boolean. Its getter is named hasSsoProtocol, without the usual
	 * get prefix, so bean tools that expect getter naming will not find it.
	 */
	private int hasSsoProtocol;
	private int senderCode;
	private Date startTime;
	private Date endTime;
	private String[] targetResourceHosts;
	private String excludeUserUuid;
	/**
	 * Starts as false.
	 */
	private boolean isComplete = false;
	private boolean includeRejectedRequest;
	/**
	 * Zero by default. How zero or a negative value is treated depends on the consumer.
	 */
	private int queryLimit;
	private CriteriaParamTO criteriaCredId;

	/**
	 * @return The credentialUUID
	 */
	public String getCredentialUUID() {
		return credentialUUID;
	}
	/**
	 * @param credentialUUID The credentialUUID to set
	 */
	public void setCredentialUUID(String credentialUUID) {
		this.credentialUUID = credentialUUID;
	}
	/**
	 * @return The safeUUID
	 */
	public String getSafeUUID() {
		return safeUUID;
	}
	/**
	 * @param safeUUID The safeUUID to set
	 */
	public void setSafeUUID(String safeUUID) {
		this.safeUUID = safeUUID;
	}

	/**
	 * @return The credential user Id.
	 */
	public String getCredentialUserId() {
		return credentialUserId;
	}
	/**
	 * @param credentialUserId The credential user Id to set.
	 */
	public void setCredentialUserId(String credentialUserId) {
		this.credentialUserId = credentialUserId;
	}

	/**
	 * @return The requestUUID
	 */
	public String getRequestUUID() {
		return requestUUID;
	}
	/**
	 * @param requestUUID The requestUUID to set
	 */
	public void setRequestUUID(String requestUUID) {
		this.requestUUID = requestUUID;
	}
	/**
	 * @return The credentialId
	 */
	public String getCredentialId() {
		return credentialId;
	}
	/**
	 * @param credentialId The credentialId to set
	 */
	public void setCredentialId(String credentialId) {
		this.credentialId = credentialId;
	}
	/**
	 * @return The objectClasses
	 */
	public EnumConstant.ObjectClass[] getObjectClasses() {
		return objectClasses;
	}
	/**
	 * @param objectClasses The objectClasses to set
	 */
	public void setObjectClasses(EnumConstant.ObjectClass[] objectClasses) {
		this.objectClasses = objectClasses;
	}
	/**
	 * @return The tags
	 */
	public String[] getTags() {
		return tags;
	}
	/**
	 * @param tags The tags to set
	 */
	public void setTags(String[] tags) {
		this.tags = tags;
	}
	/**
	 * @return list of dynamic credential tags
	 */
	public String[] getDynamicCredTags() {
		return dynamicCredTags;
	}
	/**
	 * @param dynamicCredTags, set the dynamic credential tag value
	 */
	public void setDynamicCredTags(String[] dynamicCredTags) {
		this.dynamicCredTags = dynamicCredTags;
	}
	/**
	 * @return The retrieveTag
	 */
	public boolean isRetrieveTag() {
		return retrieveTag;
	}
	/**
	 * @param retrieveTag The retrieveTag to set
	 */
	public void setRetrieveTag(boolean retrieveTag) {
		this.retrieveTag = retrieveTag;
	}

	/**
	 * @return The targetResourceUUIDs
	 */
	public String[] getTargetResourceUUIDs() {
		return targetResourceUUIDs;
	}
	/**
	 * @param targetResourceUUIDs The targetResourceUUIDs to set
	 */
	public void setTargetResourceUUIDs(String[] targetResourceUUIDs) {
		this.targetResourceUUIDs = targetResourceUUIDs;
	}
	/**
	 * @return The usage mode
	 */
	public IUCMConstant.UsageMode getUsageMode() {
		return usageMode;
	}
	/**
	 * @param usageMode, set the usage mode.
	 */
	public void setUsageMode(IUCMConstant.UsageMode usageMode) {
		this.usageMode = usageMode;
	}
	/**
	 * @return The objectStatus
	 */
	public EnumConstant.ObjectStatus getObjectStatus() {
		return objectStatus;
	}
	/**
	 * @param objectStatus The objectStatus to set
	 */
	public void setObjectStatus(EnumConstant.ObjectStatus objectStatus) {
		this.objectStatus = objectStatus;
	}
	/**
	 * @return The retrieveCredentials
	 */
	public boolean isRetrieveCredentials() {
		return retrieveCredentials;
	}
	/**
	 * @param retrieveCredentials The retrieveCredentials to set
	 */
	public void setRetrieveCredentials(boolean retrieveCredentials) {
		this.retrieveCredentials = retrieveCredentials;
	}
	/**
	 * @return The retrieveWorkflow
	 */
	public boolean isRetrieveWorkflow() {
		return retrieveWorkflow;
	}
	/**
	 * @param retrieveWorkflow The retrieveWorkflow to set
	 */
	public void setRetrieveWorkflow(boolean retrieveWorkflow) {
		this.retrieveWorkflow = retrieveWorkflow;
	}

	/**
	 * @return The adfTemplateOnly
	 */
	public boolean isAdfTemplateOnly() {
		return adfTemplateOnly;
	}

	/**
	 * @param adfTemplateOnly, set the adfTemplateOnly value.
	 */
	public void setAdfTemplateOnly(boolean adfTemplateOnly) {
		this.adfTemplateOnly = adfTemplateOnly;
	}

	/**
	 * @return The targetResourceStoreId
	 */
	public String getTargetResourceStoreId() {
		return targetResourceStoreId;
	}
	/**
	 * @param targetResourceStoreId The targetResourceStoreId to set
	 */
	public void setTargetResourceStoreId(String targetResourceStoreId) {
		this.targetResourceStoreId = targetResourceStoreId;
	}
	/**
	 * @return The assignedRole
	 */
	public String getAssignedRole() {
		return assignedRole;
	}
	/**
	 * @param assignedRole The assignedRole to set
	 */
	public void setAssignedRole(String assignedRole) {
		this.assignedRole = assignedRole;
	}
	/**
	 * @return The assignedUser
	 */
	public String getAssignedUser() {
		return assignedUser;
	}
	/**
	 * @param assignedUser, set the assigned user.
	 */
	public void setAssignedUser(String assignedUser) {
		this.assignedUser = assignedUser;
	}

	/**
	 * @return The assignedUserStoreId
	 */
	public String getAssignedUserStoreId() {
		return assignedUserStoreId;
	}

	/**
	 * @param assignedUserStoreId, set the assigned user store id.
	 */
	public void setAssignedUserStoreId(String assignedUserStoreId) {
		this.assignedUserStoreId = assignedUserStoreId;
	}

	/**
	 * @return updateRoleAssignment, The update role assignment
	 */
	public boolean isUpdateRoleAssignment() {
		return updateRoleAssignment;
	}
	/**
	 * @param updateRoleAssignment, set update role assignment value.
	 */
	public void setUpdateRoleAssignment(boolean updateRoleAssignment) {
		this.updateRoleAssignment = updateRoleAssignment;
	}

	/**
	 * @return updateCredentialTag, credential tag update
	 */
	public boolean isUpdateCredentialTag() {
		return updateCredentialTag;
	}
	/**
	 * @param updateCredentialTag, set the update credential tag value.
	 */
	public void setUpdateCredentialTag(boolean updateCredentialTag) {
		this.updateCredentialTag = updateCredentialTag;
	}

	/**
	 * @return updateCheckoutEntry, update check out entry value
	 */
	public boolean isUpdateCheckoutEntry() {
		return updateCheckoutEntry;
	}
	/**
	 * @param updateCheckoutEntry, set the update check out entry value.
	 */
	public void setUpdateCheckoutEntry(boolean updateCheckoutEntry) {
		this.updateCheckoutEntry = updateCheckoutEntry;
	}

	/**
	 * @return checkInByCheckInOverdueTask, the check in by check in overdue task value
	 */
	public boolean isCheckInByCheckInOverdueTask() {
		return checkInByCheckInOverdueTask;
	}
	/**
	 * @param checkInByCheckInOverdueTask, set the check in by 
	 * check in overdue task value.
	 */
	public void setCheckInByCheckInOverdueTask(
			boolean checkInByCheckInOverdueTask) {
		this.checkInByCheckInOverdueTask = checkInByCheckInOverdueTask;
	}

	/**
	 * @return sharedRootAccess, The shared root access
	 */
	public boolean isSharedRootAccess() {
		return sharedRootAccess;
	}
	/**
	 * @param sharedRootAccess, set the shared root access
	 */
	public void setSharedRootAccess(boolean sharedRootAccess) {
		this.sharedRootAccess = sharedRootAccess;
	}

	/**
	 * @return viewPasswordOnly, The viewPasswordOnly value
	 */
	public boolean isViewPasswordOnly() {
		return viewPasswordOnly;
	}
	/**
	 * @param viewPasswordOnly, set the viewPasswordOnly value
	 */
	public void setViewPasswordOnly(boolean viewPasswordOnly) {
		this.viewPasswordOnly = viewPasswordOnly;
	}

	/**
	 * @return fromBackgroundTask, the fromBackgroundTask value
	 */
	public boolean isFromBackgroundTask() {
		return fromBackgroundTask;
	}
	/**
	 * @param fromBackgroundTask, set the fromBackgroundTask value
	 */
	public void setFromBackgroundTask(boolean fromBackgroundTask) {
		this.fromBackgroundTask = fromBackgroundTask;
	}
	/**
	 * @return newPassword, the new password
	 */
	public Password getNewPassword() {
		return newPassword;
	}
	/**
	 * @param newPassword, set the new password
	 */
	public void setNewPassword(Password newPassword) {
		this.newPassword = newPassword;
	}
	/**
	 * @return hasSsoProtocol
	 */
	public int hasSsoProtocol() {
		// Not a boolean test: returns the stored int unchanged.
		return hasSsoProtocol;
	}
	/**
	 * @param hasSsoProtocol, set the has SSO protocol
	 */
	public void setHasSsoProtocol(int hasSsoProtocol) {
		this.hasSsoProtocol = hasSsoProtocol;
	}
	/**
	 * @return senderCode
	 */
	public int getSenderCode() {
		return senderCode;
	}
	/**
	 * @param senderCode, set the sender code
	 */
	public void setSenderCode(int senderCode) {
		this.senderCode = senderCode;
	}
	/**
	 * @return startTime
	 */
	public Date getStartTime() {
		return startTime;
	}
	/**
	 * @param startTime, set the startTime
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	/**
	 * @return the endTime
	 */
	public Date getEndTime() {
		return endTime;
	}
	/**
	 * @param endTime, set the endTime
	 */
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	/**
	 * @return targetResourceHosts
	 */
	public String[] getTargetResourceHosts() {
		return targetResourceHosts;
	}
	/**
	 * @param targetResourceHosts, set the list of target hosts.
	 */
	public void setTargetResourceHosts(String[] targetResourceHosts) {
		this.targetResourceHosts = targetResourceHosts;
	}
	/**
	 * @return the isComplete
	 */
	public boolean isComplete() {
		return isComplete;
	}
	/**
	 * @param isComplete, check the complete mode.
	 */
	public void setComplete(boolean isComplete) {
		this.isComplete = isComplete;
	}
	/**
	 * @return the includeRejectedRequest
	 */
	public boolean isIncludeRejectedRequest() {
		return includeRejectedRequest;
	}
	/**
	 * @param includeRejectedRequest the includeRejectedRequest to set
	 */
	public void setIncludeRejectedRequest(boolean includeRejectedRequest) {
		this.includeRejectedRequest = includeRejectedRequest;
	}
	
	/**
	 * @return the queryLimit
	 */
	public int getQueryLimit() {
		return queryLimit;
	}
	/**
	 * @param queryLimit the queryLimit to set
	 */
	public void setQueryLimit(int queryLimit) {
		this.queryLimit = queryLimit;
	}
	/**
	 * @return the criteriaCredId
	 */
	public CriteriaParamTO getCriteriaCredId() {
		return criteriaCredId;
	}
	/**
	 * @param criteriaCredId the criteriaCredId to set
	 */
	public void setCriteriaCredId(CriteriaParamTO criteriaCredId) {
		this.criteriaCredId = criteriaCredId;
	}
}
