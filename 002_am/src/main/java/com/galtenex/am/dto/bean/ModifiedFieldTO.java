package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;

/**
 * One changed field of an object: its name and its old and new values, either as display strings
 * or as dates.
 */
public class ModifiedFieldTO implements ITransferObject
{
	private static final long	serialVersionUID	= 1L;

	@Property
	private String				fieldName;

	@Property
	private String				oldValue;

	@Property
	private String				newValue;

	@Property
	private Date				oldDate;

	@Property
	private Date				newDate;

	public ModifiedFieldTO()
	{
	}

	/**
	 * Leaves both dates null; readers tell the string form from the date form by which pair is
	 * set.
	 */
	public ModifiedFieldTO(String fieldName, String oldValue, String newValue)
	{
		this.fieldName = fieldName;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	/**
	 * Leaves both string values null. There are no setters, so the form is fixed at construction.
	 */
	public ModifiedFieldTO(String fieldName, Date oldDate, Date newDate)
	{
		this.fieldName = fieldName;
		this.oldDate = oldDate;
		this.newDate = newDate;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public String getOldValue()
	{
		return oldValue;
	}

	public String getNewValue()
	{
		return newValue;
	}

	public Date getOldDate()
	{
		return oldDate;
	}

	public Date getNewDate()
	{
		return newDate;
	}
}
