package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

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
	 * Equality compares fieldValue only; fieldId is ignored. A null fieldValue on this side
	 * throws. hashCode is not overridden to match.
	 */
	@Override
	public boolean equals(final Object obj) {
		boolean res = false;

		if ((obj != null) && (obj instanceof UCMSearchColumnTO)) {
			UCMSearchColumnTO to = (UCMSearchColumnTO) obj;
			res = getFieldValue().equals(to.getFieldValue());
		}

		return res;
	}

}
