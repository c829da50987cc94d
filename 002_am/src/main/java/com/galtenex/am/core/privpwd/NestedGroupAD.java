/*
 * Builds an in-memory tree of a directory group and its member groups, down to the depth given by
 * getTreeDepth, by querying members through the server context's query service. The public
 * constructor looks up the user store and then recurses through the private constructor. That
 * constructor creates one NestedGroupAD per member group and shares a single totalUsers list, so
 * the root gathers every user seen anywhere in the tree. The approval methods walk upward instead:
 * from a user they follow the first group returned by getGroups at each step, comparing against
 * the top group or an approver's group.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.bean.GroupTO;
import com.galtenex.am.dto.bean.NestedGroupTO;
import com.galtenex.am.dto.bean.UserTO;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class NestedGroupAD extends NestedGroup {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(NestedGroupAD.class);
	/**
	 * Taken from the J2seServerContext singleton in the private no-arg constructor, which every
	 * other constructor calls first.
	 */
	private BaseServerContext context;
	private IGroup parentGroup;
	private Collection<IUser> users;
	private Collection<INestedGroup> nestedADGroups;
	private String userStoreId;
	private String topGroupId;
	/**
	 * Default query options, IncludeGroups true and NestedGroupsLevels 0, used wherever a method
	 * does not build its own map.
	 */
	private Map<String, String> params;
	/**
	 * On the root this list is shared with every descendant, so a user in two subgroups appears
	 * twice, which isDuplicateUser detects.
	 */
	private Collection<IUser> totalUsers;

	private NestedGroupAD() {
		context = J2seServerContext.getInstance();
		params = new HashMap<String, String>();
		params.put("IncludeGroups", "true");
		params.put("NestedGroupsLevels", "0");
		totalUsers = new ArrayList<IUser>();
	}

	public NestedGroupAD(String userStoreId, String topGroupId) {
		this();
		this.userStoreId = userStoreId;
		this.topGroupId = topGroupId;
		// The whole tree is fetched eagerly here, with one group lookup and one member query per
		// group in the tree.
		this.getCompleteTree();

	}

	/**
	 * Used only for children; totalUser is the root's list, passed down so each child appends to
	 * it.
	 */
	private NestedGroupAD(UserRepository userRepository, String groupId, String userStoreId,
			String topGroupId, int groupLevel, Collection<IUser> totalUser) {

		this();
		this.userStoreId = userStoreId;
		this.topGroupId = topGroupId;
		this.getCompleteNestedADGroup(userRepository, groupId, userStoreId,
				topGroupId, groupLevel, totalUser);
	}

	public String getUserStoreId() {
		return userStoreId;
	}

	public String getTopGroupId() {
		return topGroupId;
	}

	public IGroup getParentGroup() {
		return this.parentGroup;
	}

	public Collection<IUser> getUsers() {
		return this.users;
	}

	public Collection<IUser> getTotalUser(){
		return this.totalUsers;
	}

	public Collection<INestedGroup> getNestedGroupMembers() {
		return this.nestedADGroups;
	}

	private INestedGroup getCompleteTree() {
		MethodLogger ml = MethodLogger.enter(logger, "NestedGroupAD:getCompleteTree", this.getTopGroupId() + "@" + this.getUserStoreId());

		String userStoreId = this.getUserStoreId();
		String topGroupId = this.getTopGroupId();

		IUserStore userStore = RealmRepository.getInstance().
			findUserStoreById(context.getServerSession(), userStoreId);
		UserRepository userRepository = new UserRepository(userStore);
		INestedGroup nestedADGroup = this.getCompleteNestedADGroup(
				userRepository, topGroupId, userStoreId, topGroupId, 0, totalUsers);

		ml.exit();
		return nestedADGroup;
	}

	private NestedGroupAD getCompleteNestedADGroup(
			UserRepository userRepository, String groupId, String userStoreId,
			String topGroupId, int groupLevel, Collection<IUser> totalUsers) {

		MethodLogger ml = MethodLogger.enter(logger, "NestedGroupAD:getCompleteNestedADGroup",
				groupId + "@" + userStoreId);

		// Each node records its own group and its direct members; members that are neither users
		// nor groups are dropped.
		IGroup group = userRepository.findGroupById(context.getServerSession(), groupId);
		this.parentGroup = group;
		IBaseObject[] members = context.getQueryService().
			getMembers(context.getServerSession(), group, params);

		this.users = new ArrayList<IUser>();
		Collection<IGroup> groups = new ArrayList<IGroup>();
		for (IBaseObject baseObject : members) {
			if (baseObject instanceof IUser) {
				this.users.add((IUser)baseObject);
			} else if (baseObject instanceof IGroup) {
				groups.add((IGroup) baseObject);
			}
		}
		// Appends before recursing, so the shared list holds a parent group's users before those
		// of its subgroups.
		totalUsers.addAll(users);
		// Children are built only while groupLevel is below 3. The root is level 0, so groups at
		// level 3 keep nestedADGroups null even if they have member groups, and so do groups with
		// no member groups.
		if (groups.size() > 0 && groupLevel < this.getTreeDepth()) {
			logger.info("Retrieving Group. Current group level : " + groupLevel);
			this.nestedADGroups = new ArrayList<INestedGroup>();
			for (IGroup groupMember : groups) {
				INestedGroup nestedGroup = new NestedGroupAD(
						userRepository, groupMember.getId(), userStoreId,
						topGroupId, groupLevel + 1, totalUsers);
				this.nestedADGroups.add(nestedGroup);
			}
		}

		ml.exit();
		return this;
	}

	public NestedGroupTO toNestedGroupTO() {
		logger.info("NestedGroupAD:toNestedGroupTO");
		return this.changetoNestedGroupTO(this);
	}

	/**
	 * Casting each member to NestedGroupAD holds because getCompleteNestedADGroup only creates
	 * NestedGroupAD children. Null or empty user and subgroup collections become empty TO
	 * collections.
	 */
	private NestedGroupTO changetoNestedGroupTO(NestedGroupAD nestedADGroup) {
		MethodLogger ml = MethodLogger.enter(logger, "NestedGroupAD:changetoNestedGroupTO",
			nestedADGroup.getTopGroupId() + "@" + nestedADGroup.getUserStoreId());

		IBaseObject parentGroup = nestedADGroup.getParentGroup();
		GroupTO parentGroupTO = ((IGroup)parentGroup).toGroupTO();
		Collection<UserTO> userTOs = new ArrayList<UserTO>();
		Collection<NestedGroupTO> nestedGroupTOs = new ArrayList<NestedGroupTO>();
		if(nestedADGroup.getUsers() != null && nestedADGroup.getUsers().size() > 0) {
			logger.info("Retrieving users");
			Collection<IUser> members = nestedADGroup.getUsers();
			for (IUser user : members) {
				UserTO userTO = user.toUserTO();
				userTOs.add(userTO);
			}
		}

		if (nestedADGroup.getNestedGroupMembers() != null &&
				nestedADGroup.getNestedGroupMembers().size() > 0) {
			logger.info("Retrieving groups");
			Collection<INestedGroup> members = nestedADGroup.getNestedGroupMembers();
			for (INestedGroup nestedADGroupMember : members) {
				NestedGroupTO nestedGroupTO = this.changetoNestedGroupTO((NestedGroupAD)nestedADGroupMember);
				nestedGroupTOs.add(nestedGroupTO);
			}
		}

		ml.exit();
		return new NestedGroupTO(parentGroupTO, userTOs, nestedGroupTOs);
	}

	public boolean isHasApprovalRights(IUser requester, IUser approver,
			int groupLevel) {
		MethodLogger ml = MethodLogger.enter(logger, "NestedGroupAD:isHasApprovalRights",
				"Requester : " + requester.getId() +
				" ,Approver : " + approver.getId() +
				" , level : " + groupLevel);

		// Only the approver's first group counts; an approver in no group has no rights.
		IGroup[] approverGroups =
			context.getQueryService().getGroups(context.getServerSession(), approver, this.params);
		if (approverGroups.length <= 0) {
			ml.exit();
			return false;
		}
		IGroup approverGroup = approverGroups[0];
		IBaseObject member = requester;

		// Runs groupLevel + 1 times, each time moving from member to its first group. With
		// groupLevel 0, the requester's first group must equal the approver's; with groupLevel 1,
		// it is that group's own first group, one level higher. Any step that finds no group
		// returns false.
		for (int i = groupLevel; i >= 0; i--) {
			IGroup[] groups =
				context.getQueryService().getGroups(context.getServerSession(), member, this.params);
			if (groups.length <= 0) {
				ml.exit();
				return false;
			}
			member = groups[0];
		}

		if (approverGroup.equals(member)) {
			logger.info("Returning true");
			ml.exit();
			return true;
		}

		ml.exit();
		return false;
	}

	public List<IGroup> getApproverGroups(IUser requester, int credentialApprovalLevel) {

		MethodLogger ml = MethodLogger.enter(logger, "NestedGroupAD:getApproverGroups",
				"Requester : " + requester.getId());

		IUserStore userStore =
			RealmRepository.getInstance().findUserStoreById(context.getServerSession(), userStoreId);
		UserRepository userRepository = new UserRepository(userStore);

		IGroup topGroup = userRepository.findGroupById(context.getServerSession(), topGroupId);
		// Indexing [0] requires the requester to belong to at least one group.
		IGroup requesterGroup =
			context.getQueryService().getGroups(context.getServerSession(), requester, this.params)[0];

		// get required level on Nested AD (level of requester member from top group)
		int levelOnNestedAD = this.getRequiredLevel(topGroup, requester);

		// get search level (minimum between required level on nested AD and approval level on AD
		// credential)
		int searchLevel = levelOnNestedAD< credentialApprovalLevel ?
				levelOnNestedAD : credentialApprovalLevel;
		logger.info("Search Level : " + searchLevel);

		// search approver group from user
		Map<String, String> params = new HashMap<String, String>();
		// This local map shadows the field, so IncludeGroups is not set for this query. The depth
		// is the smaller of the requester's level below the top group and the credential's
		// approval level; levels 2 and 1 give 1.
		params.put("NestedGroupsLevels",
				Integer.toString(searchLevel));
		IGroup[] groups =
			context.getQueryService().getGroups(context.getServerSession(), requester, params);
		// Copied into an ArrayList because a list from Arrays.asList cannot shrink, and the
		// requester's own group is removed next.
		List<IGroup> approverGroups = new ArrayList<IGroup>(Arrays.asList(groups));

		// exclude requester group from the list
		approverGroups.remove(requesterGroup);
		logger.info("Number of approver group : " + approverGroups.size());
		ml.exit();
		return approverGroups;
	}

	public Collection<String> getAllRequesterUUIDs(IUser approver) {

		MethodLogger ml = MethodLogger.enter(logger, "NestedGroupAD:getAllRequesterUUIDs",
				"Approver : " + approver.getId());

		IGroup approverGroup = context.getQueryService().
			getGroups(context.getServerSession(), approver, this.params)[0];
		Collection<String> requesters = new ArrayList<String>();

		Map<String, String> params = new HashMap<String, String>();
		params.put("NestedGroupsLevels", "0");
		// Members at level 0 of the approver's group are subtracted from the deeper query below.
		IBaseObject [] excludeUser = context.getQueryService().
			getMembers(context.getServerSession(), approverGroup, params);

		// Levels left below the approver: one whose first group is this tree's root gets 3 - 0 =
		// 3, and one whose group sits directly under the root gets 3 - 1 = 2.
		int level = this.getTreeDepth() - this.getRequiredLevel(this.getParentGroup(), approver);
		Map<String, String> param = new HashMap<String, String>();
		param.put("NestedGroupsLevels", Integer.toString(level));
		IBaseObject[] totalUsers = context.getQueryService().
			getMembers(context.getServerSession(), approverGroup, param);

		if (totalUsers != null) {
			logger.info("Total users not null");
			Collection<IBaseObject> returnedUser = new ArrayList<IBaseObject>(Arrays.asList(totalUsers));

			if(excludeUser != null) {
				logger.info("Exclude users not null");
				// removeAll drops every occurrence of each excluded member, compared by equals.
				returnedUser.removeAll(Arrays.asList(excludeUser));
			}

			for (IBaseObject user : returnedUser) {
				requesters.add(user.getUUID());
			}
		}

		ml.exit();
		return requesters;
	}

	public int getRequiredLevel(IGroup topGroup, IUser requester) {

		MethodLogger ml = MethodLogger.enter(logger, "NestedGroupAD:getRequiredLevel",
				"Top group : " + topGroup.getId() + " ,Requester : " + requester.getId());

		// Counts the upward steps, matched by id, until topGroup is reached. The result is 0 if
		// the requester's first group is the top group and 1 if that group's first group is. If
		// some step finds no group, or topGroup is not reached within depth + 1 lookups, the
		// result is getTreeDepth() + 1, which is 4.
		int i = 0;
		IBaseObject member = requester;
		for (i = 0; i <= this.getTreeDepth(); i++) {
			IGroup[] groups =
				context.getQueryService().getGroups(context.getServerSession(), member, params);
			if (groups.length <= 0) {
				i = this.getTreeDepth() + 1;
				break;
			}
			IGroup group = groups[0];
			if (group.getId().equals(topGroup.getId())) {
				break;
			} else {
				member = group;
			}
		}

		ml.exit();
		return i;
	}

	public boolean isMember(IUser user) {

		MethodLogger ml = MethodLogger.enter(logger, "NestedGroupAD:isMember",
				"User : " + user.getId());

		Map<String, String> params = new HashMap<String, String>();
		// The search depth 3 matches getTreeDepth; this local map does not set IncludeGroups, and
		// contains compares with equals.
		params.put("NestedGroupsLevels", "3");
		IBaseObject [] baseObjects = context.getQueryService().
			getMembers(context.getServerSession(), this.getParentGroup(), params);
		List<IBaseObject> members = Arrays.asList(baseObjects);

		ml.exit();
		return members.contains(user);
	}
}
