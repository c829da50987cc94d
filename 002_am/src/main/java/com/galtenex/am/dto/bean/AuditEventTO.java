package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Map;

/**
 * A transfer object class representing a audit event occurring in the system.
 */
public class AuditEventTO implements ITransferObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * The map is stored as passed, so later changes by the caller show through here.
	 */
	private Map<String, String> modifiedFields;

	private String message; // Message from Client for Audit

	private String result; // Result of the requested action

	private String resultCode; // The result Code of action

	private String exResultCode; // The exception result code of action

	/**
	 * The caller's map is kept as given, not copied.
	 */
	private Map<String, Object> extraAttributes;
	
	private ChallengeTO response;
	

	// Get and Set methods
	public void setModifiedFields(Map<String, String> modifiedFields)
	{
		this.modifiedFields = modifiedFields;
	}

	public Map<String, String> getModifiedFields()
	{
		return this.modifiedFields;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getMessage()
	{
		return this.message;
	}

	public void setResult(String result)
	{
		this.result = result;
	}

	public String getResult()
	{
		return this.result;
	}

	public void setResultCode(String resultCode)
	{
		this.resultCode = resultCode;
	}

	public String getResultCode()
	{
		return this.resultCode;
	}

	public void setExResultCode(String exResultCode)
	{
		this.exResultCode = exResultCode;
	}

	public String getExResultCode()
	{
		return this.exResultCode;
	}
	
	public void setExtraAttributes(Map<String, Object> extraAttributes)
	{
		this.extraAttributes = extraAttributes;
	}
	
	public Map<String, Object> getExtraAttributes()
	{
		return this.extraAttributes;
	}

	public void setResponse(ChallengeTO response) {
		this.response = response;
	}

	public ChallengeTO getResponse() {
		return this.response;
	}
}
