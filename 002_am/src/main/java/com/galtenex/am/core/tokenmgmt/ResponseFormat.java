/*
 * Lists the supported OTP response formats, each a value format, a hash name and a code length;
 * there is one constant, 6-digit decimal SHA1. The three-argument valueOf looks through all
 * constants for an exact match and throws IllegalArgumentException when none fits.
 */
package com.galtenex.am.core.tokenmgmt;

import ietf.params.xml.ns.keyprov.pskc.ValueFormatType;

public enum ResponseFormat {
	
	NUMERIC_6_DIGIT_SHA1(ValueFormatType.DECIMAL, "SHA1", 6);

	private final ValueFormatType encoding;
	private final String hashFunction;
	private final long length;

	ResponseFormat(ValueFormatType encoding, String hashFunction, long length) {
		this.encoding = encoding;
		this.hashFunction = hashFunction;
		this.length = length;
	}

	public ValueFormatType getEncoding() {
		return encoding;
	}

	public String getHashFunction() {
		return hashFunction;
	}

	public long getLength() {
		return length;
	}

	public static ResponseFormat valueOf(ValueFormatType encoding, String hashFunction, long length) {
		for (ResponseFormat rf: ResponseFormat.values()) {
			// Encodings compare by identity and hash names by case-sensitive equals: (DECIMAL,
			// "SHA1", 6) returns NUMERIC_6_DIGIT_SHA1, while "sha1" or a null name falls through
			// to the throw.
			if (rf.getEncoding() == encoding && rf.getHashFunction().equals(hashFunction) && rf.getLength() == length) {
				return rf;
			}
		}
		throw new IllegalArgumentException("Response format not found");
	}

}
