/*
 * Base nested-group object with a fixed id of "NestedGroupId", a fixed tree depth of 3 and tree
 * accessors that return null. Subclasses override those accessors to supply a real tree.
 * isDuplicateUser and isUserExistInEachGroup go only through the overridable getters, so they
 * report on whatever tree a subclass builds.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.NestedGroupTO;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.infra.BaseObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class NestedGroup extends BaseObject implements INestedGroup  {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(NestedGroup.class);

	/**
	 * Passes the constant from the overridden getId to setId, the same constant that validate
	 * later compares super.getId() against.
	 */
	public NestedGroup() {
		this.setId(this.getId());
	}

	/**
	 * Depth limit shared with subclasses: NestedGroupAD stops expanding below this level and
	 * derives its search levels from it.
	 */
	public int getTreeDepth() {
		return 3;
	}

	public String getUserStoreId() {
		return null;
	}

	public String getTopGroupId() {
		return null;
	}

	public IGroup getParentGroup() {
		return null;
	}

	public Collection<IUser> getUsers() {
		return null;
	}

	public Collection<IUser> getTotalUser() {
		return null;
	}

	public Collection<INestedGroup> getNestedGroupMembers() {
		return null;
	}

	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.NestedGroup;
	}

	public String getId() {
		return "NestedGroupId";
	}


	public void validate() {
		MethodLogger ml = MethodLogger.enter(logger, "NestedGroup:validate");

		super.validate();
		if (!super.getId().equals("NestedGroupId")) {
			logger.error("Invalid Nested AD Group Id");
			throw new UCMException("Invalid Nested AD Group Id");
		}

		ml.exit();
	}

	/**
	 * Logs nestedGroup.getParentGroup().getId(), so the source must have a parent group set.
	 */
	public void setFrom(INestedGroup nestedGroup) {
		MethodLogger ml = MethodLogger.enter(logger, "NestedGroup:setFrom",
				"Nested group : " + nestedGroup.getParentGroup().getId());

		this.setAttribute("UserStoreId", nestedGroup.getUserStoreId());
		this.setAttribute("TopGroupId", nestedGroup.getTopGroupId());

		ml.exit();
	}

	/**
	 * Duplicates are judged by equals: the HashSet drops repeated users, so a total list of 5
	 * users that collapses to 4 returns true.
	 */
	public boolean isDuplicateUser() {
		MethodLogger ml = MethodLogger.enter(logger, "NestedGroup:isDuplicateUser");

		Collection<IUser> totalUsers = this.getTotalUser();
		Set<IUser> users = new HashSet<IUser>();
		users.addAll(totalUsers);

		if (totalUsers.size() != users.size()) {
			logger.info("Returning true");
			return true;
		}

		ml.exit();
		return false;
	}

	public NestedGroupTO toNestedGroupTO() {
		return null;
	}

	public boolean isHasApprovalRights(IUser requester, IUser approver,
			int groupLevel) {
		return false;
	}

	public List<IGroup> getApproverGroups(IUser requester, int credentialApprovalLevel) {
		return null;
	}

	public Collection<String> getAllRequesterUUIDs(IUser approver) {
		return null;
	}

	public int getRequiredLevel(IGroup topGroup, IUser requester) {
		return 0;
	}

	public boolean isMember(IUser user) {
		return false;
	}

	public boolean isUserExistInEachGroup() {
		logger.info("Nested group : isUserExistInEachGroup");
		return this.checkUsersInEachGroup(this);
	}

	/**
	 * Recursive check. A group with no users fails at once, a group with users and no subgroups
	 * passes, and otherwise every subgroup must pass in turn. For a root with users whose one
	 * child has users but whose grandchild has none, the grandchild returns false and that false
	 * travels back up to the root.
	 */
	private boolean checkUsersInEachGroup(INestedGroup nestedGroup) {
		logger.info("Nested group : checkUsersInEachGroup. Nested group id : "
				+ nestedGroup.getParentGroup().getId());

		if (nestedGroup.getUsers() != null && nestedGroup.getUsers().size() != 0) {
			if (nestedGroup.getNestedGroupMembers() != null && nestedGroup.getNestedGroupMembers().size() != 0) {
				logger.info("Group is not null");
				Collection<INestedGroup> members =
					nestedGroup.getNestedGroupMembers();
				for (INestedGroup nestedGroupMember : members) {
					if (!this.checkUsersInEachGroup(nestedGroupMember)){
						return false;
					}
				}
				return true;
			} else {
				logger.info("Group is null");
				return true;
			}

		} else {
			logger.info("User is null");
			return false;
		}

	}
}
