package com.galtenex.am.core;

import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.PasswordResultTO;
import com.galtenex.am.dto.exception.AuthenticationException;

import java.util.Map;

/**
 * Similar to IPasswordVerifierService.changePassword() method, but allowing to pass
 * additionally optional salt byte array to be used to generate STPV and optional
 * current STPV byte array to be used to verify the current password with.
 */
public interface IChangePasswordWithSaltAndSTPV {

	/**
	 * Salt and stpv are optional. When given, the stpv checks the current password and the salt
	 * builds the new STPV.
	 */
	PasswordResultTO changePasswordExternal(Password currentPassword, Password newPassword,
			String userDN, String[] passwordHistory, String salt, String stpv,
			Map<String, String> parameters) throws AuthenticationException;
}
