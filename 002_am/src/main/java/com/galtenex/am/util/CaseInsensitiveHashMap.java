/*
 * Keeps a HashMap whose keys compare without regard to case while keeping the spelling of the
 * first insert. The inherited table stores values under that original spelling, and
 * originalCaseMap maps each upper-cased key to it. Every lookup, put and remove first translates
 * the caller's key through originalCaseMap, so both maps must always change together. The key,
 * value and entry views are built lazily over the inherited entry set, and their iterators remove
 * from both maps at once. A main method runs a console demonstration.
 */
package com.galtenex.am.util;

import com.galtenex.am.core.IsSerializable;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * 
 * A HashMap whose keys are case insensitive and where the original case of
 * the first inserted key is preserved.
 * 
 */
public class CaseInsensitiveHashMap<V> extends HashMap<String, V> implements IsSerializable {

	private static final long serialVersionUID = 1;

	/** map of upper-cased keys to the original keys */
	private Map<String, String> originalCaseMap;

	/** keyset view of map */
	private transient volatile Set<String> ownKeySet = null;

	/** values view of map */
	private transient volatile Collection<V> ownValues = null;

	/** entryset view of map */
	private transient volatile Set<Map.Entry<String, V>> ownEntrySet = null;

	/**
	 * Constructs a case insensitive hash map with a default capacity and load.
	 */
	public CaseInsensitiveHashMap() {
		super();
		originalCaseMap = new HashMap<String, String>();
	}

	/**
	 * Constructs a case insensitive hash map with the specified capacity and a
	 * default load.
	 *
	 * @param initialCapacity
	 *            the capacity
	 */
	public CaseInsensitiveHashMap(int initialCapacity) {
		super(initialCapacity);
		// Each constructor creates originalCaseMap itself, before any put can run.
		originalCaseMap = new HashMap<String, String>(initialCapacity);
	}

	/**
	 * Constructs a case insensitive hash map with the specified capacity and
	 * load.
	 * 
	 * @param initialCapacity
	 *            the capacity
	 * @param loadFactor
	 *            the load
	 */
	public CaseInsensitiveHashMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
		originalCaseMap = new HashMap<String, String>(initialCapacity, loadFactor);
	}

	/**
	 * Constructs a case insensitive hash map initially containing the key-value
	 * pairs contained in the supplied Map.
	 * 
	 * @param map
	 *            the map
	 */
	public CaseInsensitiveHashMap(Map<String, V> map) {
		// A null map gives capacity 0 (the size of an empty HashMap), and putAll then returns
		// early, leaving an empty map.
		this(map != null ? map.size() : new HashMap().size());
		putAll(map);
	}

	/**
	 * @see java.util.Map#clear()
	 */
	public void clear() {
		super.clear();
		// Both maps are cleared so no upper-cased key is left pointing at a removed entry.
		originalCaseMap.clear();
	}

	/**
	 * @see java.util.Map#containsKey(java.lang.Object)
	 */
	public boolean containsKey(Object key) {
		String insensitiveKey = getInsensitiveKey(key);
		String originalKey = originalCaseMap.get(insensitiveKey);
		// Example: after put("Date", d), containsKey("dATE") upper-cases to "DATE", finds the
		// spelling "Date" and asks the inherited table for it; a key with no recorded spelling
		// gives false.
		return originalKey != null ? super.containsKey(originalKey) : false;
	}

	/**
	 * @see java.util.Map#entrySet()
	 */
	public Set<Map.Entry<String, V>> entrySet() {
		Set<Map.Entry<String, V>> result;

		if (ownEntrySet != null) {
			result = ownEntrySet;
		} else {
			ownEntrySet = result = new EntrySet();
		}

		return result;
	}

	/**
	 * @see java.util.Map#get(java.lang.Object)
	 */
	public V get(Object key) {
		String insensitiveKey = getInsensitiveKey(key);
		String originalKey = originalCaseMap.get(insensitiveKey);
		// A missing spelling yields null, the same result as a key mapped to null; the methods
		// below call containsKey to tell the two apart.
		return originalKey != null ? super.get(originalKey) : null;
	}

	/**
	 * @see java.util.Map#keySet()
	 */
	public Set<String> keySet() {
		Set<String> result;

		if (ownKeySet != null) {
			result = ownKeySet;
		} else {
			ownKeySet = result = new KeySet();
		}

		return result;
	}

	/**
	 * @see java.util.Map#put(java.lang.Object, java.lang.Object)
	 */
	public V put(String key, V value) {
		String insensitiveKey = getInsensitiveKey(key);
		String originalKey = originalCaseMap.get(insensitiveKey);
		// Only the first insert of a key records its spelling, and later puts reuse it. Example:
		// put("Date", d1) then put("DATE", d2) stores d2 under "Date", returns d1, and the keySet
		// still shows "Date".
		if (originalKey == null) {
			originalKey = key;
			originalCaseMap.put(insensitiveKey, originalKey);
		}
		return super.put(originalKey, value);
	}

	/**
	 * @see java.util.Map#putAll(java.util.Map)
	 */
	public void putAll(Map<? extends String, ? extends V> map) {
		if (map == null) {
			return;
		}
		// Each key goes through put, so two source keys differing only in case, such as "a" and
		// "A", end as one entry holding whichever value the source map yields last.
		for (String key : map.keySet()) {
			put(key, map.get(key));
		}
	}

	/**
	 * @see java.util.Map#remove(java.lang.Object)
	 */
	public V remove(Object key) {
		String insensitiveKey = getInsensitiveKey(key);
		String originalKey = originalCaseMap.get(insensitiveKey);
		// The spelling is dropped from originalCaseMap before the inherited entry is removed; the
		// result is the removed value, or null when no key matches.
		if (originalKey != null) {
			originalCaseMap.remove(insensitiveKey);
			return super.remove(originalKey);
		} else {
			return null;
		}
	}

	/**
	 * @see java.util.Map#getOrDefault(java.lang.Object, java.lang.Object)
	 */
	public V getOrDefault(Object key, V defaultValue) {
		V v = get(key);
		// A key that is present with a null value returns null, not defaultValue.
		return (v != null || containsKey(key)) ? v : defaultValue;
	}

	/**
	 * @see java.util.Map#putIfAbsent(java.lang.Object, java.lang.Object)
	 */
	public V putIfAbsent(String key, V value) {
		V v = get(key);
		// A key mapped to null counts as absent and is overwritten; the result is then put's
		// previous value, which is null.
		if (v == null) {
			v = put(key, value);
		}
		return v;
	}

	/**
	 * @see java.util.Map#replace(java.lang.Object, java.lang.Object, java.lang.Object)
	 */
	public boolean replace(String key, V oldValue, V newValue) {
		V cur = get(key);
		// Fails when the current value differs from oldValue (null-safe equality), or when it is
		// null only because the key is absent. Example: replace("a", null, x) returns false on a
		// map without "a", but succeeds if "a" is mapped to null.
		if (!(cur == oldValue || (cur != null && cur.equals(oldValue))) || (cur == null && !containsKey(key))) {
			return false;
		}
		put(key, newValue);
		return true;
	}

	/**
	 * @see java.util.Map#replace(java.lang.Object, java.lang.Object)
	 */
	public V replace(String key, V value) {
		V cur = get(key);
		// Only present keys, including ones mapped to null, are replaced; otherwise null is
		// returned and nothing is stored.
		if (cur != null || containsKey(key)) {
			cur = put(key, value);
		}
		return cur;
	}

	/**
	 * @see java.util.Map#computeIfAbsent(java.lang.Object, java.util.function.Function)
	 */
	public V computeIfAbsent(String key, Function<? super String, ? extends V> mappingFunction) {
		V v = get(key);
		// The function runs when the value is null, whether the key is absent or mapped to null; a
		// null result stores nothing and returns null.
		if (v == null) {
			V newValue = mappingFunction.apply(key);
			if (newValue != null) {
				put(key, newValue);
				return newValue;
			}
		}
		return v;
	}

	/**
	 * @see java.util.Map#computeIfPresent(java.lang.Object, java.util.function.BiFunction)
	 */
	public V computeIfPresent(String key, BiFunction<? super String, ? super V, ? extends V> remappingFunction) {
		V oldValue = get(key);
		// Acts only on a non-null current value; a null result from the function removes the key.
		if (oldValue != null) {
			V newValue = remappingFunction.apply(key, oldValue);
			if (newValue != null) {
				put(key, newValue);
				return newValue;
			}
			remove(key);
		}
		return null;
	}

	/**
	 * @see java.util.Map#compute(java.lang.Object, java.util.function.BiFunction)
	 */
	public V compute(String key, BiFunction<? super String, ? super V, ? extends V> remappingFunction) {
		V oldValue = get(key);
		V newValue = remappingFunction.apply(key, oldValue);
		// A null result removes an existing key, including one mapped to null, and returns null.
		if (newValue == null) {
			if (oldValue != null || containsKey(key)) {
				remove(key);
			}
			return null;
		}
		put(key, newValue);
		return newValue;
	}

	/**
	 * @see java.util.Map#merge(java.lang.Object, java.lang.Object, java.util.function.BiFunction)
	 */
	public V merge(String key, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
		V oldValue = get(key);
		// With no non-null current value the given value is used as is and the function is not
		// called; a null outcome removes the key.
		V newValue = (oldValue == null) ? value : remappingFunction.apply(oldValue, value);
		if (newValue == null) {
			remove(key);
		} else {
			put(key, newValue);
		}
		return newValue;
	}

	/**
	 * @see java.util.Map#values()
	 */
	public Collection<V> values() {
		Collection<V> result;

		if (ownValues != null) {
			result = ownValues;
		} else {
			// Built once and cached like the other views; being transient, the field is null again
			// after deserialization and is rebuilt on first use.
			ownValues = result = new Values();
		}

		return result;
	}

	/**
	 * Returns a Set of entries backed by the super class.
	 * 
	 * @return the entry set
	 */
	private Set<Map.Entry<String, V>> getSuperEntrySet() {
		// Lets the inner view classes reach HashMap's own entry set; calling entrySet() there
		// would return this class's EntrySet, whose iterator calls back here.
		return super.entrySet();
	}

	/**
	 * Case insensitive adapter.
	 * 
	 * @param o
	 *            the key
	 * @return the case insensitive key
	 */
	protected static String getInsensitiveKey(Object o) {
		// Strings are upper-cased with the default locale; any other object, null included,
		// becomes its String.valueOf text, so null looks up the key "null".
		return o instanceof String ? ((String) o).toUpperCase() : String.valueOf(o);
	}

	/**
	 * Live view of the values: size, clear and contains go to the outer map, and iteration walks
	 * the inherited entries.
	 */
	private class Values extends AbstractCollection<V> {
		/**
		 * @see java.util.AbstractCollection#iterator()
		 */
		public Iterator<V> iterator() {
			return new ValueIterator(getSuperEntrySet().iterator());
		}

		/**
		 * @see java.util.AbstractCollection#size()
		 */
		public int size() {
			return CaseInsensitiveHashMap.this.size();
		}

		/**
		 * @see java.util.AbstractCollection#clear()
		 */
		public void clear() {
			CaseInsensitiveHashMap.this.clear();
		}

		/**
		 * @see java.util.AbstractCollection#contains(java.lang.Object)
		 */
		public boolean contains(Object o) {
			// Uses HashMap's own containsValue, since values are stored unchanged.
			return containsValue(o);
		}

	}

	/**
	 * Iteration yields the stored original spellings, while contains and remove match without
	 * regard to case through the outer map.
	 */
	private class KeySet extends AbstractSet<String> {
		/**
		 * @see java.util.AbstractCollection#iterator()
		 */
		public Iterator<String> iterator() {
			return new KeyIterator(getSuperEntrySet().iterator());
		}

		/**
		 * @see java.util.AbstractCollection#size()
		 */
		public int size() {
			return CaseInsensitiveHashMap.this.size();
		}

		/**
		 * @see java.util.AbstractCollection#clear()
		 */
		public void clear() {
			CaseInsensitiveHashMap.this.clear();
		}

		/**
		 * @see java.util.AbstractCollection#contains(java.lang.Object)
		 */
		public boolean contains(Object o) {
			return containsKey(o);
		}

		/**
		 * @see java.util.AbstractCollection#remove(java.lang.Object)
		 */
		public boolean remove(Object o) {
			// Returns true only when the removed value was non-null.
			return CaseInsensitiveHashMap.this.remove(o) != null;
		}
	}

	private class EntrySet extends AbstractSet<Map.Entry<String, V>> {
		/**
		 * @see java.util.AbstractCollection#iterator()
		 */
		public Iterator<Map.Entry<String, V>> iterator() {
			// The iterator hands out HashMap's own entries, so setValue on them writes into the
			// map.
			return new EntryIterator(getSuperEntrySet().iterator());
		}

		/**
		 * @see java.util.AbstractCollection#size()
		 */
		public int size() {
			return CaseInsensitiveHashMap.this.size();
		}

		/**
		 * @see java.util.AbstractCollection#clear()
		 */
		public void clear() {
			CaseInsensitiveHashMap.this.clear();
		}

		/**
		 * @see java.util.AbstractCollection#contains(java.lang.Object)
		 */
		public boolean contains(Object o) {
			if (!(o instanceof Map.Entry)) {
				return false;
			}
			Map.Entry<String, V> e = (Map.Entry<String, V>) o;
			V value = e.getValue();
			V candidate = get(e.getKey());
			// Matches the key without regard to case and the value with null-safe equality; for
			// example the entry ("DATE", d) is contained after put("Date", d).
			return containsKey(e.getKey()) && (value == candidate || (candidate != null && candidate.equals(value)));
		}

		/**
		 * @see java.util.AbstractCollection#remove(java.lang.Object)
		 */
		public boolean remove(Object o) {
			if (!(o instanceof Map.Entry)) {
				return false;
			}
			Map.Entry<String, V> e = (Map.Entry<String, V>) o;
			// Removes the mapping for the entry's key without comparing its value.
			return CaseInsensitiveHashMap.this.remove(e.getKey()) != null;
		}

	}

	/**
	 * Wraps the inherited entry iterator and remembers the key last returned so remove can clear
	 * both maps.
	 */
	private abstract class MapIterator<E> implements Iterator<E> {
		Iterator<Map.Entry<String, V>> originalIterator;
		String currentKey = null;

		MapIterator(Iterator<Map.Entry<String, V>> originalIterator) {
			this.originalIterator = originalIterator;
		}

		public boolean hasNext() {
			return originalIterator.hasNext();
		}

		Map.Entry<String, V> nextEntry() {
			Map.Entry<String, V> entry = originalIterator.next();
			currentKey = entry.getKey();
			return entry;
		}

		public abstract E next();

		public void remove() {
			// Only guards a call made before the first next(); currentKey is not reset, so a
			// repeated remove is left to the wrapped HashMap iterator, which throws
			// IllegalStateException.
			if (currentKey == null) {
				throw new IllegalStateException("remove() can only be called once after a call of next()");
			}

			// Removing through the wrapped iterator keeps the iteration valid; the upper-cased key
			// is then dropped so originalCaseMap stays in step.
			originalIterator.remove();
			originalCaseMap.remove(getInsensitiveKey(currentKey));
		}
	}

	private class EntryIterator extends MapIterator<Map.Entry<String, V>> {
		EntryIterator(Iterator<Map.Entry<String, V>> originalIterator) {
			super(originalIterator);
		}

		public Map.Entry<String, V> next() {
			return nextEntry();
		}
	}

	private class KeyIterator extends MapIterator<String> {
		KeyIterator(Iterator<Map.Entry<String, V>> originalIterator) {
			super(originalIterator);
		}

		public String next() {
			return nextEntry().getKey();
		}
	}

	private class ValueIterator extends MapIterator<V> {
		ValueIterator(Iterator<Map.Entry<String, V>> originalIterator) {
			super(originalIterator);
		}

		public V next() {
			return nextEntry().getValue();
		}
	}

	/**
	 * Console demonstration of lookups, removes and view operations that ignore case.
	 */
	public static void main(String[] args) {
		Map<String,Object> map = new CaseInsensitiveHashMap<Object>();
		Map<String,Object> map2 = new HashMap<String,Object>();
		map2.put("test","abcde");
		map2.put("Date", new Date());
		map2.put("UPPER", "upper2");
		map2.put("ArrAy", new String[]{"abcd","efgh"});
		map.put("test","abcd");
		map.put("Date", new Date());
		map.put("True", true);
		map.put("One", 1);
		map.put("Two", 2L);
		map.put("One.Two", 1.2);
		map.put("Char", 'c');
		map.put("UPPER", "upper");
		map.put("ArrAy", new String[]{"abcd","efgh"});
		System.out.println(map.toString());
		System.out.println("tEsT="+map.get("tEsT"));
		System.out.println("dATE="+map.get("dATE"));
		System.out.println("one.two="+map.get("one.two"));
		System.out.println("ARRAY="+map.get("ARRAY"));
		System.out.println("contains date="+map.containsKey("date"));
		System.out.println("contains True="+map.containsKey("True"));
		System.out.println("contains chAR="+map.containsKey("chAR"));
		System.out.println("contains one.two="+map.containsKey("one.two"));
		
		map.remove("Date");
		map.remove("teST");
		map.remove("two");
		map.remove("UPPER");
		map.remove("one.Two");
		// null becomes the lookup key "null", which matches nothing here, so nothing is removed.
		map.remove(null);
		System.out.println(map.toString());
		
		// test, Date and UPPER were removed above, so they come back with map2's spelling; ArrAy
		// already exists and only its value is replaced.
		map.putAll(map2);
		System.out.println(map.toString());
		
	    for (Map.Entry<String, Object> entry : map.entrySet()) {
	         System.out.println("entry key="+entry.getKey()+", value="+entry.getValue()); 
	     }
	    
	    Set<String> set = map.keySet();
	    System.out.println("set="+set);
	    // The set holds 7 keys against map2's 4, so AbstractSet.removeAll walks map2 and calls
	    // KeySet.remove for each key, which matches without regard to case; True, One and Char
	    // remain.
	    set.removeAll(map2.keySet());
	    System.out.println("set="+set);
	    for (Map.Entry<String, Object> entry : map.entrySet()) {
	        System.out.println("entry key="+entry.getKey()+", value="+entry.getValue()); 
	    }
	}
}
