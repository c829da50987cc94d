// Stand-in for the JAXB bindings of the W3C XML Encryption schema (namespace
// http://www.w3.org/2001/04/xmlenc#), local elements qualified.
@XmlSchema(namespace = "http://www.w3.org/2001/04/xmlenc#", elementFormDefault = XmlNsForm.QUALIFIED)
package org.w3._2001._04.xmlenc_;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
