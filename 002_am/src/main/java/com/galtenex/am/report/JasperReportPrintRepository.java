package com.galtenex.am.report;

import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.Timer;
import java.util.TimerTask;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Statistics;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.log4j.Logger;

/**
 * Singleton repository that keeps generated JasperPrint objects in an Ehcache
 * cache, keyed by a random id, and logs the cache events. A daemon timer
 * evicts expired elements periodically.
 */
public class JasperReportPrintRepository implements CacheEventListener
{

	/**
	 * The cache is looked up by this name in the shared cache manager, so every instance and
	 * getCacheSize() reach the same cache.
	 */
	private static final String REPORT_PRINT_CACHE_NAME = JasperReportPrintRepository.class
			.getName()
			+ ".jasperReportPrintCache";

	static Logger logger = Logger.getLogger(JasperReportPrintRepository.class);

	static BaseServerContext serverContext = J2seServerContext.getInstance();

	private static Cache reportPrintCache;
	
	private static JasperReportPrintRepository repository = new JasperReportPrintRepository();

	/**
	 * This method returns the singleton repository
	 * 
	 * @return singleton repository of jasper prints
	 */
	public static JasperReportPrintRepository getInstance()
	{
		return repository;
	}

	private JasperReportPrintRepository()
	{
		CacheManager singletonManager = serverContext.getCacheManager();

		Cache currentReportPrintCache = singletonManager
				.getCache(REPORT_PRINT_CACHE_NAME);
		
		// Elements live at most 600 seconds from creation and expire after 600 seconds without
		// access, whichever comes first.
		int expiredTimeSeconds = 600;
		
		int idleTimeSeconds = 600;
		
		int jasperPrintCacheSize = 10000;

		// A cache already registered under this name is reused rather than added again, and its
		// configuration is overwritten below.
		if (currentReportPrintCache == null)
		{
			this.reportPrintCache = new Cache(REPORT_PRINT_CACHE_NAME,
					jasperPrintCacheSize, false, false, expiredTimeSeconds, idleTimeSeconds
					);
			singletonManager.addCache(this.reportPrintCache);
		}
		else
		{
			this.reportPrintCache = currentReportPrintCache;
			this.logger
					.debug("Existing jasper print exists, "
							+ "cache="
							+ this.reportPrintCache
							+ ". The cache configuration will be overriden according to domain policy");
			this.reportPrintCache.getCacheConfiguration().setMaxElementsInMemory(jasperPrintCacheSize);
			this.reportPrintCache.getCacheConfiguration().setOverflowToDisk(false);
			this.reportPrintCache.getCacheConfiguration().setEternal(false);
			// Only time to live is reset on an existing cache; its idle time keeps whatever value
			// it already had.
			this.reportPrintCache.getCacheConfiguration().setTimeToLiveSeconds(expiredTimeSeconds);
		}

		// Registering this instance as listener makes every put, remove, expiry and eviction on
		// the cache reach the notify methods below.
		this.reportPrintCache.getCacheEventNotificationService()
				.registerListener(this);

		this.logger.info("Done session cache configuration, cache="
				+ this.reportPrintCache);

		// A daemon timer does not keep the JVM alive; it first runs after five minutes and then
		// every five minutes (300000 ms).
		Timer t = new Timer(true);
		t.scheduleAtFixedRate(new TimerTask()
		{

			public void run()
			{
				// The cache field is never cleared after construction, so in practice only the
				// eviction branch runs.
				if (reportPrintCache != null)
				{
					logger.debug("Eviction thread started ...");
					reportPrintCache.evictExpiredElements();
					logger.debug("Eviction thread completed.");
				}
				else
				{
					if (reportPrintCache != null)
					{
						logger.info("Cache not alive: "
								+ reportPrintCache.getStatus());
					}
					else
					{
						logger.info("Cache is null.");
					}
					t.cancel();
				}
			}
		}, 5 * 60 * 1000, 5 * 60 * 1000);
	}

	/**
	 * This method adds a jasper print object to the repository
	 * 
	 * @param randomId key of the jasper print
	 * @param c jasper print added into repository
	 */
	public void put(String randomId, JasperPrint c)
	{
		this.reportPrintCache.put(new Element(randomId, c));
	}

	/**
	 * This method reads an element from repository without updating its statistics
	 * 
	 * @param randomId the element key
	 * @return the element value corresponded to given key otherwise return null
	 */
	public JasperPrint getQuiet(String randomId)
	{
		Element e = this.reportPrintCache.getQuiet(randomId);
		return (e == null) ? null : (JasperPrint) e.getObjectValue();
	}

	/**
	 * This method reads jasperPrint from repository
	 * 
	 * @param randomId jasperPrint id
	 * @return the jasperPrint corresponded to given id otherwise return null
	 */
	public JasperPrint get(String randomId)
	{
		Element e = this.reportPrintCache.get(randomId);
		return (e == null) ? null : (JasperPrint) e.getObjectValue();
	}

	/**
	 * This method removes a jasper print from repository
	 * 
	 * @param randomId the element key
	 * @return true if remove from repository making any difference otherwise
	 *         false
	 */
	public boolean remove(String randomId)
	{
		return this.reportPrintCache.remove(randomId);
	}

	/**
	 * This method checks whether the key is in repository
	 * 
	 * @param randomId the random id to be checked on
	 * @return true if in repository otherwise false
	 */
	public boolean contains(String randomId)
	{
		return this.reportPrintCache.isKeyInCache(randomId);
	}

	/**
	 * @return the statistics of the underlying cache
	 */
	public Statistics getStatistics()
	{
		return this.reportPrintCache.getStatistics();
	}

	/**
	 * Method used to clone a new instance.
	 * 
	 * @throws CloneNotSupportedException
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	public void dispose()
	{
		logger.info("dispose");
	}

	public void notifyElementEvicted(Ehcache ehcache, Element element)
	{
		logger.info("JasperReport print Evicted, element=" + element);
	}

	public void notifyElementExpired(Ehcache ehcache, Element element)
	{
		logger.info("JasperReport print Expired, element=" + element);
	}

	public void notifyElementPut(Ehcache ehcache, Element element)
			throws CacheException
	{
		if (logger.isDebugEnabled())
		{
			logger
					.info("JasperReport print Notified of put event, element=" + element);
		}
	}

	public void notifyElementRemoved(Ehcache ehcache, Element element)
			throws CacheException
	{
		if (logger.isDebugEnabled())
		{
			logger.info("JasperReport print Removed " + element.getKey());
		}
	}

	public void notifyElementUpdated(Ehcache ehcache, Element element)
			throws CacheException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Notified of update event, element=" + element);
		}
	}

	public void notifyRemoveAll(Ehcache ehcache)
	{
		logger.info("notifyRemoveAll, ehcache=" + ehcache);
	}
	
	/**
	 * Looks the cache up again by name instead of using the field, so it throws
	 * NullPointerException if the cache was removed from the manager.
	 */
	public int getCacheSize()
	{
		// Get Active count
		CacheManager singletonManager = serverContext.getCacheManager();
		Cache cache = singletonManager.getCache(REPORT_PRINT_CACHE_NAME);
		return cache.getSize();

	}
}
