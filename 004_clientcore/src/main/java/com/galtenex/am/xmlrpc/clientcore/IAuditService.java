/*
 * Declares two remote audit operations: a query that returns summary records, and a lookup of one
 * full record by its record UUID and origin UUID.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public interface IAuditService
{
	/**
	 * To query the caller's Audit Records.
	 */
    AuditSimpleRecordTO[] queryAudits(String sessionToken, AuditSearchParams q, Map params) throws XmlRpcException;
    
    AuditRecordTO getAuditRecord(String sessionToken, String recordUUID, String originUUID, Map params) throws XmlRpcException;
}
