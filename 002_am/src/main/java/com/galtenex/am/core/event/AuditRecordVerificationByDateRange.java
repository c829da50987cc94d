/*
 * Verifies audit records whose reported time falls within a console-entered day range.
 * promptingMoreCriteria must run first to fill startDate and endDate, then queryAuditRecords
 * parses them into queryParams, loads the matching audits ordered by id and prints the first and
 * last ids. retrieveAllAuditAttrByQuery then reuses the same queryParams, so the calls must come
 * in that order.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IQueryService;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.AuditUtil;
import com.galtenex.am.util.ConsoleUtil;
import com.galtenex.am.util.ValidatorUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuditRecordVerificationByDateRange extends AbstractAuditVerificationTask {

	/**
	 * Both bounds are stored as full "yyyy-MM-dd HH:mm:ss" strings once the prompts accept them.
	 */
	private String startDate = null;
	private String endDate = null;
	private SimpleDateFormat calendarDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Shared by queryAuditRecords, which fills it, and retrieveAllAuditAttrByQuery, which reuses
	 * it for its own query.
	 */
	private List<Object> queryParams = new ArrayList<Object>();
		
	protected void queryAuditRecords(){
		
		IQueryService queryService = J2seServerContext.getInstance().getQueryService();
		Map params = new HashMap();
		StringBuffer queryString = new StringBuffer();
		queryString.append("from Audit where  reportedTime >= ? and  reportedTime <= ? order by id ");
		
		try{
			// Parsing cannot fail for values the prompts stored, because each was already checked
			// against this same format.
			queryParams.add(calendarDateFormat.parse(startDate));
			queryParams.add(calendarDateFormat.parse(endDate));
		}catch (ParseException e) {
			throw new SystemException.JavaRuntimeException("Exception while parsing date. " + e.getMessage(),e);
		}
		
		List<Audit> listResult = (List<com.galtenex.am.core.event.Audit>)queryService.findByQuery(J2seServerContext.getInstance().getServerSession(), queryString.toString(), queryParams, params);
		
		// A null or empty result only prints a message; the result is still passed to setAuditList
		// below.
		if(listResult == null || listResult.size() <= 0){
			System.out.print("No records found.");
			System.out.println();
			
		} else{
			// Because the query orders by id, the first and last elements hold the lowest and
			// highest ids in the range.
			Audit firstAudit= listResult.get(0);
			Long firstAuditId=firstAudit.getId();
			Audit lastAudit= listResult.get(listResult.size()-1);
			Long lastAuditId=lastAudit.getId();
			System.out.print("Start Audit Id =" + firstAuditId);
			System.out.println();
			System.out.print("End Audit Id =" + lastAuditId);
			System.out.println();
		}
		this.setAuditList(listResult);
	}
	
	protected void retrieveAllAuditAttrByQuery(){
		// The placeholders take the two dates in the same order as in queryAuditRecords, so that
		// method must already have filled queryParams.
		this.setAuditAttributeMap(AuditUtil.getAuditAttributeByReportCriteria("select id from Audit where reportedTime >= ? and  reportedTime <= ?", queryParams, false));
	}
	
	protected void promptingMoreCriteria(){
		promptForStartDate();
		promptForEndDate();
	}
	
	private void promptForStartDate(){
		try{
			String startDate = ConsoleUtil.inputString("Enter Date Range From (YYYY-MM-DD): ", null);
			// The day entered is given a midnight time so it matches the full pattern. Input that
			// fails the check or throws leads to a recursive re-prompt until a valid day is
			// entered.
			if(!ValidatorUtil.isValidDateStr(startDate.concat(" 00:00:00"),calendarDateFormat)){
				promptForStartDate();
			}else{
				this.startDate = startDate.concat(" 00:00:00");
			}
		}catch (Exception e) {
			System.out.println();
			System.out.print("Invalid Audit Id!!");
			promptForStartDate();
		}
	}
	
	private void promptForEndDate(){
		try{
			String endDate = ConsoleUtil.inputString("Enter Date Range To   (YYYY-MM-DD): ", null);
			// The end day is given the time 23:59:59, so the inclusive "<=" bound covers the whole
			// of that day.
			if(!ValidatorUtil.isValidDateStr(endDate.concat(" 23:59:59"),calendarDateFormat)){
				promptForEndDate();
			}else{
				this.endDate = endDate.concat(" 23:59:59");
			}
		}catch (Exception e) {
			System.out.println();
			System.out.print("Invalid Date!!");
			promptForEndDate();
		}
	}
}
