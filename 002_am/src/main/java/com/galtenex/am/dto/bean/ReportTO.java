/*
 * Describes one report: its name, whether it is tied to segments, the set of segment UUIDs it may
 * use, and its parameters, held as ReportParamTO objects keyed by paramName. Public constants name
 * the output formats and the keys and values that go with a report run. Parameters enter one at a
 * time through addReportParam or all at once by replacing the map, and the class does nothing
 * beyond storing and returning these values.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ReportTO implements ITransferObject
{
    private static final long serialVersionUID = 1L;
    
    @Property
    public static final String HTML = "HTML";

    @Property
    public static final String PDF = "PDF";

    @Property
    public static final String CSV = "CSV";

    /**
     * Neither final nor copied, so one array is shared by every user of the class; its order is
     * HTML, PDF, CSV, so index 0 is HTML.
     */
    @Property
    public static String[] formats = { HTML, PDF, CSV };

    @Property
    public static final String REPORT_EXCEED_LIMIT = "RESULT_EXCEED_LIMIT";

    @Property
    public static final String REPORT_NAME = "REPORT_NAME";

    @Property
    public static final String IREPORT = "IREPORT";

    @Property
    public static final String SEGMENT_RELATED = "SEGMENT_RELATED";
    
    @Property
    public static final String REPORT = "report";
    
    @Property
    public static final String FORMAT = "format";
    
    @Property
    public static final String LOCALE = "locale";
    
    @Property
    public static final String FILE_DEST = "FILE_DEST";
    
    /**
     * Holds the report properties files location
     */
    @Property
    public static final String PROPS_FILE = "PROPS_FILE";
    
    @Property
    public static final String FILE_NAME = "fileName";

    @Property
    public static final String START_DATE = "START_DATE";
    
    @Property
    public static final String END_DATE = "END_DATE";
    
    @Property
    public static final String START_TIME = "START_TIME";
    
    @Property
    public static final String END_TIME = "END_TIME";
    
    @Property
    public static final String TARGET_SEGMENT_ID = "92_TARGET_SEGMENT_ID";
    
    @Property
    public static final String TARGET_SEGMENT_STORE = "93_TARGET_SEGMENT_STORE";
    
    @Property
    public static final String AGENT_USER_ID = "98_AGENT_USER_ID";
    
    @Property
	public static final String AGENT_USER_STORE = "99_AGENT_USER_STORE";

    // CONTENT_TYPE, for DynaForm dropdown list
    @Property
    public static final String CONTENT_TYPE = "_CONTENT_TYPE";
    
    //GROUP_ID_NAME, for getting group id name
    @Property    
	public static final String GROUP_ID_NAME= "_GROUP_ID_NAME";	
	
    //BATCH_ID_NAME, for getting batch id name
    @Property    
	public static final String BATCH_ID_NAME= "_BATCH_ID_NAME";
	
    @Property
    public static final String TOKEN_SERIAL_NUM = "TOKEN_SERIAL_NUM";
	
    @Property
    public static final String SESSION_ID= "SESSION_ID";
    
    @Property
    public static final String SERVER_SESSION= "SERVER_SESSION";
    
    @Property
    public static final String REPORT_CACHE_KEY= "Key";
	
    @Property
    public static final String REPORT_RESULT_EXCEED_QUERY_LIMIT_INDICATOR = "resultQueryExceedLimitIndicator";
    
    @Property
    private String reportName;

    /**
     * Not initialised, so it stays null until setAllowSegUUIDs is called; the setter keeps the
     * caller's set rather than a copy.
     */
    @Property
    private HashSet<String> allowSegUUIDs;
    
    @Property
    private boolean segmentRelated = false; 

    /**
     * Starts as an empty HashMap keyed by each parameter's paramName.
     */
    @Property
    private Map<String, ReportParamTO> reportParams = new HashMap<String, ReportParamTO>();

    public boolean getSegmentRelated()	{
		return segmentRelated;
	}

	public void setSegmentRelated(boolean segmentRelated)	{
		this.segmentRelated = segmentRelated;
	}

	public void setReportName(String reportName)
    {
        this.reportName = reportName;
    }

    public String getReportName()
    {
        return reportName;
    }

    public void setAllowSegUUIDs(HashSet<String> allowSegUUIDs)
    {
        this.allowSegUUIDs = allowSegUUIDs;
    }

    public HashSet<String> getAllowSegUUIDs()
    {
        return allowSegUUIDs;
    }

    /**
     * Replaces the map by reference; the caller's map is then the one addReportParam writes into.
     */
    public void setReportParams(Map<String, ReportParamTO> reportParams)
    {
        this.reportParams = reportParams;
    }

    public Map<String, ReportParamTO> getReportParams()
    {
        return reportParams;
    }

    /**
     * Uses the parameter's current paramName as key, so two parameters with the same name leave
     * only the later one, and a null name goes under the single null key. A null argument throws
     * NullPointerException, as does a null map set through setReportParams.
     */
    public void addReportParam(ReportParamTO reportParamTO)
    {
        this.reportParams.put(reportParamTO.getParamName(), reportParamTO);
    }

}
