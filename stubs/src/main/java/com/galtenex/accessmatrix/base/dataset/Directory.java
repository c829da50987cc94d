// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.dataset): the old
// server's store, kept in memory. It holds only what a caller (a test, a try) puts in: principals,
// groups, segments, application objects and PAM registries, whose rows form the tables
// "principals", "groups", "segments", "objects" and "pamregistries", further rows of any table
// (e.g. "memberships" with prn_id and grp_id, "pwdhistory" with prn_id, reg_type, pam, seq_no and
// password), and the passwords principals log in with. Directories are named; the service
// properties' DIRECTORY setting picks one ("default" when not set); their DIRECTORY_FILE setting
// names a data file that fills it (see load).
package com.galtenex.accessmatrix.base.dataset;

import com.galtenex.accessmatrix.base.common.AppAttr;
import com.galtenex.accessmatrix.base.common.DataObject;
import com.galtenex.accessmatrix.base.common.Group;
import com.galtenex.accessmatrix.base.common.GroupAppAttr;
import com.galtenex.accessmatrix.base.common.GroupAttr;
import com.galtenex.accessmatrix.base.common.Obj;
import com.galtenex.accessmatrix.base.common.PSTMapping;
import com.galtenex.accessmatrix.base.common.PamRegistry;
import com.galtenex.accessmatrix.base.common.Principal;
import com.galtenex.accessmatrix.base.common.Privilege;
import com.galtenex.accessmatrix.base.common.PrnAppAttr;
import com.galtenex.accessmatrix.base.common.PrnAppAttrName;
import com.galtenex.accessmatrix.base.common.PrnAttr;
import com.galtenex.accessmatrix.base.common.PwdAcct;
import com.galtenex.accessmatrix.base.common.SegAttr;
import com.galtenex.accessmatrix.base.common.Segment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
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
	 * Empties the directory and fills it from a data file: sections that start with a line
	 * "[name]", then a header line of column names, then one line a row; values are separated by
	 * commas and may be quoted with '"' ("" for a quote); an empty value leaves the column unset;
	 * lines starting with '#' and blank lines are skipped. Sections "segments", "pamregistries",
	 * "objects", "groups" and "principals" give the records (a principal's seg_id places it in its
	 * segment); "segattrs" and "pstmappings" (by seg_id), "servers", "appattrs" and
	 * "prnappattrnames" (by obj_id), "groupattrs" and "groupappattrs" (by grp_id), "prnattrs",
	 * "pwdaccts" and "prnappattrs" (by prn_id) and "privileges" (by prn_id or grp_id) fill their
	 * collections; "logins" (pam, seg_uid, prn_login_id, password) sets the passwords principals log
	 * in with; any other section is a table (e.g. "memberships", "pwdhistory").
	 */
	public synchronized void load(Reader in) throws IOException {
		Map<String, List<Map<String, Object>>> sections = new LinkedHashMap<String, List<Map<String, Object>>>();
		BufferedReader reader = new BufferedReader(in);
		List<Map<String, Object>> rows = null;
		String[] header = null;
		String line;
		int lineNo = 0;
		while ((line = reader.readLine()) != null) {
			lineNo++;
			String t = line.trim();
			if (t.length() == 0 || t.startsWith("#")) {
				continue;
			}
			if (t.startsWith("[") && t.endsWith("]")) {
				String name = t.substring(1, t.length() - 1).trim().toLowerCase();
				rows = sections.get(name);
				if (rows == null) {
					rows = new ArrayList<Map<String, Object>>();
					sections.put(name, rows);
				}
				header = null;
			} else if (rows == null) {
				throw new IOException("Line " + lineNo + ": data before the first [section]");
			} else if (header == null) {
				header = splitLine(t, lineNo);
			} else {
				String[] values = splitLine(t, lineNo);
				if (values.length > header.length) {
					throw new IOException("Line " + lineNo + ": " + values.length + " values for " + header.length + " columns");
				}
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 0; i < values.length; i++) {
					if (values[i].length() > 0) {
						row.put(header[i].trim().toLowerCase(), values[i]);
					}
				}
				rows.add(row);
			}
		}
		clear();
		Map<String, Segment> segs = new HashMap<String, Segment>();
		Map<String, Obj> objs = new HashMap<String, Obj>();
		Map<String, Group> grps = new HashMap<String, Group>();
		Map<String, Principal> prns = new HashMap<String, Principal>();
		for (Map<String, Object> r : rows(sections, "segments")) {
			Segment seg = fill(new Segment(), r);
			segs.put(seg.getSegId(), seg);
			add(seg);
		}
		for (Map<String, Object> r : rows(sections, "pamregistries")) {
			add(fill(new PamRegistry(), r));
		}
		for (Map<String, Object> r : rows(sections, "objects")) {
			Obj obj = fill(new Obj(), r);
			objs.put(obj.getObjId(), obj);
			add(obj);
		}
		for (Map<String, Object> r : rows(sections, "groups")) {
			Group grp = fill(new Group(), r);
			grps.put(grp.getGrpId(), grp);
			add(grp);
		}
		for (Map<String, Object> r : rows(sections, "principals")) {
			Principal prn = fill(new Principal(), r);
			if (r.get("seg_id") != null) {
				prn.setSegment(owner(segs, r, "seg_id", "principals"));
			}
			prns.put(prn.getPrnId(), prn);
			add(prn);
		}
		for (Map<String, Object> r : rows(sections, "segattrs")) {
			owner(segs, r, "seg_id", "segattrs").getSegAttrs().add(fill(new SegAttr(), r));
		}
		for (Map<String, Object> r : rows(sections, "pstmappings")) {
			owner(segs, r, "seg_id", "pstmappings").getPSTMappings().add(fill(new PSTMapping(), r));
		}
		for (Map<String, Object> r : rows(sections, "servers")) {
			fill(owner(objs, r, "obj_id", "servers").getServer(), r);
		}
		for (Map<String, Object> r : rows(sections, "appattrs")) {
			owner(objs, r, "obj_id", "appattrs").getAppAttrs().add(fill(new AppAttr(), r));
		}
		for (Map<String, Object> r : rows(sections, "prnappattrnames")) {
			owner(objs, r, "obj_id", "prnappattrnames").getPrnAppAttrNames().add(fill(new PrnAppAttrName(), r));
		}
		for (Map<String, Object> r : rows(sections, "groupattrs")) {
			owner(grps, r, "grp_id", "groupattrs").getGroupAttrs().add(fill(new GroupAttr(), r));
		}
		for (Map<String, Object> r : rows(sections, "groupappattrs")) {
			owner(grps, r, "grp_id", "groupappattrs").getGroupAppAttrs().add(fill(new GroupAppAttr(), r));
		}
		for (Map<String, Object> r : rows(sections, "prnattrs")) {
			owner(prns, r, "prn_id", "prnattrs").getPrnAttrs().add(fill(new PrnAttr(), r));
		}
		for (Map<String, Object> r : rows(sections, "pwdaccts")) {
			owner(prns, r, "prn_id", "pwdaccts").getPwdAccts().add(fill(new PwdAcct(), r));
		}
		for (Map<String, Object> r : rows(sections, "prnappattrs")) {
			owner(prns, r, "prn_id", "prnappattrs").getPrnAppAttrs().add(fill(new PrnAppAttr(), r));
		}
		for (Map<String, Object> r : rows(sections, "privileges")) {
			Privilege priv = fill(new Privilege(), r);
			if (r.get("prn_id") != null) {
				owner(prns, r, "prn_id", "privileges").getPrivileges().add(priv);
			} else {
				owner(grps, r, "grp_id", "privileges").getPrivileges().add(priv);
			}
		}
		for (Map<String, Object> r : rows(sections, "logins")) {
			setPassword((String) r.get("pam"), (String) r.get("seg_uid"), (String) r.get("prn_login_id"), (String) r.get("password"));
		}
		for (Map.Entry<String, List<Map<String, Object>>> e : sections.entrySet()) {
			if (!RECORD_SECTIONS.contains(e.getKey())) {
				for (Map<String, Object> r : e.getValue()) {
					insert(e.getKey(), r);
				}
			}
		}
	}

	private static final List<String> RECORD_SECTIONS = Arrays.asList("segments", "pamregistries", "objects",
			"groups", "principals", "segattrs", "pstmappings", "servers", "appattrs", "prnappattrnames", "groupattrs",
			"groupappattrs", "prnattrs", "pwdaccts", "prnappattrs", "privileges", "logins");

	private static List<Map<String, Object>> rows(Map<String, List<Map<String, Object>>> sections, String name) {
		List<Map<String, Object>> rows = sections.get(name);
		return rows == null ? new ArrayList<Map<String, Object>>() : rows;
	}

	private static <T extends DataObject> T fill(T record, Map<String, Object> row) {
		for (Map.Entry<String, Object> e : row.entrySet()) {
			record.set(e.getKey(), e.getValue());
		}
		return record;
	}

	private static <T> T owner(Map<String, T> records, Map<String, Object> row, String key, String section) throws IOException {
		T owner = records.get(row.get(key));
		if (owner == null) {
			throw new IOException("[" + section + "]: no record with " + key + "=" + row.get(key));
		}
		return owner;
	}

	/**
	 * The values of one line: comma-separated, '"' quotes a value and "" inside quotes is a quote.
	 */
	private static String[] splitLine(String line, int lineNo) throws IOException {
		List<String> values = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					sb.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					sb.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				values.add(sb.toString().trim());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		if (quoted) {
			throw new IOException("Line " + lineNo + ": unclosed quote");
		}
		values.add(sb.toString().trim());
		return values.toArray(new String[values.size()]);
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
