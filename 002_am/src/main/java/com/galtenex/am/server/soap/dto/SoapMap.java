package com.galtenex.am.server.soap.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Wraps a map for SOAP binding as a list of key/value entries, because JAXB cannot bind a Map
 * directly.
 */
public class SoapMap
{
	@XmlElement(nillable=true)
	private List<MapEntry> entries = new ArrayList<MapEntry>();

	public SoapMap()
	{
	}

	public SoapMap(List<MapEntry> entries)
	{
		// The list is stored as given, so a null list leaves entries null and getEntries returns
		// null.
		this.setEntries(entries);
	}

	public List<MapEntry> getEntries()
	{
		return entries;
	}

	public void setEntries(List<MapEntry> entries)
	{
		this.entries = entries;
	}
}
