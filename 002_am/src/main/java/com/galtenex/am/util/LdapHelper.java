/*
 * Normalizes an LDAP distinguished name by parsing it with LdapDnParser and upper-casing the
 * parsed form, turning a parse failure into an IllegalArgumentException that quotes the DN.
 */
package com.galtenex.am.util;

import javax.naming.Name;
import javax.naming.NamingException;

import org.apache.directory.shared.ldap.name.LdapDnParser;

public class LdapHelper {

    public static final String normalizeDN(final String dn) {
        try {
            final Name nm = LdapDnParser.getNameParser().parse(dn);
            return nm.toString().toUpperCase(); // compare DNs in upper-case form
        } 
        catch (final NamingException e) {
            throw new IllegalArgumentException("DN, " + dn + ", is invalid (it cannot be normalized)");
        }
    }
    
    public static void main(String[] args) {
    }
}
