// Stand-in for the JAXB bindings of the PSKC schema (RFC 6030): ValueFormatType, the encodings of
// a challenge or response value.
package ietf.params.xml.ns.keyprov.pskc;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ValueFormatType")
@XmlEnum
public enum ValueFormatType {

	DECIMAL,
	HEXADECIMAL,
	ALPHANUMERIC,
	BASE64,
	BINARY;
}
