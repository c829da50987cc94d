/*
 * XML-RPC contract for writing application attributes onto users or groups and for reading
 * application definitions by id, by UUID or as a list.
 */
package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.ESSOAppInfoBean;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public interface IESSOService {
	
	/**
	 * The user and group updates take the same arguments except for the owner id.
	 */
	public boolean updateUserAppAttrs(String sessionId, String userId,
			String applicationUuid, String outputAttr, Map map, Map options) throws XmlRpcException;
	
	public boolean updateGroupAppAttrs(String sessionId, String groupId,
			String applicationUuid, String outputAttr, Map map, Map options) throws XmlRpcException;
	
	/**
	 * Find ESSO application instance.
	 * @param sessionId
	 * @param id
	 * @param info base information
	 * @return
	 * @throws XmlRpcException
	 */
	public ESSOAppInfoBean findESSOApplicationById(String sessionId,
			String id, ESSOAppInfoBean info) throws XmlRpcException;

	/**
	 * Uses the same info argument as findESSOApplicationById but looks the application up by UUID
	 * instead of by id.
	 */
	public ESSOAppInfoBean findESSOApplicationByUUID(String sessionId,
			String uuid, ESSOAppInfoBean info) throws XmlRpcException;

	/**
	 * Returns an array rather than a single bean, and adds an options map.
	 */
	public ESSOAppInfoBean[] listESSOApplications(String sessionId,
			ESSOAppInfoBean info, Map options) throws XmlRpcException;
	
}
