/*
 * Logs in through a SAML Web Browser SSO authentication response carried as the credential's
 * password. lookup parses the response for the configured service provider, finds the user in the
 * store by the UUID the response names, records the outcome in the SAML audit and returns the user
 * UUID plus the response attributes. authenticateEx2 only turns those attributes into login
 * responses, and plain authenticate always refuses, so the lookup result is the single path in.
 * initialize must have received an ILookupModule before lookup runs.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.saml.INewUserDataBinding;
import com.galtenex.am.core.saml.ISAMLServiceProvider;
import com.galtenex.am.core.saml.SAMLEvent;
import com.galtenex.am.core.saml.SAMLResponse;
import com.galtenex.am.core.saml.SAMLService;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.SAMLException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Lookup login module for SAML Web Browser Single Sign On.
 */
public class SAMLWebBrwsSSOLookupLoginModule
implements
ILookupHandler.ILookupHandlerEx,
IModuleFeature.ILoginWithLookUpResult,
ILoginHandler,
IModuleHandler {
	
	protected IServerContext serverContext;
	protected ILookupModule lookupModule;
	/**
	 * Set only when initialize receives an ILookupModule.
	 */
	protected String storeId;
	

	private static final Logger log = LogManager.getLogger(SAMLArtifResLookupLoginModule.class);
	Map<String, INewUserDataBinding> extensionNewUserDataBindingMap = new HashMap<String, INewUserDataBinding>(); 
	/**
	 * Service provider whose Issuer and id drive response parsing and audit records.
	 */
	public static AttributeDefinition DEF_SP_ISSUER = new AttributeDefinition("SPIssuer", AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false).setObjectClassChoiceList(EnumConstant.ObjectClass.SAMLServiceProvider);
	private static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[]{ 
	    DEF_SP_ISSUER };
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	@Override
	public void initialize(IServerContext serverContext, IBaseObject module) {
		this.serverContext = serverContext;
		// Any other module type leaves lookupModule and storeId null.
		if (module instanceof ILookupModule) {
		lookupModule=(ILookupModule)module;
		storeId = lookupModule.getUserStore().getId();		
		}
	}


	/**
	 * @param cred credential whose password carries the authn response
	 */
	protected LookupResult lookup(String lookupStoreId, String userId, ICredential cred, Map<String, String> params) throws AuthenticationException {
		
		// The password's clear value is the raw authentication response, not a secret typed by a
		// user.
		String authnResp = cred.getPassword().getClearValue(); 
	
		ISAMLServiceProvider sp = (ISAMLServiceProvider)lookupModule.getAttributeBaseObjectValue(DEF_SP_ISSUER.getName());
    	// A service provider held only as a reference is loaded in full so that Issuer is
    	// readable.
    	if (sp != null && !sp.isComplete()){
			sp = (ISAMLServiceProvider)J2seServerContext.getInstance().getQueryService().getCompleteObject(null, sp, null, null);
		}
    	String issuer = sp.getAttributeStringValue("Issuer");

		// Built before parsing, from the default identity provider's id and the SP id, so that
		// both the success and failure branches can report through it.
		SAMLService.SAMLEventReporter reporter = new SAMLService.SAMLEventReporter(
				J2seServerContext.getInstance().getSAMLService().getRepository().getDefaultIdentityProvider().getId(),
				sp.getId()
				);
		reporter.setAgentSessionIdentity();
		IUser user = null;
		try{
			SAMLResponse response = serverContext.getSAMLService().parseAuthnResponse(authnResp, issuer, false);
			// The identity from the response is used directly as a store UUID.
			user = retrieveUserUUID(response.getUserIdentity());
			// This UserNotFound is not a SAMLException, so the catch below skips it and no failure
			// audit is written for an unknown user.
			if (user == null)
				throw new AuthenticationException.UserNotFound("Failed to lookup user by user id:"+response.getUserIdentity()); 
	 
			LookupResult returnTO = new LookupResult();
	    	returnTO.setUserUUID(user.getUUID());
	    	returnTO.getAttributes().putAll(response.toMap());
	    	//track the user in SAML audit
	    	reporter.setUserIdentity(user.getUUID(), user.getId(), user.getName());

	    	
	    	// Carries only audit fields; the request id is added just when the response has one.
	    	Challenge challenge = new Challenge();//for SAML audit use only
			challenge.setAttribute(SAMLEvent.AUDITFIELDNAME_respId, response.getResponseId());
			if(response.getRequestId()!=null)
			challenge.setAttribute(SAMLEvent.AUDITFIELDNAME_reqId, response.getRequestId());
			reporter.setExtraAuditFieldsResponse(challenge);
			//save successful response parsing record in audit
			reporter.reportSuccess(EnumConstant.EventCategoryTO.SAML, EnumConstant.EventTypeTO.SAMLParseAuthnResponse, null, null);
	    	return returnTO;
	    }catch(SAMLException ex) {
	    	if(ex instanceof SAMLException.InvalidResponse) {
	    		log.info("Failed to lookup user by authentication response", ex);
	    	}else
	    		log.info("Failed to resolve authentication response",ex);
			reporter.reportFailed(EnumConstant.EventCategoryTO.SAML, EnumConstant.EventTypeTO.SAMLParseAuthnResponse, null, null, ex);
	    	throw new AuthenticationException.UserNotFound("Failed to lookup user by SAML Authn response:"+ex.getMessage());
	    }
	     
	}

	private IUser retrieveUserUUID(String uuid) {
		IUser user = null;

		 user = checkExistUserInStore(uuid);
			 
		return user;	 
	}

	private IUser checkExistUserInStore(String uuid) {
			Map<String,String> queryParams = new HashMap<String,String>();
			// Looks the user up under the server session with no query parameters; a missing user
			// gives null, which lookup turns into UserNotFound.
			return (IUser) serverContext.getQueryService().findObjectByUUID(Session.SERVER_SESSION, uuid, queryParams);
	}

	
	@Override
	public LookupResult lookupEx(String userId, ICredential credential,
			Map<String, String> params) throws AuthenticationException {
		
		// Delegates using the store id cached in initialize.
		return lookup(storeId, userId, credential, params);
	}

	
	@Override
	public IModuleFeature.ResultEx authenticateEx2(SessionContext sessionContext, ICredential credential, Map<String, String> params, LookupResult lto) throws AuthenticationException {

		//because user already exists
		//no more checking to be done
		
		IModuleFeature.ResultEx resultEx = new IModuleFeature.ResultEx();
		if (lto != null) {
			for (String key : lto.getAttributes().keySet()) {
				if(log.isDebugEnabled()){
				log.debug("lookup result key="+key);}
				// Each attribute is logged at debug level, then wrapped with BasicType.valueOf
				// under its own key.
				resultEx.getResponses().put(key, BasicType.valueOf(lto.getAttributes().get(key)));
			}
		}
		
		return resultEx;
	}

	
	/**
	 * Login goes through authenticateEx2 with the lookup result; AuthenticationService calls that
	 * one for this module.
	 */
	@Override
	public void authenticate(SessionContext sessionContext, ICredential credential, Map<String, String> params) throws AuthenticationException {
		// Always throws, which forces callers onto authenticateEx2.
		throw new AuthenticationException.NotImplemented("Use authenticateEx2 with the lookup result");
	}

	@Deprecated
	@Override
	public String lookup(String userId, ICredential credential,
			Map<String, String> params) throws AuthenticationException {
		// Legacy form; always null.
		return null;
	}
	
	
}
