/*
 * Forwards ESSO attribute updates and application lookups to the object from getEssoService() on
 * proxyImpl.$proxy. Attribute maps and params go through unchanged, and boolean replies are
 * returned as received. The lookups convert the ESSOAppInfoBean template into service form and
 * wrap the reply back into ESSOAppInfoBean.
 */
package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.ESSOAppInfoBean;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

class ESSOSvc implements IESSOService {

	private ProxyImpl proxyImpl;

	ESSOSvc(ProxyImpl proxyImpl) {
		this.proxyImpl = proxyImpl;
	}

	public boolean updateUserAppAttrs(String sessionToken, String userStoreId,
			String userId, String applicationId, Map userAppAttrsMap, Map params)
			throws XmlRpcException {
		return proxyImpl.$proxy.getEssoService().updateUserAppAttrs(sessionToken,
				userStoreId, userId, applicationId, userAppAttrsMap, params);
	}

	public boolean updateGroupAppAttrs(String sessionToken, String userStoreId,
			String groupId, String applicationId, Map groupAppAttrsMap,
			Map params) throws XmlRpcException {
		return proxyImpl.$proxy.getEssoService().updateGroupAppAttrs(sessionToken,
				userStoreId, groupId, applicationId, groupAppAttrsMap, params);
	}

	/**
	 * template must be non-null because its convert method is called before the service; the same
	 * holds for the other two lookups.
	 */
	public ESSOAppInfoBean findESSOApplicationById(String sessionToken,
			String appId, ESSOAppInfoBean template) throws XmlRpcException {
		return new ESSOAppInfoBean(proxyImpl.$proxy.getEssoService()
				.findESSOApplicationById(sessionToken, appId,
						template.convertESSOAppInfoBean()));
	}

	public ESSOAppInfoBean findESSOApplicationByUUID(String sessionToken,
			String uuid, ESSOAppInfoBean template) throws XmlRpcException {
		return new ESSOAppInfoBean(proxyImpl.$proxy.getEssoService()
				.findESSOApplicationByUUID(sessionToken, uuid,
						template.convertESSOAppInfoBean()));
	}

	/**
	 * The array reply is read back into beans with readESSOAppInfoBeans.
	 */
	public ESSOAppInfoBean[] listESSOApplications(String sessionToken,
			ESSOAppInfoBean template, Map params) throws XmlRpcException {
		return ESSOAppInfoBean.readESSOAppInfoBeans(proxyImpl.$proxy
				.getEssoService().listESSOApplications(sessionToken,
						template.convertESSOAppInfoBean(), params));
	}
}
