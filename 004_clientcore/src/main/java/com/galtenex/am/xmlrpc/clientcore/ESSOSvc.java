/*
 * Client-side wrapper that turns each ESSO operation into one remote call through the shared
 * ApiProxy and converts the reply into client types. Every method builds the remote name by
 * joining the module string, a dot and the operation name, and passes its arguments as a
 * positional array. Boolean replies go through ApiProxy.booleanFromXmlRpcType. Map replies are
 * copied into a new bean with setFrom, and array replies are converted one element at a time.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

class ESSOSvc implements IESSOService
{
	//---------------------------------------------------------------------------------------------
	ESSOSvc(ApiProxy proxy, String module){
		this.proxy=proxy;
		this.module=module;
	}
	public boolean updateUserAppAttrs(String sessionToken, String userStoreId,
			String userId, String applicationId, Map userAppAttrsMap,
			Map params) 
		throws XmlRpcException
	{
		// The six arguments go through translateToXmlRpcType one by one and keep the interface's
		// order, because the remote side reads them by position.
		Object m=proxy.execWithTimeout(module+".updateUserAppAttrs", new Object[]{
				ApiProxy.translateToXmlRpcType(sessionToken),
				ApiProxy.translateToXmlRpcType(userStoreId),
				ApiProxy.translateToXmlRpcType(userId),
				ApiProxy.translateToXmlRpcType(applicationId),
				ApiProxy.translateToXmlRpcType(userAppAttrsMap),
				ApiProxy.translateToXmlRpcType(params)
		});
		return ApiProxy.booleanFromXmlRpcType(m);
	}
	public boolean updateGroupAppAttrs(String sessionToken, String userStoreId,
			String groupId, String applicationId, Map groupAppAttrsMap,
			Map params) 
		throws XmlRpcException
	{
		Object m=proxy.execWithTimeout(module+".updateGroupAppAttrs", new Object[]{
				ApiProxy.translateToXmlRpcType(sessionToken),
				ApiProxy.translateToXmlRpcType(userStoreId),
				ApiProxy.translateToXmlRpcType(groupId),
				ApiProxy.translateToXmlRpcType(applicationId),
				ApiProxy.translateToXmlRpcType(groupAppAttrsMap),
				ApiProxy.translateToXmlRpcType(params)
		});
		return ApiProxy.booleanFromXmlRpcType(m);
	}
	public ESSOAppInfoBean findESSOApplicationById(String sessionToken,
			String appId, ESSOAppInfoBean template)
		throws XmlRpcException
	{
		// template.toMap() runs before the call, so a null template throws NullPointerException
		// and nothing is sent. Unlike the update methods, sessionToken and appId are passed
		// without translation.
		Map m=(Map)proxy.execWithTimeout(module+".findESSOApplicationById", new Object[]{
				sessionToken, appId, template.toMap()
		});
		// A new bean is filled from the reply, so the template passed in is never changed.
		ESSOAppInfoBean ret=new ESSOAppInfoBean();
		ret.setFrom(m);
		return ret;
	}
	public ESSOAppInfoBean findESSOApplicationByUUID(String sessionToken,
			String uuid, ESSOAppInfoBean template)
		throws XmlRpcException
	{
		Map m=(Map)proxy.execWithTimeout(module+".findESSOApplicationByUUID", new Object[]{
				sessionToken, uuid, template.toMap()
		});
		ESSOAppInfoBean ret=new ESSOAppInfoBean();
		ret.setFrom(m);
		return ret;
	}
	public ESSOAppInfoBean[] listESSOApplications(String sessionToken,
			ESSOAppInfoBean template, Map params)
		throws XmlRpcException
	{
		// The reply is cast to Object[], and each element is later cast to Map; a reply of another
		// shape throws ClassCastException.
		Object[] mm=(Object[])proxy.execWithTimeout(module+".listESSOApplications", new Object[]{
				sessionToken, template.toMap(), params
		});
		// The result array has the reply's length and keeps its order, so an empty reply gives an
		// empty array.
		ESSOAppInfoBean[] apps=new ESSOAppInfoBean[mm.length];
		for(int i=0;i<mm.length;i++){
			apps[i]=new ESSOAppInfoBean();
			apps[i].setFrom((Map)mm[i]);
		}
		return apps;
	}
	public boolean updateUserEntitlement(String sessionToken,
			List entitledESSOApplicationIds, Map params)
		throws XmlRpcException
	{
		Object m=proxy.execWithTimeout(module+".updateUserEntitlement", new Object[]{
				ApiProxy.translateToXmlRpcType(sessionToken),
				ApiProxy.translateToXmlRpcType(entitledESSOApplicationIds),
				ApiProxy.translateToXmlRpcType(params)
		});
		return ApiProxy.booleanFromXmlRpcType(m);
	}
	public ESSOPassword[] getESSOPasswords(String sessionToken, List appIds,
			Map params)
		throws XmlRpcException
	{
		Object[] mm=(Object[])proxy.execWithTimeout(module+".getESSOPasswords", new Object[]{
				ApiProxy.translateToXmlRpcType(sessionToken),
				ApiProxy.translateToXmlRpcType(appIds),
				ApiProxy.translateToXmlRpcType(params)
		});
		// As in listESSOApplications, each reply element becomes its own ESSOPassword, at the same
		// index.
		ESSOPassword[] oo=new ESSOPassword[mm.length];
		for(int i=0;i<mm.length;i++){
			oo[i]=new ESSOPassword();
			oo[i].setFrom((Map)mm[i]);
		}
		return oo;
	}
	public BaseObjectTO getLoginModuleForRetrieveESSOPwd(String sessionToken,
			Map params)
		throws XmlRpcException
	{
		// The reply is cast to Map and copied into a plain BaseObjectTO, not a subclass.
		Map m=(Map)proxy.execWithTimeout(module+".getLoginModuleForRetrieveESSOPwd", new Object[]{
				ApiProxy.translateToXmlRpcType(sessionToken),
				ApiProxy.translateToXmlRpcType(params)
		});
		BaseObjectTO o=new BaseObjectTO();
		o.setFrom(m);
		return o;
	}
	//---------------------------------------------------------------------------------------------
	private final ApiProxy proxy;
	/**
	 * Not final, but only the constructor assigns it.
	 */
	private String module;
}
