// Stand-in for the JAXB bindings of the PKCS #5 v2.0 XML schema: PBKDF2ParameterType, the salt,
// iteration count and key length (in bytes) of PBKDF2.
package com.rsasecurity.rsalabs.pkcs.schemas.pkcs_5v2_0_;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PBKDF2ParameterType", propOrder = {"salt", "iterationCount", "keyLength"})
public class PBKDF2ParameterType {

	@XmlElement(name = "Salt", required = true)
	protected PBKDF2ParameterType.Salt salt;
	@XmlElement(name = "IterationCount", required = true)
	@XmlSchemaType(name = "positiveInteger")
	protected BigInteger iterationCount;
	@XmlElement(name = "KeyLength")
	@XmlSchemaType(name = "positiveInteger")
	protected BigInteger keyLength;

	// Getters only here; xjc also generates setters, so only unmarshalling fills these fields.
	public PBKDF2ParameterType.Salt getSalt() {
		return salt;
	}

	public BigInteger getIterationCount() {
		return iterationCount;
	}

	public BigInteger getKeyLength() {
		return keyLength;
	}

	/**
	 * The anonymous type of the Salt element: the salt given as base64.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"specified"})
	public static class Salt {

		@XmlElement(name = "Specified")
		protected byte[] specified;

		public byte[] getSpecified() {
			return specified;
		}
	}
}
