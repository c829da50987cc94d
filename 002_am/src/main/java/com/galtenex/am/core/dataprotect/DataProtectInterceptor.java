/*
 * Pulls data-protection parameters (a module ID plus three slots, each pairing a public key index
 * Pki/Pki1/Pki2 with a random value Ra/Ra1/Ra2) out of a request parameter map and uses them to
 * decrypt protected values through the server's data protection service. The static transform
 * methods parse the map, decrypt each value with the slot its index selects, turn the bytes into
 * strings and then strip those parameters from the map. The transformR variants turn the checked
 * exception into a runtime one, and one of them wraps a credential so its password becomes the
 * decrypted value.
 */
package com.galtenex.am.core.dataprotect;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.ICredential;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.DataProtectionException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.EncodingUtil;

import java.security.cert.X509Certificate;
import java.util.Map;

public class DataProtectInterceptor {
	public static final String PARAM_DP_ID = "DPModuleId";

	private String dpModuleId;// /The ID of the DPModule used for decryption.
	private String ra;// /Random Number passed to the decryption.
	private String ra1;// /Random Number passed to the decryption.
	private String ra2;// /Random Number passed to the decryption.
	private int pki;// 	Public Key Index passed to the decryption.
	private int pki1;// 	Public Key Index passed to the decryption.
	private int pki2;// 	Public Key Index passed to the decryption.

	/**
	 * True only when the map exists and holds a non-empty DPModuleId, which is the key transform
	 * needs to pick a module.
	 */
	public static boolean isApplicable(Map<String, String> params) {
		return params != null && params.get(PARAM_DP_ID) != null && params.get(PARAM_DP_ID).length() > 0;
	}

	public static DataProtectInterceptor parse(Map<String, String> params) {
		DataProtectInterceptor c = new DataProtectInterceptor();
		c.dpModuleId = params.get(PARAM_DP_ID);
		// Pki values arrive as strings; each field's current value, 0 on a fresh object, is handed
		// to TypeUtil.parseInt as its second argument.
		c.pki=TypeUtil.parseInt(params.get("Pki"), c.pki);
		c.ra = params.get("Ra");
		c.pki1=TypeUtil.parseInt(params.get("Pki1"), c.pki1);
		c.ra1 = params.get("Ra1");
		c.pki2=TypeUtil.parseInt(params.get("Pki2"), c.pki2);
		c.ra2 = params.get("Ra2");
		return c;
	}

	/**
	 * Removes exactly the seven keys that parse reads, so later code working on the same map no
	 * longer sees them.
	 */
	private static void cleanupParams(Map<String, String> params) {
		if(params != null) {
			params.remove(PARAM_DP_ID);
			params.remove("Pki");
			params.remove("Ra");
			params.remove("Pki1");
			params.remove("Ra1");
			params.remove("Pki2");
			params.remove("Ra2");
		}
	}

	public String getDPModuleId() {
		return dpModuleId;
	}

	public int getPki() {
		return pki;
	}

	public String getRa() {
		return ra;
	}

	public int getPki1() {
		return pki1;
	}

	public String getRa1() {
		return ra1;
	}

	public int getPki2() {
		return pki2;
	}

	public String getRa2() {
		return ra2;
	}

	/**
	 * Slots 1 and 2 map to Pki1 and Pki2; any other value, including 0 or a negative number, falls
	 * back to Pki. getRa(int) uses the same mapping.
	 */
	public int getPki(int i) {
		switch(i) {
			case 1: return this.getPki1();
			case 2: return this.getPki2();
			default: return this.getPki();
		}
	}

	public String getRa(int i) {
		switch(i) {
			case 1: return this.getRa1();
			case 2: return this.getRa2();
			default: return this.getRa();
		}
	}

	public static String transform(ISession session, Map<String, String> params, int i, String passwd) throws DataProtectionException {
		String[] rs = transform(session, params, new int[] {i}, new String[] {passwd});
		return rs[0];
	}

	/**
	 * index and passwds are parallel: index[j] picks the Pki/Ra slot for passwds[j], so index must
	 * be at least as long as passwds. For example index {0, 2} with two values decrypts the first
	 * with Pki/Ra and the second with Pki2/Ra2.
	 */
	public static String[] transform(ISession session, Map<String, String> params, int[] index, String[] passwds) throws DataProtectionException {
		DataProtectInterceptor c = parse(params);
		String[] rs = new String[passwds.length];
		for(int j = 0; j < rs.length; j++) {
			int i = index[j];
			String pwd = passwds[j];
			// The whole map, still holding the data-protection keys, is passed on to the decrypt
			// call.
			byte[] bb = J2seServerContext.getInstance().getDataProtectionService().decrypt(session, c.getDPModuleId(), pwd, c.getPki(i), c.getRa(i), params);
			rs[j] = EncodingUtil.toString(bb);
		}
		// Reached only when every decryption succeeded; if one throws, the map keeps its
		// data-protection keys.
		DataProtectInterceptor.cleanupParams(params);
		return rs;
	}

	public static String[] transformR(ISession session, Map<String, String> params, int[] index, String[] passwds) {
		try {
			return transform(session, params, index, passwds);
		} catch (DataProtectionException e) {
			throw new SystemException.JavaRuntimeException("Failed to transform encrypted value", e);
		}
	}

	public static String transformR(ISession session, Map<String, String> params, int i, String passwd) {
		try {
			return transform(session, params, i, passwd);
		} catch (DataProtectionException e) {
			throw new SystemException.JavaRuntimeException("Failed to transform encrypted value", e);
		}
	}

	/**
	 * Decryption runs at once in the CredWrapper constructor, so a failure surfaces here as a
	 * runtime exception rather than on a later getPassword call.
	 */
	public static ICredential transformR(ISession session, Map<String, String> params, int i, ICredential wrapped) {
		return new CredWrapper(session, params, i, wrapped);
	}

	/**
	 * Exposes the decrypted password while delegating the certificate to the wrapped credential.
	 */
	private static class CredWrapper implements ICredential {
		private ICredential wrapped;
		private Password pwdx;

		CredWrapper(ISession session, Map<String, String> params, int i, ICredential wrapped) {
			super();
			this.wrapped = wrapped;
			// The wrapped password's clear value is treated as ciphertext and passed to
			// decryption.
			String cipher = wrapped.getPassword().getClearValue();
			String clear = DataProtectInterceptor.transformR(session, params, i, cipher);
			this.pwdx = new Password(clear);
		}

		@Override
		public Password getPassword() {
			return this.pwdx;
		}

		@Override
		public X509Certificate getX509Certificate() throws AuthenticationException {
			return this.wrapped.getX509Certificate();
		}
		
	}
}
