package com.galtenex.am.core.auth;

import com.galtenex.am.core.IModuleFeature;

/**
 * interceptor, called during Login with External Login Modules
 *
 */
public interface IAuthenticationInterceptor {
	/**
	 * This receives the login session together with the module's result.
	 */
	public void intercept(Session sess, IModuleFeature.ResultEx result);
}
