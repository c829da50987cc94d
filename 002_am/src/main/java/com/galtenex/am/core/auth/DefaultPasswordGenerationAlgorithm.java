package com.galtenex.am.core.auth;

import com.galtenex.am.util.EncodingUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

/**
 * Default implementation for password generation.
 */
public class DefaultPasswordGenerationAlgorithm
implements IPasswordGenerationAlgorithm
{
	static Logger logger = Logger.getLogger(DefaultPasswordGenerationAlgorithm.class);
			
	/**
	 * Return a password derived from the seeds and server random of the given spec.
	 * 
	 * @param spec Specification for password generation
	 */
	@Override
	public String generatePassword(PasswordGenerationSpec spec)
	{
		String charSet = spec.getPwdFormat().getCharSet();
		String[] params = spec.getSeeds().toStringArray();
		String serverRandom = spec.getServerGeneratedRandomNumber();
		
		return create(charSet, spec.getLength(), params, serverRandom);
	}
	
	private final String create(String charSet, int len, String params[], String ra)
	{
		String baseString = charSet;
		byte[] charBytes = EncodingUtil.toBytes(baseString);
		int arrayLen = charBytes.length;

		String inputString = createInputString(params, ra);
		short[] otpIndexArray = createOtpIndexArray(len, inputString);

		/* Construct the OTP. */
		byte[] otp = new byte[len];
		for (int i = 0; i < len; i++)
		{
			// Each folded index is reduced modulo the character-set size, so any index picks a
			// valid character; sets whose size does not divide 256 favour their earlier
			// characters.
			otp[i] = charBytes[otpIndexArray[i] % arrayLen];
		}

		return EncodingUtil.toString(otp);
	}

	/**
	 * create input string for SHA-256 by concatenating parameters and
	 * server random (if provided).
	 * @param params list of parameters
	 * @param ra server random (if available)
	 * @return input string for SHA-256
	 */
	private final String createInputString(String[] params, String ra)
	{
		StringBuffer input = new StringBuffer(1024);
		
		/* Concatenate all OTP seeds into message i.e., StringBuffer */
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
			{
				input.append(params[i]);
			}
		}

		/* Concatenate the server random to the message */
		if (ra != null) {
			input.append(ra);
		}
		
		// Empty seeds still pass as long as one of params or ra is non-null; only both null is
		// rejected.
		if (params == null && ra == null) {
			throw new IllegalArgumentException("Invalid parameters to create OTP");
		}

		return input.toString();
	}
	
	private final short[] createOtpIndexArray(int len, String inputStr) {
		if (len < 1) {
			throw new IllegalArgumentException("Invalid OTP length setting: " + len);
		}
		
		// get SHA-256 digest into byte[]
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			logger.error(e);
		}
		// If SHA-256 is unavailable md is still null here and this line throws
		// NullPointerException.
		byte[] hash = md.digest(EncodingUtil.toBytes(inputStr));
		
		// fold the hash into len slots; if there is a remainder - pad it with 0xFF
		short[] otpIndexArray = new short[len];
		
		/* Now, perform the xor */
		if (hash.length % len == 0) {
			for (int i = 0; i < hash.length; i++) {
				// Bytes are masked to 0..255 before XOR, so each slot stays within 0..255.
				otpIndexArray[i % len] ^= hash[i] & 0xFF;
			}
		} else {
			// Pads the 32-byte digest up to a multiple of len with 0xFF. Example len 6: 32 + 6 - 2
			// = 36 bytes, so the last four folded bytes are 0xFF.
			int nLen = hash.length + len - hash.length % len;
			byte[] nHash = new byte[nLen];
			
			System.arraycopy(hash, 0, nHash, 0, hash.length);
			for (int i = hash.length; i < nLen; i++) {
				nHash[i] = (byte)0xFF;
			}
			
			for (int i = 0; i < nHash.length; i++) {
				otpIndexArray[i % len] ^= nHash[i] & 0xFF;
			}
		}
		
		/* Make sure all indices are non-negative. */		
		for (int i = 0; i < otpIndexArray.length; i++) {
			// Inputs are masked to 0..255, so this branch never triggers.
			if (otpIndexArray[i] < 0) {
				otpIndexArray[i] += 0x100;
			}
		}
		
		return otpIndexArray;
	}
}
