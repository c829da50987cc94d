/*
 * Holds one stored row of a pin mailer attribute: its key (UUID, name, partIndex), its data type,
 * its encryption flag and its string value. Rows can be filled field by field through the
 * no-argument constructor and setters, or built at once with the full constructor. Equality and
 * hashing use only the key, so in a set or map two rows for the same part replace each other
 * whatever their values.
 */
package com.galtenex.am.core.pinmailer;

import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;

import java.io.Serializable;

/**
 * One part of an attribute value stored for a pin mailer. A value is split into several rows, one
 * per partIndex, all keyed by the pin mailer's UUID and the attribute name.
 */
public class PinMailerAttribute implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uuid;

	private String name;

	private int partIndex;

	private DataType dataType;

	private EncryptionFlag encFlag;

	private String value;


	public PinMailerAttribute() {
	}

	public PinMailerAttribute(String uuid, String name, int partIndex, DataType dataType,
			EncryptionFlag encFlag, String value) {
		super();
		this.uuid = uuid;
		this.name = name;
		this.partIndex = partIndex;
		this.dataType = dataType;
		this.encFlag = encFlag;
		this.value = value;
	}


	public String getUUID() {
		return uuid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public EncryptionFlag getEncFlag() {
		return encFlag;
	}

	public void setEncFlag(EncryptionFlag encFlag) {
		this.encFlag = encFlag;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}


	/**
	 * Identity is UUID, name and partIndex; dataType, encFlag and value are left out.
	 */
	@Override
	public int hashCode() {
		// Combines the key fields with the usual 31-multiplier scheme, and a null field counts as
		// 0; for example, null uuid and name with partIndex 2 give 31*1=31, then 31*31=961, then
		// 31*961+2=29793.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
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
		// The instanceof test lets a subclass instance compare equal to a plain row with the same
		// key.
		if (!(obj instanceof PinMailerAttribute))
			return false;
		PinMailerAttribute other = (PinMailerAttribute) obj;
		// A null uuid matches only another null uuid, and the name check below follows the same
		// rule.
		if (uuid == null) {
			if (other.uuid != null)
				return false;
		} else if (!uuid.equals(other.uuid))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (partIndex != other.partIndex)
			return false;
		return true;
	}

}
