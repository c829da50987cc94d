package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.CsvResult;
import com.galtenex.am.dto.bean.Job;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * CSV provisioning in which each call runs as one job inside the call.
 */
public interface ICSVProvisioningService {
	
	/**
	 * Change data within a single job.
	 * 
	 * @param sessionId
	 * @param rows
	 * @param options
	 * @return
	 * @throws XmlRpcException
	 */
	public Job runSynchronousJob(String sessionId,
			String[][] rows, Map options) 
			throws XmlRpcException;
	
	/**
	 * Export data within a single job.
	 * 
	 * @param sessionId
	 * @param request
	 * @param options
	 * @return
	 * @throws XmlRpcException
	 */
	public CsvResult exportDataSynchronously(String sessionId,
			String[][] request, Map options) 
			throws XmlRpcException;
	
}
