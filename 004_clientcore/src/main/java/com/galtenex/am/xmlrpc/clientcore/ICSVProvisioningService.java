package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public interface ICSVProvisioningService
{
	/**
	 * To perform CSV Provisioniong by a synchronous job. 
	 * 
	 * @param sessionToken valid user session token.
	 * 
	 * @param csvLines CSV formatted data(the first line MUST be treated as CSV heading) 
	 * 
	 * @param params parameters 
	 * 
	 * @return Job object
	 */
    Job runSynchronousJob(String sessionToken, String[][] csvLines, Map params) throws XmlRpcException; 
    
	/**
	 * To export data(query the directory) as CSV text. 
	 * 
	 * @param sessionToken valid user session token.
	 * 
	 * @param csvLines CSV formatted data(the first line *must* be heading) 
	 * 
	 * @param params parameters 
	 * 
	 * @return CsvResult object
	 */
    CsvResult exportDataSynchronously(String sessionToken, String[][] csvLines, Map params) throws XmlRpcException; 
}
