/*
 * Resolves a SAML artifact into a login: the artifact arrives as the user id, is sent for
 * resolution through the service provider set on the lookup module, and the response's target user
 * UUID and attributes become a LookupResult. authenticateEx2 then binds that result to the
 * session, either through every registered INewUserDataBinding extension or by storing the user
 * UUID as the session subject, and copies the attributes into the login responses. initialize must
 * run first: it sets the lookup module, the cached store id and the extension map that the later
 * calls read.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.saml.INewUserDataBinding;
import com.galtenex.am.core.saml.ISAMLServiceProvider;
import com.galtenex.am.core.saml.SAMLArtifactResolution;
import com.galtenex.am.core.saml.SAMLAttributeQuery;
import com.galtenex.am.core.saml.SAMLResponse;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.SAMLException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Acts as both the lookup step (lookupEx) and the login step (authenticateEx2) that consumes the
 * lookup's result.
 */
public class SAMLArtifResLookupLoginModule
implements
ILookupHandler.ILookupHandlerEx,
IModuleFeature.ILoginWithLookUpResult,
IModuleHandler {
	
	protected IServerContext serverContext;
	protected ILookupModule lookupModule;
	/**
	 * Id of the lookup module's user store, cached in initialize and passed to every artifact
	 * resolution.
	 */
	protected String storeId;
	
	
	public static String ATTR_AUTO_CREATE_NEW_USER = "AutoCreateNewUser";
	private static final Logger log = LogManager.getLogger(SAMLArtifResLookupLoginModule.class);
	/**
	 * Keyed by registered class short name and filled by loadextension; when it is empty,
	 * authenticateEx2 writes the session subject itself.
	 */
	Map<String, INewUserDataBinding> extensionNewUserDataBindingMap = new HashMap<String, INewUserDataBinding>(); 
	/**
	 * Points at a SAMLServiceProvider object; lookup reads its Issuer attribute and its id.
	 */
	public static AttributeDefinition DEF_SP_ISSUER = new AttributeDefinition("SPIssuer", AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false).setObjectClassChoiceList(EnumConstant.ObjectClass.SAMLServiceProvider);
	/**
	 * Defaults to TRUE, so getAttributeBooleanValueWithDefault yields true when the module leaves
	 * it unset.
	 */
	public static AttributeDefinition DEF_AUTO_CREATE_NEW_USER = new AttributeDefinition(ATTR_AUTO_CREATE_NEW_USER, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.TRUE);
	private static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[]{ 
	    DEF_SP_ISSUER, DEF_AUTO_CREATE_NEW_USER};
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
		lookupModule=(ILookupModule)module;
		storeId = lookupModule.getUserStore().getId();
		loadextension();
	}


	/**
	 * @param userId the artifact string from lookup
	 */
	protected LookupResult lookup(String lookupStoreId, String userId, ICredential cred, Map<String, String> params) throws AuthenticationException {
		
		String artifact = userId;
		// Null when the caller sent no RelayState parameter.
		String relayState = params.get("RelayState");
	
		ISAMLServiceProvider sp = (ISAMLServiceProvider)lookupModule.getAttributeBaseObjectValue(DEF_SP_ISSUER.getName());
    	// A service provider held only as a reference is fetched in full through the query service
    	// so that its Issuer attribute can be read.
    	if (sp != null && !sp.isComplete()){
			sp = (ISAMLServiceProvider)J2seServerContext.getInstance().getQueryService().getCompleteObject(null, sp, null, null);
		}
    	String issuer = sp.getAttributeStringValue("Issuer");

		try{
			SAMLArtifactResolution artifactResolution = new SAMLArtifactResolution(issuer, sp.getId());
			Boolean autoCreateNewUser = lookupModule.getAttributeBooleanValueWithDefault(ATTR_AUTO_CREATE_NEW_USER);
			// The store id and auto-create flag go along with the artifact; the response supplies
			// the user UUID and the attribute map copied below.
			SAMLResponse artifactResponse = artifactResolution.sendReceiveArtifactResolution(artifact, relayState, storeId, autoCreateNewUser); 
			LookupResult returnTO = new LookupResult();
	    	returnTO.setUserUUID(artifactResponse.getTargetUserUUID());
	    	returnTO.getAttributes().putAll(artifactResponse.toMap());
	    	return returnTO;
	    }catch(SAMLException ex) {
	    	if(ex instanceof SAMLException.InvalidRequest) {
	    		log.info("Failed to lookup user by artifact resolution", ex);
	    	}else if(ex instanceof SAMLException.InvalidResponse) {
	    		log.info("Failed to lookup user by artifact response", ex);
	    	}else
	    		log.info("Failed to resolve artifact",ex);

	    	throw new AuthenticationException.UserNotFound("Failed to lookup user by SAML artifact:"+ex.getMessage());
	    }
	    
	    
	}

	
	@Override
	public LookupResult lookupEx(String userId, ICredential credential,
			Map<String, String> params) throws AuthenticationException {
		
		// Uses the store id cached in initialize.
		return lookup(storeId, userId, credential, params);
	}

	
	@Override
	public IModuleFeature.ResultEx authenticateEx2(SessionContext sessionContext, ICredential credential, Map<String, String> params, LookupResult lookupTO) throws AuthenticationException {

		//bind subject and other info to the session through the registered extensions,
		//or set the session subject directly when none is registered
		if(extensionNewUserDataBindingMap.size()>0){
														// Every registered binding gets the same session and
														// lookup result, in HashMap iteration order, which
														// is not fixed.
														for(String userCreationClassName : extensionNewUserDataBindingMap.keySet()){
												    	   				INewUserDataBinding newUserBindingHandler = extensionNewUserDataBindingMap.get(userCreationClassName);
												    	   				newUserBindingHandler.setSubjectAndOtherInfoAsAttrsToUserSession(sessionContext.getSession(), lookupTO);
												    	   			}
													}
														else{
															// Without extensions the session subject is the UUID
															// found by lookup.
															sessionContext.getSession().setAttribute(SAMLAttributeQuery.SESSION_SUBJECT, lookupTO.getUserUUID());
														}
		
		IModuleFeature.ResultEx resultEx = new IModuleFeature.ResultEx();
		if (lookupTO != null) {
			for (String key : lookupTO.getAttributes().keySet()) {
				// Each attribute value is wrapped with BasicType.valueOf under the same key.
				resultEx.getResponses().put(key, BasicType.valueOf(lookupTO.getAttributes().get(key)));
			}
		}
		return resultEx;
	}
	 /**
	  * Synchronized so that concurrent calls do not build the same extension twice; short names
	  * already in the map are skipped, so repeated calls only add newly registered classes.
	  */
	 public synchronized void loadextension(){
		    	Set<String> shortNames = J2seServerContext.getInstance().getRegisteredClassShortNames(INewUserDataBinding.class);
		    	for(String shortName : shortNames){
		    		if(!extensionNewUserDataBindingMap.containsKey(shortName)){
		    			Class<? extends INewUserDataBinding> newUserDataBindingHandler = J2seServerContext.getInstance().getRegisteredClass(INewUserDataBinding.class, shortName);
		    			INewUserDataBinding extensionNewUserDataBinding = null;
		    			try {
		    			 extensionNewUserDataBinding = newUserDataBindingHandler.newInstance();
		    			} catch (InstantiationException e) {}
		    			  catch (IllegalAccessException e) {}
		    			// Each new extension is initialized with the server context and a null
		    			// module before it is stored.
		    			extensionNewUserDataBinding.initialize(J2seServerContext.getInstance(), null);
		    			extensionNewUserDataBindingMap.put(shortName, extensionNewUserDataBinding);
		    		}
		    	}
		    }

	
	@Deprecated
	@Override
	public String lookup(String userId, ICredential credential,
			Map<String, String> params) throws AuthenticationException {
		// The result-bearing path is lookupEx; this legacy form returns null.
		return null;
	}
	
	
}
