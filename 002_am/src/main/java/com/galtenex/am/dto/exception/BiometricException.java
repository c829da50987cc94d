/*
 * Checked exceptions for biometric template failures, built on BaseException with code 51000. Four
 * nested final subclasses change only getCode, to 51001–51004, and keep all three constructor
 * forms. Because BaseException.toSoapExceptionBean calls getCode, each subtype reaches a SOAP
 * client as its own number.
 */
package com.galtenex.am.dto.exception;

public class BiometricException extends BaseException
{
	/**
	 * The implicit BaseException() call sets the message to "", so getMessage returns an empty
	 * string rather than null here.
	 */
	public BiometricException()
	{
	}

	public BiometricException(String msg)
	{
		super(msg);
	}

	/**
	 * Keeps the cause. BaseException.extractBaseException walks getCause links, so it still finds
	 * this exception when another exception wraps it.
	 */
	public BiometricException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	private static final long serialVersionUID = 8567976601197333298L;

	@Override
	public int getCode() {
		return 51000;
	}
	
	/**
	 * Final, so code 51001 can't be changed by a further subclass. The three sibling classes below
	 * follow the same pattern.
	 */
	public static final class TemplateDecodeFailed extends BiometricException
	{
		public TemplateDecodeFailed()
		{
			super();
		}
		public TemplateDecodeFailed(String msg)
		{
			super(msg);
		}
		public TemplateDecodeFailed(String msg, Throwable cause)
		{
			super(msg, cause);
		}
		private static final long serialVersionUID = 1L;
		@Override
		public int getCode() {
			return 51001;
		}
	}
	
	public static final class ErollmentWithExistTemplateException extends BiometricException
	{
		public ErollmentWithExistTemplateException()
		{
			super();
		}
		public ErollmentWithExistTemplateException(String msg)
		{
			super(msg);
		}
		public ErollmentWithExistTemplateException(String msg, Throwable cause)
		{
			super(msg, cause);
		}
		private static final long serialVersionUID = 1L;
		@Override
		public int getCode() {
			return 51002;
		}
	}
	
	public static final class TemplateNotFoundException extends BiometricException
	{
		public TemplateNotFoundException()
		{
			super();
		}
		public TemplateNotFoundException(String msg)
		{
			super(msg);
		}
		public TemplateNotFoundException(String msg, Throwable cause)
		{
			super(msg, cause);
		}
		private static final long serialVersionUID = 1L;
		@Override
		public int getCode() {
			return 51003;
		}
	}
	
	public static final class InvalidTemplateException extends BiometricException
	{
		public InvalidTemplateException()
		{
			super();
		}
		public InvalidTemplateException(String msg)
		{
			super(msg);
		}
		public InvalidTemplateException(String msg, Throwable cause)
		{
			super(msg, cause);
		}
		private static final long serialVersionUID = 1L;
		@Override
		public int getCode() {
			return 51004;
		}
	}
	
	
}
