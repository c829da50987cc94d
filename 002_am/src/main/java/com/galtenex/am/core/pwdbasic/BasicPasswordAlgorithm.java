package com.galtenex.am.core.pwdbasic;

import com.galtenex.am.core.util.StringEnum;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.Preconditions;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Shared, stateless hasher. Stored form is "{TAG}" + base64(digest || salt), except AM4COMPATIBLE,
 * which has no tag and no salt.
 */
public class BasicPasswordAlgorithm {

    static Logger logger = Logger.getLogger(BasicPasswordAlgorithm.class);

    private static BasicPasswordAlgorithm algorithm = new BasicPasswordAlgorithm();

    /**
     * Lookups pass the same key that getClassName returns; the two strings must stay identical.
     */
    public static class Scheme extends StringEnum {

		private static final long serialVersionUID = 1L;

		private Scheme(String s) {
			super(s);
		}

        public static final Scheme SHA = new Scheme("SHA");  // SHA-1 Algorithm, no salt

        public static final Scheme SSHA = new Scheme("SSHA"); // SHA-1 Algorithm with Salt

        @Deprecated
        public static final Scheme SSHA256 = new Scheme("SSHA256"); // SHA-256 Algorithm, uuid is ignored

        public static final Scheme SSHA256U = new Scheme("SSHA256U"); // SHA-256 Algorithm, can include uuid
        
        public static final Scheme AM4COMPATIBLE = new Scheme("AM4COMPATIBLE"); // untagged SHA-1 hash, can include uuid

        public static Scheme valueOf(String s) {
			return (Scheme)StringEnum.valueOf("com.galtenex.am.core.util.StringEnum", s);
		}
		
		public static List<StringEnum> getAllValues() {
			List<StringEnum> list = StringEnum.getAllValues("com.galtenex.am.core.util.StringEnum");
			// SSHA256 is left out of the listing but stays a constant, so toPasswordHash can still
			// hash and verify "{SSHA256}" values.
			list.remove(SSHA256);
			return list;
		}

		@Override
		public String getClassName() {
			return "com.galtenex.am.core.util.StringEnum";
		}

    }

    public static BasicPasswordAlgorithm getInstance() {
        return algorithm;
    }

    private byte[] generateRandomSalt() {
        // Salt length is 4 bytes. Verification takes whatever bytes follow the digest, so stored
        // hashes with other salt lengths still verify.
        return CryptoUtil.getRandomBytes(4);
    }

    /**
     * Calculate digest for password: digest = H(saltToPrepend || password || saltToAppend) where null salts are
     * omitted, and H denotes the hash digest algorithm.
     *
     * @param pwd password
     * @param saltToPrepend bytes to prepend salt
     * @param saltToAppend bytes to append salt
     * @param digestAlgo digest algorithm (SHA-1, SHA-256, etc.)
     * @param encodingAlgo encoding algorithm (base64, etc.)
     * @param encodeAppendedSalt whether to encode the appended salt after the digest
     * @return password's digest, followed by the appended salt if requested, encoded if an encoding is given
     */
    private byte[] calculateHash(String pwd, byte[] saltToPrepend, byte[] saltToAppend, String digestAlgo, String encodingAlgo, boolean encodeAppendedSalt) {
        try {
            // For auto generating of saltToAppend for password, if the saltToAppend is not supplied.
            if(saltToAppend == null && encodeAppendedSalt) saltToAppend = generateRandomSalt();

            ByteBuffer bb = ByteBuffer.allocate(EncodingUtil.toBytes(pwd).length +
                    (saltToPrepend == null ? 0 : saltToPrepend.length) +
                    (saltToAppend == null ? 0 : saltToAppend.length));

            if(saltToPrepend != null) bb.put(saltToPrepend);
            bb.put(EncodingUtil.toBytes(pwd));
            if(saltToAppend != null) bb.put(saltToAppend);

            byte[] hash = CryptoUtil.digest(digestAlgo, bb.array());
            // SSHA with a 4-byte salt gives 20 + 4 = 24 bytes, which is 32 base64 characters.
            // SSHA256U gives 32 + 4 = 36 bytes, which is 48 characters.
            ByteBuffer bb2 = ByteBuffer.allocate(hash.length + (encodeAppendedSalt && saltToAppend != null ? saltToAppend.length : 0));
            bb2.put(hash);

            if(encodeAppendedSalt)
                bb2.put(saltToAppend);

            byte[] result = bb2.array();

            if(encodingAlgo != null && encodingAlgo.length() > 0)
                result = EncodingUtil.encode(encodingAlgo, result);

            return result;
        } catch (Throwable ex) {
            // Every failure is rethrown unchecked, including an unknown digest or encoding name.
            throw new SystemException.JavaRuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Hash a clear text password using specified hashing scheme and prepend the scheme tag
     * (none for AM4COMPATIBLE). Salted schemes append the salt to the digest.
     *
     * @param hashScheme the hashing scheme to use when hashing pwd
     * @param uuid unique identifier obtained from the user
     * @param pwd the clear text password
     * @param saltToAppend  the salt to append, generated if null for salted schemes
     * @return the hashed password with scheme tag prepended
     */
    public String toPasswordHash(Scheme hashScheme, String uuid, String pwd, byte[] saltToAppend) {
        Preconditions.ensureParametersNotNull(hashScheme, pwd);

        // The 120-character limit is checked before the scheme. verifyPassword therefore throws
        // for longer passwords instead of returning false.
        if(pwd.length() > 120) {
            throw new UnsupportedOperationException("Unsupported password length, length limit=" + 120 + ", length=" + pwd.length());
        }

        String hash = null;
        if(Scheme.SHA.equals(hashScheme)) {
            // "SHA" is the standard JCA alias for SHA-1, so SHA and SSHA use the same digest.
            hash = "{SHA}" + EncodingUtil.toString(calculateHash(pwd, null, null, "SHA", "base64", false));

        } else if(Scheme.SSHA.equals(hashScheme)) {
            hash = "{SSHA}" + EncodingUtil.toString(calculateHash(pwd, null, saltToAppend, "SHA-1", "base64", true));

        } else if(Scheme.SSHA256.equals(hashScheme)) {
            hash = "{SSHA256}" + EncodingUtil.toString(calculateHash(pwd, null, saltToAppend, "SHA-256", "base64", true));

        } else if(Scheme.SSHA256U.equals(hashScheme)) {
            // Hashes uuid || pwd || salt, so the same password verifies only with the same uuid.
            hash = "{SSHA256U}" + EncodingUtil.toString(calculateHash(pwd, EncodingUtil.toBytes(uuid), saltToAppend, "SHA-256", "base64", true));

        } else if(Scheme.AM4COMPATIBLE.equals(hashScheme)) {
        	//untagged hash with the uuid prepended
            hash = EncodingUtil.toString(calculateHash(pwd, EncodingUtil.toBytes(uuid), null, "SHA", "base64", false));

        } else {
            throw new UnsupportedOperationException("Unsupported hash scheme, scheme=" + hashScheme);
        }

        return hash;
    }

    public String toSaltedSHAPasswordHash(String pwd) {
        return toPasswordHash(Scheme.SSHA, null, pwd, null);
    }

    /**
     * Verify a clear text password matches the encrypted password.
     *
     * @param uuid unique identifier obtained from the user
     * @param clearPassword the clear text password given by user
     * @param encryptedPassword the encrypted password that is matched against
     * @return true if it matches and false if it doesn't
     */
    public boolean verifyPassword(String uuid, String clearPassword, String encryptedPassword) {
        Preconditions.ensureParametersNotNull(clearPassword, encryptedPassword);
        return verifyPwd(uuid, clearPassword, encryptedPassword);
    }

    /**
     * Recompute the hash of pwd with the scheme and salt taken from storedPwd -> compare result to storedPwd
     */
    private boolean verifyPwd(String uuid, String pwd, String storedPwd) {
        // A missing or empty stored hash never matches, whatever the clear password is.
        if((storedPwd == null || storedPwd.length() == 0) && (pwd == null || pwd.length() == 0)) return false;
        if(storedPwd == null || storedPwd.length() == 0) return false;

        Object[] tuple = extractSchemeAndSaltFromStoredPwd(storedPwd);
        Scheme hashSchemeFromStoredPwd = (Scheme)tuple[0];
        byte[] appendedSaltBytes = (byte[])tuple[1];
        // Reusing the stored scheme and salt makes the recomputed string equal the stored one,
        // byte for byte, exactly when the password matches.
        String recalcHash = toPasswordHash(hashSchemeFromStoredPwd, uuid, pwd, appendedSaltBytes);

        // isEqual compares the whole arrays rather than stopping at the first differing byte.
        return MessageDigest.isEqual(EncodingUtil.toBytes(recalcHash), EncodingUtil.toBytes(storedPwd));
    }

    /**
     * Will automatically detect the scheme from the tag of the stored password and extract the appended salt.
     * An untagged password is treated as AM4COMPATIBLE.
     * Hard coded digest length: 20 for SSHA, 32 for SSHA256 and SSHA256U; the remaining bytes are the salt.
     */
    private Object[] extractSchemeAndSaltFromStoredPwd(String storedPwd) {
        Scheme hashSchemeFromStoredPwd = null;
        byte[] encodedHash = null;

        // The tag is the text between the first character and the first "}", so "{SSHA}..." yields
        // "SSHA". With no "}" or a leading "}", the value is treated as untagged.
        int i = storedPwd.indexOf("}");
        if(i > 0 && i < storedPwd.length()) {
            hashSchemeFromStoredPwd = Scheme.valueOf(storedPwd.substring(1, i));
            encodedHash = EncodingUtil.toBytes(storedPwd.substring(i + 1));
        } else { //untagged pwd
            hashSchemeFromStoredPwd = Scheme.AM4COMPATIBLE;
            encodedHash = EncodingUtil.toBytes(storedPwd);
        }

        // Unsalted schemes are decoded as well but leave hashLength at 0, so no salt is taken.
        byte[] hashBytes = EncodingUtil.base64Decode(encodedHash);
        int hashLength = 0;
        byte[] appendedSaltBytes = null;

        if(Scheme.SSHA.equals(hashSchemeFromStoredPwd)) {
            hashLength = 20; //SHA-1 digest length
        } else if(Scheme.SSHA256.equals(hashSchemeFromStoredPwd) || Scheme.SSHA256U.equals(hashSchemeFromStoredPwd)) {
            hashLength = 32;
        }

        if(hashLength > 0) {
            // A 24-byte SSHA value yields a 4-byte salt. A decoded value shorter than the digest
            // length throws NegativeArraySizeException.
            appendedSaltBytes = new byte[hashBytes.length - hashLength];
            System.arraycopy(hashBytes, hashLength, appendedSaltBytes, 0, appendedSaltBytes.length);
        }
        return new Object[]{hashSchemeFromStoredPwd, appendedSaltBytes};
    }
}
