/*
 * Holds one credential as a serializable record that can be persisted, and tracks whether anything
 * changed since it was last saved. Many setters raise the dirty flag, and markClean lowers it.
 * Other values, such as last check-in, checkout and approval details, the test-login fail count
 * and JDBC properties, are not fields. They are entries in a name-keyed attribute list, read
 * through getAttribute and written through typed setAttribute overloads that create an entry on
 * its first write. Checkout entries go in through addCheckoutEntry, which enforces the concurrency
 * and workflow-state rules, and are filtered by getCheckoutEntries. Static definitions link some
 * attribute names to a data type, credential classes and handler classes, and equality rests only
 * on uuid.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ISimplePersistentObject;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.exception.UCMException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;

/**
 * A transfer object whose fields are tagged with Property and, for some, XmlElement. The dirty
 * flag is shared by all mutators, and the attributes list serves as an open-ended store for the
 * ATTR_ names declared below.
 */
public class UCMCredentialTO implements ISimplePersistentObject, Serializable {

    /**
     * These names key entries in the attributes list, not fields. Each has a typed getter and
     * setter further down that goes through getAttribute and setAttribute.
     */
    public static final String ATTR_LastCheckedInByUUID             = "LastCheckedInByUUID";
    public static final String ATTR_LastCheckedInTime               = "LastCheckedInTime";
    public static final String ATTR_LastCheckedOutByUUID            = "LastCheckedOutByUUID";
    public static final String ATTR_LastCheckedOutTime              = "LastCheckedOutTime";
    public static final String ATTR_LastApprovedByUUID              = "LastApprovedByUUID";
    public static final String ATTR_LastApprovedTime                = "LastApprovedTime";
    public static final String ATTR_TestLoginFailCount              = "TestLoginFailCount";
    /**
     * Stored as a Password attribute through setTempNewPassword, so it is created with type 101 by
     * the Password overload of setAttribute.
     */
    public static final String _ATTR_TempNewPassword                = "_TempNewPassword";
    
    // Target resource specific attributes
    public static final String ATTR_PrivilegeType                   = "PRIVILEGED_TYPE";
    /**
     * Read and written by getFunctionalIdCredential and setFunctionalIdCredential.
     * DEF_FUNCTIONAL_ACCOUNT and DEF_FUNCTIONAL_CISCO_ACCOUNT both declare it as a STRING
     * attribute.
     */
    public static final String ATTR_FunctionalId_CredUUID           = "FunctionalId_CredUUID";
    public static final String ATTR_FunctionalId_UserId             = "FunctionalId_UserId";
    public static final String ATTR_FunctionalId_Password           = "FunctionalId_Password";
    
    /**
     * This and the next two names have getters only in this class, so any value must be written
     * through the generic setAttribute overloads.
     */
    public static final String ATTR_SharedRootCredential            = "SharedRootCredential";
    public static final String ATTR_EnabledCredential               = "EnabledCredential";
    public static final String ATTR_RDPTargetResource               = "RDPTargetResource";

    /**
     * When this attribute is absent, isAllowConcurrentCheckout reports true, so concurrent
     * checkout is allowed until it is explicitly set to false.
     */
    public static final String ATTR_AllowConcurrentCheckout         = "AllowConcurrentCheckout";
    public static final String ATTR_JDBCProperties                  = "JDBCProperties";
    
    /**
     * The count entry records how many indexed entries exist. Each entry is named by the prefix
     * below plus its index, for example CommandAccessControl_0 and CommandAccessControl_1 for a
     * set of two.
     */
    public static final String ATTR_CommandAccessControlCount       = "CommandAccessControlCount";
    public static final String ATTR_CommandAccessControl            = "CommandAccessControl_";
    
    /**
     * Integer counters read by getFailedVerifying and getFailedUpdating, which return 0 when the
     * attribute is absent.
     */
    public static final String ATTR_FailedVerifying                 = "FailedVerifying";
    public static final String ATTR_FailedUpdating                  = "FailedUpdating";
    public static final String ATTR_CommandRestriction              = "CommandRestriction";
    public static final String ATTR_LinkedAccount                   = "LinkedAccount";
    
    /**
     * Names returned by getSystemAttributes. The array leaves out SharedRootCredential,
     * EnabledCredential, RDPTargetResource, AllowConcurrentCheckout and the CommandAccessControl
     * names, so those are not reported as system attributes.
     */
    private static final String[] SYSTEMATTRIBUTES = {
                                                    ATTR_LastCheckedInByUUID,ATTR_LastCheckedInTime,ATTR_LastCheckedOutByUUID,ATTR_LastCheckedOutTime,ATTR_LastApprovedByUUID,ATTR_LastApprovedTime,
                                                    ATTR_TestLoginFailCount,_ATTR_TempNewPassword,ATTR_PrivilegeType,ATTR_JDBCProperties,ATTR_FunctionalId_CredUUID,
                                                    ATTR_FunctionalId_UserId,ATTR_FunctionalId_Password,ATTR_CommandRestriction, ATTR_LinkedAccount, ATTR_FailedVerifying, ATTR_FailedUpdating
                                                };
    
    /**
     * Set to true by most mutators and by setFrom, and reset only by markClean. It is also a
     * Property, so it travels with the object.
     */
    @Property
    private boolean dirty = false;

    private static final long serialVersionUID = 1L;

    /**
     * Starts as UCMCredential. createAttribute always stamps new attributes with UCMCredential,
     * whatever this field holds.
     */
    @XmlElement
    @Property
    private EnumConstant.ObjectClass  objectClass                           = EnumConstant.ObjectClass.UCMCredential;
    
    @XmlElement
    @Property
    private String  uuid;
    @XmlElement
    @Property
    private String id;
    @XmlElement
    @Property
    private String  description;
    /**
     * Kept as the enum constant's name. getObjectStatus and setObjectStatus convert between the
     * name and ObjectStatus.
     */
    @XmlElement
    @Property
    private String status  = EnumConstant.ObjectStatus.Activated.name();
    
    
    /**
     * Stored as an integer code. getWorkflowState turns it back into the enum through
     * WorkflowState.valueOf, which addCheckoutEntry and toString rely on.
     */
    @Property
    private int     intWorkflowState                                    = IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT.code();
    

    @Property
    private boolean autoPasswordUpdate                                  = true;

    @Property 
    private Date    lastPasswordUpdateTime;
    @Property
    private String  lastPasswordUpdateMsg;
    /**
     * Result fields start at the Empty code until a password update or test login records an
     * outcome.
     */
    @Property
    private int     lastPasswordUpdateResult                            = IUCMConstant.Result.Empty.code();
    
    @Property 
    private Date    lastTestLoginTime;
    @Property
    private String  lastTestLoginMsg;
    @Property
    private int     lastTestLoginResult                                 = IUCMConstant.Result.Empty.code();
    @XmlElement
    @Property
    private String  targetResourceUUID;
    @XmlElement
    @Property
    private String  safeUUID;

    @Property
    private String passwordQualityPolicyUUID;
    @Property
    private int currentApprovalLevel;
    @Property
    private int requiredApprovalLevels;
    @Property
    private boolean forceCheckIn                                        = true;
    @Property(type=IUCMConstant.UsageMode.class)
    private IUCMConstant.UsageMode usageMode                            = IUCMConstant.UsageMode.INTERACTIVE_ONLY;

    /**
     * setEncryptedPassword writes into this field through setValue.
     */
    @Property
    private String value;
    
    /**
     * Starts at -1. setVersion does not mark the object dirty.
     */
    @Property
    private long version = -1;
    @Property
    private String lockingRequest;

    @XmlElement
    @Property
    private String userId;
    @XmlElement
    @Property
    private Password password;

    @Property
    private boolean isNew = false;
    
    /**
     * Checked by addCheckoutEntry: when false, a credential in CHECKIN_OVERDUE state cannot be
     * checked out.
     */
    @Property
    private boolean isCheckoutableCheckinOverdue = false;

    @Property
    private boolean allowMultipleRequest = false;
    
    
    /**
     * getCredentialTagDescriptors returns this list itself, and setFrom shares it, so changes
     * through either reference are visible in both.
     */
    @Property
    private List<UCMCredentialTagDescriptor>
                                    credentialTagValues                 = new ArrayList<UCMCredentialTagDescriptor>();
    
    /**
     * Same list instance as getCheckoutEntries returns. addCheckoutEntry appends here after its
     * checks, and setCheckoutEntries replaces it without marking dirty.
     */
    @Property
    private List<UCMCheckoutEntryTO>
                                    checkoutEntries                     = new ArrayList<UCMCheckoutEntryTO>();
     
    /**
     * Searched linearly by getRoleAssignment.
     */
    @Property(entryType=UCMCredentialPrivilegeTO.class)
    private LazyLoadedList<UCMCredentialPrivilegeTO>
                                    roleAssignments                     = new LazyLoadedList<UCMCredentialPrivilegeTO>();
    
    @Property(entryType=UCMRelationTO.class)
    private LazyLoadedList<UCMRelationTO>
                                    interCredentialRelations            = new LazyLoadedList<UCMRelationTO>();

    /**
     * Backing store for every ATTR_ value. Lookups scan it in order and take the first name match,
     * and setAttribute reuses an existing entry, so each name normally appears once.
     */
    @Property(entryType=UCMAttributeTO.class)
    private LazyLoadedList<UCMAttributeTO>
                                    attributes                          = new LazyLoadedList<UCMAttributeTO>();
    
    /**
     * This field and those after it up to currentApprovers are not copied by setFrom, and their
     * setters leave the dirty flag alone.
     */
    @Property
    private boolean                 isCredIsSu;
    @Property
    private boolean                 isHasFunctCred      = false;
    @Property
    private String                  functId;
    @Property
    private Password                functPwd;
    @Property
    private boolean                 isHasSuCred         = false;
    @Property
    private String                  suId;
    @Property
    private Password                suPwd;
    @Property
    private boolean                 isSupportCommandRestriction;
    @Property
    private UCMCredCommandRestrictionTO        commandRestriction;
    /**
     * Only its handler class is read here, by getTrHandlerClass.
     */
    @Property
    private PasswordTargetResourceTO    targetResource;
    @Property
    private PasswordSafeTO safe;
    /**
     * Starts as null, unlike the other list fields, which start as empty lists.
     */
    @Property
    private List<UCMCredentialPrivilegeTO> currentApprovers;

    public UCMCredentialTO() {}

    /**
     * Copies c's scalar state and its tag and checkout lists into this object, then marks it
     * dirty. It skips uuid, objectClass, version, isNew, attributes, role assignments, relations
     * and the functional and su fields. The two lists and the password are assigned by reference,
     * so this object and c share them afterwards.
     */
    public void setFrom(UCMCredentialTO c) {
        this.id = c.id;
        this.description = c.description;
        this.status = c.status;
        this.intWorkflowState = c.intWorkflowState;
        this.targetResourceUUID = c.targetResourceUUID;
        this.safeUUID           = c.safeUUID;
        this.passwordQualityPolicyUUID = c.passwordQualityPolicyUUID;
        this.autoPasswordUpdate = c.autoPasswordUpdate;
        this.lastPasswordUpdateResult = c.lastPasswordUpdateResult;
        this.lastPasswordUpdateMsg = c.lastPasswordUpdateMsg;
        this.lastPasswordUpdateTime = c.lastPasswordUpdateTime;
        this.lastTestLoginMsg = c.lastTestLoginMsg;
        this.lastTestLoginTime = c.lastTestLoginTime;
        this.lastTestLoginResult = c.lastTestLoginResult;
        this.requiredApprovalLevels = c.requiredApprovalLevels;
        this.currentApprovalLevel = c.currentApprovalLevel;
        this.forceCheckIn = c.forceCheckIn;
        this.usageMode  = c.usageMode;
        this.lockingRequest = c.lockingRequest;
        this.value = c.value;
        this.userId = c.userId;
        this.password = c.password;
        this.dirty = true;
        this.credentialTagValues = c.getCredentialTagDescriptors();
        this.checkoutEntries = c.getCheckoutEntries();
    }
    
    /**
     * Null or empty status gives null. Any other text must match an ObjectStatus constant name
     * exactly, because Enum.valueOf throws IllegalArgumentException otherwise.
     */
    public EnumConstant.ObjectStatus getObjectStatus() {
        return (status == null || status.length() == 0) ? null : EnumConstant.ObjectStatus.valueOf(status);
    }
    
    /**
     * The status argument must be non-null, since name() is called on it directly.
     */
    public void setObjectStatus(EnumConstant.ObjectStatus status) {
        this.status       = status.name();
        this.dirty = true;
    }
    
    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
        this.dirty = true;
    }
    
    
    public int getLastPasswordUpdateResult() {
        return lastPasswordUpdateResult;
    }
    
    public void setLastPasswordUpdateResult(int result) {
        this.lastPasswordUpdateResult = result;
        this.dirty = true;
    }
    
    public String getLastPasswordUpdateMsg() {
        return lastPasswordUpdateMsg;
    }
    public void setLastPasswordUpdateMsg(String lastPasswordUpdateMsg) {
        this.lastPasswordUpdateMsg = lastPasswordUpdateMsg;
        this.dirty = true;
    }
    
    public Date getLastPasswordUpdateTime() {
        return lastPasswordUpdateTime;
    }
    public void setLastPasswordUpdateTime(Date lastPasswordUpdateTime) {
        this.lastPasswordUpdateTime = lastPasswordUpdateTime;
        this.dirty = true;
    }
    
    public String getLastTestLoginMsg() {
        return lastTestLoginMsg;
    }
    public void setLastTestLoginMsg(String lastTestLoginMsg) {
        this.lastTestLoginMsg = lastTestLoginMsg;
        this.dirty = true;
    }
    
    public Date getLastTestLoginTime() {
        return lastTestLoginTime;
    }
    public void setLastTestLoginTime(Date lastTestLoginTime) {
        this.lastTestLoginTime = lastTestLoginTime;
        this.dirty = true;
    }
    public int getLastTestLoginResult() {
        return lastTestLoginResult;
    }
    public void setLastTestLoginResult(int s) {
        this.lastTestLoginResult = s;
        this.dirty = true;
    }
    public int getRequiredApprovalLevels() {
        return requiredApprovalLevels;
    }

    public void setRequiredApprovalLevels(int requiredApprovalLevels) {
        this.requiredApprovalLevels = requiredApprovalLevels;
        this.dirty = true;
    }

    public String getTargetResourceUUID() {
        return targetResourceUUID;
    }
    public void setTargetResourceUUID(String targetResourceUUID) {
        this.targetResourceUUID = targetResourceUUID;
        this.dirty = true;
    }

    public long getVersion() {
        return version;
    }
    public void setVersion(long version) {
        this.version = version;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
        this.dirty = true;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
        this.dirty = true;
    }
    /**
     * Derives the id in upper case using the default locale, and returns null when the id is
     * unset.
     */
    public String getIdUpper() {
        return id == null ? null : id.toUpperCase();
    }
    public void setIdUpper(String id) {
    }
    public int getIntWorkflowState() {
        return intWorkflowState;
    }
    public void setIntWorkflowState(int state) {
        this.intWorkflowState = state;
        this.dirty = true;
    }

    public IUCMConstant.WorkflowState getWorkflowState() {
        return IUCMConstant.WorkflowState.valueOf(intWorkflowState);
    }
    /**
     * Only the integer code is stored, through setIntWorkflowState, which already marks the object
     * dirty.
     */
    public void setWorkflowState(IUCMConstant.WorkflowState state) {
        this.setIntWorkflowState(state.code());
        this.dirty = true;
    }
    
    public String getUUID() {
        return uuid;
    }
    public void setUUID(String uuid) {
        this.uuid = uuid;
        this.dirty = true;
    }

    public boolean isForceCheckIn() {
        return forceCheckIn;
    }
    public void setForceCheckIn(boolean forceCheckInRequired) {
        this.forceCheckIn = forceCheckInRequired;
        this.dirty = true;
    }
    
    public IUCMConstant.UsageMode getUsageMode() {
        return usageMode;
    }
    public void setUsageMode(IUCMConstant.UsageMode usageMode) {
        this.usageMode = usageMode;
        this.dirty = true;
    }
    /**
     * Needs a non-null usageMode, because code() is called on the field directly.
     */
    public int getIntUsageMode() {
        return usageMode.code();
    }
    /**
     * Converts the code back into a UsageMode through UsageMode.valueOf.
     */
    public void setIntUsageMode(int u) {
        this.usageMode = IUCMConstant.UsageMode.valueOf(u);
        this.dirty = true;
    }

    public int getCurrentApprovalLevel() {
        return currentApprovalLevel;
    }
    public void setCurrentApprovalLevel(int currentApprovalLevel) {
        this.currentApprovalLevel = currentApprovalLevel;
        this.dirty = true;
    }

    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
        this.dirty = true;
    }

    public EnumConstant.ObjectClass getObjectClass() {
        return objectClass;
    }

    public void setObjectClass(EnumConstant.ObjectClass objectClass) {
        this.objectClass = objectClass;
        this.dirty = true;
    }

    public String getSafeUUID() {
        return safeUUID;
    }

    public void setSafeUUID(String safeUUID) {
        this.safeUUID = safeUUID;
        this.dirty = true;
    }

    public LazyLoadedList<UCMCredentialPrivilegeTO> getRoleAssignments() {
        return roleAssignments;
    }

    /**
     * Replaces the whole list. The dirty flag is not raised.
     */
    public void setRoleAssignments(
            LazyLoadedList<UCMCredentialPrivilegeTO> roleAssignments) {
        this.roleAssignments = roleAssignments;
    }

    public LazyLoadedList<UCMRelationTO> getInterCredentialRelations() {
        return interCredentialRelations;
    }

    public LazyLoadedList<UCMAttributeTO> getAttributes() {
        return attributes;
    }
    public void setAttributes(
            LazyLoadedList<UCMAttributeTO> attributes) {
        this.attributes = attributes;
    }
    
    /**
     * Linear scan by exact, case-sensitive name, returning the first match or null. Every stored
     * attribute must have a non-null name, because getName() is dereferenced.
     */
    public UCMAttributeTO getAttribute(String name) {
        for (int i=0; i<attributes.size(); i++) {
            UCMAttributeTO a = attributes.get(i);
            if (a.getName().equals(name))
                return a;
        }
        return null;
    }
    
    /**
     * The new attribute captures the credential's UUID at creation time, so setUUID should run
     * before attributes are first written. Otherwise the entry keeps whatever UUID was present
     * then. It is appended to the list and returned for the caller to type and fill.
     */
    private UCMAttributeTO createAttribute(String name) {
        UCMAttributeTO a = new UCMAttributeTO();
        a.setUUID(this.getUUID());
        a.setObjectClass(EnumConstant.ObjectClass.UCMCredential.name());
        a.setName(name);
        this.attributes.add(a);
        return a;
    }
    
    // type codes: 1 string, 2 integer, 3 timestamp, 4 boolean
    public void setAttribute(String name, int type, Object value) {
        // Dispatches on the type code to a typed overload. For code 2 the value must be a String
        // that Integer.parseInt accepts: "42" is stored as int 42, while "4x" throws
        // NumberFormatException. Codes 3 and 4 need a Date and a non-null Boolean. Every other
        // code, including 101, falls to the String cast.
        switch(type) {
        case 1 :
            setAttribute(name, (String) value);
            break;
        case 2 :
            setAttribute(name, Integer.parseInt((String) value));
            break;
        case 3 :
            setAttribute(name, (Date) value);
            break;
        case 4 :
            setAttribute(name, ((Boolean) value).booleanValue());
            break;
        default :
            setAttribute(name, (String) value);
        }
    }
    /**
     * The type is assigned only when the entry is new. If an attribute already exists with another
     * type, for example 2 after setAttribute(name, 5), this writes the string value and leaves the
     * type at 2.
     */
    public void setAttribute(String name, String value) {
        UCMAttributeTO a = getAttribute(name);
        if (a == null) {
            a = this.createAttribute(name);
            a.setType(1);
        }
        a.setStringValue(value);
        this.dirty = true;
    }
    /**
     * Same create-or-reuse rule as the String overload, with type 2 and the int slot.
     */
    public void setAttribute(String name, int value) {
        UCMAttributeTO a = getAttribute(name);
        if (a == null) {
            a = this.createAttribute(name);
            a.setType(2);
        }
        a.setIntValue(value);
        this.dirty = true;
    }
    public void setAttribute(String name, Date value) {
        UCMAttributeTO a = getAttribute(name);
        if (a == null) {
            a = this.createAttribute(name);
            a.setType(3);
        }
        a.setTimestampValue(value);
        this.dirty = true;
    }
    /**
     * Used for password-valued attributes such as the temporary new password; new entries get type
     * 101.
     */
    public void setAttribute(String name, Password value) {
        UCMAttributeTO a = getAttribute(name);
        if (a == null) {
            a = this.createAttribute(name);
            a.setType(101);
        }
        a.setPassword(value);
        this.dirty = true;
    }
    public void setAttribute(String name, boolean value) {
        UCMAttributeTO a = getAttribute(name);
        if (a == null) {
            a = this.createAttribute(name);
            a.setType(4);
        }
        a.setBooleanValue(value);
        this.dirty = true;
    }

    /**
     * Removes only the first entry with that name and marks dirty only when one was found. It
     * returns the removed entry, or null when none matched.
     */
    public UCMAttributeTO removeAttribute(String name) {
        for (int i=0; i<attributes.size(); i++) {
            UCMAttributeTO a = attributes.get(i);
            if (a.getName().equals(name)) {
                attributes.remove(i);
                this.dirty = true;
                return a;
            }
        }
        return null;
    }

    /**
     * Unlike most attribute getters here, this one returns an empty string rather than null when
     * the attribute is absent.
     */
    public String getAttrJdbcproperties() {
        return getAttribute(ATTR_JDBCProperties) == null ? "" : getAttribute(ATTR_JDBCProperties).getStringValue();
    }

    public void setAttrJdbcproperties(String attrJdbcproperties) {
        this.setAttribute(ATTR_JDBCProperties, attrJdbcproperties);
    }

    public String getAttrCommandRestriction() {
        return getAttribute(ATTR_CommandRestriction) == null ? null : getAttribute(ATTR_CommandRestriction).getStringValue();
    }

    /**
     * A null or empty restriction removes the attribute, so getAttrCommandRestriction then returns
     * null rather than an empty string.
     */
    public void setAttrCommandRestriction(String commandRestriction) {
        if(commandRestriction == null || commandRestriction.isEmpty()) {
            this.removeAttribute(ATTR_CommandRestriction);
        } else {
            this.setAttribute(ATTR_CommandRestriction, commandRestriction);
        } 
    }


    public String getAttrLinkedAccount() {
        return getAttribute(ATTR_LinkedAccount) == null ? null : getAttribute(ATTR_LinkedAccount).getStringValue();
    }

    public void setAttrLinkedAccount(String linkedAccountUUID) {
        this.setAttribute(ATTR_LinkedAccount, linkedAccountUUID);
    }
    
    @Deprecated
    public Set<String> getAttrCommandAccessControl() {
        // Returns null, not an empty set, when the count is absent or 0. Indexes with no matching
        // entry are skipped, and duplicate values collapse in the HashSet.
        Set<String> res = null;
        int count = getAttribute(ATTR_CommandAccessControlCount) == null ? 0 : getAttribute(ATTR_CommandAccessControlCount).getIntValue();
        if (count > 0) {
            res = new HashSet<String>();
            for (int nI = 0; nI < count; nI++) {
                UCMAttributeTO attr = this.getAttribute(ATTR_CommandAccessControl + nI);
                if (attr != null)
                    res.add(attr.getStringValue());
            }
        }
        return res;
    }
    
    @Deprecated
    public void setAttrCommandAccessControl(
            Set<String> attrCommandAccessControlList) {
        // Writes one entry per element, indexed from 0 in iteration order, then writes the count,
        // so a null or empty set stores a count of 0. Entries at indexes at or above a smaller new
        // count stay in the list. For example, setting three values and then one leaves _1 and _2
        // present, but the getter reads only _0.
        int size = 0;
        if (attrCommandAccessControlList != null){
            size = attrCommandAccessControlList.size();
            if (size > 0) {
                Iterator<String> itr = attrCommandAccessControlList.iterator();
                int nI = 0;
                while (itr.hasNext()) {
                    setAttribute(ATTR_CommandAccessControl + nI, itr.next());
                    nI++;
                }
            }
        }
        this.setAttribute(ATTR_CommandAccessControlCount, size);
    }
    
    public String getLastCheckedInByUUID() {
        // Like the similar getters below, this calls getAttribute twice and returns null when the
        // attribute is absent.
        return getAttribute(ATTR_LastCheckedInByUUID) == null ? null : getAttribute(ATTR_LastCheckedInByUUID).getStringValue();
    }
    
    public void setLastCheckedInByUUID(String uuid) {
        this.setAttribute(ATTR_LastCheckedInByUUID, uuid);
    }
    
    public Date getLastCheckedInTime() {
        return getAttribute(ATTR_LastCheckedInTime) == null ? null : getAttribute(ATTR_LastCheckedInTime).getTimestampValue();
    }
    
    public void setLastCheckedInTime(Date time) {
        // Stored as a timestamp attribute (type 3) on first write, through the Date overload.
        this.setAttribute(ATTR_LastCheckedInTime, time);
    }
    
    public String getLastCheckedOutByUUID() {
        return getAttribute(ATTR_LastCheckedOutByUUID) == null ? null : getAttribute(ATTR_LastCheckedOutByUUID).getStringValue();
    }
    
    public void setLastCheckedOutByUUID(String uuid) {
        this.setAttribute(ATTR_LastCheckedOutByUUID, uuid);
    }
    
    public Date getLastCheckedOutTime() {
        return getAttribute(ATTR_LastCheckedOutTime) == null ? null : getAttribute(ATTR_LastCheckedOutTime).getTimestampValue();
    }
    
    public void setLastCheckedOutTime(Date time) {
        this.setAttribute(ATTR_LastCheckedOutTime, time);
    }

    public String  getLastApprovedByUUID() {
        return getAttribute(ATTR_LastApprovedByUUID) == null ? null : getAttribute(ATTR_LastApprovedByUUID).getStringValue();
    }
    
    public void setLastApprovedByUUID(String uuid) {
        this.setAttribute(ATTR_LastApprovedByUUID, uuid);
    }
    public Date getLastApprovedTime() {
        return getAttribute(ATTR_LastApprovedTime) == null ? null : getAttribute(ATTR_LastApprovedTime).getTimestampValue();
    }
    
    public void setLastApprovedTime(Date time) {
        this.setAttribute(ATTR_LastApprovedTime, time);
    }
    
    public int  getTestLoginFailCount() {
        // Returns 0 when no fail count has been recorded.
        return getAttribute(ATTR_TestLoginFailCount) == null ? 0 : getAttribute(ATTR_TestLoginFailCount).getIntValue();
    }
    
    public void setTestLoginFailCount(int count) {
        this.setAttribute(ATTR_TestLoginFailCount, count);
    }
    
    public String getFunctionalIdCredential() {
        return getAttribute(ATTR_FunctionalId_CredUUID) == null ? null : getAttribute(ATTR_FunctionalId_CredUUID).getStringValue();
    }
    
    public void setFunctionalIdCredential(String uuid) {
        this.setAttribute(ATTR_FunctionalId_CredUUID, uuid);
    }
    
    public String getSharedRootCredential() {
        return getAttribute(ATTR_SharedRootCredential) == null ? null : getAttribute(ATTR_SharedRootCredential).getStringValue();
    }
    public String getEnableCredential() {
        return getAttribute(ATTR_EnabledCredential) == null ? null : getAttribute(ATTR_EnabledCredential).getStringValue();
    }
    public String getRDPTargetResource() {
        return getAttribute(ATTR_RDPTargetResource) == null ? null : getAttribute(ATTR_RDPTargetResource).getStringValue();
    }
    
    public int getFailedVerifying() {
        return getAttribute(ATTR_FailedVerifying) == null ? 0 : getAttribute(ATTR_FailedVerifying).getIntValue();
    }
    public int getFailedUpdating() {
        return getAttribute(ATTR_FailedUpdating) == null ? 0 : getAttribute(ATTR_FailedUpdating).getIntValue();
    }

    public String getUserId() {
        return userId;
    }
    /**
     * Unlike most scalar setters, setUserId and setPassword do not mark the object dirty.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }
    public Password getPassword() {
        return password;
    }
    public void setPassword(Password password) {
        this.password = password;
    }
    
    public String getLockingRequest() {
        return lockingRequest;
    }
    public void setLockingRequest(String lockingRequest) {
        this.lockingRequest = lockingRequest;
        this.dirty = true;
    }


    /**
     * Reports whether any tracked setter, setFrom or attribute change ran since the last
     * markClean.
     */
    @Override
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Clears the flag without touching any value. Only this method resets it.
     */
    @Override
    public void markClean() {
        this.dirty = false;
    }

    public boolean isAutoPasswordUpdate() {
        return autoPasswordUpdate;
    }
    public void setAutoPasswordUpdate(boolean autoUpdate) {
        this.autoPasswordUpdate = autoUpdate;
        this.dirty = true;
    }

    /**
     * Finds an assignment by principal and role. The approval level takes part in the match only
     * for the Approver role: a query for Approver at level 2 skips an Approver at level 1, while
     * other roles match at any level. Each assignment's principal UUID must be non-null.
     */
    public UCMCredentialPrivilegeTO getRoleAssignment(String principalUUID, IUCMConstant.Role role, int approvalLevel) {
        for(int i=0; i<this.getRoleAssignments().size(); i++) {
            UCMCredentialPrivilegeTO r = this.getRoleAssignments().get(i);
            boolean cmpAppLvl =
                (role == IUCMConstant.Role.Approver) ? (r.getApprovalLevel() == approvalLevel) : true;
            if (cmpAppLvl &&
                    r.getPrincipalUUID().equals(principalUUID) &&
                    r.getRole() == role) {
                return r;
            }
        }
        return null;
    }
    
    public Password getTempNewPassword() {
        // Returns the Password held by the attribute, or null when no temporary password is
        // stored.
        UCMAttributeTO attr = getAttribute(_ATTR_TempNewPassword);
        return attr == null ? null : attr.getPassword();
    }
    
    public void setTempNewPassword(Password password) {
        this.setAttribute(_ATTR_TempNewPassword, password);
    }
    
    public boolean isNew() {
        return isNew;
    }
    
    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public static String[] getSystemAttributes() {
        // Returns the shared static array itself, so a change made by a caller affects every later
        // call.
        return SYSTEMATTRIBUTES;
    }
    
    /* Additional Data Manipulation Methods*/
    public void setEncryptedPassword(String encryptedPassword) {
        // The encrypted text goes into the value field, and setValue also marks the object dirty.
        this.setValue(encryptedPassword);
    }
    
    public List<UCMCredentialTagDescriptor> getCredentialTagDescriptors() {
        return this.credentialTagValues;
    }
    
    public void addCredentialTagDescriptor(UCMCredentialTagDescriptor tag) {
        // No duplicate check and no dirty flag. The list is the same one
        // getCredentialTagDescriptors returns.
        this.credentialTagValues.add(tag);
    }
    public void removeCredentialTagDescriptor(UCMCredentialTagDescriptor tag) {
       this.credentialTagValues.remove(tag);
    }
    
    /**
     * @return the credential check out entries.
     */
    public List<UCMCheckoutEntryTO> getCheckoutEntries() {
        return this.checkoutEntries;
    }
    
    /**
     * Filters the entries on up to three criteria, and an entry is kept only when every enabled
     * criterion holds. A null or empty requester or locking request, or a null or non-positive
     * expiry, disables that criterion, so passing all three blank returns a copy of the whole
     * list. The expiry test is strict: with expiryDate at 1000 ms, an entry expiring at 999 passes
     * and one at 1000 does not.
     */
    public List<UCMCheckoutEntryTO> getCheckoutEntries(String requester, String lockingRequest, Date expiryDate, long version) {
        List< UCMCheckoutEntryTO > result = new ArrayList< UCMCheckoutEntryTO >();
        
        boolean checkRequester = true;
        if ( requester == null || requester.equals( "" ) ) checkRequester = false;
        
        boolean checkLockingRequest = true;
        if ( lockingRequest == null || lockingRequest.equals( "" ) ) checkLockingRequest = false;
        
        boolean checkExpiryDate = true;
        if ( expiryDate == null || expiryDate.getTime() <= 0 ) checkExpiryDate = false;
        
        for( UCMCheckoutEntryTO entry : checkoutEntries ) {
            // Each slot starts false and is set true when its criterion is disabled or matches. An
            // enabled criterion needs the entry's field to be non-null.
            boolean[] criteria = new boolean[3];
            
            if ( checkRequester ) {
                if ( entry.getRequestorUUID().equals( requester )) {
                    criteria[0]  = true;
                }
            } else {
                criteria[0] = true;
            }
            
            if ( checkLockingRequest ){
                if ( entry.getLockingRequest().equals( lockingRequest )) {
                    criteria[1] = true;
                }
            }else {
                criteria[1] = true;
            }
            
            if ( checkExpiryDate ) {
                if ( entry.getExpiryTime().getTime() < expiryDate.getTime() ) {
                    criteria[2] =  true;
                }
            }else {
                criteria[2] = true;
            }
            
            boolean b = true;
            
            // Combines the three slots with logical AND.
            for (boolean c : criteria) {
                if(!c)b=false;
            }
            
            if (b){
                result.add(entry);
            }
            
        }
        return result;
    }
    
    public void setCheckoutEntries( List<UCMCheckoutEntryTO> checkoutEntries ) {
        // Replaces the list wholesale. The dirty flag is not raised, and later adds go to the new
        // list.
        this.checkoutEntries = checkoutEntries;
    }
    
    public boolean addCheckoutEntry( UCMCheckoutEntryTO entry ) {
        // An entry already in the list, by its equals, is rejected with false before any rule is
        // checked, so re-adding the same entry never throws.
        if ( this.checkoutEntries.contains( entry ) ) return false;
        
        // A second entry is refused outright when concurrent checkout is off, and this check runs
        // before the state check.
        if ( !this.checkoutEntries.isEmpty() && !isAllowConcurrentCheckout() ) {
            throw new UCMException.CredCheckoutException.ConcurrentCheckoutNotAllowed("Concurrent checkout is not allowed!");
        }
        
        // State rules: CHECKIN_OVERDUE needs isCheckoutableCheckinOverdue, CHECKED_OUT needs
        // concurrent checkout allowed, and PENDING_RESET is always refused. For example, a
        // CHECKED_OUT credential whose AllowConcurrentCheckout attribute is absent passes, because
        // the default is true.
        if ( ( this.getWorkflowState() == IUCMConstant.WorkflowState.CHECKIN_OVERDUE
                && !isCheckoutableCheckinOverdue() )
                || ( this.getWorkflowState() == IUCMConstant.WorkflowState.CHECKED_OUT
                && !isAllowConcurrentCheckout() )
                || this.getWorkflowState() == IUCMConstant.WorkflowState.PENDING_RESET ) {
            throw new UCMException.CredCheckoutException.CredStateNotAllowedToCheckout("Invalid credential state to check out : "+ getWorkflowState().name());
        }

        // Returns the list's own add result once all checks pass. The dirty flag is not changed.
        return this.checkoutEntries.add( entry );
    }

    @Override
    public String toString() {
        // The approval details come from the attributes list, and the workflow state is decoded
        // from its code. Neither the password nor the value field is included.
        StringBuffer sb = new StringBuffer();
        sb.append( "Credential {" );
        sb.append("id=").append(this.id).append(",");
        sb.append("state=").append(IUCMConstant.WorkflowState.valueOf(this.intWorkflowState)).append(",");
        sb.append("dirty=").append(this.dirty).append(",");
        sb.append("isNew=").append(this.isNew).append(",");
        sb.append("forceCheckin=").append(this.forceCheckIn).append(",");
        sb.append("autoPasswordUpdate=").append(this.autoPasswordUpdate).append(",");
        sb.append("lastPwdUpdateTime=").append(this.getLastPasswordUpdateTime()).append(",");
        sb.append("lastApprovedTime=").append(this.getLastApprovedTime()).append(",");
        sb.append("lastApprovedBy=").append(this.getLastApprovedByUUID()).append(",");
        sb.append("requiredApprovalLevel=").append(requiredApprovalLevels).append("}");
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is the uuid alone. The hash comparison rejects different uuids early, because
        // hashCode depends only on uuid, and two credentials that both have a null uuid compare
        // equal.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (hashCode() != obj.hashCode())
            return false;
        UCMCredentialTO other = (UCMCredentialTO) obj;
        if (uuid == null) {
            if (other.getUUID() != null)
                return false;
        }
        else if (!uuid.equals(other.getUUID()))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Computes 31 * 1 + uuid.hashCode(), so every credential without a uuid hashes to 31.
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((uuid == null) ? 0 : uuid.hashCode());
        return result;
    }

    
    /**
     * A multi-string definition whose setCredentialTypes call is given no types, restricted to the
     * UNIX and telnet UNIX handler classes.
     */
    public static final UCMAttributeDefinition DEF_PRIVILEGE_TYPE 
        = new UCMAttributeDefinition(
                ATTR_PrivilegeType,
                AttributeTO.DataType.MULTISTRING,
                null
            ).setCredentialTypes()
             .setHandlerClasses(
                     IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE.getShortHandlerClass(),
                     IUCMConstant.TargetResource.TELNET_UNIX_TARGET_RESOURCE.getShortHandlerClass()
             );

    /**
     * Shares the attribute name ATTR_FunctionalId_CredUUID with DEF_FUNCTIONAL_CISCO_ACCOUNT. They
     * differ in credential types and handler classes.
     */
    public static final UCMAttributeDefinition DEF_FUNCTIONAL_ACCOUNT
        = new UCMAttributeDefinition(
                ATTR_FunctionalId_CredUUID,
                AttributeTO.DataType.STRING,
                null
            ).setCredentialTypes(
                    EnumConstant.ObjectClass.UCMCredentialRoot,
                    EnumConstant.ObjectClass.UCMCredentialPrivileged
            ).setHandlerClasses(
                    IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE.getShortHandlerClass(),
                    IUCMConstant.TargetResource.TELNET_UNIX_TARGET_RESOURCE.getShortHandlerClass(),
                    IUCMConstant.TargetResource.NETWORK_DEVICE_TARGET_RESOURCE.getShortHandlerClass(),
                    IUCMConstant.TargetResource.GENERIC_SSH_TARGET_RESOURCE.getShortHandlerClass(),
                    IUCMConstant.TargetResource.GENERIC_TELNET_TARGET_RESOURCE.getShortHandlerClass()
            );
    
    /**
     * getAttributeDefinition scans ATTRIBUTE_DEFINITIONS in order and stops at the first name
     * match, so lookups by this name return DEF_FUNCTIONAL_ACCOUNT, not this definition.
     */
    public static final UCMAttributeDefinition DEF_FUNCTIONAL_CISCO_ACCOUNT
        = new UCMAttributeDefinition(
                ATTR_FunctionalId_CredUUID,
                AttributeTO.DataType.STRING,
                null
            ).setCredentialTypes(
                    EnumConstant.ObjectClass.UCMCredentialRoot
            ).setHandlerClasses(
                    IUCMConstant.TargetResource.TELNET_CISCO_TARGET_RESOURCE.getShortHandlerClass(),
                    IUCMConstant.TargetResource.SSH_CISCO_TARGET_RESOURCE.getShortHandlerClass()
            );
    
    public static final UCMAttributeDefinition DEF_SHARED_ROOT_ACCOUNT 
        = new UCMAttributeDefinition(
                ATTR_SharedRootCredential,
                AttributeTO.DataType.STRING,
                null
            ).setCredentialTypes(
                    EnumConstant.ObjectClass.UCMCredential
            ).setHandlerClasses(
                    IUCMConstant.TargetResource.TELNET_CISCO_TARGET_RESOURCE.getShortHandlerClass(),
                    IUCMConstant.TargetResource.SSH_CISCO_TARGET_RESOURCE.getShortHandlerClass(),
                    IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE.getShortHandlerClass(),
                    IUCMConstant.TargetResource.TELNET_UNIX_TARGET_RESOURCE.getShortHandlerClass(),
                    IUCMConstant.TargetResource.GENERIC_SSH_TARGET_RESOURCE.getShortHandlerClass(),
                    IUCMConstant.TargetResource.GENERIC_TELNET_TARGET_RESOURCE.getShortHandlerClass(),
                    IUCMConstant.TargetResource.NETWORK_DEVICE_TARGET_RESOURCE.getShortHandlerClass(),
                    IUCMConstant.TargetResource.ESXi_TARGET_RESOURCE.getShortHandlerClass()
            );
    

    public static final UCMAttributeDefinition DEF_ENABLED_CREDENTIAL 
        = new UCMAttributeDefinition(
                ATTR_EnabledCredential,
                AttributeTO.DataType.STRING,
                null
            ).setCredentialTypes(
                    EnumConstant.ObjectClass.UCMCredential,
                    EnumConstant.ObjectClass.UCMCredentialFunctionalAcct,
                    EnumConstant.ObjectClass.UCMCredentialMultipart
            ).setHandlerClasses(
                    IUCMConstant.TargetResource.TELNET_CISCO_TARGET_RESOURCE.getShortHandlerClass(),
                    IUCMConstant.TargetResource.SSH_CISCO_TARGET_RESOURCE.getShortHandlerClass(),
                    IUCMConstant.TargetResource.NETWORK_DEVICE_TARGET_RESOURCE.getShortHandlerClass(),
                    IUCMConstant.TargetResource.GENERIC_SSH_TARGET_RESOURCE.getShortHandlerClass(),
                    IUCMConstant.TargetResource.GENERIC_TELNET_TARGET_RESOURCE.getShortHandlerClass()
            );
    
    /**
     * Only credential types are set here; no handler classes are given.
     */
    public static final UCMAttributeDefinition DEF_RDP_TARGET_RESOURCE 
        = new UCMAttributeDefinition(
                ATTR_RDPTargetResource,
                AttributeTO.DataType.STRING,
                null
            ).setCredentialTypes(
                    EnumConstant.ObjectClass.UCMCredential
            );
    
    /**
     * This counter and DEF_FAILED_UPDATING apply to the same six credential classes and set no
     * handler classes.
     */
    public static final UCMAttributeDefinition DEF_FAILED_VERIFYING 
        = new UCMAttributeDefinition(
                ATTR_FailedVerifying,
                AttributeTO.DataType.INTEGER,
                null
             ).setCredentialTypes(
                EnumConstant.ObjectClass.UCMCredential,
                EnumConstant.ObjectClass.UCMCredentialFunctionalAcct,
                EnumConstant.ObjectClass.UCMCredentialRoot,
                EnumConstant.ObjectClass.UCMCredentialPrivileged,
                EnumConstant.ObjectClass.UCMCredentialMultipart,
                EnumConstant.ObjectClass.UCMCredentialLinkedAccount
            );

    public static final UCMAttributeDefinition DEF_FAILED_UPDATING 
        = new UCMAttributeDefinition(
                ATTR_FailedUpdating,
                AttributeTO.DataType.INTEGER,
                null
            ).setCredentialTypes(
                EnumConstant.ObjectClass.UCMCredential,
                EnumConstant.ObjectClass.UCMCredentialFunctionalAcct,
                EnumConstant.ObjectClass.UCMCredentialRoot,
                EnumConstant.ObjectClass.UCMCredentialPrivileged,
                EnumConstant.ObjectClass.UCMCredentialMultipart,
                EnumConstant.ObjectClass.UCMCredentialLinkedAccount
        );

    /**
     * The order matters to getAttributeDefinition, because the first definition whose name matches
     * is returned.
     */
    private static final UCMAttributeDefinition[] ATTRIBUTE_DEFINITIONS = 
        new UCMAttributeDefinition[] {
            DEF_PRIVILEGE_TYPE,
            DEF_FUNCTIONAL_ACCOUNT,
            DEF_FUNCTIONAL_CISCO_ACCOUNT,
            DEF_SHARED_ROOT_ACCOUNT,
            DEF_ENABLED_CREDENTIAL,
            DEF_RDP_TARGET_RESOURCE,
            DEF_FAILED_VERIFYING,
            DEF_FAILED_UPDATING,
    };
    
    public UCMAttributeDefinition[] getAttributeDefinitions() {
        // Returns the static array itself, shared by every instance.
        return ATTRIBUTE_DEFINITIONS;
    }
    
    public UCMAttributeDefinition getAttributeDefinition(String name) {
        // Exact, case-sensitive name match; returns null when no definition uses the name.
        for(UCMAttributeDefinition definition : ATTRIBUTE_DEFINITIONS) {
            if (definition.getName().equals(name)) {
                return definition;
            }
        }
        return null;
    }

    public boolean isAllowConcurrentCheckout() {
        // When the attribute is absent, concurrent checkout counts as allowed. addCheckoutEntry
        // reads this value twice.
        UCMAttributeTO attribute = getAttribute( ATTR_AllowConcurrentCheckout );
        return attribute == null?  true : attribute.getBooleanValue();
    }
    
    public void setAllowConcurrentCheckout( boolean value ) {
        // Stored as a boolean attribute (type 4), so it also marks the object dirty.
        setAttribute( ATTR_AllowConcurrentCheckout, value );
    }

    public void setLastApproved(String uuid, Date date) {
        // Writes two separate attributes, the approver UUID and then the time, and each write
        // marks the object dirty.
        this.setLastApprovedByUUID(uuid);
        this.setLastApprovedTime(date);
    }

    public boolean isCheckoutableCheckinOverdue() {
        return isCheckoutableCheckinOverdue;
    }

    public void setCheckoutableCheckinOverdue(boolean isCheckoutableCheckinOverdue) {
        // Read by addCheckoutEntry. This setter does not mark the object dirty.
        this.isCheckoutableCheckinOverdue = isCheckoutableCheckinOverdue;
    }

    public boolean isAllowMultipleRequest() {
        return allowMultipleRequest;
    }


    public void setAllowMultipleRequest(boolean allowMultipleRequest) {
        this.allowMultipleRequest = allowMultipleRequest;
    }

    public boolean isHasFunctCred() {
        return isHasFunctCred;
    }
    public void setHasFunctCred(boolean isHasFunctCred) {
        this.isHasFunctCred = isHasFunctCred;
    }
    
    public String getFunctId() {
        return functId;
    }
    public void setFunctId(String functId) {
        this.functId = functId;
    }
    public Password getFunctPwd() {
        return functPwd;
    }
    public void setFunctPwd(Password functPwd) {
        this.functPwd = functPwd;
    }
    public String getSuId() {
        return suId;
    }
    public void setSuId(String suId) {
        this.suId = suId;
    }
    public Password getSuPwd() {
        return suPwd;
    }
    public void setSuPwd(Password suPwd) {
        this.suPwd = suPwd;
    }
    public boolean isHasSuCred() {
        return isHasSuCred;
    }
    public void setHasSuCred(boolean isHasSuCred) {
        this.isHasSuCred = isHasSuCred;
    }
    public String getTrHandlerClass() {
        // Returns an empty string instead of null when no target resource object has been set.
        return targetResource != null ? targetResource.getHandlerClass() : "";
    }

    public boolean isCredIsSu() {
        return isCredIsSu;
    }

    public void setCredIsSu(boolean isCredIsSu) {
        this.isCredIsSu = isCredIsSu;
    }

    public UCMCredCommandRestrictionTO getCommandRestriction() {
        return commandRestriction;
    }

    public void setCommandRestriction(UCMCredCommandRestrictionTO commandRestriction) {
        this.commandRestriction = commandRestriction;
    }

    public boolean isSupportCommandRestriction() {
        return isSupportCommandRestriction;
    }

    public void setSupportCommandRestriction(boolean isSupportCommandRestriction) {
        this.isSupportCommandRestriction = isSupportCommandRestriction;
    }

    public PasswordTargetResourceTO getTargetResource() {
        return targetResource;
    }

    public void setTargetResource(PasswordTargetResourceTO targetResource) {
        this.targetResource = targetResource;
    }

    public PasswordSafeTO getSafe() {
        return safe;
    }

    public void setSafe(PasswordSafeTO safe) {
        this.safe = safe;
    }

    public List<UCMCredentialPrivilegeTO> getCurrentApprovers() {
        return currentApprovers;
    }

    public void setCurrentApprovers(List<UCMCredentialPrivilegeTO> currentApprovers) {
        this.currentApprovers = currentApprovers;
    }
}
