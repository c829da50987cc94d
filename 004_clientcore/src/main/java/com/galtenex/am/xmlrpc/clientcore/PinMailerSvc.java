/*
 * Turns each service method into a remote call named module plus "." plus the method name, sent
 * through proxy.execWithTimeout. Map, array and object arguments first pass through
 * ApiProxy.translateToXmlRpcType, and replies are converted back into PinMailer or ResultTO
 * objects with ApiProxy.fromXmlRpcType. With module set to M, doAction calls M.doAction and
 * executeSubmitPinMailer calls M.execute.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

class PinMailerSvc implements IPinMailerService {

	private final ApiProxy proxy;
	/**
	 * Prefix for every remote method name, set only by the constructor in this class.
	 */
	private String module;

	PinMailerSvc(ApiProxy proxy, String module) {
		this.proxy = proxy;
		this.module = module;
	}

	public PinMailer[] findPinMailersByStatus(String sessionToken,
			String moduleId, String status, Map requestInfo) throws XmlRpcException {
		Object rawReturn = proxy.execWithTimeout(module + ".findPinMailersByStatus", new Object[] {
				sessionToken, 
				moduleId, 
				status, 
				ApiProxy.translateToXmlRpcType(requestInfo)
		});
		// The reply must be an array; each element is converted to a PinMailer in the server's
		// order, so an empty reply gives an empty array.
		Object[] rawReturn_Typed = (Object[]) rawReturn;
		PinMailer[] returnValue = new PinMailer[rawReturn_Typed.length];
		for (int _i=0; _i<rawReturn_Typed.length; _i++)
			returnValue[_i] = (PinMailer) ApiProxy.fromXmlRpcType(PinMailer.class, null, rawReturn_Typed[_i]);
		return returnValue;
	}

	public PinMailer findPinMailerByUUID(String sessionToken, String uuid, Map requestInfo)
			throws XmlRpcException {
		Object rawReturn = proxy.execWithTimeout(module + ".findPinMailerByUUID", new Object[] {
				sessionToken, 
				uuid, 
				ApiProxy.translateToXmlRpcType(requestInfo)
		});
		return (PinMailer) ApiProxy.fromXmlRpcType(
				PinMailer.class, null, rawReturn);
	}

	public PinMailer[] findPinMailersByExactCriteria(String sessionToken, Map criteria, String[] orderBy, Map requestInfo)
			throws XmlRpcException {
		Object rawReturn = proxy.execWithTimeout(module + ".findPinMailersByExactCriteria", new Object[] {
				sessionToken, 
				ApiProxy.translateToXmlRpcType(criteria), 
				ApiProxy.translateToXmlRpcType(orderBy), 
				ApiProxy.translateToXmlRpcType(requestInfo)
		});
		Object[] rawReturn_Typed = (Object[]) rawReturn;
		PinMailer[] returnValue = new PinMailer[rawReturn_Typed.length];
		for (int _i=0; _i<rawReturn_Typed.length; _i++)
			returnValue[_i] = (PinMailer) ApiProxy.fromXmlRpcType(PinMailer.class, null, rawReturn_Typed[_i]);
		return returnValue;
	}

	public PinMailer doAction(String sessionToken, String pinMailerUUID,
			String action, Map requestInfo) throws XmlRpcException {
		Object rawReturn = proxy.execWithTimeout(module + ".doAction", new Object[] {
				sessionToken, 
				pinMailerUUID, 
				action, 
				ApiProxy.translateToXmlRpcType(requestInfo)
		});
		return (PinMailer) ApiProxy.fromXmlRpcType(
				PinMailer.class, null, rawReturn);
	}

	/**
	 * Sends the instruction to the generic M.execute method with every argument translated and
	 * reads the reply as a ResultTO. It then lets the same instruction object turn that reply into
	 * its typed result, so parseResult must match what the server returns for that instruction.
	 */
	public SubmitPinMailer.SubmitPinMailerResult executeSubmitPinMailer(String sessionId, SubmitPinMailer instruction, Map requestInfo)
			throws XmlRpcException {
		Object rawReturn = proxy.execWithTimeout(module + ".execute",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionId), ApiProxy.translateToXmlRpcType(instruction), ApiProxy.translateToXmlRpcType(requestInfo) });
		ResultTO returnTO = (ResultTO) ApiProxy.fromXmlRpcType(ResultTO.class,
				null, rawReturn);
		return instruction.parseResult(returnTO);
	}

}
