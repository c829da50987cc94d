/*
 * Declares XML-RPC operations on credentials and on logs. It covers listing, searching, checking
 * out and checking in UCMCredential records, saving batches of externally produced login, session
 * and command logs, checking whether a log id exists, and listing and acting on UCMRequest tasks.
 * Every method takes a session token first and declares XmlRpcException. Several methods take a
 * UCMCredential beside their search or identity arguments and return UCMCredential objects.
 */
package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.PSMTargetResourceEventTO;
import com.galtenex.am.dto.bean.UCMCredential;
import com.galtenex.am.dto.bean.UCMExternalCommandLogTO;
import com.galtenex.am.dto.bean.UCMExternalLoginLogTO;
import com.galtenex.am.dto.bean.UCMExternalSessionLogTO;
import com.galtenex.am.dto.bean.UCMRequest;
import com.galtenex.am.dto.bean.UCMSearchParams;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public interface IUCMService {
   UCMCredential[] listCheckedOutCredentials(String sessionToken, UCMSearchParams searchParams, UCMCredential credential, Map params) throws XmlRpcException;

   UCMCredential[] listAvailableCredentials(String sessionToken, UCMSearchParams searchParams, UCMCredential credential, Map params) throws XmlRpcException;

   /**
    * A credential is named by hostName and accountName; checkout also takes a reason and an int
    * duration.
    */
   UCMCredential checkout(String sessionToken, String hostName, String accountName, String reason, int duration, UCMCredential credential, Map params) throws XmlRpcException;

   UCMCredential checkin(String sessionToken, String hostName, String accountName, String reason, UCMCredential credential, Map params) throws XmlRpcException;

   UCMCredential[] findCredentials(String sessionToken, UCMSearchParams searchParams, UCMCredential credential, Map params) throws XmlRpcException;

   /**
    * consumePassword and findCredentialsByHosts take no trailing Map params.
    */
   UCMCredential consumePassword(String sessionToken, UCMSearchParams searchParams, UCMCredential credential) throws XmlRpcException;

   UCMCredential[] findCredentialsByHosts(String sessionToken, UCMSearchParams searchParams, UCMCredential credential) throws XmlRpcException;

   /**
    * Each save method takes an array of logs and an overwrite flag and returns a boolean. Login
    * and logout logs share UCMExternalLoginLogTO.
    */
   boolean savePSMLoginLogs(String sessionToken, UCMExternalLoginLogTO[] logs, boolean overwrite, Map params) throws XmlRpcException;

   /**
    * Session start and session end logs share UCMExternalSessionLogTO.
    */
   boolean savePSMSessionStartLogs(String sessionToken, UCMExternalSessionLogTO[] logs, boolean overwrite, Map params) throws XmlRpcException;

   boolean savePSMCommandLogs(String sessionToken, UCMExternalCommandLogTO[] logs, boolean overwrite, Map params) throws XmlRpcException;

   boolean savePSMLogoutLogs(String sessionToken, UCMExternalLoginLogTO[] logs, boolean overwrite, Map params) throws XmlRpcException;

   boolean savePSMSessionEndLogs(String sessionToken, UCMExternalSessionLogTO[] logs, boolean overwrite, Map params) throws XmlRpcException;

   /**
    * Existence checks take a plain logId string; there is a separate method for login logs and for
    * session logs.
    */
   boolean isExistingLoginLog(String sessionToken, String logId) throws XmlRpcException;

   boolean isExistingSessionLog(String sessionToken, String logId) throws XmlRpcException;

   boolean reportEventForPSMTargetResource(String sessionToken, PSMTargetResourceEventTO event, Map params) throws XmlRpcException;

   UCMRequest[] listMyTasks(String sessionToken, UCMRequest request) throws XmlRpcException;

   /**
    * The action is passed as an unconstrained String together with the UCMRequest it applies to.
    */
   boolean submitRequestAction(String sessionToken, UCMRequest request, String action) throws XmlRpcException;
}
