/*
 * Declares two XML-RPC client calls: sending a PKCS#10 request for signing, and checking a base64
 * signed blob against base64 signed bytes for an application.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public interface IPkiService {

    String requestCertSigning(String pkcs10Request,
            Map contextProperties) throws XmlRpcException;

    Boolean verifyRawSignature(String applicationId, String b64SignedBlob,
            String b64SignedBytes, Map contextProperties) throws XmlRpcException;
    
}
