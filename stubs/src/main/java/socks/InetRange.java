// Stand-in for the InetRange class of the jsocks SOCKS library (socks.InetRange): a set of
// addresses, address ranges and host names that answers whether an address lies in it.
package socks;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class InetRange {

	private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
	private static final Pattern IPV4_PREFIX = Pattern.compile("(\\d{1,3}\\.){1,3}");
	private static final Pattern IPV6 = Pattern.compile("[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*(%[\\w.]+)?");

	/** The entries as added, for toString. */
	private final List<String> entries = new ArrayList<String>();
	/** Inclusive address ranges, low and high end of equal length (4 or 16 bytes). */
	private final List<byte[][]> ranges = new ArrayList<byte[][]>();
	/** Host names in lower case. */
	private final Set<String> names = new HashSet<String>();

	/**
	 * Adds one entry: an address ("10.1.2.3", "::1"), a range of addresses ("10.1.2.3-10.1.2.99"),
	 * a network in CIDR form ("10.1.0.0/16"), a dotted prefix ("10.1." for 10.1.0.0/16) or a host
	 * name, which matches by name and by the addresses it resolves to now. An entry of no other form
	 * is kept as a host name.
	 */
	public void add(String entry) {
		if (entry == null || entry.trim().isEmpty())
			return;
		String s = entry.trim();
		entries.add(s);

		InetAddress single = literal(s);
		if (single != null) {
			byte[] a = single.getAddress();
			ranges.add(new byte[][] { a, a });
			return;
		}
		int dash = s.indexOf('-');
		if (dash > 0) {
			InetAddress from = literal(s.substring(0, dash).trim());
			InetAddress to = literal(s.substring(dash + 1).trim());
			if (from != null && to != null && from.getAddress().length == to.getAddress().length) {
				byte[] lo = from.getAddress(), hi = to.getAddress();
				if (compare(lo, hi) > 0)
					ranges.add(new byte[][] { hi, lo });
				else
					ranges.add(new byte[][] { lo, hi });
				return;
			}
		}
		int slash = s.indexOf('/');
		if (slash > 0) {
			InetAddress net = literal(s.substring(0, slash).trim());
			Integer bits = number(s.substring(slash + 1).trim());
			if (net != null && bits != null && bits <= net.getAddress().length * 8) {
				addNetwork(net.getAddress(), bits);
				return;
			}
		}
		if (IPV4_PREFIX.matcher(s).matches()) {
			String[] parts = s.split("\\.");
			byte[] net = new byte[4];
			boolean valid = true;
			for (int i = 0; i < parts.length; i++) {
				int part = Integer.parseInt(parts[i]);
				valid &= part <= 255;
				net[i] = (byte) part;
			}
			if (valid) {
				addNetwork(net, parts.length * 8);
				return;
			}
		}
		String name = s.toLowerCase(Locale.ROOT);
		names.add(name);
		try {
			for (InetAddress a : InetAddress.getAllByName(name))
				ranges.add(new byte[][] { a.getAddress(), a.getAddress() });
		} catch (UnknownHostException e) {
			// matched by name only
		}
	}

	/**
	 * Tells whether the address (or host name, which is looked up unless it was added by name) lies
	 * in any entry added.
	 */
	public boolean contains(String host) {
		if (host == null || host.trim().isEmpty())
			return false;
		String s = host.trim();
		InetAddress single = literal(s);
		if (single != null)
			return contains(single.getAddress());
		if (names.contains(s.toLowerCase(Locale.ROOT)))
			return true;
		try {
			for (InetAddress a : InetAddress.getAllByName(s))
				if (contains(a.getAddress()))
					return true;
		} catch (UnknownHostException e) {
			// an unknown name lies in no range
		}
		return false;
	}

	@Override
	public String toString() {
		return entries.toString();
	}

	private boolean contains(byte[] address) {
		for (byte[][] range : ranges)
			if (range[0].length == address.length && compare(range[0], address) <= 0 && compare(address, range[1]) <= 0)
				return true;
		return false;
	}

	private void addNetwork(byte[] net, int bits) {
		byte[] lo = net.clone(), hi = net.clone();
		for (int i = 0; i < net.length; i++) {
			int keep = Math.max(0, Math.min(8, bits - i * 8));
			int mask = (0xFF << (8 - keep)) & 0xFF;
			lo[i] = (byte) (net[i] & mask);
			hi[i] = (byte) ((net[i] & mask) | (~mask & 0xFF));
		}
		ranges.add(new byte[][] { lo, hi });
	}

	/** Compares two addresses of equal length as unsigned numbers. */
	private static int compare(byte[] a, byte[] b) {
		for (int i = 0; i < a.length; i++) {
			int d = (a[i] & 0xFF) - (b[i] & 0xFF);
			if (d != 0)
				return d;
		}
		return 0;
	}

	/** The address written in s, or null when s is not an address literal; never asks DNS. */
	private static InetAddress literal(String s) {
		if (s.startsWith("[") && s.endsWith("]"))
			s = s.substring(1, s.length() - 1);
		if (IPV4.matcher(s).matches()) {
			for (String part : s.split("\\."))
				if (Integer.parseInt(part) > 255)
					return null;
		} else if (!IPV6.matcher(s).matches()) {
			return null;
		}
		try {
			return InetAddress.getByName(s);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	private static Integer number(String s) {
		return s.matches("\\d{1,3}") ? Integer.valueOf(s) : null;
	}
}
