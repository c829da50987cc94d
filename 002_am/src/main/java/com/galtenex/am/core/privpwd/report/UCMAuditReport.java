/*
 * Report source that turns an encoded request parameter into audit search criteria, fetches the
 * matching audit objects through the UCM service, and wraps them as a JasperReports bean data
 * source. Decoding and query parsing both use the encoding returned by getEncoding.
 */
package com.galtenex.am.core.privpwd.report;

import com.galtenex.am.core.privpwd.IUCMService;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UCMAuditObject;
import com.galtenex.am.dto.bean.UCMAuditSearchCriteria;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.commons.codec.binary.Base64;

public class UCMAuditReport implements UCMReport {
	
	/**
	 * Replaced on each getDataSource call by the newly built criteria.
	 */
	private UCMAuditSearchCriteria criteria = new UCMAuditSearchCriteria();
	
	public String getEncoding(){
		return "UTF-8";
	}

	@Override
	public JRDataSource getDataSource(Map<String,String> params) {
		try {
			criteria = buildSearchCriteria(params);	
		} catch (Exception e) {
			// Any decoding or parsing failure is rethrown as a runtime exception with the same
			// message.
			throw new BaseRuntimeException(e.getMessage(), e);
		}
		
		IServerContext context = J2seServerContext.getInstance();
		IUCMService service = context.getUCMService();
		List<UCMAuditObject> audits = service.findAuditByCriteria(context.getServerSession(), criteria, params);
		return new JRBeanCollectionDataSource(audits);		
	}
	

	// "param" holds a Base64 encoded, URL encoded query string
	private UCMAuditSearchCriteria buildSearchCriteria(Map<String, String> params) throws Exception {
		// Decoding runs in three steps: Base64 first, then URL decoding of the whole string, then
		// URL decoding of each value again.
		String clear = new String(Base64.decodeBase64(params.get("param")), getEncoding());
		clear = URLDecoder.decode(clear, getEncoding());
		Map<String,String> queryString = new HashMap<String,String>();
		// For example, "dateFrom=100&eventTypes=A,B" yields dateFrom "100" and eventTypes "A,B". A
		// pair with no "=" has no index 1 and throws, which fails the whole call.
		String[] nameValues = clear.split("&");
		for (String nameValue : nameValues) {
			String[] nameValuePairs = nameValue.split("=");
			String name = nameValuePairs[0];
			String value = URLDecoder.decode(nameValuePairs[1], getEncoding());
			queryString.put(name, value);
		}
		
		String dateFrom 	= queryString.get("dateFrom");
		String dateTo 		= queryString.get("dateTo");
		String eventTypes 	= queryString.get("eventTypes");
		
		UCMAuditSearchCriteria criteria = new UCMAuditSearchCriteria();
		// Each bound is set only when its key is present, and parseLong throws for non-numeric
		// text.
		if (dateFrom != null){
			criteria.setDateFrom(Long.parseLong(dateFrom));
		}
		
		if (dateTo != null){
			criteria.setDateTo(Long.parseLong(dateTo));
		}
		
		if (eventTypes != null){		
			String types[] = eventTypes.split(",");
			for (String type : types){
				// Each comma-separated name must match an EventTypeTO constant exactly, or valueOf
				// throws and the report fails.
				EnumConstant.EventTypeTO eventType = EnumConstant.EventTypeTO.valueOf(type);
				criteria.addEventType(eventType);
			}			
		}

		return criteria;
	}
}
