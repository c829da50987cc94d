/*
 * Exposes a core challenge transfer object as a bean whose getters and setters all route through
 * convertChallengeTO, which caches the core object in the inherited $to field. Setters write into
 * that cached instance, so a value set here is what later getters and convertChallengeTO see.
 * Array helpers convert in both directions and pass null through unchanged.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

@SuppressWarnings("unchecked")
public final class ChallengeTO extends DataTransferObject {

	public ChallengeTO() {
	}

	public ChallengeTO(com.galtenex.am.xmlrpc.clientcore.ChallengeTO to) {
		setFrom(to);
	}

	public com.galtenex.am.xmlrpc.clientcore.ChallengeTO convertChallengeTO() {
		if (this.$to instanceof com.galtenex.am.xmlrpc.clientcore.ChallengeTO)
			return (com.galtenex.am.xmlrpc.clientcore.ChallengeTO) this.$to;
		// Otherwise the bean's current state is captured as a map and applied to a new core
		// instance, and that instance replaces $to for all later calls.
		final Map map = this.toMap();
		this.$to = new com.galtenex.am.xmlrpc.clientcore.ChallengeTO();
		this.$to.setFrom(map);
		return (com.galtenex.am.xmlrpc.clientcore.ChallengeTO) this.$to;
	}

	public static com.galtenex.am.xmlrpc.clientcore.ChallengeTO[] convertChallengeTOs(
			ChallengeTO[] value) {
		if (value == null)
			return null;
		final com.galtenex.am.xmlrpc.clientcore.ChallengeTO[] rv = new com.galtenex.am.xmlrpc.clientcore.ChallengeTO[value.length];
		for (int r = 0; r < rv.length; ++r)
			rv[r] = value[r].convertChallengeTO();
		return rv;
	}

	public static ChallengeTO[] readChallengeTOs(com.galtenex.am.xmlrpc.clientcore.ChallengeTO[] value) {
		if (value == null)
			return null;
		final ChallengeTO[] rv = new ChallengeTO[value.length];
		// Each element gets its own wrapper bean, in the same order, and a zero-length input
		// yields a zero-length result.
		for (int r = 0; r < rv.length; ++r)
			rv[r] = new ChallengeTO(value[r]);
		return rv;
	}

	public String getMessage() {
		return this.convertChallengeTO().getMessage();
	}

	public void setMessage(String message) {
		this.convertChallengeTO().setMessage(message);
	}

	public String getCode() {
		return this.convertChallengeTO().getCode();
	}

	public void setCode(String code) {
		this.convertChallengeTO().setCode(code);
	}

	public int getAuthenticationCode() {
		return this.convertChallengeTO().getAuthenticationCode();
	}

	public void setAuthenticationCode(int authenticationCode) {
		this.convertChallengeTO().setAuthenticationCode(authenticationCode);
	}

	public Map getParams() {
		return this.convertChallengeTO().getParams();
	}

	public void setParams(Map params) {
		this.convertChallengeTO().setParams(params);
	}
}
