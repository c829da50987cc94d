package com.galtenex.am.util;

import com.galtenex.am.core.IKeyInfo;
import com.galtenex.am.dto.exception.DataValidationException;

import java.util.Map;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Crypto helpers beyond {@link CryptoUtil}: crypto descriptors of encrypted values, AES-GCM and
 * random characters by password mask.
 * <p>
 * A password mask has one character per password position:
 * <ul>
 * <li>'9' - a digit</li>
 * <li>'A' - an upper-case letter</li>
 * <li>'a' - a lower-case letter</li>
 * <li>'X' - a letter of either case</li>
 * <li>'N' - a letter or a digit</li>
 * <li>'S' - a special character</li>
 * <li>'*' - a letter, digit or special character</li>
 * </ul>
 */
public final class CryptoUtilEx {

    /** GCM authentication tag length in bits. */
    private static final int GCM_MAC_SIZE = 128;

    private static final String DIGITS = "0123456789";
    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String SPECIAL = "!#$%&*+-./:;<=>?@^_~";

    private CryptoUtilEx() {
    }

    // ---------------------------------------------------------------------
    // Crypto descriptors

    /**
     * Reads the descriptor at the start of an encrypted value, e.g. "{AES,key1}" in
     * "{AES,key1}q83v...". Its end index is where the Base64 cipher text starts.
     *
     * @return the descriptor, or null when the text does not start with one
     */
    public static IKeyInfo.CryptoDescriptor parseCryptoDescriptor(String encryptedText) {
        // The descriptor must start at index 0 of the text.
        if (encryptedText == null || !encryptedText.startsWith("{")) {
            return null;
        }
        // The first '}' ends the descriptor and the first comma inside it splits it, so the
        // algorithm holds neither a comma nor '}', and the key id holds no '}'. For example,
        // "{AES,key1}q83v" gives "AES", "key1" and end index 10.
        int end = encryptedText.indexOf('}');
        if (end < 0) {
            return null;
        }
        String content = encryptedText.substring(1, end);
        int comma = content.indexOf(',');
        if (comma < 0) {
            return null;
        }
        return new IKeyInfo.CryptoDescriptor(content.substring(0, comma), content.substring(comma + 1), end + 1);
    }

    /**
     * The descriptor that values encrypted with the key carry: the key's algorithm and id.
     */
    public static IKeyInfo.CryptoDescriptor getCryptoDescriptor(IKeyInfo keyInfo, Map<String, String> params) {
        // The end index is 0 because this descriptor is built from the key rather than read from
        // text.
        return new IKeyInfo.CryptoDescriptor(keyInfo.getAlgorithm().name(), keyInfo.getKeyId(), 0);
    }

    // ---------------------------------------------------------------------
    // AES-GCM

    /**
     * GCM parameters with a 128-bit tag.
     *
     * @param key the AES key bytes
     * @param associatedText data authenticated but not encrypted
     * @param nonce the IV
     */
    public static AEADParameters getAEADParams(byte[] key, byte[] associatedText, byte[] nonce) {
        // AEADParameters takes the nonce before the associated text, the reverse of this method's
        // parameter order.
        return new AEADParameters(new KeyParameter(key), GCM_MAC_SIZE, nonce, associatedText);
    }

    /**
     * @return the cipher text followed by the authentication tag
     */
    public static byte[] encryptAESGCM(AEADParameters params, byte[] plainText) throws InvalidCipherTextException {
        GCMBlockCipher gcm = new GCMBlockCipher(new AESEngine());
        // True selects encryption. A nonce must not be reused with the same key, since GCM needs a
        // unique nonce per key.
        gcm.init(true, params);
        // The output size is the plain text plus the 16-byte tag, so 20 bytes give 36. doFinal
        // writes the rest and the tag after len, which fills the array.
        byte[] out = new byte[gcm.getOutputSize(plainText.length)];
        int len = gcm.processBytes(plainText, 0, plainText.length, out, 0);
        gcm.doFinal(out, len);
        return out;
    }

    // ---------------------------------------------------------------------
    // Password masks

    /**
     * The characters a mask character stands for, without those in exclusion.
     *
     * @param exclusion characters to leave out; may be null
     * @return the characters, empty for an unknown mask character or when all are excluded
     */
    public static String getCharListByMaskType(char maskType, String exclusion) {
        String chars;
        switch (maskType) {
        case '9':
            chars = DIGITS;
            break;
        case 'A':
            chars = UPPER;
            break;
        case 'a':
            chars = LOWER;
            break;
        case 'X':
            chars = UPPER + LOWER;
            break;
        case 'N':
            chars = UPPER + LOWER + DIGITS;
            break;
        case 'S':
            chars = SPECIAL;
            break;
        case '*':
            chars = UPPER + LOWER + DIGITS + SPECIAL;
            break;
        default:
            chars = "";
        }
        // With no exclusion the full character set is returned unfiltered.
        if (exclusion == null || exclusion.length() == 0) {
            return chars;
        }
        StringBuilder sb = new StringBuilder(chars.length());
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            // Each candidate is tested on its own, so repeated characters in the exclusion do no
            // harm.
            if (exclusion.indexOf(c) < 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * One secure random character per mask character.
     *
     * @throws DataValidationException when a mask character is unknown
     */
    public static char[] generateRandomCharsByMask(String mask) {
        return generateRandomCharsByMask(mask, null);
    }

    /**
     * One secure random character per mask character, never one of the excluded characters.
     *
     * @param exclusion characters to leave out; may be null
     * @throws DataValidationException when a mask character is unknown or has all its characters
     *             excluded
     */
    public static char[] generateRandomCharsByMask(String mask, char[] exclusion) {
        String excluded = exclusion != null ? new String(exclusion) : null;
        char[] result = new char[mask.length()];
        for (int i = 0; i < mask.length(); i++) {
            String chars = getCharListByMaskType(mask.charAt(i), excluded);
            // An empty mask never gets here and gives an empty array.
            if (chars.length() == 0) {
                throw new DataValidationException("Password mask character '" + mask.charAt(i) + "' at position " + i
                        + " is unknown or has all its characters excluded, exclusion=" + excluded);
            }
            // Positions are drawn independently, so the same character may appear more than once.
            result[i] = chars.charAt(CryptoUtil.getSecureRandomInt(chars.length()));
        }
        return result;
    }
}
