/*
 * Singleton that creates a new editable Group through the update service under the caller's
 * session. It then sets the group's id, name and a first discriminator of User.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IEditableGroup;
import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;

public class GroupFactory {
    private static final GroupFactory factory = new GroupFactory();

    private GroupFactory() {
    }

    public static GroupFactory getInstance() {
        return factory;
    }

    public IEditableGroup createGroup(ISession session, String groupId, String name) throws UpdateException {
        // A null session is rejected here before any object is created.
        Preconditions.ensureParametersNotNull(session);
        IEditableGroup group = (IEditableGroup)J2seServerContext.getInstance().getUpdateService().create(session,
                EnumConstant.ObjectClass.Group, null);
        group.setId(groupId);
        group.setName(name);
        // Marks the group as holding User members.
        group.setDiscriminator1(EnumConstant.ObjectClass.User.name());

        return group;
    }
}
