/*
 * Verifies every audit record with no extra criteria. queryAuditRecords loads all audits ordered
 * by id, prints the first and last ids when any exist and stores the list.
 * retrieveAllAuditAttrByQuery fetches attributes for every audit id, and promptingMoreCriteria has
 * nothing to ask.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IQueryService;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.AuditUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuditVerificationForAllRecords extends AbstractAuditVerificationTask {

	protected void queryAuditRecords(){
		
		IQueryService queryService = J2seServerContext.getInstance().getQueryService();
		List<String> queryParams = new ArrayList<String>();
		Map params = new HashMap();
		
		// No placeholders are used, so the parameter list stays empty and the whole table is
		// loaded in id order.
		List<Audit> listResult = (List<com.galtenex.am.core.event.Audit>)queryService.findByQuery(J2seServerContext.getInstance().getServerSession(), "from Audit order by id", queryParams, params);
		// These zero defaults are never printed, because the ids are shown only when the list is
		// non-empty.
		Long firstAuditId= new Long(0);
		Long lastAuditId= new Long(0);
		
		if(listResult != null && listResult.size() > 0){
			Audit firstAudit= listResult.get(0);
			firstAuditId=firstAudit.getId();
			Audit lastAudit= listResult.get(listResult.size()-1);
			lastAuditId=lastAudit.getId();	
			System.out.print("Start Audit Id =" + firstAuditId);
			System.out.println();
			System.out.print("End Audit Id =" + lastAuditId);
			System.out.println();
		} else{
			System.out.print("No records found.");
			System.out.println();
		}
		this.setAuditList(listResult);
	}
	
	protected void retrieveAllAuditAttrByQuery(){
		List list = new ArrayList();
		// The query has no "?" placeholders, so an empty parameter list is passed.
		this.setAuditAttributeMap(AuditUtil.getAuditAttributeByReportCriteria("select id from Audit", list, false));
	}
	
	/**
	 * Left empty because verifying all records needs no extra input; the menu still calls it
	 * before asking for confirmation.
	 */
	protected void promptingMoreCriteria(){
		
	}
}
