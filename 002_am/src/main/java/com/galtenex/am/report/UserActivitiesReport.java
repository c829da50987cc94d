/*
 * Reports audit events through a query object that setParameters builds from the request
 * parameters, ordering and allowed segments, so setParameters must run before getDataSource.
 * getDataSource runs that query, and createAuditDataSource completes each audit, caps rows at the
 * resolved limit, drops records outside allowed segments and wraps the rest as EventsReport rows.
 * The data source carries a flag for records beyond the limit, or is a CSV data source when the
 * query object asks for CSV.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.event.Audit;
import com.galtenex.am.core.event.AuditAttribute;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.util.AuditUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.apache.log4j.Logger;

public class UserActivitiesReport extends AbstractReport {
	private List<IReportDataObject> beans = new ArrayList<IReportDataObject>();
	/**
	 * Newest records come first within each store and actor.
	 */
	private final String orderByQuery="order by aud.realActorUserStore desc, aud.realActorId desc, aud.actorId desc, aud.reportedTime desc, aud.serverId desc, aud.id desc ";
	private ReportQueryRepository.EventsCumUserActivitiesReportQuery rptQueryInst;
	private StopWatch sw = StopWatch.getInstance();
	private Logger logger = Logger.getLogger(UserActivitiesReport.class);
	
	public UserActivitiesReport() {
		
	}
	
	public String getName() {
		return "User Activities Report";
	}
	
	@Override
	public String getDescription() {
		return "User Activities Report";
	}

	public void setParameters(Map<String, String> parameters) {
		super.setParameters(parameters);
		
		rptQueryInst = new ReportQueryRepository.EventsCumUserActivitiesReportQuery(parameters, getLocale(),
							orderByQuery, getAllowedSegUUIDs());
	}

	public ReportDataSource getDataSource() {
		callStopWatchToStartTracking(sw);

		Audit[] audit = rptQueryInst.getQueriesResult();
		
		// A null result gives a data source over whatever is already in beans, with no exceed
		// flag.
		if(audit==null){
			callStopWatchToPrintLog(sw, logger);
			return new ReportDataSource(new JRBeanArrayDataSource(beans.toArray()), Boolean.FALSE);
		}else{

			ReportDataSource rds = createAuditDataSource(audit, getLocale(), getAllowedSegUUIDs(), rptQueryInst.isCSV());
			callStopWatchToPrintLog(sw, logger);				
			return rds;
		}
	}

	public ReportDataSource createAuditDataSource(Audit[] audits, String locale, HashSet<String> segUUIDs, boolean isCSV) {
		Map<Long, List<AuditAttribute>> auditAttrs = AuditUtil.getAuditAttributeByReportCriteria(audits);
		
		// Records whose index reaches this limit are skipped but still counted in audits.length
		// for the exceed flag.
		int resolvedQueryRecordLimit = resolveQueryRecordLimit(rptQueryInst.getUserQueryLimit());
		for (int i = 0; i < audits.length; i++) {
			if(i < resolvedQueryRecordLimit){//limit the number of records
				Audit audit = audits[i];
				
				//complete all static fields and keep only required fields as defined in criteria for this report
				List<AuditAttribute> auditAttrList = auditAttrs.get(audit.getId());		
				audit.makeCompleteAuditFieldsByAuditAttributesSelectively(auditAttrList);
				
	
				// Records dropped here still use up places under the limit, because the limit is
				// checked against the input index.
				if (!ReportSegmentRepository.checkUserHasSegmentRight(segUUIDs, audit)) {
	
					continue;
				}
				
				beans.add(new EventsReport.Events(audit, locale, isCSV));
			}
		}
		
		// Once this is cleared, getDataSource needs a new setParameters call before it can run
		// again.
		this.rptQueryInst = null;
		
		
		// Compares the total fetched with the resolved limit to mark the output as truncated.
		boolean exceed = isReturnRecordsExceedLimit(audits.length, resolvedQueryRecordLimit);
		
		ReportDataSource rds = new ReportDataSource(new JRBeanArrayDataSource(beans.toArray()), exceed);
		
		if (isCSV) {

			JRDataSource jrds = createCSVDataSource(
					beans,
					"com.galtenex.am.report.EventsReport$Events",
					EventsReport.Events.FIELD_NAMES);
			// The CSV data source always reports FALSE, so CSV output carries no truncation flag.
			rds = new ReportDataSource(jrds, Boolean.FALSE);
		} 

		this.rptQueryInst = null;
		return rds;
	}
	

}
