// Stand-in for the JAXB bindings of the W3C XML Encryption 1.1 schema: the registry of its global
// elements, here DerivedKey (a key derived from a password, as PSKC's EncryptionKey gives it).
package org.w3._2009.xmlenc11_;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

	private final static QName _DerivedKey_QNAME = new QName("http://www.w3.org/2009/xmlenc11#", "DerivedKey");

	public ObjectFactory() {
	}

	/**
	 * PBKDF2-params and the schema's other elements are not declared here.
	 */
	@XmlElementDecl(namespace = "http://www.w3.org/2009/xmlenc11#", name = "DerivedKey")
	public JAXBElement<DerivedKeyType> createDerivedKey(DerivedKeyType value) {
		return new JAXBElement<DerivedKeyType>(_DerivedKey_QNAME, DerivedKeyType.class, null, value);
	}
}
