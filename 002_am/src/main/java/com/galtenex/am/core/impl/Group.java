/*
 * A group principal whose user membership can be edited in memory before being saved. Pending
 * additions and removals, keyed by user UUID, are kept separately from the stored membership.
 * getUsers overlays them on the members returned by the query service. Each effective change is
 * also recorded as a ChangeEntry, and resetChangesInner discards the pending user lists.
 * toBaseObjectTO exports member UUIDs only for complete objects.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IDeliveryChannel;
import com.galtenex.am.core.IEditableGroup;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.ITwoWayRelation;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.RelationName;
import com.galtenex.am.core.tokenmgmt.IToken;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.GroupInfoBean;
import com.galtenex.am.dto.bean.GroupTO;
import com.galtenex.am.dto.bean.PrincipalTO;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.infra.ChangeEntry;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Group extends Principal implements IEditableGroup, IsSerializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, IUser> addedUserList = new HashMap<String, IUser>();
    private final Set<String> removedUserList = new HashSet<String>();

    private final Map<String, IToken> addedTokenList = new HashMap<String, IToken>();
    private final Set<String> removedTokenList = new HashSet<String>();

    @Override
    public IEditableGroup edit() {
        BaseServerContext cx = J2seServerContext.getInstance();
        // Edits are opened with the global server session rather than a caller's session.
        return (IEditableGroup) getUpdateService().edit(cx.getServerSession(), this, null);
    }

    public void setGroupDN(String dn) {
        setDN(dn);
    }

    public void setGroupId(String id) {
        setId(id);
    }

    public String getGroupDN() {
        return getDN();
    }

    @Override
    public String getGroupId() {
        return getId();
    }

    @Override
    public EnumConstant.ObjectClass getObjectClass() {
        return EnumConstant.ObjectClass.Group;
    }

    public String getClassName() {
        return Group.class.getName();
    }

    /**
     * Add a user to group.
     *
     * @param user An user is going to join in this group.
     */
    @Override
    public void addUser(IUser user) {
        // Membership is tested against the overlaid view, so adding a current or already-pending
        // member records nothing. Re-adding a pending removal cancels that removal and records an
        // add.
        if (!getUsers().contains(user)) {
            Preconditions.ensureBaseObjectsNotNull(user);
            removedUserList.remove(user.getUUID());
            addedUserList.put(user.getUUID(), user);

            addChange(new ChangeEntry(ChangeEntry.ChangeAction.Group.addUser, null, user.getUUID(), EnumConstant.ObjectClass.User)
                    .setPropertyValueId(user.getId()));
        }
    }

    @Override
    public void validate() {
        String name = getName();
        if (null == name || name.trim().equals("")) {
            throw new DataValidationException("Name of group object cannot be empty/null");
        }

        String id = getId();
        if (null == id || id.trim().equals("")) {
            // Both checks trim, so an id of "  " fails just like null.
            throw new DataValidationException("Id of " + getObjectClass() + " object cannot be empty/null");
        }
    }

    /**
     * Remove given user from this group.
     *
     * @param user An user is going to be removed from this group.
     */
    @Override
    public boolean removeUser(IUser user) {
        Preconditions.ensureBaseObjectsNotNull(user);
        // Removal proceeds only for a stored MemberOf relation or a pending add. Any other user
        // returns false with no change recorded.
        ITwoWayRelation membership = getQueryService().findRelationByNameUUID(null, RelationName.MemberOf, user.getUUID(), uuid, null);
        if (membership != null || addedUserList.containsKey(user.getUUID()))
            return removeUser(user.getUUID(), user.getId());
        else
            return false;
    }

    private boolean removeUser(String userUUID, String userId) {
        if (TypeUtil.stringEmpty(userUUID, true))
            throw new IllegalArgumentException("removeUser: userUUID should not be empty or NULL");

        addedUserList.remove(userUUID);
        // The set's add result makes removal idempotent: a second removal of the same UUID records
        // no new change and returns false.
        boolean isNewlyRemoved = removedUserList.add(userUUID);

        if (isNewlyRemoved) {
            addChange(new ChangeEntry(ChangeEntry.ChangeAction.Group.removeUser, null, userUUID, EnumConstant.ObjectClass.User)
                    .setPropertyValueId(userId));
        }

        return isNewlyRemoved;
    }

    /**
     * Get the groups which attach to this group.
     *
     * @return a group list, not return null but maybe empty
     */
    @Override
    public Collection<IGroup> getGroups() {
        return Collections.emptyList();
    }

    /**
     * Get the members in this group.
     *
     * @return a user list, not return null but maybe empty
     */
    @Override
    public Collection<IUser> getUsers() {
        // Stored members are filtered so pending removals disappear and pending additions are not
        // listed twice. The pending additions are then appended. Example: stored {a, b}, removed
        // {b}, added {c} gives [a, c].
        IBaseObject[] baseObjs = getQueryService().getMembers(null, this, null);
        List<IUser> dirtyUsers = new ArrayList<IUser>();

        for (IBaseObject bo : baseObjs) {
            if (bo instanceof IUser
                    && !removedUserList.contains(bo.getUUID())
                    && !addedUserList.containsKey(bo.getUUID())) {
                dirtyUsers.add((IUser) bo);
            }
        }

        for (IUser user : addedUserList.values()) {
            dirtyUsers.add(user);
        }

        if (dirtyUsers.isEmpty())
            return Collections.emptySet();

        // The returned view cannot be modified; changes must go through addUser and removeUser.
        return Collections.unmodifiableCollection(dirtyUsers);
    }

    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    @Override
    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }

    @Override
    protected void resetChangesInner() {
        super.resetChangesInner();
        // Clears only pending user edits after the superclass resets its own state.
        addedUserList.clear();
        removedUserList.clear();
    }

    @Override
    public GroupTO toGroupTO() {
        return (GroupTO)toBaseObjectTO();
    }

    @Override
    public BaseObjectTO toBaseObjectTO() {
        PrincipalTO bto = (PrincipalTO) super.toBaseObjectTO();

        Set<String> userUUIDs = null;
        if (isComplete()) {
            // When the object is not complete, the user set stays null rather than empty.
            userUUIDs = TypeUtil.collectUUIDSet(getUsers());
        }

        return new GroupTO(bto, userUUIDs);
    }

    @Override
    public void merge(ITransferObject to, Map<String, String> params, Map<String, Object> cachedObjects) {
        // Rejects anything but a GroupTO; the message shows the received class, or null for a null
        // argument.
        if (!(to instanceof GroupTO))
            throw new IllegalArgumentException("Expects " + GroupTO.class.getName() + ", not " +
                    (to != null ? to.getClass().getName() : null));

        super.merge(to, params, cachedObjects);

        GroupTO gto = (GroupTO) to;
    }

    @Override
    public IDeliveryChannel getDeliveryChannel1() {
        // Reads the attribute as a base object and casts it, so a value of another type fails with
        // ClassCastException.
        return (IDeliveryChannel)getAttributeBaseObjectValue("_deliveryChannel1");
    }

    @Override
    public IDeliveryChannel getDeliveryChannel2() {
        return (IDeliveryChannel)getAttributeBaseObjectValue("_deliveryChannel2");
    }

    public void setGroupInfo(GroupInfoBean info, GroupInfoBean template) {
        super.setPrincipalInfo(info, template);
    }
}
