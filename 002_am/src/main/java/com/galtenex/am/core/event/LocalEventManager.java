/*
 * Receives events, stamps each one with the server id, the next counter id, the reported time and
 * the transaction id, and writes it to the system log. It then hands the event to a worker that
 * notifies every listener registered for the exact category/type, for the category with type All,
 * or globally under _All. In asynchronous mode the worker goes to a fixed-size thread pool. In
 * synchronous mode it runs on the caller's thread and listener failures reach the caller. Settings
 * come from the passed params, overlaid by prefixed system properties. stop or kill marks the
 * manager inactive, shuts the pool down and stops the id counter.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IEventListener;
import com.galtenex.am.core.IServer;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.BoundedBlockingQueue;
import com.galtenex.am.util.MapUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class LocalEventManager implements IEventManager {
	private static final Logger log = LogManager.getLogger(LocalEventManager.class);
	private static Logger systemLog = Logger.getLogger("SystemLog");
	


	/**
	 * Configuration keys read by the constructor; the defaults are 50 threads, the blocking queue,
	 * 150 queued tasks, a 30000 ms wait and asynchronous reporting.
	 */
	public static final String PARAM_REPORT_ASYNCHRONOUS = "report.asynchronous";
	public static final String PARAM_WORKERPOOL_MAX = "worker_pool.max";
	public static final String PARAM_WORKERPOOL_QUEUE = "worker_pool.queue";
	public static final String PARAM_WORKERPOOL_QUEUE_SIZE = "worker_pool.queue.size";
	public static final String PARAM_WORKERPOOL_QUEUE_BLOCKING_WAIT_TIME_MS = "worker_pool.queue.blocking.wait_time_ms";
	
	public static final String REPORT_ASYNCHRONOUS_TRUE = Boolean.TRUE.toString();
	public static final String REPORT_ASYNCHRONOUS_FALSE = Boolean.FALSE.toString();
	public static final String WORKERPOOL_QUEUE_BLOCKING = "blocking";
	public static final String WORKERPOOL_QUEUE_NON_BLOCKING = "non-blocking";

	/**
	 * Keys of the map returned by getStatistics.
	 */
	public static final String THREAD_POOL_ACTIVE_COUNT = "eventManager.threadPoolActiveCount";
	public static final String THREAD_POOL_QUEUE_SIZE = "eventManager.threadPoolQueueSize";
	public static final String THREAD_POOL_MAX_SIZE = "eventManager.threadPoolMaxSize";
	public static final String THREAD_POOL_MAX_QUEUE_SIZE = "eventManager.threadPoolMaxQueueSize";
	
	private final IServerContext serverContext;
	private final ThreadPoolExecutor threadPool;
	/**
	 * Listener lists keyed by category/type filter; every read or update in this class also locks
	 * on the map itself, so a list is never changed while another thread copies it.
	 */
	private final Map<EventCategoryTypePair, List<IEventListener>> eventListenerMap;
	/**
	 * Set to false by stop or kill; reportEvent checks it and drops any event reported after that.
	 */
	private boolean isActive;
	private final boolean isAsychronous;
	/**
	 * Filled lazily by getServerIdInt once the server context can supply a server.
	 */
	private Integer serverIdInt = null;
	private IEventIdCounter eventCounter;
	/**
	 * Kept only for getStatistics, which reports the configured capacity rather than asking the
	 * queue.
	 */
	private int maxQueueSize;
	
	public LocalEventManager(IServerContext serverContext, Map<String, String>params)
	{
		// The params are copied so the caller's map is untouched; the prefixed system properties
		// are put in afterwards, so on a shared key they override the passed params.
		Map<String, String> eff = (params != null)? new HashMap<String, String>(params) : new HashMap<String, String>();
		eff.putAll(MapUtil.filterByPrefix(MapUtil.toMap(System.getProperties(), new HashMap<String, String>()), "am.event_manager.", true, false));
		
		int maxThreads = MapUtil.getPropertyAsInt(eff, PARAM_WORKERPOOL_MAX, 50);
		String queueType = MapUtil.getProperty(eff, PARAM_WORKERPOOL_QUEUE, WORKERPOOL_QUEUE_BLOCKING);
		int queueSize = MapUtil.getPropertyAsInt(eff, PARAM_WORKERPOOL_QUEUE_SIZE, 150);
		int queueBlockingWaitTime = MapUtil.getPropertyAsInt(eff, PARAM_WORKERPOOL_QUEUE_BLOCKING_WAIT_TIME_MS, 30000);
		maxQueueSize= queueSize;
		
		log.info("LocalEventManager={Max.Threads="+maxThreads+",QueueType="+queueType+",QueueSize="+queueSize+",QueueBlockingWaitTime="+queueBlockingWaitTime+"}");

		this.serverContext=serverContext;
		
		ThreadPoolExecutor tp;
		// Both branches build a fixed-size pool; core equals max, so the zero keep-alive never
		// ends a thread, and the branches differ only in the queue. The queue type compares
		// case-insensitively, and any unrecognised value fails construction.
		if (WORKERPOOL_QUEUE_BLOCKING.equalsIgnoreCase(queueType)) {
			tp = new ThreadPoolExecutor(maxThreads, maxThreads,
	                0L, TimeUnit.MILLISECONDS,
	                new BoundedBlockingQueue<Runnable>(queueSize, queueBlockingWaitTime), new NamedThreadFactory());
		}
		else if (WORKERPOOL_QUEUE_NON_BLOCKING.equalsIgnoreCase(queueType)) {
			// Once this queue is full, the executor's default abort policy throws
			// RejectedExecutionException from submit, and reportEvent only logs it in asynchronous
			// mode. With 50 busy threads and 150 queued tasks, the 201st concurrent event is
			// dropped.
			tp = new ThreadPoolExecutor(maxThreads, maxThreads,
	                0L, TimeUnit.MILLISECONDS,
	                new LinkedBlockingQueue<Runnable>(queueSize), new NamedThreadFactory());
		}
		else
			throw new SystemException.JavaRuntimeException("Failed to initialize EventManager because the queueType "+queueType+" is not recognized");
		
		this.threadPool = tp;
		isAsychronous = MapUtil.getPropertyAsBoolean(eff, PARAM_REPORT_ASYNCHRONOUS, true);
		
		eventCounter = new HibernateEventIdCounter(serverContext, eff);
		
		eventListenerMap=Collections.synchronizedMap( new HashMap<EventCategoryTypePair, List<IEventListener>>() );
		
		isActive = true;
	}
	
	/**
	 * Double-checked lazy lookup. While the context has no server the field stays null and each
	 * call tries again; events reported meanwhile get a null server id.
	 */
	private Integer getServerIdInt()
	{
		if(serverIdInt==null)
		{
			synchronized(this)
			{
				if(serverIdInt==null)
				{
					IServer server=serverContext.getCompleteServer();
					if(server!=null)
						serverIdInt=server.getIdInteger();
				}
			}
		}
		
		return serverIdInt;
	}
	/**
	 * Returns the live list stored for the key, creating and storing an empty one if absent, so
	 * even a remove with an unknown filter leaves an empty entry. A null key means the global _All
	 * entry; callers already hold the map lock, and re-entering it is allowed.
	 */
	@SuppressWarnings("unchecked")
	private List<IEventListener> getEventListenerList(EventCategoryTypePair categoryType)
	{
		synchronized(eventListenerMap)
		{
			EventCategoryTypePair mapKey=categoryType;
			if(mapKey==null)
				mapKey=EventCategoryTypePair._All;
			
			List<IEventListener> list=eventListenerMap.get(mapKey);
			if(list==null)
			{
				list=new ArrayList<IEventListener>();
				eventListenerMap.put(mapKey, list);
			}
			
			return list;
		}
	}
	
	/**
	 * Copies into a new array under the map lock, so propagation iterates a snapshot and later
	 * registrations don't affect an event in flight. The order is exact match, then category-wide,
	 * then global; a listener registered under two of these keys appears, and is notified, twice.
	 */
	public IEventListener[] getAllEventListenerListForEventType(EnumConstant.EventCategoryTO category, EnumConstant.EventTypeTO type)
	{	
		IEventListener[] listeners = null;
		synchronized(eventListenerMap)
		{
			List<IEventListener> list=eventListenerMap.get(EventCategoryTypePair.valueOf(category, type));
	
			List<IEventListener> list1=eventListenerMap.get(EventCategoryTypePair.valueOf(category, EnumConstant.EventTypeTO.All));
			
			List<IEventListener> list2 = eventListenerMap.get(EventCategoryTypePair._All);
			
			List<IEventListener> targetList=new ArrayList<IEventListener>(); 
			if(list!=null)
				targetList.addAll(list);
			
			if(list1!=null)
				targetList.addAll(list1);
			
			if(list2!=null)
				targetList.addAll(list2);
			
			listeners = targetList.toArray(new IEventListener[targetList.size()]);
		}
		
		return listeners;
	}
	
	/**
	 * A null or empty filter array registers for every event via _All. The lists allow duplicates,
	 * so adding the same listener twice under one filter notifies it twice.
	 */
	public void addEventListener(EventCategoryTypePair[] filters, IEventListener listener) {
		synchronized(eventListenerMap)
		{
			if(filters==null || filters.length==0)
			{
				List<IEventListener> list=getEventListenerList(null);
				list.add(listener);
			}
			else
			{
				for(int i=0; i<filters.length; i++)
				{
					List<IEventListener> list=getEventListenerList(filters[i]);
					list.add(listener);
				}
			}
		}
	}

	/**
	 * List.remove drops only the first matching entry in each list; the result is true if any list
	 * lost one.
	 */
	public boolean removeEventListener(EventCategoryTypePair[] filters, IEventListener listener)
	{ 
		boolean isAtLeastOneRemoved=false;
		synchronized(eventListenerMap)
		{
			if(filters==null || filters.length==0)
			{
				List<IEventListener> list=getEventListenerList(null);
				isAtLeastOneRemoved=list.remove(listener);
			}
			else
			{
				for(int i=0; i<filters.length; i++)
				{
						List<IEventListener> list=getEventListenerList(filters[i]);
						// remove is evaluated first so it still runs for every filter after an
						// earlier success.
						isAtLeastOneRemoved=list.remove(listener) || isAtLeastOneRemoved;
				}
			}
		}
		
		return isAtLeastOneRemoved;
	}

	/**
	 * The casts require the concrete Event class; anything else throws ClassCastException into the
	 * catch below. An id is drawn from the counter even if a later step fails.
	 */
	public void reportEvent(IEvent event) {
		try{
			if(!isActive)
			{
				log.warn("EventManager is not active. It may have been told to shutdown. The event will not be processed. event="+event);
				return;
			}
			
			((Event)event).setServerId(getServerIdInt());
			
			((Event)event).setId(eventCounter.getAndIncrement());
			
			((Event)event).setReportedTime();

			((Event)event).setTxId(HibernatePersistenceProvider.SessionWrapper.getTxId());
			
			systemLog.info(event);
		
			EventPropagationWorker worker=new EventPropagationWorker(serverContext, event, this, null);
			
			// Asynchronous: the caller returns at once. Synchronous: listeners run on the caller's
			// thread and their failures come back through the rethrow below.
			if(isAsychronous)
			{
				threadPool.submit(worker);
			}
			else
			{
				worker.run();
			}
		}
		catch (RuntimeException e) {
			log.warn("Exception occured when reporting event to EventManager, manager="+this+", event="+event+", msg="+e.getMessage(),e);
			// In asynchronous mode failures are only logged, so callers never see them.
			if(!isAsychronous)
				throw e;
		}
	}

	/**
	 * shutdown lets queued and running workers finish, while new reports are refused by the
	 * isActive check.
	 */
	public void stop() {
		isActive=false;
		if(threadPool!=null)
		{
			log.debug("EventManager: Shutdown threadPool, active count="+threadPool.getActiveCount()+", queue size="+(threadPool.getQueue()!=null?""+threadPool.getQueue().size():"null")+". EventManager will not accept any more events");
			threadPool.shutdown();
			eventCounter.stop();
		}
	}
	
	/**
	 * Unlike stop, shutdownNow interrupts running workers and discards queued ones, so those
	 * events are never delivered.
	 */
	public void kill() {
		isActive=false;
		if(threadPool!=null)
		{
			log.debug("EventManager: Force shutdown threadPool, active count="+threadPool.getActiveCount()+", queue size="+(threadPool.getQueue()!=null?""+threadPool.getQueue().size():"null")+". EventManager will not accept any more events");
			threadPool.shutdownNow();
			eventCounter.stop();
		}
	}
	
    public static class EventPropagationWorker implements Runnable{
    	private static final Logger log = LogManager.getLogger(EventPropagationWorker.class);
    	
    	private IServerContext serverContext;

    	private IEvent event;
    	
    	private LocalEventManager eventManager;
    	
    	public EventPropagationWorker(IServerContext serverContext, IEvent event, LocalEventManager eventManager, Map<String, String> params)
    	{
        	this.serverContext=serverContext;
    		this.event=event;
        	this.eventManager=eventManager;
    	}

    	/**
    	 * In asynchronous mode a listener's failure is logged and the loop moves to the next
    	 * listener. In synchronous mode the first failure is rethrown and the remaining listeners
    	 * are skipped.
    	 */
    	private void propagateEvent() throws Throwable
    	{
    		EnumConstant.EventCategoryTO category=event.getCategory();
    		EnumConstant.EventTypeTO type=event.getType();
    		IEventListener[] listeners = eventManager.getAllEventListenerListForEventType(category, type);
    		
    		IEventListener listener;
    		for(int i=0; i<listeners.length; i++)
    		{
    			listener=listeners[i];
    			
				if(log.isTraceEnabled())
					log.trace("Notifying eventReported event on " + listener );

				try
    			{
	    			listener.eventReported(event);
    			}
    			catch(Throwable e)
    			{
	    	    	log.warn("Exception during event notification, event="+event+", listener="+listener+", msg="+e.getMessage(),e);
	    	    	
	    	    	if(!eventManager.isAsychronous)
	    	    		throw e;
    	    	}
    		}
    	}
    	
    	/**
    	 * In synchronous mode any failure is wrapped in SystemException.JavaRuntimeException for
    	 * reportEvent to rethrow; in asynchronous mode it is logged and the method returns
    	 * normally.
    	 */
    	public void run() {
    		
    		try {
    			propagateEvent();
    		} 
    		catch (Throwable e)
    		{
    	    	log.error("Exception during event propagation, event="+event+", msg="+e.getMessage(),e);
    	    	
    	    	if(!eventManager.isAsychronous)
    	    		throw new SystemException.JavaRuntimeException("Exception occured and event reporting is synchronous, msg="+e.getMessage(), e);
    		}
    	}
    }

        /**
         * poolNumber is static, so each manager's pool gets its own number; for example, the
         * second manager's first thread is named "AM EventWorker-2-1".
         */
        static final class NamedThreadFactory implements ThreadFactory {

        static final AtomicInteger poolNumber = new AtomicInteger(1);
        final ThreadGroup group;
        final AtomicInteger threadNumber = new AtomicInteger(1);
        final String namePrefix;

        NamedThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            group = (s != null)? s.getThreadGroup() :
                                 Thread.currentThread().getThreadGroup();
            namePrefix = "AM EventWorker-" +
                          poolNumber.getAndIncrement() +
                         "-";
        }

        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r,
                                  namePrefix + threadNumber.getAndIncrement(),
                                  0);
            // New threads inherit the daemon flag and priority of the creating thread, so both are
            // reset; as non-daemon threads they keep the JVM running until the pool is shut down.
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }

    /**
     * Values are string snapshots taken at call time, returned in an unmodifiable map.
     */
    public Map<String, String> getStatistics() {
        Map<String, String> statsMap = new HashMap<String, String>();
        statsMap.put(THREAD_POOL_ACTIVE_COUNT, ""+threadPool.getActiveCount());
        statsMap.put(THREAD_POOL_QUEUE_SIZE, ""+threadPool.getQueue().size());
        statsMap.put(THREAD_POOL_MAX_SIZE, ""+threadPool.getMaximumPoolSize());
        statsMap.put(THREAD_POOL_MAX_QUEUE_SIZE, ""+maxQueueSize);
        return Collections.unmodifiableMap(statsMap);
    }

	
}
