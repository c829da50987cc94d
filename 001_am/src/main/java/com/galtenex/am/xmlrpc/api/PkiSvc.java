/*
 * Forwards certificate-signing requests and raw signature checks to the PKI service of the shared
 * ProxyImpl's remote proxy, returning each remote result without conversion.
 */
package com.galtenex.am.xmlrpc.api;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

class PkiSvc implements IPkiService {
    private ProxyImpl impl;

    PkiSvc(ProxyImpl p)
    {
        impl = p;
    }

    public String requestCertSigning(String csr, Map params)
                throws XmlRpcException
    {
        return impl.$proxy.getPkiService().requestCertSigning(csr, params);
    }

    public Boolean verifyRawSignature(String data, String encodedSigValue, String base64Cert, Map params)
                throws XmlRpcException
    {
        // The Boolean comes straight from the remote call, so it is not converted to a primitive
        // here.
        return impl.$proxy.getPkiService().verifyRawSignature(data, encodedSigValue, base64Cert, params);
    }
}
