// Stand-in for the JAXB bindings of the PSKC schema (RFC 6030): the registry of its global
// elements, here KeyContainer, the root of a PSKC document.
package ietf.params.xml.ns.keyprov.pskc;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

	private final static QName _KeyContainer_QNAME = new QName("urn:ietf:params:xml:ns:keyprov:pskc", "KeyContainer");

	public ObjectFactory() {
	}

	@XmlElementDecl(namespace = "urn:ietf:params:xml:ns:keyprov:pskc", name = "KeyContainer")
	public JAXBElement<KeyContainerType> createKeyContainer(KeyContainerType value) {
		return new JAXBElement<KeyContainerType>(_KeyContainer_QNAME, KeyContainerType.class, null, value);
	}
}
