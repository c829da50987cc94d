/*
 * Exposes ESSO application lookups, entitlement listing and per-application attribute updates over
 * XML-RPC, delegating to the ESSOService held in svc. The three lookup methods convert a template
 * map into an ESSOAppInfoBean and translate the results back to maps. They report failures through
 * handleException with exHandler, while the remaining methods use the default handling.
 */
package com.galtenex.am.server.xmlrpc;

import com.galtenex.am.core.util.MapSerializer;
import com.galtenex.am.dto.bean.ESSOAppInfoBean;
import com.galtenex.am.dto.bean.ESSOEntitlementEntryTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.server.service.ESSOService;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public class XmlRpcESSOService {

	private ESSOService svc = new ESSOService();

	/**
	 * Shared by the three lookup methods; only QueryException is logged here, at DEBUG, and every
	 * other Throwable returns false without logging.
	 */
	private static MapSerializer.IExceptionHandler exHandler = new MapSerializer.IExceptionHandler() {
		@Override
		public boolean log(Logger logger, Throwable t) {
			if (t instanceof QueryException) {
				/// log errors as DEBUG instead of ERROR if they are caused by client query errors
				logger.debug(t.getClass().getSimpleName() + ": " + t.getMessage());
				return true;
			}
			return false; // fall back to default handling
		}
	};

	public Map findESSOApplicationById(String sessionToken, String appId, Map template) throws XmlRpcException {
		try {
			ESSOAppInfoBean tpl = (ESSOAppInfoBean) MapSerializer.convertFromXmlRpcType(ESSOAppInfoBean.class, null, template);
			ESSOAppInfoBean app = svc.findESSOAppInfoBeanById(sessionToken, appId, tpl);
			// A missing application is turned into QueryException.ObjectNotFound, so it goes
			// through exHandler and is logged at DEBUG like other query errors.
			if (app == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(app);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
			return null;
		}
	}

	public Map findESSOApplicationByUUID(String sessionToken, String uuid, Map template) throws XmlRpcException {
		try {
			ESSOAppInfoBean tpl = (ESSOAppInfoBean) MapSerializer.convertFromXmlRpcType(ESSOAppInfoBean.class, null, template);
			ESSOAppInfoBean app = svc.findESSOAppInfoBeanByUUID(sessionToken, uuid, tpl);
			if (app == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(app);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
			return null;
		}
	}

	public Object[] listESSOApplications(String sessionToken, Map template, Map<String, String> params)
			throws XmlRpcException {
		try {
			ESSOAppInfoBean tpl = (ESSOAppInfoBean) MapSerializer.convertFromXmlRpcType(ESSOAppInfoBean.class, null, template);
			ESSOAppInfoBean[] apps = svc.listESSOApplications(sessionToken, tpl, params);
			// Each bean is translated on its own into a Map element, so an empty service result
			// gives an empty array.
			Object[] oo = new Object[apps.length];
			for (int i=0; i<oo.length; i++) {
				oo[i] = (Map) MapSerializer.translateToXmlRpcType(apps[i]);
			}
			return oo;
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
			return null;
		}
	}

	public Object [] getESSOEntitlementEntries(String sessionToken, Map<String,String> params) throws XmlRpcException {
		try {
			Collection<ESSOEntitlementEntryTO> ents = svc.getESSOEntitlementEntries(sessionToken, params);
			// Uses the one-argument handleException, so a QueryException here gets default
			// handling instead of exHandler.
			return (Object [])MapSerializer.translateToXmlRpcType(ents);
		} catch (Throwable t) {MapSerializer.handleException(t) ; return null;}
	}

	public boolean updateUserAppAttrs( String sessionToken, String userStoreId, String userId, String applicationId, Map<String,String> userAppAttrsMap, Map<String,String> params) throws XmlRpcException {
		try {
			// User and group updates share updatePrnAppAttrs and differ only in the ObjectClass
			// passed, here User together with userId.
			return svc.updatePrnAppAttrs( sessionToken, userStoreId, userId, EnumConstant.ObjectClass.User, applicationId, userAppAttrsMap, params);
		} catch (Throwable t) {MapSerializer.handleException(t) ; return false;}
	}

	public boolean updateGroupAppAttrs( String sessionToken, String userStoreId, String groupId, String applicationId, Map<String,String> groupAppAttrsMap, Map<String,String> params) throws XmlRpcException {
		try {
			// Same call as updateUserAppAttrs, but with ObjectClass.Group and groupId.
			return svc.updatePrnAppAttrs( sessionToken, userStoreId, groupId, EnumConstant.ObjectClass.Group, applicationId, groupAppAttrsMap, params);
		} catch (Throwable t) {MapSerializer.handleException(t) ; return false;}
	}
}
