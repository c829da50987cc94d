package com.galtenex.am.core;

import com.galtenex.am.core.auth.ICredential;
import com.galtenex.am.dto.bean.PasswordResultTO;
import com.galtenex.am.dto.exception.AuthenticationException;

import java.util.Map;

/**
 * Optional interface for verifying a credential's password externally, using the given "salt" and "stpv".
 */
public interface IVerifyPasswordWithSaltAndSTPV {

    /**
     * Password check done outside the credential store, given the stored salt and stpv; failure to
     * authenticate is thrown as AuthenticationException.
     */
    public PasswordResultTO verifyPasswordExternal(ICredential cred, String salt, String stpv, Map<String, String> params) throws AuthenticationException;

}
