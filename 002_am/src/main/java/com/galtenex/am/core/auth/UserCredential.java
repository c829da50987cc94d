/*
 * Carries a user's login credential as either a password or an X.509 certificate; each constructor
 * fills only one of the two, so the getter for the other returns null. A certificate must not be
 * null, which the certificate setter enforces through Preconditions.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.util.Preconditions;

import java.security.cert.X509Certificate;

public class UserCredential implements ICredential
{
	Password password;
	X509Certificate x509Cert;
	
	@SuppressWarnings("unused")
    private UserCredential()
	{		
	}
	
	
	public UserCredential(String password)
	{
		// TODO FIXME use secure string
		this.password = new Password(password);
	}
	

	public UserCredential(Password password)
	{
		this.password = password;
	}
	
	
	public UserCredential(X509Certificate x509Cert)
	{
		setX509CertificateCredential(x509Cert);
	}
	

	public void setX509CertificateCredential(X509Certificate x509Cert)
	{
		Preconditions.ensureParametersNotNull(x509Cert);
		this.x509Cert = x509Cert;
	}
	

	@Override
    public Password getPassword()
	{
	    return password;
	}

	@Override
    public X509Certificate getX509Certificate() throws AuthenticationException
	{
	    return x509Cert;
	}
}
