/*
 * Builds a report of credentials whose last test login or last password update ended with a
 * negative result code. setParameters must run first, because it stores the credential-id filter,
 * the target-resource filter and the CSV flag that getDataSource later reads. getDataSource calls
 * retrieveRequiredFields, which returns raw Object[] rows from a parameterised query joining
 * resources to credentials. It then counts failures over every row and turns each failing check of
 * each kept row into a DiagData bean. The beans are wrapped in a JasperReports bean-array data
 * source, or in a CSV data source when CSV output was requested.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.privpwd.UCMRepository;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.apache.log4j.Logger;

public class UCMDiagnosticsReport extends AbstractReport {

  private BaseServerContext context = J2seServerContext.getInstance();
  private UCMRepository repository = new UCMRepository(context);
  private StopWatch sw = StopWatch.getInstance();

  private Logger logger = Logger.getLogger(UCMDiagnosticsReport.class);

  /**
   * Reset at the start of each getDataSource call and copied into every DiagData bean, so each
   * output row carries the report-wide totals rather than per-row values.
   */
  private int m_verifyLoginFailed = 0;
  private int m_pwdUpdateFailed = 0;

  
  /**
   * The select-list order must match the column index fields below. The where clause and ordering
   * are appended in retrieveRequiredFields.
   */
  private String QUERY_DIAG = "select res.id, res.name, c.id, c.userId, c.lastTestLoginResult, c.lastTestLoginMsg, c.lastPasswordUpdateResult, c.lastPasswordUpdateMsg from PasswordTargetResource res, UCMCredentialTO c";
  private String ORDER_ID = " order by c.id";
  /**
   * Bound to both "< ?" placeholders, so only rows with a negative result in at least one check
   * are returned.
   */
  private Integer zero = new Integer(0);

  private String targetResId;
  private String cred_id;
  private boolean isCSV = false;

  // column positions in each row returned by QUERY_DIAG
  private int resourceId = 0;
  private int resourceName = 1;
  private int credId = 2;
  private int credUID = 3;
  private int credLastTestLoginResult = 4;
  private int credLastTestLoginMsg = 5;
  private int credLastPasswordUpdateResult = 6;
  private int credLastPasswordUpdateMsg = 7;

	public String getName(){ return "UCM Diagnostics Report"; }
	
	public String getDescription(){ return "UCM Diagnostics Report"; }
	
    /**
     * Pass parameters that required to generate report data to implementation class
     */  
	public void setParameters(Map<String,String> params){
		super.setParameters(params);
		if (params.get("00_CREDENTIAL_ID") != null) {
			cred_id = params.get("00_CREDENTIAL_ID");
		} 
		
		if (params.get("01_TARGET_RESOURCE_ID") != null) {
			targetResId = params.get("01_TARGET_RESOURCE_ID");
		} 
		
		// Only the exact, case-sensitive value "CSV" switches to CSV output; other values leave
		// isCSV unchanged.
		if (params.get("format") != null && params.get("format").length()>0 && params.get("format").equals("CSV")) {
			isCSV = true;
		}
	}


	public ReportDataSource getDataSource(){

			callStopWatchToStartTracking(sw);
			
			Collection<DiagData> result = new ArrayList<DiagData>();

			sw.lapse("retrieveRequiredFields");
			List retrievedFields = retrieveRequiredFields();
			sw.lapse("retrieveRequiredFields,returned");

			// An empty list means no resource filter. The filter is applied only when binding
			// beans, not when counting failures.
			List <String> targetIds = ReportUtil.convertCommaStringToList(targetResId);

			m_verifyLoginFailed = 0;
			m_pwdUpdateFailed = 0;

			if (retrievedFields != null && retrievedFields.size() > 0){
				
				 
				//count the number of verify login and pwd update failed.
				sw.lapse("get verify login and password update failed count [start]");
				// Counts run over all returned rows, including rows the resource filter drops
				// later. A result value whose text is not an integer makes parseInt throw
				// NumberFormatException.
				for (Object o : retrievedFields) {
					Object[] arrInfo = (Object[])o;
					
					//verify login
					if(Integer.parseInt(arrInfo[credLastTestLoginResult].toString()) < 0){
						m_verifyLoginFailed++;
					}
					
					//pwd update
					if(Integer.parseInt(arrInfo[credLastPasswordUpdateResult].toString()) < 0){
						m_pwdUpdateFailed++;
					}					
				}
				sw.lapse("get verify login and password update failed count [end]");
				
				
				//bind all diagnostic data into bean
				
				sw.lapse("bind all diagnostic data into bean [start]");
				for (Object o : retrievedFields) {
					Object[] arrInfo = (Object[])o;
					DiagData data = null;
					
					if(targetIds.size() > 0){
						// The match uses equals between the list's strings and the raw column
						// object as returned by the query.
						if(!targetIds.contains(arrInfo[resourceId])) continue;
					}					
					
					// One row can yield two beans. For example, test-login result -1 and update
					// result -2 give a VerifyPassword bean carrying the test-login message and a
					// ChangePassword bean carrying the update message.
					if(Integer.parseInt(arrInfo[credLastTestLoginResult].toString()) < 0){					
						data = new DiagData(String.valueOf(m_verifyLoginFailed),
												String.valueOf(m_pwdUpdateFailed),
												arrInfo[resourceId].toString(),
												arrInfo[credId].toString(),
												arrInfo[credUID].toString(),
												arrInfo[credLastTestLoginMsg].toString(),
												EnumConstant.EventTypeTO.VerifyPassword.name(),
												isCSV);

						result.add(data);

					}

					if(Integer.parseInt(arrInfo[credLastPasswordUpdateResult].toString()) < 0){
						data = new DiagData(String.valueOf(m_verifyLoginFailed),
												String.valueOf(m_pwdUpdateFailed),
												arrInfo[resourceId].toString(),
												arrInfo[credId].toString(),
												arrInfo[credUID].toString(),
												arrInfo[credLastPasswordUpdateMsg].toString(),
												EnumConstant.EventTypeTO.ChangePassword.name(),
												isCSV);

						result.add(data);
					}
				}
				sw.lapse("bind all diagnostic data into bean [end]");
			}
			
			// The beans keep query order (by credential id), because result is never sorted.
			JRDataSource jds = new JRBeanArrayDataSource(result.toArray());
			
			if(this.isCSV) {
				List<IReportDataObject> csvBeans = new ArrayList<IReportDataObject>();
				// The loop body is empty; the update clause copies each bean into csvBeans.
				for(Iterator iterator = result.iterator(); iterator.hasNext(); csvBeans.add((DiagData) iterator.next()));
				jds = createCSVDataSource(csvBeans, DiagData.class.getName(), DiagData.FIELD_NAMES);
			}
			
			callStopWatchToPrintLog(sw, logger);

			// Passes false where the command-log report passes its computed exceed flag.
			return new ReportDataSource(jds,false);	 
	}
	
	private List retrieveRequiredFields() {
		IQueryService queryService = J2seServerContext.getInstance().getQueryService();
		StringBuffer queryString = new StringBuffer(QUERY_DIAG);
		List queryParams = new ArrayList();

		// The join condition and the failure condition are always applied; the credential filter
		// below is added only when cred_id is non-empty.
		queryString.append(" where res.UUID=c.targetResourceUUID");
		queryString.append(" and (c.lastTestLoginResult < ?");
		queryParams.add(zero);
		queryString.append(" OR c.lastPasswordUpdateResult < ?)");
		queryParams.add(zero);
		
		if (cred_id != null && cred_id.length() > 0) {
			// A single pattern with an asterisk becomes a LIKE match using ReportUtil's
			// asterisk-to-percent conversion. For example, "web*" adds "AND c.id like ?".
			if (cred_id.contains("*") && !cred_id.contains(",")) {			
				String credPattern = ReportUtil.replaceAsterikWithPercentage(cred_id);
				queryString.append(" AND c.id like ?");					
				queryParams.add(credPattern);
			}
			else {
				// Otherwise asterisks are stripped and one placeholder is added per
				// comma-separated id. For example, "a1,b2" gives "in (?,?)" with parameters a1 and
				// b2.
				cred_id = cred_id.replace("*","");
				List <String> credIds =  ReportUtil.convertCommaStringToList(cred_id);
 
				queryString.append(" AND c.id in (?");
				queryParams.add(credIds.get(0));
				
				if(credIds.size()>1){
					for(int i =1; i<credIds.size(); i++){						
						queryString.append(",?");	
						queryParams.add(credIds.get(i));						
					}					
				}
				queryString.append(")");				
			}
		}
		
		Map<String, String> params = new HashMap<String, String>();
		// Appended last, after every where condition, so rows arrive ordered by credential id.
		queryString.append(ORDER_ID);
        List listResult = queryService.findByQuery(J2seServerContext.getInstance().getServerSession(), 
									               queryString.toString(),
									               queryParams,
									               params);
		
		return listResult;
		
	}	

	/**
	 * Holds one failed check. The Jasper bean source and the CSV source read it through its
	 * getters, and the fields never change after construction.
	 */
	public static class DiagData extends ReportDataObject implements Comparable<DiagData>, IReportDataObject {
		private final String verifyLoginFailed;
		private final String pwdUpdateFailed;
		private final String targetResourceId;
		private final String credId;
		private final String credUID;
		private final String message;
		private final String type;
		
		
		public DiagData(final String verifyLoginFailed,
						final String pwdUpdateFailed,
						final String targetResourceId,
						final String credId,
						final String credUID,
						final String message,
						final String type,
						final boolean isCSV
						){
			this.verifyLoginFailed = verifyLoginFailed;
			this.pwdUpdateFailed = pwdUpdateFailed;
			this.targetResourceId = targetResourceId;
			this.credId = credId;
			this.credUID = credUID;
			this.message = message;
			this.type = type;
			this.setLineSeparatorByReportFormat(isCSV);
		}

        /**
         * TreeSet keeps these names in alphabetical order, not declaration order, when handed to
         * createCSVDataSource.
         */
        public static final Set<String> FIELD_NAMES = Collections.unmodifiableSet(
                new TreeSet<String>(Arrays.asList(new String[] {
                		"verifyLoginFailed", 
                		"pwdUpdateFailed",
                		"targetResourceId",
                		"credId",
                		"message",
                		"credUID",
                		"type"}
                )));

		public String getVerifyLoginFailed(){ return this.verifyLoginFailed; }
		public String getPwdUpdateFailed(){ return this.pwdUpdateFailed; }
		public String getCredId(){ return this.credId; }
		public String getMessage(){ return this.message; }
		public String getTargetResourceId(){ return this.targetResourceId; }
		public String getCredUID(){ return this.credUID; }
		public String getType(){ return this.type; }
		
		/**
		 * Orders by target resource id, then credential user id, then credential id. Each step is
		 * a case-sensitive string comparison.
		 */
		public int compareTo(DiagData diagDat){
			int cmp = this.targetResourceId.compareTo(diagDat.targetResourceId);
			
			if (cmp != 0){
				return cmp;
			}

			cmp = this.credUID.compareTo(diagDat.credUID);
			return(cmp != 0) ? cmp : this.credId.compareTo(diagDat.credId);
		}
	}	

}
