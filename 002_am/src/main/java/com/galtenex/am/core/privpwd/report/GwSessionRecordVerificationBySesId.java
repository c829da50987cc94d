/*
 * Verification mode that checks the gateway session records matching one or more short session ids
 * typed at the console. promptingMoreCriteria stores the raw input. queryGwSessionRecords splits
 * it on commas, runs one LIKE query per id and loads the matches into the parent's map. An id with
 * no match is recorded under a null value, so the display reports it as not found.
 */
package com.galtenex.am.core.privpwd.report;

import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.privpwd.UCMGwSessionTO;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.ConsoleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Gateway Session Records Verification By Short Session Id implementation.
 * 
 */
public class GwSessionRecordVerificationBySesId extends
		AbstractGwSessionRecordVerification {

	private String shortSessId = null;

	@Override
	protected void queryGwSessionRecords() {
		
		List<UCMGwSessionTO> listResult = genGwSessionVerification();
		// This message appears only when no id matched at all; unmatched ids still show up later
		// as not found.
		if (listResult == null || listResult.isEmpty()) {
			System.out.print("No records found.");
			System.out.println();
		}
	}

	@Override
	protected void promptingMoreCriteria() {
		// If input fails, the id stays null and the query step adds nothing to the map.
		try {
			String s = null;
			this.shortSessId = ConsoleUtil.inputString(
					"Enter Short Session Id: ", s);
		} catch (Exception e) {
			System.out.println();
			System.out.print("Invalid Short Session Id!!");
		}

	}

	/**
	 * query the gateway session records for each comma separated short session id;
	 * a trailing '*' matches any suffix
	 */
	@SuppressWarnings("unchecked")
	private List<UCMGwSessionTO> genGwSessionVerification() {
		
		IQueryService queryService = J2seServerContext.getInstance().getQueryService();
		List<UCMGwSessionTO> accumulateResult = new ArrayList<UCMGwSessionTO>();
		
		// validate the short session ID and query
		if(!TypeUtil.stringEmpty(this.shortSessId, true)){
			
			StringTokenizer stShortSessionIds = new StringTokenizer(shortSessId, ",");
			
			while(stShortSessionIds.hasMoreTokens()){
				String origShortSessionId = stShortSessionIds.nextToken();
				String shortSessionId = origShortSessionId.trim();
				// A trailing star becomes the SQL wildcard, so "AB12*" turns into "AB12%" and
				// matches every id starting with AB12. Without a star the id is still passed to
				// LIKE, where "%" and "_" act as wildcards.
				if(shortSessionId.endsWith("*")){
					shortSessionId = shortSessionId.substring(0, shortSessionId.length() - 1);
					shortSessionId = shortSessionId.concat("%");
				}
				
				String sql = "from UCMGwSessionTO where shortSessionId like ?";
				List<Object> queryParams = new ArrayList<Object>();
				queryParams.add(shortSessionId);
				List<UCMGwSessionTO> result = (List<UCMGwSessionTO>)queryService.findByQuery(
						J2seServerContext.getInstance().getServerSession(), sql, queryParams, new HashMap<>());
				
				if (result != null && !result.isEmpty()) {
					// One pattern can match many records, and each of them is added to the map
					// under its own short session id.
					this.setGwSessionList(result);
					accumulateResult.addAll(result);
				}
				else{
					// The untrimmed token is used as the key, so an entry typed as " X1" keeps its
					// leading space in the not-found line.
					this.putGwSessionValueIntoMap(origShortSessionId, null);
				}
			}
		}
		
		return accumulateResult;
		
	}

}
