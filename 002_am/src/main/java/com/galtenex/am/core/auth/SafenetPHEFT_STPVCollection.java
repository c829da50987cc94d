/*
 * Holds a password-history array of STPV records and renders it as printable text, a JSON payload
 * or a plain array of clean TPVs.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SafenetPHEFT_STPVCollection {
	SafenetPHEFT_STPV[] STPVs = null;

	/**
	 * The array is kept as given. size, get and getPrintedHistoricalTPVs need it non-null, while
	 * toJSONStringForJNIWrapper and getHistoricalTPVs treat null as empty.
	 */
	public SafenetPHEFT_STPVCollection(SafenetPHEFT_STPV[] STPVs) {
		this.STPVs = STPVs;
	}

	public int size() {
		return STPVs.length;
	}

	public SafenetPHEFT_STPV get(int i) {
		return STPVs[i];
	}

	public String getPrintedHistoricalTPVs() {
		StringBuilder s = new StringBuilder("{");
		for (SafenetPHEFT_STPV stpv : STPVs) {
			// The opening brace makes the length 1, so a separator goes only before the second and
			// later entries; two records give "{a, b}".
			if (s.length() > 1) {
				s.append(", ");
			}
			s.append(stpv.getPrintedTPV());
		}
		s.append("}");
		return s.toString();
	}

	public String toJSONStringForJNIWrapper(
		String salt, SafenetPHEFT_STPV currentSTPVObj)
	{
	        JSONObject json = new JSONObject();
	
	        JSONUtil.put(json, "dataA", salt);
	        // currentSTPVObj must be non-null. pwdHistoryIndexSalted lists each record's salt flag
	        // in array order.
	        JSONUtil.put(json, "currentPwdSalted", currentSTPVObj.getHasSalt());
	        
		String historicalTPVs[]
			= new String[(STPVs != null) ? STPVs.length : 0];
		JSONArray historicalTPVsSaltedArry = new JSONArray();
		int i = 0;
		if (STPVs != null) {
			for (SafenetPHEFT_STPV t : STPVs) {
				historicalTPVs[i] = t.getCleanTPV();
				JSONUtil.put(historicalTPVsSaltedArry, i, t.getHasSalt());
				++i;
			}
		}
		JSONUtil.put(json, "pwdHistoryIndexSalted", historicalTPVsSaltedArry);
		
		return json.toString();
	}

	public String[] getHistoricalTPVs() {
		String historicalTPVs[]
			= new String[(STPVs != null) ? STPVs.length : 0];
		int i = 0;
		if (STPVs != null) {
			for (SafenetPHEFT_STPV t : STPVs) {
				historicalTPVs[i] = t.getCleanTPV();
				++i;
			}
		}
		return historicalTPVs;
	}
}
