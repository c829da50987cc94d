package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.DPClientConfig;
import com.galtenex.am.dto.bean.DPParams;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Data Protection calls that get client configuration and parameters, decrypt data, and run
 * plug-in services.
 */
public interface IDataProtectionService {

    /**
     * <p>get DP client config from server communicating with</p>
     * <p>config can be modified if necessary, used most times from parameterless version of 
     * this function, but can be useful to modify config manually</p>
     * <p>only need to specify client parameters and policies</p>
     * <p>note: if config have no key value so that DP core can generate, 
     * it will be auto saved into the core memory so that clients can use 
     * these generated key value when they call </p>
     * 
     * @param sessionId
     * @param preferredKeyMode
     * @param timeoutMillis
     * @param options
     * @return
     * @throws XmlRpcException
     */
    public DPClientConfig getDPClientConfig(String sessionId,
            String preferredKeyMode, long timeoutMillis, Map options)
            throws XmlRpcException;

    /**
     * builds data protection params using Data Protection client configurations,
     * checks if there's any error caught in the whole process
     * 
     * @param sessionId session id
     * @param preferredKeyMode preferred key mode
     * @param options
     * @return Dp client config instance
     * @throws XmlRpcException 
     */
    public DPParams getDPParams(String sessionId, String preferredKeyMode,
            Map options)
            throws XmlRpcException;

    /**
     * <p>decrypts a raw message using given Data Protection key mode & DP parameters</p>
     * <p>attempts to make use of crypto ability in DP plugin</p>
     * 
     * @param sessionId
     * @param keyMode
     * @param params
     * @param rawMessage
     * @param rawMessageSize
     * @param options
     * @return
     * @throws XmlRpcException
     */
    public byte[] decrypt(String sessionId, String keyMode,
            String params, int rawMessage, String rawMessageSize, Map options)
            throws XmlRpcException;
    
    /**
	 * Calls a Data Protection Plug-in Service.
     * <p>Data Protection Plug-in Services listener:
     * (1) Go to Core Config > Data Protection > Plug-in Registration tab
     * (2) Add Listener Type = Service
     * (3) Select desired Plug-in Service to be used
     * (4) Save
     * <p>Accept maximum 8 parameters.
     * <p>Returns either String or byte[] object.
     * 
	 * Argument Mapping:
	 * - client provides byte[][2] => byte[] {decrypted pin, card type string}
	 * 
     * @param sessionId VPN session ID
     * @param serviceId ID of the Plug-in 
     * @param params list of parameters
     * @param options Reserved for future use, null value is acceptable.
     * @return list of parameters 
     * @throws XmlRpcException
     */
    public Object executePluginService(String sessionId, String serviceId, Object[] params, Map options)
    		throws XmlRpcException;
}
