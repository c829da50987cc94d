// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.server.extsys): the
// features an external system adapter can offer.
package com.galtenex.accessmatrix.server.extsys;

import java.util.Properties;

public interface IAdapterFeature {

	interface ILogin extends IAdapterFeature {
		IResult login(String userId, String password) throws SystemError;
	}

	interface IChangePassword extends IAdapterFeature {
		IResult changePassword(String userId, String oldPassword, String newPassword) throws SystemError;
	}

	/**
	 * Takes the system's settings before use and lets them go after.
	 */
	interface ILoadUnload extends IAdapterFeature {
		void load(Properties systemConfigProperties) throws SystemError;

		void unload() throws SystemError;
	}
}
