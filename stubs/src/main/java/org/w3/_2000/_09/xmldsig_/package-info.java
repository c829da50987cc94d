// Stand-in for the JAXB bindings of the W3C XML Signature schema (namespace
// http://www.w3.org/2000/09/xmldsig#), local elements qualified.
@XmlSchema(namespace = "http://www.w3.org/2000/09/xmldsig#", elementFormDefault = XmlNsForm.QUALIFIED)
package org.w3._2000._09.xmldsig_;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
