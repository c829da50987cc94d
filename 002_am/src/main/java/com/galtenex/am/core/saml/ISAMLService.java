package com.galtenex.am.core.saml;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.SAMLException;

import java.util.Map;

import org.opensaml.saml2.core.ArtifactResolve;
import org.opensaml.saml2.core.ArtifactResponse;
import org.opensaml.saml2.core.AttributeQuery;
import org.opensaml.saml2.core.Response;

/**
 * SAML 2.0 service of the server, in both roles:
 * <ul>
 * <li>as identity provider (the DefaultIdentityProvider): reads the authentication requests of
 * service providers and generates the authentication responses (Web Browser SSO profile, SP- or
 * IdP-initiated);</li>
 * <li>as service provider of the DefaultIdentityProvider: builds artifact resolution and attribute
 * queries, and parses the responses to them and the authentication responses received.</li>
 * </ul>
 */
public interface ISAMLService {

	/**
	 * The repository of service and identity providers.
	 */
	public SAMLRepository getRepository();

	/**
	 * Decodes and checks a service provider's AuthnRequest: its issuer must be a known service
	 * provider, its issue instant recent enough, its signature valid as the provider requires and
	 * its ACS URL one of the provider's.
	 *
	 * @param authnRequest the SAMLRequest parameter: Base64, DEFLATE-compressed or not
	 * @param relayState the RelayState parameter, kept in the context
	 */
	public SAMLAuthnContext readAuthnRequest(String authnRequest, String relayState) throws SAMLException, SAMLException.InvalidRequest;

	/**
	 * The context of an IdP-initiated authentication for the service provider spId, with no
	 * request behind it.
	 */
	public SAMLAuthnContext newSAMLAuthnRequestContext(String spId) throws SAMLException.InvalidRequest;

	/**
	 * The authentication response asserting the session's user to the context's service provider.
	 */
	public AuthenticationResponse generateAuthnResponse(SAMLAuthnContext authnContext, ISession session) throws SAMLException;

	/**
	 * As generateAuthnResponse, with the given relay state and extra attributes (name to value) put
	 * in the assertion.
	 */
	public AuthenticationResponse generateAuthnResponseEx(SAMLAuthnContext authnContext, ISession session, String relayState,
			Map<String, String> attributes) throws SAMLException;

	/**
	 * An ArtifactResolve for the artifact, to the artifact resolution service of the
	 * DefaultIdentityProvider, issued by the service provider spIssuer.
	 */
	public ArtifactResolve generateArtifactResolve(String artifact, String relayState, String spIssuer) throws SAMLException;

	/**
	 * An AttributeQuery, to the attribute query service of the DefaultIdentityProvider, about the
	 * subject of the user's session, for the given attribute names (to friendly names).
	 *
	 * @param nameFormat the NameFormat of the attributes asked for
	 */
	public AttributeQuery generateAttributeQuery(String nameFormat, ISession userSession,
			Map<String, String> desiredAttributeNamesAndFriendlyNames) throws SAMLException;

	/**
	 * Reads the Response within an artifact response, already checked by the SOAP binding.
	 */
	public SAMLResponse parseArtifactResponse(ArtifactResponse artifactResponse) throws SAMLException;

	/**
	 * Reads the Response to an attribute query, already checked by the SOAP binding.
	 */
	public SAMLResponse parseAttributeQueryResponse(Response response) throws SAMLException;

	/**
	 * Decodes, checks and reads an authentication response posted by the DefaultIdentityProvider
	 * to the service provider spIssuer.
	 *
	 * @param deflated whether the response is DEFLATE-compressed before its Base64 encoding
	 *            (HTTP-Redirect binding) rather than only Base64 encoded (HTTP-POST binding)
	 * @throws SAMLException.InvalidResponse if the response is not acceptable
	 */
	public SAMLResponse parseAuthnResponse(String authnResponse, String spIssuer, boolean deflated) throws SAMLException;

	/**
	 * An identity provider filled from the metadata file (its first IDPSSODescriptor): issuer,
	 * service URLs, signing certificate and whether requests must be signed.
	 *
	 * @param existingIdentityProvider the provider to fill; a new one when null
	 */
	public BaseObjectTO getSAMLIdentityProviderByMetadata(ISession session, String metadataFileName,
			BaseObjectTO existingIdentityProvider) throws BaseException;
}
