/*
 * Pairs a field id with a field value as a search column; with no setters, only the two-argument
 * constructor fills them, and the no-argument constructor leaves both null. Equal pairs produce
 * equal hash codes, so instances can serve as keys in hash-based sets and maps.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Objects;

public class UCMSearchColumnTO implements ITransferObject {

	private static final long serialVersionUID = 1L;
	private String fieldId;
	private String fieldValue;

	public UCMSearchColumnTO() {
	}

	public UCMSearchColumnTO(final String fieldId, final String fieldValue) {
		this.fieldId = fieldId;
		this.fieldValue = fieldValue;
	}

	public String getFieldId() {
		return fieldId;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	/**
	 * Equality compares fieldId and fieldValue; null values are allowed. hashCode is
	 * overridden to match.
	 */
	@Override
	public boolean equals(final Object obj) {
		boolean res = false;

		if ((obj != null) && (obj instanceof UCMSearchColumnTO)) {
			UCMSearchColumnTO to = (UCMSearchColumnTO) obj;
			res = Objects.equals(getFieldId(), to.getFieldId())
					&& Objects.equals(getFieldValue(), to.getFieldValue());
		}

		return res;
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts null fields, so the hash matches equals even for a column built
		// with the no-argument constructor.
		return Objects.hash(fieldId, fieldValue);
	}

}
