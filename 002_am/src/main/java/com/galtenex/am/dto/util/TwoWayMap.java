package com.galtenex.am.dto.util;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A class providing the ability to lookup in either direction.
 * The mapping shall be 1-to-1: both the key-to-value and value-to-key should be unique.
 */
public class TwoWayMap<K, V> extends AbstractMap<K, V> {
	private Map<K, V> forward;
	private Map<V, K> reversed;
	
	public TwoWayMap() {
		this(new HashMap<K, V>());
	}
	
	public TwoWayMap(Map<K,V> forward) {
		// The reversed map is sized to the forward map and then filled from it.
		this(forward, new HashMap<V, K>(forward.size()));
	}
	
	/**
	 * Constructs a map with two sub-maps: the forward and its reversed.
	 * The reversed map must be empty.
	 * @param forward the forward map
	 * @param reversed the map to be filled with the reversed mappings
	 */
	public TwoWayMap(Map<K, V> forward, Map<V, K> reversed) {
		this(forward, reversed, true);
	}

	/**
	 * Passing false shares the existing maps without clearing them, which getReversedTwoWayMap
	 * relies on.
	 */
	private TwoWayMap(Map<K, V> forward, Map<V, K> reversed, boolean repopulateReversedMap) {
		this.forward = forward;
		this.reversed = reversed;
		if (repopulateReversedMap) {
			populateReversedMap();
		}
	}
	
	private void populateReversedMap() {
		this.reversed.clear();
		for (Map.Entry<K, V> i: forward.entrySet()) {
			// A value held by two keys throws IllegalStateException, because each value must
			// reverse to one key.
			K oldKey = reversed.put(i.getValue(), i.getKey());
			if (oldKey != null) 
				throw new IllegalStateException("The forward map has two keys having the same value. It should be 1-to-1 mapping");
		}
	}
	
	/**
	 * Clears both forward and reversed maps.
	 */
	@Override
	public void clear() {
		forward.clear();
		reversed.clear();
	}

	@Override
	public boolean containsKey(Object key) {
		return forward.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return reversed.containsKey(value);
	}

	/**
	 * @return <code>Set</code> of entries in this 2-way map, as in
	 * the forward map.
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return forward.entrySet();
	}

	/**
	 * @return <code>Set</code> of entries in the reversed map.
	 */
	public Set<Map.Entry<V, K>> reversedEntrySet() {
		return reversed.entrySet();
	}

	@Override
	public V get(Object key) {
		return forward.get(key);
	}

	@Override
	public boolean isEmpty() {
		return forward.isEmpty();
	}

	@Override
	public Set<K> keySet() {
		return forward.keySet();
	}

	/**
	 * @return <code>Set</code> of values in the reversed map.
	 */
	public Set<V> valueSet() {
		return reversed.keySet();
	}
	
	/**
	 * Associates the specified value with the specified key in this map (optional operation). 
	 * If the map previously contained a mapping for the key, the old value is replaced by the 
	 * specified value. (A map m is said to contain a mapping for a key k if and only if m.containsKey(k) 
	 * would return true.) 
	 * @see Map#put(Object, Object)
	 */
	@Override
	public V put(K key, V value) {
		// The replaced value's reverse entry is removed before the new pair is recorded.
		V old = forward.put(key, value);
		reversed.remove(old);
		reversed.put(value, key);
		return old;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> t) {
		for (Map.Entry<? extends K, ? extends V> i: t.entrySet()) {
			put(i.getKey(), i.getValue());
		}
	}

	@Override
	public V remove(Object key) {
		// For an absent key, old is null, so reversed.remove(null) is called.
		V old = forward.remove(key);
		reversed.remove(old);
		return old;
	}

	@Override
	public int size() {
		return forward.size();
	}

	/**
	 * @return <code>Collection</code> of values in the forward map,
	 * as the same of this 2-way map.
	 */
	@Override
	public Collection<V> values() {
		return forward.values();
	}

	/**
	 * @return <code>Collection</code> of values in the reversed map.
	 */
	public Collection<K> reversedValues() {
		return reversed.values();
	}
	
	public TwoWayMap<V, K> getReversedTwoWayMap() {
		// The view shares both maps, so changes through either map show in the other.
		return new TwoWayMap<V, K>(reversed, forward, false);
	}
}
