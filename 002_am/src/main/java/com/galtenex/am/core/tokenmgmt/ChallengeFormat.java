/*
 * Lists the supported challenge formats. Each pairs a PSKC value encoding with a one-letter format
 * prefix and a minimum and maximum length. The only constant is an 8-digit decimal challenge.
 * valueOf(encoding, min, max) performs the reverse lookup.
 */
package com.galtenex.am.core.tokenmgmt;

import ietf.params.xml.ns.keyprov.pskc.ValueFormatType;

public enum ChallengeFormat {
	NUMERIC_8_DIGIT(ValueFormatType.DECIMAL, "N", 8l, 8l);

	private final ValueFormatType encoding;
	private final String formatPrefix;
	private final long min, max;

	ChallengeFormat(ValueFormatType encoding, String formatPrefix, long min, long max) {
		this.encoding = encoding;
		this.formatPrefix = formatPrefix;
		this.min = min;
		this.max = max;
	}

	public ValueFormatType getEncoding() {
		return encoding;
	}

	public String getFormatPrefix() {
		return formatPrefix;
	}

	public long getMin() {
		return min;
	}

	public long getMax() {
		return max;
	}

	/**
	 * Every field must match exactly, and the constants are checked in declaration order. For
	 * example, (DECIMAL, 8, 8) gives NUMERIC_8_DIGIT, while (DECIMAL, 6, 8) throws
	 * IllegalArgumentException.
	 */
	public static ChallengeFormat valueOf(ValueFormatType encoding, long min, long max) {
		for (ChallengeFormat crf : ChallengeFormat.values()) {
			if (crf.encoding == encoding && crf.min == min && crf.max == max) {
				return crf;
			}
		}
		throw new IllegalArgumentException("Challenge format not found");
	}
}
