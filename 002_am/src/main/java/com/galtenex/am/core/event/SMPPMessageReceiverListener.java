package com.galtenex.am.core.event;

import org.apache.log4j.Logger;
import org.jsmpp.bean.AlertNotification;
import org.jsmpp.bean.DataSm;
import org.jsmpp.bean.DeliverSm;
import org.jsmpp.bean.DeliveryReceipt;
import org.jsmpp.bean.MessageType;
import org.jsmpp.extra.ProcessRequestException;
import org.jsmpp.session.DataSmResult;
import org.jsmpp.session.MessageReceiverListener;
import org.jsmpp.session.Session;
import org.jsmpp.util.InvalidDeliveryReceiptException;

/**
 * The listener for incoming SMPP messages.
 *
 */
public class SMPPMessageReceiverListener implements MessageReceiverListener {
	/** The logger instance. */
	private Logger logger = Logger.getLogger(SMPPMessageReceiverListener.class);

	/**
	 * This implementation handles the following ESM class settings:
	 *	<li>SMSC Delivery Receipt: The delivery receipt is parsed and displayed
	 *	via debug logging.</li>
	 *	<li>Default message: The message text is read and output as trace level logging.</li>
	 *	<br><br>
	 * All other message types are logged as unsupported.
	 */
	public void onAcceptDeliverSm(DeliverSm deliverSm) throws ProcessRequestException {
		byte esmClass = deliverSm.getEsmClass();
		// The receipt check comes first. A message whose esm_class has the receipt bits set is
		// handled as a receipt, not as a default message.
		if (MessageType.SMSC_DEL_RECEIPT.containedIn(esmClass)) {
			try {
				// Parsing the short message as a receipt can throw. The exception is logged and
				// swallowed, so the SMSC still gets a normal response.
				DeliveryReceipt deliveryReceipt = deliverSm.getShortMessageAsDeliveryReceipt();
				StringBuffer sb = new StringBuffer();
				sb.append("{id=" + deliveryReceipt.getId());
				sb.append(", content=" + deliveryReceipt.getText());
				sb.append(", submitted=" + deliveryReceipt.getSubmitDate());
				sb.append(", received=" + deliveryReceipt.getDoneDate());
				// getFinalStatus() is dereferenced without a null check, so a receipt that parses
				// without a final status would throw from here.
				sb.append(", status=" + deliveryReceipt.getFinalStatus().name() + "}");
				if (logger.isDebugEnabled()) {
					logger.debug("Delivery receipt received " + sb.toString());
				}
			} catch (InvalidDeliveryReceiptException e) {
				logger.error(
					"Exception while receiving delivery receipt. Msg=" +
						e.getMessage(), e
				);
			}
		} else if (MessageType.DEFAULT.containedIn(esmClass)) {
			// The text is decoded with the platform default charset whatever data coding the SMSC
			// declared. Decoding happens even when trace logging is off.
			String message = new String(deliverSm.getShortMessage());
			if (logger.isTraceEnabled()) {
				logger.trace(
					"Message received {sequence=" + deliverSm.getSequenceNumber() +
					", content=" + message + "}"
				);
			}
		} else {
			logger.warn("Delivery type is not supported, esm_class " + esmClass);
		}
	}

	/**
	 * This implementation only logs a warning.
	 */
	public void onAcceptAlertNotification(AlertNotification alertNotification ) {
		logger.warn("alert_notification from data_sm is not supported");
	}

	/**
	 * This implementation only logs a warning.
	 */
	public DataSmResult onAcceptDataSm(DataSm dataSm, Session source) throws ProcessRequestException {
		logger.warn("data_sm is not supported");
		// A null result is returned to jsmpp for every data_sm. This class builds no DataSmResult
		// at all.
		return null;
	}
}
