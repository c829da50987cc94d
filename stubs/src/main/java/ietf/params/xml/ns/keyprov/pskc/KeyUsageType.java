// Stand-in for the JAXB bindings of the PSKC schema (RFC 6030): KeyUsageType, the enumeration of
// key uses (OTP, CR, Encrypt, Integrity, ...).
package ietf.params.xml.ns.keyprov.pskc;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "KeyUsageType")
@XmlEnum
public enum KeyUsageType {

	OTP("OTP"),
	CR("CR"),
	@XmlEnumValue("Encrypt")
	ENCRYPT("Encrypt"),
	@XmlEnumValue("Integrity")
	INTEGRITY("Integrity"),
	@XmlEnumValue("Verify")
	VERIFY("Verify"),
	@XmlEnumValue("Unlock")
	UNLOCK("Unlock"),
	@XmlEnumValue("Decrypt")
	DECRYPT("Decrypt"),
	@XmlEnumValue("KeyWrap")
	KEY_WRAP("KeyWrap"),
	@XmlEnumValue("Unwrap")
	UNWRAP("Unwrap"),
	@XmlEnumValue("Derive")
	DERIVE("Derive"),
	@XmlEnumValue("Generate")
	GENERATE("Generate");

	private final String value;

	KeyUsageType(String v) {
		value = v;
	}

	public String value() {
		return value;
	}
}
