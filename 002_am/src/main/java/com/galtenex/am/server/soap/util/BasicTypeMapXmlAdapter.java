/*
 * Lets JAXB bind maps of BasicType values by converting them to and from BasicTypeSoapMap through
 * SoapHelper; null on either side yields null.
 */
package com.galtenex.am.server.soap.util;

import com.galtenex.am.dto.BasicType;
import com.galtenex.am.server.soap.dto.BasicTypeSoapMap;

import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class BasicTypeMapXmlAdapter<K> extends XmlAdapter<BasicTypeSoapMap, Map<K, BasicType>> {

	@Override
	public BasicTypeSoapMap marshal(Map<K, BasicType> map) throws Exception {
		return SoapHelper.BasicTypeMaptoBasicTypeSoapMap(map);
	}

	@Override
	public Map<K, BasicType> unmarshal(BasicTypeSoapMap map) throws Exception {
		// A null target makes SoapHelper allocate a new HashMap on each call.
		return SoapHelper.toBasicTypeMap(map, null);
	}

}
