package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.PinMailer;
import com.galtenex.am.dto.bean.SubmitPinMailer;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Finds pin mailers and runs actions on them on the pin mailer server.
 */
public interface IPinMailerService {

	/**
	 * Find list of pin mailers by given status.
	 * Each pin mailer search specify max records fetched which can be set
	 * under Pin Mailer configuration
	 *
	 * @param sessionId
	 * @param status
	 * @param startingUUID the beginning pin mailer UUID to search from
	 * @param options
	 * @return
	 * @throws XmlRpcException 
	 */
	public PinMailer[] findPinMailersByStatus(String sessionId,
			String status, String startingUUID,
			Map options) 
			throws XmlRpcException;

	/**
	 * Find pin mailer information by UUID
	 *
	 * @param sessionId
	 * @param uuid
	 * @param options
	 * @return
	 * @throws XmlRpcException 
	 */
	public PinMailer findPinMailerByUUID(String sessionId, String uuid,
			Map options) 
			throws XmlRpcException;

	/**
	 * Search for pin mailers with particular attribute values.
	 * Each pin mailer search specify max records fetched which can be set
	 * under PinMailer configuration
	 * 
	 * @param sessionId
	 * @param criteria :Map<String, Object> key: pin mailer attribute, value: attribute value
	 * @param resultFields
	 * @param options
	 * @return
	 * @throws XmlRpcException 
	 */
	public PinMailer[] findPinMailersByExactCriteria(String sessionId,
			Map criteria, String[] resultFields,
			Map options) 
			throws XmlRpcException;

	/**
	 * Proxy method to call pin mailer methods on pin mailer server.
	 *
	 * @param sessionId
	 * @param pinMailerId
	 * @param action :  send mail,cancel delivery,reactivate delivery
	 * @param options
	 * @return
	 */
	public PinMailer doAction(String sessionId, String pinMailerId,
			String action, Map options)
			throws XmlRpcException;
	
	/**
	 * Submits a pin mailer request and returns its SubmitPinMailerResult.
	 */
	public SubmitPinMailer.SubmitPinMailerResult executeSubmitPinMailer(String sessionId, SubmitPinMailer request,
			Map options)
			throws XmlRpcException;
}
