/*
 * Verification mode that checks every gateway session record. It asks for no extra criteria, loads
 * all records ordered by short session id, prints the first and last ids, and hands the list to
 * the parent's map for verification.
 */
package com.galtenex.am.core.privpwd.report;

import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.privpwd.UCMGwSessionTO;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gateway Session Records Verification For All Records implementation.
 * 
 */
public class GwSessionRecordVerificationForAllRecords extends
		AbstractGwSessionRecordVerification {

	@Override
	protected void promptingMoreCriteria() {
		// if work for all records in DB then nothing will be prompted out
	}

	@Override
	protected void queryGwSessionRecords() {
		
		IQueryService queryService = J2seServerContext.getInstance().getQueryService();
		// The list is left empty because the query has no placeholders.
		List<String> queryParams = new ArrayList<String>();
		Map params = new HashMap<>();
		@SuppressWarnings("unchecked")
		List<UCMGwSessionTO> listResult = (List<UCMGwSessionTO>) queryService.findByQuery(
				J2seServerContext.getInstance().getServerSession(),
				"from UCMGwSessionTO order by shortSessionId", queryParams, params);
		
		
		// These start empty and are filled only when records exist.
		String firstGwSessionId = "";
		String lastGwSesionId = "";
		// Because the query orders by short session id, the first and last entries hold the lowest
		// and highest ids.
		if (listResult != null && listResult.size() > 0) {

			UCMGwSessionTO firstGwSession = listResult.get(0);
			firstGwSessionId = firstGwSession.getShortSessionId();

			UCMGwSessionTO lastGwSession = listResult.get(listResult.size() - 1);
			lastGwSesionId = lastGwSession.getShortSessionId();
			
			System.out.print("Start Gateway Short Session Id =" + firstGwSessionId);
			System.out.println();
			System.out.print("End Gateway Short Session Id =" + lastGwSesionId);
			System.out.println();
		} else {
			System.out.print("No records found.");
			System.out.println();
		}
		
		this.setGwSessionList(listResult);		
	}

}
