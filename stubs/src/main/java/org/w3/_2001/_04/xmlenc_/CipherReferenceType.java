// Stand-in for the JAXB bindings of the W3C XML Encryption schema: CipherReferenceType, the URI
// where the cipher text is found.
package org.w3._2001._04.xmlenc_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CipherReferenceType")
public class CipherReferenceType {

	/**
	 * No Transforms child or URI getter here.
	 */
	@XmlAttribute(name = "URI", required = true)
	@XmlSchemaType(name = "anyURI")
	protected String uri;
}
