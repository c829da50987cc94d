// Stand-in for the JAXB bindings of the W3C XML Signature schema: the registry of its global
// elements, here KeyName (a key given by name, as PSKC names a pre-shared transport key).
package org.w3._2000._09.xmldsig_;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

	private final static QName _KeyName_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "KeyName");

	public ObjectFactory() {
	}

	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "KeyName")
	public JAXBElement<String> createKeyName(String value) {
		return new JAXBElement<String>(_KeyName_QNAME, String.class, null, value);
	}
}
