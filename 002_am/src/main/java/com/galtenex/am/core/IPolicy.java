/*
 * Read-only policy whose edit() returns an IEditablePolicy and toPolicyTO() a transfer bean.
 */
package com.galtenex.am.core;

import com.galtenex.am.dto.bean.PolicyTO;

public interface IPolicy extends IBaseObject, IHasHandlerClass, IReadOnly, IHasAttributes, IsSerializable {
	IEditablePolicy edit();
	PolicyTO toPolicyTO();
}
