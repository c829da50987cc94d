// Stand-in for the JAXB bindings of the W3C XML Encryption 1.1 schema: KeyDerivationMethodType,
// the derivation algorithm URI and its parameters as any elements (e.g. PKCS #5 PBKDF2-params),
// bound through the registries the JAXB context knows.
package org.w3._2009.xmlenc11_;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyDerivationMethodType", propOrder = {"any"})
public class KeyDerivationMethodType {

	@XmlAnyElement(lax = true)
	protected List<Object> any;
	// No getter for Algorithm here, unlike the generated class.
	@XmlAttribute(name = "Algorithm", required = true)
	@XmlSchemaType(name = "anyURI")
	protected String algorithm;

	public List<Object> getAny() {
		if (any == null) {
			any = new ArrayList<Object>();
		}
		return any;
	}
}
