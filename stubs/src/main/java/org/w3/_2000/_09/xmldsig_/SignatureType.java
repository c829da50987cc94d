// Stand-in for the JAXB bindings of the W3C XML Signature schema: SignatureType, here only
// marking that a PSKC container carries a signature.
package org.w3._2000._09.xmldsig_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * No fields, so unmarshalling drops the signature's content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignatureType")
public class SignatureType {
}
