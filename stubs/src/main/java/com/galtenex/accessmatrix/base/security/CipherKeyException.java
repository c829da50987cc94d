// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.security): a failure
// while encoding, decoding or using a cipher key.
package com.galtenex.accessmatrix.base.security;

public class CipherKeyException extends Exception {

	private static final long serialVersionUID = 1L;

	public CipherKeyException(String message) {
		super(message);
	}
}
