package com.galtenex.am.core.auth;

import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;

/**
 * Login Handler will be invoked to main the login process
 *
 */

public interface ILoginHandler extends IModuleHandler, IModuleFeature.ILogin {


}
