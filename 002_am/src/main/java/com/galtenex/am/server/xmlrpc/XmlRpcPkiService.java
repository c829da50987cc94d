/*
 * Exposes PKI operations over XML-RPC by forwarding each call to the PkiService singleton and
 * passing any Throwable to MapSerializer.handleException.
 */
package com.galtenex.am.server.xmlrpc;

import com.galtenex.am.core.util.MapSerializer;
import com.galtenex.am.server.service.PkiService;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Implemented PKI related services
 */
public class XmlRpcPkiService {
  
  public XmlRpcPkiService() {}
  
  public String requestCertSigning(String csr, Map<String,String> attributes)
    throws XmlRpcException 
  {
    try {
      // The CSR text and attributes are forwarded unchanged, and the returned string is sent back
      // as is.
      return PkiService.getInstance().
        processCertificateSigningRequest(csr, attributes);
    } catch (Throwable t) {
      MapSerializer.handleException(t);
      return null; // never reached
    }
  } 
  
  public boolean verifyRawSignature(String base64Payload, 
      String base64Signature, String base64EndEntityCert, Map<String, String> params) 
      throws XmlRpcException
  {
    try {
      // All three Base64 strings and the params are forwarded unchanged to PkiService.
      return PkiService.getInstance().
        verifyRawSignature(base64Payload, base64Signature, base64EndEntityCert, params);
    } catch (Throwable t) {
      MapSerializer.handleException(t);
      return false; // never reached
    }
  }
}
