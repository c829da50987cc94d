package com.galtenex.am.core.saml;

import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.auth.LookupResult;
import com.galtenex.am.core.auth.Session;

/**
 * Extension, registered by short class name, that binds a SAML response from the identity
 * provider to local user data: which user the response names, the user to create when none exists
 * yet, and the session attributes set once the user has logged in. Every registered binding is
 * initialized with a null module.
 */
public interface INewUserDataBinding extends IModuleHandler {

	/**
	 * The id of the local user the response names.
	 */
	public String getUserId(SAMLResponse response);

	/**
	 * A new, not yet saved, user built from the response, to be added to the user store storeId.
	 */
	public IUser prepareNewUser(SAMLResponse response, String storeId);

	/**
	 * Sets the subject and other information of the lookup result as attributes of the user's
	 * session.
	 */
	public void setSubjectAndOtherInfoAsAttrsToUserSession(Session session, LookupResult lookupResult);
}
