package com.galtenex.am.core.auth;

import java.math.BigInteger;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;

/**
 * The values of a client certificate that CertificateDNLookup matches against a user store
 * attribute. The certificate filter names either a getter of this class ("Subject" calls
 * getSubject) or one component of the subject or issuer DN, as the DN prefix followed by the
 * attribute type, e.g. "SubjectDN.CN" or "IssuerDN.O".
 */
public class Certificate {

	static Logger logger = Logger.getLogger(Certificate.class);

	public static final String COMPONENT_OF_SUBJECT_DN = "SubjectDN.";
	public static final String COMPONENT_OF_ISSUER_DN = "IssuerDN.";

	/**
	 * Names given to attribute types that RFC 2253 would otherwise print as OIDs.
	 */
	private static final Map<String, String> OID_NAMES = new HashMap<String, String>();
	static {
		// Without these, RFC 2253 prints the type as a dotted OID; getEmail depends on the e-mail
		// entry to find "emailaddress".
		OID_NAMES.put("1.2.840.113549.1.9.1", "EMAILADDRESS");
		OID_NAMES.put("2.5.4.5", "SERIALNUMBER");
		OID_NAMES.put("2.5.4.4", "SURNAME");
		OID_NAMES.put("2.5.4.42", "GIVENNAME");
		OID_NAMES.put("2.5.4.12", "TITLE");
	}

	private final X509Certificate cert;

	/**
	 * The DN components by COMPONENT_OF_SUBJECT_DN and COMPONENT_OF_ISSUER_DN: for each, the
	 * values by attribute type in lower case (cn, ou, o, emailaddress...). When a type occurs more
	 * than once, the first (most specific) value is kept.
	 */
	private final Map<String, Map<String, String>> dnKeyPairMap = new HashMap<String, Map<String, String>>();

	public Certificate(X509Certificate cert) {
		this.cert = cert;
		// cert is set first because getSubject and getIssuer read it; both maps are built once,
		// here.
		dnKeyPairMap.put(COMPONENT_OF_SUBJECT_DN, toComponentMap(getSubject()));
		dnKeyPairMap.put(COMPONENT_OF_ISSUER_DN, toComponentMap(getIssuer()));
	}

	/**
	 * The subject DN in RFC 2253 form.
	 */
	public String getSubject() {
		return cert.getSubjectX500Principal().getName(X500Principal.RFC2253, OID_NAMES);
	}

	/**
	 * The issuer DN in RFC 2253 form.
	 */
	public String getIssuer() {
		return cert.getIssuerX500Principal().getName(X500Principal.RFC2253, OID_NAMES);
	}

	/**
	 * The serial number in hexadecimal.
	 */
	public String getSerialNumber() {
		BigInteger serial = cert.getSerialNumber();
		// The hex keeps no leading zeros, e.g. serial 255 gives "ff".
		return serial == null ? null : serial.toString(16);
	}

	/**
	 * The e-mail address of the subject: the emailAddress component of the subject DN, else the
	 * first RFC 822 name of the subject alternative names; null when there is none.
	 */
	public String getEmail() {
		// Found only because OID_NAMES names the e-mail OID and toComponentMap lowers the type.
		String email = dnKeyPairMap.get(COMPONENT_OF_SUBJECT_DN).get("emailaddress");
		if (email != null) {
			return email;
		}
		try {
			Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
			if (altNames != null) {
				for (List<?> altName : altNames) {
					// 1 = rfc822Name
					if (((Integer) altName.get(0)).intValue() == 1) {
						return (String) altName.get(1);
					}
				}
			}
		} catch (CertificateParsingException e) {
			// An unreadable extension is logged and treated as no e-mail, giving null.
			logger.warn("Failed to read subject alternative names of certificate: " + e.getMessage());
		}
		return null;
	}

	public Map<String, Map<String, String>> getDNKeyPairMap() {
		// The map itself, not a copy, so changes by the caller affect later lookups.
		return dnKeyPairMap;
	}

	private static Map<String, String> toComponentMap(String dn) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			for (Rdn rdn : new LdapName(dn).getRdns()) {
				// LdapName lists the RDNs from the last (least specific) to the first, so a later
				// RDN of the same type replaces an earlier one.
				map.put(rdn.getType().toLowerCase(), String.valueOf(rdn.getValue()));
			}
		} catch (InvalidNameException e) {
			// An unparsable DN gives an empty map, so every component lookup on it returns null.
			logger.warn("Failed to parse DN [" + dn + "]: " + e.getMessage());
		}
		return map;
	}
}
