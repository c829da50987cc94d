package com.galtenex.am.core.event;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jsmpp.bean.Alphabet;
import org.jsmpp.bean.BindType;
import org.jsmpp.bean.ESMClass;
import org.jsmpp.bean.GeneralDataCoding;
import org.jsmpp.bean.MessageClass;
import org.jsmpp.bean.NumberingPlanIndicator;
import org.jsmpp.bean.OptionalParameter;
import org.jsmpp.bean.RegisteredDelivery;
import org.jsmpp.bean.TypeOfNumber;
import org.jsmpp.session.BindParameter;
import org.jsmpp.session.SMPPSession;
import org.jsmpp.util.AbsoluteTimeFormatter;

/**
 * The SMPPHandler sends one message over an SMPP connection.
 *
 */
public class SMPPHandler implements Runnable {
	/** The logger instance. */
	private Logger logger = Logger.getLogger(SMPPHandler.class);
	/** The message to send. */
	private IMessage message;
	/** The parent SMPP deliverer. */
	private SMPPDeliverer deliverer;
	/** The SMPP session. */
	private SMPPSession smppSession;

	/**
	 * The constructor.
	 *
	 * @param deliverer The parent deliverer for this handler.
	 */
	public SMPPHandler(SMPPDeliverer deliverer) {
		this.deliverer = deliverer;
	}

	/**
	 * The constructor.
	 *
	 * @param deliverer The parent deliverer for this handler.
	 * @param message The message to send.
	 */
	public SMPPHandler(SMPPDeliverer deliverer, IMessage message) {
		this(deliverer);
		this.message = message;
	}

	/**
	 * Runs a thread that will connect to an SMSC and send a message. The thread will
	 * be active for as long as the session timeout is before terminating.
	 */
	public void run() {
		// The session is kept bound for the whole session timeout after the submit, so the SMSC
		// can still push delivery receipts to the listener. With the default of 300000 ms, each
		// send holds a thread and a connection for 5 minutes.
		try {
			connectAndBind();
			submitShortMessage();
			Thread.sleep(deliverer.getSessionTimeout());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// The failure is logged here and rethrown. The deliverer's uncaught exception handler
			// then logs it a second time with the thread id. The finally block still unbinds
			// either way.
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			unbindAndClose();
		}
	}

	/**
	 * Connects to the SMSC and binds the client to it.
	 *
	 * @return A string with the system id of the connected server.
	 * @throws IOException
	 */
	String connectAndBind() throws IOException {
		// Both TON and NPI are narrowed to byte before the enum lookup. A configured value with no
		// matching jsmpp constant fails here, before any socket is opened.
		BindParameter bindParams = new BindParameter(
			BindType.valueOf(deliverer.getBindType()),
			deliverer.getSystemId(),
			deliverer.getPassword(),
			null,
			TypeOfNumber.valueOf((byte)deliverer.getSourceTON()),
			NumberingPlanIndicator.valueOf((byte)deliverer.getSourceNPI()),
			deliverer.getAddressRange()
		);
		StringBuffer sb = new StringBuffer();
		sb.append("{bindType=" + bindParams.getBindType().name());
		sb.append(", systemType=" + bindParams.getSystemType());
		sb.append(", addrTon=" + bindParams.getAddrTon().name());
		sb.append(", addrNpi=" + bindParams.getAddrNpi().name());
		sb.append(", addressRange=" + deliverer.getAddressRange() + "}");
		logger.info("Connecting to " + deliverer.getHost());
		logger.info("Bind parameters " + sb.toString());
		// Create a bound session to the SMSC
		smppSession = new SMPPSession();
		// The connection timeout applies only to this connect-and-bind call. The enquire-link
		// timer, the listener and the transaction timer are set afterwards, on the session that is
		// already bound.
		String smscId = smppSession.connectAndBind(
			deliverer.getHost(),
			deliverer.getPort(),
			bindParams,
			deliverer.getConnectionTimeout()
		);
		smppSession.setEnquireLinkTimer(deliverer.getEnquireLinkTime());
		// The listener is what receives delivery receipts while run() keeps the session open.
		// Without it, receipts asked for through SMPPDeliveryStatus would not be logged.
		smppSession.setMessageReceiverListener(new SMPPMessageReceiverListener());
		smppSession.setTransactionTimer(deliverer.getTransactionTimeout());
		logger.info("Connection to " + smscId + " established. Session id " + smppSession.getSessionId());
		return smscId;
	}

	/**
	 * Unbinds and closes the SMPP session.
	 */
	void unbindAndClose() {
		// smppSession stays null if building the bind parameters failed, so this guard lets the
		// finally blocks in run() and testConnection() call this method unconditionally.
		if (smppSession != null) {
			smppSession.unbindAndClose();
			logger.info("Connection closed for session id " + smppSession.getSessionId());
		}
	}

	/**
	 * Submits a simple SMPP message.
	 */
	public String submitShortMessage() throws Exception {
		// Validity is an absolute time: the send time plus the configured period in milliseconds.
		// For example, the default 180000 gives now plus 3 minutes.
		long deliveryTime = System.currentTimeMillis();
		long validityPeriod = deliveryTime + deliverer.getValidityPeriod();
		String recipient = "";
		// Only the first "to" recipient is used. With a null or empty list the destination address
		// is the empty string, and the submit is still attempted.
		if (message.getRecepientsTo() != null && message.getRecepientsTo().length >= 1) {
			recipient = message.getRecepientsTo()[0];
		} else {
			recipient = "";
		}
		// A body that is plain ASCII is sent as such with the default alphabet; any other body is
		// sent as UTF-16BE with the UCS2 alphabet.
		String body = message.getBody();
		boolean plain = Charset.forName("US-ASCII").newEncoder().canEncode(body);
		String msgId = smppSession.submitShortMessage(
			"",
			TypeOfNumber.valueOf((byte)deliverer.getSourceTON()) ,
			NumberingPlanIndicator.valueOf((byte)deliverer.getSourceNPI()) ,
			message.getSender() ,
			TypeOfNumber.valueOf((byte)deliverer.getDestTON()) ,
			NumberingPlanIndicator.valueOf((byte)deliverer.getDestNPI()) ,
			recipient,
			new ESMClass(),
			(byte)deliverer.getProtocolId(),
			(byte)1,
			new AbsoluteTimeFormatter().format(new Date(deliveryTime)),
			new AbsoluteTimeFormatter().format(new Date(validityPeriod
				)) ,
			new RegisteredDelivery(deliverer.getDeliveryStatus()),
			(byte)0 ,
			new GeneralDataCoding(
				plain ? Alphabet.ALPHA_DEFAULT : Alphabet.ALPHA_UCS2,
				MessageClass.CLASS1,
				false
			),
			(byte)0,
			plain ? body.getBytes("US-ASCII") : body.getBytes("UTF-16BE"),
			new OptionalParameter[0]
		);
		if (logger.isTraceEnabled()) {
			String msg = message.getBody();
			// A body of 12 or more characters is logged as its first 10 characters plus "...". An
			// 11-character body is logged in full.
			if (msg.length() > 11) {
				msg = msg.substring(0, 10) + "...";
			}
			logger.trace("Message sent {id=" + msgId + ", content=" + msg + "}");
		}
		return msgId;
	}
}
