/*
 * Holds one credential request as a transfer object: scalar workflow fields marked with @Property,
 * lazily loaded lists of approvers, custodians, change history, credentials, relations and
 * attributes, and plain fields that callers fill in. Many settings are kept not in fields but as
 * named entries of the attributes list. getAttribute finds the first entry with a name, the typed
 * setAttribute overloads update that entry or create one through createAttribute, and typed
 * getters such as getCheckOutDuration or getLoginStrategy read it back with a default. The setters
 * for UUID, title, creator, times, workflow fields and approval levels raise a dirty flag that
 * markClean clears. Derived views such as overdue credentials, the last approval and the request
 * comment are computed on every call by scanning the credentials or the change history.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ISimplePersistentObject;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.Password;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * UcmRequest is a request for credentials. UCMRequest has one-to-many relationship with
 * UCMCredential.
 */
public class UCMRequestTO implements ISimplePersistentObject, Comparable<UCMRequestTO> {

    /**
     * Attribute name under which getCheckOutDuration and setCheckOutDuration keep the checkout
     * duration in hours; only this text is compared by getAttribute.
     */
    public static final String ATTR_CheckOutDuration = "CheckOutDuration";
    /**
     * Attribute name for the extra hours added to the checkout duration. Its text differs in
     * spelling from the constant's name, and only the text is matched, so changing it would stop
     * attributes that already carry this name from being found.
     */
    public static final String ATTR_CheckoutDurationExtension = "CheckOutDurationExtention";
    
    /** Attribute name of the checkout resource IPs. */
	public static final String ATTR_ResourceIp = "ResourceIp";

    private static final long serialVersionUID = 1L;

    /**
     * Identity of the request: equals, hashCode and createAttribute all use it, and setUUID raises
     * the dirty flag.
     */
    @Property
    private String UUID;

    @Property
    private String title;

    @Property
    private String workflowName;

    @Property
    private long workflowId;

    /**
     * Workflow state as an int; toString renders it through IUCMConstant.WorkflowState.valueOf.
     */
    @Property
    private int intWorkflowState;

    @Property
    private int currentApprovalLevel;

    @Property
    private int requiredApprovalLevels;

    @Property
    private String creatorUUID;

    @Property
    private Date createdTime;

    @Property
    private String lastModifierUUID;

    @Property
    private Date lastModifiedTime;

    /**
     * Starts at -1, and unlike the other scalar setters, setVersion does not raise the dirty flag.
     */
    @Property
    private long version = -1;

    /**
     * The approver and custodian lists are replaced whole by their setters, which leave the dirty
     * flag unchanged.
     */
    @Property(entryType = PrincipalTO.class)
    private LazyLoadedList<PrincipalTO> listNextApprovers = new LazyLoadedList<PrincipalTO>();

    @Property(entryType = PrincipalTO.class)
    private LazyLoadedList<PrincipalTO> listNextCustodians = new LazyLoadedList<PrincipalTO>();

    /**
     * getRequestComment and getRequestReason take the first matching entry in list order, so the
     * order of this list decides their results, while getLastApprovedHistory ranks entries by
     * sequence instead.
     */
    @Property(entryType = UCMRelationTO.class)
    private LazyLoadedList<UCMRelationTO> changeHistory = new LazyLoadedList<UCMRelationTO>();

    /**
     * Scanned by getCheckinOverdueCredential; addCredentials appends to this same list.
     */
    @Property(entryType = UCMCredentialTO.class)
    private LazyLoadedList<UCMCredentialTO> credentials = new LazyLoadedList<UCMCredentialTO>();

    @Property(entryType = UCMRelationTO.class)
    private LazyLoadedList<UCMRelationTO> credentialRelations = new LazyLoadedList<UCMRelationTO>();

    /**
     * Named entries that back many typed getters and setters; several entries may share one name
     * for multi-valued settings such as resource IPs.
     */
    @Property(entryType = UCMAttributeTO.class)
    private LazyLoadedList<UCMAttributeTO> attributes = new LazyLoadedList<UCMAttributeTO>();

    /**
     * Created empty and never reassigned, since there is no setter; callers fill its action lists
     * through getWorkflowInfo.
     */
    @Property(type = WorkflowInfo.class)
    private WorkflowInfo workflowInfo = new WorkflowInfo();

    /**
     * Raised by the scalar setters and setFrom, and cleared by markClean. Attribute, list and
     * transient field changes do not raise it, and neither does setVersion.
     */
    private boolean dirty = false;

    // Transient fields

    private String comment;

    private String reason;

    private String requestIP;

    private Date checkoutStartTime;

    private Date checkoutEndTime;
	private Date checkoutExpiryTime;
	private int pwdDisplayTime;

	private boolean isRequestCommentMandatory;
	private boolean isApproveRejectCommentMandatory;
	private boolean isHideVerifyLoginInCreatingRequest;
	private int requestSavePurpose = 0;
    private String ucmAutoLoginUrl;
    private int maxCheckoutDuration;
    private String nextApproverUuid;
    
	private String custodianUuid;

    private boolean allowApproverSelection;
    private String[] availableCheckoutReason;
    @Property
    private UCMCheckoutAttributeTO checkoutAttribute;
    
    private UCMLoginStrategyTO availableLoginStrategy;
    private UCMResourceTO resource;
    
    /** Whether the current user may approve this request. */
    private boolean allowApproval = false;
    

    /**
     * Kept as a boolean attribute rather than a field, so it does not raise the dirty flag.
     */
    public void setSharedRootEnabled(boolean isEnabled) {
        setAttribute("checkout.withSharedRoot", isEnabled);
    }

    /**
     * An absent attribute reads as false.
     */
    public boolean isSharedRootEnabled() {
        UCMAttributeTO attr = getAttribute("checkout.withSharedRoot");
        return attr == null ? false : attr.getBooleanValue();
    }

    public Date getCheckoutStartTime()
	{
		return checkoutStartTime;
	}

	public void setCheckoutStartTime(Date checkoutStartTime)
	{
		this.checkoutStartTime = checkoutStartTime;
	}
    
	public Date getCheckoutEndTime()
	{
		return checkoutEndTime;
	}

	public void setCheckoutEndTime(Date checkoutEndTime)
	{
		this.checkoutEndTime = checkoutEndTime;
	}

    public LazyLoadedList<UCMRelationTO> getChangeHistory() {
        return changeHistory;
    }

    public void setChangeHistory(LazyLoadedList<UCMRelationTO> changeHistory) {
        this.changeHistory = changeHistory;
    }

    public LazyLoadedList<UCMAttributeTO> getAttributes() {
        return attributes;
    }

    /**
     * Linear scan that returns the first entry whose name equals the argument, or null. Each entry
     * needs a non-null name, because getName() is dereferenced. When names repeat, later entries
     * are not reached here; getAttributes(String) returns all of them.
     */
    public UCMAttributeTO getAttribute(String name) {
        for (int i = 0; i < attributes.size(); i++) {
            UCMAttributeTO attribute = attributes.get(i);
            if (attribute.getName().equals(name)) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Get attribute string value.
     * @param name The attribute name.
     * @return The String attribute value.
     */
    public String getAttributeStringValue(String name) {
        // Null when the attribute is absent; otherwise the entry's string value as it is stored.
        UCMAttributeTO attr = getAttribute(name);
        if(attr!=null) {
        	return attr.getStringValue();
        }
        return null;
    }
    
    /**
     * Get multiple attributes with same name. (E.g.:get resource's ip list)
     * @param name
     * @return list UCMAttributeTO
     */
    public List<UCMAttributeTO> getAttributes(String name) {
    	// Returns a new list that is empty when nothing matches and keeps the matches in the order
    	// of the attributes list; adding to it or removing from it leaves the request's list
    	// unchanged.
    	List<UCMAttributeTO> res = new ArrayList<UCMAttributeTO>();
        for (int i = 0; i < attributes.size(); i++) {
            UCMAttributeTO attribute = attributes.get(i);
            if (attribute.getName().equals(name)) {
            	res.add(attribute);
            }
        }
        return res;
    }
    
    /**
     * Appends a new entry stamped with the request's current UUID and the UCMRequest object class;
     * a later setUUID does not update entries created before it. No type code is set here, and
     * there is no check for an existing entry with the same name.
     */
    public UCMAttributeTO createAttribute(String name) {
        UCMAttributeTO attribute = new UCMAttributeTO();
        attribute.setUUID(this.getUUID());
        attribute.setObjectClass(EnumConstant.ObjectClass.UCMRequest.name());
        attribute.setName(name);
        attributes.add(attribute);
        return attribute;
    }

    /**
     * Same as createAttribute(String), but also records a position; setAttribute(String, List)
     * uses it to number multi-valued entries from 0.
     */
    public UCMAttributeTO createAttribute(String name,int sequence) {
        UCMAttributeTO attribute = new UCMAttributeTO();
        attribute.setUUID(this.getUUID());
        attribute.setObjectClass(EnumConstant.ObjectClass.UCMRequest.name());
        attribute.setName(name);
        attribute.setSequence(sequence);
        attributes.add(attribute);
        return attribute;
    }
    
    /**
     * The typed setters share one pattern: they reuse the first entry with the name, or they
     * create one and set its type code. The type code is written only on creation, so an existing
     * entry of that name keeps its earlier type while it takes the new value.
     */
    public void setAttribute(String name, boolean value) {
        UCMAttributeTO attr = getAttribute(name);
        if (attr == null) {
            attr = this.createAttribute(name);
            attr.setType(4);
        }
        attr.setBooleanValue(value);
    }
    
    

    public void setAttribute(String name, String value) {
        UCMAttributeTO attr = getAttribute(name);
        if (attr == null) {
            attr = this.createAttribute(name);
            attr.setType(1);
        }
        attr.setStringValue(value);
    }
    
    /** Replaces all values of a multi-valued attribute. **/
    public void setAttribute(String name, List<String> values) {
    	// This local list hides the field and serves only to check whether any entry with the name
    	// exists.
    	List<UCMAttributeTO> attributes = getAttributes(name);
    	int sequence = 0;
    	if(attributes!=null && attributes.size()> 0){
    		// removeAttribute drops one match per call, so looping until it returns null removes
    		// every entry with the name.
    		while (removeAttribute(name) != null) {
    		}
    	}
    	// Values are recreated as new entries with sequences 0, 1, 2 for a list of three IPs. An
    	// empty list leaves no entry with the name at all. These entries get no type code.
    	for(String value: values){
    		 UCMAttributeTO attribute = createAttribute(name, sequence);
    		 attribute.setStringValue(value);
    		 sequence++;
    	}
    }

    public void setAttribute(String name, int value) {
        UCMAttributeTO attr = getAttribute(name);
        if (attr == null) {
            attr = this.createAttribute(name);
            attr.setType(2);
        }
        attr.setIntValue(value);
    }

    public void setAttribute(String name, Date value) {
        UCMAttributeTO attr = getAttribute(name);
        if (attr == null) {
            attr = this.createAttribute(name);
            attr.setType(3);
        }  
        attr.setTimestampValue(value);
    }

    public void setAttribute(String name, Password value) {
        UCMAttributeTO attr = getAttribute(name);
        if (attr == null) {
            attr = this.createAttribute(name);
            attr.setType(101);
        }
        attr.setPassword(value);
    }

    /**
     * Removes and returns only the first entry with the name, or null when there is none; callers
     * that must remove every match loop, as setAttribute(String, List) does.
     */
    public UCMAttributeTO removeAttribute(String name) {
       for (int i = 0; i < attributes.size(); i++) {
            UCMAttributeTO attribute = attributes.get(i);
            if (attribute.getName().equals(name)) {
                attributes.remove(i);
                return attribute;
            }
        }
       return null;
    }
    
    /**
     * @return Returns the createdTime.
     */
    public Date getCreatedTime() {
        return createdTime;
    }

    /**
     * @param createdTime The createdTime to set.
     */
    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
        dirty = true;
    }

    /**
     * @return Returns the creatorUUID.
     */
    public String getCreatorUUID() {
        return creatorUUID;
    }

    /**
     * @param creatorUUID The creatorUUID to set.
     */
    public void setCreatorUUID(String creatorUUID) {
        this.creatorUUID = creatorUUID;
        dirty = true;
    }

    /**
     * @return Returns the intWorkflowState.
     */
    public int getIntWorkflowState() {
        return intWorkflowState;
    }

    /**
     * @param intState The intState to set.
     */
    public void setIntWorkflowState(int intState) {
        this.intWorkflowState = intState;
        dirty = true;
    }

    /**
     * @return Returns the lastModifiedTime.
     */
    public Date getLastModifiedTime() {
        return lastModifiedTime;
    }

    /**
     * @param lastModifiedTime The lastModifiedTime to set.
     */
    public void setLastModifiedTime(Date lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
        dirty = true;
    }

    /**
     * @return Returns the lastModifierUUID.
     */
    public String getLastModifierUUID() {
        return lastModifierUUID;
    }

    /**
     * @param lastModifierUUID The lastModifierUUID to set.
     */
    public void setLastModifierUUID(String lastModifierUUID) {
        this.lastModifierUUID = lastModifierUUID;
        dirty = true;
    }

    /**
     * @return Returns the UUID.
     */
    public String getUUID() {
        return UUID;
    }

    /**
     * @param uuid The UUID to set.
     */
    public void setUUID(String uuid) {
        this.UUID = uuid;
        dirty = true;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(long workflowId) {
        this.workflowId = workflowId;
        dirty = true;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
        dirty = true;
    }

    /**
     * @return Returns the currentApprovalLevel.
     */
    public int getCurrentApprovalLevel() {
        return currentApprovalLevel;
    }

    /**
     * @param currentApprovalLevel The currentApprovalLevel to set.
     */
    public void setCurrentApprovalLevel(int currentApprovalLevel) {
        this.currentApprovalLevel = currentApprovalLevel;
        dirty = true;
    }

    /**
     * @return Returns the requiredApprovalLevels.
     */
    public int getRequiredApprovalLevels() {
        return requiredApprovalLevels;
    }

    /**
     * @param requiredApprovalLevels The requiredApprovalLevels to set.
     */
    public void setRequiredApprovalLevels(int requiredApprovalLevels) {
        this.requiredApprovalLevels = requiredApprovalLevels;
        dirty = true;
    }

    public LazyLoadedList<UCMCredentialTO> getCredentials() {
        return credentials;
    }

    /**
     * Add a credential transfer object
     * 
     * @param credential
     */
    public void addCredentials(UCMCredentialTO credential) {
        // Appends without checking for duplicates and does not raise the dirty flag.
        credentials.add(credential);
    }

    /**
     * Set properties from another UCM Request.
     * 
     * @param other
     */
    public void setFrom(UCMRequestTO other) {
        // Copies the workflow state, title, approval levels, creator, modifier, times, workflow id
        // and the transient comment. UUID, version, workflow name, lists and attributes stay as
        // they were. The Date fields are shared by reference with other, not copied.
        intWorkflowState = other.intWorkflowState;
        title = other.title;
        currentApprovalLevel = other.currentApprovalLevel;
        requiredApprovalLevels = other.requiredApprovalLevels;
        createdTime = other.createdTime;
        creatorUUID = other.creatorUUID;
        lastModifiedTime = other.lastModifiedTime;
        lastModifierUUID = other.lastModifierUUID;
        workflowId = other.workflowId;
        comment = other.comment;

        dirty = true;
    }

    /**
     * @return Returns the title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title The title to set.
     */
    public void setTitle(String title) {
        this.title = title;
        dirty = true;
    }

    public int getCheckOutDuration() {
        // Hours of checkout, or 0 when the attribute is absent; getAttribute runs twice and scans
        // the list each time.
        return this.getAttribute(ATTR_CheckOutDuration) == null ? 0 : this.getAttribute(ATTR_CheckOutDuration)
                .getIntValue();
    }

    public void setCheckOutDuration(int hours) {
        this.setAttribute(ATTR_CheckOutDuration, hours);
    }

    public int getCheckOutDurationExtention() {
        // Extra hours, or 0 when absent; getCheckinOverdueCredential adds them to the duration.
        return this.getAttribute(ATTR_CheckoutDurationExtension) == null ? 0 : this.getAttribute(ATTR_CheckoutDurationExtension)
                .getIntValue();
    }
    
    public void setCheckOutDurationExtension(int hours) {
        this.setAttribute(ATTR_CheckoutDurationExtension, hours);
    }
   
    /**
     * Attribute name of the number of times to display password.
     */
    public final static String _ATTR_PasswordDisplayCounter = "_PasswordDisplayCounter";
    
    /**
     * Number of times to display password.
     * @return the counter, 3 if not set
     */
    public int getPasswordDisplayCounter() {
        // Defaults to 3 when the attribute is absent, whereas the duration getters default to 0.
        return this.getAttribute(_ATTR_PasswordDisplayCounter) == null ? 3 : this
                .getAttribute(_ATTR_PasswordDisplayCounter).getIntValue();
    }

    /**
     * Number of times to display password.
     * @param counter
     */
    public void setPasswordDisplayCounter(int counter) {
        this.setAttribute(_ATTR_PasswordDisplayCounter, counter);
    }

    public WorkflowInfo getWorkflowInfo() {
        return workflowInfo;
    }

    public static class WorkflowInfo implements ITransferObject {
        private static final long serialVersionUID = 1L;
        /**
         * The getters return these lists themselves, so callers add actions to them in place;
         * there are no setters.
         */
        private ArrayList<IUCMConstant.WorkflowAction> validatedActions = new ArrayList<IUCMConstant.WorkflowAction>();
        private ArrayList<IUCMConstant.WorkflowAction> invalidatedActions = new ArrayList<IUCMConstant.WorkflowAction>();

        public ArrayList<IUCMConstant.WorkflowAction> getValidatedActions() {
            return validatedActions;
        }

        public ArrayList<IUCMConstant.WorkflowAction> getInvalidatedActions() {
            return invalidatedActions;
        }

    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public void markClean() {
        dirty = false;
    }

    public LazyLoadedList<UCMRelationTO> getCredentialRelations() {
        return credentialRelations;
    }

    /**
     * @return List of credentials that their check-in is overdue
     */
    public List<UCMCredentialTO> getCheckinOverdueCredential() {
        // Reads the clock once, so every credential is measured against the same instant.
        long currentTime = System.currentTimeMillis();
        List<UCMCredentialTO> checkInOverdueCredentials = new ArrayList<UCMCredentialTO>();

        LazyLoadedList<UCMCredentialTO> thisCredentials = this.getCredentials();
        for (int i = 0; i < thisCredentials.size(); i++) {
            // Each credential needs a non-null last checkout time. Duration plus extension in
            // hours is turned into milliseconds: 2 + 1 hours give 10,800,000 ms, so a credential
            // checked out 4 hours ago (14,400,000 ms) is overdue.
            UCMCredentialTO credential = thisCredentials.get(i);
            // Time since last check out
            long diff = currentTime - credential.getLastCheckedOutTime().getTime();
            // Max waiting time for check-in, in hours
            long maxCheckoutTime = this.getCheckOutDuration() + this.getCheckOutDurationExtention();
            //convert maxCheckoutTime to milliseconds
            maxCheckoutTime = maxCheckoutTime * 60l * 60l * 1000l;
            
            // The comparison is strict, so a credential exactly at the limit is not yet overdue.
            // With neither attribute set the limit is 0, and any credential checked out before the
            // current instant counts.
            if (diff > maxCheckoutTime) {
                checkInOverdueCredentials.add(credential);
            }
        }
        return checkInOverdueCredentials;
    }

    /**
     * @return Returns the comment.
     */
    public String getComment() {
        return comment;
    }

    /**
     * @param comment The comment to set.
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * @return Returns the reason.
     */
    public String getReason() {
        return reason;
    }

    /**
     * @param reason The reason to set.
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * @return Returns the requestIP.
     */
    public String getRequestIP() {
        return requestIP;
    }

    /**
     * @param requestIP The requestIP to set.
     */
    public void setRequestIP(String requestIP) {
        this.requestIP = requestIP;
    }

    /** for sort collection of UCMRequestTO order by descending */
    @Override
    public int compareTo(UCMRequestTO o) {
        // Sorts newest first, and both created times must be non-null. Example: if this was
        // created at 1,000 ms and o at 4,000 ms, diff is -3,000 and the result is 3,000, so this
        // sorts after the newer o. Differences outside the int range return 1 or -1 before the
        // cast, so narrowing never flips the sign.
        long thisTime = this.getCreatedTime().getTime();
        long oTime = o.getCreatedTime().getTime();
        long diff = thisTime - oTime;
        if (diff < Integer.MIN_VALUE)
            return 1;
        if (diff > Integer.MAX_VALUE)
            return -1;
        return -(int) (diff);
    }

    @Override
    public String toString() {
        // Reads the fields directly and renders the state through
        // IUCMConstant.WorkflowState.valueOf.
        StringBuffer sb = new StringBuffer();
        sb.append("Request {");
        sb.append("dirty=").append(this.dirty).append(",");

        sb.append("uuid=").append(getUUID());
        sb.append("id=").append(getWorkflowId()).append(",");

        sb.append("title=").append(getTitle()).append(",");

        sb.append("createdBy=").append(this.creatorUUID).append(",");
        sb.append("curApprovalLevel=").append(this.currentApprovalLevel).append(",");
        sb.append("requiredApprovalLevel=").append(this.requiredApprovalLevels).append(",");
        sb.append("state=").append(IUCMConstant.WorkflowState.valueOf(this.getIntWorkflowState())).append("}");

        return sb.toString();
    }
    
    /**
     * Login Strategy Type for the request.
     * @return the login strategy, or an empty string if not set
     */
    public String getLoginStrategy() {
        // Returns an empty string, never null, when the attribute or its string value is absent;
        // the SSO, client type and resource getters below follow the same rule.
        UCMAttributeTO attr = getAttribute("checkout.loginStrategy");
        if(attr!=null){
            String val = attr.getStringValue();
            if(val != null){
                return val;
            }
        }
        return "";
    }
    
    /**
     * Login Strategy Type for the request.
     * @param loginStrategy
     */
    public void setLoginStrategy(String loginStrategy) {
        this.setAttribute("checkout.loginStrategy", loginStrategy);
    }
    
    /**
     * @return SSO protocol for browser i.e. http | https
     */
    public String getCheckOutSsoProtocol() {
        UCMAttributeTO attr = getAttribute("checkout.ssoProtocol");
        if(attr!=null){
            String val = attr.getStringValue();
            if(val != null){
                return val;
            }
        }
        return "";
    }
    
    /**
     * @param checkoutSsoProtocol SSO protocol for browser i.e. http | https
     */
    public void setCheckOutSsoProtocol(String checkoutSsoProtocol) {
        this.setAttribute("checkout.ssoProtocol", checkoutSsoProtocol);
    }
    
    /**
     * @return Port parameter for SSO protocol for browser i.e. 80 | 443 | ...
     */
    public String getCheckOutSsoProtocolPort() {
        UCMAttributeTO attr = getAttribute("checkout.ssoProtocolPort");
        if(attr!=null){
            String val = attr.getStringValue();
            if(val != null){
                return val;
            }
        }
        return "";
    }
    
    /**
     * @param checkoutSsoProtocolPort Port parameter for SSO protocol for browser i.e. 80 | 443 | ...
     */
    public void setCheckOutSsoProtocolPort(String checkoutSsoProtocolPort) {
        this.setAttribute("checkout.ssoProtocolPort", checkoutSsoProtocolPort);
    }
    
    /**
     *  set checkout client type such as browser name or command line
     */
    public void setClientType(String clientType) {
    	this.setAttribute("checkout.clientType", clientType);
    }

    /**
     *  get checkout client type such as browser name or command line
     */
    public String getClientType() {
        UCMAttributeTO attr = getAttribute("checkout.clientType");
        if(attr!=null){
            String val = attr.getStringValue();
            if(val != null){
                return val;
            }
        }
        return "";
    }
    
	public int getRequestSavePurpose()
	{
		return requestSavePurpose;
	}

	public void setRequestSavePurpose(int requestSavePurpose)
	{
		this.requestSavePurpose = requestSavePurpose;
	}
	
    /**
     * return last approved history
     */
    private UCMRelationTO getLastApprovedHistory(){
    	// Keeps only entries whose action, read from attr2Char32, is one of the three approve
    	// actions; null entries and entries without an action are skipped.
    	LazyLoadedList<UCMRelationTO> changeHistory = getChangeHistory();
		if (changeHistory != null)
		{
			//get last approved action.
			ArrayList<UCMRelationTO> lst = new ArrayList<UCMRelationTO>();
			for (int i = 0; i < changeHistory.size(); i++) 
			{
				UCMRelationTO relation = changeHistory.get(i);
				if (relation != null) 
				{
					String workflowAction = relation.getAttr2Char32();
					if (workflowAction != null && (workflowAction.equals(IUCMConstant.WorkflowAction.APPROVE.getName()) 
								|| workflowAction.equals(IUCMConstant.WorkflowAction.SELF_SERVICE_APPROVE.getName())
							    || workflowAction.equals(IUCMConstant.WorkflowAction.CUSTODIAN_APPROVE.getName())))
					{
						lst.add(relation);
					}
				}
			}

			// newest (highest sequence) first
			Collections.sort(lst, new Comparator<UCMRelationTO>() {
				@Override
				public int compare(UCMRelationTO o1, UCMRelationTO o2) {
					// Compares without subtracting, so large sequences cannot overflow; sequences
					// 100, 250 and 180 sort as 250, 180, 100.
					if (o2.getSequence()>o1.getSequence()) {
						 return 1;
					}
					else if (o1.getSequence()>o2.getSequence()) {
						return -1;
					}
					else {
						return 0;
					}
				}
			});
			// The entry with the highest sequence is returned, or null when there is no approval.
			return (lst.size()>0) ? lst.get(0) : null;
		}
		return null;
    }
    
    /**
     * @return time of the last approval, or null if none
     */
    public Date getLastApprovedTime()
	{
		UCMRelationTO relation = getLastApprovedHistory();
		if (relation != null) 
		{
			// The sequence is read as milliseconds since the epoch.
			return new Date(relation.getSequence());
		}
    	return null;
    }
    
    /**
     * @return UUID of the last approver, or an empty string if none
     */
    public String getLastApprovedByUuid()
	{

		UCMRelationTO relation = getLastApprovedHistory();
		if (relation != null) 
		{
			// The approver comes from UUID2 of the same entry, so this method and
			// getLastApprovedTime describe one approval.
			return relation.getUUID2();
		}
    	return "";
    }

	public boolean isRequestCommentMandatory()
	{
		return isRequestCommentMandatory;
	}

	public void setRequestCommentMandatory(boolean isRequestCommentMandatory)
	{
		this.isRequestCommentMandatory = isRequestCommentMandatory;
	}

	public boolean isApproveRejectCommentMandatory()
	{
		return isApproveRejectCommentMandatory;
	}

	public void setApproveRejectCommentMandatory(
			boolean isApproveRejectCommentMandatory)
	{
		this.isApproveRejectCommentMandatory = isApproveRejectCommentMandatory;
	}

	public boolean isHideVerifyLoginInCreatingRequest()
	{
		return isHideVerifyLoginInCreatingRequest;
	}

	public void setHideVerifyLoginInCreatingRequest(
			boolean isHideVerifyLoginInCreatingRequest)
	{
		this.isHideVerifyLoginInCreatingRequest = isHideVerifyLoginInCreatingRequest;
	}

	public Date getCheckoutExpiryTime()
	{
		return checkoutExpiryTime;
	}

	public void setCheckoutExpiryTime(Date chechkoutExpairyTime)
	{
		this.checkoutExpiryTime = chechkoutExpairyTime;
	}

    public String getUcmAutoLoginUrl() {
        return ucmAutoLoginUrl;
    }

    public void setUcmAutoLoginUrl(String ucmAutoLoginUrl) {
        this.ucmAutoLoginUrl = ucmAutoLoginUrl;
    }

	public int getMaxCheckoutDuration()
	{
		return maxCheckoutDuration;
	}

	public void setMaxCheckoutDuration(int maxCheckoutDuration)
	{
		this.maxCheckoutDuration = maxCheckoutDuration;
	}
	

	public int getPwdDisplayTime()
	{
		return pwdDisplayTime;
	}

	public void setPwdDisplayTime(int pwdDisplayTime)
	{
		this.pwdDisplayTime = pwdDisplayTime;
	}

    public String getNextApproverUuid() {
        return nextApproverUuid;
    }
    
    public String getCustodianUuid() {
        return custodianUuid;
    }

    public void setCustodianUuid(String custodianUuid) {
        this.custodianUuid = custodianUuid;
    }
    public void setNextApproverUuid(String nextApproverUuid) {
        this.nextApproverUuid = nextApproverUuid;
    }

    public boolean isAllowApproverSelection() {
        return allowApproverSelection;
    }

    public void setAllowApproverSelection(boolean allowApproverSelection) {
        this.allowApproverSelection = allowApproverSelection;
    }

    /**
     * @return the listNextApprovers
     */
    public LazyLoadedList<PrincipalTO> getListNextApprovers() {
        return listNextApprovers;
    }
    
    /**
     * @param listNextApprovers the listNextApprovers to set
     */
    public void setListNextApprovers(LazyLoadedList<PrincipalTO> listNextApprovers) {
        this.listNextApprovers = listNextApprovers;
    }
    
    /**
     * @return the listNextCustodians
     */
    public LazyLoadedList<PrincipalTO> getListNextCustodians() {
        return listNextCustodians;
    }

    /**
     * @param listNextCustodians the listNextCustodians to set
     */
    public void setListNextCustodians(LazyLoadedList<PrincipalTO> listNextCustodians) {
        this.listNextCustodians = listNextCustodians;
    }

    public String[] getAvailableCheckoutReason() {
        return availableCheckoutReason;
    }

    public void setAvailableCheckoutReason(String[] availableCheckoutReason) {
        this.availableCheckoutReason = availableCheckoutReason;
    }

    /**
     * @return the checkoutAttribute
     */
    public UCMCheckoutAttributeTO getCheckoutAttribute() {
        return checkoutAttribute;
    }

    /**
     * @param checkoutAttribute the checkoutAttribute to set
     */
    public void setCheckoutAttribute(UCMCheckoutAttributeTO checkoutAttribute) {
        this.checkoutAttribute = checkoutAttribute;
    }
    
    /**
     * Get Actual Resource IPs for the request's resource 
     * @return List ip list
     *      List String
     */
    public List<String> getActualResourceIps(){
    	 List<String> actualResourceIps = new ArrayList<String>();
    	 // Values come in the order of the attributes list, one per ResourceIp entry;
    	 // setAttribute(String, List) appends them in the order given, so a written list reads
    	 // back in the same order.
    	 List<UCMAttributeTO> attributes = getAttributes(ATTR_ResourceIp);
    	 if(attributes!= null && attributes.size()>0){
    		 for(UCMAttributeTO attribute: attributes){
    			 actualResourceIps.add(attribute.getStringValue());
    		 }
    	 }
         return actualResourceIps;
    }
    
    public String getResourceUuid() {
        // The resource UUID is kept in the "Resource" attribute, and an empty string is returned
        // when it is absent.
        UCMAttributeTO attr = getAttribute("Resource");
        if(attr!=null){
            String val = attr.getStringValue();
            if(val != null){
                return val;
            }
        }
        return "";
    }
    
    
    public void setResourceUuid(String uuid) {
    	this.setAttribute("Resource", uuid);
    }

    public UCMLoginStrategyTO getAvailableLoginStrategy() {
        return availableLoginStrategy;
    }

    public void setAvailableLoginStrategy(UCMLoginStrategyTO availableLoginStrategy) {
        this.availableLoginStrategy = availableLoginStrategy;
    }

    public UCMResourceTO getResource() {
        return resource;
    }

    public void setResource(UCMResourceTO resource) {
        this.resource = resource;
    }
    
    /**
     * get request comment from the REQUEST action in the change history
     * 
     * @return the comment, or an empty string if not found
     */
    public String getRequestComment() {
        String res = "";

        LazyLoadedList<UCMRelationTO> rels = this.getChangeHistory();
        if (null == rels) {
            return res;
        }

        // Entries with a null or empty action are skipped. The first REQUEST entry in list order
        // supplies the comment and ends the loop; without one the result stays an empty string.
        for (int i = 0; i < rels.size(); i++) {
            UCMRelationTO rel = rels.get(i);
            UCMRelationTO.ChangeHistoryFacade cf = rel.asChangeHistory;

            String action = cf.getAction();
            if (null == action || action.isEmpty()) {
                continue;
            }

            if (action.equals(IUCMConstant.WorkflowAction.REQUEST.getName())) {
                res = cf.getComment();
                break;
            }        
        }
        return res;
    }
    
    /**
     * get request reason, the first non-empty reason in the change history
     * 
     * @return the reason
     */
    public String getRequestReason() {
        String res = "";

        LazyLoadedList<UCMRelationTO> rels = this.getChangeHistory();
        if (null == rels) {
            return res;
        }

        for (int i = 0; i < rels.size(); i++) {
            UCMRelationTO rel = rels.get(i);
            UCMRelationTO.ChangeHistoryFacade cf = rel.asChangeHistory;

            // res is overwritten on each pass, so when no entry has a non-empty reason, the last
            // entry's reason is returned as it is; only an empty history yields the initial empty
            // string.
            res = cf.getReason();
            if (null != res && !res.isEmpty()) {
                break;
            }
            
        }
        return res;
    }
    
    /**
     * Requests are equal when their UUIDs are equal.
     * 
     * @param obj
     * @return
     */
    @Override
    public boolean equals(Object obj)
    {
    	// Equality rests only on the UUID. A request with a null UUID equals only itself, and a
    	// null argument or an argument of another type is not equal. hashCode matches.
    	if (this == obj) {
    		return true;
    	}
    	if (!(obj instanceof UCMRequestTO)) {
    		return false;
    	}
    	String uuid = this.getUUID();
    	return uuid != null && uuid.equals(((UCMRequestTO)obj).getUUID());
    }

    @Override
    public int hashCode()
    {
    	String uuid = this.getUUID();
    	// A null UUID hashes to 0.
    	return uuid == null ? 0 : uuid.hashCode();
    }

	public boolean isAllowApproval() {
		return allowApproval;
	}

	public void setAllowApproval(boolean allowApproval) {
		this.allowApproval = allowApproval;
	}
}
