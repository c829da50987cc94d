/*
 * Base for console tools that check the HMAC of gateway session records. Subclasses gather
 * criteria in promptingMoreCriteria, then fill the shared sorted map in queryGwSessionRecords
 * through setGwSessionList or putGwSessionValueIntoMap. displayRecordsVerificationSts then walks
 * the map in key order, recomputes an HMAC-SHA256 over sign data fetched from the repository for
 * each record, and prints a line per record followed by totals. A key mapped to null stands for an
 * id with no stored record and is counted as not found.
 */
package com.galtenex.am.core.privpwd.report;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.event.AuditAttribute;
import com.galtenex.am.core.privpwd.UCMConfiguration;
import com.galtenex.am.core.privpwd.UCMGwSessionTO;
import com.galtenex.am.core.privpwd.UCMRepository;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Abstract class for Gateway Records Verification. It verifies the HMAC of each
 * gateway session record and displays the results at the end of the verification.
 * 
 */
public abstract class AbstractGwSessionRecordVerification {

	/**
	 * Keyed by short session id, so records sharing an id are kept once and are walked in
	 * ascending string order; a null value marks an id that matched nothing.
	 */
	private SortedMap<String,UCMGwSessionTO> gwSessionMap = new TreeMap<String,UCMGwSessionTO>();
	/**
	 * The three counters are reset at the start of each display run and are incremented by
	 * verifyDisplayData or by the exception handler in the display loop.
	 */
	private int successful = 0;
	private int failed = 0;
	private int notFound = 0;

	/**
	 * A later list overwrites earlier entries that share a short session id.
	 */
	protected void setGwSessionList(List<UCMGwSessionTO> gwSessionList) {
		for (UCMGwSessionTO ses : gwSessionList) {
			
			
			this.gwSessionMap.put(ses.getShortSessionId(), ses);
		}
	}

	protected void putGwSessionValueIntoMap(String shortSessionId,
			UCMGwSessionTO gwSessionTO) {
		this.gwSessionMap.put(shortSessionId, gwSessionTO);
	}

	/**
	 * Prompt for more criteria.
	 */
	protected abstract void promptingMoreCriteria();

	/**
	 * Query gateway session records.
	 */
	protected abstract void queryGwSessionRecords();

	/**
	 * Display Records verification status after validation is done.
	 */
	public void displayRecordsVerificationSts() {

		// An empty map prints nothing, not even the totals block.
		if (this.gwSessionMap != null && gwSessionMap.size() > 0) {
			boolean first = true;
			StringBuffer prompt = new StringBuffer();
			// Resetting here keeps a second run on the same instance from adding to the earlier
			// totals.
			successful = 0;
			failed = 0;
			notFound = 0;

			String lastKey = gwSessionMap
					.lastKey();
			boolean verifiedSuccessful = false;
			String firstKey = gwSessionMap.firstKey();
			UCMGwSessionTO firstAudit = gwSessionMap
					.get(firstKey);
			Set<String> keys = gwSessionMap.keySet();
			for (String shortSesId : keys) {
				UCMGwSessionTO gwSesion = gwSessionMap
						.get(shortSesId);
				
				// An exception for one record is caught so the remaining records are still
				// verified, and that record is counted as failed.
				try {
					if (first == true) {
						first = false;
					}
					verifiedSuccessful = false;
					verifyDisplayData(gwSesion, verifiedSuccessful,
							shortSesId);

				} catch (Exception e) {
					prompt.delete(0, prompt.length());
					prompt.append("Verify Failed for GwSession with ShortSesId =");
					prompt.append(shortSesId);
					prompt.append(", exception found:");
					prompt.append(e.getMessage());
					failed++;
					System.out.println();
					System.out.print(prompt);
				}
			}
			System.out.println();
			System.out.print("----------------------------------------------------------");
			System.out.println();
			System.out.print(successful
					+ " record(s) Verified successfully.");
			System.out.println();
			System.out.print(failed + " record(s) Verified fail.");
			System.out.println();
			System.out.print(notFound + " record(s) Not found.");
			System.out.println();
			System.out.print("Verification Finished.");
			System.out.println();
			System.out.println();
		}
	}

	/**
	 * verify and display the records that will be shown on screen after
	 * verification is done
	 */
	private void verifyDisplayData(UCMGwSessionTO gwSession,
			boolean verifiedSuccessful, String shortSessionId) {

		StringBuffer prompt = new StringBuffer();

		// For a null entry the id printed is the map key, since there is no record to read it
		// from.
		String shortSesId = (gwSession != null ? gwSession.getShortSessionId()
				: shortSessionId);

		if (gwSession == null) {

			prompt.append("No record Found for Gateway Session Id:");
			prompt.append(shortSesId);
			notFound++;
			System.out.println();
			System.out.print(prompt);
			prompt.delete(0, prompt.length());
			return;

		}

		// The server context, repository, configuration and HMAC key are looked up again for every
		// record.
		IServerContext serverContext = J2seServerContext.getInstance();
		UCMRepository repo = new UCMRepository(serverContext);
		Map<String,String> params = new HashMap<String,String>();
		UCMConfiguration ucmConfig = (UCMConfiguration) serverContext
				.getModuleHandler(
						EnumConstant.ObjectClass.Configuration,
						UCMConfiguration.class
								.getSimpleName());
		IBaseObject keyInfo = ucmConfig
				.getHmacKey();
		String clearText = repo.retrieveGwSessionSignData(
				serverContext.getServerSession(),
				gwSession.getShortSessionId());

		// getBytes with no argument encodes with the platform default charset.
		byte[] clearTextAsBinary = clearText.getBytes();

		// The crypto service computes HMAC-SHA256 with the configured key's id, and the record's
		// verify method decides whether that value matches.
		String hashedData = serverContext.getCryptoService()
				.hmacSHA256(keyInfo.getId(), clearTextAsBinary,
						params);
		verifiedSuccessful = gwSession.verify(hashedData);
		if (verifiedSuccessful) {
			prompt.append("Verify Successful for GwSession with ShortSesId =");
			successful++;
		} else if (verifiedSuccessful == false) {
			prompt.append("Verify Failed for GwSession with ShortSesId =");
			failed++;
		}
		
		prompt.append(shortSesId);
		System.out.println();
		System.out.print(prompt);
		prompt.delete(0, prompt.length());
	}

	/**
	 * Orders audit attributes by name ignoring case, so "alpha" sorts before "Beta".
	 */
	protected static final Comparator<AuditAttribute> COMPARATOR_AUDIT_ATTR = new Comparator<AuditAttribute>() {
		public int compare(AuditAttribute o1, AuditAttribute o2) {
			return o1.getName().compareToIgnoreCase(o2.getName());
		}
	};

}
