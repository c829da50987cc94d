/*
 * Helpers for building Ehcache RMI replication settings. extractPeerAwareCacheNames scans a parsed
 * Configuration for caches with an RMI replicator listener. Those names are combined with peer
 * host:port strings into the property string for a manual-discovery RMI peer provider; an overload
 * builds the multicast-discovery variant instead. main is a sample run that reads
 * ehcache-sample.xml and prints its peer provider factories, the replicated cache names and the
 * built properties.
 */
package com.galtenex.am.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.config.FactoryConfiguration;
import net.sf.ehcache.distribution.RMICacheManagerPeerProviderFactory;
import net.sf.ehcache.distribution.RMICacheReplicatorFactory;

public class EhCacheUtil {

	public static void main(String[] args) throws Exception {
		FileUtil.LoadedFile file = FileUtil.getFileInputStream("ehcache-sample.xml", null);
		net.sf.ehcache.config.Configuration conf = ConfigurationFactory.parseConfiguration(file.stream);
		for(FactoryConfiguration factoryConf : conf.getCacheManagerPeerProviderFactoryConfiguration()) {
			// True only when the factory class is exactly the RMI peer provider factory.
			boolean hasRMIPeerFactory = RMICacheManagerPeerProviderFactory.class.getName().equals(factoryConf.getFullyQualifiedClassPath());
			System.out.println(hasRMIPeerFactory);
			System.out.println(factoryConf.getProperties());
		}
		System.out.println(conf);
		Set<String> replicatedCaches = extractPeerAwareCacheNames(conf);
		for(String cacheName : replicatedCaches) {
			System.out.println(cacheName);
		}
		// Every listed peer is paired with every replicated cache name.
		String prop = createPropertiesForRMICachePeerProviderFactory(Arrays.asList(new String[] {
				"192.168.1.70:40002",
				"192.168.1.169:40001",
				"192.168.1.5:40001"
		}), replicatedCaches);
		System.out.println(prop);
	}

	/**
	 * Finds the file through FileUtil.getFileInputStream and parses its stream into a
	 * Configuration.
	 */
	public static net.sf.ehcache.config.Configuration readConfiguration(String ehcacheConfFile) {
		FileUtil.LoadedFile file = FileUtil.getFileInputStream(ehcacheConfFile, null);
		return ConfigurationFactory.parseConfiguration(file.stream);
	}

	/**
	 * @return properties for RMICacheManagerPeerProviderFactory with manual peer discovery,
	 *         e.g. peerDiscovery=manual, rmiUrls=//host:port/cacheName | //host:port/cacheName
	 */
	public static String createPropertiesForRMICachePeerProviderFactory(Collection<String> addressAndPortStrings, Collection<String> replicatedCacheNames) {
		// Builds one rmiUrls entry for each pair of peer and cache name, joined by |. Example:
		// peers a:1 and b:2 with caches x and y give peerDiscovery=manual, rmiUrls=//a:1/x |
		// //a:1/y | //b:2/x | //b:2/y. A null or empty peer list gives only peerDiscovery=manual.
		StringBuilder sb = new StringBuilder();
		sb.append("peerDiscovery=manual");
		if(addressAndPortStrings != null && !addressAndPortStrings.isEmpty()) {
			sb.append(", ");
			sb.append("rmiUrls=");
			int count = 0;
			for(String addressPort : addressAndPortStrings) {
				// construct rmiUrls
				for(String name : replicatedCacheNames) {
					// count runs across both loops, so a separator goes before every entry except
					// the very first.
					if(++count > 1) {
						sb.append(" | ");
					}
					sb.append("//").append(addressPort).append('/').append(name);
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * @return properties for RMICacheManagerPeerProviderFactory with automatic (multicast) peer discovery
	 */
	public static String createPropertiesForRMICachePeerProviderFactory(String multicastAddr, int multicastPort, int multicastTtl) {
		// Values are appended as given, without checks, in the order address, port, time to live.
		StringBuilder sb = new StringBuilder();
		sb.append("peerDiscovery=automatic")
			.append(", ").append("multicastGroupAddress=").append(multicastAddr)
			.append(", ").append("multicastGroupPort=").append(multicastPort)
			.append(", ").append("timeToLive=").append(multicastTtl);
		return sb.toString();
	}

	
	/**
	 * A cache counts as peer-aware when at least one of its event listeners is built by
	 * RMICacheReplicatorFactory. The break stops at the first such listener, and the set keeps
	 * each name only once.
	 */
	public static Set<String> extractPeerAwareCacheNames(net.sf.ehcache.config.Configuration conf) {
		Set<String> result = new HashSet<String>();
		for(Object key : conf.getCacheConfigurationsKeySet()) {
			String cacheName = key.toString();
			CacheConfiguration cacheConf = conf.getCacheConfigurations().get(cacheName);
			for(Object listener : cacheConf.getCacheEventListenerConfigurations()) {
				CacheConfiguration.CacheEventListenerFactoryConfiguration listenerConf = (CacheConfiguration.CacheEventListenerFactoryConfiguration) listener;
				boolean isReplicated = RMICacheReplicatorFactory.class.getName().equals(listenerConf.getFullyQualifiedClassPath());
				if(isReplicated) {
					result.add(cacheName);
					// continue to look at another cacheName
					break;
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Joins entries as key=value with the separator between them, in Properties iteration order
	 * rather than insertion order. Empty properties give an empty string. Example: a=1 and b=2
	 * with a comma give a=1,b=2 or b=2,a=1.
	 */
	public static String toString(Properties properties, String separator) {
		StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		for(Map.Entry<?, ?> entry : properties.entrySet()) {
			if(isFirst) {
				isFirst = false;
			} else {
				sb.append(separator);
			}
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return sb.toString();
	}
	
}
