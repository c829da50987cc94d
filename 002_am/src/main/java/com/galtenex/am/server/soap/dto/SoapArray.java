/*
 * Wraps a collection or an array as a list of Object entries for XML binding.
 */
package com.galtenex.am.server.soap.dto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class SoapArray
{
	@XmlElement
	private List<Object> entries = new ArrayList<Object>();

	public List<Object> getEntries()
	{
		return entries;
	}

	public static SoapArray valueOf(Collection<?> value)
	{
		// A null input yields null, not an empty SoapArray, while an empty input yields an array
		// with no entries.
		if (value == null)
		{
			return null;
		}

		SoapArray array = new SoapArray();
		// The element references are copied, so later changes to the source do not reach this
		// array.
		array.entries.addAll(value);

		return array;
	}

	public static SoapArray valueOf(Object[] value)
	{
		if (value == null)
		{
			return null;
		}

		return valueOf(Arrays.asList(value));
	}
}
