/*
 * Makes an authentication realm editable, adding only a radius realm setter.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IEditableBaseObject;

public interface IEditableAuthnRealm extends IEditableBaseObject, IAuthnRealm {

	public void setRadiusRealm(String radiusRealm);

}
