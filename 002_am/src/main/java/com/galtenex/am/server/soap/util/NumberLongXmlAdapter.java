/*
 * Writes any Number as a Long, so a fractional value loses its fraction (3.9 becomes 3), and reads
 * Longs back unchanged.
 */
package com.galtenex.am.server.soap.util;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class NumberLongXmlAdapter extends XmlAdapter<Long, Number> {

	@Override
	public Long marshal(Number number) throws Exception {
		return new Long(number.longValue());
	}

	@Override
	public Number unmarshal(Long l) throws Exception {
		return l;
	}
	
}
