/*
 * Sets up a SOAP client port for the NAF RTAP web service from domain-wide and provider-level
 * settings, and hands it out along with two provider settings. initialize must run first. It
 * checks the required URL and SSL settings and throws DataValidationException when any is missing
 * or empty, then builds the port and attaches an SSL socket factory. If building the port fails,
 * the error is only logged and port stays null, so getNAFServicePort then throws
 * AuthenticationException.SystemFailure.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.tokenmgmt.NAFServiceProvider;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.AuditUtil;
import com.naf.ws.RTAPServiceInterface;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class NAFServiceProviderHandler implements IModuleHandler, IModuleFeature.IAutomaticallyStart {

	private RTAPServiceInterface port;
	private NAFServiceProvider conf;
	private static final Logger log = LogManager.getLogger(NAFServiceProviderHandler.class);

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {

		this.conf = (NAFServiceProvider) baseObj;

		// The trust store and endpoint come from domain defaults, while the client key store and
		// alias come from this provider's own attributes.
		String defaultSSLClientKeyStorePath = ctx.getDomain().getAttributeStringValueWithDefault("SSLClientKeyStorePath");
		String defaultSSLClientKeyStorePwd = ctx.getDomain().getAttributeStringValueWithDefault("SSLClientKeyStorePassword");
		String defaultSSLClientTrustStorePath = ctx.getDomain().getAttributeStringValueWithDefault("SSLClientTrustStorePath");
		String defaultSSLClientTrustStorePwd = ctx.getDomain().getAttributeStringValueWithDefault("SSLClientTrustStorePassword");
		String NAFEndPointURL = ctx.getDomain().getAttributeStringValueWithDefault("NAFEndPointURL");
		
		String SSLClientKeyStorePassword = conf.getAttributeStringValue("SSLClientKeyStorePassword");
		String SSLClientKeyStorePath = conf.getAttributeStringValue("SSLClientKeyStorePath");
		String keyStoreAlias = conf.getAttributeStringValue("KeyStoreAlias");
		
		StringBuilder validationErrorStrBuilder = new StringBuilder();
		// All five checks run before anything fails, so one exception reports every missing value,
		// each on its own line.
		validationErrorStrBuilder = checkNotNullAndNotEmpty("NAF Web Service Endpoint WSDL URL", NAFEndPointURL, validationErrorStrBuilder);
		validationErrorStrBuilder = checkNotNullAndNotEmpty("Default SSL Client Trust Store path", defaultSSLClientTrustStorePath, validationErrorStrBuilder);
		validationErrorStrBuilder = checkNotNullAndNotEmpty("Default SSL Client Trust Store password", defaultSSLClientTrustStorePwd, validationErrorStrBuilder);
		validationErrorStrBuilder = checkNotNullAndNotEmpty("Service Provider - SSL Client Key Store path", SSLClientKeyStorePath, validationErrorStrBuilder);
		validationErrorStrBuilder = checkNotNullAndNotEmpty("Service Provider -  SSL Client Key Store password", SSLClientKeyStorePassword, validationErrorStrBuilder);

		if(validationErrorStrBuilder.length() > 0) {
			log.error("error initialize NAF Service Provider Conf ["+conf.getId()+"]:Error: "+validationErrorStrBuilder.toString());
			throw new DataValidationException(validationErrorStrBuilder.toString());
		}

		try {
			this.port = getPort(NAFEndPointURL, "http://ws.naf.com/", "RTAPService");
			SSLSocketFactoryGenerator socketFactory = new SSLSocketFactoryGenerator(keyStoreAlias, SSLClientKeyStorePath, SSLClientKeyStorePassword, defaultSSLClientTrustStorePath, defaultSSLClientTrustStorePwd);
			
			((BindingProvider)port).getRequestContext().put("com.sun.xml.ws.transport.https.client.SSLSocketFactory", socketFactory.getSSLSocketFactory());
			
		} catch (Exception e) {
			// The exception is not rethrown, so the handler stays initialized with a null port.
			log.error("Error starting NAF RTAPService for Service Provider -"+this.conf.getId()+":",e);
		}
	}

	private StringBuilder checkNotNullAndNotEmpty(String fieldName, String fieldValue, StringBuilder sb) {
		if (fieldValue == null) {
			if (sb.length() > 0){
				sb.append(AuditUtil.LINE_SEPARATOR);
			}
			// A null value yields, for example, "NAF Web Service Endpoint WSDL URL[null] cannot be
			// null". The early return stops a second message for the same field.
			sb.append(fieldName).append("[").append(fieldValue).append("]").append(" cannot be null");
			return sb;
		}
		if (TypeUtil.stringEmpty(fieldValue, false)){
			if (sb.length() > 0){
				sb.append(AuditUtil.LINE_SEPARATOR);
			}
			sb.append(fieldName).append("[").append(fieldValue).append("]").append(" cannot be an empty String");
		}
		return sb;
	}
	
	/**
	 * The service is found through the WSDL URL with the given namespace and name, while the port
	 * name and its namespace are fixed. Creating the service reads the WSDL, so an unreachable URL
	 * fails here.
	 */
	private RTAPServiceInterface getPort(String wsdl, String namespace, String servicename) throws MalformedURLException {
		Service service = Service.create(new URL(wsdl), new QName(namespace, servicename));
		return service.getPort(new QName("http://ws.naf.com/", "RTAPServicePort"), RTAPServiceInterface.class);
	}
	
	public RTAPServiceInterface getNAFServicePort() throws AuthenticationException.SystemFailure{
		if(port!=null){
			return port;
		}else{
			AuthenticationException.SystemFailure sf = new AuthenticationException.SystemFailure("Failed to establish connnection to NAF SOAP Service");
			throw sf;
		}
	}

	public String getLengthOfValidityWindowOfOTP() {
		// Reads an integer attribute, falling back to its default, and returns it as decimal text.
		return new Integer(conf.getAttributeIntegerValueWithDefault("LengthOfValidityWindowOfOTP")).toString();
	}

	public boolean isPrelinkEndUserValidityCheckingEnabled() {
		return conf.getAttributeBooleanValueWithDefault("PrelinkEndUserValidityChecking");
	}

}
