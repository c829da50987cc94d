// Stand-in for the JAXB bindings of the PSKC schema (RFC 6030, Portable Symmetric Key Container):
// its elements are in the namespace urn:ietf:params:xml:ns:keyprov:pskc, local ones qualified.
@XmlSchema(namespace = "urn:ietf:params:xml:ns:keyprov:pskc", elementFormDefault = XmlNsForm.QUALIFIED)
package ietf.params.xml.ns.keyprov.pskc;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
