// Stand-in for VASCO Message SDK (com.vasco.message.exception.MessageSDKException): raised when a
// transaction message body cannot be built from the arguments given.
package com.vasco.message.exception;

public class MessageSDKException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageSDKException(String message) {
		super(message);
	}
}
