// Stand-in for the JAXB bindings of the PSKC schema (RFC 6030): DeviceInfoType, the
// manufacturer, serial number and model of the device holding a key.
package ietf.params.xml.ns.keyprov.pskc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceInfoType", propOrder = {"manufacturer", "serialNo", "model"})
public class DeviceInfoType {

	@XmlElement(name = "Manufacturer")
	protected String manufacturer;
	@XmlElement(name = "SerialNo")
	protected String serialNo;
	@XmlElement(name = "Model")
	protected String model;

	public String getManufacturer() {
		return manufacturer;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public String getModel() {
		return model;
	}
}
