package com.galtenex.am.dp.android;

/**
 * <p>메시지를 해독하는 중 처리 과정이 잘못 되었을 때 발생하는 예외</p>
 */
public class EncryptedMessageException extends Exception
{
	private static final long serialVersionUID = 1L;
	public EncryptedMessageException() { }
	public EncryptedMessageException(String msg)
	{
		super(msg);
	}
}
