/*
 * Verifies a batch of in-memory audit records and prints one status line per id, plus a summary,
 * to standard output. Subclasses gather criteria and load records through the abstract hooks, then
 * hand the records over with setAuditList and setAuditAttributeMap; both must run before
 * displayRecordsVerificationSts. That method walks every id from the lowest key to the highest.
 * For each id, verifyDisplayData attaches the audit's attributes, calls verify and bumps the
 * shared counters, and the counter field carries the current id between the two methods.
 */
package com.galtenex.am.core.event;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class AbstractAuditVerificationTask {

	/**
	 * Entries are keyed by audit id and added to what is already held, so repeated calls
	 * accumulate and a duplicate id keeps the last audit.
	 */
	protected void setAuditList(List<Audit> auditList) {
		for(Audit a:auditList) {
			auditMap.put(a.getId(),a);
		}
	}
	
	/**
	 * Each list is sorted in place by name, ignoring case, and the caller's map itself is kept
	 * rather than a new one. Putting under an existing key leaves the key set unchanged, so the
	 * loop does not disturb its own iteration.
	 */
	protected void setAuditAttributeMap(Map<Long,List<AuditAttribute>> auditAttrMap) {
		for(Long key:auditAttrMap.keySet()) {
			List<AuditAttribute> auditList = auditAttrMap.get(key);
			Collections.sort(auditList,COMPARATOR_AUDIT_ATTR);
			auditAttrMap.put(key, auditList);
		}
		this.auditAttrMap = auditAttrMap;
	}
	
	/* Prompt messages for user to enter more criteria */
	protected abstract void promptingMoreCriteria();
	
	/* retrieve All AuditAttributes by user entered criteria */
	protected abstract void retrieveAllAuditAttrByQuery();
	
	/* query audits and set to auditAttrMap and auditMap inside by user entered criteria */
	protected abstract void queryAuditRecords();
	
	/* display records verification status */
	public void displayRecordsVerificationSts() {
		if(auditMap != null && auditMap.size() > 0) {
			boolean first = true;
			StringBuffer prompt = new StringBuffer(); 
			// Totals are reset so each call reports only its own run.
			successful = 0;
			failed = 0;
			notFound = 0;
			Long lastKey = auditMap.lastKey();
			boolean verifiedSuccessful = false;
			Audit audit = null;
			Long firstKey = auditMap.firstKey();
			Audit firstAudit = auditMap.get(firstKey);
			counter = firstAudit.getId();
			// Ids are visited one by one rather than map entries, so gaps count as not found: with
			// audits 5, 6 and 8 the loop checks 5, 6, 7 and 8 and reports 7 as missing.
			while(counter <= lastKey){
				audit = auditMap.get(counter);
				try {
					//Actual verify check
					if(first) {
						first = false;
					}
					verifiedSuccessful = false;
					// Any exception from verify ends up here and is counted as failed.
					verifyDisplayData(audit,verifiedSuccessful);
				}catch(Exception e) {
					// The message built here is printed like the other status lines.
					failed++;
					prompt.delete(0, prompt.length());
					prompt.append("Verify Failed for Audit Id =");
					prompt.append(counter);
					prompt.append(", exception found:");
					prompt.append(e.getMessage());
					System.out.println();
					System.out.print(prompt);
				}
				counter++;
			}
			
			System.out.println();
			System.out.print("----------------------------------------------------------");
			System.out.println();
			System.out.print(successful + " records Verified Successfully.");
			System.out.println();
			System.out.print(failed + " records Verify Failed.");
			System.out.println();
			System.out.print(notFound + " records not Found.");
			System.out.println();
			System.out.print("Verification Finished.");
			System.out.println();
			System.out.println();
		}
	}
	
	private void verifyDisplayData(Audit audit,boolean verifiedSuccessful) {
		StringBuffer prompt = new StringBuffer();
		if(audit == null) {
			//audit criteria were not found
			prompt.append("No record Found for Audit Id:");
			// The audit is null here, so the id comes from the shared counter field.
			prompt.append(counter);
			notFound++;
			System.out.println();
			System.out.print(prompt);
			prompt.delete(0, prompt.length());
		}else {
			List<AuditAttribute> listOfAuditAttr = getAuditAttributeListByAuditId(audit.getId());
			// With no stored list for this id, the audit keeps whatever attributes it already had.
			if(listOfAuditAttr != null) {
				audit.setAttributes(listOfAuditAttr);
			}
			verifiedSuccessful = audit.verify();
			
			if(verifiedSuccessful) {
				prompt.append("Verify Successful for Audit Id =");
				successful++;
			}else if(verifiedSuccessful == false) {
				prompt.append("Verify Failed for Audit Id =");
				failed++;
			}
			prompt.append(audit.getId());
			System.out.println();
			System.out.print(prompt);
			prompt.delete(0, prompt.length());
		}
	}
	
	private List<AuditAttribute> getAuditAttributeListByAuditId(Long auditId) {
		return auditAttrMap.get(auditId);
	}
	
	private Map<Long,List<AuditAttribute>> auditAttrMap = new HashMap<Long,List<AuditAttribute>>();
	private SortedMap<Long, Audit> auditMap = new TreeMap<Long,Audit>();
	private int successful = 0;
	private int failed = 0;
	private int notFound = 0;
	private Long counter = new Long(0);
	
	//------------------------------------------------------------------------------------
	// Static
	//------------------------------------------------------------------------------------

	protected static final Comparator<AuditAttribute> COMPARATOR_AUDIT_ATTR =
			new Comparator<AuditAttribute>() {
		// Orders by name ignoring case; names must be non-null.
		public int compare(AuditAttribute o1, AuditAttribute o2) {
			return o1.getName().compareToIgnoreCase(o2.getName());
		}
	};
}
