/*
 * Wraps an STPV record and adds the hash algorithm used for its TPV. The algorithm defaults to
 * SHA1 and is carried as an extra colon-separated field of the stored string. One constructor
 * builds a record from its parts and appends the algorithm; the others parse a stored string and
 * read the algorithm back. The remaining accessors delegate to the wrapped STPV.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.auth.safenetE2EE.ISafenetMkII;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.AuthenticationException.OtherReasons;

public class SafenetPHEFT_STPV {
	private static final long serialVersionUID = 1L;
	private String hashAlgorithm = ISafenetMkII.HashAlgorithm.SHA1.name();
	
	private STPV stpv;

	public SafenetPHEFT_STPV(String cleanTPV, int KTPVIndex, boolean hasSalt,
			String salt, String hashAlgorithm) throws OtherReasons {
		
		// The record is first built only to produce its stored string, then rebuilt from that
		// string with ":" and the algorithm appended. With no algorithm given, nothing is appended
		// and SHA1 stays.
		stpv = new STPV(cleanTPV, KTPVIndex, hasSalt, salt);
		StringBuffer storedTPVStrBuffer = new StringBuffer(stpv.getStoredTPV());
		
		if (hashAlgorithm != null && hashAlgorithm.length() > 0)
		{
			storedTPVStrBuffer.append(":").append(hashAlgorithm);
		}
		stpv = new STPV(storedTPVStrBuffer.toString(), salt);
		if (hashAlgorithm != null && hashAlgorithm.length() > 0) {
			this.hashAlgorithm = hashAlgorithm;
		}
	}

	public SafenetPHEFT_STPV(String storedTPV, String salt,
			String defaultKTPVIndex) throws OtherReasons{
		if (storedTPV == null) {
			throw new AuthenticationException.OtherReasons("storedTPV should not be null");
		}
		stpv = new STPV(storedTPV, salt, defaultKTPVIndex);
		String stpvValue = stpv.getStoredTPV();
		// Only a stored value with exactly four colon-separated fields sets the algorithm, taken
		// from the trimmed fourth field; two or three fields keep SHA1.
		String[] stpvValueArry = stpvValue.split(":");
		if (stpvValueArry.length > 1)
		{
			if (stpvValueArry.length == 4)
			{
				hashAlgorithm = stpvValueArry[3].trim();
			} else {
				// unexpected number of fields: keep the default SHA1
			}
		}
		else
		{
			// no hash algorithm stored: SHA1
			this.hashAlgorithm = ISafenetMkII.HashAlgorithm.SHA1.name();
		}
	}

	public SafenetPHEFT_STPV(String storedTPV, String salt)
			throws OtherReasons {
		this(storedTPV, salt, new Integer(-1).toString());
	}

	public static boolean isAM4MigratedData(String storeTPV) throws OtherReasons {
		return STPV.isAM4MigratedData(storeTPV);
	}
	

	public String getCleanTPV() {
		return stpv.getCleanTPV();
	}

	public String getStoredTPV() {
		return stpv.getStoredTPV();
	}

	public boolean getHasSalt() {
		return stpv.getHasSalt();
	}

	public boolean getHasKTPVIndex() {
		return stpv.getHasKTPVIndex();
	}

	public String getKTPVIndex() {
		return stpv.getKTPVIndex();
	}

	public String getSaltIfNotAM4Data() {
		return stpv.getSaltIfNotAM4Data();
	}

	public static SafenetPHEFT_STPV[] splitSTPVToTPVArray(String[] tpvConcatenateKTPVIndexArray, 
			String salt, String defaultKTPVIndex) throws OtherReasons {
		// Builds one record per stored string, all with the same salt and default key index. A
		// parse failure in any element aborts the whole call.
		SafenetPHEFT_STPV[] result = new SafenetPHEFT_STPV[tpvConcatenateKTPVIndexArray.length];
		for (int i = 0; i < tpvConcatenateKTPVIndexArray.length; i++) {
			SafenetPHEFT_STPV tpvObj  = new SafenetPHEFT_STPV(
					tpvConcatenateKTPVIndexArray[i], salt, defaultKTPVIndex);
			result[i] = tpvObj;
		}
		
		return result;
	}

	public static String reverseString(String str) {
		return STPV.reverseString(str);
	}
	
	public String getPrintedTPV() {
		return stpv.getPrintedTPV();
	}

	public String getHashAlgorithm()
	{
		return hashAlgorithm;
	}
}
