/*
 * Wraps a client-core ModifyGroup instruction, addressed by store, segment and group ids, in a
 * bean whose setters can be chained. Every setter routes through convertModifyGroup, which makes
 * sure the inherited $to holds a client-core ModifyGroup. The setter then forwards the call and
 * returns this, so calls can be strung together. Besides name, description, DN and typed
 * attributes, it forwards calls named for assigning and unassigning ESSO, user and SAML
 * applications and admin roles. Static helpers convert whole arrays in both directions and pass
 * null straight through.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

public final class ModifyGroup extends AbstractInstruction {
    /**
     * If $to is null or not a client-core ModifyGroup, its state is first taken as a map. A
     * client-core ModifyGroup built with three null ids then receives that map through setFrom.
     * After that the check passes, and the cast below returns the same instance every time.
     */
    public com.galtenex.am.xmlrpc.clientcore.ModifyGroup convertModifyGroup() {
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.ModifyGroup)) {
            Map map = toMap();
            $to = new com.galtenex.am.xmlrpc.clientcore.ModifyGroup(null, null, null);
            $to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.ModifyGroup) $to;
    }

    /**
     * Convert array of ModifyGroup to array of com.galtenex.am.xmlrpc.clientcore.ModifyGroup
     */
    public static com.galtenex.am.xmlrpc.clientcore.ModifyGroup[] convertModifyGroups(ModifyGroup[] values) {
        if (values == null) {
            return null;
        }
        com.galtenex.am.xmlrpc.clientcore.ModifyGroup[] result =
              new com.galtenex.am.xmlrpc.clientcore.ModifyGroup[values.length];
        for (int i = 0; i < result.length; i++) {
            // The element stored is the same object the bean keeps in $to, so it stays linked to
            // that bean. A null entry in values throws NullPointerException.
            result[i] = values[i].convertModifyGroup();
        }
        return result;
    }

    /**
     * Wrap array of com.galtenex.am.xmlrpc.clientcore.ModifyGroup with ModifyGroup
     */
    public static ModifyGroup[] readModifyGroups(com.galtenex.am.xmlrpc.clientcore.ModifyGroup[] values) {
        if (values == null) {
            return null;
        }
        ModifyGroup[] result = new ModifyGroup[values.length];
        for (int i = 0; i < result.length; i++) {
            // Each element is wrapped through the client-core constructor, and an empty array
            // gives an empty result.
            result[i] = new ModifyGroup(values[i]);
        }
        return result;
    }

    public ModifyGroup(com.galtenex.am.xmlrpc.clientcore.ModifyGroup to) {
        setFrom(to);
    }

    /**
     * Builds the client-core object from the three ids and hands it to the other constructor,
     * which applies it through setFrom.
     */
    public ModifyGroup(String storeId, String segmentId, String groupId) {
        this(new com.galtenex.am.xmlrpc.clientcore.ModifyGroup(storeId, segmentId, groupId));
    }

    public ModifyGroup setName(String name) {
        convertModifyGroup().setName(name);
        return this;
    }

    public ModifyGroup setDescription(String desc) {
        convertModifyGroup().setDescription(desc);
        return this;
    }

    public ModifyGroup setDN(String dn) {
        convertModifyGroup().setDN(dn);
        return this;
    }

    public ModifyGroup setStringAttribute(String name, String value, boolean encrypted) {
        convertModifyGroup().setStringAttribute(name, value, encrypted);
        return this;
    }

    public ModifyGroup setStringArrayAttribute(String name, String[] value, boolean encrypted) {
        convertModifyGroup().setStringArrayAttribute(name, value, encrypted);
        return this;
    }

    public ModifyGroup setIntAttribute(String name, int value, boolean encrypted) {
        convertModifyGroup().setIntAttribute(name, value, encrypted);
        return this;
    }

    public ModifyGroup setTimestampAttribute(String name, Date value, boolean encrypted) {
        convertModifyGroup().setTimestampAttribute(name, value, encrypted);
        return this;
    }

    public ModifyGroup setBooleanAttribute(String name, boolean value, boolean encrypted) {
        convertModifyGroup().setBooleanAttribute(name, value, encrypted);
        return this;
    }

    public ModifyGroup removeAttribute(String name) {
        convertModifyGroup().removeAttribute(name);
        return this;
    }

    public ModifyGroup assignESSOApplication(String appId) {
        convertModifyGroup().assignESSOApplication(appId);
        return this;
    }

    /**
     * All five ids are passed on in the same order, and this bean does no checking of them.
     */
    public ModifyGroup assignESSOApplicationWithPasswordSharing(String appId, String userGroupStoreId,
          String userGroupSegmentId, String userGroupId, String appGroupId) {
        convertModifyGroup().assignESSOApplicationWithPasswordSharing(appId, userGroupStoreId, userGroupSegmentId,
              userGroupId, appGroupId);
        return this;
    }

    public ModifyGroup unassignESSOApplication(String appId) {
        convertModifyGroup().unassignESSOApplication(appId);
        return this;
    }

    /**
     * The role travels with the application id, and unassignUserApplication takes the same pair.
     */
    public ModifyGroup assignUserApplication(String appId, String role) {
        convertModifyGroup().assignUserApplication(appId, role);
        return this;
    }

    public ModifyGroup unassignUserApplication(String appId, String role) {
        convertModifyGroup().unassignUserApplication(appId, role);
        return this;
    }

    public ModifyGroup assignAdminRole(String roleId) {
        convertModifyGroup().assignAdminRole(roleId);
        return this;
    }

    public ModifyGroup unassignAdminRole(String roleId) {
        convertModifyGroup().unassignAdminRole(roleId);
        return this;
    }

    public ModifyGroup assignUserSamlApplication(String spId) {
        convertModifyGroup().assignUserSamlApplication(spId);
        return this;
    }

    public ModifyGroup unassignUserSamlApplication(String spId) {
        convertModifyGroup().unassignUserSamlApplication(spId);
        return this;
    }
}
