// Stand-in for the JAXB bindings of the PSKC schema (RFC 6030): intDataType, an int value given
// plain or encrypted.
package ietf.params.xml.ns.keyprov.pskc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.w3._2001._04.xmlenc_.EncryptedDataType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "intDataType", propOrder = {"plainValue", "encryptedValue"})
public class IntDataType {

	@XmlElement(name = "PlainValue")
	protected Integer plainValue;
	@XmlElement(name = "EncryptedValue")
	protected EncryptedDataType encryptedValue;

	public Integer getPlainValue() {
		return plainValue;
	}

	public EncryptedDataType getEncryptedValue() {
		return encryptedValue;
	}
}
