// Stand-in for the JAXB bindings of the PSKC schema (RFC 6030): KeyType, a key with its
// algorithm URI, id, algorithm parameters, data and policy.
package ietf.params.xml.ns.keyprov.pskc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * This stub binds only these elements, while the schema's KeyType also has Issuer, FriendlyName,
 * KeyProfileId, KeyReference and UserId, which are not read here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyType", propOrder = {"algorithmParameters", "data", "policy"})
public class KeyType {

	@XmlElement(name = "AlgorithmParameters")
	protected AlgorithmParametersType algorithmParameters;
	@XmlElement(name = "Data")
	protected KeyDataType data;
	@XmlElement(name = "Policy")
	protected PolicyType policy;
	@XmlAttribute(name = "Id", required = true)
	protected String id;
	@XmlAttribute(name = "Algorithm")
	@XmlSchemaType(name = "anyURI")
	protected String algorithm;

	public AlgorithmParametersType getAlgorithmParameters() {
		return algorithmParameters;
	}

	public KeyDataType getData() {
		return data;
	}

	public PolicyType getPolicy() {
		return policy;
	}

	public String getId() {
		return id;
	}

	public String getAlgorithm() {
		return algorithm;
	}
}
