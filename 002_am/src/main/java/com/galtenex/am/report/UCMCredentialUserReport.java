/*
 * Builds a report of which users and groups hold roles on credentials. setParameters turns request
 * parameters into a shared UCMSearchParams (credential type, credential id, target resources
 * resolved to UUIDs, tags). getDataSource fetches the matching credentials and, when any are
 * found, merges two kinds of rows: bindPrincipal makes one row per role assignment with a known
 * principal, and bindPrincipalByPolicy adds Requester rows for the groups named in the rules of
 * the DynamicRequesterAccessPolicy module. The merged rows are sorted and given to Jasper as a
 * bean array or a CSV data source. bindPrincipalByPolicy changes the same searchParams further, so
 * it has to run after the first search.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.privpwd.UCMAccessPolicy;
import com.galtenex.am.core.privpwd.UCMCredential;
import com.galtenex.am.core.privpwd.UCMRepository;
import com.galtenex.am.core.privpwd.UCMRule;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCredentialPrivilegeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.apache.log4j.Logger;

/**
 * The Class UCMCredentialUserReport.
 */
public class UCMCredentialUserReport extends AbstractReport {
	/** The context. */
	private BaseServerContext context = J2seServerContext.getInstance();

	/** The repository. */
	private UCMRepository repository = new UCMRepository(context);

	/** The target resource id. */
	private String targetResourceId;

	/** The stop watch. */
	private StopWatch sw = StopWatch.getInstance();

	/** The logger. */
	private Logger logger = Logger.getLogger(UCMCredentialUserReport.class);

	/** The search params. */
	private UCMSearchParams searchParams = new UCMSearchParams();

	/** The is csv. */
	private boolean isCSV = false;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galtenex.am.report.AbstractReport#getName()
	 */
	@Override
	public String getName() {
		return "UCM Credential-User Report";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galtenex.am.report.AbstractReport#getDescription()
	 */
	@Override
	public String getDescription() {
		return "UCM Credential-User Report";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.galtenex.am.report.AbstractReport#setParameters(java.util.Map)
	 */
	@Override
	public void setParameters(Map<String, String> params) {

		// The " - " placeholder and empty values leave the type filter unset; any other value must
		// be an ObjectClass constant name, or valueOf throws IllegalArgumentException.
		if (params.get("00_CREDENTIAL_TYPE") != null
				&& !params.get("00_CREDENTIAL_TYPE").equals(" - ")
				&& params.get("00_CREDENTIAL_TYPE").length() > 0) {
			searchParams
					.setObjectClasses(new EnumConstant.ObjectClass[] { EnumConstant.ObjectClass
							.valueOf(params.get("00_CREDENTIAL_TYPE")) });
		}

		if (params.get("01_CREDENTIAL_ID") != null
				&& !params.get("01_CREDENTIAL_ID").equals("")) {
			searchParams.setCredentialId(params.get("01_CREDENTIAL_ID"));
		}

		// The raw comma list is resolved to UUIDs for the search, and the same list is written
		// back into params for display.
		if (params.get("02_TARGET_RESOURCE_ID") != null
				&& !params.get("02_TARGET_RESOURCE_ID").equals("")) {
			String targetResourcesId = String.valueOf(params
					.get("02_TARGET_RESOURCE_ID"));
			setTargetResourceParam(targetResourcesId);
			params.put("02_TARGET_RESOURCE_ID", targetResourceId);
		}

		if (params.get("03_CREDENTIAL_TAG") != null
				&& !params.get("03_CREDENTIAL_TAG").equals(" - ")
				&& params.get("03_CREDENTIAL_TAG").length() > 0) {
			// Tags are split on commas without trimming, so "a, b" yields "a" and " b".
			searchParams.setTags(params.get("03_CREDENTIAL_TAG").split(","));
		}

		if (params.get("format") != null && params.get("format").length() > 0
				&& params.get("format").equals("CSV")) {
			this.isCSV = true;
		}

		// Called last, so the base class receives params after the target resource value has been
		// written back.
		super.setParameters(params);
	}

	/**
	 * Sets the target resource param.
	 * 
	 * @param targetResourcesId
	 *            the new target resource param
	 */
	private void setTargetResourceParam(String targetResourcesId) {
		if (targetResourcesId != null && targetResourcesId != "") {
			List<String> arrTargetResId = ReportUtil
					.convertCommaStringToList(targetResourcesId);

			int resUUIDSize = arrTargetResId.size();
			String[] resUUID = new String[resUUIDSize];

			for (int i = 0; i < resUUIDSize; i++) {
				// Each resource id is resolved to a UUID through the cached object repository, and
				// the UUIDs keep the order of the ids.
				String uuid = context.getCachedObjectRepository().getUUID(
						EnumConstant.ObjectClass.PasswordTargetResource,
						arrTargetResId.get(i), null);
				resUUID[i] = uuid;
			}
			if (resUUIDSize > 0) {
				searchParams.setTargetResourceUUIDs(resUUID);
			} else {
				// An empty list still sets a filter, a single "-" entry, so the search is
				// restricted instead of left open.
				searchParams.setTargetResourceUUIDs(new String[] { "-" });
			}

			this.targetResourceId = targetResourcesId;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galtenex.am.report.AbstractReport#getDataSource()
	 */
	@Override
	public ReportDataSource getDataSource() {
		callStopWatchToStartTracking(sw);
		Collection<PrincipalReport> result = new ArrayList<PrincipalReport>();
		List<UCMCredentialTO> credentials;

		credentials = repository.findCredentials(J2seServerContext
				.getInstance().getServerSession(), searchParams);

		sw.lapse("bindPrincipal for " + credentials.size() + " principals");
		// Policy-based rows are added only when the first search found at least one credential.
		if (credentials != null && !credentials.isEmpty()) {
			result.addAll(bindPrincipal(credentials));
			result.addAll(bindPrincipalByPolicy());

			// The rows are copied into a List because Collections.sort needs a List; the order
			// comes from PrincipalReport.compareTo.
			List<PrincipalReport> sortedResult = new ArrayList<PrincipalReport>(
					result);
			Collections.sort(sortedResult);
			result = sortedResult;

		}

		JRDataSource jds = new JRBeanArrayDataSource(result.toArray());

		if (isCSV) {
			List<IReportDataObject> lBeans = new ArrayList<IReportDataObject>();

			for (PrincipalReport bean : result) {
				lBeans.add(bean);
			}

			jds = createCSVDataSource(
					lBeans,
					"com.galtenex.am.report.UCMCredentialUserReport$PrincipalReport",
					PrincipalReport.FIELD_NAMES);
		}
		sw.lapse("bindPrincipal returned");
		callStopWatchToPrintLog(sw, logger);
		return new ReportDataSource(jds, false);
	}

	/**
	 * Bind principal by policy.
	 * 
	 * @return the collection
	 */
	private Collection<PrincipalReport> bindPrincipalByPolicy() {
		// No DynamicRequesterAccessPolicy module means no policy-based rows.
		UCMAccessPolicy policy = (UCMAccessPolicy) context
				.getModuleHandler(
						EnumConstant.ObjectClass.Configuration,
						"DynamicRequesterAccessPolicy");
		List<PrincipalReport> prs = new ArrayList<PrincipalReport>();
		if (policy != null) {
			try {
				List<UCMRule> rules = policy.getRules(null);
				for (UCMRule rule : rules) {
					IBaseObject group = rule
							.getAttributeBaseObjectValueWithDefault("groupSelection");
					IBaseObject dynamicTag = rule
							.getAttributeBaseObjectValueWithDefault("dynamicTagSelection");
					// Reuses the shared searchParams, so the filters set in setParameters still
					// apply; only the dynamic tag and the complete flag are replaced for each
					// rule, and they remain set afterwards.
					this.searchParams
							.setDynamicCredTags(new String[] { dynamicTag
									.getUUID() });
					this.searchParams.setComplete(true);
					List<UCMCredentialTO> creds = this.repository
							.findCredentials(
									this.session,
									searchParams);
					for (UCMCredentialTO cred : creds) {
						// The row takes its principal data from the rule's group, its role is
						// always Requester and its approval level is always "0".
						PrincipalReport principalReport = new PrincipalReport(
								group.getId(),
								group.getName(),
								cred.getTargetResource().getName(),
								group.getObjectClass().name(),
								cred.getId(),
								IUCMConstant.Role.Requester.name(),
								group.getDescription(), "0", isCSV);
						prs.add(principalReport);
					}
				}
			} catch (Exception e) {
				logger.error(
						"Failed to bind principal from access policy for ucm credential user report",
						e);
			}
		}
		return prs;
	}

	/**
	 * Bind principal.
	 * 
	 * @param credentials
	 *            the credentials
	 * @return the collection
	 */
	private Collection<PrincipalReport> bindPrincipal(
			List<UCMCredentialTO> credentials) {
		Collection<PrincipalReport> result = new ArrayList<PrincipalReport>();
		for (UCMCredentialTO credentialTO : credentials) {
			LazyLoadedList<UCMCredentialPrivilegeTO> roles = credentialTO
					.getRoleAssignments();
			for (int i = 0; i < roles.size(); i++) {
				// Null role assignments are skipped.
				if (roles.get(i) != null) {
					try {
						// Assignments whose principal is not found are skipped without a log
						// entry.
						IPrincipal principal = UserRepository
								.getPrincipalByShortLiveCache(roles.get(i)
										.getPrincipalUUID());
						UCMCredential credential = new UCMCredential(
								credentialTO);

						if (principal != null) {
							// Negative approval levels are shown as "0", so -1 becomes "0" and 2
							// stays "2".
							String appLvl = roles.get(i).getApprovalLevel() < 0 ? "0"
									: Integer.toString(roles.get(i)
											.getApprovalLevel());
							PrincipalReport principalReport = new PrincipalReport(
									principal.getId(),
									principal.getName(),
									credential.getTargetResource().getName(),
									principal.getObjectClass().name(),
									credential.getId(),
									roles.get(i).getRole().name(),
									principal.getDescription(),
									appLvl,
									isCSV);
							result.add(principalReport);
						}
					} catch (Exception e) {
						logger.error("Failed to get user/group role assignment from credential="
								+ credentialTO.getId()
								+ " msg="
								+ e.getMessage(), e);
					}
				}
			}
		}
		return result;
	}

	/**
	 * The Class PrincipalReport.
	 */
	public static class PrincipalReport extends ReportDataObject implements
			Comparable<PrincipalReport>, IReportDataObject {

		/** The id. */
		private final String id;

		/** The type. */
		private final String type;

		/** The cred id. */
		private final String credId;

		/** The role. */
		private final String role;

		/** The desc. */
		private final String desc;

		/** The res id. */
		private final String resId;

		/** The name. */
		private final String name;

		/** The approval level. */
		private final String approvalLevel;

		/**
		 * Instantiates a new principal report.
		 * 
		 * @param id
		 *            the id
		 * @param name
		 *            the name
		 * @param resId
		 *            the res id
		 * @param type
		 *            the type
		 * @param credId
		 *            the cred id
		 * @param role
		 *            the role
		 * @param desc
		 *            the desc
		 * @param approvalLevel
		 *            the approval level
		 */
		public PrincipalReport(String id, String name, String resId,
				String type, String credId, String role, String desc,
				String approvalLevel, boolean isCSV) {
			super();
			this.id = id;
			this.name = name;
			this.type = type;
			this.credId = credId;
			this.resId = resId;
			this.role = role;
			this.desc = desc;
			this.approvalLevel = approvalLevel;

			// Passes the output format to the base class, which sets the row's line separator from
			// it.
			setLineSeparatorByReportFormat(isCSV);
		}

		/**
		 * The CSV column set; desc is not in it.
		 */
		public static final Set<String> FIELD_NAMES = Collections
				.unmodifiableSet(new TreeSet<String>(Arrays.asList(new String[] {
						"id", "type", "role", "credId", "resId", "name",
						"approvalLevel" })));

		/**
		 * Gets the id.
		 * 
		 * @return the id
		 */
		public String getId() {
			return id;
		}

		/**
		 * Gets the type.
		 * 
		 * @return the type
		 */
		public String getType() {
			return type;
		}

		/**
		 * Gets the cred id.
		 * 
		 * @return the cred id
		 */
		public String getCredId() {
			return credId;
		}

		/**
		 * Gets the role.
		 * 
		 * @return the role
		 */
		public String getRole() {
			return role;
		}

		/**
		 * Gets the desc.
		 * 
		 * @return the desc
		 */
		public String getDesc() {
			return desc;
		}

		/**
		 * Gets the name.
		 * 
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * Gets the res id.
		 * 
		 * @return the res id
		 */
		public String getResId() {
			return resId;
		}

		public String getApprovalLevel() {
			return approvalLevel;
		}

		/**
		 * Orders by credential id, then resource name, then principal id, all case-sensitive; a
		 * null in any of these fields throws NullPointerException.
		 */
		@Override
		public int compareTo(PrincipalReport princCred) {
			int cmp = credId.compareTo(princCred.credId);
			if (cmp != 0) {
				return cmp;
			}
			cmp = resId.compareTo(princCred.resId);
			if (cmp != 0) {
				return cmp;
			}
			return id.compareTo(princCred.id);
		}
	}
}
