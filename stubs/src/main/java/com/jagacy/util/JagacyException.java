// Stand-in for Jagacy TN3270 (com.jagacy.util.JagacyException): thrown by the Session3270
// stand-in, which reaches no mainframe.
package com.jagacy.util;

public class JagacyException extends Exception {

	private static final long serialVersionUID = 1L;

	public JagacyException(String message) {
		super(message);
	}
}
