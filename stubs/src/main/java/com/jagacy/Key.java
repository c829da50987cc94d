// Stand-in for Jagacy TN3270 (com.jagacy.Key): the 3270 keys a screen script can submit.
package com.jagacy;

import java.util.Locale;

public class Key {

	public static final Key ENTER = new Key("ENTER");

	private static final String[] NAMES = { "ENTER", "CLEAR", "PA1", "PA2", "PA3", "PF1", "PF2", "PF3", "PF4", "PF5",
			"PF6", "PF7", "PF8", "PF9", "PF10", "PF11", "PF12", "PF13", "PF14", "PF15", "PF16", "PF17", "PF18", "PF19",
			"PF20", "PF21", "PF22", "PF23", "PF24", "TAB", "BACKTAB", "HOME", "RESET" };

	private final String name;

	private Key(String name) {
		this.name = name;
	}

	/** The key of that name, in any case; null when there is no such key. */
	public static Key find(String name) {
		if (name == null)
			return null;
		String upper = name.trim().toUpperCase(Locale.ROOT);
		for (String n : NAMES)
			if (n.equals(upper))
				return n.equals(ENTER.name) ? ENTER : new Key(n);
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
