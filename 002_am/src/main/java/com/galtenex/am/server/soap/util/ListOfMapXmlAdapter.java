/*
 * Binds lists of maps as SoapMap arrays through SoapHelper; an empty list marshals to null and
 * unmarshals back as null, not as an empty list.
 */
package com.galtenex.am.server.soap.util;

import com.galtenex.am.server.soap.dto.SoapMap;

import java.util.ArrayList;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ListOfMapXmlAdapter<K, V> extends XmlAdapter<SoapMap[], ArrayList<Map<K, V>>> {
	
	@Override
	public SoapMap[] marshal(ArrayList<Map<K, V>> listMap) throws Exception {
		return SoapHelper.toListOfSoapMap(listMap);
	}

	@Override
	public ArrayList<Map<K, V>> unmarshal(SoapMap[] soapMap) throws Exception {
		return SoapHelper.toListOfMap(soapMap, null);
	}

}
