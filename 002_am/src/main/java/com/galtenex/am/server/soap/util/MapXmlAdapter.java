/*
 * Binds a Java map as a SoapMap through SoapHelper, converting nested maps, collections and arrays
 * on the way out and dropping null keys on the way in.
 */
package com.galtenex.am.server.soap.util;

import com.galtenex.am.server.soap.dto.SoapMap;

import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class MapXmlAdapter<K, V> extends XmlAdapter<SoapMap, Map<K, V>> {

	@Override
	public SoapMap marshal(Map<K, V> map) throws Exception {
		return SoapHelper.toSoapMap(map);
	}

	@Override
	public Map<K, V> unmarshal(SoapMap map) throws Exception {
		return SoapHelper.toMap(map, null);
	}
	
}
