package com.galtenex.am.core.auth;

import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.exception.AuthenticationException;

import java.security.cert.X509Certificate;

/**
 * A source of login proof, either a password or an X.509 certificate; either one may be absent.
 */
public interface ICredential {
    /**
     * @return null if this credential could not provide a password.
     */
    Password getPassword();

    /**
     * @return null if this credential could not provide a certificate.
     * @throws AuthenticationException if certificate cannot be accessed
     */
    X509Certificate getX509Certificate() throws AuthenticationException;
    
    
}
