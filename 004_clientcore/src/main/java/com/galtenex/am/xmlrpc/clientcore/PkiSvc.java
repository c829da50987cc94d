/*
 * Forwards signature verification and certificate signing requests as remote calls named module
 * plus the method name, through proxy.execWithTimeout, and casts the raw reply to Boolean or
 * String. Unlike PinMailerSvc, requestInfo is sent as given, without
 * ApiProxy.translateToXmlRpcType.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

class PkiSvc implements IPkiService {

	private final ApiProxy proxy;
	private String module;

	PkiSvc(ApiProxy proxy, String module) {
        this.proxy = proxy;
        this.module = module;
	}

	public Boolean verifyRawSignature(String rawMessage, String rawSignature,
			String signerCert, Map requestInfo) throws XmlRpcException {
        return (Boolean) proxy.execWithTimeout(module + ".verifyRawSignature",
                new Object[] { rawMessage,rawSignature,signerCert,requestInfo });
    }

	public String requestCertSigning(String csr, Map requestInfo)
			throws XmlRpcException {
        return (String) proxy.execWithTimeout(module + ".requestCertSigning",
                new Object[] { csr,requestInfo });
    }

}
