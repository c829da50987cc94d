/*
 * Keeps a HashSet of strings that treats case variants as one element and keeps the first spelling
 * added. The inherited set holds the original spellings, and the map insensitive maps each
 * upper-cased form to its spelling. add, contains, remove, removeAll and retainAll consult the map
 * first and then keep the inherited set in step with it, while iteration and size come straight
 * from the inherited set.
 */
package com.galtenex.am.util;

import com.galtenex.am.core.IsSerializable;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CaseInsensitiveSet extends HashSet<String> implements IsSerializable {

	private static final long serialVersionUID = 1L;

	private Map<String, String> insensitive;

	public CaseInsensitiveSet() {
		insensitive = new HashMap<String, String>();
	}

	public CaseInsensitiveSet(int initialCapacity) {
		insensitive = new HashMap<String, String>(initialCapacity);
	}

	public boolean add(String o) {
		String insensitiveKey = getInsensitiveKey(o);
		boolean hasIt = insensitive.containsKey(insensitiveKey);
		// A case variant of an existing element is refused: after add("Abc"), add("ABC") returns
		// false and "Abc" stays.
		if (!hasIt) {
			insensitive.put(insensitiveKey, o);
			return super.add(o);
		} else {
			return false;
		}
	}

	public void clear() {
		insensitive.clear();
		super.clear();
	}

	public boolean contains(Object o) {
		Object insensitiveKey = getInsensitiveKey(o);
		return insensitive.containsKey(insensitiveKey);
	}

	protected static String getInsensitiveKey(Object o) {
		return o instanceof String ? ((String) o).toUpperCase() : String.valueOf(o);
	}

	public boolean remove(Object o) {
		Object insensitiveKey = getInsensitiveKey(o);
		Object original = insensitive.remove(insensitiveKey);
		boolean modified = (original != null);
		// The stored spelling, not the caller's argument, is taken out of the inherited set.
		if (modified) {
			super.remove(original);
		}
		return modified;
	}

	public boolean removeAll(Collection<?> c) {
		boolean modified = false;
		for (Iterator<?> iterator = c.iterator(); iterator.hasNext();) {
			Object o = iterator.next();
			Object insensitiveKey = getInsensitiveKey(o);
			Object original = insensitive.remove(insensitiveKey);
			if (original != null) {
				modified = true;
				super.remove(original);
			}
		}
		return modified;
	}

	public boolean retainAll(Collection<?> c) {
		boolean modified = false;
		Set<String> toBeRetained = new HashSet<String>();
		for (Iterator<?> iterator = c.iterator(); iterator.hasNext();) {
			Object o = iterator.next();
			Object insensitiveKey = getInsensitiveKey(o);
			if (insensitive.containsKey(insensitiveKey)) {
				// Records the upper-cased form so it can be compared with the keys of insensitive
				// in the loop below.
				toBeRetained.add((String) insensitiveKey);
			}
		}

		Set<Map.Entry<String, String>> insensitiveEntries = insensitive.entrySet();
		for (Iterator<Map.Entry<String, String>> iterator = insensitiveEntries.iterator(); iterator.hasNext();) {
			Map.Entry<String, String> entry = iterator.next();
			if (!toBeRetained.contains(entry.getKey())) {
				modified = true;
				Object original = entry.getValue();

				super.remove(original); // super.entries !!
				// Removing through the entry iterator keeps the loop valid; the matching original
				// was already taken out of the inherited set.
				iterator.remove(); // insensitive.entries
			}
		}
		return modified;
	}

}
