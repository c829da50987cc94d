/*
 * Checked exception that carries an optional detail message.
 */
package com.galtenex.am.dp.android;

public class OAEPEncodedMsgException extends Exception {
	private static final long serialVersionUID = 1L;
	public OAEPEncodedMsgException() {
		super();
	}
	/**
	 * If OBM_EncryptMessage catches this, getErrorCode reads the two characters after "Error no :
	 * " as the code.
	 */
	public OAEPEncodedMsgException( String msg ) {
		super( msg );
	}
}
