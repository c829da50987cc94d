package com.galtenex.am.report;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.accmgmt.AuthorizationResult;
import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.core.accmgmt.IAuthorizationService;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.impl.CachedObjectRepository;
import com.galtenex.am.core.impl.Configuration;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.ThreadLocalClientInfo;
import com.galtenex.am.util.CSVStringWriter;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRCsvDataSource;

import org.apache.log4j.Logger;

public abstract class AbstractReport{

	private String sessionToken;
	private String locale;
	private IAuthorizationResult authzResult;
	private HashSet<String> allowSegUUIDs;
	public static final int TOKEN_BATCH_SEARCH_LIMIT = 1;
	public static String ASTERIC="*";
	private static final PolicyRepository pr = PolicyRepository.getInstance();
	static Logger logger = Logger.getLogger(AbstractReport.class);
	static IAuthorizationService authz = J2seServerContext.getInstance()
			.getAuthorizationService();
	protected CachedObjectRepository cr = J2seServerContext.getInstance()
			.getCachedObjectRepository();
	private static Configuration reportConfig;

	public abstract String getName();
	public abstract String getDescription();
	public abstract ReportDataSource getDataSource();

	protected ISession session;

	/**
	 * Report Authorization - return the segment UUIDs that are allow access for report
	 * NULL - allowed any segments
	 */
	protected HashSet<String> getAllowedSegUUIDs() {
		return allowSegUUIDs;
	}
	
	/** Report Authorization
	 * 
	 * Set the sessionToken
	 * 
	 * @param sessionToken
	 */
	protected void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}
	
	/**	
	 * @param beans
	 * 		objects to print (IReportDataObject)
	 * @param className
	 * 		full class name of the objects
	 * @param columnNames
	 * 		the fields whose values are read from each bean through their getters,
	 * 		for example: userName -> getUserName()
	 */

	protected JRDataSource createCSVDataSource( List<IReportDataObject> beans, String className, Set<String> columnNames){

		List<String []> 	strArryList = new ArrayList<String[]>();
		String 		fieldValue;

		try {
			Class cls = Class.forName(className);
			int	count = 0;
			IReportDataObject bean;

			for(Iterator i = beans.iterator(); i.hasNext(); )
			{
				bean = (IReportDataObject)i.next();

				// Each row gets one slot per column, filled in the set's iteration order. The same
				// set is turned into column names below, so the values and names line up only
				// while the set is not changed in between.
				String[] arr = new String[columnNames.toArray(new String [0]).length];
				count = 0;
				for(String field : columnNames) {
					// The getter name is built by upper-casing the first letter, for example
					// "userName" becomes "getUserName". A method that is not found ends the whole
					// loop through the outer catch, keeping only the rows already added.
					Method meth = cls.getMethod("get" + field.substring(0, 1).toUpperCase() + field.substring(1), null);
					try
					{
						Object m = meth.invoke(bean, null);

						if(m != null) {
							fieldValue = m.toString();
							arr[count] = fieldValue;
						}
						else
							arr[count] = "-";
					}
					catch(IllegalArgumentException ile) {
						logger.error(ile.getMessage());
					} catch (IllegalAccessException iae) {
						logger.error(iae.getMessage());
					} catch (InvocationTargetException ite) {
						logger.error(ite.getMessage());
					}
					count++;
				}
				strArryList.add(arr);
			}
		}catch (Exception e) {
			logger.error(e.getMessage());
		}
		
		CSVStringWriter csvSW = new CSVStringWriter(',');
		String[] csvInStr = csvSW.writeAll(strArryList);
	
		StringBuffer sb = new StringBuffer();
		for(String s : csvInStr)
			sb.append(s).append("\r\n");
		
		JRCsvDataSource ds = null;
		InputStreamReader reader = null;
		try {
			// The same encoding is used to write the bytes and to read them back, so characters
			// pass through unchanged.
			reader = new InputStreamReader( new ByteArrayInputStream( sb.toString().getBytes(ReportService.getCSVEncodingFormat())), Charset.forName(ReportService.getCSVEncodingFormat()));
			} catch (UnsupportedEncodingException e1) {
				logger.error("Error converting string to input stream", e1);
			} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
		
		ds = new JRCsvDataSource(reader);
		ds.setRecordDelimiter("\r\n");
		// No header row is written, so the column names come from setColumnNames instead.
		ds.setUseFirstRowAsHeader(false);
		ds.setColumnNames(columnNames.toArray(new String [0]));
		reader = null;
		
		return ds;
	}

	/** Set the translated labels for report raw data 
	 *
	 * @param resourcePath - the file that store the labels( only )
	 * @param reportName - key of the comma separated label list in the file
	 * @param params - parameters set by user ( DispFromDate, DispToDate, etc ) which have been set already
	 */
	public void setReportLabels(String resourcePath, String reportName, Map<String, String> params) {

		InputStream is = this.getClass().getClassLoader().getResourceAsStream(resourcePath); 
		
		if(is != null) {
			
			Properties props = new Properties();
			
			try {
				props.load(is);
			} catch (IOException e ) {
				logger.error("ReportLabelProperties cannot be loaded, error:" + e.getMessage());
			}
			
			String lbls = props.getProperty(reportName);
			
			int beginIndex = 0;
			int endIndex = 0;
			
			// Labels are taken off the front one at a time. For "Lbl_A, Lbl_B", "Lbl_A" is used
			// first, then " Lbl_B" is trimmed and used, and the text becomes empty, which ends the
			// loop.
			while( lbls.contains(",") || lbls.length() > 0 ) {
				beginIndex = 0;
				endIndex = lbls.indexOf(",");

				if(endIndex == -1)
					endIndex = lbls.length();
				
				String label = lbls.substring(beginIndex, endIndex).trim();
				
				String value = ServerLabelManager.getProperty(this.locale, label);
				params.put(label, value);
				
				if(endIndex == lbls.length())
					lbls = "";
				else
					lbls = lbls.substring(endIndex + 1, lbls.length());
			}
		}
		else
			logger.error("Jasper properties file is not found , path=" + resourcePath);
	}		
	
	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getLocale() {
		return this.locale;
	}

	/** Report Translation Support
	 * Check if the display value of the filter option is a label ( contains "Lbl_" ),
	 * otherwise the "Lbl_" prefix is added before translation.
	 *
	 * @param paramKey
	 * @param value
	 * @param params
	 * @return
	 */
	protected String checkOptionValueIsLabel(String paramKey, String value, Map<String, String> params) {
		
		String translatedValue = "";
		// A value that already contains "Lbl_" anywhere is looked up as it is. Any other value
		// gets the prefix. The result is also stored in params under paramKey.
		if(value.indexOf("Lbl_") != -1) { // Check whether the filter value contains Lbl_
			translatedValue = ServerLabelManager.getProperty(this.locale, value.trim());
		}
		else
			translatedValue = ServerLabelManager.getProperty(this.locale, "Lbl_"+value.trim());
		params.put(paramKey, translatedValue);
		return translatedValue;
	}


	/** Report Authorization - segment
	 *
	 * @param segmentUUID
	 * @return
	 */
	protected boolean checkUserHasSegmentRight(String segmentUUID) {

		boolean have = false;

		// A null or empty allowed set means no restriction. A null segment, meaning the default
		// segment, passes only when there is no restriction.
		if(segmentUUID == null) {
			// If User's segmentUUIDs are null or 0 means that they are allow to access null/default segment
			if(allowSegUUIDs == null || allowSegUUIDs.size() ==0)
				have = true;
		}
		else {
			// If User's segmentUUIDs have values, check the input segmentUUID is in the segmentUUIDs
			if(allowSegUUIDs != null && allowSegUUIDs.size() > 0) {
				if(allowSegUUIDs.contains(segmentUUID))
					have = true;
			}
			// If User's segmentUUIDs are null or empty means that they are allow to access any segments
			else
				have = true;
		}

		return have;
	}

	/** Report Authorization - segment
	 * Return whether the user is allowed to see the segment of the given object;
	 * objects without a parent segment are checked as the default segment
	 *
	 * @param baseObject
	 * @return
	 */
	protected boolean checkUserGroupHasSegmentRight(IBaseObject baseObject) {
		boolean have = false;

		if(baseObject != null) {
			// Check whether the parent of the object is a segment
			if(baseObject.getParentObjectClass() != null && baseObject.getParentObjectClass().equals(EnumConstant.ObjectClass.Segment))
				have = checkUserHasSegmentRight(baseObject.getParentUUID());
			else
				have = checkUserHasSegmentRight(null);
		}
		else
			have = checkUserHasSegmentRight(null);
		
		return have;
	}

	/** Report Authorization - segment
	 * If segmentUUIDs != null -> allow access of these segmentUUIDs only
	 *
	 * Workflow:
	 * A.	Get UUID of Segments
	 * 1. 	Check authzResult exist and authzResult is allowed
	 * 2. 	TRUE -> Allowed Segment UUIDs = Allowed Seg UUIDs from authzResult
	 * B.	Get UUID of Segment that user belongs to
	 * 1. 	Check if list of allow segment UUIDs contains current user segment placeholder UUID
	 * 2. 	TRUE IF Contain -> put current user segmentUUID into list of allow segment UUIDs
	 * C.	Get Descendant Segment UUIDs of the allowed segments
	 * 1. 	Pass the list of allow segment UUIDs to getDescendantSegmentUUIDsBySegment
	 */
	protected void setRestrictedSegmentUUIDs() {

		// An empty allowed set from authzResult becomes null, which means every segment is
		// allowed. A result that is present but not allowed stops the report with a
		// SecurityException.
		if(authzResult != null && authzResult.isAllowed())
			this.allowSegUUIDs = ((authzResult.getAllowedSegUUIDs() != null && authzResult.getAllowedSegUUIDs().size() >0) ? authzResult.getAllowedSegUUIDs() : null);
		else if(authzResult != null)
			throw new SecurityException("User is not authorized to view the report");
		// The placeholder is replaced with the user's own parent segment before the descendants
		// are added, so the segments under it are included too.
		if (allowSegUUIDs != null && allowSegUUIDs.contains("$_CURRENT_USER_SEGMENT_$")){ 
			allowSegUUIDs.remove("$_CURRENT_USER_SEGMENT_$");
			String currSegUuid = session.getAuthenticatedUser().getParentUUID();
			if(currSegUuid != null ) allowSegUUIDs.add(currSegUuid);
		}
		allowSegUUIDs = ReportSegmentRepository.getDescendantSegmentUUIDsBySegment(allowSegUUIDs);
	}

	/** Report Authorization - segment
	 * Common function that sets the Allowed Segment UUIDs and the report header parameters
	 *
	 * @param params
	 */

	protected void setParameters(Map<String, String> params) {
		
		// Authorization runs first. If it throws, no header values are added to params.
		setParametersAndCheckAuthorization(params, AdminOperationTO.OpIdTO.View_Report);
		
		if(ThreadLocalClientInfo.getInstance().getServerURL() != null && ThreadLocalClientInfo.getInstance().getServerURL().length()>0)
			params.put("serverURL", ThreadLocalClientInfo.getInstance().getServerURL());
		else
			params.put("serverURL", "");
		
		params.put("serverDate", getServerDate(this.locale));
		
		// The token is removed last, because the authorization step above reads it from params.
		params.remove("SESSION_ID");
	}

	private String getServerDate(String locale) {

		// reportConfig is static, so all reports share one copy. It is loaded again only when it
		// is missing or the cached copy has a higher version.
		if(isConfigurationOutdated()) {
			retrieveReportConfiguration();
		}

		String pattern = reportConfig.getAttributeStringValueWithDefault("reportHeaderDateFormat");
	
		ServerLabelManager.LocaleEvaluator le = new ServerLabelManager.LocaleEvaluator(locale);
		Locale l = new Locale(le.getLanguage(), le.getCountry(), le.getVariant());
		DateFormat formatter = new SimpleDateFormat(pattern, l);
		
		return formatter.format(new Date());
	}
	
	/** Report Authorization - segment
	 * Restore the session from the parameters, check its authorization
	 * and set the allowed segment UUIDs
	 *
	 * @param params
	 * @param opIdTO - Authorization for Reports
	 */
	private void setParametersAndCheckAuthorization(Map<String, String> params, AdminOperationTO.OpIdTO opIdTO ) {

		// Get the session token
		this.sessionToken = (( params.get("SESSION_ID") != null ) ? params.get("SESSION_ID") : null );
		
		if(this.sessionToken!= null) {
			
			// The internal server session is used when the token is SERVER_SESSION
			if(this.sessionToken.equals("SERVER_SESSION")) {
			// For internal use
			AuthorizationResult a = new AuthorizationResult(true);
    		a.setAllowedSegUUIDs(null);
			session = J2seServerContext.getInstance().getServerSession();
			authzResult = a;
		}
	    else {
			// For user access
	 		session = Session.restore(this.sessionToken);
	 		// Any other token is restored as a user session and checked against the given
	 		// operation.
	 		authzResult = authz.checkRoleBySessionAndOpId(session, opIdTO);
		}
		}
		
		this.setRestrictedSegmentUUIDs();
	}
	
	protected String getUserStoreFromUUID(String uuid) {
		
		String store = IUserStore.DOMAIN_STORE_ID;
		
		// Check the system object
		int idx = uuid.indexOf(":");
		// A UUID such as "abc:123" gives the store "abc". A UUID with no colon belongs to the
		// domain store.
		if(idx > -1) {
			// User Object
			store = uuid.substring(0, idx);
		}
		return store;
	}
	
	public static void convertCatEventConstIntoLblValues(String paramKey, Map<String, String> params) {
		
		String catEventStr = params.get(paramKey);
		List<String> list = ReportUtil.convertCommaStringToList(catEventStr);
		
		String eachCatEvent = "";
		String cat = "";
		String event = "";
		String eventLabelValue = null;
		String catLabelValue = null;
		StringBuffer eachCatEventStrBff = new StringBuffer();
		List<String> translatedList = new ArrayList<String>();
		
		for(Iterator<String> iter = list.iterator(); iter.hasNext(); ) {
			eachCatEvent = iter.next();
			
			if(eachCatEvent != null) {
				
				// Only entries whose text contains the USOClient category or the Authz event type
				// are translated. They are split at the first dash into category and event, and
				// looked up with the "default" locale.
				if(eachCatEvent.indexOf(EnumConstant.EventCategoryTO.USOClient.name()) != -1 || eachCatEvent.indexOf(EnumConstant.EventTypeTO.Authz.name()) != -1) {
					if(eachCatEventStrBff.length() > 0)
						eachCatEventStrBff.delete(0, eachCatEventStrBff.length());
						
					// Split the value into category and event
					int dash = eachCatEvent.indexOf("-");
					cat = eachCatEvent.substring(0, dash).trim();
					event = eachCatEvent.substring(dash+1, eachCatEvent.length()).trim();
					eventLabelValue = event;
					
					// "All" is kept untranslated
					if(!event.equals("All"))
						eventLabelValue = ServerLabelManager.getProperty("default", "Lbl_Rpt_EventType_"+event);
					
					// Translate the category
					catLabelValue = ServerLabelManager.getProperty("default", "Lbl_Rpt_Category_"+cat);
					eachCatEventStrBff.append(catLabelValue.trim()).append("-").append(eventLabelValue);
					// Remove the untranslated value from list 
					iter.remove();
					
					translatedList.add(eachCatEventStrBff.toString());
				}
			}
		}
		
		// Append translated element to list
		list.addAll(translatedList);
		
		// set the translated value to result param
		String paramValue = ReportUtil.convertListToCommaStr(list, ',');
		params.put(paramKey, paramValue);
	}
	
	protected void callStopWatchToPrintLog(StopWatch sw, Logger l) {
        // The total is logged, then the stop watch is reset and disabled. This way a later track
        // starts only after callStopWatchToStartTracking runs.
        sw.total("exit");
        sw.getLogMsg();
        l.info(sw.getLogMsg());
        
        sw.reset();
        sw.setEnabled(false);
	}
	
	protected void callStopWatchToStartTracking(StopWatch sw) {
		
		sw.setEnabled(true); // true is used to start a new track time
		sw.reset();
	}
	
	/**
	 * Resolve the query record limit.
	 * @param userQueryRecordLimit
	 * @return
	 */
	protected int resolveQueryRecordLimit(int userQueryRecordLimit) {
		
		// Default to the configured limit
		int limit = Integer.parseInt(ReportService.getQueryRecordLimit());
		// A value of zero or less falls back to the configured limit.
		if(userQueryRecordLimit > 0)
			limit = userQueryRecordLimit;
		return limit;
	}
	
	protected boolean isReturnRecordsExceedLimit(int returnRecordsSize, int limit) {
		
		// The check is strict, so a result size equal to the limit does not count as exceeding it.
		if(returnRecordsSize > limit)
			return true;
		return false;
	}
	
	private static void retrieveReportConfiguration() {
		reportConfig = (Configuration) J2seServerContext.getInstance().getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.Configuration, 
	    		"ReportConfiguration", 
	    		"DefaultStore");
	}

	private static boolean isConfigurationOutdated() {
		
		if(reportConfig == null) return true;
    	
		final Configuration conf = (Configuration) J2seServerContext.getInstance().getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.Configuration, 
        		"ReportConfiguration", 
        		"DefaultStore");
    	        
    	if (reportConfig.getVersion() < conf.getVersion()) return true; //configuration has been updated
    	
    	return false;
	}
	
	protected String checkIsLabelTranslate(String value) {
		
		// Any value containing "Lbl" is translated, even without the underscore. A null value is
		// returned as it is.
		if(value != null && value.indexOf("Lbl") >-1)
		{
			return ServerLabelManager.getProperty(getLocale(), value);
		}
		return value;
	}
	
	protected String appendLabelPrefixTranslateValue(List<String> values) {
		
		StringBuilder translatedValue = new StringBuilder();
		
		for(String v : values) {
			
			// The separator comes before every element after the first, even a null or empty one.
			// For example, ["a", "", "b"] gives "<a>, , <b>".
			if(translatedValue.length()>0)
				translatedValue.append(", ");
			
			if(v != null && v.length() > 0) {
				translatedValue.append(ServerLabelManager.getProperty(getLocale(), "Lbl_"+v));
			}
		}
		
		return translatedValue.toString();
	}
}
