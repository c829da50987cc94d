/*
 * Converts between org.json values and plain Java types, and wraps the library's checked
 * JSONException in the runtime SystemException.JavaRuntimeException.JSONException so callers need
 * no try blocks. Dates travel two ways: as pattern text through toString, toDate, put and optDate,
 * or as epoch milliseconds through gmtPut and gmtOptDate, and a value must be read back the same
 * way it was written. The put overloads taking an Object or a Map remove the key when given null
 * instead of storing it. equals and hashCode compare JSON objects by structure over chosen keys.
 * Two nested classes keep JSON inside a BaseObject attribute or in a small UUID-keyed store of
 * BaseObjectTO summaries.
 */
package com.galtenex.am.core.util;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.BaseObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides JSON utility methods.
 */
public class JSONUtil {
	
	/**
	 * Pattern shared by toString(Date) and toDate: eight date digits, a space and six time digits,
	 * to the second, in the JVM's default time zone; building a SimpleDateFormat per call keeps
	 * these static methods free of shared formatter state.
	 */
	private static final String DATE_FORMAT = "yyyyMMdd HHmmss";
	
	public JSONUtil() {
	}
	
	/**
	 * Returns null for a null array; otherwise each element becomes its toString text, so nested
	 * objects and arrays come out as JSON text.
	 */
	public static String[] toStrings(JSONArray arr) {
		if (arr == null) return null;
		String[] ss = new String[arr.length()];
		for (int i = 0; i < arr.length(); ++i) {
			try {
				ss[i] = arr.get(i).toString();
			} catch (JSONException e) {
				// should not happen
				throw new SystemException.JavaRuntimeException.JSONException(e);
			}
		}

		return ss;
	}

	public static List<String> toStringList(JSONArray arr) {
		return toStringList(arr, null);
	}
	/**
	 * A null array yields defaultVal, which is null through the one-argument form; an empty array
	 * yields an empty list, not the default.
	 */
	public static List<String> toStringList(JSONArray arr, List<String> defaultVal) {
		if (arr == null) return defaultVal;
		ArrayList<String> ss = new ArrayList<String>();

		for (int i = 0; i < arr.length(); ++i) {
			try {
				ss.add(arr.get(i).toString());
			} catch (JSONException e) {
				// should not happen
				throw new SystemException.JavaRuntimeException.JSONException(e);
			}
		}
		return ss;
	}

	/**
	 * Copies every top-level key via optString, so numbers and booleans become their text and
	 * nested objects or arrays become JSON text; a null object gives null.
	 */
	public static Map<String, String> toMap(JSONObject o) {
		if (o == null) return null;
		HashMap<String, String> m = new HashMap<String, String>();
		for (Iterator<?> kk = o.keys();kk.hasNext();) {
			String k = (String)kk.next();
			if(o.optString(k) != null) {
				m.put(k, o.optString(k));
			}
		}
		return m;
	}
	/**
	 * Unlike toStrings, a null or empty array gives an empty array rather than null; an element
	 * toDate cannot parse leaves a null entry at its index.
	 */
	public static Date[] toDates(JSONArray arr) {
		if (arr == null || arr.length() == 0) return new Date[0];
		Date[] ss = new Date[arr.length()];
		for (int i = 0; i < arr.length(); ++i) {
			try {
				ss[i] = toDate(arr.getString(i));
			} catch (JSONException e) {
				// should not happen
				throw new SystemException.JavaRuntimeException.JSONException(e);
			}
		}

		return ss;
	}

	public static List<Date> toDateList(JSONArray arr) {
		List<Date> ss = new ArrayList<Date>();
		if (arr == null || arr.length() == 0) return ss;

		for (int i = 0; i < arr.length(); ++i) {
			try {
				ss.add(toDate(arr.getString(i)));
			} catch (JSONException e) {
				// should not happen
				throw new SystemException.JavaRuntimeException.JSONException(e);
			}
		}
		return ss;
	}

	public static JSONObject getJSONObject(JSONArray arr, int index) {
		try {
			return arr.getJSONObject(index);
		} catch (JSONException e) {
			throw new SystemException.JavaRuntimeException.JSONException(e);
		}
	}
	
	/**
	 * Each date is written as pattern text at its list index, so toDateList reads the array back
	 * in the same order.
	 */
	public static JSONArray toJSONArray(List<Date> dd) {
		JSONArray arr = new JSONArray();
		
		for(int i=0;i<dd.size();i++) {
			try {
				arr.put(i, JSONUtil.toString(dd.get(i)));
			} catch (JSONException e) {
				throw new SystemException.JavaRuntimeException.JSONException(e);
			}
		}
		return arr;
	}
	
	public static JSONArray parseJSONArray(String js) {
		try {
			return new JSONArray(js);
		} catch (JSONException e) {
			throw new SystemException.JavaRuntimeException.JSONException(e);
		}
	}

	/**
	 * A null collection gives an empty array; UUIDs are appended in the collection's iteration
	 * order.
	 */
	public static JSONArray toJSONArrayOfUUIDs(Collection<? extends IHasUUID> uuids) {
		JSONArray arr = new JSONArray();
		if (uuids != null) {
			for(IHasUUID u : uuids) arr.put(u.getUUID());
		}
		return arr;
	}

	/**
	 * Goes through the Object put overload, so an entry with a null value leaves its key out of
	 * the result.
	 */
	public static JSONObject toJSONObject(Map<String, String> m) {
		JSONObject o = new JSONObject();
		for (String k : m.keySet()) {
			put(o, k, m.get(k));
		}
		return o;
	}
	
	/**
	 * Null or empty text returns null; malformed text throws the runtime JSONException.
	 */
	public static JSONObject toJSONObject(String js) {
		if (js == null || js.length() == 0) return null;
		try {
			return new JSONObject(js);
		} catch (JSONException e) {
			throw new SystemException.JavaRuntimeException.JSONException(e);
		}
	}

	public static String toString(Date d) {
		if (d == null) return null;
		return new SimpleDateFormat(DATE_FORMAT).format(d);
	}

	/**
	 * Returns null both for null or empty input and for text not matching the pattern, so callers
	 * cannot tell a missing value from a malformed one.
	 */
	public static Date toDate(String s) {
		if (s == null || s.length() ==0) return null;
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}
	
	public static String optStringFromAnyKey(JSONObject o, String key1, String key2) {
		return optStringFromAnyKey(o, new String[]{key1, key2});
	}
	/**
	 * Tries keys in order and returns the first value that is present and not null; an empty
	 * string counts as present. For keys {"a","b"} and an object holding only b = "x", the result
	 * is "x"; with neither key, null.
	 */
	public static String optStringFromAnyKey(JSONObject o, String[] possibleKeys) {
		for(String k :possibleKeys) {
			String v = o.optString(k, null);
			if(v != null) return v;
		}
		return null;
	}

	public static Date optDateFromAnyKey(JSONObject o, String key1, String key2) {
		return optDateFromAnyKey(o, new String[]{key1, key2});
	}

	/**
	 * Unlike optStringFromAnyKey, a key whose value does not parse as a date is skipped, so a bad
	 * value under the first key falls through to a valid date under the second.
	 */
	public static Date optDateFromAnyKey(JSONObject o, String[] keys) {
		for(String k :keys) {
			Date d = optDate(o, k);
			if(d != null) return d;
		}
		return null;
	}
	/**
	 * optString gives "" for a missing key, which toDate maps to null.
	 */
	public static Date optDate(JSONObject o, String key) {
		return toDate(o.optString(key));
	}

	/**
	 * A null date becomes a null String, which the Object put overload turns into removing the
	 * key; otherwise the date is stored as pattern text for optDate to read.
	 */
	public static JSONObject put(JSONObject o, String key, Date d) {
		if(d == null) put(o, key, (String)null);
		else put(o, key, toString(d));
		return o;
	}

	/**
	 * Reads epoch milliseconds written by gmtPut; a missing or unparseable value, zero or a
	 * negative number all give null, so the epoch instant itself cannot be read back.
	 */
	public static Date gmtOptDate(JSONObject o, String key) {
		long t = o.optLong(key, 0);
		Date d = null;
		if(t > 0) d = new Date(t);
		return d;
	}
	/**
	 * Stores the date as a long of epoch milliseconds, which does not depend on the time zone, and
	 * removes the key for null.
	 */
	public static JSONObject gmtPut(JSONObject o, String key, Date d) {
		if(d == null) o.remove(key);
		else put(o, key, d.getTime());
		return o;
	}

	/**
	 * TODO : Ugly codes here. need to handle null
	 */
	public static JSONArray toJSONArray(String[] ss) {
		JSONArray arr = new JSONArray();
		for(int i=0;i<ss.length;i++) {
			try {
				arr.put(i, ss[i]);
			} catch (JSONException e) {
				throw new SystemException.JavaRuntimeException.JSONException(e);
			}
		}
		return arr;
	}
	
	public static JSONArray toJSONArray(Collection<String> ss) {
		JSONArray arr = new JSONArray();
		for(String s : ss) arr.put(s);
		return arr;
	}
	
	/**
	 * Null input returns null rather than an empty list; order follows the collection's iterator.
	 */
	public static <T extends IBaseObject> List<String> collectUUIDList(Collection<T> oo) {
		if(oo == null) return null;
		ArrayList<String> uuids = new ArrayList<String>();
		for(Iterator<T> ii = oo.iterator();ii.hasNext();) {
			uuids.add(ii.next().getUUID());
		}
		return uuids;
	}

	/**
	 * The array is sized from size() and the iterator advanced exactly that many times, so the
	 * collection must not change during the call.
	 */
	public static <T extends IBaseObject> String[] collectUUIDs(Collection<T> oo) {
		if(oo == null) return null;
		String[] uuids = new String[oo.size()];
		Iterator<T> ii = oo.iterator();
		for(int i = 0;i < uuids.length;i++) {
			uuids[i] = ii.next().getUUID();
		}
		return uuids;
	}
	
	/**
	 * Additional handy methods to have
	 */
	public static JSONArray put(JSONArray json, int index, int value) {
		try {
			json.put(index, value);
		} catch (JSONException e) {
			throw new SystemException.JavaRuntimeException.JSONException(e);
		}
		return json;
	}

	public static JSONArray put(JSONArray json, int index, long value) {
		try {
			json.put(index, value);
		} catch (JSONException e) {
			throw new SystemException.JavaRuntimeException.JSONException(e);
		}
		return json;
	}

	/**
	 * A null or empty value writes nothing, so the slot keeps whatever it held before.
	 */
	public static JSONArray put(JSONArray json, int index, String value) {
		try {
			if (value != null && value.length() != 0) json.put(index, value);
		} catch (JSONException e) {
			throw new SystemException.JavaRuntimeException.JSONException(e);
		}
		return json;
	}

	public static JSONArray put(JSONArray json, int index, boolean value) {
		try {
			json.put(index, value);
		} catch (JSONException e) {
			throw new SystemException.JavaRuntimeException.JSONException(e);
		}
		return json;
	}

	public static JSONArray put(JSONArray json, int index, JSONArray value) {
		try {
			json.put(index, value);
		} catch (JSONException e) {
			throw new SystemException.JavaRuntimeException.JSONException(e);
		}
		return json;
	}

	public static JSONObject put(JSONObject json, String key, Collection value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new SystemException.JavaRuntimeException.JSONException(e);
		}
		return json;
	}
	public static JSONObject put(JSONObject json, String key, boolean value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new SystemException.JavaRuntimeException.JSONException(e);
		}
		return json;
	}

	public static JSONObject put(JSONObject json, String key, double value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new SystemException.JavaRuntimeException.JSONException(e);
		}
		return json;
	}

	public static JSONObject put(JSONObject json, String key, int value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new SystemException.JavaRuntimeException.JSONException(e);
		}
		return json;
	}

	public static JSONObject put(JSONObject json, String key, long value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new SystemException.JavaRuntimeException.JSONException(e);
		}
		return json;
	}

	public static JSONObject put(JSONObject json, String key, Map value) {
		try {
			if (value == null)
				json.remove(key);
			else
				json.put(key, value);
		} catch (JSONException e) {
			throw new SystemException.JavaRuntimeException.JSONException(e);
		}
		return json;
	}

	/**
	 * Catch-all overload used by toJSONObject, put(Date) and the nested classes; a null value
	 * removes the key rather than storing a JSON null.
	 */
	public static JSONObject put(JSONObject json, String key, Object value) {
		try {
			if (value == null)
				json.remove(key);
			else
				json.put(key, value);
		} catch (JSONException e) {
			throw new SystemException.JavaRuntimeException.JSONException(e);
		}
		return json;
	}

	/**
	 * A null value is skipped rather than written, and unlike the other array overloads this
	 * returns nothing.
	 */
	public static void put(JSONArray arr, int index, JSONObject value) {
		try {
			if (value != null) arr.put(index, value);
		} catch (JSONException e) {
			throw new SystemException.JavaRuntimeException.JSONException(e);
		}
	}

	
	/**
	 * Deep copy made by serialising to text and parsing back, so the copy shares no nested
	 * JSONObject or JSONArray with the source.
	 */
	public static JSONObject copy(JSONObject json) {
		if (json == null) return null;
		try {
			return new JSONObject(json.toString());
		} catch (JSONException e) {
			throw new SystemException.JavaRuntimeException.JSONException(e);
		}
	}
	/**
	 * names() is null for an object with no keys, which gives a new empty object; otherwise only
	 * top-level values are copied, so nested objects and arrays stay shared and edits to them show
	 * in both.
	 */
	public static JSONObject copy_mayHaveSharedObjRefs(JSONObject json) {
		String[] keys = JSONUtil.toStrings(json.names());
		if(keys == null) return new JSONObject();
		try {
			return new JSONObject(json, keys);
		} catch (JSONException e) {
			throw new SystemException.JavaRuntimeException.JSONException(e);

		}
	}

	/**
	 * Compares over the union of both objects' keys, so a key present on one side only is checked
	 * too; a null object adds no keys.
	 */
	public static boolean equals(JSONObject json1, JSONObject json2, boolean emptyStringAsNull) {
		Set<String> keys = new HashSet<String>();
		if(json1 != null) {
			for(Iterator<String> i = json1.keys();i.hasNext();) keys.add(i.next());
		}
		if(json2 != null) {
			for(Iterator<String> i = json2.keys();i.hasNext();) keys.add(i.next());
		}
		return equals(json1, json2, keys.toArray(new String[keys.size()]), emptyStringAsNull);
	}
	/**
	 * Both null compare equal and one null compares unequal; only the listed keys are compared, so
	 * differences under other keys are ignored.
	 */
	public static boolean equals(JSONObject json1, JSONObject json2, String[] keys, boolean emptyStringAsNull) {
		if(json1 == null) {
			return json2 == null;
		} else if(json2 == null) return false;
		for(String i : keys) {
			Object o1 = json1.opt(i);
			Object o2 = json2.opt(i);
			// With the flag set, an empty string and a missing key count as the same, e.g. {"a":
			// ""} equals {}.
			if(emptyStringAsNull) {
				if("".equals(o1)) o1 = null;
				if("".equals(o2)) o2 = null;
			}
			
			if(o1 == null) {
				if(o2 != null) return false;
				else continue;
			} else if(o2 == null) return false;

			// Values the library's equals reports as different get a second look only when they
			// are arrays or objects; anything else, such as Integer 1 against Long 1 or the string
			// "1" against the number 1, is unequal.
			if(o1.equals(o2) == false) {
				if(o1 instanceof JSONArray) {
					if(!(o2 instanceof JSONArray)) return false;
					// Arrays are compared element by element as toString text, so order matters
					// and nested elements compare by their JSON text; two empty arrays are equal.
					List<String> l1 = JSONUtil.toStringList((JSONArray)o1);
					List<String> l2 = JSONUtil.toStringList((JSONArray)o2);
					int o1lenght = l1.size();
					int o2lenght = l2.size();
					if(o1lenght != o2lenght || o1lenght != 0) {
						if(o1lenght != o2lenght) return false;
						for(int j = 0;j<o1lenght;j++) {
							String s1 = l1.get(j);
							String s2 = l2.get(j);
							if(s1 != null && s2 != null) {
								if(s1.equals(s2) == false) return false;
							} else if(s1 == null && s2 == null) {
								// ok equals
							} else return false;
						}
					}
				} else if(o1 instanceof JSONObject) {
					if(!(o2 instanceof JSONObject)) return false;
					// Nested objects are always compared with empty strings treated as null,
					// whatever flag the caller passed.
					if(equals((JSONObject)o1, (JSONObject)o2, true) == false) return false;
				} else return false;
			}
		}
		return true;
	}
	
	/**
	 * Folds each key's hash and its value's hash in key order with the usual 31 multiplier; one
	 * key "a" with no value gives 31 * (31 * 1 + "a".hashCode()) + 0.
	 */
	public static int hashCode(JSONObject json, String[] keys) {
        final int PRIME = 31;
        int result = 1;

        for(String i : keys) {
        	result = PRIME * result + ((i == null) ? 0 : i.hashCode()); 

			Object o = json.opt(i);
			result = PRIME * result + ((o == null) ? 0 : valueHash(o));
		}
        return result;
	}
	
	/**
	 * Arrays hash as their list of element strings, as equals compares them; nested objects hash
	 * as a sum over keys, so key order does not matter, and null or empty-string values are
	 * skipped to agree with the empty-as-null comparison used for nested objects.
	 */
	private static int valueHash(Object o) {
		if (o instanceof JSONArray) return JSONUtil.toStringList((JSONArray)o).hashCode();
		if (o instanceof JSONObject) {
			JSONObject j = (JSONObject)o;
			int h = 0;
			for (Iterator<String> k = j.keys(); k.hasNext();) {
				String key = k.next();
				Object v = j.opt(key);
				if (v != null && !"".equals(v)) h += key.hashCode() ^ valueHash(v);
			}
			return h;
		}
		return o.hashCode();
	}

	/**
	 * Lazily loads the JSON value of one named attribute of a BaseObject and writes it back on
	 * request; callers edit the object returned by get() and then call set().
	 */
	public static class AttributeBackedJSONObject {
		BaseObject parent;
		String name;
		private JSONObject json;

		public AttributeBackedJSONObject(BaseObject parent, String name) {
			this.parent = parent;
			this.name = name;
		}

		/**
		 * The first call loads and caches the attribute, and later calls return that same instance
		 * so edits accumulate; a missing attribute yields a new empty object, which is cached too.
		 */
		public JSONObject get() {
			if (json == null) json = parent.getAttributeJSONValue(name);
			if (json == null) json = new JSONObject();

			return json;
		}

		/**
		 * Writes the cached object back as a JSON-typed attribute; the field stays null until
		 * get() has run.
		 */
		public void set() {
			parent.setAttribute(name, json, AttributeTO.DataType.JSON);
		}
	}
	
	/**
	 * Rebuilds a BaseObjectTO from the keys written by TinyBaseObjectTOStore.toJSON, passing null,
	 * zero or false for fields with no stored counterpart. A missing "oc" gives valueOf an empty
	 * name, which throws IllegalArgumentException; a missing name or desc comes back as an empty
	 * string.
	 */
	public static BaseObjectTO toBaseObjectTO(JSONObject o) {
		if(o == null) return null;
		BaseObjectTO to = new BaseObjectTO(o.optString("uuid"), 
				EnumConstant.ObjectClass.valueOf(o.optString("oc")),
				o.optString("id"), 0, o.optString("name")
				, null, o.optString("desc"), null, 
				null, null, null, null, 
				null, null, null, null, null, 
				o.optBoolean("locked", false) ? Boolean.TRUE : Boolean.FALSE, 
				null, null, 0L, 
				false, false, false, false, null, null, false, 
				null, null, null);
		// Parent fields are set only when a parent UUID is present, and then "parentOC" must hold
		// a valid constant name.
		if(o.optString("parent", null) != null) {
			to.setParentObjectClass(EnumConstant.ObjectClass.valueOf(o.optString("parentOC")));
			to.setParentUUID(o.optString("parent"));
		}
		// A missing idInt reads as 0, matching toJSON, which omits the key for values of zero or
		// less.
		to.setIdInteger(o.optInt("idInt"));
		return to;
	}
	/**
	 * Small store of BaseObjectTO summaries, kept in a JSONObject under "objs" keyed by UUID.
	 */
	public static class TinyBaseObjectTOStore {
		private JSONObject json;
		public TinyBaseObjectTOStore(JSONObject o) {
			json = o;
		}

		public TinyBaseObjectTOStore(String s) throws JSONException {
			json = new JSONObject(s);
		}

		public String toString() {
			return json.toString();
		}

		/**
		 * Optional fields are written only when they carry something: non-empty strings, an id
		 * integer above zero, a parent class, and the lock flag only when true.
		 */
		public static JSONObject toJSON(BaseObjectTO b) {
			if(b == null) return null;
			JSONObject o = new JSONObject();
			JSONUtil.put(o, "uuid", b.getUUID());
			JSONUtil.put(o, "oc", b.getObjectClass().name());
			JSONUtil.put(o, "id", b.getId());
			if(b.getIdInteger() != null && b.getIdInteger() > 0) JSONUtil.put(o, "idInt", b.getIdInteger());
			else o.remove("idInt");
			
			if(b.getName() != null && b.getName().length() > 0) JSONUtil.put(o, "name", b.getName());
			else o.remove("name");
			
			if(b.getDescription() != null && b.getDescription().length() > 0) JSONUtil.put(o, "desc", b.getDescription());
			else o.remove("desc");
			
			if(b.getParentUUID() != null && b.getParentUUID().length() > 0) JSONUtil.put(o, "parent", b.getParentUUID());
			else o.remove("parent");

			if(b.getParentObjectClass() != null) JSONUtil.put(o, "parentOC", b.getParentObjectClass().name());
			else o.remove("parentOC");

			if(b.getLockFlag() != null && b.getLockFlag() == true) JSONUtil.put(o, "locked", true);
			else o.remove("locked");
			return o;
		}
		
		/**
		 * Linear scan returning the first entry in key-iterator order whose id and object class
		 * both match; every entry scanned must hold a valid "oc".
		 */
		public BaseObjectTO get(String id, EnumConstant.ObjectClass oc) {
			JSONObject objs = json.optJSONObject("objs");
			if(objs != null) {
				for (Iterator<?> kk = objs.keys();kk.hasNext();) {
					JSONObject o = objs.optJSONObject((String)kk.next());
					if(id.equals(o.optString("id")) && 
						oc == EnumConstant.ObjectClass.valueOf(o.optString("oc"))) {
						return toBaseObjectTO(o);
					}
				}
			}
			return null;
		}
		
		/**
		 * For an unknown UUID optJSONObject returns null, which toBaseObjectTO passes through as a
		 * null result.
		 */
		public BaseObjectTO get(String uuid) {
			JSONObject objs = json.optJSONObject("objs");
			if(objs != null) return toBaseObjectTO(objs.optJSONObject(uuid));
			return null;
		}
		
		public List<BaseObjectTO> list(EnumConstant.ObjectClass oc) {
			List<BaseObjectTO> list = new ArrayList<BaseObjectTO>();
			JSONObject objs = json.optJSONObject("objs");
			if(objs == null) return list;
			for (Iterator<?> kk = objs.keys();kk.hasNext();) {
				JSONObject o = objs.optJSONObject((String)kk.next());
				if(oc == EnumConstant.ObjectClass.valueOf(o.optString("oc"))) {
					list.add(toBaseObjectTO(o));
				}
			}
			return list;
		}

		/**
		 * Matches are collected first and removed afterwards, so objs is not changed while its
		 * keys are iterated; each is removed by the UUID read back from its summary, the same key
		 * put stored it under.
		 */
		public List<BaseObjectTO> remove(EnumConstant.ObjectClass oc) {
			List<BaseObjectTO> list = new ArrayList<BaseObjectTO>();
			JSONObject objs = json.optJSONObject("objs");
			if(objs == null) return list;
			for (Iterator<?> kk = objs.keys();kk.hasNext();) {
				JSONObject o = objs.optJSONObject((String)kk.next());
				if(oc == EnumConstant.ObjectClass.valueOf(o.optString("oc"))) {
					list.add(toBaseObjectTO(o));
				}
			}
			for(BaseObjectTO b: list) objs.remove(b.getUUID());
			return list;
		}

		/**
		 * Creates the "objs" container on first use, and an entry with the same UUID is replaced.
		 * The helper put returns the container it was given, so the result is true whenever the
		 * call completes.
		 */
		public boolean put(BaseObjectTO b) {
			JSONObject objs = json.optJSONObject("objs");
			if(objs == null) {
				objs = new JSONObject();
				JSONUtil.put(json, "objs", objs);
			}
			return JSONUtil.put(objs, b.getUUID(), TinyBaseObjectTOStore.toJSON(b)) != null;
		}
		/**
		 * True only when an entry under that UUID existed and was removed.
		 */
		public boolean remove(BaseObjectTO b) {
			JSONObject objs = json.optJSONObject("objs");
			if(objs == null) {
				return false;
			}
			return objs.remove(b.getUUID()) != null;
		}
	}

}
