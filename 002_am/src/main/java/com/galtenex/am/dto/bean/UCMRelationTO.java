/*
 * Holds one typed link between two persisted objects. The link is identified by UUID1 and UUID2
 * with their object class names and carries an integer relation code, a long sequence, audit
 * fields and generic string, int and date slots. Nested facade classes each wrap the same instance
 * and give those generic slots named, typed meanings for one kind of relation, so a write through
 * any facade changes the shared fields. Every setter, and so every facade write, raises the dirty
 * flag, and only markClean lowers it. Equality and hashing use the two UUIDs alone, while ordering
 * depends on the relation code.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ISimplePersistentObject;
import com.galtenex.am.dto.ITransferObject;

import java.util.Date;

public class UCMRelationTO implements ISimplePersistentObject, Comparable<UCMRelationTO> {
	private static final long serialVersionUID = 1L;
	
	// Define constants for relationship codes	
	public static final int REL_ROLEASSG = 1;
	public static final int REL_ROLEASSG_REQLVL = 2;
	
	public static final int REL_REQCRED = 11;
	
	public static final int REL_REQHIST = 30;
	public static final int REL_CHGHIST = 31;
	
	public static final int REL_REQ_WITH_TOAD_ORACLE = 32;
	public static final int REL_REQ_WITH_VNC = 33;
	public static final int REL_REQ_WITH_SQLSERVER_MANAGEMENT_STUDIO = 34;
	public static final int REL_REQ_WITH_PLSQLDEV = 35;
	public static final int REL_REQ_WITH_DATASTUDIO = 36;
	public static final int REL_REQ_WITH_SQLPLUS = 37;
	public static final int REL_REQ_WITH_MSTSC = 38;
	
	public static final int REL_ROOTCRED_ACCESS = 101;
	
	public static final int REL_NEXTAPPROVER = 201;
	
	public static final int REL_CURRENTAPPROVER = 301;
	
	// Attributes for a persistent object
	private boolean dirty;
	
	private String UUID1;
	private String UUID2;
	private int relation;
	
	private long sequence = 0;
	 
	private String objectClass1;
	private String objectClass2;
	private Date createdTime;
	private String creatorUUID;
	private Date lastModifiedTime;
	private Date lastModifierUUID;
	
	// Optional extended attributes for relation
	private String attr1Char16;
	private String attr2Char32;
	private String attr3Char64;
	private String attr4Char128;
	private String attr5Char1024;
	private int attr1Int = 0;
	private int attr2Int = 0;
	private Date attr1Time;
	private Date attr2Time;
	
	// Relation-specific facades to access extra attributes in correct Java type
	public RoleAssgFacade asRoleAssg = new RoleAssgFacade(this);
	/**
	 * Each facade is built with this instance as its target, so the facades keep no data of their
	 * own and all read and write the fields above.
	 */
	public RequestCredentialFacade asRequestCredential = new RequestCredentialFacade(this);
	public RequestHistoryFacade asRequestHistory = new RequestHistoryFacade(this);
	public ChangeHistoryFacade asChangeHistory = new ChangeHistoryFacade(this);
	public NextApproverFacade asNextApprover = new NextApproverFacade(this);
	/**
	 * Field initializers run in textual order, so this runs after sequence and both int slots are
	 * zeroed, and its constructor's writes are the first changes any new instance sees.
	 */
	public RequestAttributeHistoryFacade asRequestAttributeHistory = new RequestAttributeHistoryFacade(this);
	public RequestCurrentApproverFacade asCredentialCurrentApprover = new RequestCurrentApproverFacade(this);
	
	
	/**
	 * Copies r's endpoints, relation code, object classes, audit fields and the listed attribute
	 * slots by reference, so Date objects end up shared rather than cloned. It then marks this
	 * instance dirty whether or not any value changed.
	 */
	public void setFrom(UCMRelationTO r){
		this.UUID1 = r.UUID1;
		this.UUID2 = r.UUID2;
		this.relation = r.relation;
		this.objectClass1 = r.objectClass1;
		this.objectClass2 = r.objectClass2;
		this.createdTime = r.createdTime;
		this.creatorUUID = r.creatorUUID;
		this.lastModifiedTime  = r.lastModifiedTime;
		this.lastModifierUUID = r.lastModifierUUID;
		this.attr1Char16 = r.attr1Char16;
		this.attr2Char32 = r.attr2Char32;
		this.attr3Char64 = r.attr3Char64;
		this.attr4Char128 = r.attr4Char128;
		this.attr1Int = r.attr1Int;
		this.attr2Int = r.attr2Int;
		this.attr1Time = r.attr1Time;
		this.attr2Time = r.attr2Time;
		
		this.dirty = true;
	}
	
	
	public String getUUID1() {
		return this.UUID1;
	}
	public void setUUID1(String uuid1) {
		this.UUID1 = uuid1;
		this.dirty = true;
	}
	public String getUUID2() {
		return this.UUID2;
	}
	public void setUUID2(String uuid2) {
		this.UUID2 = uuid2;
		this.dirty = true;
	}
	public String getAttr1Char16() {
		return this.attr1Char16;
	}
	public void setAttr1Char16(String attr1Char16) {
		this.attr1Char16 = attr1Char16;
		this.dirty = true;
	}
	public int getAttr1Int() {
		return this.attr1Int;
	}
	public void setAttr1Int(int attr1Int) {
		this.attr1Int = attr1Int;
		this.dirty = true;
	}
	public Date getAttr1Time() {
		return this.attr1Time;
	}
	public void setAttr1Time(Date attr1Time) {
		this.attr1Time = attr1Time;
		this.dirty = true;
	}
	public String getAttr2Char32() {
		return this.attr2Char32;
	}
	public void setAttr2Char32(String attr2Char32) {
		this.attr2Char32 = attr2Char32;
		this.dirty = true;
	}
	public int getAttr2Int() {
		return this.attr2Int;
	}
	public void setAttr2Int(int attr2Int) {
		this.attr2Int = attr2Int;
		this.dirty = true;
	}
	public Date getAttr2Time() {
		return this.attr2Time;
	}
	public void setAttr2Time(Date attr2Time) {
		this.attr2Time = attr2Time;
		this.dirty = true;
	}
	public String getAttr3Char64() {
		return this.attr3Char64;
	}
	public void setAttr3Char64(String attr3Char64) {
		this.attr3Char64 = attr3Char64;
		this.dirty = true;
	}
	public String getAttr4Char128() {
		return this.attr4Char128;
	}
	public void setAttr4Char128(String attr4Char128) {
		this.attr4Char128 = attr4Char128;
		this.dirty = true;
	}
	public String getAttr5Char1024() {
		return this.attr5Char1024;
	}
	public void setAttr5Char1024(String attr5Char1024) {
		this.attr5Char1024 = attr5Char1024;
		this.dirty = true;
	}
	public Date getCreatedTime() {
		return this.createdTime;
	}
	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
		this.dirty = true;
	}
	public String getObjectClass1() {
		return this.objectClass1;
	}
	public void setObjectClass1(String objectClass1) {
		this.objectClass1 = objectClass1;
		this.dirty = true;
	}
	public String getObjectClass2() {
		return this.objectClass2;
	}
	public void setObjectClass2(String objectClass2) {
		this.objectClass2 = objectClass2;
		this.dirty = true;
	}
	public int getRelation() {
		return this.relation;
	}
	public void setRelation(int relation) {
		this.relation = relation;
		this.dirty = true;
	}
	public String getCreatorUUID() {
		return this.creatorUUID;
	}
	public void setCreatorUUID(String creatorUUID) {
		this.creatorUUID = creatorUUID;
		this.dirty = true;
	}
	public Date getLastModifiedTime() {
		return this.lastModifiedTime;
	}
	public void setLastModifiedTime(Date lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
		this.dirty = true;
	}
	public Date getLastModifierUUID() {
		return this.lastModifierUUID;
	}
	public void setLastModifierUUID(Date lastModifierUUID) {
		this.lastModifierUUID = lastModifierUUID;
		this.dirty = true;
	}
	/**
	 * Facades treat the sequence as epoch milliseconds for request and change history times, and
	 * read 0 back as no time.
	 */
	public long getSequence() {
		return sequence;
	}


	public void setSequence(long sequence) {
		this.sequence = sequence;
		this.dirty = true;
	}
	
	/**
	 * True after any setter or setFrom since construction or the last markClean. A new instance
	 * already reports true, because a facade constructor writes fields during initialization.
	 */
	public boolean isDirty() {
		return this.dirty;
	}

	
	/**
	 * Lowers the flag until the next setter call and leaves all field values as they are.
	 */
	public void markClean() {		
		this.dirty = false;
	}
	
	
	/**
	 * Picks the ordering from this object's relation code alone, so o is read through the same
	 * facade whatever its own code is. For change history the two times are subtracted, so 1000 ms
	 * against 4000 ms gives -3000, and a gap beyond the int range is clamped to -1 or 1. Any other
	 * code returns 0. A change-history entry whose sequence is 0 has a null time, so dereferencing
	 * it throws NullPointerException.
	 */
	@Override
	public int compareTo(UCMRelationTO o) {
		// Role assignments sort by role index, then by approval level. Equal role and level return
		// 0, so two such entries compare equal.
		if(this.getRelation()==REL_ROLEASSG){
			// getRole may rewrite a legacy role name in either object, so a comparison can mark
			// both instances dirty.
			int thisRoleIndex = this.asRoleAssg.getRole().getIndex(); 
			int oRoleIndex = o.asRoleAssg.getRole().getIndex();
			int thisAppLevel = this.asRoleAssg.getApprovalLevel();
			int oAppLevel = o.asRoleAssg.getApprovalLevel();
			if(thisRoleIndex == oRoleIndex){
				if(thisAppLevel == oAppLevel)
					return 0;
				else if(thisAppLevel < oAppLevel)
					return -1;
				else								
					return 1;
			}
			else
				return (thisRoleIndex == oRoleIndex) ? 0 : (thisRoleIndex < oRoleIndex ? -1 : 1);
		}
		else if(this.getRelation()==REL_CHGHIST){
			long thisTime = this.asChangeHistory.getTime().getTime();
			long oTime = o.asChangeHistory.getTime().getTime();
			// The difference stays a long so that the range checks below can catch values an int
			// cannot hold.
			long l = thisTime-oTime;
			if(l<Integer.MIN_VALUE)
				return -1;
			else if(l>Integer.MAX_VALUE)
				return 1;
			else
				return (int)l;
		}
		else
			return 0;
	}
	
	
	/**
	 * Combines only the two UUIDs with the usual multiply-by-31 scheme, counting null as 0, which
	 * keeps it consistent with equals. The relation code and sequence have no effect on it.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((UUID1 == null) ? 0 : UUID1.hashCode());
		result = prime * result + ((UUID2 == null) ? 0 : UUID2.hashCode());
		return result;
	}


	/**
	 * Two instances with the same UUID1 and UUID2 are equal even when their relation codes differ,
	 * so a hash set of them keeps just one. The getClass check means a subclass instance never
	 * equals one of this class.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		UCMRelationTO other = (UCMRelationTO) obj;
		if (UUID1 == null) {
			if (other.UUID1 != null)
				return false;
		} else if (!UUID1.equals(other.UUID1))
			return false;
		if (UUID2 == null) {
			if (other.UUID2 != null)
				return false;
		} else if (!UUID2.equals(other.UUID2))
			return false;
		
		return true;
	}
	

	/**
	 * Lists every field except the dirty flag and the facades, separated by commas, and prints
	 * null fields as the text null.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		
		buf.append("UUID1=" + this.UUID1 + ",");
		buf.append("UUID2=" + this.UUID2 + ",");
		buf.append("relation=" + this.relation + ",");
		buf.append("sequence=" + this.sequence + ",");
		buf.append("objectClass1=" + this.objectClass1 + ",");
		buf.append("objectClass2=" + this.objectClass2 + ",");
		buf.append("createdTime=" + this.createdTime + ",");
		buf.append("creatorUUID=" + this.creatorUUID + ",");
		buf.append("lastModifiedTime=" + this.lastModifiedTime + ",");
		buf.append("lastModifierUUID=" + this.lastModifierUUID + ",");
		buf.append("attr1Char16=" + this.attr1Char16 + ",");
		buf.append("attr2Char32=" + this.attr2Char32 + ",");
		buf.append("attr3Char64=" + this.attr3Char64 + ",");
		buf.append("attr4Char128=" + this.attr4Char128 + ",");
		buf.append("attr5Char1024=" + this.attr5Char1024 + ",");
		buf.append("attr1Int=" + this.attr1Int + ",");
		buf.append("attr2Int=" + this.attr2Int + ",");
		buf.append("attr1Time=" + this.attr1Time + ",");
		buf.append("attr2Time=" + this.attr2Time + "");

		return(buf.toString());
	}

	
	/**
	 * Relation-specific facades
	 */
	
	public static class RoleAssgFacade implements ITransferObject {
		private static final long serialVersionUID = 1L;
		
		/**
		 * The wrapped relation. The no-argument constructor leaves it null, and every accessor
		 * then throws NullPointerException.
		 */
		private UCMRelationTO target;
		
		public RoleAssgFacade() {
		}
		
		public RoleAssgFacade(UCMRelationTO r) {
			this.target = r;
		}
		
		/**
		 * In a role assignment the principal sits on the UUID2 side and the credential on the
		 * UUID1 side.
		 */
		public String getPrincipalUUID() {
			return this.target.getUUID2();
		}
		
		/**
		 * Enum valueOf throws IllegalArgumentException when the stored class name matches no
		 * constant, and NullPointerException when it is null.
		 */
		public EnumConstant.ObjectClass getPrincipalObjectClass() {
			return EnumConstant.ObjectClass.valueOf(this.target.getObjectClass2());
		}
		
		public void setPrincipal(String uuid, EnumConstant.ObjectClass oc) {
			this.target.setUUID2(uuid);
			this.target.setObjectClass2(oc.name());
		}

		public String getCredentialUUID() {
			return this.target.getUUID1();
		}
		
		public void setCredential(UCMCredentialTO credential) {
			setCredential(credential.getUUID(), credential.getObjectClass());
		}
		
		public void setCredential(String uuid, EnumConstant.ObjectClass objectClass) {
			this.target.setUUID1(uuid);
			this.target.setObjectClass1(objectClass.name());
		} 
		
		/**
		 * Before parsing, legacy names are rewritten in place through setAttr1Char16, so a plain
		 * read can mark the relation dirty. UCMClient becomes Requester, UCMApprover becomes
		 * Approver, and both UCMCustodian and UCMOwner become Custodian. A null role slot throws
		 * NullPointerException at the first equals call.
		 */
		public IUCMConstant.Role getRole() {
			//Hard-code for backward-compatibility
			if(this.target.getAttr1Char16().equals("UCMClient"))
				this.target.setAttr1Char16(IUCMConstant.Role.Requester.name());
			else if(this.target.getAttr1Char16().equals("UCMApprover"))
				this.target.setAttr1Char16(IUCMConstant.Role.Approver.name());
			else if(this.target.getAttr1Char16().equals("UCMCustodian"))
				this.target.setAttr1Char16(IUCMConstant.Role.Custodian.name());
			else if(this.target.getAttr1Char16().equals("UCMOwner"))
				this.target.setAttr1Char16(IUCMConstant.Role.Custodian.name());
			
			return IUCMConstant.Role.valueOf(this.target.getAttr1Char16());
		}
		
		/**
		 * Returns a fixed code rather than reading the target, so it reports REL_ROLEASSG even
		 * when the wrapped relation holds another code.
		 */
		public int getRelation() {
			return REL_ROLEASSG;
		}
		
		public void setRole(IUCMConstant.Role r) {
			this.target.setAttr1Char16(r.name());
		}

		/**
		 * The approval level lives in attr1Int, and compareTo uses it to break ties after the role
		 * index.
		 */
		public int getApprovalLevel() {
			return this.target.getAttr1Int();
		}
		
		public void setApprovalLevel(int l) {
			this.target.setAttr1Int(l);
		}
	}
	
	/**
	 * Non-static inner class that only changes the reported relation code to REL_ROLEASSG_REQLVL
	 * and keeps the parent's slot mapping.
	 */
	public class ReqLevelRoleAssgFacade extends RoleAssgFacade {
		private static final long serialVersionUID = 1L;
		
		public int getRelation() {
			return REL_ROLEASSG_REQLVL;
		}
	}
	
	
	public static class RequestCredentialFacade implements ITransferObject {
		private static final long serialVersionUID = 1L;
		
		private UCMRelationTO target;
		
		public RequestCredentialFacade() {
		}
		
		
		public RequestCredentialFacade(UCMRelationTO r) {
			this.target = r;
		}
		
		
		/**
		 * Reads the UUID2 side, which init fills with the credential, while the request goes on
		 * UUID1.
		 */
		public String getCredentialUUID() {
			return this.target.getUUID2();
		}
		
		
		/**
		 * Overwrites the code, both endpoints and both object classes, leaves the other slots
		 * untouched, and returns the same target so the call can be chained.
		 */
		public UCMRelationTO init(UCMRequestTO r, UCMCredentialTO c) {
			this.target.setRelation(REL_REQCRED);
			
			this.target.setUUID1(r.getUUID());
			this.target.setObjectClass1(EnumConstant.ObjectClass.UCMRequest.name());
			
			this.target.setUUID2(c.getUUID());
			this.target.setObjectClass2(EnumConstant.ObjectClass.UCMCredential.name());
			
			return this.target;
		}
		
		/**
		 * The lock state is stored in attr1Int as 1 or 0.
		 */
		public void setLocked(boolean b){
			this.target.setAttr1Int(b ? 1 : 0);
		}
		
		/**
		 * Any positive value counts as locked, so a negative value written through setAttr1Int
		 * reads as unlocked.
		 */
		public boolean isLocked(){
			return this.target.getAttr1Int()>0;
		}

	}
	
	
	public static class RequestHistoryFacade implements ITransferObject {
		private static final long serialVersionUID = 1L;
		
		private UCMRelationTO target;
		
		public RequestHistoryFacade() {
		}
		
		
		public RequestHistoryFacade(UCMRelationTO r) {
			this.target = r;
		}
		
		
		/**
		 * Here the endpoints run from credential to request, the reverse of REL_REQCRED. The
		 * sequence is stamped with the current epoch milliseconds as the request time.
		 */
		public UCMRelationTO init(UCMCredentialTO c, UCMRequestTO r) {
			this.target.setRelation(REL_REQHIST);
			
			this.target.setUUID1(c.getUUID());
			this.target.setObjectClass1(EnumConstant.ObjectClass.UCMCredential.name());
			
			this.target.setUUID2(r.getUUID());
			this.target.setObjectClass2(EnumConstant.ObjectClass.UCMRequest.name());
			
			setRequestTime(System.currentTimeMillis());
			
			return this.target;
		}
		
		
		public String getRequestUUID() {
			return this.target.getUUID2();
		}
		
		
		/**
		 * A sequence of 0 means no time and yields null. Otherwise a new Date is built from the
		 * milliseconds, so 1500 gives 1.5 seconds past the epoch.
		 */
		public Date getRequestTime() {
			return (this.target.getSequence()==0) ? null : new Date(this.target.getSequence());
		}
		
		
		public void setRequestTime(long t) {
			this.target.setSequence(t);
		}
	}
	
	
	public static class ChangeHistoryFacade implements ITransferObject {
		private static final long serialVersionUID = 1L;
		
		private UCMRelationTO target;
		
		public ChangeHistoryFacade() {
		}
		
		
		public ChangeHistoryFacade(UCMRelationTO r) {
			this.target = r;
		}
		
		
		/**
		 * The actor occupies UUID2, and this facade never writes UUID1.
		 */
		public String getActorUUID() {
			return this.target.getUUID2();
		}
		
		
		public EnumConstant.ObjectClass getActorObjectClass() {
			return EnumConstant.ObjectClass.valueOf(this.target.getObjectClass2());
		}
		
		public void setActor(String uuid, EnumConstant.ObjectClass oc) {
			this.target.setUUID2(uuid);
			this.target.setObjectClass2(oc.name());
		}

		/**
		 * Returns null while the sequence is 0, so a time of exactly the epoch cannot be told
		 * apart from an unset one.
		 */
		public Date getTime() {
			return (this.target.getSequence()==0) ? null : new Date(this.target.getSequence());
		}
				
		public void setTime(long t) {
			this.target.setSequence(t);
		}
		
		
		/**
		 * A null date stores 0, which getTime reads back as null.
		 */
		public void setTime(Date t) {
			this.target.setSequence(t==null ? 0 : t.getTime());
		}
		
		
		public String getAction() {
			return this.target.getAttr2Char32();
		}
		
		
		public void setAction(String a) {
			this.target.setAttr2Char32(a);
		}
		
		/**
		 * Workflow state and approval level use attr1Int and attr2Int, the same slots that
		 * NextApproverFacade.init fills from the request.
		 */
		public int getIntWorkflowState() {
			return this.target.getAttr1Int();
		}
		
		/**
		 * The IP shares attr3Char64, the slot RequestAttributeHistoryFacade uses for attribute
		 * names, so the facade matching the relation code decides what the slot means.
		 */
		public void setRequestIP(String requestIP) {
			this.target.setAttr3Char64(requestIP);
		}
		
		public String getRequestIP() {
			return this.target.getAttr3Char64();
		}

		public void setIntWorkflowState(int i) {
			this.target.setAttr1Int(i);			
		}
		
		public void setApprovalLevel(int l) {
			this.target.setAttr2Int(l);
		}
		
		public int getApprovalLevel() {
			return this.target.getAttr2Int();
		}
		
		
		//Approver's comment when approve/deny
		public String getComment() {
			return this.target.getAttr4Char128();
		}
		
		public void setComment(String c) {
			this.target.setAttr4Char128(c);
		}
		
		//Requester's reason
		public String getReason() {
			return this.target.getAttr5Char1024();
		}
		
		public void setReason(String r) {
			this.target.setAttr5Char1024(r);
		}
	
	}
	
	
	/*
	 *	Immediate state of request
	 */
	public static class NextApproverFacade implements ITransferObject {
		private static final long serialVersionUID = 1L;
		
		private UCMRelationTO target;
		
		public NextApproverFacade() {
		}
		
		public NextApproverFacade(UCMRelationTO r) {
			this.target = r;
		}
		
		/**
		 * Copies the request's workflow state and approval level as they are at this moment, so
		 * later changes to the request are not reflected. Setting the sequence to 0 makes getTime
		 * return null, and UUID2 stays unset until setApprover is called.
		 */
		public UCMRelationTO init(UCMRequestTO r, UCMCredentialTO c, String creatorUuid) {
			this.target.setRelation(REL_NEXTAPPROVER);
			
			this.target.setUUID1(r.getUUID());
			this.target.setObjectClass1(EnumConstant.ObjectClass.UCMRequest.name());			
			
			this.target.setSequence(0);
			this.target.setCreatorUUID(creatorUuid);
			this.target.setCreatedTime(new Date());
			
			this.target.setAttr1Int(r.getIntWorkflowState());
			this.target.setAttr2Int(r.getCurrentApprovalLevel());
			
			return this.target;
		}
		
		/**
		 * The role name goes into attr1Char16, the same slot RoleAssgFacade parses, and
		 * getApproverRole returns it unparsed.
		 */
		public void setApprover(String uuid, EnumConstant.ObjectClass oc, IUCMConstant.Role role) {
			this.target.setUUID2(uuid);
			this.target.setObjectClass2(oc.name());
			
			this.target.setAttr1Char16(role.name());
		}
		
		
		public String getApproverUUID() {
			return this.target.getUUID2();
		}
		
		
		public EnumConstant.ObjectClass getApproverObjectClass() {
			return EnumConstant.ObjectClass.valueOf(this.target.getObjectClass2());
		}
		
		public Date getTime() {
			return (this.target.getSequence()==0) ? null : new Date(this.target.getSequence());
		}

		public String getApproverRole() {
			return this.target.getAttr1Char16();
		}
		
		public int getIntWorkflowState() {
			return this.target.getAttr1Int();
		}
		
		public int getApprovalLevel() {
			return this.target.getAttr2Int();
		}
	
	}
	
	public static class RequestAttributeHistoryFacade
			implements ITransferObject {
		private static final long serialVersionUID = 1L;
		
		private UCMRelationTO target;
		
		public RequestAttributeHistoryFacade() {
		}
		
		/**
		 * Sets createdTime to now and the object classes to request and credential, each through a
		 * setter. Every new UCMRelationTO is therefore dirty and pre-filled, and a later setFrom
		 * or setter can still overwrite these values.
		 */
		public RequestAttributeHistoryFacade(UCMRelationTO r) {
			this.target = r;
			this.target.setCreatedTime(new Date());
			this.target.setObjectClass1(EnumConstant.ObjectClass.UCMRequest.name());
			this.target.setObjectClass2(EnumConstant.ObjectClass.UCMCredential.name());
		}
		
		/**
		 * Unlike the facades with an init method, this one leaves the relation code entirely to
		 * the caller.
		 */
		public int getRelationCode() {
			return this.target.getRelation();
		}
		
		public void setRelationCode(int relationCode) {
			this.target.setRelation(relationCode);
		}
		
		public String getRequestUUID() {
			return this.target.getUUID1();
		}
		
		public void setRequestUUID(String uuid) {
			this.target.setUUID1(uuid);
		}
		
		public String getCredentialUUID() {
			return this.target.getUUID2();
		}
		
		public void setCredentialUUID(String uuid) {
			this.target.setUUID2(uuid);
		}
		
		/**
		 * Sets the sequence, but this facade offers no getter for it, so read it through the
		 * target.
		 */
		public void setSequence(long seq) {
			this.target.setSequence(seq);
		}
		
		public Date getCreatedTime() {
			return this.target.getCreatedTime();
		}
		
		public String getCreatorUUID() {
			return this.target.getCreatorUUID();
		}
		
		public void setCreatorUUID(String uuid) {
			this.target.setCreatorUUID(uuid);
		}
		
		/**
		 * The attribute name is kept in attr3Char64 and its value in attr5Char1024.
		 */
		public String getAttributeName() {
			return this.target.getAttr3Char64();
		}
		
		public void setAttributeName(String a) {
			this.target.setAttr3Char64(a);
		}
		
		public String getAttributeValue() {
			return this.target.getAttr5Char1024();
		}
		
		public void setAttributeValue(String a) {
			this.target.setAttr5Char1024(a);
		}
	}
	
	public static class RequestCurrentApproverFacade
			implements ITransferObject {
		private static final long serialVersionUID = 1L;
		
		private UCMRelationTO target;
		
		public RequestCurrentApproverFacade() {
		}
		
		public RequestCurrentApproverFacade(UCMRelationTO r) {
			this.target = r;
		}
		
		/**
		 * The credential takes UUID2 here, so the approver UUID is kept as text in attr2Char32 and
		 * the role in attr1Char16. The sequence is zeroed and the creation time is stamped with
		 * now.
		 */
		public UCMRelationTO init(UCMRequestTO r, UCMCredentialTO c, String creatorUuid,
				String approverRole, String approverUuid) {
			this.target.setRelation(REL_CURRENTAPPROVER);
			
			this.target.setUUID1(r.getUUID());
			this.target.setObjectClass1(EnumConstant.ObjectClass.UCMRequest.name());
			this.target.setUUID2(c.getUUID());
			this.target.setObjectClass2(EnumConstant.ObjectClass.UCMCredential.name());
			
			this.target.setSequence(0);
			this.target.setCreatorUUID(creatorUuid);
			this.target.setCreatedTime(new Date());			
			this.target.setAttr1Char16(approverRole);
			this.target.setAttr2Char32(approverUuid);
			
			return this.target;
		}
		
		public String getApproverRole() {
			return this.target.getAttr1Char16();
		}
		
		public String getApproverUUID() {
			return this.target.getAttr2Char32();
		}
	}
}
