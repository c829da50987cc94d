// Stand-in for the JAXB bindings of the PKCS #5 v2.0 XML schema (namespace
// http://www.rsasecurity.com/rsalabs/pkcs/schemas/pkcs-5v2-0#); its local elements are
// unqualified.
@XmlSchema(namespace = "http://www.rsasecurity.com/rsalabs/pkcs/schemas/pkcs-5v2-0#")
package com.rsasecurity.rsalabs.pkcs.schemas.pkcs_5v2_0_;

import javax.xml.bind.annotation.XmlSchema;
