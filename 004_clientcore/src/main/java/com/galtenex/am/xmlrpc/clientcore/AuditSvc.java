/*
 * Calls the remote audit service over XML-RPC through ApiProxy: each method builds a method name
 * from the module prefix, translates its arguments, runs the call with a timeout, and converts the
 * reply into transfer objects. Target classes are loaded by name on first use and cached in static
 * fields shared by all instances.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Audit service to search/view audits
 */
public class AuditSvc implements IAuditService
{

	private String module;
	private ApiProxy proxy;

	/**
	 * Package-private, so only code in this package creates instances; module prefixes every
	 * remote name, e.g. module "audit" gives "audit.queryAudits".
	 */
	AuditSvc(ApiProxy proxy, String module)
	{
		this.proxy = proxy;
		this.module = module;
	}

	public AuditSimpleRecordTO[] queryAudits(String sessionToken, AuditSearchParams auditParams, Map queryOptions)
		throws XmlRpcException
	{
		Object m = proxy.execWithTimeout(
			module + ".queryAudits",
			new Object[]{
				sessionToken, ApiProxy.translateToXmlRpcType(auditParams),
				ApiProxy.translateToXmlRpcType(queryOptions)}
		);

		// The reply must be an array, or this cast throws ClassCastException; an empty array
		// yields an empty result.
		Object[] oo = (Object[])m;
		AuditSimpleRecordTO[] array = new AuditSimpleRecordTO[oo.length];
		for (int i=0;i<oo.length;i++)
		{
			// The ternary loads the class only while the static field is null and stores it for
			// later calls.
			array[i] = (AuditSimpleRecordTO)ApiProxy.fromXmlRpcType(auditSimpleRecordTOClass==null?(auditSimpleRecordTOClass=loadClass("com.galtenex.am.xmlrpc.clientcore.AuditSimpleRecordTO")):auditSimpleRecordTOClass,null, oo[i]);
		}
		return array;
	}

	public AuditRecordTO getAuditRecord(String sessionToken, String serverId, String id, Map queryOptions) 
		throws XmlRpcException
	{
		Object m = proxy.execWithTimeout(
			module + ".getAuditRecord",
			new Object[]{sessionToken, serverId, id, ApiProxy.translateToXmlRpcType(queryOptions)}
		);
		return (AuditRecordTO)ApiProxy.fromXmlRpcType(auditRecordTOClass==null?(auditRecordTOClass=loadClass("com.galtenex.am.xmlrpc.clientcore.AuditRecordTO")):auditRecordTOClass,null, m);
	}

	// Loads a class by name, reporting a missing class as NoClassDefFoundError
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// initCause keeps the ClassNotFoundException as the cause of the thrown error.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

	static Class auditSimpleRecordTOClass;
	static Class auditRecordTOClass;
}
