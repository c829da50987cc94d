package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public interface IDataProtectionService
{
    /**
     * @return 
     *   "configUrlMap" -- Map(pks:String[], kms:String, savePath:String)
     *   "kms" -- String
     *   "clientAuthnType" -- String
     *   "dpKeyMap" -- Map(name, value)
     */
    DPClientConfig getDPClientConfig(String sessionToken, String clientName, long version, Map params) throws XmlRpcException;
    
    /**
     * @return 
     *   "serverAuthDataConfigsMapping" -- Map (key: Refer to PARAM_2_Param,  value String )
     */
    DPParams getDPParams(String sessionToken, String clientName, Map params) throws XmlRpcException;
    
    /**
     * To decrypt data 
     */
    byte[] decrypt(String sessionToken, String clientName, String kid, int version, String cipherText, Map params) throws XmlRpcException;
    
    /**
     * pks is sent along with the bytes to encrypt.
     */
    byte[] encryptValue(String sessionToken, String clientName, byte[] input, String pks, Map params) throws XmlRpcException;
    
    /**
     * The counterpart of encryptValue, sent with the same pks argument.
     */
    byte[] decryptValue(String sessionToken, String clientName, byte[] input, String pks, Map params) throws XmlRpcException;
    
    
    /**
	 * Execute XML-RPC, forward to user-defined XML-RPC plug-in service
	 * 
	 * @param sessionToken AccessManager session token.
	 * 
	 * @param serviceID Id of the service. 
	 *  
	 * @param params request parameter.
	 * 
	 * @param options session tokens and other request options to use. 
	 * 
	 * @return ResponseData. 
	 */
    Object executePluginService(String sessionToken, String serviceID, Object[] params, Map options) throws XmlRpcException;
    
}
