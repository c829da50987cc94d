// Stand-in for the JAXB bindings of the PSKC schema (RFC 6030): KeyContainerType, the key
// container with its transport key (EncryptionKey), MAC method, key packages and signature.
package ietf.params.xml.ns.keyprov.pskc;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.w3._2000._09.xmldsig_.KeyInfoType;
import org.w3._2000._09.xmldsig_.SignatureType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyContainerType", propOrder = {"encryptionKey", "macMethod", "keyPackage", "signature"})
public class KeyContainerType {

	@XmlElement(name = "EncryptionKey")
	protected KeyInfoType encryptionKey;
	@XmlElement(name = "MACMethod")
	protected MACMethodType macMethod;
	@XmlElement(name = "KeyPackage", required = true)
	protected List<KeyPackageType> keyPackage;
	@XmlElement(name = "Signature")
	protected SignatureType signature;
	// JAXB fills version and id through field access, but this stub has no getters for them,
	// unlike the generated class, which offers getVersion and getId.
	@XmlAttribute(name = "Version", required = true)
	protected String version;
	@XmlAttribute(name = "Id")
	protected String id;

	public KeyInfoType getEncryptionKey() {
		return encryptionKey;
	}

	public MACMethodType getMACMethod() {
		return macMethod;
	}

	public List<KeyPackageType> getKeyPackage() {
		if (keyPackage == null) {
			keyPackage = new ArrayList<KeyPackageType>();
		}
		return keyPackage;
	}

	public SignatureType getSignature() {
		return signature;
	}
}
