// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.dataset): the old
// server's store, kept in memory. It holds only what a caller (a test, a try) puts in: principals,
// groups, segments, application objects and PAM registries, whose rows form the tables
// "principals", "groups", "segments", "objects" and "pamregistries", further rows of any table
// (e.g. "memberships" with prn_id and grp_id, "pwdhistory" with prn_id, reg_type, pam, seq_no and
// password), and the passwords principals log in with. Directories are named; the service
// properties' DIRECTORY setting picks one ("default" when not set).
package com.galtenex.accessmatrix.base.dataset;

import com.galtenex.accessmatrix.base.common.DataObject;
import com.galtenex.accessmatrix.base.common.Group;
import com.galtenex.accessmatrix.base.common.Obj;
import com.galtenex.accessmatrix.base.common.PamRegistry;
import com.galtenex.accessmatrix.base.common.Principal;
import com.galtenex.accessmatrix.base.common.Segment;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class Directory {

	public static final String DEFAULT_NAME = "default";

	private static final Map<String, Directory> DIRECTORIES = new HashMap<String, Directory>();

	private static final int PBKDF2_ITERATIONS = 10000;

	private final String name;
	private final List<Principal> principals = new ArrayList<Principal>();
	private final List<Group> groups = new ArrayList<Group>();
	private final List<Segment> segments = new ArrayList<Segment>();
	private final List<Obj> objects = new ArrayList<Obj>();
	private final List<PamRegistry> pamRegistries = new ArrayList<PamRegistry>();
	private final Map<String, List<Map<String, Object>>> tables = new HashMap<String, List<Map<String, Object>>>();
	/** "pam|segUId|loginId" to salt and PBKDF2 hash of the password */
	private final Map<String, byte[][]> passwords = new HashMap<String, byte[][]>();

	private Directory(String name) {
		this.name = name;
	}

	/**
	 * The directory of that name, made empty on first use.
	 */
	public static Directory getInstance(String name) {
		synchronized (DIRECTORIES) {
			Directory d = DIRECTORIES.get(name);
			if (d == null) {
				d = new Directory(name);
				DIRECTORIES.put(name, d);
			}
			return d;
		}
	}

	public static Directory getInstance() {
		return getInstance(DEFAULT_NAME);
	}

	public String getName() {
		return name;
	}

	public synchronized void add(Principal p) {
		principals.add(p);
		table("principals").add(p.getRow());
	}

	public synchronized void add(Group g) {
		groups.add(g);
		table("groups").add(g.getRow());
	}

	public synchronized void add(Segment s) {
		segments.add(s);
		table("segments").add(s.getRow());
	}

	public synchronized void add(Obj o) {
		objects.add(o);
		table("objects").add(o.getRow());
	}

	public synchronized void add(PamRegistry r) {
		pamRegistries.add(r);
		table("pamregistries").add(r.getRow());
	}

	/**
	 * Adds a row to a table; column names are case-insensitive.
	 */
	public synchronized void insert(String table, Map<String, ?> row) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, ?> e : row.entrySet()) {
			r.put(e.getKey().toLowerCase(), e.getValue());
		}
		table(table).add(r);
	}

	/**
	 * Sets the password a principal logs in with under a PAM; only a salted hash is kept.
	 */
	public synchronized void setPassword(String pam, String segUId, String prnLoginId, String password) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		passwords.put(credentialKey(pam, segUId, prnLoginId), new byte[][] { salt, hash(password, salt) });
	}

	public synchronized boolean checkPassword(String pam, String segUId, String prnLoginId, String password) {
		byte[][] stored = passwords.get(credentialKey(pam, segUId, prnLoginId));
		if (stored == null || password == null) {
			return false;
		}
		return MessageDigest.isEqual(stored[1], hash(password, stored[0]));
	}

	/**
	 * Empties the directory.
	 */
	public synchronized void clear() {
		principals.clear();
		groups.clear();
		segments.clear();
		objects.clear();
		pamRegistries.clear();
		tables.clear();
		passwords.clear();
	}

	/**
	 * A copy of the table's rows (the rows themselves are live).
	 */
	public synchronized List<Map<String, Object>> getTable(String table) {
		List<Map<String, Object>> rows = tables.get(table.toLowerCase());
		return rows == null ? new ArrayList<Map<String, Object>>() : new ArrayList<Map<String, Object>>(rows);
	}

	public synchronized List<Principal> getPrincipals() {
		return new ArrayList<Principal>(principals);
	}

	public synchronized List<Group> getGroups() {
		return new ArrayList<Group>(groups);
	}

	public synchronized List<Segment> getSegments() {
		return new ArrayList<Segment>(segments);
	}

	public synchronized List<Obj> getObjects() {
		return new ArrayList<Obj>(objects);
	}

	public synchronized List<PamRegistry> getPamRegistries() {
		return new ArrayList<PamRegistry>(pamRegistries);
	}

	/**
	 * The records whose rows meet the condition.
	 */
	public static <T extends DataObject> List<T> filter(List<T> records, Sql.Condition condition, Object[] params) {
		List<T> found = new ArrayList<T>();
		for (T r : records) {
			if (condition == null || condition.test(r.getRow(), params)) {
				found.add(r);
			}
		}
		return found;
	}

	private List<Map<String, Object>> table(String table) {
		String key = table.toLowerCase();
		List<Map<String, Object>> rows = tables.get(key);
		if (rows == null) {
			rows = new ArrayList<Map<String, Object>>();
			tables.put(key, rows);
		}
		return rows;
	}

	private static String credentialKey(String pam, String segUId, String prnLoginId) {
		return pam + "|" + segUId + "|" + prnLoginId;
	}

	private static byte[] hash(String password, byte[] salt) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, 256);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("PBKDF2WithHmacSHA256 is not available", e);
		}
	}

	@Override
	public String toString() {
		return "Directory[" + name + "]";
	}
}
