// Stand-in for the JAXB bindings of the PKCS #5 v2.0 XML schema: the registry of its global
// elements, here PBKDF2-params.
package com.rsasecurity.rsalabs.pkcs.schemas.pkcs_5v2_0_;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

	private final static QName _PBKDF2Params_QNAME = new QName("http://www.rsasecurity.com/rsalabs/pkcs/schemas/pkcs-5v2-0#", "PBKDF2-params");

	public ObjectFactory() {
	}

	@XmlElementDecl(namespace = "http://www.rsasecurity.com/rsalabs/pkcs/schemas/pkcs-5v2-0#", name = "PBKDF2-params")
	public JAXBElement<PBKDF2ParameterType> createPBKDF2Params(PBKDF2ParameterType value) {
		return new JAXBElement<PBKDF2ParameterType>(_PBKDF2Params_QNAME, PBKDF2ParameterType.class, null, value);
	}
}
