package com.galtenex.am.core.saml;

import com.galtenex.am.dto.exception.SAMLException;
import com.galtenex.am.server.J2seServerContext;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.ArtifactResponse;
import org.opensaml.saml2.core.Response;
import org.opensaml.ws.soap.client.BasicSOAPMessageContext;
import org.opensaml.ws.soap.client.http.HttpClientBuilder;
import org.opensaml.ws.soap.client.http.HttpSOAPClient;
import org.opensaml.ws.soap.client.http.TLSProtocolSocketFactory;
import org.opensaml.ws.soap.common.SOAPException;
import org.opensaml.ws.soap.soap11.Body;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.ws.soap.soap11.Fault;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.x509.X509Credential;
import org.opensaml.xml.validation.ValidationException;
import org.opensaml.xml.validation.ValidatorSuite;

/** Sends a SAML request (Artifact Resolution or Attribute Query) in a SOAP envelope over TLS with client authentication,
 * then validates the received response and hands it to the SAMLService for parsing.
 */

public class SAMLHTTPSOAPBinding {
	/**
	 * Holds state for a single exchange: payload, request id and request type must all be set
	 * before sendSOAPRequest and receiveParseResponse are called.
	 */
	private XMLObject xmlObject;
	private String serviceEndPoint;
	private ISAMLServiceProvider sp;
	private String requestId;//request's ID, to be compared to the response's InResponseTo ID
	private String requestType;
	
	
	
	/**
	 * The request type picks the expected response element: Response for an attribute query,
	 * ArtifactResponse for artifact resolution.
	 */
	public static String REQUEST_TYPE_ATTRIBUTE_QUERY = "Attribute Query";
	public static String REQUEST_TYPE_ARTIFACT_RESOLUTION = "Artifact Resolution";
	
	public SAMLHTTPSOAPBinding(String SPIssuerId, String requestType, String serviceEndPoint) throws SAMLException.InvalidRequest{
		this.serviceEndPoint = serviceEndPoint;
		this.requestType = requestType;
		// The provider is looked up once here; its TLS client key pair and certificate are used on
		// every send.
		sp = J2seServerContext.getInstance().getSAMLService().getRepository().getCachedServiceProviderByIssuer(SPIssuerId);
		
		if(sp==null)
			throw new SAMLException.InvalidRequest("ServiceProvider is not recognized");
	}
	
	public void addXMLObjectToBeEnveloped(XMLObject xmlObject){
		this.xmlObject = xmlObject;
	}
	public void setRequestId(String requestId){
		this.requestId = requestId;
	}
	
	//sends the SOAP request and returns the received SOAP Envelope
	public Envelope sendSOAPRequest() throws SAMLException {
		
		try {
			// Bootstrap runs on every send, before any envelope is built, because the builder
			// factory used below needs it.
			DefaultBootstrap.bootstrap();
		} catch (ConfigurationException e) {
			throw new SAMLException("Error starting SAML bootstrap for SAML Artifact resolution=" + e.getMessage(), e);
		}

		BasicParserPool parserPool = new BasicParserPool();
		parserPool.setNamespaceAware(true);

		Envelope envelope = buildSOAP11Envelope(xmlObject);
		BasicSOAPMessageContext soapContext = new BasicSOAPMessageContext();
		soapContext.setOutboundMessage(envelope);

		X509Credential clientTLSCred = null;
		// Authenticates to the endpoint with the provider's own key and certificate; a provider
		// without them fails here before any connection is made.
		clientTLSCred = getClientTLSCred();

		StaticClientKeyManager keyManager = new StaticClientKeyManager(clientTLSCred.getPrivateKey(), clientTLSCred.getEntityCertificate());

		// Initiate a connection/communication to the target system, get the Response and complete the exchange
		HttpClientBuilder clientBuilder = new HttpClientBuilder();
		// Server certificates are checked against the JVM default trust store, not per-provider
		// trust material.
		clientBuilder.setHttpsProtocolSocketFactory(new TLSProtocolSocketFactory(keyManager, getDefaultTrustManager()));
		HttpSOAPClient soapClient = new HttpSOAPClient(clientBuilder.buildClient(), parserPool);

		try {
			soapClient.send(serviceEndPoint, soapContext);
		} catch (SOAPException e) {
			throw new SAMLException("Error sending SAML " + requestType + "=" + e.getMessage(), e);
		} catch (org.opensaml.xml.security.SecurityException e) {
			throw new SAMLException("Error sending SAML " + requestType + "=" + e.getMessage(), e);
		}
		// The inbound message is cast to a SOAP 1.1 Envelope, matching the envelope built for the
		// request.
		return (Envelope) soapContext.getInboundMessage();
	}
	
	//validates the received SOAP message and parses the SAML response it contains
	public SAMLResponse receiveParseResponse(Envelope soapResponse) throws SAMLException{
		try{
			validateResponse(soapResponse);
		}catch(ValidationException e){
			throw new SAMLException("Error found while validating SAML " + requestType + "response=" + e.getMessage(), e);
		}
		
		// Matching ignores case here but is case-sensitive in validateSOAPResponse; an unknown
		// type passes validation with no body check and returns null.
		if(requestType.equalsIgnoreCase(REQUEST_TYPE_ARTIFACT_RESOLUTION) ){
			// Taking element 0 is safe here only because validation has already checked the body
			// holds one object of this type.
			ArtifactResponse artifactResponse = (ArtifactResponse) soapResponse.getBody().getUnknownXMLObjects().get(0); 
			return J2seServerContext.getInstance().getSAMLService().parseArtifactResponse(artifactResponse);
		}else if(requestType.equalsIgnoreCase(REQUEST_TYPE_ATTRIBUTE_QUERY) ){
			Response attrQueryResp = (Response) soapResponse.getBody().getUnknownXMLObjects().get(0); 
			return J2seServerContext.getInstance().getSAMLService().parseAttributeQueryResponse(attrQueryResp);
		}
		
		return null;
	}
	
	public String getSPId(){
		return sp.getId();
	}

	private void validateResponse(Envelope soapResponse) throws ValidationException {
		
		// Validate the incoming SOAP Envelope before extracting the SAML response
		validateSOAPResponse(soapResponse);
		// Validate incoming message with the Schema Validator from OpenSAML
		ValidatorSuite validatorSuite = Configuration.getValidatorSuite("saml2-core-schema-validator");
		// Schema validation runs only after the SOAP checks in validateSOAPResponse have passed.
		Object o = null;
		if(requestType.equalsIgnoreCase(REQUEST_TYPE_ARTIFACT_RESOLUTION) )
			o = (ArtifactResponse) soapResponse.getBody().getUnknownXMLObjects().get(0);
		else if(requestType.equalsIgnoreCase(REQUEST_TYPE_ATTRIBUTE_QUERY) )
			o = (Response) soapResponse.getBody().getUnknownXMLObjects().get(0);
		if(o!=null){
			validatorSuite.validate((XMLObject)o);
		}
	}
	private void validateSOAPResponse(Envelope envelope) throws ValidationException {
		// There should be only one object in the soap body that should be the SAML Response
		if (envelope.getBody().getUnknownXMLObjects().size() > 1) {
			throw new ValidationException("SOAP envelope contains more than one object");
		}
		// Check if the SOAP Message contains a SOAP Fault object
		if (envelope.getBody().getUnknownXMLObjects().get(0) instanceof Fault) {
			throw new ValidationException("SOAP returned faultcode: " + ((Fault) envelope.getBody().getUnknownXMLObjects().get(0)).getCode().getValue().toString()
					+ "; message: " + ((Fault) envelope.getBody().getUnknownXMLObjects().get(0)).getMessage().getValue());
		}
		// Check if the SOAP Message contains the object expected for the request type
		if(requestType.equals(REQUEST_TYPE_ARTIFACT_RESOLUTION)){
			if (!(envelope.getBody().getUnknownXMLObjects().get(0) instanceof ArtifactResponse)) {
				throw new ValidationException("SOAP envelope does not contain " + requestType + "response object");
			}
		}else if(requestType.equals(REQUEST_TYPE_ATTRIBUTE_QUERY)){
			if (!(envelope.getBody().getUnknownXMLObjects().get(0) instanceof Response)) {
				throw new ValidationException("SOAP envelope does not contain " + requestType + "response object");
			}
		}
		// Checks request id and status of the inner SAML content after the envelope shape has been
		// checked.
		validateResponse(envelope.getBody().getUnknownXMLObjects().get(0));
	}
	// Identifies if the object it receive as a parameter is instance of SAMLArtifactResponse or Response. According to the object, it calls to validate the correspondent SAML Response.

	private void validateResponse(XMLObject responseObject) throws ValidationException {
		if (responseObject instanceof ArtifactResponse) {
			ArtifactResponse artifactResponse = (ArtifactResponse) responseObject;
			validateArtifactResponse(artifactResponse);
			// The nested Response answers the original request, not the Artifact Resolve, so its
			// InResponseTo is not compared with requestId.
			validateSAMLResponse((Response) artifactResponse.getMessage());
		} else if (responseObject instanceof Response) {
			Response response = (Response) responseObject;
			validateSAMLResponse(response);
		}
	}
	private void validateArtifactResponse(ArtifactResponse artifactResponse) throws ValidationException {
		// check if Artifact Response InResponseTo is the same as the Artifact Request ID
		if (!artifactResponse.getInResponseTo().equals(requestId)) {
			throw new ValidationException(requestType + " InResponseTo id does no correspond to the Artifact Resolve id, Artifact Response InResponseTo id was "
					+ artifactResponse.getInResponseTo() + ", Artifact Resolve id was " + requestId);
		}
		// check for status of Artifact Response
		if (!artifactResponse.getStatus().getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:Success")) {
			throw new ValidationException(new SAMLStatusException(artifactResponse.getStatus()));
		}
		// validate the message contained in the Artifact Response
		if (!(artifactResponse.getMessage() instanceof Response)) {
			throw new ValidationException("Artifact Response does not contain Response object");
		}
	}
	// Validates the Response (Assertion)
	private void validateSAMLResponse(Response samlResponse) throws ValidationException {
		// check if Response InResponseTo is the same as the corresponding Request (e.g. Attribute Query) ID, unless nested in an Artifact Response
		if (!(samlResponse.getParent() instanceof ArtifactResponse) && !samlResponse.getInResponseTo().equals(requestId)) {
			throw new ValidationException(requestType + "'s response InResponseTo id does no correspond to its request (e.g. Artifact Resolve/Attribute Query) id, "+
					requestType+"'s response InResponseTo id was \"" + samlResponse.getInResponseTo() + "\", its request id was \"" + requestId + "\"");
		}
		// check for status code
		if (!samlResponse.getStatus().getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:Success")) {
			throw new ValidationException(new SAMLStatusException(samlResponse.getStatus()));
		}
		// Zero assertions pass here; only more than one is rejected.
		if(samlResponse.getAssertions().size()>1)
			//only a single assertion is supported
			throw new ValidationException("Response contains more than one Assertion");
	}

	// Builds a SOAP Envelope Object and adds the payload to it
	private static Envelope buildSOAP11Envelope(XMLObject payload) {
		@SuppressWarnings("unchecked")
		XMLObjectBuilderFactory bf = Configuration.getBuilderFactory();

		@SuppressWarnings("unchecked")
		Envelope envelope = (Envelope) bf.getBuilder(Envelope.DEFAULT_ELEMENT_NAME).buildObject(Envelope.DEFAULT_ELEMENT_NAME);
		@SuppressWarnings("unchecked")
		Body body = (Body) bf.getBuilder(Body.DEFAULT_ELEMENT_NAME).buildObject(Body.DEFAULT_ELEMENT_NAME);

		body.getUnknownXMLObjects().add(payload);
		envelope.setBody(body);

		return envelope;
	}

	/**
	 * Uses the first X509TrustManager from the default factory; init with a null KeyStore loads
	 * the JVM default trust store. Returns null if there is none.
	 */
	private X509TrustManager getDefaultTrustManager() throws SAMLException {
		TrustManagerFactory trustManagerFactory = null;

		try {
			trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		} catch (NoSuchAlgorithmException e) {
			throw new SAMLException("Error getting default trust manager for SOAP Client=" + e.getMessage(), e);
		}

		try {
			trustManagerFactory.init((KeyStore) null);
		} catch (KeyStoreException e) {
			throw new SAMLException("Error initializing default trust manager for SOAP Client=" + e.getMessage(), e);
		}

		for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager) {
				return (X509TrustManager) trustManager;
			}
		}

		return null;

	}
	private X509Credential getClientTLSCred() throws SAMLException.InvalidRequest {
		PrivateKey privateKey=null;
		X509Certificate cert = null;
		if(sp==null)
			throw new SAMLException.InvalidRequest("ServiceProvider is not recognized");
		privateKey = sp.getSSLClientAuthnKeyPair().getPrivate();
		cert = sp.getSSLClientAuthnCertificate();

		return SecurityHelper.getSimpleCredential(cert, privateKey);
	}

	
	/**
	 * Always offers the one configured key and certificate, whatever key type or issuers the
	 * server asks for. The chain holds only the end certificate, with no intermediates.
	 */
	class StaticClientKeyManager implements X509KeyManager {
		private static final String clientAlias = "myStaticAlias";
		private PrivateKey privateKey;
		private X509Certificate cert;

		public StaticClientKeyManager(PrivateKey newPrivateKey, X509Certificate newCert) {
			this.privateKey = newPrivateKey;
			this.cert = newCert;
		}

		public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
			System.out.println("chooseClientAlias");
			return clientAlias;
		}

		/**
		 * Returns null because this manager serves only the client side of TLS.
		 */
		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
			System.out.println("chooseServerAlias");
			return null;
		}

		public X509Certificate[] getCertificateChain(String alias) {
			System.out.println("getCertificateChain");
			return new X509Certificate[] { cert };
		}

		public String[] getClientAliases(String keyType, Principal[] issuers) {
			System.out.println("getClientAliases");
			return new String[] { clientAlias };
		}

		public PrivateKey getPrivateKey(String alias) {
			System.out.println("getPrivateKey");
			return privateKey;
		}

		public String[] getServerAliases(String keyType, Principal[] issuers) {
			System.out.println("getServerAliases");
			return null;
		}

	}

}
