/*
 * Handles SAML 2.0 messages for the server in both roles. As identity provider it reads an
 * AuthnRequest and builds a Response with an assertion about the session's user, signed and
 * optionally encrypted. As service provider it builds ArtifactResolve and AttributeQuery messages
 * and checks and reads incoming responses into SAMLResponse values; it also turns identity
 * provider metadata into a transfer object. Every path shares the decodeMessage, unmarshall,
 * build, marshall, sign and validateSignature helpers. initialize must run first, because it loads
 * OpenSAML's global configuration and sets the repository and id generator fields that most
 * methods read.
 */
package com.galtenex.am.core.saml;

import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.accmgmt.SecondaryAccount;
import com.galtenex.am.core.auth.LoginModule;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.impl.ResponseConfig;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IdName;
import com.galtenex.am.dto.bean.ResponseConfigTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.SAMLException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.ThreadLocalClientInfo;
import com.galtenex.am.util.EncodingUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.common.impl.SAMLObjectContentReference;
import org.opensaml.common.impl.SecureRandomIdentifierGenerator;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.Artifact;
import org.opensaml.saml2.core.ArtifactResolve;
import org.opensaml.saml2.core.ArtifactResponse;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeQuery;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.encryption.Decrypter;
import org.opensaml.saml2.encryption.Encrypter;
import org.opensaml.saml2.metadata.ArtifactResolutionService;
import org.opensaml.saml2.metadata.AttributeAuthorityDescriptor;
import org.opensaml.saml2.metadata.AttributeService;
import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.SingleSignOnService;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.encryption.EncryptionConstants;
import org.opensaml.xml.encryption.EncryptionParameters;
import org.opensaml.xml.encryption.InlineEncryptedKeyResolver;
import org.opensaml.xml.encryption.KeyEncryptionParameters;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.BasicCredential;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.security.keyinfo.StaticKeyInfoCredentialResolver;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.X509KeyInfoGeneratorFactory;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * The SAML 2.0 service of the server, on OpenSAML; see ISAMLService. Started by the server
 * context: constructed, then initialize (which bootstraps OpenSAML).
 */
public class SAMLService implements ISAMLService {

	private static final Logger logger = Logger.getLogger(SAMLService.class);

	/**
	 * Authentication context class given when the login module the user logged in with names
	 * none.
	 */
	public static final String AUTHN_CONTEXT_UNSPECIFIED = "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified";

	/**
	 * Used both to stamp outgoing responses and to accept incoming ones, so both directions
	 * compare against the same status URI.
	 */
	private static final String STATUS_SUCCESS = StatusCode.SUCCESS_URI;

	/**
	 * Most bytes a DEFLATE-compressed message may inflate to.
	 */
	private static final int MAX_INFLATED_LENGTH = 1 << 20;

	/**
	 * Gives the query service, the cached object repository and the module handlers used while
	 * building responses, and is handed to the SAMLRepository.
	 */
	private final IServerContext serverContext;
	/**
	 * Null until initialize runs; it supplies the cached service providers, looked up by issuer or
	 * id, and the default identity provider.
	 */
	private SAMLRepository repository;
	/**
	 * Null until initialize runs; every ID this class writes into a message or assertion comes
	 * from it.
	 */
	private SecureRandomIdentifierGenerator idGenerator;

	/**
	 * The constructor does no OpenSAML work, so the service cannot be used until initialize has
	 * run.
	 */
	public SAMLService(IServerContext serverContext) {
		this.serverContext = serverContext;
	}

	/**
	 * A second call bootstraps OpenSAML again and replaces the repository and the id generator.
	 */
	public void initialize() throws Exception {
		// This loads the global Configuration that build, marshall and unmarshall later read;
		// nothing else in this class works before it has run.
		DefaultBootstrap.bootstrap();
		idGenerator = new SecureRandomIdentifierGenerator();
		repository = new SAMLRepository(serverContext);
		logger.info("SAML service initialized");
	}

	/**
	 * Returns null until initialize has run.
	 */
	@Override
	public SAMLRepository getRepository() {
		return repository;
	}

	// ---------------------------------------------------
	// identity provider: authentication request and response
	// ---------------------------------------------------

	@Override
	public SAMLAuthnContext readAuthnRequest(String authnRequest, String relayState) throws SAMLException, SAMLException.InvalidRequest {
		// An empty request, as TypeUtil.stringEmpty judges it, is refused here so that
		// decodeMessage never receives it.
		if (TypeUtil.stringEmpty(authnRequest, true)) {
			throw new SAMLException.InvalidRequest("No authentication request");
		}
		// Passing deflated as null lets decodeMessage guess. A message starting with '<', or with
		// a UTF-8 BOM and then '<', is read as plain XML; any other message is inflated. The true
		// flag makes a parse failure surface as InvalidRequest.
		XMLObject o = unmarshall(decodeMessage(authnRequest, null), true);
		// unmarshall picks the OpenSAML type from the root element, so a well-formed SAML message
		// of another kind gets this far and is refused here.
		if (!(o instanceof AuthnRequest)) {
			throw new SAMLException.InvalidRequest("Not an AuthnRequest: " + o.getElementQName());
		}
		AuthnRequest request = (AuthnRequest) o;

		if (request.getIssuer() == null || TypeUtil.stringEmpty(request.getIssuer().getValue(), true)) {
			throw new SAMLException.InvalidRequest("AuthnRequest has no issuer");
		}
		String issuer = request.getIssuer().getValue();
		// The issuer must match a service provider in the repository's cache. That provider's
		// validation setting, certificate and ACS URLs drive every check below.
		ISAMLServiceProvider sp = repository.getCachedServiceProviderByIssuer(issuer);
		if (sp == null) {
			throw new SAMLException.InvalidRequest("ServiceProvider is not recognized, issuer=" + issuer);
		}
		// Throws a plain SAMLException when no default identity provider is configured.
		ISAMLIdentityProvider idp = getIdentityProvider();

		// the request is accepted for the acceptance time of the identity provider after its issue
		if (request.getIssueInstant() == null) {
			throw new SAMLException.InvalidRequest("AuthnRequest has no IssueInstant");
		}
		// Worked example: with an acceptance time of 300 s the limit is 300000 ms, so a request
		// issued 4 minutes ago passes and one issued 6 minutes ago fails. Math.abs holds a request
		// stamped in the future to the same window.
		long issuance = request.getIssueInstant().getMillis();
		long acceptanceMillis = 1000L * idp.getAuthnRequestAcceptanceTimeInSecs();
		if (Math.abs(System.currentTimeMillis() - issuance) > acceptanceMillis) {
			throw new SAMLException.InvalidRequest("AuthnRequest issued at " + request.getIssueInstant()
					+ " is outside the acceptance time of " + idp.getAuthnRequestAcceptanceTimeInSecs() + " seconds");
		}

		// The identity provider's flag can only make the check stricter. TRUE forces Required,
		// while null or false keeps the service provider's own setting.
		SignatureValidation validation = sp.getSignatureValidationSetting();
		if (Boolean.TRUE.equals(idp.isAuthnReqRequiredSigning())) {
			validation = SignatureValidation.Required;
		}
		// validateSignature throws a plain SAMLException. It is rewrapped so that every rejection
		// of the request reaches the caller as InvalidRequest.
		try {
			validateSignature(request, validation, sp.getX509Certificate(), "AuthnRequest of " + issuer);
		} catch (SAMLException e) {
			throw new SAMLException.InvalidRequest(e.getMessage(), e);
		}

		// A request without an ACS URL gets the provider's first configured URL. A request that
		// names one must match a configured URL exactly by String.equals, so a trailing slash or a
		// change of case is enough to refuse it.
		String acsUrl = request.getAssertionConsumerServiceURL();
		String[] acsUrls = sp.getACSUrls();
		if (TypeUtil.stringEmpty(acsUrl, true)) {
			acsUrl = (acsUrls != null && acsUrls.length > 0) ? acsUrls[0] : null;
			if (acsUrl == null) {
				throw new SAMLException.InvalidRequest("ServiceProvider " + sp.getId() + " has no ACS URL");
			}
		} else if (acsUrls == null || !Arrays.asList(acsUrls).contains(acsUrl)) {
			throw new SAMLException.InvalidRequest("ACS URL " + acsUrl + " is not one of ServiceProvider " + sp.getId());
		}

		// The context carries everything generateAuthnResponseEx needs later: the request id for
		// InResponseTo, the ACS URL, the relay state and the provider.
		SAMLAuthnContext ctx = new SAMLAuthnContext()
				.setReqId(request.getID())
				.setRelayState(relayState)
				.setIssuer(issuer)
				.setProviderName(request.getProviderName())
				.setACSUrl(acsUrl)
				.setServiceProvider(sp);
		// The issue instant is kept in milliseconds, the same value that was checked against the
		// acceptance time above.
		ctx.setReqIssuanceTime(issuance);
		return ctx;
	}

	/**
	 * Builds a context for a login the identity provider starts without any request. It has no
	 * request id, so the response carries no InResponseTo. It has no relay state, and its ACS URL
	 * is the provider's first one. Its issuer is the provider's own configured issuer.
	 */
	@Override
	public SAMLAuthnContext newSAMLAuthnRequestContext(String spId) throws SAMLException.InvalidRequest {
		ISAMLServiceProvider sp = repository.getCachedServiceProviderById(spId);
		if (sp == null) {
			throw new SAMLException.InvalidRequest("ServiceProvider is not recognized, id=" + spId);
		}
		String[] acsUrls = sp.getACSUrls();
		if (acsUrls == null || acsUrls.length == 0) {
			throw new SAMLException.InvalidRequest("ServiceProvider " + spId + " has no ACS URL");
		}
		return new SAMLAuthnContext()
				.setIssuer(sp.getIssuer())
				.setACSUrl(acsUrls[0])
				.setServiceProvider(sp);
	}

	/**
	 * Uses the relay state stored in the context and adds no extra attributes.
	 */
	@Override
	public AuthenticationResponse generateAuthnResponse(SAMLAuthnContext authnContext, ISession session) throws SAMLException {
		return generateAuthnResponseEx(authnContext, session, authnContext.getRelayState(), null);
	}

	/**
	 * Order of work: resolve the provider, load the complete user, check access, gather the NameID
	 * and attributes, build the assertion, sign it when the scope is Assertion, place it plainly
	 * or encrypted in the Response, and sign the Response when the scope is Response. The
	 * assertion is signed before encryption so its signature travels inside the encrypted data.
	 * The Response is signed last so its signature covers the assertion exactly as placed.
	 */
	@Override
	public AuthenticationResponse generateAuthnResponseEx(SAMLAuthnContext authnContext, ISession session, String relayState,
			Map<String, String> attributes) throws SAMLException {
		ISAMLServiceProvider sp = authnContext.getServiceProvider();
		if (sp == null) {
			// the provider is not kept when the context is serialized
			sp = repository.getCachedServiceProviderById(authnContext.getSPId());
			if (sp == null) {
				throw new SAMLException.InvalidRequest("ServiceProvider is not recognized, id=" + authnContext.getSPId());
			}
		}
		ISAMLIdentityProvider idp = getIdentityProvider();

		// The assertion's subject is this user, so a session without a user cannot be answered.
		IUser user = session.getUser();
		if (user == null) {
			throw new SAMLException("Session has no user");
		}
		// An incomplete user object is loaded in full through the query service before the NameID
		// and attribute values are read from it.
		if (!user.isComplete()) {
			user = (IUser) serverContext.getQueryService().getCompleteObject(session, user, null, null);
		}
		// without AllowAllUsersAccess, only users with an account at the provider are asserted
		if (!sp.getAllowAllUsersAccess()
				&& SecondaryAccount.findSecondaryAccount(user.getUUID(), sp.getUUID(), sp.getObjectClass()) == null) {
			throw new SAMLException.InvalidRequest("User " + user.getId() + " has no access to ServiceProvider " + sp.getId());
		}

		// For a context from newSAMLAuthnRequestContext, reqId is null, so neither the
		// confirmation data nor the Response refers to a request.
		String acsUrl = authnContext.getACSUrl();
		String reqId = authnContext.getReqId();
		DateTime now = new DateTime();
		// Worked example: with a validity time of 300 s, an assertion issued at t is valid until t
		// + 300 s. That one instant is written to both the SubjectConfirmationData and the
		// Conditions.
		DateTime validUntil = now.plusSeconds(idp.getAuthnAssertionValidityTimeInSecs());

		String nameIdValue;
		// A LinkedHashMap keeps the collected order, so the AttributeStatement lists attributes in
		// that order. Caller-supplied attributes are put afterwards, so one with the same name
		// replaces the collected value in place.
		Map<String, String> assertedAttributes = new LinkedHashMap<String, String>();
		// Runtime failures here, such as the IllegalStateException for a missing response
		// configuration or a ClassCastException from a handler of the wrong type, become a
		// SAMLException that names the provider.
		try {
			nameIdValue = NameIdValue.resolve(serverContext, sp, user);
			assertedAttributes.putAll(collectResponseConfigAttributes(sp.getResponseConfigUUID(), user));
		} catch (RuntimeException e) {
			throw new SAMLException("Failed to get the user's values for ServiceProvider " + sp.getId() + ": " + e.getMessage(), e);
		}
		if (attributes != null) {
			assertedAttributes.putAll(attributes);
		}
		// A provider without a configured NameID format gets Unspecified.
		NameIdFormat nameIdFormat = sp.getNameIdFormat() != null ? sp.getNameIdFormat() : NameIdFormat.Unspecified;

		Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
		assertion.setID(newId());
		assertion.setIssueInstant(now);
		assertion.setVersion(SAMLVersion.VERSION_20);
		assertion.setIssuer(newIssuer(idp.getIssuer()));

		Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
		NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
		nameId.setFormat(nameIdFormat.samlFormat);
		nameId.setValue(nameIdValue);
		subject.setNameID(nameId);
		// The bearer confirmation ties the assertion to this ACS URL, this expiry and this request
		// id.
		SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
		confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
		SubjectConfirmationData confirmationData = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
		confirmationData.setRecipient(acsUrl);
		confirmationData.setNotOnOrAfter(validUntil);
		confirmationData.setInResponseTo(reqId);
		confirmation.setSubjectConfirmationData(confirmationData);
		subject.getSubjectConfirmations().add(confirmation);
		assertion.setSubject(subject);

		Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
		// The validity window opens at the issue instant. The audience is the provider's issuer,
		// which is what validateAudience compares against on the receiving side.
		conditions.setNotBefore(now);
		conditions.setNotOnOrAfter(validUntil);
		AudienceRestriction audienceRestriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
		Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
		audience.setAudienceURI(sp.getIssuer());
		audienceRestriction.getAudiences().add(audience);
		conditions.getAudienceRestrictions().add(audienceRestriction);
		assertion.setConditions(conditions);

		AuthnStatement authnStatement = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
		// The login time is preferred as the authentication instant; a session that has none uses
		// its creation time.
		authnStatement.setAuthnInstant(new DateTime(session.getLoginTime() != null ? session.getLoginTime() : session.getCreatedTime()));
		// The session index is derived by hashing, never taken from the raw session id.
		authnStatement.setSessionIndex(getSessionIndex(session));
		// The session lifetime is counted from the moment this response is built, not from the
		// login.
		authnStatement.setSessionNotOnOrAfter(now.plusSeconds(idp.getAuthnSessionLifetimeInSecs()));
		AuthnContext authnCtx = build(AuthnContext.DEFAULT_ELEMENT_NAME);
		AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
		classRef.setAuthnContextClassRef(getAuthnContextClass(session));
		authnCtx.setAuthnContextClassRef(classRef);
		authnStatement.setAuthnContext(authnCtx);
		assertion.getAuthnStatements().add(authnStatement);

		// The AttributeStatement is added only when at least one attribute value exists.
		if (!assertedAttributes.isEmpty()) {
			AttributeStatement attributeStatement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
			for (Map.Entry<String, String> entry : assertedAttributes.entrySet()) {
				// Each attribute gets the Basic name format, no friendly name and exactly one
				// string value.
				attributeStatement.getAttributes().add(newAttribute(entry.getKey(), null, Attribute.BASIC, entry.getValue()));
			}
			assertion.getAttributeStatements().add(attributeStatement);
		}

		// A provider without a configured scope gets Response. Only the Assertion and Response
		// scopes lead to a signature in this method; any other scope value marshals the response
		// without one.
		ResponseSignature signatureScope = sp.getResponseSignatureScope() != null ? sp.getResponseSignatureScope() : ResponseSignature.Response;
		if (signatureScope == ResponseSignature.Assertion) {
			// Signing here, before the assertion is added to the response or encrypted, keeps the
			// signature inside the assertion element.
			sign(assertion, getIdPSigningCredential(idp));
		}

		Response response = build(Response.DEFAULT_ELEMENT_NAME);
		response.setID(newId());
		response.setIssueInstant(now);
		response.setVersion(SAMLVersion.VERSION_20);
		response.setDestination(acsUrl);
		response.setInResponseTo(reqId);
		response.setIssuer(newIssuer(idp.getIssuer()));
		response.setStatus(newStatus(STATUS_SUCCESS));
		// A response carries the assertion either encrypted or plain, never both.
		if (sp.isResponseEncryptionRequired()) {
			response.getEncryptedAssertions().add(encrypt(assertion, sp));
		} else {
			response.getAssertions().add(assertion);
		}

		Element element;
		// sign returns the DOM it marshalled and signed, so the signed element is the one
		// serialized. Without signing, the response is only marshalled.
		if (signatureScope == ResponseSignature.Response) {
			element = sign(response, getIdPSigningCredential(idp));
		} else {
			element = marshall(response);
		}
		// The XML is serialized once and handed over both as text and as Base64 of its bytes.
		String xml = XMLHelper.nodeToString(element);
		if (logger.isDebugEnabled()) {
			logger.debug("AuthnResponse for user " + user.getId() + " to " + sp.getId() + ": " + xml);
		}
		return new AuthenticationResponse(xml, EncodingUtil.base64EncodeAsString(EncodingUtil.toBytes(xml)), relayState,
				acsUrl, sp.getId(), sp.getName(), authnContext.getProviderName());
	}

	/**
	 * The values the response configuration collects from the user; none without a configuration.
	 */
	private Map<String, String> collectResponseConfigAttributes(String responseConfigUUID, IUser user) {
		// Without a response configuration the user contributes no attributes; the empty map is
		// modifiable for the caller.
		if (responseConfigUUID == null) {
			return new LinkedHashMap<String, String>();
		}
		// The configuration object is looked up by UUID in the cached object repository. A missing
		// object throws an IllegalStateException, which generateAuthnResponseEx rewraps as a
		// SAMLException.
		ResponseConfig resCfg = (ResponseConfig) serverContext.getCachedObjectRepository().getObjectByUUID(responseConfigUUID);
		if (resCfg == null) {
			throw new IllegalStateException("Response config uuid=" + responseConfigUUID + " cannot be found");
		}
		// The module handler registered for this configuration's id must implement
		// IUserResponseCollector; any other handler fails the cast with a runtime exception.
		IModuleFeature.IUserResponseCollector collector = (IModuleFeature.IUserResponseCollector) serverContext
				.getModuleHandler(EnumConstant.ObjectClass.ResponseConfig, resCfg.getId());
		return collector.collect(serverContext, (ResponseConfigTO) resCfg.toTO(), user);
	}

	/**
	 * The SAML authentication context of the last login module the user passed, unspecified when
	 * it names none.
	 */
	private String getAuthnContextClass(ISession session) {
		// Walks the states from last to first, and the first authenticated one decides. Example:
		// for states [password authenticated, one-time code authenticated], the code module's
		// context is used. If that module names none, the result is unspecified, even when the
		// password module names one, because of the break.
		Session.LoginModuleState[] states = session.getLoginModuleStates();
		if (states != null) {
			for (int i = states.length - 1; i >= 0; i--) {
				if (states[i].isAuthenticated()) {
					// A module id that the realm repository no longer resolves also yields the
					// unspecified class.
					LoginModule module = RealmRepository.getInstance().getCompleteLoginModule(states[i].getLoginModuleId());
					if (module != null && !TypeUtil.stringEmpty(module.getSAMLAuthnContext(), true)) {
						return module.getSAMLAuthnContext();
					}
					break;
				}
			}
		}
		return AUTHN_CONTEXT_UNSPECIFIED;
	}

	/**
	 * An index of the session that stays the same for the session but does not disclose its id
	 * (which can restore the session): the SHA-256 of the id, in hexadecimal.
	 */
	private static String getSessionIndex(ISession session) throws SAMLException {
		try {
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			// SHA-256 gives 32 bytes, so the index is 64 hexadecimal characters. The same session
			// id always gives the same index.
			return EncodingUtil.hexBinEncodeAsString(sha256.digest(EncodingUtil.toBytes(session.getIId())));
		} catch (NoSuchAlgorithmException e) {
			throw new SAMLException("SHA-256 not available", e);
		}
	}

	/**
	 * Loads the identity provider's key pair and certificate and refuses a pair without a private
	 * key. The certificate must be X.509, as the cast requires. The resulting credential carries
	 * the certificate, which lets sign put it into the KeyInfo.
	 */
	private Credential getIdPSigningCredential(ISAMLIdentityProvider idp) throws SAMLException {
		KeyPair keyPair;
		Certificate cert;
		try {
			keyPair = idp.getDigitalSignatureKeyPair();
			cert = idp.getDigitalSignatureCertificate();
		} catch (RuntimeException e) {
			// Runtime failures while loading the key store become a SAMLException that names the
			// identity provider.
			throw new SAMLException("Failed to load the signing key of identity provider " + idp.getId() + ": " + e.getMessage(), e);
		}
		if (keyPair.getPrivate() == null) {
			throw new SAMLException("Identity provider " + idp.getId() + " has no private key to sign with");
		}
		return SecurityHelper.getSimpleCredential((X509Certificate) cert, keyPair.getPrivate());
	}

	private EncryptedAssertion encrypt(Assertion assertion, ISAMLServiceProvider sp) throws SAMLException {
		Certificate cert;
		try {
			cert = sp.getXMLEncryptionCertificate();
		} catch (RuntimeException e) {
			throw new SAMLException("Failed to get the encryption certificate of ServiceProvider " + sp.getId() + ": " + e.getMessage(), e);
		}
		// The assertion is encrypted with a fresh AES-128 key. That key is wrapped with RSA-OAEP
		// under the provider's certificate key.
		EncryptionParameters encParams = new EncryptionParameters();
		encParams.setAlgorithm(EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES128);
		KeyEncryptionParameters kekParams = new KeyEncryptionParameters();
		// Only the public key of the provider's encryption certificate is used; the credential has
		// no private key.
		kekParams.setEncryptionCredential(SecurityHelper.getSimpleCredential(cert.getPublicKey(), null));
		kekParams.setAlgorithm(EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSAOAEP);
		Encrypter encrypter = new Encrypter(encParams, kekParams);
		// With inline placement the wrapped key sits inside the EncryptedData, which is where
		// getAssertion's InlineEncryptedKeyResolver looks for it on the receiving side.
		encrypter.setKeyPlacement(Encrypter.KeyPlacement.INLINE);
		try {
			return encrypter.encrypt(assertion);
		} catch (org.opensaml.xml.encryption.EncryptionException e) {
			throw new SAMLException("Failed to encrypt the assertion for ServiceProvider " + sp.getId() + ": " + e.getMessage(), e);
		}
	}

	// ---------------------------------------------------
	// service provider: requests to the identity provider and its responses
	// ---------------------------------------------------

	@Override
	public ArtifactResolve generateArtifactResolve(String artifact, String relayState, String spIssuer) throws SAMLException {
		// Builds, as service provider, the request that exchanges a received artifact for the
		// message it stands for. It is addressed to the identity provider's first artifact
		// resolution service, and the Destination stays unset when none is configured.
		ISAMLIdentityProvider idp = getIdentityProvider();
		String[] services = idp.getArtifactResolutionSvc();
		ArtifactResolve artifactResolve = build(ArtifactResolve.DEFAULT_ELEMENT_NAME);
		artifactResolve.setID(newId());
		artifactResolve.setIssueInstant(new DateTime());
		artifactResolve.setVersion(SAMLVersion.VERSION_20);
		if (services != null && services.length > 0) {
			artifactResolve.setDestination(services[0]);
		}
		artifactResolve.setIssuer(newIssuer(spIssuer));
		Artifact artifactObj = build(Artifact.DEFAULT_ELEMENT_NAME);
		artifactObj.setArtifact(artifact);
		artifactResolve.setArtifact(artifactObj);
		// the relay state stays with the caller; it is not part of the resolution
		if (logger.isDebugEnabled()) {
			logger.debug("ArtifactResolve id=" + artifactResolve.getID() + " for relayState=" + relayState);
		}
		// Signing comes last because sign marshals the message and computes the signature over
		// that DOM. An issuer that matches no cached provider, or a provider without a signing key
		// store, leaves the request unsigned.
		signIfSigningKey(artifactResolve, repository.getCachedServiceProviderByIssuer(spIssuer));
		return artifactResolve;
	}

	/**
	 * The query carries no Issuer: the service provider is known to the identity provider by the
	 * client certificate of the SOAP binding.
	 */
	@Override
	public AttributeQuery generateAttributeQuery(String nameFormat, ISession userSession,
			Map<String, String> desiredAttributeNamesAndFriendlyNames) throws SAMLException {
		// Builds the query unsigned. It is addressed to the identity provider's first attribute
		// query service, and the Destination stays unset when none is configured.
		ISAMLIdentityProvider idp = getIdentityProvider();
		String[] services = idp.getAttributeQuerySvc();
		AttributeQuery query = build(AttributeQuery.DEFAULT_ELEMENT_NAME);
		query.setID(newId());
		query.setIssueInstant(new DateTime());
		query.setVersion(SAMLVersion.VERSION_20);
		if (services != null && services.length > 0) {
			query.setDestination(services[0]);
		}

		// the subject the login bound to the session, else the user's id
		String subjectValue = userSession.getAttribute(SAMLAttributeQuery.SESSION_SUBJECT);
		if (TypeUtil.stringEmpty(subjectValue, true)) {
			subjectValue = userSession.getUserId();
		}
		// When neither the bound subject nor the user id is set, there is nothing to ask about, so
		// the query is refused.
		if (TypeUtil.stringEmpty(subjectValue, true)) {
			throw new SAMLException.InvalidRequest("Session has no subject for the attribute query");
		}
		Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
		NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
		// The NameID format is always Unspecified, whatever format the subject had when it was
		// issued.
		nameId.setFormat(NameIdFormat.Unspecified.samlFormat);
		nameId.setValue(subjectValue);
		subject.setNameID(nameId);
		query.setSubject(subject);

		if (desiredAttributeNamesAndFriendlyNames != null) {
			for (Map.Entry<String, String> entry : desiredAttributeNamesAndFriendlyNames.entrySet()) {
				// Each map key is an attribute name and its value a friendly name. All attributes
				// share the caller's name format and carry no value, since newAttribute adds none
				// for null.
				query.getAttributes().add(newAttribute(entry.getKey(), entry.getValue(), nameFormat, null));
			}
		}
		return query;
	}

	@Override
	public SAMLResponse parseArtifactResponse(ArtifactResponse artifactResponse) throws SAMLException {
		// The wrapped message must be a Response. This method does no signature, time or audience
		// checks; it only extracts values, and parseResponse takes the first plain assertion.
		if (!(artifactResponse.getMessage() instanceof Response)) {
			throw new SAMLException.InvalidResponse("Artifact Response does not contain Response object");
		}
		return parseResponse((Response) artifactResponse.getMessage(), null);
	}

	/**
	 * Only extracts values, like parseArtifactResponse. An encrypted assertion here is refused by
	 * parseResponse.
	 */
	@Override
	public SAMLResponse parseAttributeQueryResponse(Response response) throws SAMLException {
		return parseResponse(response, null);
	}

	@Override
	public SAMLResponse parseAuthnResponse(String authnResponse, String spIssuer, boolean deflated) throws SAMLException {
		// Checks run in this order: provider, decoding, status, issuer, destination, assertion
		// (decrypting it), signatures, times, audience, and then extraction into a SAMLResponse.
		if (TypeUtil.stringEmpty(authnResponse, true)) {
			throw new SAMLException.InvalidResponse("No authentication response");
		}
		// An unknown provider issuer is reported as InvalidRequest, not InvalidResponse.
		ISAMLServiceProvider sp = repository.getCachedServiceProviderByIssuer(spIssuer);
		if (sp == null) {
			throw new SAMLException.InvalidRequest("ServiceProvider is not recognized, issuer=" + spIssuer);
		}
		ISAMLIdentityProvider idp = getIdentityProvider();

		// The caller says whether the message is deflated; false for isRequest makes a parse
		// failure surface as InvalidResponse.
		XMLObject o = unmarshall(decodeMessage(authnResponse, Boolean.valueOf(deflated)), false);
		if (!(o instanceof Response)) {
			throw new SAMLException.InvalidResponse("Not a Response: " + o.getElementQName());
		}
		Response response = (Response) o;
		// Only the Success status is accepted. For any other status, the error text comes from
		// SAMLStatusException over the received status.
		if (response.getStatus() == null || response.getStatus().getStatusCode() == null
				|| !STATUS_SUCCESS.equals(response.getStatus().getStatusCode().getValue())) {
			throw new SAMLException.InvalidResponse(response.getStatus() != null
					? new SAMLStatusException(response.getStatus()).getMessage() : "Response has no status");
		}
		// A missing or empty issuer passes. A present issuer must equal the identity provider's
		// issuer exactly.
		if (response.getIssuer() != null && !TypeUtil.stringEmpty(response.getIssuer().getValue(), true)
				&& !response.getIssuer().getValue().equals(idp.getIssuer())) {
			throw new SAMLException.InvalidResponse("Response issuer " + response.getIssuer().getValue()
					+ " is not the identity provider " + idp.getIssuer());
		}
		// The destination is checked only when the response names one and the provider has ACS
		// URLs; a provider without ACS URLs accepts any destination.
		String[] acsUrls = sp.getACSUrls();
		if (!TypeUtil.stringEmpty(response.getDestination(), true) && acsUrls != null
				&& !Arrays.asList(acsUrls).contains(response.getDestination())) {
			throw new SAMLException.InvalidResponse("Response destination " + response.getDestination() + " is not an ACS URL of " + spIssuer);
		}

		// The assertion is decrypted before the signature checks, because a signature inside an
		// encrypted assertion can only be read after decryption.
		Assertion assertion = getAssertion(response, sp);

		// the response, the assertion, or both may be signed
		SignatureValidation validation = sp.getSignatureValidationSetting();
		// Worked cases: Required with nothing signed is refused; Optional with nothing signed
		// passes; Ignored checks nothing. When something is signed and the setting is not Ignored,
		// each present signature is checked against the identity provider's certificate.
		boolean signed = response.isSigned() || (assertion != null && assertion.isSigned());
		if (validation == SignatureValidation.Required && !signed) {
			throw new SAMLException.InvalidResponse("Response is not signed");
		}
		if (validation != SignatureValidation.Ignored && signed) {
			// getIdPCertificate may return null, in which case validateSignature refuses any
			// signature it is asked to check.
			Certificate cert = getIdPCertificate(idp);
			if (response.isSigned()) {
				validateSignature(response, SignatureValidation.Required, cert, "Response");
			}
			if (assertion != null && assertion.isSigned()) {
				validateSignature(assertion, SignatureValidation.Required, cert, "Assertion");
			}
		}

		// Times and audience are checked only when an assertion exists. Without one, parseResponse
		// throws "Response contains no Assertion".
		if (assertion != null) {
			validateAssertionTimes(assertion, sp);
			validateAudience(assertion, spIssuer);
		}
		return parseResponse(response, assertion);
	}

	private void validateAssertionTimes(Assertion assertion, ISAMLServiceProvider sp) throws SAMLException.InvalidResponse {
		// Worked example: with an acceptance time of 60 s, an assertion issued 90 s ago is
		// refused; a null acceptance time skips that check. NotBefore is inclusive and
		// NotOnOrAfter exclusive, so now equal to NotOnOrAfter already fails. The Conditions
		// checks allow no extra margin.
		long now = System.currentTimeMillis();
		Integer acceptance = sp.getAssertionAcceptanceTime();
		if (assertion.getIssueInstant() != null && acceptance != null
				&& Math.abs(now - assertion.getIssueInstant().getMillis()) > 1000L * acceptance.intValue()) {
			throw new SAMLException.InvalidResponse("Assertion issued at " + assertion.getIssueInstant()
					+ " is outside the acceptance time of " + acceptance + " seconds");
		}
		Conditions conditions = assertion.getConditions();
		if (conditions != null) {
			if (conditions.getNotBefore() != null && now < conditions.getNotBefore().getMillis()) {
				throw new SAMLException.InvalidResponse("Assertion is not valid before " + conditions.getNotBefore());
			}
			if (conditions.getNotOnOrAfter() != null && now >= conditions.getNotOnOrAfter().getMillis()) {
				throw new SAMLException.InvalidResponse("Assertion expired at " + conditions.getNotOnOrAfter());
			}
		}
	}

	/**
	 * An assertion without Conditions or without any audience restriction passes. Otherwise a
	 * single audience equal to spIssuer, in any restriction, is enough.
	 */
	private void validateAudience(Assertion assertion, String spIssuer) throws SAMLException.InvalidResponse {
		Conditions conditions = assertion.getConditions();
		if (conditions == null || conditions.getAudienceRestrictions().isEmpty()) {
			return;
		}
		for (AudienceRestriction restriction : conditions.getAudienceRestrictions()) {
			for (Audience audience : restriction.getAudiences()) {
				if (spIssuer.equals(audience.getAudienceURI())) {
					return;
				}
			}
		}
		throw new SAMLException.InvalidResponse("Assertion is not for audience " + spIssuer);
	}

	/**
	 * The single assertion of the response, decrypted with the provider's XML encryption key when
	 * encrypted; null when there is none.
	 */
	private Assertion getAssertion(Response response, ISAMLServiceProvider sp) throws SAMLException {
		// Plain and encrypted assertions are counted together. Example: one plain and one
		// encrypted gives 2 and is refused. A single plain assertion is returned before any key is
		// loaded.
		int count = response.getAssertions().size() + response.getEncryptedAssertions().size();
		if (count > 1) {
			throw new SAMLException.InvalidResponse("Response contains more than one Assertion");
		}
		if (!response.getAssertions().isEmpty()) {
			return response.getAssertions().get(0);
		}
		if (response.getEncryptedAssertions().isEmpty()) {
			return null;
		}
		KeyPair keyPair;
		try {
			keyPair = sp.getXMLEncryptionKeyPair();
		} catch (RuntimeException e) {
			throw new SAMLException("Failed to load the XML encryption key of ServiceProvider " + sp.getId() + ": " + e.getMessage(), e);
		}
		if (keyPair.getPrivate() == null) {
			throw new SAMLException("ServiceProvider " + sp.getId() + " has no private key to decrypt the assertion");
		}
		// The credential holds the provider's key pair. The null first resolver means the content
		// key comes only from the inline EncryptedKey, unwrapped with this private key.
		BasicCredential credential = SecurityHelper.getSimpleCredential(keyPair.getPublic(), keyPair.getPrivate());
		Decrypter decrypter = new Decrypter(null, new StaticKeyInfoCredentialResolver(credential), new InlineEncryptedKeyResolver());
		// the decrypted assertion gets its own document, so that its signature can be checked
		decrypter.setRootInNewDocument(true);
		try {
			// A wrong key or damaged data surfaces as InvalidResponse rather than a plain
			// SAMLException.
			return decrypter.decrypt(response.getEncryptedAssertions().get(0));
		} catch (org.opensaml.xml.encryption.DecryptionException e) {
			throw new SAMLException.InvalidResponse("Failed to decrypt the assertion: " + e.getMessage(), e);
		}
	}

	/**
	 * The SAMLResponse of the response and its assertion (the response's first when null).
	 */
	private SAMLResponse parseResponse(Response response, Assertion assertion) throws SAMLException {
		if (assertion == null && !response.getAssertions().isEmpty()) {
			assertion = response.getAssertions().get(0);
		}
		if (assertion == null) {
			if (!response.getEncryptedAssertions().isEmpty()) {
				throw new SAMLException.InvalidResponse("Encrypted assertions are read only in authentication responses");
			}
			throw new SAMLException.InvalidResponse("Response contains no Assertion");
		}
		// The issuer is taken from the response, else from the assertion, else left null.
		String issuer = response.getIssuer() != null ? response.getIssuer().getValue()
				: (assertion.getIssuer() != null ? assertion.getIssuer().getValue() : null);
		String userIdentity = (assertion.getSubject() != null && assertion.getSubject().getNameID() != null)
				? assertion.getSubject().getNameID().getValue() : null;

		String authnContext = null;
		Long authnTime = null;
		String authnSessionIndex = null;
		Long authnSesExpiredOn = null;
		// Only the first AuthnStatement is read. Values it does not carry stay null in the result.
		if (!assertion.getAuthnStatements().isEmpty()) {
			AuthnStatement statement = assertion.getAuthnStatements().get(0);
			if (statement.getAuthnContext() != null && statement.getAuthnContext().getAuthnContextClassRef() != null) {
				authnContext = statement.getAuthnContext().getAuthnContextClassRef().getAuthnContextClassRef();
			}
			authnTime = statement.getAuthnInstant() != null ? Long.valueOf(statement.getAuthnInstant().getMillis()) : null;
			authnSessionIndex = statement.getSessionIndex();
			authnSesExpiredOn = statement.getSessionNotOnOrAfter() != null ? Long.valueOf(statement.getSessionNotOnOrAfter().getMillis()) : null;
		}

		SAMLResponse result = new SAMLResponse(response.getID(), assertion.getID(), response.getInResponseTo(), issuer,
				assertion.getIssueInstant() != null ? Long.valueOf(assertion.getIssueInstant().getMillis()) : null,
				userIdentity, authnContext, authnTime, authnSessionIndex, authnSesExpiredOn);
		// several values of one attribute are joined with commas
		for (AttributeStatement statement : assertion.getAttributeStatements()) {
			for (Attribute attribute : statement.getAttributes()) {
				StringBuilder value = new StringBuilder();
				for (XMLObject v : attribute.getAttributeValues()) {
					String s = getTextValue(v);
					if (s != null) {
						if (value.length() > 0) {
							value.append(',');
						}
						value.append(s);
					}
				}
				// Values without text are skipped. Example: the values "a", a value with no text,
				// and "b" give "a,b"; an attribute without values gives "". A later attribute with
				// the same name replaces an earlier one in the map.
				result.attributes.put(attribute.getName(), value.toString());
			}
		}
		return result;
	}

	/**
	 * Reads typed string values and any-type values directly. For other types it falls back to the
	 * text of their DOM, and returns null when no DOM is attached.
	 */
	private static String getTextValue(XMLObject value) {
		if (value instanceof XSString) {
			return ((XSString) value).getValue();
		}
		if (value instanceof XSAny) {
			return ((XSAny) value).getTextContent();
		}
		return value.getDOM() != null ? value.getDOM().getTextContent() : null;
	}

	/**
	 * Prefers the X.509 certificate and falls back to the plain certificate. When both are null,
	 * the result is null.
	 */
	private static Certificate getIdPCertificate(ISAMLIdentityProvider idp) throws SAMLException {
		try {
			Certificate cert = idp.getDigitalSignatureX509Certificate();
			return cert != null ? cert : idp.getDigitalSignatureCertificate();
		} catch (RuntimeException e) {
			throw new SAMLException("Failed to get the certificate of identity provider " + idp.getId() + ": " + e.getMessage(), e);
		}
	}

	// ---------------------------------------------------
	// metadata
	// ---------------------------------------------------

	@Override
	public BaseObjectTO getSAMLIdentityProviderByMetadata(ISession session, String metadataFileName,
			BaseObjectTO existingIdentityProvider) throws BaseException {
		// An existing transfer object is updated in place, keeping its own id and name. A new
		// object gets the entity id as both id and name.
		XMLObject o;
		InputStream in = null;
		try {
			in = new FileInputStream(metadataFileName);
			// Parse failures from unmarshall already arrive as SAMLException; only errors opening
			// or reading the file are wrapped here.
			o = unmarshall(in);
		} catch (IOException e) {
			throw new SAMLException("Failed to read metadata file " + metadataFileName + ": " + e.getMessage(), e);
		} finally {
			// The file is closed on every path; a failure to close is only logged, so it never
			// hides the result or the original error.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.warn("Failed to close metadata file " + metadataFileName, e);
				}
			}
		}
		EntityDescriptor entity = findIdentityProviderEntity(o);
		if (entity == null) {
			throw new SAMLException("Metadata file " + metadataFileName + " describes no identity provider");
		}
		// findIdentityProviderEntity returns only entities that have this descriptor, so it is
		// non-null here.
		IDPSSODescriptor idpDescriptor = entity.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);

		BaseObjectTO to = existingIdentityProvider;
		if (to == null) {
			to = new BaseObjectTO();
			to.setObjectClass(EnumConstant.ObjectClass.SAMLIdentityProvider);
			to.setId(entity.getEntityID());
			to.setName(entity.getEntityID());
		}
		to.setAttributeValue(ISAMLIdentityProvider.ATTR_Issuer, entity.getEntityID());

		// Each service list replaces the previous value completely; metadata without such services
		// stores an empty array.
		List<String> urls = new ArrayList<String>();
		for (SingleSignOnService service : idpDescriptor.getSingleSignOnServices()) {
			urls.add(service.getLocation());
		}
		to.setAttributeValue(ISAMLIdentityProvider.ATTR_SSOSvc, urls.toArray(new String[urls.size()]));

		urls = new ArrayList<String>();
		for (ArtifactResolutionService service : idpDescriptor.getArtifactResolutionServices()) {
			urls.add(service.getLocation());
		}
		to.setAttributeValue(ISAMLIdentityProvider.ATTR_ArtifactResolutionSvc, urls.toArray(new String[urls.size()]));

		urls = new ArrayList<String>();
		AttributeAuthorityDescriptor aaDescriptor = entity.getAttributeAuthorityDescriptor(SAMLConstants.SAML20P_NS);
		if (aaDescriptor != null) {
			for (AttributeService service : aaDescriptor.getAttributeServices()) {
				urls.add(service.getLocation());
			}
		}
		to.setAttributeValue(ISAMLIdentityProvider.ATTR_AttrQuerySvc, urls.toArray(new String[urls.size()]));

		// A missing WantAuthnRequestsSigned is stored as false.
		to.setAttributeValue(ISAMLIdentityProvider.ATTR_AuthnReqRequiredSigning,
				Boolean.valueOf(Boolean.TRUE.equals(idpDescriptor.getWantAuthnRequestsSigned())));

		// Takes the first key descriptor not marked for encryption (signing or unspecified use)
		// that holds a certificate, and uses that descriptor's first certificate.
		X509Certificate signingCert = null;
		for (KeyDescriptor keyDescriptor : idpDescriptor.getKeyDescriptors()) {
			if (keyDescriptor.getUse() == UsageType.ENCRYPTION || keyDescriptor.getKeyInfo() == null) {
				continue;
			}
			try {
				List<X509Certificate> certs = KeyInfoHelper.getCertificates(keyDescriptor.getKeyInfo());
				if (!certs.isEmpty()) {
					signingCert = certs.get(0);
					break;
				}
			} catch (java.security.cert.CertificateException e) {
				throw new SAMLException("Failed to read the signing certificate in metadata file " + metadataFileName, e);
			}
		}
		// When the metadata carries no signing certificate, any public key already on an existing
		// object is left unchanged.
		if (signingCert != null) {
			try {
				// Stored as Base64 of the certificate's DER encoding.
				to.setAttributeValue(ISAMLIdentityProvider.ATTR_PublicKeyString,
						EncodingUtil.base64EncodeAsString(signingCert.getEncoded()));
			} catch (java.security.cert.CertificateEncodingException e) {
				throw new SAMLException("Failed to encode the signing certificate in metadata file " + metadataFileName, e);
			}
		}
		return to;
	}

	/**
	 * The search is depth-first. The direct entities of a group are tried before its nested
	 * groups, so an identity provider at the top level wins over one nested deeper.
	 */
	private static EntityDescriptor findIdentityProviderEntity(XMLObject o) {
		if (o instanceof EntityDescriptor) {
			EntityDescriptor entity = (EntityDescriptor) o;
			return entity.getIDPSSODescriptor(SAMLConstants.SAML20P_NS) != null ? entity : null;
		}
		if (o instanceof EntitiesDescriptor) {
			EntitiesDescriptor entities = (EntitiesDescriptor) o;
			for (EntityDescriptor entity : entities.getEntityDescriptors()) {
				if (findIdentityProviderEntity(entity) != null) {
					return entity;
				}
			}
			for (EntitiesDescriptor child : entities.getEntitiesDescriptors()) {
				EntityDescriptor entity = findIdentityProviderEntity(child);
				if (entity != null) {
					return entity;
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------
	// helpers
	// ---------------------------------------------------

	private ISAMLIdentityProvider getIdentityProvider() throws SAMLException {
		// The repository's default identity provider is the only one this service uses, for both
		// roles.
		ISAMLIdentityProvider idp = repository.getDefaultIdentityProvider();
		if (idp == null) {
			throw new SAMLException("No identity provider is configured");
		}
		return idp;
	}

	/**
	 * Random identifier from the generator created in initialize.
	 */
	private String newId() {
		return idGenerator.generateIdentifier();
	}

	/**
	 * The unchecked cast trusts the caller's target type. Assigning the result to a type other
	 * than what the builder makes fails with a ClassCastException at the call site.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends XMLObject> T build(QName name) {
		XMLObjectBuilderFactory bf = Configuration.getBuilderFactory();
		return (T) bf.getBuilder(name).buildObject(name);
	}

	private static Issuer newIssuer(String value) {
		Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue(value);
		return issuer;
	}

	private static Status newStatus(String code) {
		Status status = build(Status.DEFAULT_ELEMENT_NAME);
		StatusCode statusCode = build(StatusCode.DEFAULT_ELEMENT_NAME);
		statusCode.setValue(code);
		status.setStatusCode(statusCode);
		return status;
	}

	/**
	 * An attribute with one string value, or none when value is null.
	 */
	private static Attribute newAttribute(String name, String friendlyName, String nameFormat, String value) {
		Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
		attribute.setName(name);
		if (!TypeUtil.stringEmpty(friendlyName, true)) {
			attribute.setFriendlyName(friendlyName);
		}
		if (!TypeUtil.stringEmpty(nameFormat, true)) {
			attribute.setNameFormat(nameFormat);
		}
		if (value != null) {
			// The value is built as an AttributeValue element typed xs:string, the form
			// getTextValue reads back as XSString.
			XSString v = (XSString) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
					.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			v.setValue(value);
			attribute.getAttributeValues().add(v);
		}
		return attribute;
	}

	/**
	 * Signs the object (enveloped signature, exclusive canonicalization, SHA-256) with the
	 * credential, its certificate in the KeyInfo, and returns the signed DOM.
	 */
	private static Element sign(SignableSAMLObject object, Credential credential) throws SAMLException {
		// Order matters: the signature is attached, the digest of its content reference is set,
		// the object is marshalled, and then Signer computes the values on that DOM. The KeyInfo
		// certificate is added only for X.509 credentials that hold an entity certificate.
		Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
		signature.setSigningCredential(credential);
		signature.setSignatureAlgorithm(getSignatureAlgorithm(credential.getPrivateKey()));
		signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		if (credential instanceof BasicX509Credential && ((BasicX509Credential) credential).getEntityCertificate() != null) {
			X509KeyInfoGeneratorFactory keyInfoFactory = new X509KeyInfoGeneratorFactory();
			keyInfoFactory.setEmitEntityCertificate(true);
			try {
				signature.setKeyInfo(keyInfoFactory.newInstance().generate(credential));
			} catch (org.opensaml.xml.security.SecurityException e) {
				throw new SAMLException("Failed to put the certificate in the signature: " + e.getMessage(), e);
			}
		}
		object.setSignature(signature);
		((SAMLObjectContentReference) signature.getContentReferences().get(0)).setDigestAlgorithm(SignatureConstants.ALGO_ID_DIGEST_SHA256);
		Element element = marshall(object);
		try {
			Signer.signObject(signature);
		} catch (org.opensaml.xml.signature.SignatureException e) {
			throw new SAMLException("Failed to sign " + object.getElementQName().getLocalPart() + ": " + e.getMessage(), e);
		}
		return element;
	}

	/**
	 * DSA keys get the DSA signature URI and EC or ECDSA keys get ECDSA-SHA256. Every other key
	 * algorithm, RSA included, gets RSA-SHA256.
	 */
	private static String getSignatureAlgorithm(PrivateKey key) {
		String algorithm = key.getAlgorithm();
		if ("DSA".equalsIgnoreCase(algorithm)) {
			return SignatureConstants.ALGO_ID_SIGNATURE_DSA;
		} else if ("EC".equalsIgnoreCase(algorithm) || "ECDSA".equalsIgnoreCase(algorithm)) {
			return SignatureConstants.ALGO_ID_SIGNATURE_ECDSA_SHA256;
		}
		return SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256;
	}

	/**
	 * Signs a request of the service provider when the provider has a signing key store with a
	 * private key; otherwise the request goes unsigned.
	 */
	private static void signIfSigningKey(SignableSAMLObject request, ISAMLServiceProvider sp) throws SAMLException {
		// A provider that is null or has no signing key store configured leaves the request
		// unsigned, and so does a loaded key pair without a private key. Failures while loading
		// are rewrapped with the provider id.
		if (sp == null || TypeUtil.stringEmpty(sp.getAttributeStringValueWithDefault(ISAMLServiceProvider.ATTR_DigitalSignatureKeyStore), true)) {
			return;
		}
		KeyPair keyPair;
		Certificate cert;
		try {
			keyPair = sp.getDigitalSignatureKeyPair();
			cert = sp.getDigitalSignatureCertificate();
		} catch (RuntimeException e) {
			throw new SAMLException("Failed to load the signing key of ServiceProvider " + sp.getId() + ": " + e.getMessage(), e);
		}
		if (keyPair.getPrivate() != null) {
			sign(request, SecurityHelper.getSimpleCredential((X509Certificate) cert, keyPair.getPrivate()));
		}
	}

	/**
	 * Checks the signature of the object as the setting asks: Ignored checks nothing, Optional
	 * checks a signature that is there, Required also refuses an unsigned object.
	 */
	private static void validateSignature(SignableSAMLObject object, SignatureValidation validation, Certificate cert, String what)
			throws SAMLException {
		if (validation == SignatureValidation.Ignored) {
			return;
		}
		Signature signature = object.getSignature();
		if (signature == null) {
			if (validation == SignatureValidation.Required) {
				throw new SAMLException(what + " is not signed");
			}
			return;
		}
		if (cert == null) {
			throw new SAMLException("No certificate to check the signature of " + what);
		}
		try {
			// The profile check runs first and verifies the signature's form for a SAML object;
			// the cryptographic check follows.
			new SAMLSignatureProfileValidator().validate(signature);
			PublicKey publicKey = cert.getPublicKey();
			// Only the certificate's public key takes part in the check.
			new SignatureValidator(SecurityHelper.getSimpleCredential(publicKey, null)).validate(signature);
		} catch (org.opensaml.xml.validation.ValidationException e) {
			throw new SAMLException("Signature of " + what + " is not valid: " + e.getMessage(), e);
		}
	}

	/**
	 * Marshalling builds the object's DOM; sign needs that DOM before Signer can work on it.
	 */
	private static Element marshall(XMLObject object) throws SAMLException {
		try {
			return Configuration.getMarshallerFactory().getMarshaller(object).marshall(object);
		} catch (MarshallingException e) {
			throw new SAMLException("Failed to marshall " + object.getElementQName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Rewraps parse failures by direction, so each public method reports a bad message with the
	 * exception type of its role.
	 */
	private static XMLObject unmarshall(byte[] xml, boolean isRequest) throws SAMLException {
		try {
			return unmarshall(new ByteArrayInputStream(xml));
		} catch (SAMLException e) {
			throw isRequest ? new SAMLException.InvalidRequest(e.getMessage(), e) : new SAMLException.InvalidResponse(e.getMessage(), e);
		}
	}

	private static XMLObject unmarshall(InputStream in) throws SAMLException {
		// A new parser pool is made on every call. Namespace awareness is needed because OpenSAML
		// chooses its unmarshaller from the namespace-qualified root element.
		BasicParserPool parserPool = new BasicParserPool();
		parserPool.setNamespaceAware(true);
		try {
			Element element = parserPool.parse(in).getDocumentElement();
			Unmarshaller unmarshaller = Configuration.getUnmarshallerFactory().getUnmarshaller(element);
			// The unmarshaller is null for a root element that the OpenSAML configuration does not
			// know, such as XML that is not SAML.
			if (unmarshaller == null) {
				throw new SAMLException("Not a SAML message: " + element.getNodeName());
			}
			return unmarshaller.unmarshall(element);
		} catch (org.opensaml.xml.parse.XMLParserException e) {
			throw new SAMLException("Failed to parse SAML message: " + e.getMessage(), e);
		} catch (org.opensaml.xml.io.UnmarshallingException e) {
			throw new SAMLException("Failed to read SAML message: " + e.getMessage(), e);
		}
	}

	/**
	 * Base64 decodes a message parameter, then inflates it when it is DEFLATE-compressed (the
	 * HTTP-Redirect binding). With deflated null, the message is inflated when it does not already
	 * read as XML.
	 */
	private static byte[] decodeMessage(String message, Boolean deflated) throws SAMLException {
		// The message is trimmed before decoding; a decode giving null or no bytes is refused as
		// not Base64.
		byte[] decoded = EncodingUtil.base64Decode(message.trim());
		if (decoded == null || decoded.length == 0) {
			throw new SAMLException("SAML message is not Base64 encoded");
		}
		// Worked cases with deflated null: decoded bytes starting with '<' are used as they are;
		// bytes EF BB BF followed by '<' are also used as they are; any other start is inflated.
		// An explicit flag skips the guess.
		boolean inflate = deflated != null ? deflated.booleanValue() : decoded[0] != '<' && !startsWithXmlAfterBOM(decoded);
		if (!inflate) {
			return decoded;
		}
		// The true argument expects raw DEFLATE data without a zlib header or checksum.
		Inflater inflater = new Inflater(true);
		inflater.setInput(decoded);
		// The initial capacity is only a guess; the stream grows as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(decoded.length * 4);
		byte[] buffer = new byte[4096];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				// Input that runs out before the stream finishes ends the loop with what was
				// inflated so far, and unmarshall then refuses an incomplete document.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				out.write(buffer, 0, n);
				// The size is checked after each chunk. Example: at most 1048576 + 4096 bytes are
				// held before the message is refused.
				if (out.size() > MAX_INFLATED_LENGTH) {
					throw new SAMLException("SAML message inflates to more than " + MAX_INFLATED_LENGTH + " bytes");
				}
			}
		} catch (DataFormatException e) {
			throw new SAMLException("SAML message is not DEFLATE-compressed: " + e.getMessage(), e);
		} finally {
			// end releases the inflater's native memory on every path, including the size and
			// format failures.
			inflater.end();
		}
		return out.toByteArray();
	}

	private static boolean startsWithXmlAfterBOM(byte[] b) {
		// At least four bytes are required: the three-byte UTF-8 BOM followed by '<'.
		return b.length > 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF && b[3] == '<';
	}

	// ---------------------------------------------------
	// audit
	// ---------------------------------------------------

	/**
	 * Reports the SAML exchanges as events (category SAML): built with the identity and service
	 * providers involved, given the user and extra fields as they become known, then reported once
	 * as successful or failed.
	 */
	public static class SAMLEventReporter {
		/**
		 * The one event this reporter builds up; each setter changes it before it is reported.
		 */
		private final SAMLEvent event;
		/**
		 * Stays null until setExtraAuditFieldsResponse is called, and is passed on as null in that
		 * case.
		 */
		private IResponse extraAuditFieldsResponse;

		/**
		 * For exchanges without a user session; see setAgentSessionIdentity.
		 */
		public SAMLEventReporter(String idpId, String spId) {
			// Starts an event that has no session.
			this(null, idpId, spId);
		}

		public SAMLEventReporter(ISession session, String idpId, String spId) {
			event = new SAMLEvent(session, idpId, spId);
		}

		/**
		 * Takes the user of the agent's session in this request as the actor of the event.
		 */
		public void setAgentSessionIdentity() {
			// The identity is read from a thread-local, so this works only on the thread handling
			// the request. When the thread has no identity, the event keeps what it had.
			IdName identity = ThreadLocalClientInfo.getInstance().getAgentSessionIdentity();
			if (identity != null) {
				event.setAgentSessionIdentity(identity);
			}
		}

		public void setUserIdentity(String userUUID, String userId, String userName) {
			event.setUserIdentity(userUUID, userId, userName);
		}

		/**
		 * Fields (e.g. request and response ids) to log with the event.
		 */
		public void setExtraAuditFieldsResponse(IResponse response) {
			this.extraAuditFieldsResponse = response;
		}

		public void reportSuccess(EnumConstant.EventCategoryTO category, EnumConstant.EventTypeTO type, IHasUUID target, IHasUUID actor) {
			report(category, type, target, actor, EventResult.SUCCESSFUL);
		}

		public void reportFailed(EnumConstant.EventCategoryTO category, EnumConstant.EventTypeTO type, IHasUUID target, IHasUUID actor,
				SAMLException e) {
			// The exception is attached before reporting so that its details are part of the
			// event.
			event.setBaseException(e);
			report(category, type, target, actor, EventResult.FAILED);
		}

		/**
		 * Fills in the base information and sends the event. Each call sends the event again in
		 * its current state.
		 */
		private void report(EnumConstant.EventCategoryTO category, EnumConstant.EventTypeTO type, IHasUUID target, IHasUUID actor,
				EventResult result) {
			event.setBaseEventInfo(category, type, target, actor, result);
			IEvent e = event.toEvent(event.toEventResponseData(extraAuditFieldsResponse));
			// Uses the server context singleton, because this static nested class holds no
			// reference to the service's own server context.
			J2seServerContext.getInstance().getEventService().reportEvent(e);
		}
	}
}
