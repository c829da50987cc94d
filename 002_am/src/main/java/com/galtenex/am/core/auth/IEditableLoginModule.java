/*
 * Editable login module with setters for its user store, login policy, authentication level, login
 * method and SAML authentication context, layered over ILoginModule.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.LoginMethod;

public interface IEditableLoginModule extends IEditableBaseObject, ILoginModule {

	public void setUserStore(IUserStore userStore);

	public void setLoginPolicy(ILoginPolicy loginPolicy);

	/**
	 * The level is a short, so values outside the short range cannot be passed.
	 */
	public void setAuthenticationLevel(short level);

	public void setLoginMethod(LoginMethod loginMethod);

	public void setSAMLAuthnContext(String samlAuthnContext);

}
