/*
 * Represents a map as a list of BasicTypeMapEntry pairs for XML binding. The list starts empty.
 * Both the list constructor and setEntries keep the caller's list itself rather than a copy, so
 * later changes to that list show here.
 */
package com.galtenex.am.server.soap.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class BasicTypeSoapMap
{
	@XmlElement(nillable=true)
	private List<BasicTypeMapEntry> entries = new ArrayList<BasicTypeMapEntry>();

	public BasicTypeSoapMap()
	{
	}

	public BasicTypeSoapMap(List<BasicTypeMapEntry> entries)
	{
		this.setEntries(entries);
	}

	public List<BasicTypeMapEntry> getEntries()
	{
		return entries;
	}

	public void setEntries(List<BasicTypeMapEntry> entries)
	{
		this.entries = entries;
	}
}
