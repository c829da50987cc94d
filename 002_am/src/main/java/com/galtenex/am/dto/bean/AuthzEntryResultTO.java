package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Class representing the result of one authorization entry: the result code and its message.
 */
public class AuthzEntryResultTO implements ITransferObject
{
	private static final long	serialVersionUID	= 1L;
	/**
	 * Result code of the authorization.
	 */
	@XmlAttribute
	@Property
	private Integer code;
	/**
	 * Message of the result.
	 */
	@XmlAttribute
	@Property
	private String message;

	/**
	 * No-argument form leaves both fields null until set, which binding frameworks rely on.
	 */
	public AuthzEntryResultTO()
	{
	}

	/**
	 * Construct with parameters.
	 * 
	 * @param code
	 * @param message
	 */
	public AuthzEntryResultTO(final Integer code, final String message)
	{
		// Goes through the setters, so construction and later updates set the fields the same way.
		setCode(code);
		setMessage(message);
	}

	public void setCode(final Integer code)
	{
		this.code = code;
	}

	public void setMessage(final String message)
	{
		this.message = message;
	}

	public Integer getCode()
	{
		return code;
	}

	public String getMessage()
	{
		return message;
	}
}
