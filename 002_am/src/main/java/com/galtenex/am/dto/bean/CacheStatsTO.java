/*
 * Carries a snapshot of statistics for one named cache. It holds the current and maximum size, the
 * tti and ttl settings, total hits and hits split into memory and disk, misses, average get time,
 * evictions and an in-memory size. The long constructor fills most fields at once and the setters
 * fill them one by one; the getters read them back.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

public class CacheStatsTO implements ITransferObject {

    private static final long serialVersionUID = 1L;
    
    private String cacheName;
    /**
     * Held as an int although getCurrentSize returns a long, so only values within int range can
     * be stored.
     */
    private int currentSize;
    private long maxSize;
    private long tti;
    private long ttl;
    /**
     * The class does not tie cacheHits to onDiskHits plus inMemoryHits; each count is stored
     * exactly as given.
     */
    private long cacheHits;
    private long onDiskHits;
    private long inMemoryHits;
    private long misses;
    private float averageGetTime;
    private long evictionCount;
    private long in_memory_size;

    public CacheStatsTO() {
    }

    /**
     * Does not take in_memory_size, which stays 0 until setIn_memory_size is called.
     */
    public CacheStatsTO(String cacheName, int currentSize, long maxSize, long tti, long ttl, long cacheHits, long onDiskHits, long inMemoryHits, long misses, float averageGetTime, long evictionCount) {
		super();
		this.cacheName = cacheName;
		this.currentSize = currentSize;
		this.maxSize = maxSize;
		this.tti = tti;
		this.ttl = ttl;
		this.cacheHits = cacheHits;
		this.onDiskHits = onDiskHits;
		this.inMemoryHits = inMemoryHits;
		this.misses = misses;
		this.averageGetTime = averageGetTime;
		this.evictionCount = evictionCount;
	}

    public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}
    public String getCacheName() {
		return cacheName;
	}
    public void setCurrentSize(int currentSize) {
		this.currentSize = currentSize;
	}
    /**
     * Widens the int field to long; for example, a stored 500 comes back as 500L.
     */
    public long getCurrentSize() {
		return currentSize;
	}
    public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}
    public long getMaxSize() {
		return maxSize;
	}
    public void setTti(long tti) {
		this.tti = tti;
	}
    public long getTti() {
		return tti;
	}
    public void setTtl(long ttl) {
		this.ttl = ttl;
	}
    public long getTtl() {
		return ttl;
	}

    /**
     * This pair is the only way to set or read in_memory_size, because no constructor assigns it.
     */
    public void setIn_memory_size(long in_memory_size) {
		this.in_memory_size = in_memory_size;
	}
    public long getIn_memory_size() {
		return in_memory_size;
	}
    public void setCacheHits(long cacheHits) {
		this.cacheHits = cacheHits;
	}
    public long getCacheHits() {
		return cacheHits;
	}
    public void setOnDiskHits(long onDiskHits) {
		this.onDiskHits = onDiskHits;
	}
    public long getOnDiskHits() {
		return onDiskHits;
	}
    public void setInMemoryHits(long inMemoryHits) {
		this.inMemoryHits = inMemoryHits;
	}
    public long getInMemoryHits() {
		return inMemoryHits;
	}
    public void setMisses(long misses) {
		this.misses = misses;
	}
    public long getMisses() {
		return misses;
	}
    public void setAverageGetTime(float averageGetTime) {
		this.averageGetTime = averageGetTime;
	}
    public float getAverageGetTime() {
		return averageGetTime;
	}
    public void setEvictionCount(long evictionCount) {
		this.evictionCount = evictionCount;
	}
    public long getEvictionCount() {
		return evictionCount;
	}
}
