/*
 * Runs a token seed import as a bulk job. submitBulkJob stores the caller's session tokens, target
 * store, vendor, file, keys and params as job attributes, with the session tokens and keys
 * encrypted, and submits the job. execute later reads the same attributes back through
 * BulkJobContextWrapper, so the ATTR_ names are what ties the two sides together. It restores the
 * sessions and hands everything to TokenImportApplication.importTokenSeeds. getResult builds an
 * ImportTokenResultTO from the attributes failedTokens, tokenSamples and the import counters on
 * the finished job.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IBulkJob;
import com.galtenex.am.core.IBulkJobHandler;
import com.galtenex.am.core.IEditableBulkJob;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.ImportTokenResultTO;
import com.galtenex.am.server.BulkJobContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class TokenImportBulkJob implements IBulkJobHandler {
	private static final Logger log = LogManager.getLogger(TokenImportBulkJob.class);

	public static final String BULKJOB_ID_PREFIX = "TokenImport-";

	public static final String ATTR_sessionTokens = "sessionTokens";
	public static final String ATTR_storeId = "storeId";
	public static final String ATTR_vendor = "vendor";
	public static final String ATTR_fileName = "fileName";
	public static final String ATTR_initKey = "initKey";
	public static final String ATTR_operKey = "operKey";
	public static final String ATTR_adminKey = "adminKey";
	public static final String ATTR_params = "params";

	public static IBulkJob submitBulkJob(
			IServerContext serverContext, String description,
			ISession session,
			List<String> sessionTokens,
			String storeId, String vendor, String fileName,
			String initKey, String operKey, String adminKey, Map<String, String> params)
	{
		// Only these four arguments are checked, so storeId, description, fileName, the keys and
		// params may still be null here.
		Preconditions.ensureParametersNotNull(
				serverContext, session, sessionTokens, vendor);

		// Create
		IEditableBulkJob ejob =
				serverContext.getBulkJobService().createBulkJob(
						session, TokenImportBulkJob.class.getSimpleName());

		// change the id to identify the Job
		ejob.setId(BULKJOB_ID_PREFIX+ejob.getUUID());
		ejob.setDescription(description);

		// Set attributes
		ejob.setAttribute(ATTR_sessionTokens, sessionTokens.toArray(new String[sessionTokens.size()]), AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.YES);
		ejob.setAttribute(ATTR_storeId, storeId, AttributeTO.DataType.STRING);
		ejob.setAttribute(ATTR_vendor, vendor, AttributeTO.DataType.STRING);

		// fileName is replaced by the path returned from the copy, and this must happen before the
		// attribute is set so that execute reads the job's own copy.
		fileName = ejob.copyFilesToBulkJobDirectory(serverContext, fileName);
		ejob.setAttribute(ATTR_fileName, fileName, AttributeTO.DataType.STRING);

		ejob.setAttribute(ATTR_initKey, initKey, AttributeTO.DataType.STRING,  AttributeTO.EncryptionFlag.YES);
		ejob.setAttribute(ATTR_operKey, operKey, AttributeTO.DataType.STRING,  AttributeTO.EncryptionFlag.YES);
		ejob.setAttribute(ATTR_adminKey, adminKey, AttributeTO.DataType.STRING,  AttributeTO.EncryptionFlag.YES);

		ejob.setAttribute(ATTR_params, JSONUtil.toJSONObject(params), AttributeTO.DataType.JSON);

		// Submit job
		serverContext.getBulkJobService().submit(
				session, ejob);

		// The job is read back by UUID using the server session rather than the caller's session,
		// and the result is returned instead of the editable object.
		return (IBulkJob)serverContext.getQueryService().getObjectByUUID(serverContext.getServerSession(), ejob.getUUID(), null);
	}

	/**
	 * Thin read-only view over the job attributes written in submitBulkJob, with one getter per
	 * ATTR_ key.
	 */
	private static class BulkJobContextWrapper {
		private final BulkJobContext jobContext;

		public BulkJobContextWrapper(BulkJobContext jobContext) {
			this.jobContext = jobContext;
		}

		// Get parameter values for the Job

		public List<String> getSessionTokens() {
			String[] values = jobContext.getJob().getAttributeStringMultiValues(ATTR_sessionTokens);
			// Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
			// remove tokens.
			return Arrays.asList(values);
		}

		public String getStoreId() {
			return jobContext.getJob().getAttributeStringValue(ATTR_storeId);
		}

		public String getVendor() {
			return jobContext.getJob().getAttributeStringValue(ATTR_vendor);
		}

		public String getFilename() {
			return jobContext.getJob().getAttributeStringValue(ATTR_fileName);
		}

		public String getInitKey() {
			return jobContext.getJob().getAttributeStringValue(ATTR_initKey);
		}

		public String getOperKey() {
			return jobContext.getJob().getAttributeStringValue(ATTR_operKey);
		}

		public String getAdminKey() {
			return jobContext.getJob().getAttributeStringValue(ATTR_adminKey);
		}

		public Map<String, String> getParams() {
			return JSONUtil.toMap(jobContext.getJob().getAttributeJSONValue(ATTR_params));
		}

	}

	@Override
	public void execute(BulkJobContext jobContext) {
		BulkJobContextWrapper cw = new BulkJobContextWrapper(jobContext);
		List<ISession> sessions = new ArrayList<ISession>();
		List<String> sessionTokens = cw.getSessionTokens();
		for (String sessionToken : sessionTokens) {
			// Sessions keep the order of the stored tokens, because each token is restored one at
			// a time into the list.
			sessions.add(Session.restore(sessionToken, false));
		}

		new TokenImportApplication()
		.importTokenSeeds(
				jobContext, sessions, cw.getStoreId(), cw.getVendor(), (short) 1,
				cw.getFilename(), cw.getInitKey(), cw.getOperKey(), cw.getAdminKey(),
				cw.getParams());
	}

	@Override
	public void checkAuthorization(IServerContext serverContext,
			ISession session, IBulkJob job)
	{
		// NO specific authorization checking
	}

	@Override
	public ITransferObject getResult(IServerContext serverContext,
			ISession session, IBulkJob job)
	{
		// Fields whose attributes are missing on the job keep whatever ImportTokenResultTO starts
		// with.
		ImportTokenResultTO result = new ImportTokenResultTO();

		result.setBulkJobTO(job.toBulkJobTO());

		JSONObject json = job.getAttributeJSONValue("failedTokens");

		// When failedTokens is absent, getFailedTokens returns null and the count is set to null.
		result.setNumOfFailedTokens(getFailedTokens(json));

		json = job.getAttributeJSONValue("tokenSamples");
		if (json != null) {
			// firstTokenList
			JSONArray array = json.optJSONArray("firstTokenSamples");
			if (array != null) {
				for (int i=0; i<array.length(); i++) {
					// optJSONObject yields null for entries that are not objects; getTokenEntry
					// then returns null and the entry is skipped.
					ImportTokenResultTO.TokenEntry entry = getTokenEntry(array.optJSONObject(i));
					if (entry != null) {
						result.getFirstTokenEntries().add(entry);
					}
				}
			}

			// lastTokenList
			array = json.optJSONArray("lastTokenSamples");
			if (array != null) {
				for (int i=0; i<array.length(); i++) {
					ImportTokenResultTO.TokenEntry entry = getTokenEntry(array.optJSONObject(i));
					if (entry != null) {
						result.getLastTokenEntries().add(entry);
					}
				}
			}
		}

		// The WithDefault reads let a job that never wrote a counter still produce a value.
		result.setNumOfOverwrittenTokens(job.getAttributeIntegerValueWithDefault("numOfOverwrittenTokens"));
		result.setNumOfTokensAssignedGrp(job.getAttributeIntegerValueWithDefault("numOfTokensAssignedGrp"));
		result.setNumOfTokensImported(job.getAttributeIntegerValueWithDefault("numOfTokensImported"));
		result.setNumOfTokensToBeImported(job.getAttributeIntegerValueWithDefault("numOfTokensToBeImported"));

		return result;
	}

	/**
	 * Copies each key of the JSON object to a list of strings. For example,
	 * {"E1":["A","B"],"E2":5} gives E1 mapped to [A, B] and E2 mapped to null, because a value
	 * that is not an array maps to null. A null object gives null, not an empty map.
	 */
	public static Map<String, List<String>> getFailedTokens(JSONObject json) {
		if (json == null) {
			return null;
		}

		Map<String, List<String>> result = new HashMap<String, List<String>>();

		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();

			JSONArray array = json.optJSONArray(key);

			List<String> values = (array==null)?null:
				JSONUtil.toStringList(array);

			result.put(key, values);
		}
		return result;
	}

	/**
	 * org.json optString returns an empty string for a missing key, so a sample without serial
	 * still gives an entry with serial "".
	 */
	public static ImportTokenResultTO.TokenEntry getTokenEntry(JSONObject json) {
		if (json == null) {
			return null;
		}
		return new ImportTokenResultTO.TokenEntry(
				json.optString("uuid"),
				json.optString("serial"),
				json.optString("model"));
	}
}
