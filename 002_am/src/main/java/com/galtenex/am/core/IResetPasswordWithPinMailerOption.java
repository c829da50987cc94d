package com.galtenex.am.core;

import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.PasswordResultTO;
import com.galtenex.am.dto.exception.AuthenticationException;

import java.util.Map;

/**
 * Represents user password reset with a PIN-mailer option.
 */
public interface IResetPasswordWithPinMailerOption {
	
	/**
	 * Resets password.
	 * 
	 * @param session current session
	 * @param user target user to reset password
	 * @param newPassword new password
	 * @param pwdGenerationOption password generation option
	 * @param pin PIN-mailer option
	 * @param options auxiliary options
	 * @return the password reset result
	 * @throws AuthenticationException
	 */
	PasswordResultTO resetPassword(ISession session, IEditableUser user,
			Password newPassword, EnumConstant.ResetPasswordGenerationOption pwdGenerationOption, String pin,
			Map<String,String> options) throws AuthenticationException;
	
}
