package com.galtenex.am.core.privpwd;

import java.io.Serializable;

import javax.naming.SizeLimitExceededException;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;

import org.apache.log4j.Logger;

/**
 * Builds the value of the LDAP password modify extended operation: a SEQUENCE holding the user
 * identity, an optional old password and the new password.
 */
public class OpenLDAPModifyPasswordRequest implements ExtendedRequest, Serializable {
    Logger logger = Logger.getLogger(OpenLDAPModifyPasswordRequest.class);

    public static final String LDAP_EXOP_X_MODIFY_PASSWD = "1.3.6.1.4.1.4203.1.11.1";

    private static final byte LDAP_TAG_EXOP_X_MODIFY_PASSWD_ID = (byte) 0x80;
    private static final byte LDAP_TAG_EXOP_X_MODIFY_PASSWD_NEW = (byte) 0x82;
    private static final byte LDAP_TAG_EXOP_X_MODIFY_PASSWD_OLD = (byte) 0x81;

    private String mDn = null;

    private String mNewPassword = null;

    private String mOldPassword = null;

    /**
     * This is the constructor for the ModifyPasswordRequest.
     * 
     * @param dn The DN of the entry for which to change the password
     * @param newPassword is the new password to be set.
     * @param oldPassword is the old password. (Can be null)
     * @exception java.lang.NullPointerException thrown when dn is null
     */
    public OpenLDAPModifyPasswordRequest(String dn, String oldPassword, String newPassword)
            throws java.lang.NullPointerException,
            javax.naming.SizeLimitExceededException {
        int dnlen;
        int newPasslen;
        int oldPasslen;

        // If old Password is null, create a new string that is of 0 length
        if (oldPassword == null) {
            logger.debug("old Password is null, convert to empty string");
            oldPassword = "";
        }

        // A null DN is rejected
        if (dn == null) {
            throw new java.lang.NullPointerException("dn cannot be null");
        }

        // If new Password is null, create a new string that is of 0 length
        if (newPassword == null) {
            logger.debug("new Password is null, convert to empty string");
            newPassword = "";
        }

        dnlen = dn.length();
        newPasslen = newPassword.length();
        oldPasslen = oldPassword.length();

        // Six covers the sequence header plus the tag and length bytes of the dn and the new
        // password. Example: dn 20, new 8, old 0 gives 34.
        int totallen = 6 + dnlen + newPasslen + oldPasslen;

        if (dnlen <= 0)
            throw new javax.naming.SizeLimitExceededException("dn cannot be 0 length");

        if (dnlen > 255)
            throw new javax.naming.SizeLimitExceededException("dn cannot be larger then 255 characters");

        if (newPasslen <= 0) {
            logger.warn("new password length = 0");
        }

        if (oldPasslen <= 0) {
            logger.warn("old password length = 0");
        }
        if (newPasslen > 255) {
            throw new javax.naming.SizeLimitExceededException("password cannot be larger then 255 characters");
        }

        if (oldPasslen > 255) {
            throw new javax.naming.SizeLimitExceededException("password cannot be larger then 255 characters");
        }

        // The whole value must stay within 255. The check
        // counts chars, while encoding counts bytes.
        if (totallen > 255)
            throw new javax.naming.SizeLimitExceededException("the length of the dn + the lengh of the password" +
                    " cannot exceed 255 characters");

        mDn = dn;
        mNewPassword = newPassword;
        mOldPassword = oldPassword;
    }

    public String getID() {
        return LDAP_EXOP_X_MODIFY_PASSWD;
    }

    public byte[] getEncodedValue() {

        // getBytes uses the platform default charset, so non-ASCII text can need more bytes than
        // the char counts checked in the constructor.
        byte[] newPassword = mNewPassword.getBytes();
        byte[] oldPassword = mOldPassword.getBytes();

        byte[] dn = mDn.getBytes();

        // Eight instead of six adds the tag and length bytes of the old password element.
        int seqLength = 6;
        if (oldPassword.length != 0) {
            seqLength = 8;
        }
        int extraLength = extraLengthBytes(dn.length) + extraLengthBytes(newPassword.length)
                + extraLengthBytes(oldPassword.length);
        int contentLength = seqLength - 2 + extraLength + dn.length + newPassword.length + oldPassword.length;
        // Allocate a berEncoded buffer for the password
        byte berEncoded[] = new byte[2 + extraLengthBytes(contentLength) + contentLength];

        int j = 0;
        berEncoded[j++] = 0x30; // Mark header
        int bodyLength = 4;
        if (oldPassword.length != 0) {
            bodyLength = 6;
        }
        // Body length excludes the sequence tag and length bytes. Example: dn 20, old 0, new 8 gives
        // 4+20+8 = 32.
        j = putLength(berEncoded, j, bodyLength + extraLength + dn.length + newPassword.length + oldPassword.length); // datalength

        berEncoded[j++] = LDAP_TAG_EXOP_X_MODIFY_PASSWD_ID;
        j = putLength(berEncoded, j, dn.length);
        System.arraycopy(dn, 0, berEncoded, j, dn.length);
        j += dn.length;

        // The old password element is left out entirely when it is empty, which keeps the buffer
        // sizing above consistent.
        if (mOldPassword != null && mOldPassword.length() > 0 && !mOldPassword.equals("")) {
            logger.debug("Old password is not null");
            berEncoded[j++] = LDAP_TAG_EXOP_X_MODIFY_PASSWD_OLD;
            j = putLength(berEncoded, j, oldPassword.length);
            System.arraycopy(oldPassword, 0, berEncoded, j, oldPassword.length);
            j += oldPassword.length;
        }

        berEncoded[j++] = LDAP_TAG_EXOP_X_MODIFY_PASSWD_NEW;
        j = putLength(berEncoded, j, newPassword.length);
        System.arraycopy(newPassword, 0, berEncoded, j, newPassword.length);
        j += newPassword.length;
        return berEncoded;
    }

    private static int extraLengthBytes(int len) {
        return len > 255 ? 2 : (len > 127 ? 1 : 0);
    }

    private static int putLength(byte[] buf, int j, int len) {
        if (len > 255) {
            buf[j++] = (byte) 0x82;
            buf[j++] = (byte) (len >> 8);
        } else if (len > 127) {
            buf[j++] = (byte) 0x81;
        }
        buf[j++] = (byte) len;
        return j;
    }

    public ExtendedResponse createExtendedResponse(String id, byte[] berValue,
            int offset, int length) {
        // No response object is built, so callers receive null as the extended response.
        return null;
    }
}
