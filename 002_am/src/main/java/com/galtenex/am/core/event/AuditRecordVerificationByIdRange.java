/*
 * Verifies audit records whose ids fall between two console-entered bounds, both inclusive.
 * promptingMoreCriteria fills startAuditId and endAuditId. queryAuditRecords loads the audits in
 * that range ordered by id, and retrieveAllAuditAttrByQuery builds a fresh parameter list from the
 * same two fields.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IQueryService;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.AuditUtil;
import com.galtenex.am.util.ConsoleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuditRecordVerificationByIdRange extends AbstractAuditVerificationTask {

	/**
	 * Set only to values of at least 1; the query uses both of them as inclusive bounds.
	 */
	private Long startAuditId = null;
	private Long endAuditId = null;
	
	protected void queryAuditRecords(){
		IQueryService queryService = J2seServerContext.getInstance().getQueryService();
		List<Object> queryParams = new ArrayList<Object>();
		Map params = new HashMap();
		StringBuffer queryString = new StringBuffer();
		queryString.append("from Audit where id >= ? and  id <= ? order by id ");
		queryParams.add(startAuditId);
		queryParams.add(endAuditId);
		List<Audit> listResult = (List<com.galtenex.am.core.event.Audit>)queryService.findByQuery(J2seServerContext.getInstance().getServerSession(), queryString.toString(), queryParams, params);
		// An empty or null result prints a message, but the list is stored either way.
		if(listResult == null || listResult.size() <= 0){
			System.out.print("No records found.");
			System.out.println();
		} 
		this.setAuditList(listResult);
	}
	
	protected void retrieveAllAuditAttrByQuery(){
		// This list is built again from the fields instead of being shared, so this method does
		// not depend on queryAuditRecords having run first.
		List<Object> list = new ArrayList();
		list.add(startAuditId);
		list.add(endAuditId);
		
		this.setAuditAttributeMap(AuditUtil.getAuditAttributeByReportCriteria("select id from Audit where id >= ? and  id <= ? ", list, false));
	}
	
	protected void promptingMoreCriteria(){
		promptForStartAuditId();
		promptForEndAuditId();
	}
	
	private void promptForStartAuditId(){
		try{		
			String defaultValue = null;
			String startId = ConsoleUtil.inputString("Enter Audit Id Range From : ",defaultValue);
			// Non-numeric input makes the Long constructor throw NumberFormatException, which is
			// caught and leads to a re-prompt. A value below 1 re-prompts without any message.
			if(new Long(startId)<1){
				promptForStartAuditId();
			}else{
				startAuditId=new Long(startId);
			}
		}catch (Exception e) {
			System.out.println();
			System.out.print("Invalid Audit Id!!");
			promptForStartAuditId();
		}
	}
	
	private void promptForEndAuditId(){
		try{
			String defaultValue = null;
			String endId = ConsoleUtil.inputString("Enter Audit Id Range To   : ",defaultValue);
			// A value below 1 restarts promptingMoreCriteria, so both bounds are asked for again.
			if(new Long(endId)<1){
				promptingMoreCriteria();
			}else{
				endAuditId=new Long(endId);
			}
		}catch (Exception e) {
			System.out.println();
			System.out.print("Invalid Audit Id!!");
			promptForEndAuditId();
		}
	}
	
}
