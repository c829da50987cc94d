/*
 * Converts between plain Java maps and the SoapMap, BasicTypeSoapMap and SoapArray wrappers that
 * the XmlAdapters pass to JAXB. toSoapMap walks a map recursively, and toListOfSoapMap applies it
 * to each element. toMap and toListOfMap rebuild HashMaps, optionally filling a map or list the
 * caller supplies. Null input gives null output unless a returnEmpty flag asks for an empty
 * container.
 */
package com.galtenex.am.server.soap.util;

import com.galtenex.am.server.soap.dto.BasicTypeMapEntry;
import com.galtenex.am.server.soap.dto.BasicTypeSoapMap;
import com.galtenex.am.server.soap.dto.MapEntry;
import com.galtenex.am.server.soap.dto.SoapArray;
import com.galtenex.am.server.soap.dto.SoapMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SoapHelper {
	
	public static SoapMap toSoapMap(Map<?, ?> map) {
		if (map == null) return null;
		ArrayList<MapEntry> entries = new ArrayList<MapEntry>();
		// Nested maps recurse, collections and Object arrays become SoapArray, and other values,
		// null included, are stored as they are; keys are not converted.
		for(Map.Entry<?, ?> entry : map.entrySet()) {
			Object value = entry.getValue();
			if (value == null) {
				value = null;
			} else if (value instanceof Collection) {
				value = SoapArray.valueOf((Collection<?>)value);
			} else if (value instanceof Map<?, ?>) {
				value = toSoapMap((Map<?, ?>)value);
			} else if (value instanceof Object[]) {
				value = SoapArray.valueOf((Object[])value);
			}
			entries.add(new MapEntry(entry.getKey(), value));
		}
		return new SoapMap(entries);
	}
	
	public static <K, V> Map<K, V> toMap(SoapMap map, Map<K, V> target) {
		return toMap(map, target, false);
	}
	
	/**
	 * Unlike toMap, entries with null keys are kept; for equal keys the later entry overwrites the
	 * earlier one.
	 */
	public static <K, BasicType> Map<K, BasicType> toBasicTypeMap(BasicTypeSoapMap map, Map<K, BasicType> target) {
		if (map == null) {
			return null;
		}
		if (target == null) {
			target = new HashMap<K, BasicType>();
		}
		if (map.getEntries() != null) {
			for(BasicTypeMapEntry entry : map.getEntries()) {
				target.put((K)entry.key, (BasicType)entry.value);
			}
		}
		return target;
	}
	
	/**
	 * Adds to target's existing entries when target is given, otherwise to a new HashMap; a null
	 * entries list returns that map unchanged or empty.
	 */
	public static <K, V> Map<K, V> toMap(SoapMap map, Map<K, V> target, boolean returnEmptyMapOnNullSoapMap) {
		if (map == null) {
			return returnEmptyMapOnNullSoapMap ? new HashMap<K, V>() : null;
		}
		if (target == null) {
			target = new HashMap<K, V>();
		}
		if (map.getEntries() != null) {
			for(MapEntry entry : map.getEntries()) {
				// Null keys are skipped; for duplicate keys the last entry wins.
				if (entry.key != null) {
					target.put((K)entry.key, (V)entry.value);
				}
			}
		}
		return target;
	}
	
	 /**
	  * Values are wrapped as they are, with no recursion into nested maps or collections.
	  */
	 public static BasicTypeSoapMap BasicTypeMaptoBasicTypeSoapMap(Map<?, com.galtenex.am.dto.BasicType> map) {
        if (map == null) return null;
        ArrayList<BasicTypeMapEntry> entries = new ArrayList<BasicTypeMapEntry>();
        for(Map.Entry<?, com.galtenex.am.dto.BasicType> entry : map.entrySet()) {
        	BasicTypeMapEntry ent = new BasicTypeMapEntry(entry.getKey(), entry.getValue());
            entries.add(ent);
        }
        return new BasicTypeSoapMap(entries);
    }
	
	public static <K, V> SoapMap[] toListOfSoapMap(ArrayList<Map<K, V>> listOfMap){
		if (listOfMap == null) {
			return null;
		}
		
		ArrayList<SoapMap> entries = new ArrayList<SoapMap>();
		
		// An empty list returns null, the same as a null list; a null element becomes a null slot
		// in the array.
		if (listOfMap.size() > 0) {
			for (int i = 0; i < listOfMap.size(); i++){
				Map<K, V> map = listOfMap.get(i);
				SoapMap sm = SoapHelper.toSoapMap(map);
				entries.add(sm);
			}
			SoapMap[] soapMapArray = new SoapMap[entries.size()];
			entries.toArray(soapMapArray);
			return soapMapArray;
		}else {
			return null;
		}
	}
	
	public static <K, V> ArrayList<Map<K, V>> toListOfMap(SoapMap[] listOfmap, ArrayList<Map<K, V>> target) {
		return toListOfMap(listOfmap, target, false);
	}
	
	public static <K, V> ArrayList<Map<K, V>> toListOfMap(SoapMap[] listOfmap, ArrayList<Map<K, V>> target, boolean returnEmptyListOnNull){
		if (listOfmap == null || listOfmap.length == 0) {
			return returnEmptyListOnNull ? new ArrayList<Map<K, V>>() : null;
		}
		
		if (target == null) {
			target = new ArrayList<Map<K, V>>();
		}
		
		for (int i = 0; i < listOfmap.length; i++){
			SoapMap sm = listOfmap[i];
			// Each element gets its own HashMap; a null element is added as null, because toMap
			// returns null for it.
			Map<K, V> map = new HashMap<K, V>();
			target.add(SoapHelper.<K, V>toMap(sm, map));
		}
		
		return target;
	}

}
