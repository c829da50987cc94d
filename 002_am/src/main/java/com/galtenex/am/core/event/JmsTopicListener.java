/*
 * Adapts JMS message delivery to one IEventListener: each incoming message is unwrapped and, if it
 * carries an IEvent, passed to that listener's eventReported. Messages that are not object
 * messages, or whose payload is not an IEvent, are logged and skipped.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IEventListener;
import com.galtenex.am.dto.exception.SystemException;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.apache.log4j.Logger;

public class JmsTopicListener implements MessageListener {

   static Logger logger = Logger.getLogger(JmsTopicListener.class);

   private IEventListener eventListener;

   /**
    * The params argument is not kept; only the listener is stored.
    */
   JmsTopicListener(IEventListener eventListener, Map<String, Object> params) {
      this.eventListener = eventListener;
   }

   public void onMessage(Message message) {
      IEvent event = null;
      if (message instanceof ObjectMessage) {
         Object obj;
         try {
            obj = ((ObjectMessage) message).getObject();
         } catch (JMSException e) {
            logger.warn("JMSException, getting object from listener, " + message, e);
            // A failure to read the payload is rethrown as a runtime exception from inside the JMS
            // provider's delivery thread, not handled here.
            throw new SystemException.JavaRuntimeException("JMSException, getting object from listener, " + message, e);
         }
         if (obj instanceof IEvent)
            event = (IEvent) obj;
      }
      if (event == null) {
         logger.info("Skip, since message is not an instance of ObjectMessage or the object is not an instance of IEvent, message=" + message);
         return;
      }

      // Runs on the thread that delivers the message, so a slow listener delays later messages to
      // this subscriber.
      eventListener.eventReported(event);
   }

}
