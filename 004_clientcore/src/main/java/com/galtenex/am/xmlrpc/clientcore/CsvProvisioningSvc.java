/*
 * Forwards CSV provisioning calls to a remote XML-RPC module through ApiProxy, naming each remote
 * method by the module prefix plus the method name. Arguments are translated to XML-RPC types
 * before the call, and the reply is converted back into a Job or CsvResult. Those result classes
 * are looked up by name on first use and cached in static fields shared by every instance.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

class CsvProvisioningSvc implements ICSVProvisioningService{
	
	private final ApiProxy proxy;
	/**
	 * Prefix for remote method names, so a module of "csv" sends "csv.runSynchronousJob".
	 */
	private String module;

	CsvProvisioningSvc(ApiProxy api, String module){
		this.proxy = api;
		this.module = module;
	}
	
	public Job runSynchronousJob(String httpSessionToken, String[][] csvBlock, Map jobInfo) throws XmlRpcException{
		Object ret = proxy.execWithTimeout(module + ".runSynchronousJob", new Object[]{ApiProxy.translateToXmlRpcType(httpSessionToken), 
				ApiProxy.translateToXmlRpcType(csvBlock), ApiProxy.translateToXmlRpcType(jobInfo)});

		// The Job class is resolved only when jobClass is still null, so later calls reuse the
		// cached class.
		return (Job)ApiProxy.fromXmlRpcType((jobClass == null ? (jobClass=classForName("com.galtenex.am.xmlrpc.clientcore.Job")) : jobClass), null, ret);
	}
	
	public CsvResult exportDataSynchronously(String httpSessionToken, String[][] csvBlock, Map jobInfo) throws XmlRpcException{
		Object ret = proxy.execWithTimeout(module + ".exportDataSynchronously", new Object[]{ApiProxy.translateToXmlRpcType(httpSessionToken), 
				ApiProxy.translateToXmlRpcType(csvBlock), ApiProxy.translateToXmlRpcType(jobInfo)});

		return (CsvResult)ApiProxy.fromXmlRpcType((csvResultClass == null ? (csvResultClass=classForName("com.galtenex.am.xmlrpc.clientcore.CsvResult")) : csvResultClass), null, ret);
	}
	
	static Class jobClass;
	static Class csvResultClass;
	
	static Class classForName(String className){
		try{
			return Class.forName(className);
		}catch (ClassNotFoundException e) {
			// A missing class is rethrown as an unchecked NoClassDefFoundError with the lookup
			// failure as its cause, so callers need not declare ClassNotFoundException.
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}		
	}
	
}
