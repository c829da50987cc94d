package com.galtenex.am.core.event;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IDeliveryChannel;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.server.IServerContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * An SMPP deliverer.
 *
 */
public class SMPPDeliverer implements IDeliveryChannelHandler, IModuleFeature.IHasAttributeDefinitions {
	/** The logger instance. */
	private final Logger logger = Logger.getLogger(SMPPDeliverer.class);
	/** The host attribute. */
	public static final String ATTR_SMPPHost = "SMPPHost";
	/** The port attribute. */
	public static final String ATTR_SMPPPort = "SMPPPort";
	/** The system id attribute. */
	public static final String ATTR_SMPPSystemId = "SMPPSystemId";
	/** The password attribute. */
	public static final String ATTR_SMPPPassword = "SMPPPassword";
	/** The bind type attribute. */
	public static final String ATTR_SMPPBindType = "SMPPBindType";
	/** The source type of number attribute. */
	public static final String ATTR_SMPPSourceTON = "SMPPSourceTON";
	/** The source number plan indicator attribute. */
	public static final String ATTR_SMPPSourceNPI = "SMPPSourceNPI";
	/** The address range attribute. */
	public static final String ATTR_SMPPAddressRange = "SMPPAddressRange";
	/** The destination type of number attribute. */
	public static final String ATTR_SMPPDestTON = "SMPPDestTON";
	/** The destination number plan indicator attribute. */
	public static final String ATTR_SMPPDestNPI = "SMPPDestNPI";
	/** The source address attribute. */
	public static final String ATTR_SMPPSourceAddress = "SMPPSourceAddress";
	/** The validity period attribute. */
	public static final String ATTR_SMPPValidityPeriod = "SMPPValidityPeriod";
	/** The delivery status attribute. */
	public static final String ATTR_SMPPDeliveryStatus = "SMPPDeliveryStatus";
	/** The SMPP enquire link time attribute. */
	public static final String ATTR_SMPPEnquireLinkTime = "SMPPEnquireLinkTime";
	/** The SMPP transaction timeout attribute. */
	public static final String ATTR_SMPPTransactionTimeout = "SMPPTransactionTimeout";
	/** The SMPP connection timeout attribute. */
	public static final String ATTR_SMPPConnectionTimeout = "SMPPConnectionTimeout";
	/** The SMPP session timeout attribute. */
	public static final String ATTR_SMPPSessionTimeout = "SMPPSessionTimeout";
	/** The SMPP protocol id attribute. */
	public static final String ATTR_SMPPProtocolId = "SMPPProtocolId";

	public static final AttributeDefinition DEF_SMPPHost = new AttributeDefinition(
		ATTR_SMPPHost,
		AttributeTO.DataType.STRING,
		AttributeTO.EncryptionFlag.NO,
		true
	);

	public static final AttributeDefinition DEF_SMPPPort = new AttributeDefinition(
		ATTR_SMPPPort,
		AttributeTO.DataType.INTEGER,
		AttributeTO.EncryptionFlag.NO,
		true
	);

	public static final AttributeDefinition DEF_SMPPSystemId = new AttributeDefinition(
		ATTR_SMPPSystemId,
		AttributeTO.DataType.STRING,
		AttributeTO.EncryptionFlag.NO,
		true
	);

	public static final AttributeDefinition DEF_SMPPPassword = new AttributeDefinition(
		ATTR_SMPPPassword,
		AttributeTO.DataType.STRING,
		AttributeTO.EncryptionFlag.YES,
		true
	);

	/**
	 * The choice list is strings while the default is an int. BindType.valueOf in SMPPHandler must
	 * accept whichever value is stored.
	 */
	public static final AttributeDefinition DEF_SMPPBindType = new AttributeDefinition(
		ATTR_SMPPBindType,
		AttributeTO.DataType.INTEGER,
		AttributeTO.EncryptionFlag.NO,
		false
	).setDefaultValue(9).setChoiceList(new String[]{"1", "2", "9"});

	public static final AttributeDefinition DEF_SMPPSourceTON = new AttributeDefinition(
		ATTR_SMPPSourceTON,
		AttributeTO.DataType.INTEGER,
		AttributeTO.EncryptionFlag.NO,
		false
	).setDefaultValue(0).setChoiceList(new String[]{"1", "2", "3", "4", "5", "6"});

	public static final AttributeDefinition DEF_SMPPSourceNPI = new AttributeDefinition(
		ATTR_SMPPSourceNPI,
		AttributeTO.DataType.INTEGER,
		AttributeTO.EncryptionFlag.NO,
		false
	).setDefaultValue(0).setChoiceList(new String[]{"1", "2", "3", "4", "8", "9", "16", "20", "24"});

	public static final AttributeDefinition DEF_SMPPAddressRange = new AttributeDefinition(
		ATTR_SMPPAddressRange,
		AttributeTO.DataType.STRING,
		AttributeTO.EncryptionFlag.NO,
		false
	);

	public static final AttributeDefinition DEF_SMPPDestTON = new AttributeDefinition(
		ATTR_SMPPDestTON,
		AttributeTO.DataType.INTEGER,
		AttributeTO.EncryptionFlag.NO,
		false
	).setDefaultValue(0).setChoiceList(new String[]{"1", "2", "3", "4", "5", "6"});

	public static final AttributeDefinition DEF_SMPPDestNPI = new AttributeDefinition(
		ATTR_SMPPDestNPI,
		AttributeTO.DataType.INTEGER,
		AttributeTO.EncryptionFlag.NO,
		false
	).setDefaultValue(0).setChoiceList(new String[]{"1", "2", "3", "4", "8", "9", "16", "20", "24"});

	public static final AttributeDefinition DEF_SMPPSourceAddress = new AttributeDefinition(
		ATTR_SMPPSourceAddress,
		AttributeTO.DataType.STRING,
		AttributeTO.EncryptionFlag.NO,
		false
	);

	/**
	 * The value is in milliseconds, because SMPPHandler adds it to System.currentTimeMillis(). The
	 * default 180000 is 3 minutes.
	 */
	public static final AttributeDefinition DEF_SMPPValidityPeriod = new AttributeDefinition(
		ATTR_SMPPValidityPeriod,
		AttributeTO.DataType.INTEGER,
		AttributeTO.EncryptionFlag.NO,
		false
	).setDefaultValue(180000);

	public static final AttributeDefinition DEF_SMPPDeliveryStatus = new AttributeDefinition(
		ATTR_SMPPDeliveryStatus,
		AttributeTO.DataType.INTEGER,
		AttributeTO.EncryptionFlag.NO,
		false
	).setDefaultValue(1).setChoiceList(new String[]{"0", "1", "2"});

	/**
	 * The value is in milliseconds and is passed to the jsmpp session's enquire-link timer after
	 * bind.
	 */
	public static final AttributeDefinition DEF_SMPPEnquireLinkTime = new AttributeDefinition(
		ATTR_SMPPEnquireLinkTime,
		AttributeTO.DataType.INTEGER,
		AttributeTO.EncryptionFlag.NO,
		false
	).setDefaultValue(10000);

	public static final AttributeDefinition DEF_SMPPTransactionTimeout = new AttributeDefinition(
		ATTR_SMPPTransactionTimeout,
		AttributeTO.DataType.INTEGER,
		AttributeTO.EncryptionFlag.NO,
		false
	).setDefaultValue(5000);

	/**
	 * The value is in milliseconds and bounds only the connect-and-bind step.
	 */
	public static final AttributeDefinition DEF_SMPPConnectionTimeout = new AttributeDefinition(
		ATTR_SMPPConnectionTimeout,
		AttributeTO.DataType.INTEGER,
		AttributeTO.EncryptionFlag.NO,
		false
	).setDefaultValue(60000);

	/**
	 * The value is in milliseconds. After submitting, each handler thread sleeps this long with
	 * the session still bound; the default keeps it 5 minutes.
	 */
	public static final AttributeDefinition DEF_SMPPSessionTimeout = new AttributeDefinition(
		ATTR_SMPPSessionTimeout,
		AttributeTO.DataType.INTEGER,
		AttributeTO.EncryptionFlag.NO,
		false
	).setDefaultValue(300000);

	public static final AttributeDefinition DEF_SMPPProtocolId = new AttributeDefinition(
		ATTR_SMPPProtocolId,
		AttributeTO.DataType.INTEGER,
		AttributeTO.EncryptionFlag.NO,
		false
	).setDefaultValue(0).setChoiceList(new String[]{"0", "1", "2"});

	/** An array filled with the attribute definitions. */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
		DEF_SMPPHost,
		DEF_SMPPPort,
		DEF_SMPPSystemId,
		DEF_SMPPPassword,
		DEF_SMPPBindType,
		DEF_SMPPSourceTON,
		DEF_SMPPSourceNPI,
		DEF_SMPPAddressRange,
		DEF_SMPPDestTON,
		DEF_SMPPDestNPI,
		DEF_SMPPSourceAddress,
		DEF_SMPPValidityPeriod,
		DEF_SMPPDeliveryStatus,
		DEF_SMPPEnquireLinkTime,
		DEF_SMPPTransactionTimeout,
		DEF_SMPPConnectionTimeout,
		DEF_SMPPSessionTimeout,
		DEF_SMPPProtocolId
	};
	/** A map containing the attribute definitions. */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP =
		AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	/** The delivery channel. */
	private IDeliveryChannel deliveryChannel;

	/**
	 * Initialize this delivery channel handler.
	 */
	public void initialize(IServerContext serverContext, IBaseObject baseObj) {
		// Initialization records the channel whose attributes every getter below reads. Calling
		// send or testConnection before this method leaves deliveryChannel null.
		if (logger.isDebugEnabled()) {
			logger.debug(
				"Initialize SMPPDeliverer. The delivery channel is " +
					baseObj.getId()
			);
		}
		// baseObj must be an IDeliveryChannel; any other object fails this cast with a
		// ClassCastException.
		deliveryChannel = (IDeliveryChannel)baseObj;
	}

	/**
	 * Send an SMPP message.
	 */
	public MessageDeliveryResult send(IMessageContext messageContext) {
		// Delivery is asynchronous. The result is always "SentAndPending", even if the connection
		// later fails. Failures only reach the log, through the thread's exception handler.
		MessageDeliveryResult result = new MessageDeliveryResult();
		// Create and start the handler
		SMPPHandler smppHandler = new SMPPHandler(this, messageContext.getMessage());
		Thread thread = new Thread(smppHandler, SMPPHandler.class.getName());
		// A daemon thread does not keep the JVM alive. A handler still waiting out its session
		// timeout at shutdown is abandoned without unbinding.
		thread.setDaemon(true);
		// SMPPHandler.run rethrows every failure as a RuntimeException, so this handler is where a
		// failed send is logged with the thread id.
		thread.setUncaughtExceptionHandler(exceptionHandler);
		thread.start();
		result.setStatus("SentAndPending");
		return result;
	}

	/**
	 * The exception handler for the handler thread. Logs the exception as an error.
	 */
	private Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
		public void uncaughtException(Thread t, Throwable e) {
			// The thread id printed here is the one run() exceptions arrive on. All handler
			// threads share the same name, so the id is what tells them apart.
			logger.error("Exception in running thread: " + t.getId(), e);
		}
	};

	/**
	 * Returns a map holding the attribute definitions.
	 */
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	/**
	 * Returns an array with the attribute definitions.
	 */
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	/**
	 * Test a connection with the configured parameters.
	 */
	public String testConnection() {
		// Test connection binds with the same attributes a real send uses, and then unbinds right
		// away without sending anything.
		if (logger.isDebugEnabled()) {
			logger.debug("Testing connection to " + getHost() + ":" + getPort());
		}
		String result = "Test connection successful";
		SMPPHandler handler = null;

		try {
			// The constructor without a message is enough here, since only connectAndBind is
			// called. Calling submitShortMessage on this handler would fail on the null message.
			handler = new SMPPHandler(this);
			handler.connectAndBind();
			if (logger.isDebugEnabled()) {
				logger.debug("Test connection successful");
			}
		} catch (Exception e) {
			logger.error("Test connection failed: " + e.getMessage(), e);
			// On failure the caller receives the full stack trace text instead of the success
			// message. Callers can only tell the outcome apart by comparing the string.
			result = getStackTrace(e);
		} finally {
			// handler is non-null once constructed, so the session is unbound whether binding
			// succeeded or failed partway.
			if (handler != null) {
				handler.unbindAndClose();
			}
		}
		return result;
	}

	/**
	 * Returns a string with the stack trace for the given exception.
	 * @param aThrowable The exception for which the stack trace is returned.
	 */
	private String getStackTrace(Throwable aThrowable) {
		// A StringWriter needs no closing, so the PrintWriter wrapping it is left open.
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		aThrowable.printStackTrace(printWriter);
		return result.toString();
	}

	/**
	 * Returns the host value from the delivery channel attributes.
	 */
	String getHost() {
		return deliveryChannel.getAttributeStringValueWithDefault(ATTR_SMPPHost);
	}

	/**
	 * Returns the port value from the delivery channel attributes.
	 */
	int getPort() {
		return deliveryChannel.getAttributeIntegerValueWithDefault(ATTR_SMPPPort);
	}

	/**
	 * Returns the system id  value from the delivery channel attributes.
	 */
	String getSystemId() {
		return deliveryChannel.getAttributeStringValueWithDefault(ATTR_SMPPSystemId);
	}

	/**
	 * Returns the password  value from the delivery channel attributes.
	 */
	String getPassword() {
		return deliveryChannel.getAttributeStringValueWithDefault(ATTR_SMPPPassword);
	}

	/**
	 * Returns the bind type  value from the delivery channel attributes.
	 */
	int getBindType() {
		return deliveryChannel.getAttributeIntegerValueWithDefault(ATTR_SMPPBindType);
	}
	/**
	 * Returns the source TON  value from the delivery channel attributes.
	 */
	int getSourceTON() {
		return deliveryChannel.getAttributeIntegerValueWithDefault(ATTR_SMPPSourceTON);
	}

	/**
	 * Returns the source NPI  value from the delivery channel attributes.
	 */
	int getSourceNPI() {
		return deliveryChannel.getAttributeIntegerValueWithDefault(ATTR_SMPPSourceNPI);
	}

	/**
	 * Returns the address range  value from the delivery channel attributes.
	 */
	String getAddressRange() {
		return deliveryChannel.getAttributeStringValueWithDefault(ATTR_SMPPAddressRange);
	}

	/**
	 * Returns the destination TON  value from the delivery channel attributes.
	 */
	int getDestTON() {
		return deliveryChannel.getAttributeIntegerValueWithDefault(ATTR_SMPPDestTON);
	}

	/**
	 * Returns the destination NPI  value from the delivery channel attributes.
	 */
	int getDestNPI() {
		return deliveryChannel.getAttributeIntegerValueWithDefault(ATTR_SMPPDestNPI);
	}

	/**
	 * Returns the source address  value from the delivery channel attributes.
	 */
	String getSourceAddress() {
		return deliveryChannel.getAttributeStringValueWithDefault(ATTR_SMPPSourceAddress);
	}

	/**
	 * Returns the validity period  value from the delivery channel attributes.
	 */
	int getValidityPeriod() {
		return deliveryChannel.getAttributeIntegerValueWithDefault(ATTR_SMPPValidityPeriod);
	}

	/**
	 * Returns the delivery status  value from the delivery channel attributes.
	 */
	int getDeliveryStatus() {
		return deliveryChannel.getAttributeIntegerValueWithDefault(ATTR_SMPPDeliveryStatus);
	}

	/**
	 * Returns the enquire link time  value from the delivery channel attributes.
	 */
	int getEnquireLinkTime() {
		return deliveryChannel.getAttributeIntegerValueWithDefault(ATTR_SMPPEnquireLinkTime);
	}

	/**
	 * Returns the connection timeout  value from the delivery channel attributes.
	 */
	int getConnectionTimeout() {
		return deliveryChannel.getAttributeIntegerValueWithDefault(ATTR_SMPPConnectionTimeout);
	}
	/**
	 * Returns the session timeout  value from the delivery channel attributes.
	 */
	int getSessionTimeout() {
		return deliveryChannel.getAttributeIntegerValueWithDefault(ATTR_SMPPSessionTimeout);
	}

	/**
	 * Returns the protocol id  value from the delivery channel attributes.
	 */
	int getProtocolId() {
		return deliveryChannel.getAttributeIntegerValueWithDefault(ATTR_SMPPProtocolId);
	}

	/**
	 * Returns the transaction timeout  value from the delivery channel attributes.
	 */
	int getTransactionTimeout() {
		return deliveryChannel.getAttributeIntegerValueWithDefault(ATTR_SMPPTransactionTimeout);
	}
}
