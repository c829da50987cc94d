/*
 * Builds an LDAP password-change extended request for JNDI from a user DN, base DN, old and new
 * password. getEncodedValue joins the two DNs and hands the encoding to
 * OpenLDAPModifyPasswordRequest, and getID returns the fixed identifier sent with those bytes.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.exception.UCMException;

import javax.naming.NamingException;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;

import org.apache.log4j.Logger;

/**
 * It represents an extended request to modify password of LDAP resource specified
 * in RFC 3062.
 *
 */

public class LdapRFC3062 implements ExtendedRequest {
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(LdapRFC3062.class);

    private String userDN;
    private String oldPassword;
    private String newPassword;
    private String baseDN;

    /**
     * Note the argument order: base DN comes second, before the old and new passwords.
     */
    public LdapRFC3062(String userDN, String baseDN, String oldPassword, String newPassword) {
        this.userDN = userDN;
        this.baseDN = baseDN;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    public ExtendedResponse createExtendedResponse(String id, byte[] berValue, int offset, int length) throws NamingException {
        // Can be implemented to get the real response from LDAP server
        return null;
    }

    @Override
    public byte[] getEncodedValue() {
        MethodLogger ml = MethodLogger.enter(logger, "LdapRFC3062:getEncodedValue", baseDN);
        byte[] encodedValue = null;
        try {
            logger.info("Complete DN : " + userDN + "," + baseDN);
            // The user DN is a relative part joined to the base with a comma, e.g. "cn=user1" and
            // "ou=people,dc=example" give "cn=user1,ou=people,dc=example".
            String completeDN = userDN + "," + baseDN;
            // encoding request for openldap
            OpenLDAPModifyPasswordRequest ldapRfc3062 = new OpenLDAPModifyPasswordRequest(completeDN, oldPassword, newPassword);
            encodedValue = ldapRfc3062.getEncodedValue();
        } catch (Exception e) {
            logger.error("Encode value error. Message : " + e.getLocalizedMessage());
            throw new UCMException("Encode value error. Message : " + e.getLocalizedMessage(), e);
        } finally {
            ml.exit();
        }

        return encodedValue;
    }

    @Override
    public String getID() {
        // A constant identifier, the same on every call.
        return "1.3.6.1.4.1.4203.1.11.1";   // required OID
    }

}
