/*
 * Delivers event messages as e-mail over SMTP using JavaMail, configured entirely from the
 * attributes of the delivery channel it is bound to. initialize stores the server context and
 * channel and immediately probes the SMTP server. send then builds a MimeMessage on each call and
 * opens and closes its own Transport. Both paths go through getMailSession, which builds one
 * Session per instance from properties that loadMailProperties derives once from the channel
 * attributes, guarded by volatile flags and double-checked locking. Because both flags stay true
 * once set, later changes to the channel attributes are not picked up by an existing instance.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IDeliveryChannel;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.ClassUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class EmailDeliverer implements IDeliveryChannelHandler, IModuleFeature.IHasAttributeDefinitions {
    private static Logger logger = Logger.getLogger(EmailDeliverer.class);

    public static final String ATTR_SMTPAuth = "SMTPAuth";
    public static final String ATTR_SMTPHost = "SMTPHost";
    public static final String ATTR_SMTPPort = "SMTPPort";
    public static final String ATTR_SMTPSecure = "SMTPSecure";
    public static final String ATTR_UserName = "UserName";
    public static final String ATTR_UserPassword = "UserPassword";
    public static final String ATTR_AddressTranslator = "AddressTranslator";
    public static final String ATTR_MailDebug = "MailDebug";
    public static final String ATTR_EnableStartTls = "StartTls";

    /**
     * Each definition fixes the attribute's name, data type and encryption flag. The defaults are
     * SMTP port 25 and StartTls enabled, with SMTPAuth, SMTPSecure and MailDebug off; only
     * UserPassword is marked for encryption, and SMTPHost, UserName and UserPassword declare no
     * default.
     */
    public static final AttributeDefinition DEF_SMTPAuth = new AttributeDefinition(ATTR_SMTPAuth,
            AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.FALSE);
    public static final AttributeDefinition DEF_SMTPHost = new AttributeDefinition(ATTR_SMTPHost,
            AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
    public static final AttributeDefinition DEF_SMTPPort = new AttributeDefinition(ATTR_SMTPPort,
            AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Integer.valueOf(25));
    public static final AttributeDefinition DEF_SMTPSecure = new AttributeDefinition(ATTR_SMTPSecure,
            AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.FALSE);
    public static final AttributeDefinition DEF_UserName = new AttributeDefinition(ATTR_UserName,
            AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    public static final AttributeDefinition DEF_UserPassword = new AttributeDefinition(ATTR_UserPassword,
            AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.YES, false);
    /**
     * The translator default is the short class name of EmailAddressTranslator, which
     * getAddressTranslator resolves through the server context's class registry.
     */
    public static final AttributeDefinition DEF_AddressTranslator = new AttributeDefinition(ATTR_AddressTranslator,
            AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue(
            ClassUtil.getClassShortName(EmailAddressTranslator.class));
    public static final AttributeDefinition DEF_MailDebug = new AttributeDefinition(ATTR_MailDebug,
            AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.FALSE);
    public static final AttributeDefinition DEF_EnableStartTls = new AttributeDefinition(ATTR_EnableStartTls,
            AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.TRUE);
    /**
     * The order here is the order that getAttributeDefinitions hands out.
     */
    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] { DEF_SMTPHost,
            DEF_SMTPPort, DEF_SMTPSecure, DEF_SMTPAuth, DEF_UserName, DEF_UserPassword, DEF_AddressTranslator,
            DEF_MailDebug, DEF_EnableStartTls };
    /**
     * Shared definition map keyed by attribute name, built once at class initialization.
     */
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
            .arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    private IServerContext serverContext;
    private IDeliveryChannel deliveryChannel;
    /**
     * mailSession and javaMailProp are written once under the instance lock by getMailSession and
     * loadMailProperties, then read without locking; the volatile flags below publish them to
     * other threads.
     */
    private Session mailSession;
    private Properties javaMailProp;
    /**
     * Charset applied to both the subject and the body text in send.
     */
    private String encoding = "UTF-8";
    private IAddressTranslator translator;
    /**
     * Each flag is set only after its object (javaMailProp or mailSession) has been assigned, so a
     * thread that reads true also sees the built object.
     */
    private volatile boolean isPropertiesLoaded = false;
    private volatile boolean hasMailSession = false;

    private static final String DEFAULT_ENCODING = "UTF-8";

    public EmailDeliverer() {
    }

    @Override
    public void initialize(IServerContext ctx, com.galtenex.am.core.IBaseObject baseObj) {
        // Binds the handler to its channel; baseObj must be an IDeliveryChannel or the cast throws
        // ClassCastException. testConnection then builds the mail session, so configuration
        // problems show up in the log at initialization rather than at the first send.
        logger.debug("Init EmailDeliverer, DeliveryChannel is " + baseObj.getId());
        serverContext = ctx;
        deliveryChannel = (IDeliveryChannel) baseObj;
        testConnection();
    }

    /**
     * Adds each non-empty address as a recipient of the given type and reports whether any was
     * added. A null array, or one holding only empty entries, returns false; an array of one empty
     * and one valid address adds one recipient and returns true. A malformed address makes
     * InternetAddress throw AddressException, which fails the whole message in send.
     */
    private boolean setEmailRecipients(MimeMessage email, RecipientType recType, String[] addresses)
            throws AddressException, MessagingException {
        boolean atLeastOneRecipient = false;
        if (addresses == null) {
            return atLeastOneRecipient;
        }

        for (String addr : addresses) {
            if (TypeUtil.stringEmpty(addr, true)) {
                continue;
            }
            email.addRecipient(recType, new InternetAddress(addr));
            atLeastOneRecipient = true;
        }
        return atLeastOneRecipient;
    }

    /**
     * Sets From only when the sender is non-empty; the boolean result lets send fail the delivery
     * instead of sending a message with no sender.
     */
    private boolean setEmailSender(MimeMessage email, String sender) throws AddressException, MessagingException {
        if (!TypeUtil.stringEmpty(sender, true)) {
            email.setFrom(new InternetAddress(sender));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public MessageDeliveryResult send(IMessageContext messageContext) {
        com.galtenex.am.core.event.IMessage msg = messageContext.getMessage();
        // a new transport is created for each message
        Transport transport = null;
        Exception lastEx = null;
        MessageDeliveryResult result = new MessageDeliveryResult();
        try {
            // make sure the mail session has been built
            getMailSession();
            // getTransport picks the protocol from mail.transport.protocol, which
            // loadMailProperties sets to smtp or smtps.
            transport = mailSession.getTransport();

            // connect to SMTP server using auth data?
            if (!isSmtpAuthRequired()) {
                transport.connect();
            } else {
                // A null host makes JavaMail take the host and port from the session properties
                // mail.<protocol>.host and mail.<protocol>.port.
                transport.connect(null, getUserName(), getUserPassword());
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Mail transport=" + transport);
            }

            // build the mail message to send
            MimeMessage mimeMsg = new MimeMessage(mailSession);
            if (!setEmailSender(mimeMsg, msg.getSender())) {
                throw new SystemException.JavaRuntimeException(
                        "Failed to send e-mail, since the sender cannot be resolved");
            }
            // TO must end up with at least one usable address, while CC and BCC are optional and
            // their results are ignored.
            if (!setEmailRecipients(mimeMsg, RecipientType.TO, msg.getRecepientsTo())) {
                throw new SystemException.JavaRuntimeException(
                        "Failed to send e-mail, since the recipent 'to' cannot be resolved");
            }

            setEmailRecipients(mimeMsg, RecipientType.CC, msg.getRecepientsCc());
            setEmailRecipients(mimeMsg, RecipientType.BCC, msg.getRecepientsBcc());

            // and send...
            String body = msg.getBody();
            mimeMsg.setSubject(msg.getSubject(), encoding);
            // A null body becomes empty text.
            mimeMsg.setText(body != null ? body : "", encoding);

            if (logger.isDebugEnabled()) {
                // dumpAddresses swallows its own exceptions, so debug logging cannot turn a good
                // message into a failed delivery.
                dumpAddresses(mimeMsg);
            }

            // getAllRecipients gathers the TO, CC and BCC addresses, so all three lists are passed
            // to the transport as the envelope recipients.
            transport.sendMessage(mimeMsg, mimeMsg.getAllRecipients());
            result.setStatus("SentAndPending");
        } catch (Exception ex) {
            // save exception as last seen exception
            lastEx = ex;
        } finally {
            if (transport != null) {
                try {
                    // Closed whether or not sending failed; a close error is only logged and does
                    // not change the result status.
                    transport.close();
                } catch (MessagingException e) {
                    // do nothing here except logging
                    logger.warn(
                            "Exception when closing connection, transport=" + transport + ", msg=" + e.getMessage(), e);
                }
            }
            // log the last exception and mark the delivery as failed
            if (lastEx != null) {
                logger.error("Unexpected exception in EmailDeliver.deliverMessage, transport=" + transport + ", msg="
                        + lastEx.getMessage() + ", prop=" + javaMailProp, lastEx);
                result.setStatus("FailedDelivery");
                result.setException(lastEx);
            }
        }
        return result;
    }

    /**
     * Builds the Session at most once per instance. The properties are loaded first, and
     * mailSession is assigned before the volatile hasMailSession is set, so callers that take the
     * unlocked fast path always find a built session. Session.getInstance creates a new, unshared
     * session for these properties. With MailDebug on, JavaMail protocol traces go to standard
     * output.
     */
    private void getMailSession() {
        // use double-checked locking
        if (!hasMailSession) { // unsafe check
            synchronized (this) { // lock
                if (!hasMailSession) { // recheck
                    logger.debug("Creating mail session...");
                    loadMailProperties();
                    mailSession = Session.getInstance(javaMailProp);
                    if (isMailDebug()) {
                        mailSession.setDebug(true);
                        mailSession.setDebugOut(System.out);
                    }
                    hasMailSession = true; // definitely set now
                    logger.info("Mail session created, session=" + mailSession);
                    if (mailSession != null) {
                        logger.info("Mail session properties: " + mailSession.getProperties());
                    }
                }
            }
        }
    }

    /**
     * Opens and closes one connection to check the SMTP settings at initialization. Connection
     * failures are logged as warnings and not rethrown, so initialize succeeds even while the
     * server is down, and send connects again for each message. getMailSession runs outside the
     * try, so an error while building the session propagates out of initialize.
     */
    private void testConnection() {
        getMailSession();
        Transport transport = null;
        Exception lastEx = null;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Test connection to SMTP server using deliveryChannel " + deliveryChannel.getId() + ":");
            }

            transport = mailSession.getTransport();

            // connect to SMTP server using auth data?
            if (!isSmtpAuthRequired()) {
                transport.connect();
            } else {
                transport.connect(null, getUserName(), getUserPassword());
            }

            if (!transport.isConnected()) {
                logger.warn("Failed to test SMTP server connection, will retry again on usage");
            }
            // close
            transport.close();
            if (logger.isDebugEnabled()) {
                logger.debug("Connection successful");
            }
        } catch (RuntimeException ex) {
            lastEx = ex;
        } catch (NoSuchProviderException ex) {
            lastEx = ex;
        } catch (MessagingException ex) {
            lastEx = ex;
        } finally {
            if (lastEx != null) {
                logger.warn("Failed to test SMTP server connection, will retry again on usage, msg="
                        + lastEx.getMessage(), lastEx);
            }
        }
    }

    /**
     * The WithDefault readers serve the attributes that declare a default above. Host, user name
     * and password go through the plain getAttributeStringValue.
     */
    private boolean isSmtpAuthRequired() {
        return deliveryChannel.getAttributeBooleanValueWithDefault(ATTR_SMTPAuth);
    }

    private boolean isSmtpSecureConnection() {
        return deliveryChannel.getAttributeBooleanValueWithDefault(ATTR_SMTPSecure);
    }

    private String getSmtpHost() {
        return deliveryChannel.getAttributeStringValue(ATTR_SMTPHost);
    }

    private int getSmtpPort() {
        return deliveryChannel.getAttributeIntegerValueWithDefault(ATTR_SMTPPort);
    }

    private String getUserName() {
        return deliveryChannel.getAttributeStringValue(ATTR_UserName);
    }

    private String getUserPassword() {
        return deliveryChannel.getAttributeStringValue(ATTR_UserPassword);
    }

    /**
     * Lazily creates the translator from the class registered in the server context under the
     * AddressTranslator attribute's value, using its no-argument constructor. The field is
     * assigned only after initialize succeeds, so a failed attempt is wrapped in a
     * JavaRuntimeException and the next call tries again.
     */
    private IAddressTranslator getAddressTranslator() {
        if (translator == null) {
            synchronized (this) {
                if (translator == null) {
                    String className = deliveryChannel.getAttributeStringValueWithDefault(ATTR_AddressTranslator);
                    Class<? extends IAddressTranslator> clazz = serverContext.getRegisteredClass(
                            IAddressTranslator.class, className);
                    try {
                        IAddressTranslator newTranslator = clazz.newInstance();
                        newTranslator.initialize(serverContext);
                        translator = newTranslator;
                    } catch (Exception e) {
                        throw new SystemException.JavaRuntimeException(
                                "Failed to create new instance of translator, clazz=" + clazz + ", msg="
                                        + e.getMessage(), e);
                    }
                }
            }
        }
        return translator;
    }

    private boolean isMailDebug() {
        return deliveryChannel.getAttributeBooleanValueWithDefault(ATTR_MailDebug);
    }

    /**
     * Loads the mail properties from the delivery channel attributes.
     */
    private void loadMailProperties() {
        // Checked once without the lock and again inside it, so only one thread builds the
        // properties.
        if (!isPropertiesLoaded) {
            synchronized (this) {
                if (!isPropertiesLoaded) {
                    // collect the attributes with the "mail." prefix, plus the StartTls setting
                    Map<String, String> mailMap = new HashMap<>();
                    // Every channel attribute whose name starts with "mail." is copied unchanged,
                    // so any JavaMail setting can be passed through the channel. StartTls is
                    // mapped to mail.smtp.starttls.enable, always under the smtp prefix, whatever
                    // SMTPSecure selects.
                    for (String i : deliveryChannel.getAttributeNames()) {
                        if (i.startsWith("mail.")) {
                            mailMap.put(i, deliveryChannel.getAttributeStringValue(i));
                        }
                        if (i.equals(ATTR_EnableStartTls)) {
                            mailMap.put("mail.smtp.starttls.enable", deliveryChannel.getAttributeStringValue(i));
                        }
                    }

                    // set sender hosts and ports in the properties
                    final String protocol = (isSmtpSecureConnection() ? "smtps" : "smtp");
                    mailMap.put("mail." + protocol + ".host", getSmtpHost());
                    mailMap.put("mail." + protocol + ".port", Integer.toString(getSmtpPort()));
                    mailMap.put("mail." + protocol + ".auth", Boolean.toString(isSmtpAuthRequired()));
                    mailMap.put("mail.transport.protocol", protocol);

                    // set the hash up to prop
                    javaMailProp = new Properties();
                    javaMailProp.putAll(mailMap);
                    isPropertiesLoaded = true;
                }
            }
        }
    }

    /**
     * Trace-level dump listing each sender and each recipient on its own line, followed by the
     * subject. Any exception while reading the message is logged at info and swallowed.
     */
    private void dumpMessage(MimeMessage msg) {
        if (!logger.isTraceEnabled()) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("MimeMessage " + msg);
        if (msg != null) {
            try {
                Address[] addrs = msg.getFrom();
                for (Address i : addrs) {
                    sb.append("\n    from : " + i);
                }
                addrs = msg.getAllRecipients();
                for (Address i : addrs) {
                    sb.append("\n    recipients : " + i);
                }
                sb.append("\n    subject : " + msg.getSubject());
                logger.trace(sb.toString());
            } catch (Exception e) {
                // ignore this exception
                logger.info("Failed to dump message, msg=" + e.getMessage(), e);
            }
        }
    }

    /**
     * One-line debug summary used by send. Null address arrays print as <NULL>, and any exception
     * is logged at info and swallowed.
     */
    private void dumpAddresses(MimeMessage msg) {
        if (!logger.isDebugEnabled()) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        if (msg != null) {
            try {
                Address[] addrs = msg.getFrom();
                sb.append("from: " + (addrs != null ? Arrays.toString(addrs) : "<NULL>"));
                addrs = msg.getAllRecipients();
                sb.append(", recipients: " + (addrs != null ? Arrays.toString(addrs) : "<NULL>"));
                sb.append(", subject : " + msg.getSubject());
                logger.debug(sb.toString());
            } catch (Exception e) {
                // ignore this exception
                logger.info("Failed to dump message, msg=" + e.getMessage(), e);
            }
        }
    }

    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
    }

    @Override
    public IAttributeDefinition[] getAttributeDefinitions() {
        // Returns the shared static array itself, not a copy.
        return ATTRIBUTE_DEFINITIONS;
    }
}
