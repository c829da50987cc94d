/*
 * Builds the account discovery report from stored discovery records. setParameters keeps the user,
 * target resource and problem-type filters in fields. getDataSource then calls
 * listAccountDiscovery, which builds an HQL query with positional parameters, runs it on a session
 * wrapper opened with readOnly true and returns the matching records. getDataSource counts the
 * records found only internally and only externally, wraps each record in an
 * AccDiscoveryDataObject that carries both totals, sorts the rows and hands them to Jasper as a
 * bean array or, for CSV, through createCSVDataSource. setParameters has to run before
 * getDataSource, because the query reads its filters from the fields.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.privpwd.AccountDiscovery;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * The Class UCMAccountDiscoveryReport.
 */
public class UCMAccountDiscoveryReport extends AbstractReport {

	/**
	 * Comma-separated filter strings taken from the request; while null or empty they add no
	 * condition to the query.
	 */
	private String userId;
	private String targetResourceId;
	/**
	 * Holds the localized label, not the label key, because listAccountDiscovery compares it
	 * against localized labels.
	 */
	private String problemType;
	private boolean isCSV;

	private StopWatch sw = StopWatch.getInstance();
	/**
	 * Label keys resolved through ServerLabelManager; the intern and extern labels also become the
	 * problem-type text of each row.
	 */
	private static final String OPT_ALL = "Lbl_All";
	private static final String OPT_INTERN = "Lbl_AvailableInternally";
	private static final String OPT_EXTERN = "Lbl_AvailableExternally";
	/**
	 * Totals filled in by getDataSource and copied into every row; they are only ever incremented,
	 * so a second getDataSource call on the same instance adds to the earlier totals.
	 */
	private int numberOfInternUsrNotInSync;
	private int numberOfExternUsrNotInSync;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galtenex.am.report.AbstractReport#getName()
	 */
	@Override
	public String getName() {
		return UCMAccountDiscoveryReport.class.getName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galtenex.am.report.AbstractReport#getDescription()
	 */
	@Override
	public String getDescription() {
		return "UCM Account Discovery Report";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.galtenex.am.report.AbstractReport#setParameters(java.util.Map)
	 */
	@Override
	public void setParameters(Map<String, String> params) {
		super.setParameters(params);
		// Each filter is set only when its key is present, so a missing key leaves the field as it
		// was.
		if (params.get("00_USER_ID") != null) {
			this.userId = params.get("00_USER_ID");
		}
		if (params.get("01_TARGET_RESOURCE_ID") != null) {
			this.targetResourceId = params.get("01_TARGET_RESOURCE_ID");
		}
		if (params.get("03_PROBLEM_TYPE") != null) {
			// The key is turned into its label for the report's locale and written back into
			// params, so the report shows the label instead of the key.
			this.problemType = ServerLabelManager.getProperty(getLocale(),
					params.get("03_PROBLEM_TYPE"));
			params.put("03_PROBLEM_TYPE", problemType);
		}
		// Report Format
		if (params.get("format") != null && params.get("format").length() > 0
				&& params.get("format").equals("CSV")) {
			this.isCSV = true;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galtenex.am.report.AbstractReport#getDataSource()
	 */
	@Override
	public ReportDataSource getDataSource() {
		List<AccDiscoveryDataObject> result = new ArrayList<AccDiscoveryDataObject>();
		List<AccountDiscovery> listAccDiscovery = null;

		listAccDiscovery = listAccountDiscovery();
		// A failed query returns null, which produces the same empty report as a query with no
		// matches.
		if (listAccDiscovery != null && !listAccDiscovery.isEmpty()) {
			// The totals are counted in a separate first pass, so every row carries the final
			// totals and not a running count; for example, two internal-only and one external-only
			// record give each of the three rows "2" and "1".
			for (AccountDiscovery acc : listAccDiscovery) {
				if (acc.isAvailOnlyInUCM()) {
					numberOfInternUsrNotInSync += 1;
				}
				if (acc.isAvailOnlyInTargetResource()) {
					numberOfExternUsrNotInSync += 1;
				}
			}

			for (AccountDiscovery acc : listAccDiscovery) {
				result.add(new AccDiscoveryDataObject(acc.getUserId(), acc
						.getTargetResourceId(), acc.getTargetResourceType(),
						acc.getHost(), acc.isAvailOnlyInUCM() ? ServerLabelManager
								.getProperty(OPT_INTERN) : ServerLabelManager
								.getProperty(OPT_EXTERN), Integer
								.toString(numberOfInternUsrNotInSync), Integer
								.toString(numberOfExternUsrNotInSync)));
			}
		}
		// Sorts by AccDiscoveryDataObject.compareTo, that is by resource type, then resource id,
		// then user id ignoring case.
		Collections.sort(result);
		JRDataSource jds = new JRBeanArrayDataSource(result.toArray());
		callStopWatchToStartTracking(sw);
		if (isCSV) {
			List<IReportDataObject> lBeans = new ArrayList<IReportDataObject>();

			for (AccDiscoveryDataObject bean : result) {
				lBeans.add(bean);
			}

			// The class name must match the nested class's binary name, with the $ separator, for
			// the CSV data source to resolve it.
			jds = createCSVDataSource(
					lBeans,
					"com.galtenex.am.report.UCMAccountDiscoveryReport$AccDiscoveryDataObject",
					AccDiscoveryDataObject.FIELD_NAMES);
		}
		callStopWatchToPrintLog(sw, logger);

		return new ReportDataSource(jds, false);
	}

	/**
	 * List account discovery.
	 * 
	 * @return the list
	 */
	private List<AccountDiscovery> listAccountDiscovery() {
		// Stays null if building or running the query throws; the caller treats null as no rows.
		List<AccountDiscovery> result = null;
		StringBuffer sb = new StringBuffer();
		List<Object> queryParams = new ArrayList<Object>();
		J2seServerContext.getInstance().getQueryService();
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {

			sb.append("from AccountDiscovery");

			// Conditions are appended in a fixed order, and queryParams being empty tells whether
			// the clause starts with where or and.
			if (targetResourceId != null && !targetResourceId.isEmpty()) {
				List<String> targetRscIdList = ReportUtil
						.convertCommaStringToList(targetResourceId);

				// With a single id the whole raw parameter string is bound with =, not the parsed
				// list element.
				if (targetRscIdList.size() == 1) {

					if (queryParams.isEmpty()) {
						sb.append(" where targetResourceId=?");
					} else {
						sb.append(" and targetResourceId=?");
					}
					queryParams.add(targetResourceId);
				} else {

					if (queryParams.isEmpty()) {
						// For several ids an in clause gets one placeholder per id; "a,b,c"
						// becomes "in (? , ?, ?) " with three bound values.
						sb.append(" where targetResourceId in (? ");
					} else {
						sb.append(" and targetResourceId in (? ");
					}
					queryParams.add(targetRscIdList.get(0));

					for (int i = 1; i < targetRscIdList.size(); i++) {
						sb.append(", ?");
						queryParams.add(targetRscIdList.get(i));
					}
					sb.append(") ");
				}
			}
			if (userId != null && !userId.isEmpty()) {
				List<String> userIdList = ReportUtil
						.convertCommaStringToList(userId);

				// A single user id is matched with like after asterisks become percent signs, so
				// "adm*" matches every user id starting with "adm"; several ids are matched
				// exactly with in.
				if (userIdList.size() == 1) {
					// Overwrites the userId field itself, so later calls see the already converted
					// pattern.
					userId = ReportUtil.replaceAsterikWithPercentage(userId);

					if (queryParams.isEmpty()) {
						sb.append(" where userId like ?");
					} else {
						sb.append(" and userId like ?");
					}
					queryParams.add(userId);
				} else {
					if (queryParams.isEmpty()) {
						sb.append(" where userId in (? ");
					} else {
						sb.append(" and userId in (? ");
					}

					queryParams.add(userIdList.get(0));

					for (int i = 1; i < userIdList.size(); i++) {
						sb.append(", ?");
						queryParams.add(userIdList.get(i));
					}
					sb.append(") ");
				}
			}

			String optAll = ServerLabelManager.getProperty(getLocale(),
					OPT_ALL);
			String optExtern = ServerLabelManager.getProperty(getLocale(),
					OPT_EXTERN);

			// The All label adds no condition; the external label filters on
			// availOnlyInTargetResource = true; any other value, including null or the internal
			// label, filters on availOnlyInUCM = true.
			if (optAll.equals(problemType)) {
			} else {
				String field = "availOnlyInUCM";
				if (optExtern.equals(problemType)) {
					field = "availOnlyInTargetResource";
				}
				if (queryParams.isEmpty()) {
					sb.append(" where ").append(field).append("=?");
				} else {
					sb.append(" and ").append(field).append("=?");
				}
				queryParams.add(true);
			}

			// The session is opened only after the query text is complete; this local sw hides the
			// StopWatch field of the same name.
			sw = getSessionWrapper(true, null, null);
			Session hSession = sw.getSession();

			Query query = hSession.createQuery(sb.toString());

			// HQL positional parameters start at 0 and are bound in the order they were appended,
			// which matches the order of the ? marks in the text.
			for (int i = 0; i < queryParams.size(); i++) {
				query.setParameter(i, queryParams.get(i));
			}

			result = query.list();

		} catch (Exception e) {
			// Any failure is only logged, and the method returns null.
			logger.error("Failed to get datasource", e);
		} finally {
			// Closes the wrapper whether or not the query succeeded; it stays null if the failure
			// came before the session was opened.
			if (sw != null) {
				sw.close();
			}
		}
		return result;
	}

	/**
	 * Gets the wrapper from the server context's persistence manager, which must be a
	 * PersistenceManager or the cast throws ClassCastException.
	 */
	HibernatePersistenceProvider.SessionWrapper getSessionWrapper(boolean readOnly, String txnId,
			Map<String, String> params) {
		return ((PersistenceManager) J2seServerContext.getInstance()
				.getPersistenceManager()).getSessionWrapper(readOnly, txnId,
				params);
	}

	/**
	 * The Class AccDiscoveryDataObject.
	 */
	public static class AccDiscoveryDataObject extends ReportDataObject
			implements Comparable<AccDiscoveryDataObject>, IReportDataObject {

		/**
		 * Each value is kept as display text, the two totals included, so the report reads it
		 * without formatting.
		 */
		private final String userId;
		private final String targetResourceType;
		private final String targetResourceId;
		private final String host;
		private final String problemType;
		private final String numberOfInternUserNotInSync;
		private final String numberOfExternUserNotInSync;

		/**
		 * Instantiates a new acc discovery data object.
		 */
		public AccDiscoveryDataObject(String userId, String targetResourceId,
				String targetResourceType, String host, String problemType,
				String numberOfInternUserNotInSync,
				String numberOfExternUserNotInSync) {
			super();
			this.userId = userId;
			this.targetResourceType = targetResourceType;
			this.targetResourceId = targetResourceId;
			this.host = host;
			this.problemType = problemType;
			this.numberOfInternUserNotInSync = numberOfInternUserNotInSync;
			this.numberOfExternUserNotInSync = numberOfExternUserNotInSync;
		}

		/**
		 * Column names given to createCSVDataSource; the TreeSet makes the set iterate in
		 * alphabetical order.
		 */
		public static final Set<String> FIELD_NAMES = Collections
				.unmodifiableSet(new TreeSet<String>(Arrays.asList(new String[] {
						"userId", "targetResourceType", "targetResourceId",
						"host", "problemType", "numberOfInternUserNotInSync",
						"numberOfExternUserNotInSync" })));

		/**
		 * Orders rows by resource type, then resource id, both case-sensitive, then user id
		 * ignoring case; a null in any of these fields throws NullPointerException.
		 */
		@Override
		public int compareTo(AccDiscoveryDataObject accDiscovery) {

			int cmp = targetResourceType
					.compareTo(accDiscovery.targetResourceType);
			if (cmp != 0) {
				return cmp;
			}
			cmp = targetResourceId.compareTo(accDiscovery.targetResourceId);
			if (cmp != 0) {
				return cmp;
			}

			return userId.compareToIgnoreCase(accDiscovery.userId);

		}

		public String getUserId() {
			return userId;
		}

		public String getTargetResourceId() {
			return targetResourceId;
		}

		public String getProblemType() {
			return problemType;
		}

		public String getNumberOfInternUserNotInSync() {
			return numberOfInternUserNotInSync;
		}

		public String getNumberOfExternUserNotInSync() {
			return numberOfExternUserNotInSync;
		}

		public String getTargetResourceType() {
			return targetResourceType;
		}

		public String getHost() {
			return host;
		}
	}

}
