// Stand-in for the JAXB bindings of the PSKC schema (RFC 6030): binaryDataType, a binary value
// given plain (base64) or encrypted, with an optional MAC over it.
package ietf.params.xml.ns.keyprov.pskc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.w3._2001._04.xmlenc_.EncryptedDataType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "binaryDataType", propOrder = {"plainValue", "encryptedValue", "valueMAC"})
public class BinaryDataType {

	@XmlElement(name = "PlainValue")
	protected byte[] plainValue;
	@XmlElement(name = "EncryptedValue")
	protected EncryptedDataType encryptedValue;
	@XmlElement(name = "ValueMAC")
	protected byte[] valueMAC;

	public byte[] getPlainValue() {
		return plainValue;
	}

	public EncryptedDataType getEncryptedValue() {
		return encryptedValue;
	}

	public byte[] getValueMAC() {
		return valueMAC;
	}
}
