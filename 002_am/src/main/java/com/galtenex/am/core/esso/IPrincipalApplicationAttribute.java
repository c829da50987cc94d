/*
 * Contract for a named attribute with a default value and an encryption setting that can be read,
 * written and converted to a PrincipalApplicationAttributeTO.
 */
package com.galtenex.am.core.esso;

import com.galtenex.am.dto.bean.PrincipalApplicationAttributeTO;

public interface IPrincipalApplicationAttribute {
	String getName();

	void setName(String name);

	String getDefaultValue();

	void setDefaultValue(String defaultValue);

	String getEncryption();

	void setEncryption(String encryption);
	
	PrincipalApplicationAttributeTO toPrincipalApplicationAttributeTO();
}
