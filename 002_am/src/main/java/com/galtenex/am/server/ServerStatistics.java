/*
 * Builds a one-time snapshot of server health as a key-sorted map of strings, and keeps a
 * process-wide ring buffer of authentication response times. Licence flags and a database
 * connection provider are set once when the class loads. Each construction then fills the snapshot
 * in a fixed sequence: event manager figures, Hibernate session count, connection pool counts, JVM
 * and cache figures, response-time average and 90th percentile, HSM and service provider probes,
 * and Tomcat thread counts. Writers add times through the static recording methods, and readers
 * copy the newest entries out of the ring.
 */
package com.galtenex.am.server;

import com.galtenex.am.core.IEventService;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.auth.E2EESessionRepository;
import com.galtenex.am.core.auth.EhCacheSessionRepository;
import com.galtenex.am.core.auth.SafenetPHEFTMkII;
import com.galtenex.am.core.auth.safenetE2EE.ISafenetMkII;
import com.galtenex.am.core.event.IEventManager;
import com.galtenex.am.core.licence.LicenceModule;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.NAFServiceProviderHandler;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.util.JcprovUtil;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.db.DataSourceConnectionProvider;
import com.galtenex.am.util.db.DbConnectionProviderFactory;
import com.galtenex.am.util.db.IDbConnectionProvider;
import com.galtenex.amutil.tomcat.TomcatMonitoringValve;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.sql.DataSource;

import org.apache.commons.math.stat.descriptive.rank.Percentile;
import org.apache.log4j.Logger;

/**
 * Each instance holds the figures gathered in its constructor; the response-time ring and the
 * licence flags are static and shared by every instance.
 */
public class ServerStatistics {
    
    private Logger logger = Logger.getLogger(ServerStatistics.class);
	private HibernatePersistenceProvider provider;

	private IEventManager eventManager;

	/**
	 * Copy of the event manager's own figures, merged into the snapshot before anything else is
	 * added, so a later put under the same key replaces that value.
	 */
	private Map<String, String> eventManagerStats = new HashMap<String, String>();

	/**
	 * TreeMap keeps keys in natural string order, so "HSM_Jcprov..." sorts before "am..." because
	 * upper case precedes lower case.
	 */
	private SortedMap<String, String> statistics = new TreeMap<String, String>();

	public static final String JVM_MAX_MEMORY = "jvm.maxMemory";

	public static final String JVM_FREE_MEMORY = "jvm.freeMemory";

	public static final String JVM_THREAD_COUNT = "jvm.threadCount";

	public static final String THREAD_POOL_ACTIVE_COUNT = "eventManager.threadPoolActiveCount";

	public static final String THREAD_POOL_QUEUE_SIZE = "eventManager.threadPoolQueueSize";

	public static final String THREAD_POOL_MAX_SIZE = "eventManager.threadPoolMaxSize";

	public static final String THREAD_POOL_MAX_QUEUE_SIZE = "eventManager.threadPoolMaxQueueSize";

	public static final String HIBERNATE_STATISTICS_ENABLED = "hibernate.statisticsEnabled";

	public static final String HIBERNATE_SESSION_COUNT = "hibernate.sessionCount";
	
    public static final String CACHED_AM_SESSION = "am.cachedSession";
    
    public static final String SERVER_NAME = "am.serverName";

	/**
	 * Prefixes and suffixes from here down are joined with dots into per-device keys, for example
	 * HSM_PHEFT + "." + id + "." + BatteryStatus.
	 */
	public static final String HSM_PHEFT = "HSM_PHEFT";

	public static final String HSM_JCPROV = "HSM_Jcprov";

	public static final String NAF_SERVICE_PROVIDER = "NAF_SERVICE_PROVIDER";

	public static final String HSM_BATTERY_STATUS = "BatteryStatus";

	public static final String HSM_HARDDISK_STATUS = "HardDiskStatus";

	public static final String HSM_HOSTPORT_STATUS = "HostPortStatus";

	public static final String HSM_RAM_STATUS = "RAMStatus";

	public static final String HSM_ROM_STATUS = "ROMStatus";

	public static final String HSM_INITIALIZE = "Initialize";

	public static final String HSM_FINALIZE = "Finalize";

	public static final String HSM_OPEN_SESSION = "OpenSession";

	public static final String HSM_CLOSE_SESSION = "CloseSession";

	public static final String STATUS_OK = "OK";
	
	/**
	 * The licence and provider fields are set by the static initializer once per class load and
	 * are not recomputed by any constructor.
	 */
	private static boolean has_E2EEA_Base_Licence;
	
	private static boolean has_VascoTokenFM_Licence;
	
	private static boolean has_NAF_EXTERNAL_VENDOR_Licence = false;
	
	private static BaseServerContext context = J2seServerContext.getInstance();
	
	private static IDbConnectionProvider dbprovider;
	
	/**
	 * Once set by a failed Tomcat probe, nothing shown clears it, so every later snapshot skips
	 * the Tomcat figures.
	 */
	private static boolean tomcatMonitoringLoadedAndFail = false;
	
	static {
		// The licence is read once; E2EE base counts as licensed only when the "E2EEABASE"
		// attribute exists and equals the string "true".
		LicenceModule.Licence license = LicenceModule.getLicence(context, context.getCompleteServer());
		has_E2EEA_Base_Licence = (license.getUASModule().getAttributes().get("E2EEABASE")!=null && ((String)license.getUASModule().getAttributes().get("E2EEABASE")).equals("true"));
		String[] tokenVendors =  license.getUASModule().getTokenVendors();
        // Either Vasco FM vendor name turns on the token FM flag, and "NAF_EXTERNAL" turns on the
        // service provider flag; other vendor names are ignored.
        for (String vendor:tokenVendors)
        {
        	if(vendor.equals("NAF_EXTERNAL"))
        	{
        		has_NAF_EXTERNAL_VENDOR_Licence = true;
        	}
        	else if(vendor .equals("VASCO_FM_SAFENET") || vendor.equals("VASCO_FM_ERACOM"))
            {
        		has_VascoTokenFM_Licence = true;
            }
        }
		// A single provider is built here and shared by all instances; the constructor closes it
		// after use.
		dbprovider = DbConnectionProviderFactory.newConnectionProvider(null);
	}


	public ServerStatistics(ISession session, Map<String, String> params) {
		PersistenceManager persistenceManager = (PersistenceManager) context.getPersistenceManager();
		
		IEventService eventService = context.getEventService();
		// Event manager figures are only available when the event service also implements
		// IEventManager; otherwise none are added.
		if (eventService instanceof IEventManager) {
			eventManager = (IEventManager) eventService;
			eventManagerStats.putAll(eventManager.getStatistics());

			for (String key : eventManagerStats.keySet())
				statistics.put(key, eventManagerStats.get(key));
		}

		provider = (HibernatePersistenceProvider) persistenceManager.getProvider(session, IUserStore.DOMAIN_STORE_ID, null);
		Map<String, String> hibernateStat = provider.getStatistics();
		// The Hibernate session count is copied only when the provider reports statistics as
		// enabled; a missing flag is treated as false.
		boolean isHibernateStatEnabled = MapUtil.getPropertyAsBoolean(hibernateStat, HIBERNATE_STATISTICS_ENABLED, false);
		if (isHibernateStatEnabled) {
			statistics.put(HIBERNATE_SESSION_COUNT, hibernateStat.get(HIBERNATE_SESSION_COUNT));
		}

	    if(null != dbprovider) {
    	    // Pool counts need the underlying DataSource, so only DataSource-backed providers are
    	    // inspected.
    	    if(dbprovider instanceof DataSourceConnectionProvider) {	// we need DS to get the stats
    	        try {
    	            DataSource ds = ((DataSourceConnectionProvider) dbprovider).getDS();
    	            // The pool class is matched by name and its getters are called through
    	            // reflection, so this code does not need the Tomcat DBCP classes on the
    	            // compile path. Any other DataSource class adds no pool keys.
    	            if(null != ds && ds.getClass().getName().equals("org.apache.tomcat.dbcp.dbcp.BasicDataSource")) {// we support org.apache.tomcat.dbcp.dbcp.BasicDataSource so far

    	                Class<?> c = Class.forName("org.apache.tomcat.dbcp.dbcp.BasicDataSource");
    	                Method m = c.getDeclaredMethod("getNumActive");
    	                int activeNum = ((Integer) m.invoke(ds)).intValue();
    	                m = c.getDeclaredMethod("getNumIdle");
    	                int idleNum = ((Integer) m.invoke(ds)).intValue();

    	                statistics.put("dbcp.ActiveConnections", "" + activeNum);
    	                statistics.put("dbcp.IdleConnections", "" + idleNum);
    	                // The total is the sum of the two counts: 3 active and 7 idle gives
    	                // dbcp.AllConnections = 10.
    	                statistics.put("dbcp.AllConnections", "" + (activeNum + idleNum));
    	            }
    	        } 
    	        catch (Exception e) {
    	        	// A reflection or invocation failure is logged and the snapshot goes on
    	        	// without pool keys.
    	        	logger.error("Exception occured when checking the datasource provider, msg=" + e.getMessage(), e);
    	        }
    	        finally {
    	            // The finally block closes the provider whether or not the pool counts were
    	            // read.
    	            try {
    	                dbprovider.close();
    	            } 
    	            catch (Exception e) {
    	            	logger.warn("Exception occured when closing DB connection provider, msg=" + e.getMessage(), e);
    	            }
    	        }
    	    }
    	    else { // for non data source providers, just close the provider
    	        try {
    	            dbprovider.close();
    	        } 
    	        catch (Exception e) {
    	        	logger.warn("Exception occured when closing DB connection provider, msg=" + e.getMessage(), e);
    	        }
    	        // The field is static, so after it is cleared here later constructions skip the
    	        // whole database block.
    	        dbprovider = null;
    	    }
	    }

		statistics.put(JVM_MAX_MEMORY, "" + Runtime.getRuntime().maxMemory());
		statistics.put(JVM_FREE_MEMORY, "" + Runtime.getRuntime().freeMemory());
		statistics.put(JVM_THREAD_COUNT, "" + ManagementFactory.getThreadMXBean().getThreadCount());
		statistics.put(CACHED_AM_SESSION, "" + EhCacheSessionRepository.getInstance().getCacheSize());
		statistics.put(SERVER_NAME, "" + context.getServerId());

        // Both figures read the newest 1000 entries of the response-time ring; with no recorded
        // times, each is 0.
        statistics.put("am.auth.responseTime", String.valueOf(getAverageAuthnRespTime()));
        statistics.put("am.auth.responseTime90th", String.valueOf(getNthPercentile(90)));
        
        if(has_E2EEA_Base_Licence==true) {
        	statistics.put("am.e2eeNonExpiredSessionCache", String.valueOf(getE2eeNonExpiredSessionCacheCount()));
        }
        
		// The three probes below write their results straight into the snapshot map passed to
		// them.
		testPHEFTConnection(session, statistics);

		testJcprovConnection(session, statistics);

		testNAFServiceProvidersConnectivity(session, statistics);
		
		// dependent on the Tomcat valve classes, 
		// so if not found or failed to initialize, we consider the statistics unavailable.
		if(!tomcatMonitoringLoadedAndFail) {
			getTomcatThreadBusyCount(statistics);
	    }
	}

	
	
	/**
	 * Circular array containing response times in milliseconds
	 */
	private static final int BUFFER_SIZE = 5000;
	/**
	 * Ring of 5000 slots. Each slot is null until it is first written, and the reader stops at the
	 * first null it meets.
	 */
	private static final AtomicReferenceArray<Long> responseTimeBuffer = new AtomicReferenceArray<Long>(BUFFER_SIZE);
	/**
	 * Index of the next slot to write. It can briefly pass 5000 between the increment and the
	 * reset in getNextCounter.
	 */
	private static final AtomicInteger responseTimeCounter = new AtomicInteger(0);
	/**
	 * Becomes true at the first wrap and is never cleared in this class; readers then treat the
	 * whole ring as filled.
	 */
	private static final AtomicBoolean hasLapsed = new AtomicBoolean(false);
	
	/**
	 * Records an authentication response time in the next buffer slot;
	 * the first argument is not used.
	 * 
	 * @param currentMilisecondsAsArrayElement
	 * @param responseTimeInMillis
	 */
	public static void setAuthnRespTime(int currentMilisecondsAsArrayElement, long responseTimeInMillis) {
		// A negative index means no slot was reserved, and the time is dropped.
		int c = getNextCounter();
		if (c < 0) {
			return;
		}
		
		responseTimeBuffer.set(c, responseTimeInMillis);
	}
	
	/**
	 * Appends a time to the buffer
	 * @param responseTimeInMillis
	 */
	public static void addAuthnRespTime(long responseTimeInMillis) {
		// Takes the slot reserved by getNextCounter; concurrent callers each get a different index
		// from the atomic increment.
		int c = getNextCounter();
		if (c < 0) {
			return;
		}
		
		responseTimeBuffer.set(c, responseTimeInMillis);
	}
	
	/**
	 * Copies up to n of the newest recorded times, oldest first. n is capped at 1000, and n below
	 * 1 gives an empty array.
	 */
	public static long[] getLastNAuthnResponseTime(int n) {
		if (n > 1000) {
			n = 1000;
		}
		if (n < 1) {
			return new long[0];
		}
		
		int c = responseTimeCounter.get();
		boolean lapsed = hasLapsed.get();
		
		// A counter past the end, or at 0 right after a wrap, means the whole ring is filled, so
		// every one of the 5000 slots counts.
		if (c > BUFFER_SIZE || (c == 0 && lapsed)) {
			c = BUFFER_SIZE;
		}
		else if (c == 0 && !lapsed) {
			return new long[0];
		}
		
		
		if (lapsed) {
			// After a wrap the end point is moved back 10 slots. Example: a counter of 300 becomes
			// 290.
			c -= 10;	// fudge the value so we don't miss some of the latest entries
		}
		
		int firstIndex = 0;
		if (n <= c) {
			firstIndex = c - n;
		}
		else if (lapsed) {
			// The read starts in the older part of the ring and wraps to the front. With c = 290
			// and n = 1000, reading starts at 5000 - 710 = 4290: slots 4290 to 4999 give 710
			// values and slots 0 to 289 give the other 290.
			firstIndex = BUFFER_SIZE - (n - c);
		}
		
		int index = firstIndex;
		long result[] = null;
		// Before any wrap only c values exist. A counter of 300 with n = 1000 gives 300 values
		// read from slot 0.
		if (!lapsed && c < n) {
			result = new long[c];
		}
		else {
			result = new long[n];
		}
		
		int i = 0;
		for (i = 0; i < result.length; i++) {
			// Running off the end wraps to slot 0 only after a wrap has happened; otherwise
			// copying stops there.
			if (index >= BUFFER_SIZE) {
				if (lapsed) {
					index = 0;
				}
				else {
					break;
				}
			}
			
			Long val = responseTimeBuffer.get(index++);
			if (val == null) {
				break;
			}
			
			result[i] = val.longValue();
		}
		
		// A stop on a null slot or at the end leaves unused tail entries, so the array is cut to
		// the i values actually copied.
		if (i < result.length) {
			long trimmedResult[] = new long[i];
			System.arraycopy(result, 0, trimmedResult, 0, i);
			result = trimmedResult;
		}
		
		return result;
	}

	/**
	 * Reserves a slot index atomically. A value of 5000 or more resets the counter to 0, marks the
	 * ring as lapsed and tries again. Example: a counter at 5000 resets and the retry returns 0.
	 * After four resets in one call, -1 is returned.
	 */
	private static int getNextCounter() {
		int tries = 0;
		int c;
		do {
			c = responseTimeCounter.getAndIncrement();
			if (c >= BUFFER_SIZE) {
				responseTimeCounter.set(0);
				hasLapsed.set(true);
				tries++;
			}
		}
		while (c >= BUFFER_SIZE && tries <= 3);
		
		c = (c >= BUFFER_SIZE) ? -1 : c;
		
		return c;
	}
	
	/**
	 * Get the average response time of the last 1000 recorded authentications
	 * 
	 * @return
	 */
	public long getAverageAuthnRespTime() {
		// Integer division truncates: 1001, 1002 and 1002 average to 1001 ms. An empty buffer
		// gives 0.
		long last1000[] = getLastNAuthnResponseTime(1000);
		long sum = 0;
		for (long i : last1000) {
			sum += i;
		}
		
		if (last1000.length > 0) {
			sum = sum / last1000.length;
		}
		
		return sum;
	}

	public long getNthPercentile(int nth) {
		long last1000[] = getLastNAuthnResponseTime(1000);
		
		if (last1000.length == 0) {
			return 0;
		}
		
		// Commons Math Percentile accepts quantiles greater than 0 and at most 100, and estimates
		// the value from a sorted copy of the data. The result is rounded to the nearest
		// millisecond.
		Percentile p = new Percentile(nth);
		double d[] = new double[last1000.length];
		for (int i = 0; i < last1000.length; i++) {
			d[i] = (double) last1000[i];
		}
		
		double percentile = p.evaluate(d);
		return Math.round(percentile);
	}

	/**
	 * Returns the same map the constructor filled, not a copy.
	 */
	public Map<String, String> getStatistics() {
		return statistics;
	}

	private void testPHEFTConnection(ISession session, Map<String, String> statistics) {
		//PHEFT Connectivity Monitoring will be done only if the E2EE base licence exists on the machine
		if(has_E2EEA_Base_Licence==true) {

			// Only runs with the E2EE base licence. The HSM list comes from the
			// ServerMonitoringConfiguration module; an empty or absent list adds no keys.
			IModuleHandler handler = context.getModuleHandler(EnumConstant.ObjectClass.Configuration, "ServerMonitoringConfiguration");
			ServerMonitoringConfiguration smc = (ServerMonitoringConfiguration) handler;

			// get the array of HSM_IDs
			String[] hsmIds = smc.getSafenetPHEFT_HSMs();
			if(null != hsmIds && hsmIds.length > 0) {
				// One status object is reused for every HSM. Its fields are read only when the
				// call for that HSM returns 0.
				ISafenetMkII.ESMStatus outStatus = new ISafenetMkII.ESMStatus();
				ISafenetMkII mk2 = null;
				try {
					mk2 = SafenetPHEFTMkII.getDefaultSafenetMkII();
				}
				catch(Throwable t) {
					logger.warn("Exception occurred when initializing SafenetPHEFTMkII class", t);
					// If the driver cannot be created, every HSM still gets its five keys, each
					// set to "-".
					mk2 = null; 
				}
				for(int i = 0; i < hsmIds.length; i++) {
					// The code stays -1 when the driver is missing or the call throws, and any
					// nonzero code also writes "-" for all five status fields.
					int rc = -1;

					try {
						if(mk2 != null) {
							rc = mk2.EFT_01_GetESMStatus(hsmIds[i], outStatus);
						}
					}
					catch(Throwable t) {
						logger.warn("Exception occurred when checking PHEFT HSM status for HSM ID=" + hsmIds[i], t);
					}
					statistics.put(HSM_PHEFT + "." + hsmIds[i] + "." + HSM_BATTERY_STATUS, rc == 0 ? "" + outStatus.BatteryStatus : "-");
					statistics.put(HSM_PHEFT + "." + hsmIds[i] + "." + HSM_HARDDISK_STATUS, rc == 0 ? "" + outStatus.HardDiskStatus : "-");
					statistics.put(HSM_PHEFT + "." + hsmIds[i] + "." + HSM_HOSTPORT_STATUS, rc == 0 ? "" + outStatus.HostPortStatus : "-");
					statistics.put(HSM_PHEFT + "." + hsmIds[i] + "." + HSM_RAM_STATUS, rc == 0 ? "" + outStatus.RAMStatus : "-");
					statistics.put(HSM_PHEFT + "." + hsmIds[i] + "." + HSM_ROM_STATUS, rc == 0 ? "" + outStatus.ROMStatus : "-");
				}
			}
		}
	}

	private void testJcprovConnection(ISession session, Map<String, String> statistics) {
		// Runs with either licence, and only when token labels are configured.
		if(has_E2EEA_Base_Licence==true || has_VascoTokenFM_Licence ==true) {
			IModuleHandler handler = context.getModuleHandler(EnumConstant.ObjectClass.Configuration, "ServerMonitoringConfiguration");
			ServerMonitoringConfiguration smc = (ServerMonitoringConfiguration) handler;
			// get the list of tokenlabels and iterate
			String[] tokenLabels = smc.getSafenetJcprov_TokenLabels();
			if(null != tokenLabels && tokenLabels.length > 0) {
				// initialize Jcprov
				try {
					JcprovUtil.initialize();
					statistics.put(HSM_JCPROV + "." + HSM_INITIALIZE, STATUS_OK);
				}
				catch(Throwable t) {
					logger.warn("Exception occurred when initializing Jcprov", t);
					statistics.put(HSM_JCPROV + "." + HSM_INITIALIZE, "Error: " + t);
					// Sessions cannot be tested without initialization, so the probe stops after
					// recording the error.
					return;
				}
	
				try {
					for(String tokenLabel : tokenLabels) {
						JcprovUtil.Session ses = null;
						try {
							// Each label gets an OpenSession entry, and a CloseSession entry only
							// if a session was opened. One label's failure does not stop the loop.
							ses = JcprovUtil.openSession(tokenLabel, null);
							statistics.put(HSM_JCPROV + "." + tokenLabel + "." + HSM_OPEN_SESSION, STATUS_OK);
						}
						catch(Throwable t) {
							logger.warn("Exception occurred when opening session for tokenLabel=" + tokenLabel, t);
							statistics.put(HSM_JCPROV + "." + tokenLabel + "." + HSM_OPEN_SESSION, "Error: " + t);
						}
						finally {
							if(ses != null) {
								try {
									JcprovUtil.closeSession(ses);
									statistics.put(HSM_JCPROV + "." + tokenLabel + "." + HSM_CLOSE_SESSION, STATUS_OK);
								}
								catch(Throwable t) {
									logger.warn("Failed to close HSM session, tokenLabel=" + tokenLabel, t);
									statistics.put(HSM_JCPROV + "." + tokenLabel + "." + HSM_CLOSE_SESSION, "Error: " + t);
								}
							}
						}
					}
				}
				finally {
					try {
						// The Finalize entry is always set to OK here, even when a session step
						// failed.
						statistics.put(HSM_JCPROV + "." + HSM_FINALIZE, STATUS_OK);
					}
					catch(Throwable t) {
						logger.warn("Exception occurred when finalizing Jcprov", t);
						statistics.put(HSM_JCPROV + "." + HSM_FINALIZE, "Error: " + t);
					}
				}
			}
		}
	}
	private void testNAFServiceProvidersConnectivity(ISession session, Map<String, String> statistics) throws DataValidationException {
		if(has_NAF_EXTERNAL_VENDOR_Licence==true)
		{
			IModuleHandler handler = context.getModuleHandler(EnumConstant.ObjectClass.Configuration, "ServerMonitoringConfiguration");
			ServerMonitoringConfiguration smc = (ServerMonitoringConfiguration) handler;
			//get the list of servicePrviderIds and test the connectivity
			String[] servicePrvoiderIds = smc.getNAF_Connectivity_By_Service_Providers();
			// A provider counts as reachable when its handler can be loaded and returns a service
			// port without a validation or system failure. Any other exception is not caught here
			// and propagates out of the constructor.
			if(null != servicePrvoiderIds && servicePrvoiderIds.length >0){
				for (int i=0 ; i<servicePrvoiderIds.length;i++){
					boolean active=false;
					try{
						NAFServiceProviderHandler conf=(NAFServiceProviderHandler)J2seServerContext.getInstance().getModuleHandler(EnumConstant.ObjectClass.NAFServiceProvider, servicePrvoiderIds[i]);
						conf.getNAFServicePort();
						active=true;
					}
					catch(DataValidationException e){
						active=false;
					}catch (AuthenticationException.SystemFailure e) {
						active=false;
					}				
					statistics.put(NAF_SERVICE_PROVIDER + "." + servicePrvoiderIds[i] + ".Connectivity", active?"Ok":"Error");		
				}
			}
		}
	}

	private void getTomcatThreadBusyCount(Map<String, String> statistics) {
		try {
			// A missing Catalina class means the code is not running under Tomcat; that case is
			// logged at info level only.
			Class.forName("org.apache.catalina.valves.ValveBase");
			int busy = TomcatMonitoringValve.getThreadBusyCount();
			int current = TomcatMonitoringValve.getThreadCurrentCount();
			String connectorName = TomcatMonitoringValve.getConnectorName();
			statistics.put("am.tomcat.thread.busy.count", "" + busy);
			statistics.put("am.tomcat.thread.current.count", "" + current);
			statistics.put("am.tomcat.connector.name", "" + connectorName);

			// Negative counts are already in the map before this check, so the snapshot keeps
			// them, and the flag then turns the probe off for later snapshots.
			if (busy < 0 || current < 0)
				throw new Exception("Value is < 0, make sure the configuration is correct");
		} 
		catch (ClassNotFoundException cne) {
			logger.info("Failed to load Tomcat valve class, " + cne.getMessage());
			tomcatMonitoringLoadedAndFail = true;
		} 
		catch (Throwable e) {
			logger.error("Failed to get Tomcat thread busy count, reason: " + e.getMessage(), e);
			tomcatMonitoringLoadedAndFail = true;
		}	
    }	
	/**
	 * Any failure to count sessions is logged at info level and reported as 0, so the snapshot can
	 * still be built.
	 */
	private int getE2eeNonExpiredSessionCacheCount() {
    	int nonExpiredSessionCount = 0;
    	try {
    		nonExpiredSessionCount = E2EESessionRepository.getNonExpiredSessionCount();
    	} catch(Throwable e) {
    		logger.info("Failed to get Non-Expired E2EE Session Count return 0 count"+", in" + e.getClass().getName() + ", reason: " + e.getMessage());
    	}
    	return nonExpiredSessionCount;
	}
}
