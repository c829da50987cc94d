/*
 * Marker for serializable transfer objects, plus a nested callback type that receives the map on
 * serialization and deserialization.
 */
package com.galtenex.am.dto;

import java.io.Serializable;
import java.util.Map;

public interface ITransferObject extends Serializable {

	public interface IMapSerializationHandler {
		public void serialized(Map<String,Object> map);
		public void deserialized(Map<String,Object> map);
	}
}
