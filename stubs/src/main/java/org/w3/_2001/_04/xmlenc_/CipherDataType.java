// Stand-in for the JAXB bindings of the W3C XML Encryption schema: CipherDataType, the cipher
// text given inline (base64) or by reference.
package org.w3._2001._04.xmlenc_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CipherDataType", propOrder = {"cipherValue", "cipherReference"})
public class CipherDataType {

	@XmlElement(name = "CipherValue")
	protected byte[] cipherValue;
	@XmlElement(name = "CipherReference")
	protected CipherReferenceType cipherReference;

	public byte[] getCipherValue() {
		return cipherValue;
	}

	public CipherReferenceType getCipherReference() {
		return cipherReference;
	}
}
