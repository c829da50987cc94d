/*
 * Builds a user-modification instruction as a chain of calls. Every change is forwarded to a
 * single clientcore ModifyUser held in the inherited $to field. convertModifyUser is the hub: each
 * setter, assign and unassign method calls it, applies its one change to the returned object and
 * returns this. A chain such as new ModifyUser(store, segment, user).setName(n).assignGroup(s, g,
 * id) therefore builds up on one object. The static array helpers translate whole arrays between
 * the two ModifyUser types, one element at a time and in order.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

public final class ModifyUser
        extends AbstractInstruction
{
    /**
     * Wraps an existing clientcore instruction through the inherited setFrom. Every later call
     * reaches the state through convertModifyUser.
     */
    public ModifyUser(com.galtenex.am.xmlrpc.clientcore.ModifyUser to)
    {
        setFrom(to);
    }

    public com.galtenex.am.xmlrpc.clientcore.ModifyUser convertModifyUser()
    {
        // instanceof is false for null as well, so an unset $to or one of another type is rebuilt
        // here. Once $to holds a clientcore ModifyUser this branch is skipped, and every call
        // returns that same object.
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.ModifyUser)) {
            // toMap is called before $to is reassigned, so it still runs against the previous
            // object. Swapping these two steps would build the new object from the replaced one
            // instead.
            Map map = toMap();
            // The three ids start as null and are filled by setFrom(map) on the next line, not
            // passed in here.
            $to = new com.galtenex.am.xmlrpc.clientcore.ModifyUser(null, null, null);
            $to.setFrom(map);
        }

        return ((com.galtenex.am.xmlrpc.clientcore.ModifyUser)$to);
    }

    public static com.galtenex.am.xmlrpc.clientcore.ModifyUser[] convertModifyUsers(
            ModifyUser[] values)
    {
        // A null array maps to null and an empty array to an empty one. Each element must be
        // non-null, because values[i].convertModifyUser() throws NullPointerException on a null
        // entry.
        if (values == null)
            return null;

        // The result keeps the input order and length. For example, two wrappers give a
        // two-element array, where slot i holds whatever values[i].convertModifyUser() returns.
        com.galtenex.am.xmlrpc.clientcore.ModifyUser[] result = new com.galtenex.am.xmlrpc.clientcore.ModifyUser[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = values[i].convertModifyUser();

        return result;
    }

    public static ModifyUser[] readModifyUsers(
            com.galtenex.am.xmlrpc.clientcore.ModifyUser[] values)
    {
        // Mirrors convertModifyUsers: null stays null, and each clientcore element becomes a new
        // wrapper through the wrapping constructor. Index i of the result wraps values[i].
        if (values == null)
            return null;

        ModifyUser[] result = new ModifyUser[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = new ModifyUser(values[i]);

        return result;
    }

    //
    // Constructor
    //

    public ModifyUser(String storeId,
                      String segmentId,
                      String userId)
    {
        // Builds the clientcore instruction with the three ids and hands it to the wrapping
        // constructor, so the ids are in place before any setter in a chain runs.
        this(new com.galtenex.am.xmlrpc.clientcore.ModifyUser(storeId,
                segmentId, userId));
    }

    //
    // General
    //

    public ModifyUser setId(String id)
    {
        // The first setter called may trigger the rebuild in convertModifyUser, and later ones
        // reuse the same object. The order of chained calls is therefore the order in which
        // changes reach it.
        convertModifyUser().setId(id);
        return this;
    }

    public ModifyUser setName(String name)
    {
        convertModifyUser().setName(name);
        return this;
    }

    public ModifyUser setDescription(String desc)
    {
        convertModifyUser().setDescription(desc);
        return this;
    }

    public ModifyUser setDN(String dn)
    {
        convertModifyUser().setDN(dn);
        return this;
    }

    public ModifyUser setStatusEnabled()
    {
        // Status is set by two argument-free calls that are forwarded unchanged. This wrapper
        // keeps no status value of its own.
        convertModifyUser().setStatusEnabled();
        return this;
    }

    public ModifyUser setStatusDisabled()
    {
        convertModifyUser().setStatusDisabled();
        return this;
    }

    public ModifyUser setSegment(String storeId, String segmentId)
    {
        // Store id and segment id travel as a pair, the same pair the three-argument constructor
        // takes.
        convertModifyUser().setSegment(storeId, segmentId);
        return this;
    }

    public ModifyUser setStringAttribute(String name,
                                         String value,
                                         boolean encrypted)
    {
        // The encrypted flag is forwarded as given. The typed attribute setters below differ only
        // in value type, and each passes name, value and flag straight through with no checks in
        // this class.
        convertModifyUser().setStringAttribute(name, value, encrypted);
        return this;
    }

    public ModifyUser setStringArrayAttribute(String name,
                                              String[] value,
                                              boolean encrypted)
    {
        convertModifyUser().setStringArrayAttribute(name, value, encrypted);
        return this;
    }

    public ModifyUser setIntAttribute(String name, int value, boolean encrypted)
    {
        convertModifyUser().setIntAttribute(name, value, encrypted);
        return this;
    }

    public ModifyUser setTimestampAttribute(String name,
                                            Date value,
                                            boolean encrypted)
    {
        convertModifyUser().setTimestampAttribute(name, value, encrypted);
        return this;
    }

    public ModifyUser setBooleanAttribute(String name,
                                          boolean value,
                                          boolean encrypted)
    {
        convertModifyUser().setBooleanAttribute(name, value, encrypted);
        return this;
    }

    public ModifyUser setBinaryAttribute(String name,
                                         byte[] value,
                                         boolean encrypted)
    {
        convertModifyUser().setBinaryAttribute(name, value, encrypted);
        return this;
    }

    public ModifyUser removeAttribute(String name)
    {
        // Removal is by attribute name only, with no type or encrypted flag.
        convertModifyUser().removeAttribute(name);
        return this;
    }

    //
    // Associations
    //

    public ModifyUser assignGroup(String storeId,
                                  String segmentId,
                                  String groupId)
    {
        // Groups are addressed by store, segment and group id, and unassignGroup takes the
        // identical triple.
        convertModifyUser().assignGroup(storeId, segmentId, groupId);
        return this;
    }

    public ModifyUser unassignGroup(String storeId,
                                    String segmentId,
                                    String groupId)
    {
        convertModifyUser().unassignGroup(storeId, segmentId, groupId);
        return this;
    }

    public ModifyUser assignRealm(String realmId, Date startTime, Date endTime)
    {
        // Start and end times are forwarded as given, while unassignRealm needs only the realm id.
        convertModifyUser().assignRealm(realmId, startTime, endTime);
        return this;
    }

    public ModifyUser unassignRealm(String realmId)
    {
        convertModifyUser().unassignRealm(realmId);
        return this;
    }

    public ModifyUser assignESSOApplication(String appId)
    {
        convertModifyUser().assignESSOApplication(appId);
        return this;
    }

    public ModifyUser assignESSOApplicationWithPasswordSharing(String appId,
                                                               String userGroupStoreId,
                                                               String userGroupSegmentId,
                                                               String userGroupId,
                                                               String appGroupId)
    {
        // The four extra ids follow appId in this fixed order. All five are Strings, so swapped
        // arguments still compile and reach the clientcore object in the wrong slots.
        convertModifyUser().assignESSOApplicationWithPasswordSharing(appId,
                userGroupStoreId,
                userGroupSegmentId,
                userGroupId,
                appGroupId);
        return this;
    }

    public ModifyUser unassignESSOApplication(String appId)
    {
        convertModifyUser().unassignESSOApplication(appId);
        return this;
    }

    public ModifyUser assignUserApplication(String appId, String role)
    {
        // User applications are addressed by app id plus role, and unassignUserApplication takes
        // the same pair.
        convertModifyUser().assignUserApplication(appId, role);
        return this;
    }

    public ModifyUser unassignUserApplication(String appId, String role)
    {
        convertModifyUser().unassignUserApplication(appId, role);
        return this;
    }


    //
    // Login account
    //

    public ModifyUser setLoginAccountStatus(String loginModuleId, String status)
    {
        // Login-account settings are keyed by login module id, while the realm-account group below
        // is keyed by realm id. Status is a free String, passed through unchecked.
        convertModifyUser().setLoginAccountStatus(loginModuleId, status);
        return this;
    }

    public ModifyUser setLoginAccountStartTime(String loginModuleId, Date time)
    {
        convertModifyUser().setLoginAccountStartTime(loginModuleId, time);
        return this;
    }

    public ModifyUser setLoginAccountEndTime(String loginModuleId, Date time)
    {
        convertModifyUser().setLoginAccountEndTime(loginModuleId, time);
        return this;
    }

    public ModifyUser setLoginAccountLastStatusChanged(String loginModuleId,
                                                       Date time)
    {
        convertModifyUser().setLoginAccountLastStatusChanged(loginModuleId, time);
        return this;
    }

    public ModifyUser addLoginEvent(String realmId,
                                    boolean successful,
                                    Date time,
                                    String remoteHost)
    {
        // Unlike the other login-account calls, this one is keyed by realm id and carries the
        // outcome, time and remote host of a single login.
        convertModifyUser().addLoginEvent(realmId,
                successful,
                time,
                remoteHost);
        return this;
    }

    public ModifyUser setLoginAccountCustomAttr1(String loginModuleId,
                                                 long value)
    {
        // Custom attributes 1 to 3 take long values and 4 to 10 take Strings, in both the
        // login-account and realm-account groups.
        convertModifyUser().setLoginAccountCustomAttr1(loginModuleId, value);
        return this;
    }

    public ModifyUser setLoginAccountCustomAttr2(String loginModuleId,
                                                 long value)
    {
        convertModifyUser().setLoginAccountCustomAttr2(loginModuleId, value);
        return this;
    }

    public ModifyUser setLoginAccountCustomAttr3(String loginModuleId,
                                                 long value)
    {
        convertModifyUser().setLoginAccountCustomAttr3(loginModuleId, value);
        return this;
    }

    public ModifyUser setLoginAccountCustomAttr4(String loginModuleId,
                                                 String value)
    {
        convertModifyUser().setLoginAccountCustomAttr4(loginModuleId, value);
        return this;
    }

    public ModifyUser setLoginAccountCustomAttr5(String loginModuleId,
                                                 String value)
    {
        convertModifyUser().setLoginAccountCustomAttr5(loginModuleId, value);
        return this;
    }

    public ModifyUser setLoginAccountCustomAttr6(String loginModuleId,
                                                 String value)
    {
        convertModifyUser().setLoginAccountCustomAttr6(loginModuleId, value);
        return this;
    }

    public ModifyUser setLoginAccountCustomAttr7(String loginModuleId,
                                                 String value)
    {
        convertModifyUser().setLoginAccountCustomAttr7(loginModuleId, value);
        return this;
    }

    public ModifyUser setLoginAccountCustomAttr8(String loginModuleId,
                                                 String value)
    {
        convertModifyUser().setLoginAccountCustomAttr8(loginModuleId, value);
        return this;
    }

    public ModifyUser setLoginAccountCustomAttr9(String loginModuleId,
                                                 String value)
    {
        convertModifyUser().setLoginAccountCustomAttr9(loginModuleId, value);
        return this;
    }

    public ModifyUser setLoginAccountCustomAttr10(String loginModuleId,
                                                  String value)
    {
        convertModifyUser().setLoginAccountCustomAttr10(loginModuleId, value);
        return this;
    }


    //
    // Realm account
    //

    public ModifyUser setRealmAccountStatus(String realmId, String status)
    {
        // Mirrors the login-account setters but is keyed by realm id. There is no realm
        // counterpart of setLoginAccountLastStatusChanged or addLoginEvent.
        convertModifyUser().setRealmAccountStatus(realmId, status);
        return this;
    }

    public ModifyUser setRealmAccountStartTime(String realmId, Date time)
    {
        convertModifyUser().setRealmAccountStartTime(realmId, time);
        return this;
    }

    public ModifyUser setRealmAccountEndTime(String realmId, Date time)
    {
        convertModifyUser().setRealmAccountEndTime(realmId, time);
        return this;
    }

    public ModifyUser setRealmAccountCustomAttr1(String realmId, long value)
    {
        convertModifyUser().setRealmAccountCustomAttr1(realmId, value);
        return this;
    }

    public ModifyUser setRealmAccountCustomAttr2(String realmId, long value)
    {
        convertModifyUser().setRealmAccountCustomAttr2(realmId, value);
        return this;
    }

    public ModifyUser setRealmAccountCustomAttr3(String realmId, long value)
    {
        convertModifyUser().setRealmAccountCustomAttr3(realmId, value);
        return this;
    }

    public ModifyUser setRealmAccountCustomAttr4(String realmId, String value)
    {
        convertModifyUser().setRealmAccountCustomAttr4(realmId, value);
        return this;
    }

    public ModifyUser setRealmAccountCustomAttr5(String realmId, String value)
    {
        convertModifyUser().setRealmAccountCustomAttr5(realmId, value);
        return this;
    }

    public ModifyUser setRealmAccountCustomAttr6(String realmId, String value)
    {
        convertModifyUser().setRealmAccountCustomAttr6(realmId, value);
        return this;
    }

    public ModifyUser setRealmAccountCustomAttr7(String realmId, String value)
    {
        convertModifyUser().setRealmAccountCustomAttr7(realmId, value);
        return this;
    }

    public ModifyUser setRealmAccountCustomAttr8(String realmId, String value)
    {
        convertModifyUser().setRealmAccountCustomAttr8(realmId, value);
        return this;
    }

    public ModifyUser setRealmAccountCustomAttr9(String realmId, String value)
    {
        convertModifyUser().setRealmAccountCustomAttr9(realmId, value);
        return this;
    }

    public ModifyUser setRealmAccountCustomAttr10(String realmId, String value)
    {
        convertModifyUser().setRealmAccountCustomAttr10(realmId, value);
        return this;
    }

    public ModifyUser setTokenSharingGroupId(String sharingId)
    {
        // Takes only the sharing id, with no realm or module key.
        convertModifyUser().setTokenSharingGroupId(sharingId);
        return this;
    }

    public ModifyUser assignAdminRole(String roleId)
    {
        // Admin roles are named by role id alone, and unassignAdminRole takes the same id.
        convertModifyUser().assignAdminRole(roleId);
        return this;
    }

    public ModifyUser unassignAdminRole(String roleId)
    {
        convertModifyUser().unassignAdminRole(roleId);
        return this;
    }

    //
    // SAML
    //
    public ModifyUser assignUserSamlApplication(String spId)
    {
        // SAML applications are identified by a single spId, the same value
        // unassignUserSamlApplication takes.
        convertModifyUser().assignUserSamlApplication(spId);
        return this;
    }

    public ModifyUser unassignUserSamlApplication(String spId)
    {
        convertModifyUser().unassignUserSamlApplication(spId);
        return this;
    }
}
