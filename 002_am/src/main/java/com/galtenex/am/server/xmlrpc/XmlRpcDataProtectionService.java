/*
 * Exposes data protection, value encryption and plugin calls over XML-RPC. Each call restores a
 * Session from the token and delegates to services obtained from a shared IServerContext. Bean
 * results are translated with MapSerializer, byte results are returned as byte[], and any
 * Throwable goes to MapSerializer.handleException. getDPClientConfig can instead return a fixed
 * configuration when params asks for it, and testSerializer round-trips a map through BaseObjectTO
 * without any session.
 */
package com.galtenex.am.server.xmlrpc;

import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.util.MapSerializer;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.DPClientConfig;
import com.galtenex.am.dto.bean.DPParams;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public class XmlRpcDataProtectionService {

    /**
     * Taken from J2seServerContext.getInstance() when the object is created; the data protection
     * service, crypto service and plugin manager all come from it.
     */
    private IServerContext cx = J2seServerContext.getInstance();

    @SuppressWarnings("unchecked")
	public Map getDPClientConfig( String sessionToken, String moduleId, String moduleVersion, Map<String,String> params)
            throws XmlRpcException {

    	// "$simulate"="stdout" returns a dummy config without calling the service
    	if (params!=null && "stdout".equals(params.get("$simulate"))) {
    		// This branch sits outside the try, so a failure while building or translating the
    		// fixed config reaches the caller without going through handleException.
    		System.out.println("$simulate: getDPClientConfig moduleId=" + moduleId + " moduleVersion=" + moduleVersion );
    		DPClientConfig c = new DPClientConfig();
    		c.setModuleVersion(System.currentTimeMillis());
    		c.setConfigRefreshIntervalInMinutes(1888);
    		c.setBrowserCipherParams("Browser Cipher Parms lah!");
    		c.setRandomNumberLength(80828);
    		ArrayList<Integer> ii = new ArrayList<Integer>();
    		ii.add(2268);
    		ii.add(4980);
    		c.setActiveKeyIndexes(ii);
    		ArrayList<DPClientConfig.KeyMetadataTO> km = new ArrayList<DPClientConfig.KeyMetadataTO>();
    		km.add(new DPClientConfig.KeyMetadataTO("pubKey materials lah", "privKey material lah", 1, System.currentTimeMillis()));
    		km.add(new DPClientConfig.KeyMetadataTO("pubKey materials lor", "privKey material lor", 2, System.currentTimeMillis()));
    		c.setAsymKeys(km );
    		return (Map)MapSerializer.translateToXmlRpcType(c);
    	}

        try {
            Session session = Session.restore(sessionToken);
            // moduleVersion arrives as a string and is parsed with Long.parseLong, so "42" becomes
            // 42L, while a non-numeric value throws NumberFormatException into the catch below.
            DPClientConfig rs = cx.getDataProtectionService().getClientConfig(session, moduleId, Long.parseLong(moduleVersion), params);
            return (Map) MapSerializer.translateToXmlRpcType(rs);

        } catch ( Throwable t ) {
            MapSerializer.handleException(t);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
	public byte[] decrypt( String sessionToken, String moduleId, String ciphertext, int pki, String randomNumber, Map<String,String> params)
            throws XmlRpcException {
        try {
            Session session = Session.restore(sessionToken);
            return cx.getDataProtectionService().decrypt(session, moduleId, ciphertext, pki, randomNumber, params);

        } catch ( Throwable t ) {
            MapSerializer.handleException(t);
            return null;
        }
    }

    /**
     * Encrypts the value with the crypto service's general purpose key keyId under the salt (what
     * PasswordService.encryptValue does); decryptValue reverses it with the same key and salt.
     */
    public byte[] encryptValue(String sessionToken, String keyId, byte[] clearValue, String salt, Map<String, String> params)
            throws XmlRpcException {
        try {
            // The restored session is not kept; if restoring it throws, the crypto call below is
            // never reached and the error goes to handleException.
            Session.restore(sessionToken);
            return cx.getCryptoService().encryptValueAsBinary(keyId, clearValue, salt, params);
        } catch ( Throwable t ) {
            MapSerializer.handleException(t);
            return null;
        }
    }

    public byte[] decryptValue(String sessionToken, String keyId, byte[] encryptedValue, String salt, Map<String, String> params)
            throws XmlRpcException {
        try {
            // Same session restore as in encryptValue, done before decrypting with the same keyId
            // and salt.
            Session.restore(sessionToken);
            return cx.getCryptoService().decryptValueAsBinary(keyId, encryptedValue, salt, params);
        } catch ( Throwable t ) {
            MapSerializer.handleException(t);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
	public Map getDPParams( String sessionToken, String moduleId, Map<String,String> params)
            throws XmlRpcException {
        try {
            Session session = Session.restore(sessionToken);
            DPParams rs = cx.getDataProtectionService().getDPParams(session, moduleId, params);
            return (Map) MapSerializer.translateToXmlRpcType(rs);

        } catch ( Throwable t ) {
            MapSerializer.handleException(t);
            return null;
        }
    }

    public Map testSerializer( Map m ) throws XmlRpcException {
        try {
            System.out.println("-testSerializer: map=" + m);
            // The map is converted into a BaseObjectTO and then translated back, so the returned
            // map shows what survives a round trip through the serializer; the fields read here
            // are printed to standard output.
            BaseObjectTO to =  (BaseObjectTO)MapSerializer.convertFromXmlRpcType(BaseObjectTO.class, null, m );
            System.out.println("-testSerializer: version=" + to.getVersion() + " uuid=" + to.getUUID() + " idInt=" + to.getIdInteger());
            return (Map) MapSerializer.translateToXmlRpcType(to);
        } catch ( Throwable t ) {
            MapSerializer.handleException(t);
            return null;
        }
    }

    public Object executePluginService(String sessionToken, String pluginId, Object[] args, Map<String, String> params) throws XmlRpcException  {
    	try {
    		Session session = Session.restore(sessionToken);
    		// The restored session and the args array go to the plugin manager, and its result is
    		// returned as is, with no MapSerializer translation.
    		return cx.getPluginManager().executePluginService(pluginId, session, args);
    	} catch (Throwable t) {
    		MapSerializer.handleException(t);
    		return null;
    	}
    }
}
