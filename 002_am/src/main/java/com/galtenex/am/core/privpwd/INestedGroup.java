/*
 * Describes a group object tied to a user store and a top group, holding nested member groups and
 * users, with approval queries that take a user and a numeric level. The two attribute definitions
 * register the store and top-group identifiers as string attributes. A fixed depth constant of 3
 * sits beside the getTreeDepth accessor, and nothing in this interface links the two.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;

import java.util.Collection;
import java.util.List;

public interface INestedGroup extends IBaseObject {
	public static final String NestedGroupId = "NestedGroupId";
	public static final String ATTR_USERSTOREID = "UserStoreId";
	public static final String ATTR_TOPGROUPID = "TopGroupId";
	public static final AttributeDefinition DEF_USERSTOREID = 
			new AttributeDefinition(ATTR_USERSTOREID, DataType.STRING, EncryptionFlag.NO, true);
	public static final AttributeDefinition DEF_TOPGROUPID = 
			new AttributeDefinition(ATTR_TOPGROUPID, DataType.STRING, EncryptionFlag.NO, true);
	/**
	 * Compile-time constant, so code that reads it directly gets 3 whatever an implementation's
	 * getTreeDepth returns.
	 */
	public static final int treeDepth = 3;
	String getUserStoreId();
	String getTopGroupId();
	IGroup getParentGroup();
	Collection<IUser> getUsers();
	Collection<IUser> getTotalUser();

	Collection<INestedGroup> getNestedGroupMembers();
	List<IGroup> getApproverGroups(IUser user, int currentLevel);
	Collection<String> getAllRequesterUUIDs(IUser user);
	boolean isHasApprovalRights(IUser user, IUser approver, int currentLevel);
	int getRequiredLevel(IGroup requesterGroup, IUser admin);
	boolean isMember(IUser approverUser);
	boolean isUserExistInEachGroup();
	boolean isDuplicateUser();
	public int getTreeDepth();
}
