/*
 * Registers monitoring MBeans on the JVM's platform MBeanServer: one method covers Hibernate
 * session-factory statistics and the other an EHCache CacheManager. Both log any failure and
 * rethrow it as JavaRuntimeException unless ignoreException is true.
 */
package com.galtenex.am.core.util;

import com.galtenex.am.dto.exception.SystemException;

import java.lang.management.ManagementFactory;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.management.ManagementService;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.jmx.StatisticsService;

public class JMXUtil {
    private static final Logger log = LogManager.getLogger(JMXUtil.class);
    
    public static void registerHibernate(SessionFactory sessionFactory, boolean ignoreException) {
        MBeanServer mBeanServer;
        StatisticsService stats;
        ObjectName on;
        try {
            // Builds the name hibernate:type=statistics,sessionFactory=AM5, so a second
            // registration in the same JVM collides on that name and ends up in the catch below.
            Hashtable<String, String> tb = new Hashtable<String, String>();
            tb.put("type", "statistics");
            tb.put("sessionFactory", "AM5");
            on = new ObjectName("hibernate", tb);
            stats = new StatisticsService();
            stats.setSessionFactory(sessionFactory);
            mBeanServer = ManagementFactory.getPlatformMBeanServer();
            mBeanServer.registerMBean(stats, on);
        } catch (Throwable t) {
            log.warn("Exception in registering hibernate, ignoreException=" + ignoreException + ", msg=" + t.getMessage(), t);
            if (!ignoreException) {
                throw new SystemException.JavaRuntimeException("Exception in registering hibernate, msg=" + t.getMessage(), t);
            }
        }
    }

    public static void registerEHCache(CacheManager cacheManager, boolean ignoreException) {
        MBeanServer mBeanServer;
        
        try {
            // The registerMBeans call below passes four true flags, which register the
            // CacheManager, its caches, their configurations and their statistics.
            mBeanServer = ManagementFactory.getPlatformMBeanServer();

            // Register the probes with the MBeanServer
            ManagementService.registerMBeans(cacheManager, mBeanServer, true, true, true, true);
        } catch (Throwable t) {
            // The warning includes the flag value, so a skipped registration can be told apart
            // from one that is about to be rethrown.
            log.warn("Exception in registering EHCache, ignoreException=" + ignoreException + ", msg=" + t.getMessage(), t);
            if (!ignoreException) {
                throw new SystemException.JavaRuntimeException("Exception in registering EHCache, msg=" + t.getMessage(), t);
            }
        }
    }
}
