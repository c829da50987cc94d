// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): the common
// base of its value objects. A record is a row of named columns (lower-case names, values as the
// caller gives them); the typed getters of the subclasses read these columns, and the in-memory
// directory searches and queries them.
package com.galtenex.accessmatrix.base.common;

import com.galtenex.accessmatrix.base.dataset.DataManager;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class DataObject {

	private final Map<String, Object> row = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

	private DataManager dataManager;

	/**
	 * Sets a column; the name is case-insensitive. Returns this object so that a caller filling the
	 * directory can chain the calls.
	 */
	@SuppressWarnings("unchecked")
	public <T extends DataObject> T set(String column, Object value) {
		row.put(column.toLowerCase(), value);
		return (T) this;
	}

	public Object get(String column) {
		return row.get(column.toLowerCase());
	}

	/**
	 * The live row, as the directory's tables hold it.
	 */
	public Map<String, Object> getRow() {
		return row;
	}

	public void setDataManager(DataManager dataManager) {
		this.dataManager = dataManager;
	}

	public DataManager getDataManager() {
		return dataManager;
	}

	protected String getString(String column) {
		Object v = get(column);
		return v == null ? null : String.valueOf(v);
	}

	/**
	 * A one-character flag or code, given as a Character, a Number or a String (its first char).
	 */
	protected byte getByte(String column) {
		Object v = get(column);
		if (v instanceof Number) {
			return ((Number) v).byteValue();
		}
		if (v instanceof Character) {
			return (byte) ((Character) v).charValue();
		}
		if (v instanceof String && ((String) v).length() > 0) {
			return (byte) ((String) v).charAt(0);
		}
		return 0;
	}

	protected char getChar(String column) {
		return (char) (getByte(column) & 0xff);
	}

	protected int getInt(String column) {
		Object v = get(column);
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		if (v instanceof String && ((String) v).trim().length() > 0) {
			return Integer.parseInt(((String) v).trim());
		}
		return 0;
	}

	/**
	 * A time in milliseconds, given as a Date, a Number or a decimal String; 0 when not set.
	 */
	protected long getTime(String column) {
		Object v = get(column);
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof String && ((String) v).trim().length() > 0) {
			return Long.parseLong(((String) v).trim());
		}
		return 0L;
	}

	protected boolean getBoolean(String column) {
		Object v = get(column);
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		if (v instanceof Character) {
			char c = ((Character) v).charValue();
			return c == 'Y' || c == 'y';
		}
		if (v instanceof String) {
			String s = ((String) v).trim();
			return "Y".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s);
		}
		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + row;
	}
}
