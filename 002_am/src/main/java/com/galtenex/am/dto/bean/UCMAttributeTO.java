/*
 * Persistent attribute record that holds one value in one of several typed slots; type chooses
 * which slot getValue returns. Setters raise a dirty flag that markClean clears, so isDirty
 * reports whether anything changed since the last markClean. setFrom copies another record's
 * values and also marks this one dirty. equals and hashCode compare only name and uuid.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ISimplePersistentObject;
import com.galtenex.am.dto.Password;

import java.util.Date;

public class UCMAttributeTO implements ISimplePersistentObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts false. Every setter except setName sets it, and so does setFrom.
	 */
	private boolean dirty = false;

	@Property
	private String uuid;
	@Property
	private String name;
	@Property
	private String objectClass = EnumConstant.ObjectClass.UCMCredential.name();
	@Property
	private int sequence = 0;
	@Property
	private int intValue = 0;
	@Property
	private String stringValue;
	@Property
	private Date timestampValue;
	@Property
	private boolean booleanValue;
	/**
	 * Defaults to TYPE_STRING, so a new record's getValue returns stringValue.
	 */
	@Property
	private int type = TYPE_STRING;
	/**
	 * Starts at -1, and setFrom does not copy it.
	 */
	@Property
	private long version = -1;

	/**
	 * Holds the value for TYPE_ENCRYPTED_STRING in place of stringValue.
	 */
	@Property
	private Password password;

	public static final int TYPE_STRING = 1;
	public static final int TYPE_INTEGER = 2;
	public static final int TYPE_TIMESTAMP = 3;
	public static final int TYPE_BOOLEAN = 4;
	/**
	 * The encrypted variant sits 100 above its plain type. isEncrypted tests type > 100, so 101
	 * counts as encrypted and 100 does not.
	 */
	public static final int TYPE_ENCRYPTED_STRING = 100 + TYPE_STRING;

	/**
	 * Copies every value slot plus uuid, name, objectClass and sequence, but not type or version,
	 * so getValue still follows this record's own type.
	 */
	public void setFrom(UCMAttributeTO source) {
		this.uuid = source.uuid;
		this.objectClass = source.objectClass;
		this.sequence = source.sequence;
		this.name = source.name;
		this.intValue = source.intValue;
		this.stringValue = source.stringValue;
		this.timestampValue = source.timestampValue;
		this.booleanValue = source.booleanValue;
		this.password = source.password;
		this.dirty = true;
	}

	@Override
	public boolean isDirty() {
		return this.dirty;
	}
	@Override
	public void markClean() {
		this.dirty = false;
	}

	public int getIntValue() {
		return intValue;
	}
	public void setIntValue(int intValue) {
		this.intValue = intValue;
		this.dirty = true;
	}
	public String getObjectClass() {
		return objectClass;
	}
	public void setObjectClass(String objectClass) {
		this.objectClass = objectClass;
		this.dirty = true;
	}
	public int getSequence() {
		return sequence;
	}
	public void setSequence(int sequence) {
		this.sequence = sequence;
		this.dirty = true;
	}
	public String getStringValue() {
		return stringValue;
	}
	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
		this.dirty = true;
	}
	public Date getTimestampValue() {
		return timestampValue;
	}
	public void setTimestampValue(Date timestampValue) {
		this.timestampValue = timestampValue;
		this.dirty = true;
	}
	public boolean getBooleanValue() {
		return booleanValue;
	}
	public void setBooleanValue(boolean booleanValue) {
		this.booleanValue = booleanValue;
		this.dirty = true;
	}
	public String getUUID() {
		return uuid;
	}
	public void setUUID(String uuid) {
		this.uuid = uuid;
		this.dirty = true;
	}
	public long getVersion() {
		return version;
	}
	public void setVersion(long version) {
		this.version = version;
		this.dirty = true;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
		this.dirty = true;
	}
	public boolean isEncrypted() {
		return type > 100;
	}

	public Password getPassword() {
		return password;
	}

	public void setPassword(Password password) {
		this.password = password;
		this.dirty = true;
	}

	/**
	 * Picks the slot that matches type. TYPE_INTEGER boxes intValue to an Integer,
	 * TYPE_ENCRYPTED_STRING returns the Password object, and any other type returns null.
	 */
	public Object getValue() {
		Object value = null;
		switch(type) {
			case TYPE_STRING:
				value = getStringValue(); break;
			case TYPE_INTEGER:
				value = getIntValue(); break;
			case TYPE_TIMESTAMP:
				value = getTimestampValue(); break;
			case TYPE_BOOLEAN:
				value = getBooleanValue(); break;
			case TYPE_ENCRYPTED_STRING:
				value = getPassword(); break;
		}
		return value;
	}

	/**
	 * Uses only name and uuid, matching equals, so two records that differ only in value are equal
	 * and hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class check, so an instance of a subclass never equals a plain UCMAttributeTO.
		if (getClass() != obj.getClass())
			return false;
		UCMAttributeTO other = (UCMAttributeTO) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (uuid == null) {
			if (other.uuid != null)
				return false;
		} else if (!uuid.equals(other.uuid))
			return false;
		return true;
	}

	/**
	 * Produces text like "UCMAttr/<objectClass>/<uuid> { name=..., val=... }", with val taken from
	 * getValue.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UCMAttr/").append(objectClass).append("/").append(uuid).append(" { ");
		builder.append("name=").append(name)
		.append(", val=").append(this.getValue())
		.append(" }");
		return builder.toString();
	}
}
