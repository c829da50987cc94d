package com.galtenex.am.xmlrpc.api;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Certificate signing and signature checks done on the PKI server.
 */
public interface IPkiService {
	
	/**
	 * Request PKI server to sign a pkcs10 certificate and return back the signed pkcs7 certificate,
	 * base64-encoded and embedded into generated HTML form.
	 * 
	 * @param sessionId USER, ADMIN or GUEST session id
	 * @param options <code>subject</code> - optional (null value is unacceptable, empty string is acceptable): custom subject for new certificate,<br/>
	 * 				  <code>crType</code> - optional: "KEYGEN", "EMAIL", "CRMF", "IE", "DUALKEYGEN", "PKCS10", "AUTHN",<br/>
	 * 				  <code>secProviderClass</code> - optional: security provider class to be injected into <code>KeyPairGenerator.getInstance(alg, new SecProvider)</code> if authentication type = KEYGEN, otherwise ignored,<br/>
	 * 				  <code>csrSubmitUrl</code> - optional: base URL for target PKI Server CSRSubmit servlet to override base URL from PKI server configuration,<br/>
	 * 				  <code>loginUrl</code> - optional: base URL for target PKI Server Login servlet in case of authentication request to override base URL from PKI server configuration,<br/>
	 * 				  <code>certInstallDesc</code> - optional: custom certificate installation description displayed on the certificate retrieval form.
	 * @return base64-encoded string of generated HTML form if suceed, otherwise returns null.
	 * @throws XmlRpcException
	 */
	public String requestCertSigning(String sessionId,
			Map options)
			throws XmlRpcException;
	
	/**
	 * Checks a raw signature against the subject DN; the answer is a Boolean object, not a
	 * primitive.
	 */
	public Boolean verifyRawSignature(String sessionId, String subjectDn, String signature, Map options) throws XmlRpcException;
}
