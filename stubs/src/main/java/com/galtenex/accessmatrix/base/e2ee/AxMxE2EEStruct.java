// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.e2ee): the parts of an
// end-to-end encrypted password as the client sends it, "E2EE_SID,RPIN" or, to change a password,
// "E2EE_SID,RPINNEW,RPIN2". Each RPIN is the client's encrypted PIN block in hex, its parts joined
// by ':' (e.g. "oaep:pin" or "ePin:ePinC"). In place of an RPIN the client sends "INVALIDPIN" for a
// PIN its own checks rejected; any other text that is not hex and ':' is a malformed RPIN.
package com.galtenex.accessmatrix.base.e2ee;

public class AxMxE2EEStruct {

	public static final String INVALID_PIN = "INVALIDPIN";
	public static final int RC_OK = 0;
	public static final int RC_MALFORMED = 1;

	/** Never null; empty when not given. */
	public String sid = "";
	/** Never null; empty when not given or not valid. */
	public String rpin1 = "";
	public String rpin2 = "";
	public boolean invalidPin1;
	public boolean invalidPin2;
	public int retCode1 = RC_OK;
	public int retCode2 = RC_OK;

	public static AxMxE2EEStruct parseRPIN(String value) {
		AxMxE2EEStruct s = new AxMxE2EEStruct();
		if (value == null) {
			return s;
		}
		String[] parts = value.split(",", 3);
		s.sid = parts[0].trim();
		if (parts.length > 1) {
			String p = parts[1].trim();
			if (INVALID_PIN.equals(p)) {
				s.invalidPin1 = true;
			} else if (isPinBlock(p)) {
				s.rpin1 = p;
			} else {
				s.retCode1 = RC_MALFORMED;
			}
		}
		if (parts.length > 2) {
			String p = parts[2].trim();
			if (INVALID_PIN.equals(p)) {
				s.invalidPin2 = true;
			} else if (isPinBlock(p)) {
				s.rpin2 = p;
			} else {
				s.retCode2 = RC_MALFORMED;
			}
		}
		return s;
	}

	/**
	 * Only hex digits and ':' (an empty text counts: a missing RPIN).
	 */
	private static boolean isPinBlock(String p) {
		for (int i = 0; i < p.length(); i++) {
			char c = p.charAt(i);
			if (c != ':' && !(c >= '0' && c <= '9') && !(c >= 'a' && c <= 'f') && !(c >= 'A' && c <= 'F')) {
				return false;
			}
		}
		return true;
	}
}
