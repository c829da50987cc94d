// Stand-in for the JAXB bindings of the W3C XML Encryption 1.1 schema (namespace
// http://www.w3.org/2009/xmlenc11#), local elements qualified.
@XmlSchema(namespace = "http://www.w3.org/2009/xmlenc11#", elementFormDefault = XmlNsForm.QUALIFIED)
package org.w3._2009.xmlenc11_;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
