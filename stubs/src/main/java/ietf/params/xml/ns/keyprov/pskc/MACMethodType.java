// Stand-in for the JAXB bindings of the PSKC schema (RFC 6030): MACMethodType, the MAC algorithm
// of a container and its MAC key, given encrypted or by reference.
package ietf.params.xml.ns.keyprov.pskc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

import org.w3._2001._04.xmlenc_.EncryptedDataType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MACMethodType", propOrder = {"macKey", "macKeyReference"})
public class MACMethodType {

	@XmlElement(name = "MACKey")
	protected EncryptedDataType macKey;
	@XmlElement(name = "MACKeyReference")
	protected String macKeyReference;
	@XmlAttribute(name = "Algorithm", required = true)
	@XmlSchemaType(name = "anyURI")
	protected String algorithm;

	public EncryptedDataType getMACKey() {
		return macKey;
	}

	public String getMACKeyReference() {
		return macKeyReference;
	}

	public String getAlgorithm() {
		return algorithm;
	}
}
