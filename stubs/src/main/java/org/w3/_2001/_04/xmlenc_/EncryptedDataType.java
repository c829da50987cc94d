// Stand-in for the JAXB bindings of the W3C XML Encryption schema: EncryptedDataType, an
// encrypted value with its encryption method and cipher data.
package org.w3._2001._04.xmlenc_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * KeyInfo and EncryptionProperties are not bound here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EncryptedDataType", propOrder = {"encryptionMethod", "cipherData"})
public class EncryptedDataType {

	@XmlElement(name = "EncryptionMethod")
	protected EncryptionMethodType encryptionMethod;
	@XmlElement(name = "CipherData", required = true)
	protected CipherDataType cipherData;

	public EncryptionMethodType getEncryptionMethod() {
		return encryptionMethod;
	}

	public CipherDataType getCipherData() {
		return cipherData;
	}
}
