/*
 * Keeps a screen's info text as a CLOB attribute under the key %info in the BaseObject attribute
 * store; setInfo writes that attribute and getInfo reads it.
 */
package com.galtenex.am.core.esso;

import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.infra.BaseObject;

import java.io.Serializable;

public class ESSOScreenInfo extends BaseObject implements IEditableScreenInfo, Serializable {
	private static final long serialVersionUID = 1L;
	final private static String _ATTR_INFO = "%info";

	@Override
	public void setInfo(String info) {
		setAttribute(_ATTR_INFO, info, AttributeTO.DataType.CLOB);
	}

	@Override
	public String getInfo() {
		return getAttributeStringValue(_ATTR_INFO);
	}
}
