/*
 * Verification mode that checks gateway session records whose start time falls within a date range
 * entered at the console. promptingMoreCriteria asks for a start day and an end day, prompting
 * again until each passes validation, and stores them widened to the first and last second of the
 * day. queryGwSessionRecords parses both back into dates, queries records ordered by start time,
 * prints the first and last ids and hands the list to the parent.
 */
package com.galtenex.am.core.privpwd.report;

import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.privpwd.UCMGwSessionTO;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.ConsoleUtil;
import com.galtenex.am.util.ValidatorUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gateway Session Records Verification Based On Date range implementation.
 * 
 */
public class GwSessionRecordVerificationByStartDateRange extends AbstractGwSessionRecordVerification {

	private String startDate = null;
	private String endDate = null;
	/**
	 * The same pattern validates input in the prompts and parses it in the query, so both steps
	 * agree on the format.
	 */
	private SimpleDateFormat calendarDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Filled in queryGwSessionRecords, start bound first and end bound second, to match the order
	 * of the two placeholders.
	 */
	private List<Object> queryParams = new ArrayList<Object>();

	@Override
	protected void promptingMoreCriteria() {
		
		promptForStartDate();
		promptForEndDate();
	}
	
	private void promptForStartDate(){
		// prompt for the start date
		try {
			// An invalid entry makes the method call itself again instead of looping, so it
			// returns only after a valid start is stored; an entry D is kept as "D 00:00:00".
			String startDate = ConsoleUtil.inputString(
					"Enter Time Range From (YYYY-MM-DD): ", null);
			if (!ValidatorUtil.isValidDateStr(startDate.concat(" 00:00:00"),
					this.calendarDateFormat)) {
				promptForStartDate();
			}
			else{
				this.startDate = startDate.concat(" 00:00:00");
			}
		} catch (Exception e) {
			System.out.println();
			System.out.print("Invalid Time!!");
			promptForStartDate();
		}
	}
	
	private void promptForEndDate(){
		// prompt for the end date
		try {
			String endDate = ConsoleUtil.inputString(
					"Enter Time Range To   (YYYY-MM-DD): ", null);
			if (!ValidatorUtil.isValidDateStr(endDate.concat(" 23:59:59"),
					this.calendarDateFormat)) {
				promptForEndDate();
			}
			else{
				// Widening to 23:59:59 lets the "<=" bound include the whole last day.
				this.endDate = endDate.concat(" 23:59:59");
			}
		} catch (Exception e) {
			System.out.println();
			System.out.print("Invalid Time!!");
			promptForEndDate();
		}
	}
	
	@Override
	protected void queryGwSessionRecords() {
		IQueryService queryService = J2seServerContext.getInstance()
				.getQueryService();
		Map params = new HashMap<>();
		
		StringBuffer queryString = new StringBuffer();
		queryString.append("from UCMGwSessionTO where startTime >= ? and startTime <= ? order by startTime ");
		
		try {
			// The parsed values are Date objects, so the query compares times rather than strings.
			queryParams.add(this.calendarDateFormat.parse(this.startDate));
			queryParams.add(this.calendarDateFormat.parse(this.endDate));
		} catch (ParseException e) {
			// A ParseException is rethrown unchecked with the original as its cause.
			throw new SystemException.JavaRuntimeException("Exception while parsing date. " + e.getMessage(), e);
		}		
		
		@SuppressWarnings("unchecked")
		List<UCMGwSessionTO> listResult = (List<UCMGwSessionTO>) queryService
				.findByQuery(J2seServerContext.getInstance().getServerSession(),
						queryString.toString(), queryParams, params);
		
		if (listResult != null && listResult.size() > 0) {
			
			// The list is ordered by start time, so the first and last entries are the earliest
			// and latest sessions in the range.
			UCMGwSessionTO firstGwSession = listResult.get(0);
			String firstAuditId = firstGwSession.getShortSessionId();
			
			UCMGwSessionTO lastGwSession = listResult.get(listResult.size() - 1);
			String lastAuditId = lastGwSession.getShortSessionId();
			
			System.out.print("Start Gateway Session Id =" + firstAuditId);
			System.out.println();
			System.out.print("End Gateway Session Id =" + lastAuditId);
			System.out.println();
		} else {
			System.out.print("No records found.");
			System.out.println();
		}
		
		// The list is handed on even when it is empty, and the display then prints nothing.
		this.setGwSessionList(listResult);
		
	}

}
