/*
 * Holds the settings for which values are copied into a response. Each entry in fieldResponses
 * maps a response key to one constant of the fixed BaseObjectField set. Each entry in
 * attributeResponses maps a response key to an attribute given by free-text name. Both kinds of
 * entry carry a delimiter that defaults to a comma. Field entries also carry an enabled flag that
 * defaults to true. Both constructors chain to BaseObjectTO and then call init.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;

public class ResponseConfigTO extends BaseObjectTO
{

    private static final long serialVersionUID = 1L;

    public ResponseConfigTO()
    {
        super();
        init();
    }

    /**
     * Copies the base object state through the BaseObjectTO constructor and then runs the same
     * init step as the no-argument constructor.
     */
    public ResponseConfigTO(BaseObjectTO to)
    {
        super(to);
        init();
    }

    /**
     * Empty, but both constructors call it, so any setup added here runs on both creation paths.
     */
    private void init()
    {

    }

    /**
     * The closed set of names that an ObjectField can select; a field response can only point at
     * one of these constants.
     */
    public static enum BaseObjectField {
        UserUUID, 
        UserID, 
        UserName, 
        UserDescription, 
        UserDN, 
        UserSegmentUUID, 
        UserSegmentId, 
        UserSegmentName,
        GroupMembership,
        ApplicationRoles,
        LastFailedLoginDate,
        LastSuccessfulLoginDate,
        SessionLifeTimeoutInSeconds,
        SessionIdleTimeoutInSeconds,
        UserSessionExpiryTime,
        TokenSerialNumber,
        TokenModel,
        LoginAccounts,
        SecondaryAccountID,
        
        UCMCredId,
        UCMCredDescription,
        UCMCredStatus,
        UCMCredWorkflowState,
        UCMCredAutoPasswordUpdate,
        UCMCredForceCheckin,
        UCMCredUsageMode,
        UCMCredUserId,
        UCMCredPassword,
        UCMCredTargetResourceId,
        UCMCredTargetResourceName,
        UCMCredTargetResourceType,
        UCMCredTargetResourceServerType,
        UCMCredTargetResourceSubType,
        UCMCredTargetResourceHost,
        UCMCredTargetResourcePort,
        UCMCredTargetResourceDomain,
        UCMCredTargetResourceJdbcDriver,
        UCMCredTargetResourceJdbcUrl,
        UCMCredSafeId,
        UCMCredSafeName,
        UCMCredCommandAccessControl,
        UCMCredTaggedBy,
        UCMCredReqSsoProtocol,
        UCMCredReqSsoProtocolPort
        
     };
     
     /**
      * One field-to-key mapping: a new instance starts with a comma delimiter and enabled set to
      * true, and responseKey and field stay null until assigned.
      */
     public static class ObjectField implements ITransferObject {
         private static final long serialVersionUID = 1L;
         
         @Property
         public String responseKey;
         @Property
         public String delimiter = ",";
         @Property
         public BaseObjectField field;
         @Property
         public boolean enabled = true;
     };
     
     /**
      * Like ObjectField, but it names its source by a free string instead of an enum constant, and
      * it has no enabled flag.
      */
     public static class ObjectAttribute implements ITransferObject {
         private static final long serialVersionUID = 1L;
         
         @Property
         public String responseKey;
         @Property
         public String delimiter = ",";
         @Property
         public String attributeName;
     };
     
     /**
      * Both lists start empty rather than null, but the fields are public and can be reassigned.
      */
     @Property(entryType = ObjectField.class)
     public ArrayList<ObjectField> fieldResponses = new ArrayList<ObjectField>();
     
     @Property(entryType = ObjectAttribute.class)
     public ArrayList<ObjectAttribute> attributeResponses = new ArrayList<ObjectAttribute>();
}
