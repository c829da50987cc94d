/*
 * Holds the context of one SAML authentication request as eight values: request id, relay state,
 * service provider id and name, provider name, ACS URL, issuer and request issue time. Each value
 * has a getter and setter pair. The values can be filled either through the all-fields constructor
 * or one by one after the empty constructor. JAXB writes every field as an XML attribute of the
 * enclosing element.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

public class SAMLAuthnContextTO implements ITransferObject
{
	private static final long serialVersionUID = 1L;

	@Property @XmlAttribute
    private String reqId;

	@Property @XmlAttribute
    private String relayState;

	@Property @XmlAttribute
    private String spId;

	@Property @XmlAttribute
    private String spName;

	@Property @XmlAttribute
    private String providerName;

	@Property @XmlAttribute
    private String acsUrl;

	@Property @XmlAttribute
    private String issuer;

	/**
	 * The setter stores the caller's Date reference as is, and the getter returns that same
	 * reference, so changing the Date outside also changes this object.
	 */
	@Property @XmlAttribute
    private Date reqIssuanceTime;

	/**
	 * Leaves every field null; JAXB needs this no-argument form to build the object before filling
	 * its attributes.
	 */
	public SAMLAuthnContextTO()
	{
	}

	/**
	 * Takes the values in field order and stores each one unchecked, so null arguments stay null.
	 */
	public SAMLAuthnContextTO(String reqId, String relayState, String spId, String spName, String providerName, String acsUrl, String issuer, Date reqIssuanceTime)
	{
        this.reqId = reqId;
        this.relayState = relayState;
        this.spId = spId;
        this.spName = spName;
        this.providerName = providerName;
        this.acsUrl = acsUrl;
        this.issuer = issuer;
        this.reqIssuanceTime = reqIssuanceTime;
	}

	public String getReqId() {
		return reqId;
	}

	public void setReqId(String reqId) {
		this.reqId = reqId;
	}

	public String getRelayState() {
		return relayState;
	}

	public void setRelayState(String relayState) {
		this.relayState = relayState;
	}

	public String getSpId() {
		return spId;
	}

	public void setSpId(String spId) {
		this.spId = spId;
	}

	public String getSpName() {
		return spName;
	}

	public void setSpName(String spName) {
		this.spName = spName;
	}

	public String getProviderName() {
		return providerName;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public String getAcsUrl() {
		return acsUrl;
	}

	public void setAcsUrl(String acsUrl) {
		this.acsUrl = acsUrl;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public Date getReqIssuanceTime() {
		return reqIssuanceTime;
	}

	public void setReqIssuanceTime(Date reqIssuanceTime) {
		this.reqIssuanceTime = reqIssuanceTime;
	}
}
