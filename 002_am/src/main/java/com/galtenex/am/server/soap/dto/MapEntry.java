package com.galtenex.am.server.soap.dto;

import javax.xml.bind.annotation.XmlElement;

/**
 * One key/value pair of a SoapMap; both are typed Object, so JAXB has to be able to bind their
 * runtime classes.
 */
public class MapEntry
{
	@XmlElement
	public Object key;

	@XmlElement
	public Object value;

	/**
	 * JAXB needs this no-argument constructor to create entries when unmarshalling.
	 */
	public MapEntry()
	{
	}

	public MapEntry(Object key, Object value)
	{
		this.key = key;
		this.value = value;
	}
}
