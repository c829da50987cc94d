/*
 * Builds and parses a stored value string of the form [keyIndex:]S|U:value, where the middle
 * marker records whether the value is salted. The build constructors compose the stored form from
 * a clean value, and the parse constructors split a stored form back into its parts. A missing key
 * index marks the value as AM4 migration data. The static helpers parse whole arrays, and
 * getPrintedTPV masks long values for output.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.dto.exception.AuthenticationException;

public class STPV {

	private static final long serialVersionUID = 1L;
	/**
	 * Salt flag segments: S means salted, U means unsalted.
	 */
	private static String SALT_ON = "S";
	private static String SALT_OFF = "U";
	/**
	 * Sentinel for "no key index". Passed to the int constructor, it drops the index prefix and
	 * marks the value as AM4 migration data.
	 */
	private static int NO_KTPV_INDEX = -1;

	private String cleanTPV;
	private String storedTPV;
	private boolean hasSalt;
	private boolean hasKTPVIndex;
	private boolean isAM4MigrationData;
	/**
	 * Holds "-1" until a constructor replaces it.
	 */
	private String KTPVIndex = new Integer(STPV.NO_KTPV_INDEX).toString();
	private String salt = null;

	/**
	 * Example: value "abc", index 3, salted gives "3:S:abc". Index -1, unsalted gives "U:abc", yet
	 * KTPVIndex is still stored as "-1". The salt is kept but never written into the stored form.
	 */
	public STPV(String cleanTPV, int KTPVIndex, boolean hasSalt, String salt) {
		if (KTPVIndex == STPV.NO_KTPV_INDEX) {
			this.hasKTPVIndex = false;
			this.isAM4MigrationData = true;
		} else {
			this.hasKTPVIndex = true;
			this.isAM4MigrationData = false;
		}
		this.hasSalt = hasSalt;

		StringBuffer result = new StringBuffer();

		if (hasKTPVIndex) {
			result = result.append(new Integer(KTPVIndex).toString()).append(
					":");
		}
		if (this.hasSalt) {
			result.append(SALT_ON).append(":");
		} else {
			result.append(SALT_OFF).append(":");
		}
		result.append(cleanTPV);
		this.storedTPV = result.toString();
		this.cleanTPV = cleanTPV;
		this.KTPVIndex = new Integer(KTPVIndex).toString();
		this.salt = salt;
	}

	/**
	 * Works like the int constructor, except that a null keyId means no index. In that case
	 * KTPVIndex is left null.
	 */
	public STPV(String cleanTPV, String keyId, boolean hasSalt, String salt) {
		if (keyId == null) {
			this.hasKTPVIndex = false;
			this.isAM4MigrationData = true;
		} else {
			this.hasKTPVIndex = true;
			this.isAM4MigrationData = false;
		}
		this.hasSalt = hasSalt;

		StringBuffer result = new StringBuffer();

		if (hasKTPVIndex) {
			result = result.append(keyId).append(":");
		}
		if (this.hasSalt) {
			result.append(SALT_ON).append(":");
		} else {
			result.append(SALT_OFF).append(":");
		}
		result.append(cleanTPV);
		this.storedTPV = result.toString();
		this.cleanTPV = cleanTPV;
		this.KTPVIndex = keyId;
		this.salt = salt;
	}

	/**
	 * Examples: "S:abc" gives no index, salted, migration data, the default index and the value
	 * "abc". "3:U:abc" gives index "3", unsalted, value "abc". Four segments are accepted, but the
	 * fourth is ignored. A string without ":" becomes the whole value under the default index.
	 * Because split drops trailing empties, "3:S:" yields two segments without a flag and is
	 * rejected as corrupted.
	 */
	public STPV(String storedTPV, String salt, String defaultKTPVIndex)
			throws AuthenticationException.OtherReasons {
		if (storedTPV == null) {
			throw new AuthenticationException.OtherReasons(
					"storedTPV should not be null");
		}
		this.storedTPV = storedTPV;
		this.salt = salt;

		String[] result = storedTPV.split(":");

		if (result.length == 2
				&& (result[0].trim().equals(SALT_ON) || result[0].trim().equals(SALT_OFF))) {
			this.hasSalt = result[0].trim().equals(SALT_ON);
			this.hasKTPVIndex = false;
			this.isAM4MigrationData = true;
			this.KTPVIndex = defaultKTPVIndex;
			this.cleanTPV = result[1].trim();
		} else if (result.length > 1) {
			if (result.length != 3 && result.length != 4) {
				throw new AuthenticationException.OtherReasons(
						"The stored TPV format is corrupted.");
			}
			this.KTPVIndex = result[0].trim();
			// A middle segment that is neither S nor U leaves hasSalt at its default of false.
			if (result[1].trim().equals(SALT_ON)) {
				this.hasSalt = true;
			} else if (result[1].trim().equals(SALT_OFF)) {
				this.hasSalt = false;
			}
			this.hasKTPVIndex = true;
			this.isAM4MigrationData = false;
			this.cleanTPV = result[2].trim();
		} else {
			this.cleanTPV = storedTPV;
			this.storedTPV = storedTPV;
			this.hasKTPVIndex = true;
			this.KTPVIndex = defaultKTPVIndex;
			this.hasSalt = false;
			this.isAM4MigrationData = true;
		}
	}

	/**
	 * Uses "-1" as the default key index.
	 */
	public STPV(String storedTPV, String salt)
			throws AuthenticationException.OtherReasons {
		this(storedTPV, salt, new Integer(STPV.NO_KTPV_INDEX).toString());
	}

	/**
	 * Parses the string fully, so null or corrupted input throws here just as the constructor
	 * does.
	 */
	public static boolean isAM4MigratedData(String storeTPV)
			throws AuthenticationException.OtherReasons {
		STPV s = new STPV(storeTPV, null, new Integer(STPV.NO_KTPV_INDEX)
				.toString());
		return s.isAM4MigrationData;
	}

	public String getCleanTPV() {
		return this.cleanTPV;
	}

	public String getStoredTPV() {
		return this.storedTPV;
	}

	public boolean getIsAM4MigrationData() {
		return this.isAM4MigrationData;
	}

	public boolean getHasSalt() {
		return this.hasSalt;
	}

	public boolean getHasKTPVIndex() {
		return this.hasKTPVIndex;
	}

	public String getKTPVIndex() {
		return this.KTPVIndex;
	}

	/**
	 * The salt is returned only for salted values that carry a key index. Otherwise the result is
	 * null.
	 */
	public String getSaltIfNotAM4Data() {
		if (isAM4MigrationData == false && this.getHasSalt()) {
			return this.salt;
		} else {
			return null;
		}
	}

	/**
	 * The same salt and default index apply to every entry. The first malformed entry throws, and
	 * no partial array is returned.
	 */
	public static STPV[] splitSTPVToTPVArray(String[] tpvConcatenateKTPVIndexArray, String salt,
			final String defaultKTPVIndex)
			throws AuthenticationException.OtherReasons {
		STPV[] result = new STPV[tpvConcatenateKTPVIndexArray.length];

		for (int i = 0; i < tpvConcatenateKTPVIndexArray.length; i++) {
			STPV tpvObj = new STPV(tpvConcatenateKTPVIndexArray[i], salt,
					defaultKTPVIndex);
			result[i] = tpvObj;
		}
		return result;
	}

	/**
	 * Like splitSTPVToTPVArray, but it keeps only each entry's clean value.
	 */
	public static String[] splitSTPVStrArrayToTPVStringArray(String[] tpvConcatenateKTPVIndexArray, String salt,
			final String defaultKTPVIndex)
			throws AuthenticationException.OtherReasons {
		String[] result = new String[tpvConcatenateKTPVIndexArray.length];

		for (int i = 0; i < tpvConcatenateKTPVIndexArray.length; i++) {
			STPV tpvObj = new STPV(tpvConcatenateKTPVIndexArray[i], salt, defaultKTPVIndex);
			result[i] = tpvObj.getCleanTPV();
		}
		return result;
	}

	public static String reverseString(String str) {
		return new StringBuffer(str).reverse().toString();
	}

	public String getPrintedTPV() {
		String TPV = this.cleanTPV;
		return getFormattedTPV(TPV);
	}

	// Masks everything but the first and last 12 characters of a long TPV
	private String getFormattedTPV(String TPV) {
		// Null yields the text "null" rather than throwing.
		if (TPV == null)
			return "null";

		StringBuilder returnTPV = new StringBuilder();

		// Output length always equals the input length. A 30-character value gives 12 kept
		// characters, then 6 asterisks for i 12 to 17, then the last 12 appended at i 18 before
		// the loop breaks. Values of 24 characters or fewer are returned unmasked.
		if (TPV.length() > 24) {

			String first12OfTPV = TPV.substring(0, 12);
			String last12OfTPV = TPV.substring(TPV.length() - 12,
					TPV.length());
			for (int i = 0; i < TPV.length(); i++) {
				if (i == 0) {
					returnTPV.append(first12OfTPV);
				} else {
					if (i == TPV.length() - 12) {
						returnTPV.append(last12OfTPV);
						break;
					} else if (i >= 12) {
						returnTPV.append("*");
					}
				}
			}
		} else {
			returnTPV.append(TPV);
		}
		return returnTPV.toString();
	}
	
	/**
	 * Round trip: key id SPK, salted, yields "SPK:S:" plus the value. Parsing that back gives
	 * index SPK and the same clean value.
	 */
	public static void main(String[] args) throws AuthenticationException.OtherReasons {
		STPV s = new STPV("7A4E6961637430696E574A4C697856726733506362526F7270567645797946356F71433464314C2B654F34737A544E4466456B4876673D3D", "SPK", true, null);
		System.out.println("getStoredTPV " + s.getStoredTPV());
		STPV s1 = new STPV(s.getStoredTPV(), null);
		System.out.println("getCleanTPV " + s1.getCleanTPV());
		System.out.println("getKTPVIndex" + s1.getKTPVIndex());
	}

}
