/*
 * Runs provisioning and export jobs synchronously over XML-RPC. Row data arrives as nested arrays,
 * readData turns it into String[][], and runJobSync executes the job with a session restored from
 * the token.
 */
package com.galtenex.am.server.xmlrpc;

import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.impl.Job;
import com.galtenex.am.core.util.MapSerializer;
import com.galtenex.am.dto.bean.JobTO;
import com.galtenex.am.server.service.CSVBasedProvisioningService;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public class XmlRpcCsvProvisioningService {

	static Logger logger = Logger.getLogger(XmlRpcCsvProvisioningService.class);
	private CSVBasedProvisioningService service = new CSVBasedProvisioningService();

	/**
	 * Each row must be an Object[], and each cell is stored via toString, so {{"a", 1}, {"b"}}
	 * becomes {{"a","1"},{"b"}} with the jagged row lengths kept. A null cell or a non-array row
	 * throws, and the callers' catch blocks pass that to handleException.
	 */
	static String[][] readData(Object[] xmlrpcData) {
		String[][] data = new String[xmlrpcData.length][];
		for (int i=0; i<data.length; i++) {
			Object[] row = (Object[])xmlrpcData[i];
			data[i] = new String[row.length];
			for (int j=0; j<row.length; j++) {
				data[i][j] = row[j].toString();
			}
		}
		return data;
	}

	public Map exportDataSynchronously(String sessionToken, Object[] csvSpecs, Map<String,String> params) throws XmlRpcException {
		try {
			if (params==null) {
				params= new HashMap<>();
			}
			// This overwrites any factory value the client sent, and when params is non-null the
			// client's own map is modified.
			params.put("factory","ExportFactory");

			Job job = service.runJobSync(Session.restore(sessionToken), readData(csvSpecs), null, params);
			return  (Map) MapSerializer.translateToXmlRpcType(job.getResult());
		} catch (Throwable t) {MapSerializer.handleException(t); return null;}
	}

	public Map runSynchronousJob(String sessionToken, Object[] data, Map<String, String> params) throws XmlRpcException  {
		try {
			// Unlike exportDataSynchronously, params is passed as received, possibly null, and the
			// whole Job is returned as a JobTO rather than only its result.
			Job job = service.runJobSync(Session.restore(sessionToken), readData(data), null, params);
			JobTO jobTO = job.toJobTO(true);
			return  (Map) MapSerializer.translateToXmlRpcType(jobTO);
		} catch (Throwable t) {MapSerializer.handleException(t); return null;}
	}

	public Object[] echo(Object[] args) {
		return args;
	}

	public Map<String, Object> echo2(String sid, Map<String,Object> params) {
		System.err.println("echo2 sid=" + sid + " params=" + params);
		return params;
	}

}
