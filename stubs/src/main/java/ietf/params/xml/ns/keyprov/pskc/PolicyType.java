// Stand-in for the JAXB bindings of the PSKC schema (RFC 6030): PolicyType, the uses a key is
// allowed for.
package ietf.params.xml.ns.keyprov.pskc;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PolicyType", propOrder = {"keyUsage"})
public class PolicyType {

	@XmlElement(name = "KeyUsage")
	protected List<KeyUsageType> keyUsage;

	public List<KeyUsageType> getKeyUsage() {
		if (keyUsage == null) {
			keyUsage = new ArrayList<KeyUsageType>();
		}
		return keyUsage;
	}
}
