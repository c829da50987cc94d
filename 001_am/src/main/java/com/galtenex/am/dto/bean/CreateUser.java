/*
 * Builds a user-creation instruction through chained calls, each of which forwards its arguments
 * to a client-core CreateUser held in the inherited $to field and returns this bean.
 * convertCreateUser is the single route to that object: it reuses $to when it already has the
 * client-core type, and otherwise rebuilds one from toMap() and stores it back into $to, so state
 * gathered before that call is carried over. The static array helpers translate batches between
 * the bean type and the client-core type in either direction, keeping length and order.
 * parseTokenAssignmentResult hands a ResultTO straight to
 * TokenAssignmentInstructionForUser.parseResult.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

/**
 * Extends AbstractInstruction, whose $to field, toMap and setFrom hold the state that every method
 * here reads or writes through convertCreateUser.
 */
public final class CreateUser extends AbstractInstruction {

    /**
     * Hands an existing client-core instruction to the inherited setFrom, so later builder calls
     * act on the state it carries.
     */
    public CreateUser(com.galtenex.am.xmlrpc.clientcore.CreateUser to) {
        setFrom(to);
    }

    public com.galtenex.am.xmlrpc.clientcore.CreateUser
    convertCreateUser() {

        // The instanceof test is also false when $to is null, so an unset field and a field of
        // another type both fall through to the rebuild.
        if (!($to instanceof
            com.galtenex.am.xmlrpc.clientcore.CreateUser)) {
            // The current state is captured as a map before $to is replaced, because the new
            // client-core object is filled only from this map.
            Map map = toMap();
            $to =
                new com.galtenex.am.xmlrpc.clientcore.CreateUser();
            $to.setFrom(map);
        }
        // Either the test passed or $to was just assigned a new client-core CreateUser, so the
        // cast matches in both cases.
        return (com.galtenex.am.xmlrpc.clientcore.CreateUser)$to;
    }

    public static com.galtenex.am.xmlrpc.clientcore.CreateUser[]
    convertCreateUsers(
        CreateUser[] values) {

        // A null array gives null and an empty array gives an empty array; a null element throws
        // NullPointerException when its convertCreateUser is called, and result[i] always
        // corresponds to values[i].
        if (values == null) return null;

        com.galtenex.am.xmlrpc.clientcore.CreateUser[] result =
            new com.galtenex.am.xmlrpc.clientcore.CreateUser[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = values[i].convertCreateUser();
        return result;
    }

    public static CreateUser[]
    readCreateUsers(
        com.galtenex.am.xmlrpc.clientcore.CreateUser[] values) {

        // Reverse direction of convertCreateUsers: each client-core element is wrapped by the
        // constructor, with the same null and empty handling for the array itself.
        if (values == null) return null;

        CreateUser[] result =
            new CreateUser[values.length];
        for (int i = 0; i < result.length; i++)
            result[i] = new CreateUser(values[i]);
        return result;
    }

    // Default Constructor
    public CreateUser() {
        // The no-argument form goes through the wrapping constructor with a newly constructed
        // client-core CreateUser.
        this(new com.galtenex.am.xmlrpc.clientcore.CreateUser());
    }    

    /**
     * Every builder method has this shape: obtain the client-core object through
     * convertCreateUser, forward the arguments unchanged, and return this so calls chain, e.g. new
     * CreateUser().setId(id).setName(name).setStatusDisabled().
     */
    public CreateUser setSegment(
        String storeId, String segmentId) {
    
        convertCreateUser().setSegment(
            storeId, segmentId);
        return this;
    }

    public CreateUser setId(
        String id) {
    
        convertCreateUser().setId(
            id);
        return this;
    }
    
    public CreateUser setUUID(
        String uuid) {
    
        convertCreateUser().setUUID(
            uuid);
        return this;
    } 
    
    public CreateUser setStoreId(
        String id) {
    
        convertCreateUser().setStoreId(
            id);
        return this;
    }
    
    public CreateUser setAttrTemplateId(
            String id) {
        
            convertCreateUser().setAttrTemplateId(
                id);
            return this;
        }    

    public CreateUser setName(
        String name) {
    
        convertCreateUser().setName(
            name);
        return this;
    }
    
    public CreateUser setDescription(
        String desc) {
    
        convertCreateUser().setDescription(
            desc);
        return this;
    }    

    public CreateUser setDN(
        String dn) {
    
        convertCreateUser().setDN(
            dn);
        return this;
    } 

    /**
     * Takes no argument; the client-core object decides what disabled status means.
     */
    public CreateUser setStatusDisabled() {
    
        convertCreateUser()
        .setStatusDisabled();
        return this;    
    }

    /**
     * The typed attribute setters all take an attribute name, a value and an encrypt flag and pass
     * all three on; the value's type (String, String[], int, Date, boolean or byte[]) only selects
     * which client-core method is called.
     */
    public CreateUser setStringAttribute(
        String name, String value, boolean encrypt) {
    
        convertCreateUser()
        .setStringAttribute(name, value, encrypt);
        return this;    
    }
    
    public CreateUser setStringArrayAttribute(
        String name, String[] value, boolean encrypt) {
    
        convertCreateUser()
        .setStringArrayAttribute(name, value, encrypt);
        return this;    
    }
    
    public CreateUser setIntAttribute(
        String name, int value, boolean encrypt) {
    
        convertCreateUser()
        .setIntAttribute(name, value, encrypt);
        return this;    
    }
    
    public CreateUser setTimestampAttribute(
        String name, Date value, boolean encrypt) {
    
        convertCreateUser()
        .setTimestampAttribute(name, value, encrypt);
        return this;    
    }
    
    public CreateUser setBooleanAttribute(
        String name, boolean value, boolean encrypt) {
    
        convertCreateUser()
        .setBooleanAttribute(name, value, encrypt);
        return this;    
    }
    
    public CreateUser setBinaryAttribute(
        String name, byte[] value, boolean encrypt) {
    
        convertCreateUser()
        .setBinaryAttribute(name, value, encrypt);
        return this;    
    }      

    /**
     * The group is identified by three strings, its store, segment and id, passed in that order.
     */
    public CreateUser assignGroup(String groupStoreId,
                              String segmentId,
                              String groupId) {
        convertCreateUser()
        .assignGroup(groupStoreId, segmentId, groupId);
        return this;
    }

    /**
     * Start and end times are forwarded as given; no check here compares them or rejects null.
     */
    public CreateUser assignRealm(String realmId,                                
                              Date startTime,
                              Date endTime) {
        convertCreateUser()
        .assignRealm(realmId, startTime, endTime);
        return this;
    }

    public CreateUser assignESSOApplication(String securePlusApplicationId) {
        convertCreateUser()
        .assignESSOApplication(securePlusApplicationId);
        return this;
    }

    public CreateUser assignESSOApplicationWithPasswordSharing(
        String secureApplicationId,
        String userAppStoreId,
        String userAppSegementId,
        String userAppId,
        String applicationRole) {

        convertCreateUser()
        .assignESSOApplicationWithPasswordSharing(
            secureApplicationId,
            userAppStoreId,
            userAppSegementId,
            userAppId,
            applicationRole);
        return this;
    }

    public CreateUser assignUserApplication(
        String userApplicationId, String applicationRole) {
        convertCreateUser()
        .assignUserApplication(
            userApplicationId, applicationRole);
        return this;
    }

    public CreateUser unassignUserApplication(
        String userApplicationId, String applicationRole) {
        convertCreateUser()
        .unassignUserApplication(
            userApplicationId, applicationRole);
        return this;
    }

    /**
     * assignToken names one token by vendor and serial number, while assignTokenFromGroup below
     * names a token group instead of a serial number.
     */
    public CreateUser assignToken(String tokenStoreId, 
                              String tokenVendor,
                              String tokenSerialNumber) {
        convertCreateUser()
        .assignToken(tokenStoreId, 
                     tokenVendor,
                     tokenSerialNumber);
        return this;
    }    

    public CreateUser assignTokenFromGroup(String tokenStoreId, 
                              String tokenVendor,
                              String tokenGroupId) {
        convertCreateUser()
        .assignTokenFromGroup(tokenStoreId, 
                     tokenVendor,
                     tokenGroupId);
        return this;
    } 

    /**
     * Overload adding a pattern argument; the three-argument form above calls the client core's
     * three-argument assignTokenFromGroup instead.
     */
    public CreateUser assignTokenFromGroup(
        String tokenStoreId, 
        String tokenVendor,
        String tokenGroupId, 
        String pattern) {
        convertCreateUser()
        .assignTokenFromGroup(
            tokenStoreId, 
            tokenVendor,
            tokenGroupId, 
            pattern);
        return this;
    }

    public CreateUser afterTokenAssignmentMoveTokenGroupFrom(
            String fromGroupId) {
        convertCreateUser()
        .afterTokenAssignmentMoveTokenGroupFrom(fromGroupId);
        return this;
    }

    public CreateUser afterTokenAssignmentMoveTokenGroupTo(
            String fromGroupId) {
        convertCreateUser()
        .afterTokenAssignmentMoveTokenGroupTo(fromGroupId);
        return this;
    }

    public CreateUser setTokenSharingGroupId(
        String tokenSharingGroupId) {
        convertCreateUser()
        .setTokenSharingGroupId(tokenSharingGroupId);
        return this;
    }

    public CreateUser resetPassword(
        String loginModuleId, 
        String password, 
        ResetPasswordParams resetPasswordParams) {
        // resetPasswordParams is converted to its client-core form before the call, so a null
        // argument throws NullPointerException here rather than being passed on.
        convertCreateUser()
        .resetPassword( 
            loginModuleId, 
            password,
            resetPasswordParams
                .convertResetPasswordParams());
        return this;
    }

    public CreateUser setRealmAccountStatus(
        String realmId, String accountStatus) {
        convertCreateUser()
        .setRealmAccountStatus(realmId, accountStatus);
        return this;
    }    

    public CreateUser setLoginAccountStatus(
        String loginModuleId, String accountStatus) {
        convertCreateUser()
        .setLoginAccountStatus(loginModuleId, accountStatus);
        return this;
    }

    public CreateUser setLoginAccountBadLoginCount(
        String loginModuleId, int badLoginCount) {
        convertCreateUser()
        .setLoginAccountBadLoginCount(loginModuleId, badLoginCount);
        return this;
    }

    public CreateUser setLoginAccountForceChangePwd(
        String loginModuleId, boolean forceChangePwd) {
        convertCreateUser()
        .setLoginAccountForceChangePwd(loginModuleId, forceChangePwd);
        return this;
    }

    public CreateUser setLastPasswordChanged(
        String loginModuleId, Date lastPasswordChanged) {
        convertCreateUser()
        .setLastPasswordChanged(loginModuleId, lastPasswordChanged);
        return this;
    }

    public CreateUser addLoginEvent(
            String realmId, boolean succeeded, 
            Date eventTime, String ip) {
            convertCreateUser()
            .addLoginEvent(
               realmId, succeeded, eventTime, ip);
            return this;
    }

    /**
     * Static and stateless: it uses no bean state and only delegates parsing of the ResultTO to
     * TokenAssignmentInstructionForUser.
     */
    public static TokenAssignmentInstructionForUser.Result
        parseTokenAssignmentResult(ResultTO result) {
        return TokenAssignmentInstructionForUser
            .parseResult(result);
    }

    /**
     * Role assignment and removal pass only the role id; each call is recorded on the same
     * client-core object as the other builder steps.
     */
    public CreateUser assignAdminRole(String roleId){
        convertCreateUser()
        .assignAdminRole(roleId);
        return this;
    }

    public CreateUser unassignAdminRole(String roleId){
        convertCreateUser()
        .unassignAdminRole(roleId);
        return this;
    }
}
