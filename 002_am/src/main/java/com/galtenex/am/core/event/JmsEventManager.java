/*
 * Publishes events as JMS object messages on topics named from each event's category and type, and
 * subscribes listeners to those topics so that every subscriber receives each matching event.
 * Configuration merges the given parameters with system properties, builds a JNDI context and
 * looks up the topic connection factory once. Each addEventListener call opens one connection
 * shared by the subscribers it creates, and a per-connection counter closes that connection when
 * its last subscriber is removed. reportEvent stamps server id, event id and reported time on the
 * event, then publishes it over a short-lived connection of its own. stop removes every subscriber
 * before stopping the id counter.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IEventListener;
import com.galtenex.am.core.IServer;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.ClassUtil;
import com.galtenex.am.util.MapUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * When using JMS (Java Message Service), there are 2 ways to implement. PTP (point to point) or publish/subscribe. With point-to-point,
 * the message will be delivered to ONLY one recipient (be it an application code, or an MDB). With publish/subscribe, all subscribers
 * will receive the message. Considering "Event" , it makes more sense that ALL subscribers should get the events when published (in
 * case there are more than one consumers); so we will use PUB/SUB
 */
@SuppressWarnings("PMD.TooManyFields")
public final class JmsEventManager implements IEventManager {
   private final static Logger log = LogManager.getLogger(JmsEventManager.class);
   /**
    * Each reported event is logged here before it is published.
    */
   private static Logger systemLog = Logger.getLogger("SystemLog");
   private final static String classShortName = ClassUtil.getClassShortName(JmsEventManager.class);
   /**
    * Topic names are built as prefix, category and type; for example, category X and type Y give
    * "AM.X.Y".
    */
   private final static String TOPIC_PREFIX = "AM.";

   // start: configuration
   public final static String PARAM_PREFIX_INITIAL_CONTEXT = "initial_context"; // This's for the entire param prefix "am.event_manager.initial_context"
   /**
    * Parameter key for the JNDI name of the factory; configure defaults it to
    * "java:/comp/env/jms/AMTopicConnectionFactory".
    */
   public final static String PARAM_TOPIC_CONNECTION_FACTORY_NAME = "topic_connection_factory.name";
   // end: configuration

   private final IServerContext serverContext;
   /**
    * Set once in configure and used to create every connection for both subscribing and
    * publishing.
    */
   private TopicConnectionFactory topicConnectionFactory;

   // key = IEventListener, value = Map <key=EventCategoryTypePair, value=Subscriber>
   private final Map<IEventListener, Map<EventCategoryTypePair, TopicSubscriber>> subscriberMap = Collections
         .synchronizedMap(new HashMap<IEventListener, Map<EventCategoryTypePair, TopicSubscriber>>());

   // key = TopicSubscriber, value = TopicConnection
   private final Map<TopicSubscriber, TopicConnection> subscriberConnectionMap = Collections
         .synchronizedMap(new HashMap<TopicSubscriber, TopicConnection>());

   // key = TopicConnection, Value=counter of subscribers using the connection
   private final Map<TopicConnection, AtomicInteger> connectionCounterMap = Collections.synchronizedMap(new HashMap<TopicConnection, AtomicInteger>());

   /**
    * Volatile so that reportEvent, on any thread, sees stop's change at once and drops new events.
    */
   private volatile boolean isActive = false;

   /**
    * For performance, this's an in-memory value
    */
   private Integer serverIdInt = null;

   private IEventIdCounter eventCounter;

   /**
    * Order matters: configure must resolve the factory before the manager is marked active, and a
    * JNDI failure throws from here.
    */
   public JmsEventManager(IServerContext serverContext, Map<String, String> params) {
      this.serverContext = serverContext;
      configure(params);
      eventCounter = new HibernateEventIdCounter(serverContext, params);
      isActive = true;
   }

   @Override
   public void stop() {
      isActive = false;

      log.debug(classShortName + ": Removing listeners/subscribers, number of active subscribers=" + subscriberConnectionMap.size()
            + ", number of subscriber's connections=" + connectionCounterMap.size());

      // Listener and filter keys are copied first, because removeEventListener removes entries
      // from the inner maps that the loop would otherwise be iterating.
      Map<IEventListener, EventCategoryTypePair[]> listenerCategoriesMap = new HashMap<IEventListener, EventCategoryTypePair[]>();
      for (Map.Entry<IEventListener, Map<EventCategoryTypePair, TopicSubscriber>> entry : subscriberMap.entrySet()) {
         Map<EventCategoryTypePair, TopicSubscriber> map = entry.getValue();
         if (map == null)
            continue;
         listenerCategoriesMap.put(entry.getKey(), map.keySet().toArray(new EventCategoryTypePair[0]));
      }

      // Passing exactly the registered pairs removes every subscriber, which also closes every
      // connection once its counter reaches zero.
      for (Map.Entry<IEventListener, EventCategoryTypePair[]> entry : listenerCategoriesMap.entrySet()) {
         removeEventListener(entry.getValue(), entry.getKey());
      }
      eventCounter.stop();
   }

   private void configure(Map<String, String> params) {
      // The caller's map is copied, never modified, and a null map is treated as empty.
      if (params == null) {
         params = new HashMap<String, String>();
      } else {
         params = new HashMap<String, String>(params);
      }

      Map<String, String> filteredMap = MapUtil.filterByPrefix(MapUtil.toMap(System.getProperties(), new HashMap<String, String>()),
            "am.event_manager.", true, false);
      // Entries from the filtered system properties are applied last, so on equal keys they
      // replace the passed parameters.
      params.putAll(filteredMap);

      // Keys are sorted only so the debug log lists the configuration in a stable order.
      String[] paramKeys = params.keySet().toArray(new String[0]);
      Arrays.sort(paramKeys);

      log.debug("EventManager configuration: ");
      for (String paramKey : paramKeys) {
         log.debug("  + " + paramKey + "=" + params.get(paramKey));
      }

      String topicConnectionFactoryName = MapUtil.getProperty(params, PARAM_TOPIC_CONNECTION_FACTORY_NAME,
            "java:/comp/env/jms/AMTopicConnectionFactory");

      filteredMap = MapUtil.filterByPrefix(params, PARAM_PREFIX_INITIAL_CONTEXT, true, false);
      // Only the entries under the initial-context prefix become the JNDI environment; a null
      // filter result gives an empty environment.
      Hashtable<String, String> jndiContextParams = filteredMap != null ? new Hashtable<String, String>(filteredMap)
            : new Hashtable<String, String>();
      log.debug("Setting InitialContext environment: ");
      for (Map.Entry<String, String> entry : jndiContextParams.entrySet()) {
         log.debug("  + " + entry.getKey() + "=" + entry.getValue());
      }
      Context jndiContext;
      try {
         jndiContext = new InitialContext(jndiContextParams);
      } catch (Exception e) {
         log.error("Failed to configure, an exception occured when getting JNDI initial context, msg=" + e.getMessage(), e);
         throw new SystemException.JavaRuntimeException("Failed to configure, an exception occured when getting JNDI initial context, msg="
               + e.getMessage(), e);
      }
      try {
         // Any naming failure is rethrown as a runtime exception, so a manager is never built
         // without a factory.
         topicConnectionFactory = (TopicConnectionFactory) jndiContext.lookup(topicConnectionFactoryName);
         log.info("Acquired TopicConnectionFactory name=" + topicConnectionFactoryName + ", topicConnectionFactory=" + topicConnectionFactory);
      } catch (NamingException e) {
         log.error("Failed to configure, an exception occured when getting TopicConnectionFactory, msg=" + e.getMessage(), e);
         throw new SystemException.JavaRuntimeException("Failed to configure, an exception occured when getting TopicConnectionFactory, msg="
               + e.getMessage(), e);
      }
   }

   @Override
   public void addEventListener(EventCategoryTypePair[] filters, IEventListener listener) {
      // Holding this lock makes the duplicate check and the registration one step for concurrent
      // callers; the connection-map lock is taken inside, in the same order as in
      // removeEventListener.
      synchronized (subscriberMap) {
         // A null filter array subscribes the listener to all categories.
         filters = filters == null ? new EventCategoryTypePair[] { EventCategoryTypePair._All } : filters;

         // One JMS listener wraps the caller's listener and is shared by every subscriber created
         // in this call.
         JmsTopicListener jmsTopicListener = new JmsTopicListener(listener, null);
         try {
            // A new connection and session per call; the connection is counted once for each
            // subscriber attached to it below.
            TopicConnection topicConnection = topicConnectionFactory.createTopicConnection();
            TopicSession topicSession = topicConnection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
            for (EventCategoryTypePair categoryType : filters) {
               // Don't want to register again, since the listener is still listening, registering again will cause the listener to get 
               // the event 2 times !
               if (getSubscriberFromMap(categoryType, listener) != null) {
                  log.debug("Skip adding listener (" + listener + "), since it has been already listening on category " + categoryType);
                  continue;
               }
               // The topic name comes from getTopicName, so the All category maps to "AM.*" and a
               // category with type All maps to "AM.<category>.*".
               Topic topic = topicSession.createTopic(getTopicName(categoryType.getCategory(), categoryType.getType()));
               TopicSubscriber subscriber = topicSession.createSubscriber(topic);
               subscriber.setMessageListener(jmsTopicListener);

               // Both maps are updated so that removal can find the subscriber by listener and
               // pair, and then find its connection.
               addSubscriberToMap(categoryType, listener, subscriber);
               addSubscriberToConnection(subscriber, topicConnection);
               log.info("Listener is registed listening to category " + categoryType + ", listener=" + listener + ", subscriber="
                     + subscriber + ", JMS connection=" + topicConnection);
            }

            // If every filter was already registered, nothing was attached, the counter is absent
            // and the unused connection is closed; otherwise it is started so delivery begins
            // after all subscribers are in place.
            if (!closeConnectionIfNotUsedBySubscriber(topicConnection))
               topicConnection.start();
         } catch (Exception e) {
            log.error("Failed to add event listener, listener=" + listener + ", msg=" + e.getMessage(), e);
            throw new SystemException.JavaRuntimeException("Failed to add event listener, listener=" + listener + ", msg=" + e.getMessage(), e);
         }
      }
   }

   /**
    * Builds the listener's inner map on first use; a second subscriber for the same pair would
    * replace the first one.
    */
   private void addSubscriberToMap(EventCategoryTypePair categoryType, IEventListener listener, TopicSubscriber subscriber) {
      synchronized (subscriberMap) {
         Map<EventCategoryTypePair, TopicSubscriber> map = subscriberMap.get(listener);
         if (map == null) {
            map = new HashMap<EventCategoryTypePair, TopicSubscriber>();
            subscriberMap.put(listener, map);
         }
         map.put(categoryType, subscriber);
      }
   }

   private void addSubscriberToConnection(TopicSubscriber subscriber, TopicConnection connection) {
      synchronized (subscriberConnectionMap) {
         TopicConnection storedConnection = subscriberConnectionMap.get(subscriber);
         // A subscriber is counted against only one connection; a repeated add is logged and
         // leaves the counter unchanged.
         if (storedConnection != null) {
            log.warn("Failed to add to Subscriber-Connection map, since subscriber has been mapped to this connection " + storedConnection);
            return;
         }
         subscriberConnectionMap.put(subscriber, connection);

         AtomicInteger counter = connectionCounterMap.get(connection);
         if (counter == null) {
            counter = new AtomicInteger(0);
            connectionCounterMap.put(connection, counter);
         }
         // Count usage
         int value = counter.incrementAndGet();
         log.debug("Added subscriber to connection " + connection + ", counter=" + value);
      }
   }

   /**
    * Returns true only when the subscriber was mapped; the connection may then be closed if its
    * counter has dropped to zero.
    */
   private boolean removeSubscriberFromConnection(TopicSubscriber subscriber) {
      boolean isRemoved = false;
      synchronized (subscriberConnectionMap) {
         TopicConnection storedConnection = subscriberConnectionMap.remove(subscriber);
         if (storedConnection != null) {
            isRemoved = true;

            // Example: a connection shared by three subscribers goes 3, 2, 1, 0 on removals and is
            // closed at 0. A missing counter logs -1 and the connection is closed.
            AtomicInteger counter = connectionCounterMap.get(storedConnection);
            // Count usage
            int value = counter != null ? counter.decrementAndGet() : -1;
            log.debug("Removed subscriber from connection " + storedConnection + ", counter=" + value);
            if (counter == null) {
               log.warn("Failed to get counter on how many subscribers are using this connection " + storedConnection
                     + ". The connection will be closed");
            }

            // Will be used by other subscribers ?
            closeConnectionIfNotUsedBySubscriber(storedConnection);
         } else {
            log.debug("Subscriber is not in the subscriberConnectionMap; thus do nothing, subscriber=" + subscriber);
         }
      }
      return isRemoved;
   }

   /**
    * 
    * @return true if the connection is closed
    */
   private boolean closeConnectionIfNotUsedBySubscriber(TopicConnection connection) {
      // Closing happens when the counter is absent or zero; close errors are only logged at debug
      // level, and the counter entry is removed before the close attempt.
      boolean isClosed = false;
      synchronized (subscriberConnectionMap) {
         AtomicInteger counter = connectionCounterMap.get(connection);
         // Will be used by other subscribers ?
         if (counter == null || (counter != null && counter.get() == 0)) {
            connectionCounterMap.remove(connection);
            isClosed = true;
            try {
               connection.close();
               log.info("Connection " + connection + " is closed, since there is no subscribers using it anymore");
            } catch (Exception e) {
               log.debug("Exception occured when closing connection " + connection + ", msg=" + e.getMessage(), e);
            }
         }
      }
      return isClosed;
   }

   /**
    * Returns null when the listener has no subscribers at all or none for this pair.
    */
   private TopicSubscriber getSubscriberFromMap(EventCategoryTypePair categoryType, IEventListener listener) {
      Map<EventCategoryTypePair, TopicSubscriber> map = subscriberMap.get(listener);
      if (map != null)
         return map.get(categoryType);
      return null;
   }

   @Override
   public boolean removeEventListener(EventCategoryTypePair[] filters, IEventListener listener) {
      boolean isRemoved = false;
      // Null filters mean the All pair, so only a subscription made with a null or All filter is
      // removed; specific pairs stay registered.
      synchronized (subscriberMap) {
         filters = filters == null ? new EventCategoryTypePair[] { EventCategoryTypePair._All } : filters;

         Map<EventCategoryTypePair, TopicSubscriber> map = subscriberMap.get(listener);
         if (map != null) {
            for (EventCategoryTypePair categoryType : filters) {
               // The pair is removed from the map before closing, so a failed close still
               // unregisters the subscriber.
               TopicSubscriber subscriber = map.remove(categoryType);
               if (subscriber != null) {

                  try {
                     subscriber.close();
                  } catch (Exception e) {
                     log.debug("Exception occured when closing subscriber, category=" + categoryType + ", listener=" + listener + ", subscriber="
                           + subscriber + ", msg=" + e.getMessage(), e);
                  }

                  // Done even if close failed, so the connection counter stays consistent with the
                  // map.
                  removeSubscriberFromConnection(subscriber);

                  if (!isRemoved)
                     isRemoved = true;

                  log.info("Listener " + listener + " is removed as listener of category " + categoryType);
               }
            }
         }
      }

      return isRemoved;
   }

   @Override
   public void reportEvent(IEvent event) {
      try {
         // Once stop has run, events are logged and dropped rather than published.
         if (!isActive) {
            log.warn(classShortName + " is not active. It may have been told to shutdown. The event will not be processed. event=" + event);
            return;
         }
         if (event == null) {
            log.warn("Failed to report event, since event is NULL");
            return;
         }
         EnumConstant.EventCategoryTO category = event.getCategory();
         EnumConstant.EventTypeTO type = event.getType();
         if (category == null || type == null) {
            log.warn("Failed to report event, since category or type for the event is NULL; category=" + category + ", type=" + type
                  + ". Please specify both event category and type");
            return;
         }
         // The All category exists only for subscribing; an event must name a concrete category.
         if (EnumConstant.EventCategoryTO.All.equals(category)) {
            log.warn("Failed to report event, since category is " + category + ", which is invalid for reporting use");
            return;
         }
         // ----------------
         // Set important information to the event; so that all listeners DO not need to do this themselves!
         ((Event) event).setServerId(getServerIdInt());
         ((Event) event).setId(eventCounter.getAndIncrement());
         ((Event) event).setReportedTime();

         // The event is logged after its id, server id and time are set, so the log line carries
         // the final values.
         systemLog.info(event);
         // ----------------

         if (log.isDebugEnabled() || log.isTraceEnabled()) {
            log.debug("Event reported, event=" + event);
         }

         // A fresh connection per event, closed in finally even if publishing fails; every failure
         // in this method is caught and only logged, so callers never see an exception.
         TopicConnection connection = topicConnectionFactory.createTopicConnection();
         try {
            TopicSession session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
            // Example: category X with type Y publishes to "AM.X.Y", which a subscriber for X with
            // type All, named "AM.X.*", may also match depending on the provider's wildcard rules.
            Topic topic = session.createTopic(getTopicName(category, type));
            TopicPublisher publisher = session.createPublisher(topic);

            ObjectMessage message = session.createObjectMessage(event);
            publisher.publish(message);
         } finally {
            // The connection is only used for this single publish
            connection.close();
         }
      } catch (Exception e) {
         log.warn("Failed to report event, msg=" + e.getMessage(), e);
      }
   }

   /**
    * Nulls fall back to All: a null category makes both values All and gives "AM.*"; a null type
    * alone gives "AM.<category>.*".
    */
   private String getTopicName(EnumConstant.EventCategoryTO category, EnumConstant.EventTypeTO type) {
      // If category is null, set to All
      if (category == null) {
         category = EnumConstant.EventCategoryTO.All;
         type = EnumConstant.EventTypeTO.All;
      }

      // If type is null, set to All
      if (type == null) {
         type = EnumConstant.EventTypeTO.All;
      }

      if (EnumConstant.EventCategoryTO.All.equals(category)) {
         return TOPIC_PREFIX + "*";
      }
      if (EnumConstant.EventTypeTO.All.equals(type)) {
         return TOPIC_PREFIX + category.name() + ".*";
      }

      return TOPIC_PREFIX + category.name() + '.' + type.name();
   }

   private Integer getServerIdInt() {
      // Double-checked lock so the server lookup runs once; if the server is not available yet,
      // the value stays null and the lookup is retried on the next event.
      if (serverIdInt == null) {
         synchronized (this) {
            if (serverIdInt == null) {
               // If id is not int, leave it null
               IServer server = serverContext.getCompleteServer();
               if (server != null) {
                  serverIdInt = server.getIdInteger();
               }
            }
         }
      }
      return serverIdInt;
   }

   @Override
   public Map<String, String> getStatistics() {
      return null;
   }

}
