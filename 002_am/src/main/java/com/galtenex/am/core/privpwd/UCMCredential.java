/*
 * Wraps a credential transfer object and gives it server-side behavior. Most accessors read or
 * write the wrapped object directly, and it is the only state the wrapper holds. On top of that
 * the class runs the checkout and check-in workflow transitions, validates checkout requests,
 * pushes new passwords to the target resource and decides when a password has expired. It also
 * grants roles and collects approver emails and phone numbers, and finds same-user credentials on
 * linked connectors. Related objects are resolved by UUID: the safe, the target resource and the
 * gateway resource through the server context's cached repository, and the functional-id and
 * shared-root credentials through a new repository under the server session.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.PasswordTargetResourceTO;
import com.galtenex.am.dto.bean.UCMAttributeTO;
import com.galtenex.am.dto.bean.UCMCheckoutEntryTO;
import com.galtenex.am.dto.bean.UCMCredentialPrivilegeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMCredentialTagDescriptor;
import com.galtenex.am.dto.bean.UCMObjectClassPersistenceMapping;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.QueryUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class UCMCredential implements IUCMCredential {

	/**
	 * Every getter and setter reads or writes this transfer object, and toCredentialTO hands out
	 * this same instance. A change made through either the wrapper or the returned object is
	 * therefore seen by both.
	 */
	private UCMCredentialTO to;
	private static final Logger logger = Logger.getLogger(UCMCredential.class);
	
	/**
	 * Keeps the given transfer object by reference and does not copy it.
	 */
	public UCMCredential(UCMCredentialTO to) {
		this.to = to;
	}
	
	@Override
	public EnumConstant.ObjectStatus getObjectStatus() {
		return this.to.getObjectStatus();
		
	}	
	
	/**
	 * Stores the enum constant's name string as the status, so getStatus returns that name.
	 * getObjectStatus reads the status back through the transfer object.
	 */
	public void setObjectStatus(EnumConstant.ObjectStatus state){
		this.to.setStatus(state.name());
	}
	
	@Override
	public String getStatus() {
		return this.to.getStatus();
	}
	
	@Override
	public int getLastPasswordUpdateResult(){
		return this.to.getLastPasswordUpdateResult();
	}
	
	private void setLastPasswordUpdateResult(int result){
		this.to.setLastPasswordUpdateResult(result);
	}
	
	@Override
	public String getLastPasswordUpdateMsg(){
		return this.to.getLastPasswordUpdateMsg();
	}
	
	private void setLastPasswordUpdateMsg(String lastPasswordUpdateMsg){
		// Values over 256 characters are logged in full, with the credential id, before they are
		// cut down.
		if(lastPasswordUpdateMsg != null && lastPasswordUpdateMsg.length()>256){
			logger.warn("Attempt to save LastPasswordUpdateMsg longer than 256 chars:"+lastPasswordUpdateMsg+",cred id : "+getId());
		}
		// Keeps at most the first 256 characters. A 300-character message is stored as its
		// characters 0 to 255, while null and shorter strings are stored unchanged.
		this.to.setLastPasswordUpdateMsg((lastPasswordUpdateMsg != null && lastPasswordUpdateMsg.length()>256)?lastPasswordUpdateMsg.substring(0,256):lastPasswordUpdateMsg);
	}
	
	@Override
	public Date getLastPasswordUpdateTime(){
		return this.to.getLastPasswordUpdateTime();
	}
	
	private void setLastPasswordUpdateTime(Date lastPasswordUpdateTime){
		this.to.setLastPasswordUpdateTime(lastPasswordUpdateTime);
	}
	
	@Override
	public String getLastTestLoginMsg(){
		return this.to.getLastTestLoginMsg();
	}
	
	private void setLastTestLoginMsg(String lastTestLoginMsg){
		// Same 256-character rule as the password update message: the full text is logged and only
		// its first 256 characters are stored.
		if(lastTestLoginMsg != null && lastTestLoginMsg.length() > 256){
			logger.warn("Attempt to save LastTestLoginMsg longer than 256 chars:"+lastTestLoginMsg+",cred id : "+getId());
		}
		this.to.setLastTestLoginMsg((lastTestLoginMsg != null && lastTestLoginMsg.length() > 256)?lastTestLoginMsg.substring(0,256):lastTestLoginMsg);
	}
	
	@Override
	public Date getLastTestLoginTime(){
		return this.to.getLastTestLoginTime();
	}
	
	private void setLastTestLoginTime(Date lastTestLoginTime){
		this.to.setLastTestLoginTime(lastTestLoginTime);
	}
	
	@Override
	public int getLastTestLoginResult(){
		return this.to.getLastTestLoginResult();
	}
	
	private void setLastTestLoginResult(int s){
		this.to.setLastTestLoginResult(s);
	}

	@Override
	public int  getRequiredApprovalLevels() {
		return this.to.getRequiredApprovalLevels();
	}

	@Override
	public long getVersion() {		
		return this.to.getVersion();
	}

	@Override
	public String getDescription() {
		return this.to.getDescription();
	}
	
	@Override
	public void setDescription(String description) {
		this.to.setDescription(description);	
	}
	@Override
	public String getId() {
		return this.to.getId();
	}

	@Override
	public String getIdUpper() {
		return this.to.getIdUpper();
	}
	
	public int getIntWorkflowState() {
		return this.to.getIntWorkflowState();
	}
	
	@Override
	public IUCMConstant.WorkflowState getWorkflowState() {
		return this.to.getWorkflowState();
	}

	@Override
	public void setWorkflowState(IUCMConstant.WorkflowState state) {
		this.to.setWorkflowState(state);	
	}
	
	@Override
	public String getUUID() {
		return this.to.getUUID();
	}

	
	@Override
	public boolean isForceCheckIn() {
		return this.to.isForceCheckIn();
	}
	
	@Override
	public IUCMConstant.UsageMode getUsageMode() {
		return this.to.getUsageMode();
	}
	public int getIntUsageMode() {
		return this.to.getIntUsageMode();
	}


	@Override
	public EnumConstant.ObjectClass getObjectClass(){
		return this.to.getObjectClass();
	}

	@Override
	public String getValue() {
		return this.to.getValue();
	}
	
	/**
	 * Stores the raw credential value; setEncryptedPassword also writes through here, so getValue
	 * returns what it was given.
	 */
	public void setValue(String value) {
		this.to.setValue(value);
	}
	
	@Override
	public void setPasswordSafe(IPasswordSafe safe) {
		// Only the safe's UUID is kept; getPasswordSafe resolves it again on each call.
		this.to.setSafeUUID(safe.getUUID());
	}
	
	@Override
	public IPasswordSafe getPasswordSafe() {
		IServerContext ctx = J2seServerContext.getInstance();
		// A missing or empty safe UUID, as judged by TypeUtil.stringEmpty, yields null instead of
		// a repository lookup. isPasswordUpdateOnCheckInDisabled calls this result without a null
		// check.
		if( TypeUtil.stringEmpty(this.to.getSafeUUID(), true)){
			return null;
		}
		// Resolved through the cached object repository and cast to IPasswordSafe, so the UUID
		// must name a safe object.
		return (IPasswordSafe)ctx.getCachedObjectRepository().getObjectByUUID(this.to.getSafeUUID());
		
		
	}
	
	@Override
	public IPasswordTargetResource getTargetResource() {
		IServerContext ctx = J2seServerContext.getInstance();
		// An empty target resource UUID gives null. getCredentialInLinkedConnector checks for that
		// null and returns an empty list.
		if( TypeUtil.stringEmpty(this.to.getTargetResourceUUID(), true)){
			return null;
		}		
		return (IPasswordTargetResource)ctx.getCachedObjectRepository().getObjectByUUID(this.to.getTargetResourceUUID());
	
	}
	

	@Override
	public Collection<UCMCredentialPrivilege> getRoleAssignments() {
		// A null list on the transfer object is passed through as null instead of an empty
		// collection.
		LazyLoadedList<UCMCredentialPrivilegeTO> assignments = this.to.getRoleAssignments();
		if( assignments == null) return null;
		// Builds a new list on every call, wrapping each transfer entry with a 0L second argument.
		// Adding to or removing from the returned list does not change the stored assignments;
		// setRoleAssignments is used for that.
		List<UCMCredentialPrivilege> priviliges = new ArrayList<UCMCredentialPrivilege>();
		for( int i=0; i<assignments.size(); i++){
			priviliges.add(new UCMCredentialPrivilege(assignments.get(i), 0L));
		}		
		return priviliges;
	}
	@Override
	public void setRoleAssignments(Collection<UCMCredentialPrivilege> roleAssignments) {
		// Null clears the stored assignments entirely, which is the only way this method removes
		// entries.
		if( roleAssignments == null){
			this.to.setRoleAssignments(null);
			return;
		}
		// Given privileges are appended to the list the transfer object already holds rather than
		// replacing it. Because of this, assignRoleToPrincipal passes a list holding only the one
		// new privilege.
		LazyLoadedList<UCMCredentialPrivilegeTO> assignments = this.to.getRoleAssignments();
		
		Iterator<UCMCredentialPrivilege> privilegeIter = roleAssignments.iterator();
		while( privilegeIter.hasNext()){
			UCMCredentialPrivilege priv = privilegeIter.next();
			assignments.add(priv.toUCMCredentialPrivilegeTO());
		}		
		this.to.setRoleAssignments(assignments);			

	}
	
	
	@Override
	public LazyLoadedList<UCMRelationTO> getInterCredentialRelations() {
		return this.to.getInterCredentialRelations();
	}
		
	@Override
	public LazyLoadedList<UCMAttributeTO> getAttributes(){
		return this.to.getAttributes();
	}
	
	public void setAttributes(LazyLoadedList<UCMAttributeTO> attributes) {
		
		this.to.setAttributes(attributes);
					
	}
	@Override
	public UCMAttributeTO getAttribute(String name) {
		return this.to.getAttribute(name);
	}

	
	@Override
	public String getLastCheckedInByUUID() {
		return this.to.getLastCheckedInByUUID();
	}
		
	private void setLastCheckedInByUUID(String uuid) {
		this.to.setLastCheckedInByUUID(uuid);
	}
	
	@Override
	public Date getLastCheckedInTime() {
		return this.to.getLastCheckedInTime();
	}

	private void setLastCheckedInTime(Date time) {
		this.to.setLastCheckedInTime(time);
	}

	@Override
	public String getLastCheckedOutByUUID() {
		return this.to.getLastCheckedOutByUUID();
	}
	
	private void setLastCheckedOutByUUID(String uuid) {
		this.to.setLastCheckedOutByUUID(uuid);
	}
	
	
	@Override
	public Date getLastCheckedOutTime() {
		return this.to.getLastCheckedOutTime();
	}
	
	private void setLastCheckedOutTime(Date time) {
		this.to.setLastCheckedOutTime(time);
	}
	

	@Override
	public String getLastApprovedByUUID() {
		return this.to.getLastApprovedByUUID();
	}

	@Override
	public Date getLastApprovedTime() {
		return this.to.getLastApprovedTime();
	}

	@Override
	public int getTestLoginFailCount(){
		return this.to.getTestLoginFailCount();
	}

	@Override
	public void setTestLoginFailCount(int count){
		this.to.setTestLoginFailCount(count);
	}
	
	@Override
	public IUCMCredential getFunctionalIdCredential() {
		// The attribute is fetched twice, once from the transfer object and once through
		// getAttribute, which returns the same lookup. A null attribute or an empty string value
		// means there is no functional-id credential.
		String uuid = this.to.getAttribute("FunctionalId_CredUUID") == null ? null : this.getAttribute("FunctionalId_CredUUID").getStringValue();
		if(uuid == null || uuid.equals("")) return null;
		// The lookup runs under the server session with a new repository. The result is wrapped
		// without a null check, so a UUID that finds nothing yields a wrapper around null.
		UCMRepository repository = new UCMRepository();
		UCMCredentialTO functionIdCredential = repository.findCredentialByUUID(Session.SERVER_SESSION, uuid, null);
		return new UCMCredential(functionIdCredential);		
	}
	
	@Override
	public IUCMCredential getSharedRootCredential() {
		// Same resolution as the functional-id credential, reading the SharedRootCredential
		// attribute instead.
		String uuid = this.to.getAttribute("SharedRootCredential") == null ? null : this.getAttribute("SharedRootCredential").getStringValue();
		if (uuid == null || uuid.equals("")) return null;
		UCMRepository repository = new UCMRepository();
		UCMCredentialTO shareRootCredential = repository.findCredentialByUUID(Session.SERVER_SESSION, uuid, null);
		return new UCMCredential(shareRootCredential);	
	}
	
	@Override
	public boolean hasFunctionalIdCredential() {
		String uuid = this.to.getAttribute("FunctionalId_CredUUID") == null ? null : this.getAttribute("FunctionalId_CredUUID").getStringValue();
		// A null value or an empty string counts as absent here, as in getFunctionalIdCredential.
		if(uuid == null || uuid.equals("")) return false;
		else return true;
	}
	
	@Override
	public boolean hasSharedRootCredential() {
		String uuid = this.to.getAttribute("SharedRootCredential") == null ? null : this.getAttribute("SharedRootCredential").getStringValue();
		// Only a null value or a missing attribute counts as absent here; an empty string value
		// returns true.
		if(uuid == null) return false;
		else return true;
	}												
	
	@Override
	public String getTargetResourceUserId() {
		// Returns the same user id as getUserId.
		return this.to.getUserId();
	}

	@Override
	public String getUserId() {
		return this.to.getUserId();
	}
	
	@Override
	public boolean equals(Object obj) {
	     if (this == obj) return true;
	      if (obj == null) return false;
	      // hashCode depends only on the UUID, so different hash codes mean different UUIDs and
	      // the objects can be rejected early. The cast below is reached only when the hashes
	      // match.
	      if (hashCode() != obj.hashCode()) return false;
	      UCMCredential other = (UCMCredential) obj;
	      // Two credentials are equal when both UUIDs are null or both are equal strings; no other
	      // field is compared.
	      if (getUUID() == null) {
	         if (other.getUUID() != null) return false;
	      } else if (!getUUID().equals(other.getUUID())) return false;
	      return true;

	}

	@Override
	public int hashCode() {
	      final int PRIME = 31;
	      int result = 1;
	      // Worked value: a null UUID gives 31 * 1 + 0 = 31; otherwise the result is 31 plus the
	      // UUID string's hash, with int overflow wrapping.
	      result = PRIME * result + (getUUID() == null ? 0 : getUUID().hashCode());
	      return result;
		
	}
	@Override
	public Password getPassword(){
		return this.to.getPassword();
		
	}
	@Override
	public void setPassword(Password password){
		this.to.setPassword(password);
	}
	

	@Override
	public String getLockingRequest() {
		return this.to.getLockingRequest();
	}
	
	
	@Override
	public boolean isDirty(){
		return this.to.isDirty();
	}
	
	@Override
	public void markClean(){
		 this.to.markClean();
	}

	@Override
	public boolean isAutoPasswordUpdate(){
		return this.to.isAutoPasswordUpdate();
		
	}
	
	@Override
	public UCMCredentialPrivilege getRoleAssignment(String principalUUID, IUCMConstant.Role role, int approvalLevel){
		// The lookup keys on principal UUID, role and approval level together; null when no stored
		// assignment matches all three.
		UCMCredentialPrivilegeTO privTO = this.to.getRoleAssignment(principalUUID, role, approvalLevel);
		if( privTO == null ) return null;
		return new UCMCredentialPrivilege(privTO, 0L);
		
	}
	
	
	@Override
	public boolean isNew( ){
		return this.to.isNew();
	}
	
	/**
	 * Returns an array of system reserved meta data attribute names which client should not modify.
	 */
	public static String [] getSystemAttributes(){
		return UCMCredentialTO.getSystemAttributes();
	}

	@Override
	public void setEncryptedPassword(String encryptedPassword) {
		// The encrypted form is stored as the credential value via setValue and is not kept apart
		// from it.
		this.setValue(encryptedPassword);
	}
	@Override
	public UCMCredentialTO toCredentialTO() {
		// Returns the live transfer object, not a copy, so callers that persist it see every
		// change made through this wrapper.
		return 	this.to;
	}

	@Override
	public List<UCMCredentialTagDescriptor> getCredentialTagDefinition() {
		return this.to.getCredentialTagDescriptors();
		
	}
	
	@Override
	public void changeCheckOutEntries(List<UCMCheckoutEntry> checkoutEntries){
		// Replaces the whole stored entry list. Null stores null, while an empty list, as passed
		// by makeAvailableForCheckoutNClearCheckOutEntries, stores an empty list.
		if( checkoutEntries == null){
			this.to.setCheckoutEntries(null);
		}else{
			List<UCMCheckoutEntryTO> entries = new ArrayList<UCMCheckoutEntryTO>();
			Iterator<UCMCheckoutEntry> iter = checkoutEntries.iterator();
			while(iter.hasNext()){
				UCMCheckoutEntry entry = iter.next();
				entries.add(entry.toCheckoutEntryTO());
			}			
			this.to.setCheckoutEntries(entries);
		}
		
	}
	
	/**
	 * Returns a collection of entries either belonging to the checked out requester, or are expired
	 */
	@Override 
	public Collection<UCMCheckoutEntry> getCheckoutEntiresForRemoval(UCMCheckInContextTO checkInContext){
		Date checkOutEntryExpirySearchFilter = null;
		// Two search modes. For a normal check-in, entries are filtered by the session user's UUID
		// and the workflow request UUID. For a check-in forced by the overdue task, the user
		// filter is dropped and the context's expiry date is used instead, so every user's entries
		// for that request can match.
		boolean isForceCheckInByCheckInOverdueTask = checkInContext.isCheckInByCheckInOverdueTask();
		String checkInActorSearchFilter = checkInContext.getSession().getUserUUID();
		if(isForceCheckInByCheckInOverdueTask){
			checkInActorSearchFilter = null;
			checkOutEntryExpirySearchFilter = checkInContext.getExpiryDate();
		}
		// The transfer object does the filtering; null filters are passed through. The result is
		// copied into new UCMCheckoutEntry wrappers, so removing from it does not touch stored
		// entries.
		Collection<UCMCheckoutEntryTO> checkOutEntryTOList = this.to.getCheckoutEntries(checkInActorSearchFilter,checkInContext.getWorkflowRequestUUID(),checkOutEntryExpirySearchFilter,-1L);
		Collection<UCMCheckoutEntry> result = new ArrayList<UCMCheckoutEntry>();
		for( UCMCheckoutEntryTO checkOutEntryTO:checkOutEntryTOList) result.add(UCMCheckoutEntry.fromCheckoutEntryTO(checkOutEntryTO));
		return result;
		
	}
	
	@Override
	public List<UCMCheckoutEntry> getCheckoutEntries(){
		List<UCMCheckoutEntry> entries = new ArrayList<UCMCheckoutEntry>();
		// Converts each stored entry into a new wrapper in stored order. Callers such as checkin
		// and isLastCheckOutEntry use the size of this fresh list.
		Iterator<UCMCheckoutEntryTO> iter = this.to.getCheckoutEntries().iterator();
		while( iter.hasNext()){
			UCMCheckoutEntryTO entryTO = iter.next();
			entries.add(UCMCheckoutEntry.fromCheckoutEntryTO(entryTO));			
		}
		return entries;
	}	

	@Override
	 public boolean addCheckoutEntry(UCMCheckoutEntry entry){
		// Copies the server's current check-in-overdue setting onto the transfer object before
		// adding, so the add works with the live configuration and not a stale flag. The boolean
		// returned is whatever the transfer object's add reports.
		this.to.setCheckoutableCheckinOverdue(J2seServerContext.getInstance().getUCMConfguration().isCheckoutableCheckinOverdue());
		return this.to.addCheckoutEntry(entry.toCheckoutEntryTO());
		
	}
	
	/**
	 * Indicates whether this credential has an associated RDP gateway target resource.
	 */
	@Override
	public boolean isRestrictedUsageOnRDPTargetResource()
	{
		// True exactly when getGatewayTargetResource resolves to an object, so it repeats that
		// lookup; callers that also need the resource pay for two lookups.
		if (getGatewayTargetResource() != null)
			return true;
	
		return false;
	}
	
	/**
	 * Returns the gateway target resource
	 * @return IPasswordTargetResource object.
	 */
	@Override
	public IPasswordTargetResource getGatewayTargetResource()
	{
		// The gateway resource UUID is read from the RDP target resource attribute defined on the
		// transfer object class.
		UCMAttributeTO attribute = this.getAttribute(UCMCredentialTO.DEF_RDP_TARGET_RESOURCE.getName());
		
		if (attribute != null && attribute.getValue() != null)
		{
			String targetResourceUUID = attribute.getStringValue();
			
			// The UUID must be longer than one character; a null, empty or single-character value
			// gives null without a repository lookup.
			if (targetResourceUUID != null && targetResourceUUID.length() > 1){
				return (IPasswordTargetResource)J2seServerContext.getInstance().getCachedObjectRepository().getObjectByUUID(targetResourceUUID);
			}
		}
		
		return null;
	}
	
	@Override
	public void assignRoleToPrincipal(ISession granter, UCMCredentialPrivilege privilege){
		// The single privilege is wrapped in a one-element list because setRoleAssignments appends
		// to the stored assignments. Passing all current assignments would add them a second time.
		List<UCMCredentialPrivilege> privList = new ArrayList<UCMCredentialPrivilege>();
		privList.add(privilege);
		this.setRoleAssignments(privList);
		// The authorization context is told about each grant, with the granting session, after the
		// privilege has been added to the transfer object.
		J2seServerContext.getInstance().getServerAuthzContext().onUCMCredentialAssignRoleToPrincipal(granter, this, privilege);
	}
	
	@Override
	public void setLastLoginVerificationHistory(IUCMConstant.Result resultCode, String msg) {
		// The message goes through the 256-character truncation; the result is stored as its
		// numeric code and the time is taken as now.
		this.setLastTestLoginMsg(msg);
		this.setLastTestLoginResult(resultCode.code());
		this.setLastTestLoginTime(new Date());
	}
	
	@Override
	public void setLastPasswordUpdate(IUCMConstant.Result result, String msg) {
	
		// Stores the numeric code, the message cut to at most 256 characters, and the current time
		// as the last update.
		this.setLastPasswordUpdateResult(result.code());
		this.setLastPasswordUpdateMsg(msg);
		this.setLastPasswordUpdateTime(new Date());
	}
	@Override
	public boolean isCheckInAllowed(){
		// The negation of isValidCheckInState: true when the state is neither CHECKED_OUT nor
		// CHECKIN_OVERDUE.
		return !(this.to.getWorkflowState() == IUCMConstant.WorkflowState.CHECKED_OUT  || this.to.getWorkflowState() == IUCMConstant.WorkflowState.CHECKIN_OVERDUE);
	}
	
	@Override
	public void checkout(ISession session){
		// The time and user of the checkout are recorded on every call, including repeated
		// checkouts under concurrent checkout.
		this.setLastCheckedOutTime(new Date());
		this.setLastCheckedOutByUUID(session.getUserUUID());
		// A credential already in CHECKIN_OVERDUE keeps that state, so a new checkout does not
		// hide the overdue condition; every other state becomes CHECKED_OUT.
		if( this.getWorkflowState() != IUCMConstant.WorkflowState.CHECKIN_OVERDUE){
			this.setWorkflowState(IUCMConstant.WorkflowState.CHECKED_OUT);
		}
	}
	
	@Override
	public void makeAvailableForCheckoutNClearCheckOutEntries(){
		this.setWorkflowState(IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT);
		// An empty list, not null, is stored, so later getCheckoutEntries calls can iterate
		// without a null check.
		this.changeCheckOutEntries(new ArrayList<UCMCheckoutEntry>());		
	}
	
	
	

	
	/**
	 * Returns null when the credential has no gateway target resource. Otherwise the choice of an
	 * available gateway credential for the session is left to that resource, and the result is
	 * logged with its workflow state and the requester's user id.
	 */
	@Override
	/**
	 * return GatewayCredential if it is rdp usage
	 */
	public IUCMCredential findAssociatedGatewayCredential(UCMCheckoutContext checkoutCtx) throws UCMException.GatewayCredentialNotAvailableException{
		
		ISession session = checkoutCtx.getSession();
		
		if (isRestrictedUsageOnRDPTargetResource()){
			IPasswordTargetResource resource = getGatewayTargetResource();
			logger.info(getId()+" is using RDP target resource: "+resource.getId());
			IUCMCredential gtwayCredential = resource.findAvailableGatewayCredential(session);
			logger.info("Found gateway credential: "+gtwayCredential.getId() + ", state: "+gtwayCredential.getWorkflowState() + ", requester: " + session.getUserId());
			return gtwayCredential;
		}	
		
		return null;
	
	}
		
	
	@Override
	public boolean updateNewPasswordToTargetResource(ISession session, Password newPassword,  boolean isFromBackground) {
		
		
		 // The push is skipped only when the safe disables update on check-in, the password has
		 // not expired and the call is not from the background. Example: disabled, not expired,
		 // isFromBackground false returns false; the same with isFromBackground true, or with an
		 // expired password, goes on to the push.
		 if( isPasswordUpdateOnCheckInDisabled() && !isPasswordExpired() ){
			 if(!(isPasswordUpdateOnCheckInDisabled() && isFromBackground)){
				 logger.warn("You have disabled password update upon checkin for cred "+getId());
				 return false;
			 }
		 }

		 IServerContext context = J2seServerContext.getInstance();
		 // The password is pushed to the target resource first and is stored on the transfer
		 // object only after updatePassword returns. The wrapper therefore does not record a
		 // password the agent has not handled.
		 new UpdatePasswordAgent().updatePassword(context, this, newPassword);
		 this.setPassword(newPassword);
		 return true;
		 
		
	}
	
	@Override
	public boolean isRDPGatewayCredential(){
		// Only the gateway-account object class counts; other classes on an RDP resource return
		// false.
		return this.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialGatewayAcct;
	}
	
	@Override
	public boolean isValidCheckInState(){
		// Check-in is valid only from CHECKED_OUT or CHECKIN_OVERDUE.
		return (this.getWorkflowState() == IUCMConstant.WorkflowState.CHECKED_OUT || this.getWorkflowState() == IUCMConstant.WorkflowState.CHECKIN_OVERDUE);
	}

	
	@Override
	public boolean isCheckoutable(){
			// Linear scan of all object class mappings; the first mapping whose class matches
			// decides, and an unmapped class is not checkoutable.
			for( UCMObjectClassPersistenceMapping oc:UCMObjectClassPersistenceMapping.getAllObjectClasses()){
				if( oc.getObjectClass() == this.getObjectClass()){
					return oc.isCheckoutable();
				}
			}		
		return false;
	}
	
	@Override
	/**
	 * @throws CredCheckoutException
	 */
	public void validateCheckout(UCMCheckoutContext checkOutCtx) {		
		// Checks run in a fixed order and the first failure throws, so a disabled credential is
		// reported before any problem with the expiry time or the request.
		if(this.getObjectStatus() == EnumConstant.ObjectStatus.Disabled){
			logger.error("This credential is disabled, cred id : "+getId());
			throw new UCMException.CredCheckoutException.CredStateNotAllowedToCheckout("This credential is disabled");
		}
		//check if root access credential is disabled
		if (checkOutCtx.isSharedRootAccess() && this.getSharedRootCredential().getObjectStatus() == EnumConstant.ObjectStatus.Disabled){
			logger.error("The root credential associated to this request is disabled");
			throw new UCMException.CredCheckoutException.CredStateNotAllowedToCheckout("The root credential associated to this request is disabled");
		}
		//check if functional credential is disabled
		if (this.hasFunctionalIdCredential() && this.getFunctionalIdCredential().getObjectStatus() == EnumConstant.ObjectStatus.Disabled){
			logger.error("The functional credential associated to this request is disabled");
			throw new UCMException.CredCheckoutException.CredStateNotAllowedToCheckout("The functional credential associated to this request is disabled");
		}			
		
		Date expiryTime = checkOutCtx.getExpiryDate();
		// A null expiry time is handled by Preconditions before the time arithmetic below.
		Preconditions.checkNull(expiryTime, "Expiry time is null");
		// Unless the VALIDATED_CHECKOUT_EXPIRY_TWO_MIN system property is set, expiry must be more
		// than 120000 ms ahead. With now = T, an expiry of T + 90 s throws the too-short error and
		// T - 1 s throws the expired error. Exactly T + 120000 is still rejected because the test
		// is <=.
		if(System.getProperty("VALIDATED_CHECKOUT_EXPIRY_TWO_MIN") == null && expiryTime.getTime() <= System.currentTimeMillis() + 120000L){
			if(expiryTime.getTime() < System.currentTimeMillis()){
				logger.error("Request is expired, it cannot be checked out anymore");
				throw new UCMException.CredCheckoutException.CheckoutPeriodTooShort("Request is expired, it cannot be checked out anymore");
			}else{
				logger.error("Expiry time "+expiryTime+" is less than 2 mins");
				throw new UCMException.CredCheckoutException.CheckoutPeriodTooShort("Expiry time "+expiryTime+" is less that 2 mins");
			}

		}
		
		// Both externally and internally driven checkouts must supply a non-empty workflow request
		// UUID.
		Preconditions.checkEmptyString(checkOutCtx.getWorkflowRequestUUID(), true, "Parameter workflow request cannot empty, if driven by external workflow, supply your workflow request id too");

		if(this.isCheckoutable() == false){
			logger.error("Credential type "+ this.getObjectClass() + " cannot be checkedout"+", cred id : "+getId());
			throw new UCMException.CredCheckoutException.CredStateNotAllowedToCheckout("Credential type "+ this.getObjectClass() + " cannot be checkedout");
		}
		// Without automatic password update, a credential awaiting reset cannot be checked out
		// until its new password reaches the target resource.
		if(this.isAutoPasswordUpdate() == false && this.getWorkflowState() == IUCMConstant.WorkflowState.PENDING_RESET){
			logger.error("Cred state is PendingReset with no password auto update, not allowed to check out until new password is updated to the target resource"+", cred id : "+getId());
			throw new UCMException.CredCheckoutException.CredNeedManualUpdatePasw("Cred state is PendingReset with no password auto update, not allowed to check out until new password is updated to the target resource");
		}

		// Credentials limited to non-interactive use are refused whatever their state.
		if(this.getUsageMode() == IUCMConstant.UsageMode.NON_INTERACTIVE_ONLY){
			logger.error("Credential is non interactive"+", cred id : "+getId());
			throw new UCMException.CredCheckoutException.NonInteractiveCredential("Credential is non interactive");			
		}
		
		
		//When enable resources with root credential, it must have  functional account
		if(((this.getTargetResource().getHandlerClass().toString().equals(IUCMConstant.TargetResource.SSH_CISCO_TARGET_RESOURCE.getShortHandlerClass())) ||
				(this.getTargetResource().getHandlerClass().toString().equals(IUCMConstant.TargetResource.TELNET_CISCO_TARGET_RESOURCE.getShortHandlerClass()))) &&
				 ( this.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialRoot  && !this.hasFunctionalIdCredential())){
			// Reached for a root-class credential on an SSH or Telnet Cisco resource that has no
			// functional-id credential.
			logger.error("Functional credential not found for " + getId() + ", enable must have a functional account to checkout");
			throw new UCMException.CredVerificationException("Functional credential not found for " + getId() + ", enable must have a functional account to checkout");
			
		}
		
		
		// For RDP-restricted credentials, the gateway resource must carry an ESSO template
		// whenever the normal target resource has one. If neither has one, or only the gateway
		// does, the checkout passes.
		if (this.isRestrictedUsageOnRDPTargetResource()){
			PasswordTargetResourceTO normalResource = this.getTargetResource().toPasswordTargetResourceTO();
			PasswordTargetResourceTO gatewayResource = this.getGatewayTargetResource().toPasswordTargetResourceTO();
			if( normalResource.getADFTemplateUUID() != null &&  gatewayResource.getADFTemplateUUID() == null){
				logger.error("No ESSO template is assigned to the RDP Target Resource: "+gatewayResource.getId()+"."+"\n"+ "Credential checkout is not allowed.");
				throw new UCMException.CredVerificationException("No ESSO template is assigned to the RDP Target Resource: "+gatewayResource.getId()+"."+"\n"+ "Credential checkout is not allowed.");
			
			}
		}
		

	}
	
	@Override
	public boolean  isAllowConcurrentCheckout(){
		return this.to.isAllowConcurrentCheckout();
	}

	@Override
	public void setAllowConcurrentCheckout(boolean value){
		 this.to.setAllowConcurrentCheckout(value);
	}
	
	@Override
	public void checkin(ISession session) {
		// The check-in user and time are recorded on every call, even when other checkout entries
		// remain.
		this.setLastCheckedInByUUID(session.getUserUUID());
		this.setLastCheckedInTime(new Date());
		// The workflow state changes only once no checkout entries remain. With concurrent
		// checkouts the credential stays checked out until the last entry is gone. Then it goes
		// straight back to available when the safe disables password update on check-in, and to
		// PENDING_RESET otherwise.
		if( this.getCheckoutEntries().isEmpty()){
			if( this.isPasswordUpdateOnCheckInDisabled()){				
				this.setWorkflowState(IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT);
			}else{				
				this.setWorkflowState(IUCMConstant.WorkflowState.PENDING_RESET);
			}			
		}
	}
	
	@Override
	public String[] getEmails(IUCMConstant.Role role) {
		// Delegates with no approval level, so the plain role-match branch below is used.
		return getEmails(role, null);
		
	}
	
	@Override
	public String[] getEmails(IUCMConstant.Role role, Integer curAppLvl) {
		return getEmails(role,curAppLvl,null);
	}
	
	

	
	@Override
	public String[] getEmails(IUCMConstant.Role role, Integer curAppLvl, List<String> uuids) {

		String[] approverEmails = null;

		// Returns null, not an empty array, when no principal yields an email.
		List<IPrincipal> principals = new ArrayList<IPrincipal>();
		Collection<UCMCredentialPrivilege> privs = getRoleAssignments();

		if (!privs.isEmpty()) {
			
			Iterator<UCMCredentialPrivilege> privIter = privs.iterator();

			while (privIter.hasNext()) {
				UCMCredentialPrivilege priv = privIter.next();
				
				// The approval-level branch applies only when a level is given and the role is
				// Approver. It then takes approvers at exactly that level plus every Custodian,
				// regardless of level. When uuids is given, only principals whose UUID is in it
				// are kept. Example: level 2 takes level-2 approvers and all custodians, but not
				// level-1 approvers.
				if (curAppLvl != null && role == IUCMConstant.Role.Approver){ // entry for approve level.
					if (((priv.getRole() == role && priv.getApprovelLevel() == curAppLvl) || (priv.getRole() ==  IUCMConstant.Role.Custodian)) &&
							(uuids == null || (uuids != null && uuids.contains(priv.getPrincipal().getUUID())) )){
						principals.add(priv.getPrincipal());
					}
				}else{ // entry for CC and Requester
					// Without an approval level, or for any other role, only privileges whose role
					// matches exactly are taken.
					if (priv.getRole() == role){
						principals.add(priv.getPrincipal());
					}
				}
			}
	
			// The set removes duplicate addresses, such as a user assigned directly and also
			// through a group; its iteration order decides the order of the returned array.
			Set<String>prnEmails = new HashSet<String>(); //to prevent duplicate emails
			if (!principals.isEmpty()) {
				
				for (IPrincipal prn : principals) {
					// Users give their own address; groups are expanded member by member; any
					// other principal class throws UCMException and no list is returned.
					if (prn.getObjectClass() == EnumConstant.ObjectClass.User) {
						String email = ((IUser) prn).getEmailAddress(); 
					
						if(email != null && email.length() > 0){							
							prnEmails.add(email);
						}
					} else if (prn.getObjectClass() == EnumConstant.ObjectClass.Group) {
						Collection<IUser> users = ((IGroup) prn).getUsers();
						if(users != null){
							for(IUser user:users){
								// Each group member is loaded again in full by UUID before its
								// address is read, as the member objects from getUsers are
								// replaced by that loaded copy.
								user = (IUser)QueryUtil.getCompleteObject(user.getUUID());
								String email = user.getEmailAddress(); 
								if(email != null && email.length() > 0){
									prnEmails.add(email);
								}
							}
						}
						
					} else {
						logger.error("Approver ObjectClass is not supported: " + prn.getObjectClass());
						throw new UCMException("Approver ObjectClass is not supported: "+ prn.getObjectClass());
					}
				}
			}
			// Empty or null addresses were skipped, so a role whose principals all lack an address
			// also gives null.
			if(!(prnEmails.isEmpty())){
				approverEmails = prnEmails.toArray(new String[0]);
			}

		}
		return approverEmails;

	}
	
	@Override
	public String[] getPhoneNumbers(IUCMConstant.Role role) {
		
		// Same approach as getEmails without approval-level filtering: exact role match, groups
		// expanded to fully loaded users, duplicates removed and null returned when nothing is
		// found.
		String[] phoneNumbers = null;

		List<IPrincipal> principals = new ArrayList<IPrincipal>();
		Collection<UCMCredentialPrivilege> privs = getRoleAssignments();

		if (!privs.isEmpty()) {

			for (UCMCredentialPrivilege priv : privs) {
				if (priv.getRole() == role) {
					principals.add(priv.getPrincipal());
				}

			}
			Set<String>prnPhoneNumbers = new HashSet<String>(); //to prevent duplicate phone numbers
			if (!principals.isEmpty()) {
				for (IPrincipal prn : principals) {
					if (prn.getObjectClass() == EnumConstant.ObjectClass.User) {
						// Only the mobile number is read; empty or null numbers are skipped.
						String phoneNumber = ((IUser) prn).getMobilePhoneNumber();
						if (phoneNumber != null && phoneNumber.length() > 0){
							prnPhoneNumbers.add(phoneNumber);
						}
					} else if (prn.getObjectClass() == EnumConstant.ObjectClass.Group) {
						Collection<IUser> users = ((IGroup) prn).getUsers();
						if(users != null){
							for(IUser user:users){
								user = (IUser)QueryUtil.getCompleteObject(user.getUUID());
								String phoneNumber = user.getMobilePhoneNumber();
								if(phoneNumber != null && phoneNumber.length() > 0){
									prnPhoneNumbers.add(phoneNumber);
								}
							}
						}
						
					} else {
						logger.error("Approver ObjectClass is not supported: " + prn.getObjectClass());
						throw new UCMException("Approver ObjectClass is not supported: "	+ prn.getObjectClass());
					}
				}
			}
			if(!(prnPhoneNumbers.isEmpty())){
				phoneNumbers = prnPhoneNumbers.toArray(new String[0]);
			}
		}
		return phoneNumbers;
	}




	
	
	@Override
	public Collection<UCMCheckoutEntry> getCheckinOverdueEntries(){
		
		List<UCMCheckoutEntry> entries = getCheckoutEntries();
		List<UCMCheckoutEntry> checkinOverdueEntries = new ArrayList<UCMCheckoutEntry>();
		logger.info("hasCheckinOverdueEntries() - number of entries="+entries.size());
		
		// One timestamp is taken before the loop so that every entry is compared against the same
		// instant.
		long currentTime = System.currentTimeMillis();
		boolean overdue = false;
		boolean isCredentialCheckedOut = false;
		
		for (UCMCheckoutEntry entry:entries){
			long expiryTime = entry.getExpiryTime().getTime();
			// An entry counts as overdue when its expiry is at or before now; an expiry equal to
			// now is overdue.
			overdue = expiryTime <=currentTime;			
			logger.info("getCheckinOverdueEntries() - Comparing checkoutExpiry time="+new Date(expiryTime)+" with currentTime="+new Date(currentTime)+", overdue="+overdue);		
			 // The state is the credential's, so it is the same for every entry. A credential
			 // already in CHECKIN_OVERDUE or any state other than CHECKED_OUT returns an empty
			 // list even when entries have expired.
			 isCredentialCheckedOut = getWorkflowState() == IUCMConstant.WorkflowState.CHECKED_OUT;
			if (overdue && isCredentialCheckedOut){
				checkinOverdueEntries.add(entry);
			}					
		}
		return checkinOverdueEntries;
	}
	
	@Override
	public void setCheckInOverDue(){
		// Only the workflow state changes; checkout entries are kept, so a later check-in still
		// sees them.
		this.setWorkflowState(IUCMConstant.WorkflowState.CHECKIN_OVERDUE);
	};

	
	@Override
	public boolean isLastCheckOutEntry(){
		// True only for exactly one entry; zero entries gives false.
		return this.getCheckoutEntries().size() == 1;
	}

	@Override
	public String toString() {
		return this.to.toString();
	}
	
	
	@Override
	public boolean isPasswordExpired(){
		
		IPasswordSafe safe = this.getPasswordSafe();

		if (safe != null) {
			// Zero or a negative expiry days value on the safe turns expiry checking off, and the
			// method returns false.
			int safePwdExpiryDays = safe.getPasswordExpiryDays();
			if (safePwdExpiryDays > 0) {
				Date lastUpdateTime = this.getLastPasswordUpdateTime();
				if (lastUpdateTime == null) {
					// A credential never updated is treated as last updated at epoch 0, so with
					// any positive expiry days it counts as expired.
					lastUpdateTime = new Date(0L);
				}
				Calendar cal = Calendar.getInstance();
				cal.setTime(lastUpdateTime);
				logger.info("Credential : "+this.getId()+", lastUpdateTime is "+cal.getTime());
				cal.add(Calendar.DAY_OF_YEAR, safe.getPasswordExpiryDays());
				logger.info("Credential : "+this.getId()+", password expired at "+cal.getTime());

				BaseServerContext context = J2seServerContext.getInstance();
				UCMRepository repository = new UCMRepository(context);
		
				Map<String,String>params = new HashMap<String, String>();
				params.put("paramSkipChecking", "true");
				// The configuration is read fresh under the server session on each call, with
				// paramSkipChecking set to true.
				BaseObjectTO configuration = repository.findUCMConfiguration(context.getServerSession(), true, params);

				Calendar now = Calendar.getInstance();
						
				// The tolerance moves now forward by the configured number of hours. Example: 90
				// expiry days with a 24-hour tolerance gives expiry once now + 24 h reaches last
				// update + 90 days, one day early.
				now.add(Calendar.HOUR_OF_DAY, configuration.getAttributeIntegerValueWithDefault("CredentialUpdaterToleranceTime"));
				
				// Reaching the expiry instant exactly counts as expired because the comparison is
				// <=.
				if (cal.getTimeInMillis() <= now.getTimeInMillis()) {// expiry time (with tolerance) has been reached, so the password is expired.
					return true;
				}
			} else {
				logger.info("Expiration date checking for Credential : "+this.getId()+" skipped, safe's Password Expiry Days = "+safePwdExpiryDays);

			}
		} else {
			logger.error("Expiration date checking skipped, failed to get safe for credential: "+this.getId());
		}
		
		return false;
		
	}	
	

	@Override
	public boolean isPasswordUpdateOnCheckInDisabled(){
		// Reads the flag from the safe; getPasswordSafe returns null when the credential has no
		// safe UUID.
		return this.getPasswordSafe().getAttributeBooleanValue("DisablePasswordUpdateOnCheckIn");
	}
	 
	@Override
	public  void assignRolesToPrincipal(ISession session, Collection<UCMCredentialPrivilege> privileges){
		// Each privilege is granted through assignRoleToPrincipal in iteration order, so the
		// authorization context is told once per privilege.
		if( privileges == null) return;
		Iterator<UCMCredentialPrivilege> iter = privileges.iterator();
		while( iter.hasNext()){
			UCMCredentialPrivilege privilege = iter.next();
			this.assignRoleToPrincipal(session, privilege);
		}
		 
	 }
	 @Override
	 public  void addCredentialTagDescriptors(Collection<UCMCredentialTagDescriptor> ucmTags){
		 // Null is ignored; each tag descriptor is added to the transfer object one at a time.
		 if( ucmTags == null) return;
		 Iterator<UCMCredentialTagDescriptor> iter = ucmTags.iterator();
		 while( iter.hasNext()){
			 UCMCredentialTagDescriptor tagDescriptor = iter.next();
			 this.to.addCredentialTagDescriptor(tagDescriptor);
		 }
		 
	 }
	 
	 /**
	  * Returns the credentials with the same user id on the connectors linked to this credential's
	  * target resource, optionally filtered by workflow state.
	  */
	 @Override
	 public List<IUCMCredential> getCredentialInLinkedConnector(IUCMConstant.WorkflowState credentialState){
		 List<IUCMCredential> result = new ArrayList<IUCMCredential>();
		 IServerContext context = J2seServerContext.getInstance();
		 IPasswordTargetResource targetResource = this.getTargetResource();
		 // A credential without a target resource has no linked credentials and gets an empty
		 // list.
		 if( targetResource == null) return result;
			// Matches linked-connector objects whose handler equals this target resource's handler
			// and whose connector attribute contains this target resource's id anywhere in it.
			Criterion criteria = Restrictions.conjunction().add(
					Restrictions.eq("attr_target.resource.handler",
							targetResource.getHandlerClass())).add(
					Restrictions.like("attr_connector",
							targetResource.getId(),LikeExpression.MatchMode.anywhere));
			Map<String, String> params = new HashMap<String, String>();

			Collection<UCMLinkedConnector> listLinkedConnector = (Collection<UCMLinkedConnector>) context.getUCMService().findBaseObjectsByCriteria(context.getServerSession(),
					null, criteria, EnumConstant.ObjectClass.UCMLinkedConnector, true,
					true, params);

			// A null or empty search result gives an empty list, never null.
			if (listLinkedConnector == null || listLinkedConnector.isEmpty()) {
				return result;
			}

			for (UCMLinkedConnector linkedConnector : listLinkedConnector) {
				String[] connectorIds = linkedConnector.getConnectorIds();

				if (connectorIds == null || connectorIds.length < 1)
					continue;

				// The logged count is one less than the number of ids, on the view that the list
				// includes this credential's own resource.
				logger.debug("Found " + (connectorIds.length - 1)
						+ " connector(s) linked to '" + this.getId() + "'@"
						+ targetResource.getId());

				for (String connectorId : connectorIds) 
				{	
					// This credential's own target resource is skipped, so the credential never
					// returns itself.
					if (!targetResource.getId().equals(connectorId)) 
					{
						// An id that does not resolve to a target resource is skipped without
						// error.
						IBaseObject connectorObj = QueryUtil.getObject(connectorId,
								EnumConstant.ObjectClass.PasswordTargetResource, false);
						if(connectorObj != null ) {
							// The linked credential is looked up by this credential's user id on
							// the connector's resource.
							IUCMCredential lnkCredential = context.getUCMService().findCredentialByUserIdAndTargetResourceUUID(this.getUserId(), connectorObj.getUUID());
							// A null state filter accepts any workflow state. The result is a
							// list, so an id listed by several linked connectors can add the same
							// credential more than once.
							if (lnkCredential != null && (credentialState == null || lnkCredential.getWorkflowState() == credentialState)) {
									result.add(lnkCredential);
							}
						}
					}
				}
			}
		 
			return result;

	 }



	
}
