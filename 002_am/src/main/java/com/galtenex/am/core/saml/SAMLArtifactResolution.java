/*
 * Resolves a SAML artifact for a service provider. It sends an ArtifactResolve over a SOAP binding
 * to the first artifact resolution endpoint of the default identity provider, parses the response,
 * then finds or creates the local user the response names and reports success or failure as a SAML
 * event. The constructor builds the binding and loads every registered INewUserDataBinding
 * extension into a map keyed by short name. When that map holds handlers, they decide the user id
 * and build new users; when it is empty, the response's own user identity is used and a bare
 * object with only that id is created.
 */
package com.galtenex.am.core.saml;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SAMLException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.J2seServerContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jfree.util.Log;
import org.opensaml.saml2.core.ArtifactResolve;
import org.opensaml.ws.soap.soap11.Envelope;

public class SAMLArtifactResolution {
	private SAMLHTTPSOAPBinding HTTPSOAPbinding;
	private String SPIssuer;
	private Map<String, INewUserDataBinding> extensionNewUserDataBindingMap = new HashMap<String, INewUserDataBinding>();
	protected UserRepository ur;
	
	public SAMLArtifactResolution(String SPIssuer, String SPIssuerId) throws SAMLException.InvalidRequest {
		// Index 0 means only the first artifact resolution endpoint of the default identity
		// provider is used, and an empty array would throw here.
		String serviceEndPoint = J2seServerContext.getInstance()
				.getSAMLService().getRepository().getDefaultIdentityProvider().getArtifactResolutionSvc()[0];
		this.SPIssuer = SPIssuer;
		HTTPSOAPbinding = new SAMLHTTPSOAPBinding(SPIssuerId, SAMLHTTPSOAPBinding.REQUEST_TYPE_ARTIFACT_RESOLUTION, serviceEndPoint);
		this.loadextension();
	}
	
	/**
	 * Only SAMLException is caught; it is reported with whatever targetUser was found so far (null
	 * before the lookup) and then rethrown. The request and response IDs reach the audit fields
	 * through the challenge only on the success path.
	 */
	public SAMLResponse sendReceiveArtifactResolution(String artifact, String relayState, String targetUserStoreId, boolean autoCreateNewUser) throws SAMLException {
		String idpId = J2seServerContext.getInstance().getSAMLService().getRepository().getDefaultIdentityProvider().getId();
		SAMLService.SAMLEventReporter reporter = new SAMLService.SAMLEventReporter(idpId, HTTPSOAPbinding.getSPId());
		reporter.setAgentSessionIdentity();
		Envelope envelope = null;
		Challenge challenge = new Challenge();
		IUser targetUser = null;
		try{
			ArtifactResolve artifactResolve = J2seServerContext.getInstance().getSAMLService().generateArtifactResolve(artifact,relayState,this.SPIssuer);
			HTTPSOAPbinding.addXMLObjectToBeEnveloped(artifactResolve);
			HTTPSOAPbinding.setRequestId(artifactResolve.getID());
			envelope =  HTTPSOAPbinding.sendSOAPRequest();
			challenge.setAttribute(SAMLEvent.AUDITFIELDNAME_reqId, artifactResolve.getID());
			SAMLResponse resp = HTTPSOAPbinding.receiveParseResponse(envelope);
			// No user (not in the store and not created) fails as an invalid response.
			targetUser = retrieveUserAutoCreateIfEnabled(resp,targetUserStoreId,autoCreateNewUser);
			if(targetUser == null)
				throw new SAMLException.InvalidResponse("User " + resp.getUserIdentity() + " not found in store " + targetUserStoreId);
			resp.setTargetUserUUID(targetUser.getUUID());
			reporter.setUserIdentity(targetUser.getUUID(), targetUser.getId(),targetUser.getName());
			challenge.setAttribute(SAMLEvent.AUDITFIELDNAME_respId, resp.getResponseId());
			reporter.setExtraAuditFieldsResponse(challenge);
			reporter.reportSuccess(EnumConstant.EventCategoryTO.SAML, EnumConstant.EventTypeTO.SAMLGenParseArtifactResponse, targetUser, null);
			return resp;
		}catch(SAMLException s){
			reporter.reportFailed(EnumConstant.EventCategoryTO.SAML, EnumConstant.EventTypeTO.SAMLGenParseArtifactResponse, targetUser, null, s);
			Log.info("failed to generate/parse artifact response", s);
			throw s;
		}
	}
	
	/**
	 * Synchronized, and it skips short names already in the map, so calling it again only adds
	 * handlers registered since the last call. Each new handler is initialized with the server
	 * context before it is stored.
	 */
	public synchronized void loadextension() {
		Set<String> shortNames = J2seServerContext.getInstance()
				.getRegisteredClassShortNames(INewUserDataBinding.class);
		// instantiate only the handlers not loaded yet
		for (String shortName : shortNames) {
			if(this.extensionNewUserDataBindingMap.containsKey(shortName) == false) {
				Class<? extends INewUserDataBinding> newUserDataBindingHandler = J2seServerContext.getInstance().getRegisteredClass(INewUserDataBinding.class, shortName);
				INewUserDataBinding extensionNewUserDataBinding = null;
				try {
					extensionNewUserDataBinding = newUserDataBindingHandler.newInstance();
				} catch (InstantiationException e) {
				} catch (IllegalAccessException e) {
				}
				extensionNewUserDataBinding.initialize(J2seServerContext.getInstance(), null);
				this.extensionNewUserDataBindingMap.put(shortName, extensionNewUserDataBinding);
			}
		}
	}

	private IUser retrieveUserAutoCreateIfEnabled(SAMLResponse artifactResolveResp, String storeId, boolean autoCreate) {
		IUser user = null;
		// With extensions, each handler in turn supplies a user id from the response and that id
		// is looked up in the target store. If the user is absent and autoCreate is set, the
		// handler prepares a user, which is then persisted and read back.
		if(this.extensionNewUserDataBindingMap.size() > 0) {
			Set<String> keySet = this.extensionNewUserDataBindingMap.keySet();
			String userIdToQuery = null;
			for (String userCreationClassName : keySet) {
				INewUserDataBinding newUserBindingHandler = this.extensionNewUserDataBindingMap.get(userCreationClassName);
				userIdToQuery = newUserBindingHandler.getUserId(artifactResolveResp);
				user = this.checkExistUserInStore(userIdToQuery,storeId);
				if(null == user) {
					if(autoCreate) {
						user = newUserBindingHandler.prepareNewUser(artifactResolveResp,storeId);
						user = this.createAndRetrieveNewUser(user,user.getId(),storeId);
					}
				}
			}
		} else {
			// Without extensions, the response's user identity is both the lookup key and the id
			// of the bare object created when autoCreate is true. With autoCreate false, a missing
			// user stays null and the caller throws InvalidResponse.
			String userIdToQuery = artifactResolveResp.getUserIdentity();
			user = this.checkExistUserInStore(userIdToQuery,storeId);
			if(null == user) {
				BaseObject userObj = null;
				if(autoCreate) {
					userObj = new BaseObject();
					userObj.setId(userIdToQuery);
					user = this.createAndRetrieveNewUser(userObj,userIdToQuery,storeId);
				}
			}
		}
		return null != user ? user : null;
	}
	
	/**
	 * Passes the store id as persistence.store.id under the server session, the same parameter
	 * createAndRetrieveNewUser uses when reading the new user back.
	 */
	private IUser checkExistUserInStore(String userId, String storeId) {
		Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("persistence.store.id", storeId);
		return J2seServerContext.getInstance().getQueryService().findUserById(
				Session.SERVER_SESSION, userId, queryParams);
	} 
	
	private IUser createAndRetrieveNewUser(IBaseObject userObj, String userId, String storeId) {
		Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("persistence.store.id", storeId);
		Collection users = new HashSet();
		users.add(userObj);
		UserStore userStore = (UserStore)J2seServerContext.getInstance().getUserStoreHandler(storeId);
		// A new UserRepository is built on each creation and kept in ur, replacing any earlier
		// one. The user is added as a one-element collection and then read back by id, so the
		// caller gets the stored user rather than the input object.
		this.ur = new UserRepository(userStore);
		this.ur.addPrincipals(Session.SERVER_SESSION, users);
		return J2seServerContext.getInstance().getQueryService().findUserById(
				Session.SERVER_SESSION, userId, queryParams);
	}
}
