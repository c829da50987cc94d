// Stand-in for VASCO VACMAN Controller (com.vasco.utils.DigipassInfo): the static description of a
// token application read from its blob by AAL2GetTokenInfo. Index: 0 token model, 1 auth mode,
// 2 serial number, 3 application name, 4 algorithm, 5 code word, 6 triple DES, 7 max input fields,
// 8 response length, 9 response type, 10 response checksum, 11 time step used (seconds).
package com.vasco.utils;

public class DigipassInfo {

	private final String[] info;

	DigipassInfo(String[] info) {
		this.info = info;
	}

	/** The field at the given index, or null for an index outside 0..11. */
	public String getInfo(int index) {
		return (index >= 0 && index < info.length) ? info[index] : null;
	}
}
