/*
 * Turns queried audit events into rows for a Jasper events report. setParameters builds the query
 * object from the request map, locale, order clause and allowed segments. getDataSource runs that
 * query and passes the Audit array to createAuditDataSource, which adds each row's attributes,
 * stops at the record limit, drops rows outside the allowed segments and wraps the rest in Events
 * beans. Each Events bean resolves its localized labels once, and its getters build multi-line
 * label-and-value text chosen by the event's category and type. setParameters must run before each
 * build, because the query object is cleared once a data source is made.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.event.Audit;
import com.galtenex.am.core.event.AuditAttribute;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.util.AuditUtil;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.apache.log4j.Logger;

/**
 * The report's state lives in the query object set by setParameters and in the beans list. getName
 * and getDescription both return the same fixed title.
 */
public class EventsReport extends AbstractReport {

	/**
	 * Filled by createAuditDataSource and handed whole to the Jasper data source. This class
	 * appends to it and never empties it.
	 */
	private List<IReportDataObject> beans = new ArrayList<IReportDataObject>();

	/**
	 * Built by setParameters and read by getDataSource and createAuditDataSource.
	 * createAuditDataSource sets it back to null when done, so setParameters must be called again
	 * before the next build.
	 */
	private ReportQueryRepository.EventsCumUserActivitiesReportQuery rptQueryInstance;

	private Logger l = Logger.getLogger(EventsReport.class);

	/**
	 * Times the work in getDataSource through the parent's start and log helpers, and writes the
	 * result to the logger l.
	 */
	private StopWatch sw = StopWatch.getInstance();

	public String getName() {
		return "Events Report";
	}

	/**
	 * Newest events come first. Events that share a reported time are ordered further by serverId
	 * and then id, both descending. createAuditDataSource keeps only the leading rows up to the
	 * record limit, so this order decides which events make the cut.
	 */
	public String getOrderByQuery() {
		return "order by aud.reportedTime desc, aud.serverId desc, aud.id desc ";
	}

	/*
	 * This method will set the values of parameters required for building the
	 * criteria query
	 */
	public void setParameters(final Map<String, String> params) {
		// The parent stores the parameters first. Only then are the locale and allowed segment
		// UUIDs read to build the query object, which also captures the order clause above.
		super.setParameters(params);
		rptQueryInstance = new ReportQueryRepository.EventsCumUserActivitiesReportQuery(
				params, getLocale(), getOrderByQuery(),
				getAllowedSegUUIDs());
	}

	public String getDescription() {
		return "Events Report";
	}

	/*
	 * This method will return the datasource
	 */
	public ReportDataSource getDataSource() {
		// Timing starts before the query runs and is logged after createAuditDataSource returns,
		// so the logged time covers both the query and the bean building.
		callStopWatchToStartTracking(sw);
		Audit[] audit = rptQueryInstance.getQueriesResult();
		ReportDataSource rds = createAuditDataSource(audit, getLocale(),
				getAllowedSegUUIDs(), rptQueryInstance.isCSV());
		callStopWatchToPrintLog(sw, l);
		return rds;
	}

	/**
	 * Turns the queried audit rows into a ReportDataSource. It reads rptQueryInstance for the
	 * record limit, so setParameters must have run first, and it clears that field before
	 * returning. locale and isCSV are passed to every Events bean, and segUUIDs decides which rows
	 * the caller may see.
	 */
	public ReportDataSource createAuditDataSource(Audit[] au, String locale,
			HashSet<String> segUUIDs, boolean isCSV) {
		// Fetch all the audit attributes prior to the query based on
		// the criteria
		Map<Long, List<AuditAttribute>> auditAttrs = AuditUtil
				.getAuditAttributeByReportCriteria(au);
		// The parent's resolveQueryRecordLimit turns the user's limit from the query into the
		// effective cap. Both the loop and the exceed flag below use this cap.
		int resolvedQueryRecordLimit = resolveQueryRecordLimit(rptQueryInstance
				.getUserQueryLimit());

		// The loop walks the whole array but builds beans only for indices below the cap. Example:
		// 120 rows with a cap of 100 processes rows 0 to 99 and ignores the rest. Fewer than 100
		// beans result if the segment check drops some.
		for (int i = 0; i < au.length; i++) {
			// below condition will handle return record limit restriction
			if (i < resolvedQueryRecordLimit) {
				Audit a = au[i];
				// Get the target audit attribute for the target audit
				List<AuditAttribute> auditAttrList = auditAttrs.get(a.getId());
				// Completes the row's fields from the attributes fetched in one batch above, keyed
				// by audit id. An id with no entry in the map yields a null list here. This runs
				// before the segment check, so rows that are dropped later are completed too.
				a.makeCompleteAuditFieldsByAuditAttributesSelectively(auditAttrList);

				// Only rows the caller has a segment right to become beans. The others are
				// skipped, but the exceed flag below still sees them, because it uses the full
				// array length.
				if (ReportSegmentRepository.checkUserHasSegmentRight(segUUIDs,
						a)) {
					beans.add(new Events(a, locale, isCSV));
				}
			}
		}

		JRDataSource jrd = null;

		if (isCSV) {
			// The nested class is named in its binary form with '$'. FIELD_NAMES limits the CSV to
			// those bean properties.
			jrd = createCSVDataSource(beans,
					"com.galtenex.am.report.EventsReport$Events",
					Events.FIELD_NAMES);
		} else {
			// For other formats, Jasper reads the bean properties straight from the getters of
			// each Events object.
			jrd = new JRBeanArrayDataSource(beans.toArray());
		}

		// Passes the full row count, taken before the cap and before segment filtering, together
		// with the cap to the parent's check. The result travels with the data source as its
		// exceed flag.
		boolean exceed = isReturnRecordsExceedLimit(au.length,
				resolvedQueryRecordLimit);
		ReportDataSource rds = new ReportDataSource(jrd, exceed);
		rptQueryInstance = null;
		return rds;
	}

	/**
	 * One report row. It wraps one Audit and exposes string properties that Jasper or the CSV
	 * writer reads. Several getters merge many audit fields into one column, picking captions by
	 * the event's category and type, and they call each other: getAttr1Char16 starts from
	 * getAttr3Char32, and getAttr6Char64 reuses getAttr2Char16.
	 */
	public static class Events extends ReportDataObject implements
			IReportDataObject {

		/**
		 * Adapter around the Audit passed to the constructor. Every getter reads the event through
		 * it.
		 */
		private SimpleReportModule.AuditObjectAdapter audit;

		/**
		 * Localized captions, filled in the constructor for the bean's locale. The locale itself
		 * also sits in this list and is passed on to lookups made inside getters.
		 */
		private String clientIdLabel, clientTypeLabel, realmIdLabel,
				loginModuleIdLabel, targetIdLabel, tokenStatusLabel,
				vendorIdLabel, tokenUUIDLabel, oldStatusLabel, statusLabel,
				assigneeIdLabel, appIdLabel, privilegeLabel,
				applicationPrivilegeLabel, pinMailerIdLabel,
				pinMailerStatusLabel, resetPasswordOptionLabel, actionLabel,
				reportedBy, lastRefreshedTime, sessionCreatedTime, locale,
				originalEventCategoryLabel, originalEventTypeLabel,
				templateIdLabel, delivererIdLabel, tokenSerialLabel,
				oldTokenStatusLabel, clearDataLabel, resourceLabel,
				methodLabel, forbiddingRulesLabel, loginPinTypeLabel,
				tokenBatchLabel, credentialIdLabel, isOfflineLabel;

		/**
		 * True for CSV output. It removes the trailing '/' from the reported time and is passed to
		 * the adapter's modified-field formatting.
		 */
		private boolean isCSV;

		/**
		 * Captions for the delete-by-range details and the digital-signature details shown by
		 * getAttr5Char64 and getAttr6Char64.
		 */
		private String failedDeletedTokenCountLabel,
				failedTokenSerialRangeLabel, deletedTokenSerialRangeLabel,
				deletedTokenCountLabel, deferredSignatureDataLabel,
				onlineSGLabel, sTimeWindowLabel;

		/**
		 * Captions for the SAML request, response, provider and user values.
		 */
		private String requestIdLabel, responseIdLabel, spIdLabel, idpIdLabel,
				userIdLabel, userNameLabel;


		/**
		 * Names of the fields exported to CSV.
		 */

		public static final Set<String> FIELD_NAMES = Collections.unmodifiableSet(new TreeSet<String>(Arrays.asList(("id,type,"
				+ "reportedTime,serverId,"
				+ "result,ipAddress,attr1Char16,attr2Char16,attr5Char64,"
				+ "attr6Char64,realActorId,"
				+ "targetId,message,modifiedFields,"
				+ "targetSegmentId,actorSegmentId,realActorSegmentId")
				.split(","))));

		/**
		 * The line separator is set from the format before anything else, because every getter
		 * joins captions and values with getLineSeparator(). Each label is looked up for every
		 * bean, whether or not that bean's category uses it.
		 */
		public Events(Audit a, String locale, boolean isCSV) {
			this.locale = locale;
			this.isCSV = isCSV;
			super.setLineSeparatorByReportFormat(isCSV);
			audit = new SimpleReportModule.AuditObjectAdapter(a);

			clientIdLabel = ServerLabelManager.getProperty(locale,
					"Lbl_AuditRpt_ClientId");
			clientTypeLabel = ServerLabelManager.getProperty(locale,
					"Lbl_AuditRpt_ClientType");
			loginModuleIdLabel = ServerLabelManager.getProperty(locale,
					"Lbl_Rpt_LoginModuleId");
			realmIdLabel = ServerLabelManager.getProperty(locale,
					"Lbl_Rpt_RealmId");
			targetIdLabel = ServerLabelManager.getProperty(locale,
					"Lbl_AuditRpt_TargetId");
			tokenStatusLabel = ServerLabelManager.getProperty(locale,
					"Lbl_TokenStatus");
			vendorIdLabel = ServerLabelManager.getProperty(locale,
					"Lbl_AuditRpt_VendorId");
			tokenUUIDLabel = ServerLabelManager.getProperty(locale,
					"Lbl_AuditRpt_TokenUUID");
			statusLabel = ServerLabelManager.getProperty(locale, "Lbl_Status");
			assigneeIdLabel = ServerLabelManager.getProperty(locale,
					"Lbl_TokenAssignmentRpt_AssigneeId");
			reportedBy = ServerLabelManager.getProperty(locale,
					"Lbl_AuditRpt_ReportedBy");
			lastRefreshedTime = ServerLabelManager.getProperty(locale,
					"Lbl_AuditRpt_LastRefreshedTime");
			sessionCreatedTime = ServerLabelManager.getProperty(locale,
					"Lbl_AuditRpt_SessionCreatedTime");
			appIdLabel = ServerLabelManager.getProperty(locale,
					"Lbl_TokenProperty.appId"); // common used as of now
			privilegeLabel = ServerLabelManager.getProperty(locale,
					"Lbl_Privilege");
			applicationPrivilegeLabel = ServerLabelManager.getProperty(locale,
					"Lbl_ApplicationPrivilege");
			pinMailerStatusLabel = ServerLabelManager.getProperty(locale,
					"Lbl_PinMailerStatus");
			resetPasswordOptionLabel = ServerLabelManager.getProperty(locale,
					"Lbl_ResetpasswordOption");
			pinMailerIdLabel = ServerLabelManager.getProperty(locale,
					"Lbl_PinMailerId");
			actionLabel = ServerLabelManager.getProperty(locale, "Lbl_Action");
			originalEventCategoryLabel = ServerLabelManager.getProperty(locale,
					"Lbl_OriginalEventCategory");
			originalEventTypeLabel = ServerLabelManager.getProperty(locale,
					"Lbl_OriginalEventType");
			templateIdLabel = ServerLabelManager.getProperty(locale,
					"Lbl_TemplateId");
			delivererIdLabel = ServerLabelManager.getProperty(locale,
					"Lbl_DelivererId");
			oldTokenStatusLabel = ServerLabelManager.getProperty(locale,
					"Lbl_OldTokenStatus");
			tokenSerialLabel = ServerLabelManager.getProperty(locale,
					"Lbl_Rpt_TokenSerialNum");
			clearDataLabel = ServerLabelManager.getProperty(locale,
					"Lbl_ClearData");
			resourceLabel = ServerLabelManager.getProperty(locale,
					"Lbl_Resource");
			methodLabel = ServerLabelManager.getProperty(locale, "Lbl_Method");
			forbiddingRulesLabel = ServerLabelManager.getProperty(locale,
					"Lbl_ForbiddingRules");
			loginPinTypeLabel = ServerLabelManager.getProperty(locale,
					"Lbl_LoginPinTypeIndicator");
			tokenBatchLabel = ServerLabelManager.getProperty(locale,
					"Lbl_TokenBatchRpt_BatchId");
			credentialIdLabel = ServerLabelManager.getProperty(locale,
					"Lbl_UCMCredential_Id");
			isOfflineLabel = ServerLabelManager.getProperty(locale,
					"Lbl_AuditRpt_isOffline");

			failedDeletedTokenCountLabel = ServerLabelManager.getProperty(
					locale, "Lbl_FailedDeletionTokenCount");

			failedTokenSerialRangeLabel = ServerLabelManager.getProperty(
					locale, "Lbl_FailedTokenSerialRange");

			deletedTokenCountLabel = ServerLabelManager.getProperty(locale,
					"Lbl_DeletedTokenCount");

			deletedTokenSerialRangeLabel = ServerLabelManager.getProperty(
					locale, "Lbl_DeletedTokenSerialRange");

			oldStatusLabel = ServerLabelManager.getProperty(locale,
					"Lbl_OldStatus");

			deferredSignatureDataLabel = ServerLabelManager.getProperty(locale,
					"Lbl_DeferredSignatureData");

			onlineSGLabel = ServerLabelManager.getProperty(locale,
					"Lbl_OnLineSG");

			sTimeWindowLabel = ServerLabelManager.getProperty(locale,
					"Lbl_STimeWindow");

			requestIdLabel = ServerLabelManager.getProperty(locale,
					"Lbl_RequestId");

			responseIdLabel = ServerLabelManager.getProperty(locale,
					"Lbl_ResponseId");

			spIdLabel = ServerLabelManager.getProperty(locale,
					"Lbl_serviceProviderId");

			idpIdLabel = ServerLabelManager.getProperty(locale,
					"Lbl_identityProviderId");

			userIdLabel = ServerLabelManager.getProperty(locale, "Lbl_userId");

			userNameLabel = ServerLabelManager.getProperty(locale,
					"Lbl_userName");

		}

		public String getId() {
			return audit.getId();
		}

		/**
		 * In non-CSV output the time is followed by '/' and a line separator, so a time T prints
		 * as 'T/' and then a break. CSV gets T alone.
		 */
		public String getReportedTime() {
			StringBuilder s = new StringBuilder();
			s.append(audit.getReportedTime());
			if (!isCSV) {
				s.append("/").append(getLineSeparator());
			}
			return s.toString();
		}

		public String getRealActorId() {
			return audit.getRealActorId();
		}

		public String getServerId() {
			return audit.getServerId();
		}

		public String getIpAddress() {
			return audit.getIpAddress();
		}

		/**
		 * Formatting is left to the adapter, which receives the locale and the format flag.
		 */
		public String getModifiedFields() {
			return audit.getModifiedFields(locale, isCSV);
		}

		public String getModifiedFieldsWithOldValues() {
			return audit.getModifiedFields_WithOldValues(locale, isCSV);
		}

		/**
		 * Shows the target id, then on a new line the localized name of its object class in
		 * brackets. With no class, only the id is returned; with no id, the result is null.
		 */
		public String getTargetId() {
			StringBuilder targetId = new StringBuilder();
			String targetClass = "";
			if (audit.getTargetId() != null) {
				targetId.append(audit.getTargetId());
				if (audit.getTargetClass() != null) {
					targetClass = audit.getTargetClass();
					// valueOf needs the exact constant name. Any other class string throws
					// IllegalArgumentException, as with every Java enum.
					EnumConstant.ObjectClass tc = EnumConstant.ObjectClass
							.valueOf(targetClass);
					targetId.append(getLineSeparator());
					targetId.append("(");
					targetId.append(ServerLabelManager.getProperty(locale, tc
							.getLabel()));
					targetId.append(")");
					return targetId.toString();
				} else {
					return targetId.toString();
				}
			}
			return null;
		}

		/**
		 * Joins category and type with '-' and leaves a missing part blank. A null category with
		 * type X gives '-X'; both null give '-'.
		 */
		public String getType() {
			StringBuilder returnValue = new StringBuilder();
			if (audit.getCategory() != null) {
				returnValue.append(audit.getCategory());
			}
			returnValue.append("-");
			if (audit.getType() != null) {
				returnValue.append(audit.getType());
			}
			return returnValue.toString();
		}

		public String getResult() {
			return audit.getResult();
		}

		/**
		 * Passes attr1Char16 through unchanged, null included.
		 */
		public String getTokenStatus() {
			if (audit.getAttr1Char16() != null) {
				return audit.getAttr1Char16();
			}
			return null;
		}

		/**
		 * Builds the pattern used across this class: caption, line separator, then the value in
		 * brackets. A null or empty client type gives null, which getAttr1Char16 skips.
		 */
		public String getClientType() {
			String value = audit.getClientType();
			StringBuilder label = new StringBuilder();
			if (value != null && value.length() > 0) {
				label.append(clientTypeLabel);
				label.append(getLineSeparator());
				label.append("(");
				label.append(value);
				label.append(")");
				return label.toString();
			}
			return null;
		}

		public String getClientId() {
			String value = audit.getClientId();
			StringBuilder label = new StringBuilder();
			if (value != null && value.length() > 0) {
				label.append(clientIdLabel);
				label.append(getLineSeparator());
				label.append("(");
				label.append(audit.getClientId());
				label.append(")");
				return label.toString();
			}
			return null;
		}

		/**
		 * Reads the named audit attribute and shows it only for SAML events. A null or empty value
		 * returns null before the category is checked. getSAMLResponseId, getSAMLUserId and
		 * getSAMLUserName follow the same shape with other attribute names.
		 */
		public String getSAMLRequestId() {

			String value = audit.getAuditAttributeByName("requestId");
			StringBuilder label = new StringBuilder();
			if (value != null
					&& value.length() > 0
					&& audit.getCategory().equals(
							EnumConstant.EventCategoryTO.SAML.name())) {
				label.append(requestIdLabel);
				label.append(getLineSeparator());
				label.append("(");
				label.append(value);
				label.append(")");
				return label.toString();
			}
			return null;
		}

		public String getSAMLResponseId() {
			String value = audit.getAuditAttributeByName("responseId");
			StringBuilder label = new StringBuilder();
			if (value != null
					&& value.length() > 0
					&& audit.getCategory().equals(
							EnumConstant.EventCategoryTO.SAML.name())) {
				label.append(responseIdLabel);
				label.append(getLineSeparator());
				label.append("(");
				label.append(value);
				label.append(")");
				return label.toString();
			}
			return null;
		}

		public String getSAMLUserId() {
			String value = audit.getAuditAttributeByName("userId");
			StringBuilder label = new StringBuilder();
			if (value != null
					&& value.length() > 0
					&& audit.getCategory().equals(
							EnumConstant.EventCategoryTO.SAML.name())) {
				label.append(userIdLabel);
				label.append(getLineSeparator());
				label.append("(");
				label.append(value);
				label.append(")");
				return label.toString();
			}
			return null;
		}

		public String getSAMLUserName() {
			String value = audit.getAuditAttributeByName("userName");
			StringBuilder label = new StringBuilder();
			if (value != null
					&& value.length() > 0
					&& audit.getCategory().equals(
							EnumConstant.EventCategoryTO.SAML.name())) {
				label.append(userNameLabel);
				label.append(getLineSeparator());
				label.append("(");
				label.append(value);
				label.append(")");
				return label.toString();
			}
			return null;
		}

		/**
		 * The three segment ids pass through unchanged for the CSV columns of the same names.
		 */
		public String getTargetSegmentId() {
			return audit.getTargetSegmentId();
		}

		public String getActorSegmentId() {
			return audit.getActorSegmentId();
		}

		public String getRealActorSegmentId() {
			return audit.getRealActorSegmentId();
		}

		/**
		 * Builds the status column, which can hold up to three parts. First comes an old status
		 * from attr4Char32. Next comes a caption chosen by category for attr3Char32, with its
		 * value. Last comes either a PIN mailer id or an original event type. Example: a Principal
		 * event with attr4Char32 A and attr3Char32 B gives the old-status caption, (A), the status
		 * caption and (B), each on its own line. Returns an empty string when nothing applies, so
		 * getAttr1Char16 can start from it.
		 */
		public String getAttr3Char32() {
			StringBuilder label = new StringBuilder();
			boolean pwdHasResetOption = false;
			boolean isNotification = false;
			// The old status is shown only for Principal, PinMailer and AdminRequest events.
			if (audit.getAttr4Char32() != null) {
				if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.Principal.name())
						|| audit.getCategory().equals(
								EnumConstant.EventCategoryTO.PinMailer.name())
						|| audit.getCategory()
								.equals(EnumConstant.EventCategoryTO.AdminRequest
										.name())) {
					label.append(oldStatusLabel);
					label.append(getLineSeparator());
					label.append("(");
					label.append(audit.getAttr4Char32());
					label.append(")");
				}
			}
			// Separates the old status from whatever follows.
			if (label.length() > 0) {
				label.append(getLineSeparator());
			}
			// Picks the caption for attr3Char32 by category. Password counts only for
			// ResetPassword events, and the Password and Event branches set flags that are read
			// further down.
			if (audit.getAttr3Char32() != null) {
				if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.Principal.name())) {
					label.append(statusLabel);
				} else if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.Password.name())
						&& audit.getType().equals(
								EnumConstant.EventTypeTO.ResetPassword.name())) {
					label.append(resetPasswordOptionLabel); // password reset
					// option
					pwdHasResetOption = true;
				} else if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.PinMailer.name())) {
					label.append(statusLabel);
				} else if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.Event.name())) {
					label.append(originalEventCategoryLabel);
					isNotification = true;
				} else if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.Token.name())) {
					// Token events end here with the serial, joined to attr8Char128 by '-' when
					// that is present, so 100 and 199 give (100-199). Nothing was appended before
					// this for Token, because the old status is limited to other categories.
					label.append(tokenSerialLabel);
					label.append(getLineSeparator());
					label.append("(");
					if (audit.getAttr8Char128() != null) {
						label.append(audit.getAttr3Char32());
						label.append("-");
						label.append(audit.getAttr8Char128());
						label.append(")");
						return label.toString();
					} else {
						label.append(audit.getAttr3Char32());
						label.append(")");
						return label.toString();
					}
				}
			}
			// Adds the attr3Char32 value in brackets under whichever caption was chosen above.
			if (label.length() > 0) {
				label.append(getLineSeparator());
				label.append("(");
				label.append(audit.getAttr3Char32());
				label.append(")");
			}
			// For a password reset with attr7Char64 set, adds the PIN mailer id caption and its
			// value on further lines.
			if (pwdHasResetOption && audit.getAttr7Char64() != null) {
				if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.Password.name())
						&& audit.getType().equals(
								EnumConstant.EventTypeTO.ResetPassword.name())) {
					label.append(getLineSeparator());
					label.append(pinMailerIdLabel);
					if (label.length() > 0) {
						label.append(getLineSeparator());
						label.append("(");
						label.append(audit.getAttr7Char64());
						label.append(")");
					}
				}
			}
			// For Event category rows, adds the original event type, taken from attr4Char32, after
			// the original event category.
			if (isNotification && label.length() > 0) {
				label.append(getLineSeparator());
				label.append(originalEventTypeLabel);
				label.append(getLineSeparator());
				label.append("(");
				label.append(audit.getAttr4Char32());
				label.append(")");
			}
			return label.length() > 0 ? label.toString() : "";
		}

		/**
		 * Builds the status-and-details column, starting from the whole text of getAttr3Char32. It
		 * then adds attr1Char16, the client type, the client id, the SAML request and response
		 * ids, the clear data, the old token status for ChangeStatus events and the offline flag.
		 * Each part goes on a new line when something precedes it. Returns '-' when nothing was
		 * added.
		 */
		public String getAttr1Char16() {
			StringBuilder label = new StringBuilder(); // ok, there can be 1 or
			// more values
			label.append(getAttr3Char32());
			if (audit.getAttr1Char16() != null) {
				if (label.length() > 0) {
					label.append(getLineSeparator());
				}
				// The caption for attr1Char16 depends on the category. For any other category, the
				// value below appears with no caption.
				if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.Token.name())) {
					label.append(tokenStatusLabel);
				}
				if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.Password.name())
						&& audit.getType().equals(
								EnumConstant.EventTypeTO.ResetPassword.name())) {
					label.append(pinMailerStatusLabel);
				}
				if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.PinMailer.name())) {
					label.append(actionLabel);
				}
				if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.Authentication.name())) {
					label.append(loginPinTypeLabel);
				}
			}
			// The value follows its caption directly, with no line break. A Token event with
			// attr1Char16 X gives the token-status caption immediately followed by (X).
			if (audit.getAttr1Char16() != null) {
				label.append("(");
				label.append(audit.getAttr1Char16());
				label.append(")");
			}

			String clientType = getClientType();
			if (clientType != null && clientType.length() > 0) {
				if (label.length() > 0) {
					label.append(getLineSeparator());
				}
				label.append(clientType);
			}
			String clientId = getClientId();
			if (clientId != null && clientId.length() > 0) {
				if (label.length() > 0) {
					label.append(getLineSeparator());
				}
				label.append(clientId);
			}
			String samlRequest = getSAMLRequestId();
			if (samlRequest != null && samlRequest.length() > 0) {
				if (label.length() > 0) {
					label.append(getLineSeparator());
				}
				label.append(samlRequest);
			}
			String samlResponse = getSAMLResponseId();
			if (samlResponse != null && samlResponse.length() > 0) {
				if (label.length() > 0) {
					label.append(getLineSeparator());
				}
				label.append(samlResponse);
			}
			String clearData = getClearData();
			if (clearData != null && clearData.length() > 0) {
				if (label.length() > 0) {
					label.append(getLineSeparator());
				}
				label.append(clearData);
			}
			// This check is on the type alone, so a ChangeStatus event of any category shows the
			// old token status.
			if (audit.getType().equals(
					EnumConstant.EventTypeTO.ChangeStatus.name())) {
				if (label.length() > 0) {
					label.append(getLineSeparator());
				}
				label.append(oldTokenStatusLabel);
				label.append(getLineSeparator());
				label.append("(");
				label.append(audit.getOldTokenStatus());
				label.append(")");
			}

			String isOffline = getIsOffline();
			if (isOffline != null) {
				if (label.length() > 0) {
					label.append(getLineSeparator());
				}
				label.append(isOffline);
			}

			return label.length() > 0 ? label.toString() : "-";
		}

		/**
		 * Only Token events of type VerifyDigitalSignature with attr8Char128 set produce text.
		 * Otherwise the result is null, which getAttr1Char16 skips.
		 */
		private String getClearData() {
			StringBuilder label = new StringBuilder();
			if (audit.getCategory().equals(
					EnumConstant.EventCategoryTO.Token.name())
					&& audit.getType().equals(
							EnumConstant.EventTypeTO.VerifyDigitalSignature
									.name())) {
				if (audit.getAttr8Char128() != null) {
					label.append(clearDataLabel);
					label.append(getLineSeparator());
					label.append("(");
					label.append(audit.getAttr8Char128());
					label.append(")");
					return label.toString();
				}
			}
			return null;
		}

		/**
		 * Only USOClient events with a non-null offline flag produce text. Otherwise the result is
		 * null.
		 */
		private String getIsOffline() {
			StringBuilder label = new StringBuilder();
			if (audit.getCategory().equals(
					EnumConstant.EventCategoryTO.USOClient.name())) {
				if (audit.getIsOffline() != null) {
					label.append(isOfflineLabel);
					label.append(getLineSeparator());
					label.append("(");
					label.append(audit.getIsOffline());
					label.append(")");
					return label.toString();
				}
			}
			return null;
		}

		/**
		 * Builds the vendor, session-time and application-id text. The vendor part is Token-only
		 * and the session part Session-only, so at most one of them writes. The application id is
		 * added for Token and Authentication events. Never returns null: the result is an empty
		 * string when nothing applies.
		 */
		public String getAttr2Char16() {
			StringBuilder label = new StringBuilder();
			if (audit.getAttr2Char16() != null) {
				if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.Token.name())) {
					label.append(vendorIdLabel);
				}
			}
			if (label.length() > 0) {
				label.append(getLineSeparator());
				label.append("(");
				label.append(audit.getAttr2Char16());
				label.append(")");
			}
			// Session rows show the last refreshed time from time1 and the session created time
			// from time2, each under its caption on separate lines.
			if (audit.getCategory().equals(
					EnumConstant.EventCategoryTO.Session.name())) {
				label.append(lastRefreshedTime);
				label.append(getLineSeparator());
				label.append("(");
				label.append(audit.getTime1());
				label.append(")");
				label.append(getLineSeparator());
				label.append(sessionCreatedTime);
				label.append(getLineSeparator());
				label.append("(");
				label.append(audit.getTime2());
				label.append(") ");
			}
			if (audit.getAppId() != null) {
				if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.Token.name())
						|| audit.getCategory().equals(
								EnumConstant.EventCategoryTO.Authentication
										.name())) {
					if (label.length() > 0) {
						label.append(getLineSeparator());
					}
					label.append(appIdLabel);
					label.append(getLineSeparator());
					label.append("(");
					label.append(audit.getAppId());
					label.append(")");
				}
			}
			return label.length() > 0 ? label.toString() : "";
		}

		/**
		 * Builds the login-module or resource column from attr5Char64, with the caption chosen by
		 * category. UAM and SAML events return from inside their branches. Other captioned values
		 * get (attr5Char64) under their caption, and Token DeleteByRange events add the
		 * failed-deletion details. When nothing was built, Token events give an empty string and
		 * all others give the raw attr5Char64, which may be null.
		 */
		public String getAttr5Char64() {
			StringBuilder label = new StringBuilder();
			if (audit.getAttr5Char64() != null) {
				if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.Authentication.name())
						|| audit.getCategory().equals(
								EnumConstant.EventCategoryTO.Password.name())
						|| audit.getCategory().equals(
								EnumConstant.EventCategoryTO.Principal.name())) {
					label.append(loginModuleIdLabel);
				} else if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.Housekeeping.name())) {
					label.append(targetIdLabel);
				} else if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.Event.name())) {
					label.append(templateIdLabel);
				} else if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.UAM.name())) {
					// UAM rows list the resource, then the method from attr7Char64 and the
					// forbidding rules from attr8Char128, each when present.
					label.append(resourceLabel);
					label.append(getLineSeparator());
					label.append("(");
					label.append(audit.getAttr5Char64());
					label.append(")");
					if (audit.getAttr7Char64() != null) {
						label.append(getLineSeparator());
						label.append(methodLabel);
						label.append(getLineSeparator());
						label.append("(");
						label.append(audit.getAttr7Char64());
						label.append(")");
					}
					if (audit.getAttr8Char128() != null) {
						// A value equal to '[]' is left out.
						if (!audit.getAttr8Char128().equals("[]")) {
							label.append(getLineSeparator());
							label.append(forbiddingRulesLabel);
							label.append(getLineSeparator());
							label.append("(");
							label.append(audit.getAttr8Char128());
							label.append(")");
						}
					}
					return label.toString();
				} else if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.SAML.name())) {
					// SAML rows show a single user value, preferring attr7Char64, then the SAML
					// userId attribute, then the userName attribute.
					String samluserId = getSAMLUserId();
					String samluserName = getSAMLUserName();
					if (audit.getAttr7Char64() != null
							&& audit.getAttr7Char64().length() > 0) {
						label.append(userIdLabel);
						label.append(getLineSeparator());
						label.append("(");
						label.append(audit.getAttr7Char64());
						label.append(")");
					} else if (samluserId != null && samluserId.length() > 0) {
						if (label.length() > 0) {
							label.append(getLineSeparator());
						}
						label.append(samluserId);
					} else if (samluserName != null && samluserName.length() > 0) {
						if (label.length() > 0) {
							label.append(getLineSeparator());
						}
						label.append(samluserName);
					}
					return label.toString();
				}
				if (label.length() > 0) {
					label.append(getLineSeparator());
					label.append("(");
					label.append(audit.getAttr5Char64());
					label.append(")");
				}
			}

			// This check sits outside the block above, so failed-deletion details are added for
			// Token DeleteByRange events even when attr5Char64 is null.
			if (audit.getCategory().equals(
					EnumConstant.EventCategoryTO.Token.name())
					&& audit.getType().equals(
							EnumConstant.EventTypeTO.DeleteByRange.toString())) {

				String failedDeletionInfo = getFailedDeletionTokensDetails();

				if (failedDeletionInfo != null) {
					if (label.length() > 0) {
						label.append(getLineSeparator());
					}
					label.append(failedDeletionInfo);
				}
			}

			if (label.length() > 0) {
				return label.toString();
			} else if (audit.getCategory().equals(
					EnumConstant.EventCategoryTO.Token.name())) {
				return "";
			} else {
				return audit.getAttr5Char64();
			}
		}

		/**
		 * Builds the realm, assignee or provider column from attr6Char64. The token batch comes
		 * first, then a caption chosen by category with its value, then the text from
		 * getAttr2Char16. When attr6Char64 is null, only the batch, the getAttr2Char16 text and,
		 * for Token DeleteByRange events, the deletion details remain. '-' stands for an empty
		 * result.
		 */
		public String getAttr6Char64() {
			StringBuilder label = new StringBuilder();
			// Computed once up front because several branches below append it. It is never null,
			// though it may be empty.
			String extraValue = getAttr2Char16();
			if (audit.getTokenBatch() != null) {
				if (label.length() > 0) {
					label.append(getLineSeparator());
				}
				label.append(tokenBatchLabel);
				label.append(getLineSeparator());
				label.append("(").append(audit.getTokenBatch()).append(")");
			}
			if (audit.getAttr6Char64() != null) {
				if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.Authentication.name())
						|| audit.getCategory().equals(
								EnumConstant.EventCategoryTO.Password.name())
						|| audit.getCategory().equals(
								EnumConstant.EventCategoryTO.Principal.name())
						|| audit.getCategory().equals(
								EnumConstant.EventCategoryTO.UAM.name())) {
					label.append(realmIdLabel);
				} else if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.Token.name())) {
					// VerifyDigitalSignature Token rows show the deferred signature data. They
					// then show the time window from attr4Char32 and the online SG value from
					// attr7Char64, each only when non-empty.
					if (audit.getType().equals(
							EnumConstant.EventTypeTO.VerifyDigitalSignature
									.name())) {
						label.append(deferredSignatureDataLabel);
						label.append(getLineSeparator());
						label.append("(");
						label.append(audit.getAttr6Char64());
						label.append(")");
						if (audit.getAttr4Char32() != null
								&& audit.getAttr4Char32().length() > 0) {
							label.append(getLineSeparator());
							label.append(sTimeWindowLabel);
							label.append(getLineSeparator());
							label.append("(");
							label.append(audit.getAttr4Char32());
							label.append(")");
						}
						if (audit.getAttr7Char64() != null
								&& audit.getAttr7Char64().length() > 0) {
							label.append(getLineSeparator());
							label.append(onlineSGLabel);
							label.append(getLineSeparator());
							label.append("(");
							label.append(audit.getAttr7Char64());
							label.append(")");
						}
					} else {
						// Other Token rows show the assignee. The text before the first '_' in
						// attr6Char64 prefixes attr4Char32, so ab_cd with attr4Char32 u gives
						// (ab:u). With no '_' or an empty prefix, only (u) is shown.
						label.append(assigneeIdLabel);
						String returnValue = "";
						int userStoreLastIndex = audit.getAttr6Char64().indexOf(
								"_");
						String userStore = "";
						if (userStoreLastIndex != -1) {
							userStore = audit.getAttr6Char64().substring(0,
									userStoreLastIndex);
						}
						if (userStore.length() > 0) {
							returnValue = userStore + ":"
									+ audit.getAttr4Char32();
						} else {
							returnValue = audit.getAttr4Char32();
						}
						label.append(getLineSeparator());
						label.append("(");
						label.append(returnValue);
						label.append(")");
						// Here the getAttr2Char16 text is added only when attr2Char16 itself is
						// set.
						if (audit.getAttr2Char16() != null) {
							if (label.length() > 0) {
								label.append(getLineSeparator());
							}
							label.append(extraValue);
						}
					}
					return label.length() > 0 ? label.toString() : "-";
				} else if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.Session.name())) {
					label.append(reportedBy);
				} else if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.ESSO.name())) {
					label.append(appIdLabel);
				} else if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.Privilege.name())) {
					label.append(privilegeLabel);
				} else if (audit.getCategory()
						.equals(EnumConstant.EventCategoryTO.ApplicationPrivilege
								.name())) {
					label.append(applicationPrivilegeLabel);
				} else if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.Event.name())) {
					label.append(delivererIdLabel);
				} else if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.UCM.name())) {
					label.append(credentialIdLabel);
				} else if (audit.getCategory().equals(
						EnumConstant.EventCategoryTO.SAML.name())) {
					// SAML rows show the service provider id from attr5Char64 and, when non-empty,
					// the identity provider id from attr6Char64.
					label.append(spIdLabel);
					label.append(getLineSeparator());
					label.append("(");
					label.append(audit.getAttr5Char64());
					label.append(")");
					if (audit.getAttr6Char64() != null
							&& audit.getAttr6Char64().length() > 0) {
						label.append(getLineSeparator());
						label.append(idpIdLabel);
						label.append(getLineSeparator());
						label.append("(");
						label.append(audit.getAttr6Char64());
						label.append(")");
					}
					return label.toString();
				}

				// For the remaining captioned categories, the attr6Char64 value goes under the
				// caption. A category with no caption gets neither caption nor value here.
				if (label.length() > 0) {
					label.append(getLineSeparator());
					label.append("(");
					label.append(audit.getAttr6Char64());
					label.append(")");
				}
				if (extraValue != null) {
					if (label.length() > 0) {
						label.append(getLineSeparator());
					}
					label.append(extraValue);
				}
				return label.length() > 0 ? label.toString() : "-";
			} else if (extraValue != null) {
				if (label.length() > 0) {
					label.append(getLineSeparator());
				}
				label.append(extraValue);
			}

			// Reached only when attr6Char64 is null, because every path through the block above
			// returns. Only then do Token DeleteByRange events show the deleted-token count and
			// range.
			if (audit.getCategory().equals(
					EnumConstant.EventCategoryTO.Token.name())
					&& audit.getType().equals(
							EnumConstant.EventTypeTO.DeleteByRange.toString())) {

				String deletionInfo = getDeletedTokensDetails();

				if (deletionInfo != null) {
					if (label.length() > 0) {
						label.append(getLineSeparator());
					}
					label.append(deletionInfo);
				}
			}

			if (label.length() > 0) {
				return label.toString();
			}
			return "-";
		}

		/**
		 * Joins the message and the result code name with '/ ', using '-' for either one when it
		 * is missing. No message and code X give '-/ X'.
		 */
		public String getMessage() {
			StringBuilder message = new StringBuilder(
					audit.getMessage() != null ? audit.getMessage() : "-");
			message.append("/ ");
			String resultCodeName = audit.getResultCodeName();
			if (audit.getResultCodeName() != null) {
				message.append(resultCodeName);
			} else {
				message.append("-");
			}
			return message.toString();
		}

		/**
		 * Returns tokens details which got deleted as per 'Deletion By Range'
		 * criteria
		 * 
		 * @return Deleted Token Serial Number Range and Count
		 */
		public String getDeletedTokensDetails() {

			// Both values come from named audit attributes. The count is shown before the range,
			// on separate lines. Null is returned when neither attribute exists, so getAttr6Char64
			// can skip it.
			String deletedTokenSerNumRange = audit
					.getAuditAttributeByName("deletedSerialNumRange");
			String deletedTokenCount = audit
					.getAuditAttributeByName("deletedCount");

			StringBuilder deletedInfo = new StringBuilder();

			if (deletedTokenCount != null) {
				deletedInfo.append(deletedTokenCountLabel)
						.append(getLineSeparator()).append("(")
						.append(deletedTokenCount).append(")");
			}

			if (deletedTokenSerNumRange != null) {
				if (deletedInfo.length() > 0) {
					deletedInfo.append(getLineSeparator());
				}

				deletedInfo.append(deletedTokenSerialRangeLabel)
						.append(getLineSeparator()).append("(")
						.append(deletedTokenSerNumRange).append(")");
			}

			if (deletedInfo.length() > 0) {
				return deletedInfo.toString();
			}
			return null;
		}

		/**
		 * Returns Failed tokens details which got deleted as per 'Deletion By
		 * Range' criteria
		 * 
		 * @return Failed Token Serial Number Range and Count
		 */
		public String getFailedDeletionTokensDetails() {

			// Same layout as getDeletedTokensDetails, but for the failed count and range.
			// getAttr5Char64 uses it.
			String failedDeletionTokenSerNumRange = audit
					.getAuditAttributeByName("failedSerialNumRange");
			String failedDeletedTokenCount = audit
					.getAuditAttributeByName("failedCount");

			StringBuilder failedInfo = new StringBuilder();

			if (failedDeletedTokenCount != null) {
				failedInfo.append(failedDeletedTokenCountLabel)
						.append(getLineSeparator()).append("(")
						.append(failedDeletedTokenCount).append(")");
			}

			if (failedDeletionTokenSerNumRange != null) {
				if (failedInfo.length() > 0) {
					failedInfo.append(getLineSeparator());
				}

				failedInfo.append(failedTokenSerialRangeLabel)
						.append(getLineSeparator()).append("(")
						.append(failedDeletionTokenSerNumRange).append(")");
			}

			if (failedInfo.length() > 0) {
				return failedInfo.toString();
			}
			return null;
		}

		/**
		 * Every bean returns the same FIELD_NAMES set, which its TreeSet keeps sorted
		 * alphabetically and which cannot be modified. createAuditDataSource passes this set to
		 * the CSV data source.
		 */
		public Set<String> getFieldNames() {
			return FIELD_NAMES;
		}
	}

}
