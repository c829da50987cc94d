// Stand-in for the JAXB bindings of the W3C XML Encryption 1.1 schema: DerivedKeyType, a derived
// key with the method that derives it.
package org.w3._2009.xmlenc11_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ReferenceList, DerivedKeyName and MasterKeyName are not bound.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DerivedKeyType", propOrder = {"keyDerivationMethod"})
public class DerivedKeyType {

	@XmlElement(name = "KeyDerivationMethod")
	protected KeyDerivationMethodType keyDerivationMethod;

	public KeyDerivationMethodType getKeyDerivationMethod() {
		return keyDerivationMethod;
	}
}
