// Stand-in for Asiasoft YesKey (com.asiasoft.yeskey.exception.IAException): a mobile token could
// not be created. The static field a holds the code of the last failure: 1 invalid seed, 2
// invalid token type, 3 invalid OTP length, 4 invalid OTP period, 5 other invalid parameter.
package com.asiasoft.yeskey.exception;

public class IAException extends Exception {

	private static final long serialVersionUID = 1L;

	public static int a;

	public IAException(int code, String message) {
		super(message);
		a = code;
	}
}
