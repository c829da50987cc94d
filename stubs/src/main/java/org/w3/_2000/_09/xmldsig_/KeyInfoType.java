// Stand-in for the JAXB bindings of the W3C XML Signature schema: KeyInfoType, mixed content
// holding the text between its elements, ds:KeyName, and any other element (such as an XML
// Encryption 1.1 DerivedKey) bound through the registries the JAXB context knows.
package org.w3._2000._09.xmldsig_;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyInfoType", propOrder = {"content"})
public class KeyInfoType {

	// Only KeyName is bound; other KeyInfo children go to the any list.
	@XmlElementRefs({
		@XmlElementRef(name = "KeyName", namespace = "http://www.w3.org/2000/09/xmldsig#", type = JAXBElement.class, required = false)
	})
	@XmlMixed
	@XmlAnyElement(lax = true)
	protected List<Object> content;

	public List<Object> getContent() {
		if (content == null) {
			content = new ArrayList<Object>();
		}
		return content;
	}
}
