/*
 * Provides a SOAP endpoint with a single operation that restores the caller's session from the
 * token and asks a lazily created UCMService for the credential identified by the consumer and
 * credential ids. Entry and exit are logged around the call, and any Throwable goes to
 * SoapException.handleException.
 */
package com.galtenex.am.server.soap;

import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.privpwd.UCMService;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.exception.SoapException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.xmlrpc.XmlRpcAuthnService;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@WebService(name = "UcmService", serviceName = "UcmService", portName = "UcmServicePort", targetNamespace = "http://service.am.galtenex.com/")
public class SoapUcmService {

	private static final Logger logger = LogManager.getLogger(SoapUcmService.class);
	private IServerContext serverContext = J2seServerContext.getInstance();
	private UCMService ucmService = null;
	
	
	/**
	 * Synchronized so that concurrent first calls share one UCMService built on the server
	 * context.
	 */
	private synchronized UCMService getUcmService() {
		if (ucmService == null) {
			ucmService = new UCMService(serverContext);
		}
		return ucmService;
	}
	
	@WebMethod(operationName="consumePassword")
	@WebResult(name="credential")
	public UCMCredentialTO consumePassword(@WebParam(name="session") java.lang.String sessionToken, 
			@WebParam(name="consumerId")java.lang.String consumerId, 
			@WebParam(name="credentialId")java.lang.String credentialId) throws SoapException {
		// Unlike the query service, the session token is not included in this log entry.
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "consumePassword");
		try {
			Session session = Session.restore(sessionToken);
			return getUcmService().consumePassword(session, consumerId,	credentialId);
		} catch (Throwable t) {
			SoapException.handleException(t);
			// Reached only if handleException returns without throwing.
			return null;
		} finally {
			ml.exit();
		}
	}
}
