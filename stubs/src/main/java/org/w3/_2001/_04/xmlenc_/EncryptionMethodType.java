// Stand-in for the JAXB bindings of the W3C XML Encryption schema: EncryptionMethodType, the
// algorithm URI of an encrypted value (e.g. http://www.w3.org/2001/04/xmlenc#aes128-cbc).
package org.w3._2001._04.xmlenc_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EncryptionMethodType")
public class EncryptionMethodType {

	/**
	 * KeySize and OAEPparams children are not bound.
	 */
	@XmlAttribute(name = "Algorithm", required = true)
	@XmlSchemaType(name = "anyURI")
	protected String algorithm;

	public String getAlgorithm() {
		return algorithm;
	}
}
