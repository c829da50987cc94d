/*
 * Accepts a login only when the credential carries an X.509 certificate and the session already
 * reports its user as identified. It declares no configurable attributes. initialize keeps the
 * server context and module, and authenticate then runs its two checks in a fixed order. It
 * returns normally on success and signals every failure by throwing an AuthenticationException
 * subtype.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.server.IServerContext;

import java.security.cert.X509Certificate;
import java.util.Map;

import org.apache.log4j.Logger;

public class SSLClientCertificateLogin implements ILoginHandler,
		IModuleFeature.IHasAttributeDefinitions {

	static Logger logger = Logger.getLogger(SSLClientCertificateLogin.class);

	/**
	 * Reports UserCredential as the credential class this handler works with.
	 */
	public Class<? extends ICredential> getCredentialImpl() {
		return UserCredential.class;
	}

	IServerContext cx;

	ILoginModule module;

	/**
	 * The cast throws ClassCastException when the given module is not an ILoginModule.
	 */
	@Override
	public void initialize(IServerContext cx, IBaseObject module) {
		this.cx = cx;
		this.module = (ILoginModule) module;
	}

	/**
	 * Empty, so the derived map is empty too, and both getters hand out these shared static
	 * instances.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {};

	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
			.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	@Override
	public void authenticate(SessionContext sessionContext, ICredential cred,
			Map<String, String> sessionMap) throws AuthenticationException {
		/**
		 * if certificate not found: "Certicate for User [{0}] not found"
		 */
		X509Certificate cert = cred.getX509Certificate();
		// The certificate is checked first, so a credential lacking both a certificate and an
		// identified user is reported as CertificateNotFound.
		if (cert == null) {
			logger.warn("Certicate for User ["
					+ sessionContext.getSession().getUserId() + "] not found");
			throw new AuthenticationException.CertificateNotFound(
					"Certicate for User ["
							+ sessionContext.getSession().getUserId()
							+ "] not found");
		}
		
		/**
		 * if User not found: "User [{0}] not found for login module [{1}]"
		 */
		if (!sessionContext.getSession().isUserIdentified()) {
			// No user lookup happens here; the check relies on the session's isUserIdentified
			// flag. The log names the realm id but the thrown message does not.
			logger.warn("User ["
					+ sessionContext.getSession().getUserId()
					+ "] not found for login module ["
					+ sessionContext.getSession().getRealmId() + "]");
			throw new AuthenticationException.UserNotFound("User ["
					+ sessionContext.getSession().getUserId() + "] not found");
		}
	}

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;

	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
}
