/*
 * Describes one role assignment: a role UUID with an application UUID, an owner UUID, start and
 * end times, and several lists of UUIDs that scope it. The start and end setters remember the
 * value they replace and set a flag. getModifiedFields turns those flags into ModifiedFieldTO
 * entries, so merge, which goes through those setters, yields a change report. Static helpers
 * decide from a RoleTO's rights which scope lists apply, and two shared instances stand for
 * dynamic roles.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.util.ReportUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;

public class PrivilegeTO implements ITransferObject {
	private static final long serialVersionUID = 1L;
	@XmlAttribute
	@Property
	private String ownerUUID;
	@XmlAttribute
	@Property
	private String roleUUID;
	@Property
	private String applicationUUID;
	@Property
	private String workflowId;
	@XmlAttribute
	@Property
	private Date startTime;
	@XmlAttribute
	@Property
	private Date endTime;
	@Property
	private String delegationType;

	private Date oldStartTime;
	private Date oldEndTime;
	private boolean startTimeIsModified = false;
	private boolean endTimeIsModified = false;

	@Property(type = ArrayList.class, entryType = String.class)
	private List<String> conditionUUIDs = new ArrayList<String>();

	/**
	 * These scope lists start empty, and their setters clear on null rather than store it, so
	 * their getters keep returning a list.
	 */
	@Property(type = ArrayList.class, entryType = String.class)
	private List<String> userGroupUUIDs = new ArrayList<String>();

	@Property(type = ArrayList.class, entryType = String.class)
	private List<String> tokenGroupUUIDs = new ArrayList<String>();

	@Property(type = ArrayList.class, entryType = String.class)
	private List<String> segmentUUIDs = new ArrayList<String>();

	@Property(type = ArrayList.class, entryType = String.class)
	private List<String> userStoreUUIDs = new ArrayList<String>();

	@Property(type = ArrayList.class, entryType = String.class)
	private List<String> customObjectClassUUIDs = new ArrayList<String>();	
	
	public List<String> getConditionUUIDs() {
		return conditionUUIDs;
	}

	/**
	 * Unlike the other list setters, this one stores null as given.
	 */
	public void setConditionUUIDs(List<String> conditionUUIDs) {
		this.conditionUUIDs = conditionUUIDs;
	}

	public String getOwnerUUID() {
		return ownerUUID;
	}

	public void setOwnerUUID(String ownerUUID) {
		this.ownerUUID = ownerUUID;
	}

	public String getRoleUUID() {
		return roleUUID;
	}

	public void setRoleUUID(String roleUUID) {
		this.roleUUID = roleUUID;
	}

	public Date getEndTime() {
		return endTime;
	}

	/**
	 * Tracks only changes away from a non-null value: if the current end time differs from the new
	 * one, the current value becomes oldEndTime and the flag is set. Setting a value when none was
	 * set records nothing. Example: 17:00 set to 18:00 records 17:00; setting it again to 19:00
	 * overwrites oldEndTime with 18:00 and the flag stays true.
	 */
	public void setEndTime(Date endTime) {
		Date oldValue = getEndTime();
		if(oldValue != null) {
			if(!oldValue.equals(endTime)) {
				setOldEndTime(oldValue);
				endTimeIsModified = true;
			}else if(endTime != null && !endTime.equals(oldValue)) {
				setOldEndTime(null);
				endTimeIsModified = true;
			}
		} 
		this.endTime = endTime;
	}

	private void setOldStartTime(Date oldStartTime) {
		this.oldStartTime = oldStartTime;
	}

	private void setOldEndTime(Date oldEndTime) {
		this.oldEndTime = oldEndTime;
	}
	private Date getOldStartTime() {
		return this.oldStartTime;
	}

	private Date getOldEndTime() {
		return this.oldEndTime;
	}	
	
	public Date getStartTime() {
		return startTime;
	}

	/**
	 * Same tracking as setEndTime; setting null over a set start time also counts as a change,
	 * recording the previous time and leaving startTime null.
	 */
	public void setStartTime(Date startTime) {
		Date oldValue = getStartTime();
		if(oldValue != null) {
			if(!oldValue.equals(startTime)) {
				setOldStartTime(oldValue);
				startTimeIsModified = true;
			}else if(startTime != null && !startTime.equals(oldValue)) {
				setOldStartTime(null);
				startTimeIsModified = true;
			}
		} 
		this.startTime = startTime;
	}
	
	public String getDelegationType() {
		return delegationType;
	}

	public void setDelegationType(String delegationType) {
		this.delegationType = delegationType;
	}	

	public List<String> getCustomObjectClassUUIDs() {
		return customObjectClassUUIDs;
	}

	/**
	 * Null clears the current list in place instead of storing null, which also empties any list a
	 * caller passed in earlier; a non-null list replaces the reference without copying.
	 */
	public void setCustomObjectClassUUIDs(List<String> customObjectClassUUIDs) {
		if(customObjectClassUUIDs == null) {
			this.customObjectClassUUIDs.clear();
		}else {
			this.customObjectClassUUIDs = customObjectClassUUIDs;
		}
	}
	
	public List<String> getSegmentUUIDs() {
		return segmentUUIDs;
	}

	/**
	 * Same null rule as setCustomObjectClassUUIDs.
	 */
	public void setSegmentUUIDs(List<String> segmentUUIDs) {
		if(segmentUUIDs == null) {
			this.segmentUUIDs.clear();
		}else {
			this.segmentUUIDs = segmentUUIDs;
		}
	}
	
	/**
	 * Returns true at the first right whose admin operation id names a known operation on the
	 * User, Group or Principal object class. Unknown ids are skipped, and a role with no rights
	 * gives false.
	 */
	public static boolean isSegmentUUIDsApplicable(RoleTO role) {
		for (RightTO r : role.getRights()) {
			AdminOperationTO.OpIdTO opId = optValueOfOpId(r.getAdminOperationId());
			if (opId != null && (opId.getObjectClass() == EnumConstant.ObjectClass.User
					|| opId.getObjectClass() == EnumConstant.ObjectClass.Group
					|| opId.getObjectClass() == EnumConstant.ObjectClass.Principal)){
				 return true;
			}
				
		}
		return false;
	}

	public List<String> getTokenGroupUUIDs() {
		return tokenGroupUUIDs;
	}

	public void setTokenGroupUUIDs(List<String> tokenGroupUUIDs) {
		if(tokenGroupUUIDs == null) {
			this.tokenGroupUUIDs.clear();
		}else {
			this.tokenGroupUUIDs = tokenGroupUUIDs;
		}
	}

	/**
	 * Same scan as isSegmentUUIDsApplicable, but only the Token object class matches.
	 */
	public static boolean isTokenGroupUUIDsApplicable(RoleTO role) {
		for (RightTO r : role.getRights()) {
			AdminOperationTO.OpIdTO opId = optValueOfOpId(r.getAdminOperationId());
			if (opId != null && opId.getObjectClass() == EnumConstant.ObjectClass.Token)
				return true;
		}
		return false;
	}

	public List<String> getUserGroupUUIDs() {
		return userGroupUUIDs;
	}

	public void setUserGroupUUIDs(List<String> userGroupUUIDs) {
		if(userGroupUUIDs == null) {
			this.userGroupUUIDs.clear();
		}else {
			this.userGroupUUIDs = userGroupUUIDs;
		}		
	}
	
	public List<String> getUserStoreUUIDs() {
		return userStoreUUIDs;
	}

	public void setUserStoreUUIDs(List<String> userStoreUUIDs) {
		if(userStoreUUIDs == null) {
			this.userStoreUUIDs.clear();
		}else {
			this.userStoreUUIDs = userStoreUUIDs;
		}		
	}
	
	

	/**
	 * Discards its argument, so the calls below print nothing, although their message strings are
	 * still built.
	 */
	static void debug(String s) {

	}

	/**
	 * Matches only the Principal or User object classes; unlike the segment check, Group does not
	 * count here.
	 */
	public static boolean isUserGroupUUIDsApplicable(RoleTO role) {
		debug("role=" + role.getId());
		for (RightTO r : role.getRights()) {
			AdminOperationTO.OpIdTO opId = optValueOfOpId(r.getAdminOperationId());
			if (opId != null) {
				EnumConstant.ObjectClass oc = opId.getObjectClass();
				debug("  oc=" + oc + " match=" + (oc == EnumConstant.ObjectClass.Principal || oc == EnumConstant.ObjectClass.User));
				if(oc == EnumConstant.ObjectClass.Principal || oc == EnumConstant.ObjectClass.User)
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns null for an id that valueOf rejects with IllegalArgumentException, so the scans
	 * above can skip such rights instead of failing.
	 */
	public static AdminOperationTO.OpIdTO optValueOfOpId(String id) {
		try {
			return AdminOperationTO.OpIdTO.valueOf(id);
		} catch (IllegalArgumentException ignore) {
			return null;
		}
	}

	public String getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}

	public String getApplicationUUID() {
		return applicationUUID;
	}

	public void setApplicationUUID(String applicationUUID) {
		this.applicationUUID = applicationUUID;
	}

	/**
	 * Null-safe string equality: two nulls are equal, and a null is never equal to a non-null.
	 */
	static boolean equals(String a, String b) {
		if (a == b)
			return true;
		if (a != null)
			return a.equals(b);
		if (b != null)
			return b.equals(a);
		return false;
	}

	/**
	 * Compares only the application and role UUIDs; owner, times and scope lists are ignored, so
	 * the same role assigned to two owners compares equal.
	 */
	public boolean isRoleEqual(String applicationUUID, String roleUUID) {
		return equals(this.applicationUUID, applicationUUID) && equals(this.roleUUID, roleUUID);
	}

	/**
	 * Identity short-cut first; a null argument throws NullPointerException when its fields are
	 * read.
	 */
	public boolean isRoleEqual(PrivilegeTO privilege) {
		if (this == privilege)
			return true;
		return isRoleEqual(privilege.applicationUUID, privilege.roleUUID);
	}

	/**
	 * Shared instances that have only a role UUID and fld_Role set; they are declared before the
	 * static block so they exist when it runs.
	 */
	public static final PrivilegeTO Everyone = new PrivilegeTO();
	public static final PrivilegeTO AuthenticatedUser = new PrivilegeTO();

	static {
		Everyone.setRoleUUID(DynamicRole.Everyone.getUUID());
		Everyone.fld_Role = DynamicRole.Everyone.getId();
		AuthenticatedUser.setRoleUUID(DynamicRole.AuthenticatedUser.getUUID());
		AuthenticatedUser.fld_Role = DynamicRole.AuthenticatedUser.getId();
	}

	@Property public String fld_Role, fld_Owner, fld_App;

	/**
	 * Lists end time before start time. A field appears only if its flag is set and at least one
	 * of its old and new values is non-null. Example: start 09:00 changed to 10:00 yields one
	 * entry, Start time from 09:00 to 10:00.
	 */
	public List<ModifiedFieldTO> getModifiedFields() {
		List<ModifiedFieldTO> modifiedFields = new ArrayList<ModifiedFieldTO>();

		if(this.endTimeIsModified) {
			if(getOldEndTime() != null || getEndTime() != null) {
				ModifiedFieldTO endTimeChange = new ModifiedFieldTO("End time", getOldEndTime(), getEndTime());
				modifiedFields.add(endTimeChange); 
			}
		}

		if(this.startTimeIsModified) {
			if(getOldStartTime() != null || getStartTime() != null) {	
				ModifiedFieldTO startTimeChange = new ModifiedFieldTO("Start time", getOldStartTime(), getStartTime());			
				modifiedFields.add(startTimeChange); 
			}
		}
		
		return modifiedFields;
	}
	
	/**
	 * Renders a value for display: null and unhandled types give "-", an ObjectStatus gives its
	 * name, and a Set or List gives its elements joined with commas; the casts assume String
	 * elements.
	 */
	String formatValue(Object object) {
		if (object == null)
			return "-";

		if (object instanceof EnumConstant.ObjectStatus) {
			EnumConstant.ObjectStatus obj = (EnumConstant.ObjectStatus) object;
			return obj.name();
		} else if (object instanceof Set) {
			return ReportUtil.convertListToCommaStr(new ArrayList<String>((Set<String>) object), ",");
		} else if (object instanceof List) {
			return ReportUtil.convertListToCommaStr((List<String>) object, ",");
		} else {
			return "-";
		}
	}
	
	/**
	 * Copies only the start and end times, and does so through the tracking setters, so the
	 * replaced values show up in getModifiedFields afterwards; all other fields are left
	 * unchanged.
	 */
	public void merge(PrivilegeTO source) {
		this.setStartTime(source.getStartTime());
		this.setEndTime(source.getEndTime());
	}
}
