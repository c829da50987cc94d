/*
 * Holds one key/value pair for a SOAP map: any Object key with a BasicType value, both bound as
 * XML elements.
 */
package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.BasicType;

import javax.xml.bind.annotation.XmlElement;

public class BasicTypeMapEntry
{
	@XmlElement
	public Object key;

	@XmlElement
	public BasicType value;

	public BasicTypeMapEntry()
	{
	}

	public BasicTypeMapEntry(Object key, BasicType value)
	{
		this.key = key;
		this.value = value;
	}
}
