/*
 * Holds one named piece of an audit's extra data, identified by server id, audit id, name and part
 * index; a long value is split over several instances with a rising part index. It converts to and
 * from JSON using the keys name, part, type and value, plus serverId and auditId when requested.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.bean.AttributeTO.DataType;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AuditAttribute implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * AuditFactory splits string, enum and JSON values into chunks of this many characters, one
	 * attribute per chunk.
	 */
	public static final int MAX_STRING_LENGTH = 3072;
	
	public static final String CUSTOM_FIELD_PREFIX = "custom.";
	
	
 	private int serverId;
	
	private long auditId;
	
	private String name;
	
	/**
	 * Kept in step with name by setName, uppercased with the default locale; its setter is
	 * private, so only setName changes it.
	 */
	private String nameUpper;
	
	private int partIndex;
	
	private DataType dataType;
	
	private String value;


	
	
	public AuditAttribute() {
	}
	
	public AuditAttribute(int serverId, long auditId, String name,
			int partIndex, DataType dataType, String value) {
		super();
		this.serverId = serverId;
		this.auditId = auditId;
		setName(name);
		this.partIndex = partIndex;
		this.dataType = dataType;
		this.value = value;
	}
	
	/**
	 * Name, part and type are required, and a missing one throws JSONException; an unknown type
	 * name makes DataType.valueOf throw. Missing serverId and auditId become 0, and a missing
	 * value takes optString's default.
	 */
	public AuditAttribute(JSONObject json) throws JSONException {
		this(
				json.optInt("serverId"),
				json.optLong("auditId"),
				json.getString("name"),
				json.getInt("part"),
				DataType.valueOf(json.getString("type")),
				json.optString("value")
		);
	}


	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public long getAuditId() {
		return auditId;
	}

	public void setAuditId(long auditId) {
		this.auditId = auditId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		setNameUpper(name != null? name.toUpperCase(): null);
	}
	
	public String getNameUpper() {
		return nameUpper;
	}

	private void setNameUpper(String nameUpper) {
		this.nameUpper = nameUpper;
	}

	public int getPartIndex() {
		return partIndex;
	}

	public void setPartIndex(int partIndex) {
		this.partIndex = partIndex;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	




	/**
	 * Built from serverId, auditId, name and partIndex only; dataType and value are left out, so
	 * two parts that differ only in value are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + serverId;
		result = prime * result + Long.valueOf(auditId).hashCode();
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + partIndex;
		return result;
	}




	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof AuditAttribute))
			return false;
		AuditAttribute other = (AuditAttribute) obj;
		// Unequal hash codes settle the answer early, before the field-by-field checks.
		if (hashCode() != obj.hashCode()) {
			return false;
		}
		if (auditId != other.auditId)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (partIndex != other.partIndex)
			return false;
		if (serverId != other.serverId)
			return false;
		return true;
	}





	public JSONObject toJSONObject(boolean includeAuditId) {
		JSONObject json = new JSONObject();
		
		// With false, serverId and auditId are omitted, and reading the object back through the
		// JSON constructor gives 0 for both.
		if(includeAuditId) {
			JSONUtil.put(json, "serverId", this.serverId);
			JSONUtil.put(json, "auditId", this.auditId);
		}
		
		JSONUtil.put(json, "name", this.name);
		JSONUtil.put(json, "part", this.partIndex);
		JSONUtil.put(json, "type", this.dataType);
		JSONUtil.put(json, "value", this.value);
		
		return json;
	}

}
