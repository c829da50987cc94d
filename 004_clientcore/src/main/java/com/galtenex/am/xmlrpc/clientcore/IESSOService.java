/*
 * Declares the ESSO operations that ESSOSvc carries out as remote calls. It covers user and group
 * application attributes, application lookup and listing, entitlements, passwords and the login
 * module.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public interface IESSOService
{
	//update user application attributes
	boolean updateUserAppAttrs(String sessionToken,String accountStoreUUID,String accountId,String applicationUUID,Map userAppAttrsMap,Map params) throws XmlRpcException;
	//update group application attributes
	boolean updateGroupAppAttrs(String sessionToken,String accountStoreUUID,String groupId,String applicationUUID,Map groupAppAttrsMap,Map params) throws XmlRpcException;
	//find esso application by uid
	ESSOAppInfoBean findESSOApplicationById(String sessionToken,String uid,ESSOAppInfoBean queryParams) throws XmlRpcException;
	//find esso application by uuid
	ESSOAppInfoBean findESSOApplicationByUUID(String sessionToken,String uuid,ESSOAppInfoBean queryParams) throws XmlRpcException;
	
	/**
	 * Java matches parameters by position, so these names can differ from the implementing class,
	 * where the second parameter is called template.
	 */
	ESSOAppInfoBean[] listESSOApplications(String sessionToken,ESSOAppInfoBean params,Map queryParams) throws XmlRpcException;
    //entitled user and application
	boolean updateUserEntitlement(String sessionToken,List entitledESSOApplicationIds,Map queryParams) throws XmlRpcException; 
	
	/**
	 * Returns one ESSOPassword per reply element, in the same order.
	 */
	ESSOPassword[] getESSOPasswords(String sessionToken,List applicationUUIDList,Map options) throws XmlRpcException;
	
	BaseObjectTO getLoginModuleForRetrieveESSOPwd(String sessionToken,Map options) throws XmlRpcException;
}
