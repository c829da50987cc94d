/*
 * Exposes data-protection operations by sending each call through the shared ApiProxy as a remote
 * method named module plus "." plus the operation, via execWithTimeout. The config and params
 * calls cast the reply to a Map and copy it into a new DPClientConfig or DPParams with setFrom.
 * The value encrypt and decrypt calls pass every argument through ApiProxy.translateToXmlRpcType
 * and turn the reply into bytes with bytesFromXmlRpcType. decrypt casts the reply straight to
 * byte[]. executePluginService returns the raw reply unchanged.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

class DataProtectionSvc implements IDataProtectionService {

	private final ApiProxy proxy;
	/**
	 * Prefix for every remote method name; with module "DP", getDPParams calls "DP.getDPParams".
	 */
	private String module;

	DataProtectionSvc(ApiProxy proxy, String moduleName) {
		this.proxy = proxy;
		this.module = moduleName;
	}

	public DPClientConfig getDPClientConfig(String dpToken, String sKeyId, long sKeyVersion, Map hints)
			throws XmlRpcException {
		// sKeyVersion goes out as its decimal string, so version 7 is sent as "7"; the other
		// arguments are sent untranslated.
		Map rt = (Map) proxy.execWithTimeout(module+".getDPClientConfig", new Object[] { dpToken, sKeyId, String.valueOf(sKeyVersion), hints});
		DPClientConfig clientConfig = new DPClientConfig();
		// A reply that is not a Map fails with ClassCastException on the cast above before this
		// copy runs.
		clientConfig.setFrom(rt);
		return clientConfig;
	}

	public DPParams getDPParams(String dpToken, String sKeyId, Map hints) throws XmlRpcException {
		Map rst = (Map) proxy.execWithTimeout(module+".getDPParams", new Object[] { dpToken, sKeyId, hints });
		DPParams params = new DPParams();
		params.setFrom(rst);
		return params;
	}

	public byte[] decrypt(String session, String sKeyId, String encrypted, int pki, String R, Map hints) throws XmlRpcException {
		// The reply is cast directly to byte[], so a reply of any other type raises
		// ClassCastException instead of being converted.
		return (byte[]) proxy.execWithTimeout(module+".decrypt",
				new Object[] { ApiProxy.translateToXmlRpcType(session), sKeyId, encrypted, ApiProxy.translateToXmlRpcType(pki), R, ApiProxy.translateToXmlRpcType(hints) });
	}

	public byte[] encryptValue(String session, String sKeyId, byte[] plainValue, String R, Map hints) throws XmlRpcException {
		Object ro = proxy.execWithTimeout(module+".encryptValue", new Object[] { 
					ApiProxy.translateToXmlRpcType(session), 
					ApiProxy.translateToXmlRpcType(sKeyId), 
					ApiProxy.translateToXmlRpcType(plainValue),
					ApiProxy.translateToXmlRpcType(R), 
					ApiProxy.translateToXmlRpcType(hints) });
		// The reply is converted by ApiProxy.bytesFromXmlRpcType instead of a direct cast, unlike
		// decrypt.
		return ApiProxy.bytesFromXmlRpcType(ro);
	}

	public byte[] decryptValue(String session, String sKeyId, byte[] encryptedValue, String R, Map hints) throws XmlRpcException {
		Object ro = proxy.execWithTimeout(module+".decryptValue", new Object[] {
					ApiProxy.translateToXmlRpcType(session), 
					ApiProxy.translateToXmlRpcType(sKeyId), 
					ApiProxy.translateToXmlRpcType(encryptedValue), 
					ApiProxy.translateToXmlRpcType(R), 
					ApiProxy.translateToXmlRpcType(hints) });
		return ApiProxy.bytesFromXmlRpcType(ro);
	}

	public Object executePluginService(String session, String pluginId, Object[] params, Map hints) throws XmlRpcException {
		// The reply is returned as the transport produced it, with no conversion back from XML-RPC
		// types.
		return proxy.execWithTimeout(module+".executePluginService", new Object[] {
					ApiProxy.translateToXmlRpcType(session),
					ApiProxy.translateToXmlRpcType(pluginId),
					ApiProxy.translateToXmlRpcType(params),
					ApiProxy.translateToXmlRpcType(hints) });
	}
}
