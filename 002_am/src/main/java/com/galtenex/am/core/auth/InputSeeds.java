/*
 * Ordered, duplicate-free collection of seed strings that can be iterated or copied to an array.
 */
package com.galtenex.am.core.auth;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class InputSeeds implements Iterable<String> {

	/**
	 * A LinkedHashSet keeps first-seen order and drops repeats, so {"a","b","a"} yields ["a","b"].
	 */
	Collection<String>	seeds	= new LinkedHashSet<String>();

	private InputSeeds() {}

	/**
	 * A null array throws NullPointerException in the for-each.
	 */
	public InputSeeds(String[] inputSeeds) {
		for (String s : inputSeeds) {
			seeds.add(s);
		}
	}

	@Override
	public Iterator<String> iterator() {
		return seeds.iterator();
	}

	public String[] toStringArray() {
		return seeds.toArray(new String[seeds.size()]);
	}

}
