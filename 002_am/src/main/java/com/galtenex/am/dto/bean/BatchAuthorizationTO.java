/*
 * Packages one authorization result with the application id, method and resource it refers to,
 * plus an error bean from either a SOAP or an XML-RPC call. No setters exist, so values come in
 * only through the two filled constructors, and the empty constructor leaves every field null.
 * Each filled constructor sets exactly one of the two exception fields and leaves the other null.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class BatchAuthorizationTO implements ITransferObject {
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 *  [OUTPUT]
	 * consist all information of authorization result
	 */
	@XmlElement
	@Property
	private AuthorizationResultTO authorizationResultTO;

	/**
	 * [OUTPUT]
	 * Client Application Id
	 */
	@XmlAttribute
	@Property
	private String uamAppId;

	/**
	 * [OUTPUT]
	 * Name of method
	 */
	@XmlAttribute
	@Property
	private String method;
	
	/**
	 * [OUTPUT]
	 * URI of URL
	 */
	@XmlAttribute
	@Property
	private String resource;

	/**
	 * exception
	 */
	@XmlElement
	@Property
	private SoapExceptionBean soapExceptionBean;
	
	/**
	 * [OUTPUT] 
	 * XmlRpc Exception (XmlRpcException)
	 */
	@Property
	private XmlRpcExceptionBean xmlRpcException;
	
	// Default Constructor
	public BatchAuthorizationTO() { }

	
	// Large Constructor
	public BatchAuthorizationTO(AuthorizationResultTO authorizationResultTO, String appId, String method, String resource, SoapExceptionBean soapExceptionBean) {
		this.authorizationResultTO = authorizationResultTO;
		this.uamAppId = appId;
		this.method = method;
		this.resource = resource;
		this.soapExceptionBean = soapExceptionBean;
	}
	
	// Large Constructor
	public BatchAuthorizationTO(AuthorizationResultTO authorizationResultTO, String appId, String method, String resource, XmlRpcExceptionBean xmlRpcException) {
		// A literal null as the last argument matches both filled constructors and fails to
		// compile; cast it to SoapExceptionBean or XmlRpcExceptionBean to choose one.
		this.authorizationResultTO = authorizationResultTO;
		this.uamAppId = appId;
		this.method = method;
		this.resource = resource;
		this.xmlRpcException = xmlRpcException;
	}

	// Accessors
	public AuthorizationResultTO getAuthorizationResultTO() {
		return authorizationResultTO;
	}

	/**
	 * Returns the uamAppId field; the getter and the constructor parameter use the shorter name
	 * appId.
	 */
	public String getAppId() {
		return uamAppId;
	}

	public String getMethod() {
		return method;
	}

	public String getResource() {
		return resource;
	}

	public SoapExceptionBean getSoapExceptionBean() {
		return soapExceptionBean;
	}

	public XmlRpcExceptionBean getXmlRpcException() {
		return xmlRpcException;
	}
	// End of Accessor
}
