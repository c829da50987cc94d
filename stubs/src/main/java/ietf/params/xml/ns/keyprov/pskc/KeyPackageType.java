// Stand-in for the JAXB bindings of the PSKC schema (RFC 6030): KeyPackageType, one key with
// the device it belongs to.
package ietf.params.xml.ns.keyprov.pskc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyPackageType", propOrder = {"deviceInfo", "key"})
public class KeyPackageType {

	@XmlElement(name = "DeviceInfo")
	protected DeviceInfoType deviceInfo;
	@XmlElement(name = "Key")
	protected KeyType key;

	public DeviceInfoType getDeviceInfo() {
		return deviceInfo;
	}

	public KeyType getKey() {
		return key;
	}
}
