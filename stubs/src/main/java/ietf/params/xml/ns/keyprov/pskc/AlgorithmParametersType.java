// Stand-in for the JAXB bindings of the PSKC schema (RFC 6030): AlgorithmParametersType, the
// OCRA suite and the format of the OTP response.
package ietf.params.xml.ns.keyprov.pskc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlgorithmParametersType", propOrder = {"suite", "responseFormat"})
public class AlgorithmParametersType {

	@XmlElement(name = "Suite")
	protected String suite;
	@XmlElement(name = "ResponseFormat")
	protected AlgorithmParametersType.ResponseFormat responseFormat;

	public String getSuite() {
		return suite;
	}

	public AlgorithmParametersType.ResponseFormat getResponseFormat() {
		return responseFormat;
	}

	/**
	 * The anonymous type of the ResponseFormat element: the encoding and length of the response.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class ResponseFormat {

		@XmlAttribute(name = "Encoding", required = true)
		protected ValueFormatType encoding;
		@XmlAttribute(name = "Length", required = true)
		@XmlSchemaType(name = "unsignedInt")
		protected long length;

		public long getLength() {
			return length;
		}
	}
}
