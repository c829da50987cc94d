package com.galtenex.am.util;

import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.BasicType;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Provides a set of basic operations on {@link Map}.
 * 
 * <h3>Properties-Related Operations</h3>
 * 
 * <dl>
 * <dt>Property types</dt><dd>


Property types in a properties map can be string, list, file path, boolean, long, int, and Date.
<li>String</li>Getting as string is straightforward.

E.g. <code>log.dir=/usr/local/inety/logs</code> will return "/usr/local/inety/logs" if retrieved as a string property with the name "log.dir". 

<li>List</li>List is retrieved as string list by splitting a string property by comma. 
The below retrieves a list of strings.

<code>

log.dirs=c:/logs,/var/logs

</code></li>

<li>File Path</li>When the property value is a relative path, the value will be translated to a path relative to a
specified parent path, or relative to the path given by "properties.thisFilePath" if no parent path is specified.

<li>Boolean</li>Getting as boolean is done via a string that equals to either "on", "true", "yes", or "1", 
or "off", "false", "no", or "0" in whatever case. Any other value results in the default value.

<li>Long</li> Getting as long is straightforward. A default value has to be supplied.

<li>Date</li>Getting as date is to parameterize a date-typed value by 4 forms:
now, or yyyy/MM/dd HH:mm:ss or HH:mm:ss or HH:mm. Any other value results in the default date.

Getting a  <code>"now"</code> will result in the current time.

<li>Specify a time without the date part</li>rollToNextTimeOfDay() rolls a time to its next occurrence (that is, today if the incoming time is later than now, or tomorrow if the time has passed).

</dd>

<dt>Default values pertain</dt>
<dd>
<li>Default values are often useful in setting up the options when dealing with optional entries.</li></dd>


<dt>Mandatory properties</dt>

<dd>Sometimes a property is mandatory. The getting method will throw a MandatoryPropertyNotDefinedOrInvalid in the case where
there is no value for the specified property key name. </dd>


<dt>Expansion of macros in property file</dt>
<dd>
<li>Variables in the properties map can be expanded using other entries of the map or of optional maps.</li>

The variables are referred like ${varname}. A variable referred like $!{varname} is removed if it cannot be resolved.

Beware, the lookup is case sensitive.
</dd>

<dt>Case-insensitiveness</dt>
<dd>
wrapMap() can make the key storing and getting of the property case-insensitive by lower-casing the keys.
</dd>
</dl>



 */
public class MapUtil {

	private static Logger l = Logger.getLogger(MapUtil.class);

	private MapUtil() {
		
	}

	/**
	 * A wrapper for another map object that ignores letter-case, or retains letter-case.
	 * <p> If case is ignored, property-names are stored and looked up in the lower case.
	 * <p> The wrapper is very simple. It shadows putting and getting; putting is
	 * passed on to the original map (on which the wrapper was instantiated) only if
	 * <code>propagateChangesToOriginalMap</code> is set.
	 * 
	 * <b>Make sure only one thread in the system holds a reference to the wrapped map</b>
	 * 
	 * @see MapUtil#wrapMap(Map, String, boolean, boolean)
	 */
	static class MapWrapper extends HashMap {
		private Map originalMap; // delegee
		private boolean ignorePropertyNameCase;
		private String originalPrefix;
		private Map originalCaseMapper;
		boolean propagateChangesToOriginalMap;

		MapWrapper(Map originalMap1, String originalPrefix, boolean ignorePropertyNameCase1) {
			super(); // leave the actual object acting like a empty map

			originalMap = originalMap1;
			this.originalPrefix = originalPrefix;
			ignorePropertyNameCase = ignorePropertyNameCase1;

			originalCaseMapper = new HashMap();
		}

		/**
		 * Stores the value, lower-casing the key if {@link MapWrapper#ignorePropertyNameCase}
		 * is set to true, and also under the prefixed key in the original map if
		 * propagation is enabled.
		 */
		public Object put(Object key, Object value) {
			// prepare the prefixed key
			Object mapperKey = ignorePropertyNameCase ? key.toString().toLowerCase() : key;
			String originalKey = (String) originalCaseMapper.get(mapperKey);
			if (originalKey == null) {
				// get the original key
				originalKey = originalPrefix + key; // prefix + key
				// store it for backtracking in the original map
				originalCaseMapper.put(mapperKey, originalKey);
			}

			// store $key$ for case-insensitive lookup where ignorePropertyNameCase=true
			if (ignorePropertyNameCase) {
				key = key.toString().toLowerCase();
			}

			// store $key$ in the original map if asked to synchronize
			if (propagateChangesToOriginalMap) {
				originalMap.put(originalKey, value);
			}
			// store $key$ in this map
			Object o3 = super.put(key, value);

			return o3;
		}

		/**
		 * Gets the value of a property, case-insensitively if case is ignored.
		 */
		public Object get(Object key) {
			if (ignorePropertyNameCase) {
				key = key.toString().toLowerCase();
			}
			return super.get(key);
		}

		/**
		 * Verifies the key in the map.
		 */
		public boolean containsKey(Object key) {
			if (ignorePropertyNameCase) {
				key = key.toString().toLowerCase();
			}
			return super.containsKey(key);
		}
	}

	/**
	 * Wraps a Map object to conceal the case of keys and/or to strip a prefix from them.
	 * <p>
	 * Only keys starting with the prefix are taken into the wrapper, with the
	 * prefix removed. <u>Notice that</u> the pruned keys have to deal with name
	 * conflict if there is any.
	 * <p>
	 * If no prefix is given and the case is not ignored, the map itself is returned.
	 * 
	 * @param map
	 *            is the object to be wrapped
	 * @param propagateChangesToOriginalMap
	 *            determines whether values put into the wrapper later will be
	 *            propagated to the original map under the prefixed key
	 * @param prefix
	 *            determines what the wrapped object feels as their own
	 * @param ignorePropertyNameCase
	 *            determines whatever the wrapped object should ignore the case of the property names 
	 * @return the wrapped object
	 */
	public static Map wrapMap(Map map, String prefix, boolean ignorePropertyNameCase, boolean propagateChangesToOriginalMap) {
		if (prefix == null || prefix.length() == 0) {
			if (!ignorePropertyNameCase) {
				return map;
			}
		}

		// Build a wrapper
		MapWrapper newprop = new MapWrapper(map, prefix == null ? "" : prefix, ignorePropertyNameCase);

		// Copy the matching entries with the prefix removed.
		// e.g. con.host => host; con.host2 => host2

		Iterator keys = map.keySet().iterator();
		if (prefix == null) {
			prefix = "";
		}
		int offset = prefix.length();
		String prefixLower = prefix.toLowerCase();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			String keyLower = key.toString().toLowerCase();

			if (key.startsWith(prefix) || (ignorePropertyNameCase && keyLower.startsWith(prefixLower))) {
				newprop.put(key.substring(offset), map.get(key));
			}
		}

		newprop.propagateChangesToOriginalMap = propagateChangesToOriginalMap;
		return newprop;
	}

	/**
	 * Get property value from property, returning default value if not found in
	 * property file.
	 * 
	 * @param properties
	 *            <code>Map</code> holding property list.
	 * @param propertyName
	 *            <code>String</code> containing key field.
	 * @param defaultValue
	 *            <code>String</code> containing default value.
	 * @return <code>String</code> containing property value.
	 */
	public static String getProperty(Map properties, String propertyName, String defaultValue) {
		// handling a null props
		String value = (properties == null) ? null : (String) properties.get(propertyName);

		if (value == null || value.trim().length() == 0) {
			value = defaultValue;
		}

		return value;
	}

	/**
	 * Gets a property value. Throws MandatoryPropertyNotDefinedOrInvalid if no value.
	 */
	public static String getMandatoryProperty(Map properties, String propertyName) throws MandatoryPropertyNotDefinedOrInvalid {
		String value = getProperty(properties, propertyName, null);
		if (value == null) {
			throw new MandatoryPropertyNotDefinedOrInvalid(propertyName);
		}
		return value;
	}

	/**
	 * Returns the property value as a list of string split by comma. Property
	 * names which have a null or empty value return null.
	 * 
	 * @param properties
	 * @param propertyName
	 * @return list of string split by comma
	 */
	public static List<String> getPropertyAsStringList(Map properties, String propertyName) {
		// handling a null props
		String value = (properties == null) ? null : (String) properties.get(propertyName);

		// return null if property is not defined or empty after trim
		if (value == null || value.trim().length() == 0) {
			return null;
		} else {
			ArrayList<String> stringList = new ArrayList();

			StringTokenizer st = new StringTokenizer(value, ",");
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				if (s != null) {
					s = s.trim();
					stringList.add(s);
				}
			}
			if (stringList.size() == 0) // property is empty string after
										// filtering
			{
				return null;
			}
			return stringList;
		}
	}

	/**
	 * Returns the property value as a boolean.
	 * 
	 * @param properties
	 *            the properties map
	 * @param propertyName
	 *            the property name
	 * @param defaultValue
	 *            the default value of the property
	 */
	public static boolean getPropertyAsBoolean(Map properties, String propertyName, boolean defaultValue) {
		String value = (properties == null) ? null : (String) properties.get(propertyName);
		if (value != null) {
			value = value.trim().toLowerCase();
		}
		if ("true".equals(value) || "yes".equals(value) || "on".equals(value) || "1".equals(value)) {
			value = "true";
		} else if ("false".equals(value) || "no".equals(value) || "off".equals(value) || "0".equals(value)) {
			value = "false";
		}

		if ("true".equals(value)) {
			return true;
		} else if ("false".equals(value)) {
			return false;
		} else {
			return defaultValue;
		}
	}

	/**
	 * Returns the property value as a long.
	 * 
	 * @param properties
	 *            the properties map
	 * @param propertyName
	 *            the property name
	 */
	public static long getPropertyAsLong(Map properties, String propertyName, long defaultValue) {
		String value = (properties == null) ? null : (String) properties.get(propertyName);
		try {
			return Long.valueOf(value.trim());
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	/**
	 * Returns the property value as an int.
	 * 
	 * @param properties
	 *            the properties map
	 * @param propertyName
	 *            the property name
	 */
	public static int getPropertyAsInt(Map properties, String propertyName, int defaultValue) {
		String value = (properties == null) ? null : (String) properties.get(propertyName);
		try {
			return Integer.valueOf(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Returns the property value as an int.
	 * <p>
	 * Throws MandatoryPropertyNotDefinedOrInvalid if no value at all or holds
	 * Integer.MIN_VALUE, which means invalid of the property value.
	 * 
	 * @param properties
	 *            the properties map
	 * @param propertyName
	 *            the property name
	 */
	public static int getMandatoryPropertyAsInt(Map properties, String propertyName) throws MandatoryPropertyNotDefinedOrInvalid {
		// Using default value far out of normal range to yeild an
		// illegal-property issue;
		int value = getPropertyAsInt(properties, propertyName, Integer.MIN_VALUE);

		if (value == Integer.MIN_VALUE) {
			throw new MandatoryPropertyNotDefinedOrInvalid(propertyName);
		}
		return value;
	}

	/**
	 * Gets the property value as a file path. Nonexistence of the target path
	 * is not detected. Relative file path is relative to the given parent path
	 * or, if none, to the file given by "properties.thisFilePath", not the
	 * working directory of the VM.
	 * 
	 * @param properties
	 *            the properties map
	 * @param propertyName
	 *            the property name
	 * @param parentpath the parent dir of relative path
	 */
	public static String getPropertyAsFilePath(Map properties, String propertyName, String defaultValue, String parentpath) {
		String param = (properties == null) ? null : (String) properties.get(propertyName);

		if (param == null || param.trim().length() == 0) {
			param = defaultValue;
		}

		if (param == null || param.trim().length() == 0) {
			return param;
		}

		boolean isAbsolutePath = (param != null && param.length() > 1)
				&& (param.charAt(1) == ':' || param.charAt(0) == '/' || param.charAt(0) == '\\');

		if (!isAbsolutePath) {
			if (parentpath == null || parentpath.length() == 0) {

				String thisFilePath = (String) properties.get("properties.thisFilePath");
				if (thisFilePath != null && thisFilePath.length() > 0) {
					parentpath = thisFilePath + "/../";
				}
			}

			if (parentpath != null && parentpath.length() > 0) {
				param = FileUtil.translateRelativeFilePathToCanonicalPath(parentpath, param, defaultValue);
			}
		}

		return param;
	}

	/**
	 * Rolls over the given day to "tomorrow" if the incoming time has passed
	 * now. This is to keep the next occurence of a timeclock.
	 * 
	 * @param timeOfDate
	 *            is a time that should be reformed
	 */
	public static Date rollToNextTimeOfDay(Date timeOfDate) {
		GregorianCalendar now = new GregorianCalendar();

		GregorianCalendar c = new GregorianCalendar();
		c.setTime(timeOfDate);
		c.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
		if (c.before(now)) {
			c.add(Calendar.DATE, 1);
		}

		return c.getTime();
	}

	static DateFormat _dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	static DateFormat _time1Format = new SimpleDateFormat("HH:mm:ss");
	static DateFormat _time2Format = new SimpleDateFormat("HH:mm");

	/**
	 * Gets a date-typed property. The value of a property can be parametered by
	 * any of the following: <li>now</li>
	 * <li>yyyy/mm/dd hh:mm:ss</li>
	 * <li>hh:mm:ss</li>
	 * <li>hh:mm</li>
	 * <p>
	 * If not parametered, returns the default value.
	 * 
	 * @param properties
	 *            the properties map
	 * @param propertyName
	 * @param defaultValue
	 */
	public static synchronized Date getPropertyAsDate(Map properties, String propertyName, Date defaultValue) {
		String value = (String) properties.get(propertyName);

		if (value == null) {
			return defaultValue;
		}

		// if "now"
		if (value != null && value.trim().equalsIgnoreCase("now")) {
			return new Date();
		}

		// Try strings of "yyyy/mm/dd hh:mm:ss"
		try {
			return _dateFormat.parse(value);
		} catch (ParseException pex) {
		}

		// Try strings of "hh:mm:ss"
		try {
			return _time1Format.parse(value);
		} catch (ParseException pex) {
		}

		// Try strings of "hh:mm"
		try {
			return _time2Format.parse(value);
		} catch (ParseException pex) {
		}

		// Not known
		return defaultValue;
	}

	/**
	 * Sets a date-typed property, formatted as yyyy/MM/dd HH:mm:ss.
	 * 
	 * @param properties
	 *            the properties map
	 * @param propertyName
	 * @param value
	 */
	public static synchronized void setPropertyAsDate(Map properties, String propertyName, Date value) {
		properties.put(propertyName, _dateFormat.format(value));
	}

	/**
	 * Expands the values of <code>expanded</code> by looking up <code>${varname}</code>
	 * and then extracting <code>varname</code> from <code>expanded</code> first
	 * and then from the <code>optionals</code>.
	 * <p>
	 * Note: 1) If $!{varname} is missing, the macro is removed from the
	 * expension; 2) the expanded value is put back into the
	 * <code>expanded</code> map.
	 * 
	 * @param expanded
	 *            is an item map being expanded
	 * @param optionals
	 *            is for holding possible referenced items
	 */
	public static void macroExpand(Map expanded, Map[] optionals) {
		if (null == optionals) {
			optionals = new Map[0]; // space-saving
		}

		// expand each value until nothing changes any more
		Iterator iterator = expanded.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			String macro = (String) expanded.get(key);
			String resolved = internalExpand(macro, expanded, optionals);
			if (!resolved.equals(macro)) {
				while (!resolved.equals(macro)) {
					macro = resolved;
					resolved = internalExpand(macro, expanded, optionals);
				}
				expanded.put(key, resolved);
			}
		}
	}

	public static String macroExpand(String macro, Map main, Map[] optionals) {
		return internalExpand(macro, main, optionals);
	}

	private static String internalExpand(String macro, Map expanded, Map[] optionals) {
		// Check whether the variable follows the prototype
		int fromIndex = 0;
		while (fromIndex < macro.length()) {
			boolean bQuiet = false;

			int n1 = macro.indexOf("$", fromIndex);
			if (n1 < 0) {
				break;
			}
			String head = macro.substring(0, n1);

			// Check for a quiet marker '!' after the $ sign
			if (n1 + 1 < macro.length() && macro.charAt(n1 + 1) == '!') {
				n1++;
				bQuiet = true;
			}
			// On the symbol
			if ((n1 + 1 < macro.length()) && macro.charAt(n1 + 1) != '{') {
				fromIndex = n1 + 1;
				continue;
			}

			int m = macro.indexOf("}", n1 + 2);
			if (m < 0) {
				break;
			}
			String symbol = macro.substring(n1 + 2, m);
			String tail = macro.substring(m + 1);

			if (expanded.containsKey(symbol)) {
				String value = (String) expanded.get(symbol);
				if (value != null && (value.contains("${" + symbol + "}") || value.contains("$!{" + symbol + "}"))) {
					fromIndex = m;
					continue;
				}
				String resolved = head + value + tail;
				macro = resolved;
				continue;
			}

			// Check if the symbol is given by optional map collection
			boolean bResolved = false;
			for (int ii = 0; !bResolved && ii < optionals.length; ii++) {
				if (optionals[ii].containsKey(symbol)) {
					String value = (String) optionals[ii].get(symbol);
					String resolved = head + value + tail;
					macro = resolved;

					bResolved = true;
				}
			}

			if (bResolved) {
				continue;
			}

			// Check if variable not found
			if (bQuiet) { // ignore the unknown symbol
				String resolved = head + tail;
				macro = resolved;
			} else { // keep the unknown symbol
				fromIndex = m;
			}
		}
		return macro;
	}

	/**
	 * Sets system properties from the entries <code>prefix1</code> to
	 * <code>prefix999</code> of a Map, each holding a value of the form
	 * <code>name=value</code>. Set values override existing system properties.
	 * 
	 * @param properties
	 *            holds the entries to be set
	 * @param prefix
	 *            of the entry names
	 */

	public static void addSystemProperties(Map properties, String prefix) {
		String name;
		String value;
		for (int i = 1; i < 1000; i++) {
			String prop = (String) properties.get(prefix + (i));
			if (prop != null && prop.length() > 0) {
				int pos = prop.indexOf('=');
				if (pos > 0) {
					name = prop.substring(0, pos);
					value = prop.substring(pos + 1);

					System.setProperty(name, value);
				}
			}
		}
	}

	/**
	 * Lists out the properties in its own approach, cutting values longer
	 * than 40 characters.
	 */
	public static void list(Map properties, PrintWriter out) {
		out.println("-- listing map entries --");
		Iterator e = properties.keySet().iterator();
		while (e.hasNext()) {
			Object key = e.next();

			String val = (String) properties.get(key);

			if (val.length() > 40) {
				val = val.substring(0, 37) + "...";
			}

			out.println(key + "=" + val); // do NOT trim(). allow extras to be
											// puzzled out.
		}
	}

	/**
	 * Lists out the properties into a String object in its own approach.
	 * <p>
	 * Use list(Map, PrintWriter) to fit in an I/O environment.
	 * 
	 * @see MapUtil#list(Map, PrintWriter)
	 */
	public static String listAsString(Map properties) {
		StringWriter sw = new StringWriter();
		list(properties, new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Picks properties from <code>properties</code> by filtering the keys
	 * with the prefix.
	 * <p>
	 * Keys like <code>prefiXXX</code> in the result won't be filtered if the
	 * <code>isPrefixCaseSensitive</code> is <code>false</code>, even if the
	 * prefix is given in a mixed case.
	 * 
	 * @param <V> type in result map
	 * @param properties to be filtered
	 * @param prefix specifying the prefix of keys to be accepted
	 * @param truncatePrefix if truncating the prefix from accepted keys
	 * @param isPrefixCaseSensitive defines if the prefix is case-sensitive
	 * @return Map containing picked properties
	 */
	public static <V> Map<String, V> filterByPrefix(Map<String, V> properties, String prefix, boolean truncatePrefix, boolean isPrefixCaseSensitive) {
		if (properties == null) {
			return null;
		}

		if (prefix == null || prefix.length() == 0) {
			return new HashMap(properties);
		}

		prefix = isPrefixCaseSensitive ? prefix : prefix.toUpperCase();
		int prefixLength = prefix.length();

		Map<String, V> filtered = new HashMap();
		for (Map.Entry<String, V> i : properties.entrySet()) {
			String keyOriginal = i.getKey();
			String key = isPrefixCaseSensitive ? keyOriginal : keyOriginal.toUpperCase();
			if (key.startsWith(prefix)) {
				V value = i.getValue();
				if (truncatePrefix) {
					keyOriginal = keyOriginal.substring(prefixLength);
				}
				filtered.put(keyOriginal, value);
			}
		}

		return filtered;
	}

	/**
	 * Generates nested map following the level case of given row map. Each key
	 * in given map should be something like A1.A2.A3...E1, or E2, E3, etc
	 * <p>
	 * Keys without the delimiter, or with an empty part before or after it,
	 * will be filtered out.
	 *
         * @param <V> type in the nested result map
	 * @param properties to be processed
	 * @param prefixDelimiterRegex defaulted to "\\." if not set
	 * @param truncatePrefix if truncates the prefix part in the sub-map
	 * @return result with nested levels
	 */
	public static <V> Map<String, Map<String, V>> generateNestedMap(Map<String, V> properties, String prefixDelimiterRegex, boolean truncatePrefix) {
		if (properties == null) {
			return null;
		}

		if (TypeUtil.stringEmpty(prefixDelimiterRegex, false)) {
			prefixDelimiterRegex = "\\.";
		}

		Map<String, Map<String, V>> result = new HashMap();
		for (Iterator iterator = properties.keySet().iterator(); iterator.hasNext();) {
			Object rawKey = iterator.next();
			String key = rawKey.toString();
			if (key == null) {
				continue;
			}
			
			String[] parts = key.split(prefixDelimiterRegex, 2);
			if (parts.length < 2 || (TypeUtil.stringEmpty(parts[0], false) || TypeUtil.stringEmpty(parts[1], false))) {
				continue;
			}

			Map<String, V> subMap = result.get(parts[0]);
			if (subMap == null) {
				subMap = new HashMap();
				result.put(parts[0], subMap);
			}

			subMap.put(truncatePrefix ? parts[1] : key, properties.get(rawKey));
		}

		return result;
	}

	/**
	 * Parses the name-value entries from a string array and return the map.
	 * <br>
	 * If parameter pass-in value:
	 * hello=world
	 * this=is an example
	 * start=4
	 * return =
	 * @param nameValuePairString
	 * @param delimiterRegex
	 * @param trim
	 * @param isCaseSensitive
	 * @param skipCommentLine
	 * @return map ["hello"=>"world","this"=>"is an example".."return"=>""]
	 */
	public static Map<String, String> parseToMap(String[] nameValuePairString, String delimiterRegex, boolean trim, boolean isCaseSensitive, boolean skipCommentLine) {
		if (nameValuePairString == null) {
			return null;
		}

		if (TypeUtil.stringEmpty(delimiterRegex, false)) {
			delimiterRegex = "=";
		}

		Map<String, String> result = isCaseSensitive ? new HashMap(nameValuePairString.length) : new CaseInsensitiveHashMap(nameValuePairString.length);
		for (String i : nameValuePairString) {
			String[] pair = i.split(delimiterRegex, 2);
			String key = pair[0].trim();
			if (skipCommentLine) {
				if (key.startsWith("#") || key.startsWith("!")) {
					continue;
				}
			}
			result.put(key, (pair.length >= 2 ? pair[1].trim() : null));
		}

		return result;
	}

	/**
	 * Copies entries from source map to target map.
	 *
         * @param <K> type in map
         * @param <V> type in map
	 * @param target map object to be updated
	 * @param source map object
	 * @param copyOnlyIfNotSet if true, copy from source map only if the key doesn't exist in the target map
         * @param createNewMap if true, copies into a new map built from the target map instead of updating the target map
	 * @return target map with updated entries if defined, otherwise return a new map contructed by the source map
	 */
	public static <K, V> Map<K, V> copyEntries(Map<K, V> target, Map<K, V> source, boolean copyOnlyIfNotSet, boolean createNewMap) {
		if (source == null) {
			source = Collections.emptyMap();
		}

		if (target == null) {
			return new HashMap(source);
		}

		Map<K, V> result = createNewMap ? new HashMap(target) : target;
		for (Map.Entry<K, V> i : source.entrySet()) {
			if (copyOnlyIfNotSet && target.containsKey(i.getKey())) {
				continue;
			}
			result.put(i.getKey(), i.getValue());
		}

		return result;
	}

	/**
	 * Copies entries from a properties object to a target map.
	 *
         * @param <K> type in target map
         * @param <V> type in target map
	 * @param properties to be copied from
	 * @param target map to be updated and returns, if null, created based on size of properties
	 * @return target map with properties added
	 */
	public static <K, V> Map<K, V> toMap(Properties properties, Map<K, V> target) {
		if (properties == null) {
			return Collections.emptyMap();
		}

		if (target == null) {
			target = new HashMap(properties.size());
		}
		for (Map.Entry i : properties.entrySet()) {
			target.put((K)i.getKey(), (V)i.getValue());
		}
		return target;
	}

	/**
	 * Copies entries to target Properties object from source Map object which should contain entries of String type key and value.
	 *
	 * @param map source object in type of Map
	 * @param properties properties object to be updated, creates one if null is specified
	 * @return updated properties object
	 */
	public static Properties toProperties(Map<String, String> map, Properties properties) {
		if (properties == null) {
			properties = new Properties();
		}

		if (map == null) {
			return properties;
		}

		for (Map.Entry<String, String> i : map.entrySet()) {
			properties.setProperty(i.getKey(), i.getValue());
		}

		return properties;
	}

	/**
	 * Convert a Map<String, Object> to Map<String, Serializable>.
	 * If any value in Map<String, Object> de not implement Serializable interface, it is filterd out.
	 *
	 * @param objectMap
	 * @return Map<String, Serializable>
	 */
	public static Map<String, Serializable> toSerializableMap(Map<String, Object> objectMap) {
		Map<String, Serializable> returnMap = new HashMap();
		if(objectMap == null) {
			return returnMap;
		}
  		for (String key : objectMap.keySet()) {
  			Object obj = objectMap.get(key);
  			if (obj instanceof Serializable) {
  				returnMap.put(key, (Serializable)obj);
  			} else {
  				l.error("erro when convert Map<String, Object> map, to Map<String, Serializable>, key="+key+", value="+obj+" is not serializable");
  			}
  		}
		return returnMap;
	}	

	/**
	 * Convert a Map<String, Object> to Map<String, BasicType>.
	 * 
	 * @param objectMap
	 * @return Map<String, BasicType>
	 */
	public static Map<String, BasicType> toBasicTypeMap(Map<String, Object> objectMap) {
		Map<String, BasicType> returnMap = new HashMap();
		if(objectMap == null) {
			return returnMap;
		}
		for (String key : objectMap.keySet()) {
			Object obj = objectMap.get(key);
			if (obj == null) {
				l.debug("null value encountered for key="+key);
				continue;
			} if (obj instanceof String) {
				returnMap.put(key, new BasicType((String)obj));
			} else if (obj instanceof Number) {
				returnMap.put(key, new BasicType((Number)obj));
			} else if (obj instanceof Boolean) {
				returnMap.put(key, new BasicType((Boolean)obj));
			} else if (obj instanceof Date) {
				returnMap.put(key, new BasicType((Date)obj));
			} else if (obj instanceof String[]) {
				returnMap.put(key, new BasicType((String[])obj));
			} else {
				l.error("error when convert Map<String, Object> map, to Map<String, BasicType>, key="+key+", value="+obj+" is not a valid basic type value");
			}
		} 
		return returnMap;
	}	

	/**
	 * Categorizes a collection of String entries by prefix. 
	 * For example, <code>test:1234</code> will be stored into key "test" with
	 * truncated value "1234" if splitting by ":" and truncating prefix.
	 * Entries without the delimiter are stored into key "".
	 *
	 * @param list to be categorized
	 * @param entryDelimiterRegex the delimiter between prefix and value
	 * @param truncatePrefix specifies if truncating the prefix from value in list
	 * @param useSet if true, collects the entries of each key in a set instead of a list
	 * @return map for categorized entries
	 */
	public static Map<String, Collection<String>> categorizeByPrefix(Collection<String> list, String entryDelimiterRegex, boolean truncatePrefix, boolean useSet) {
		HashMap<String, Collection<String>> result = new HashMap();
		if (list == null) {
			return result;
		}

		for (String i : list) {
			String key;
			String truncated;

			String[] parts = i.split(entryDelimiterRegex, 2);
			if (parts.length >= 2) {
				key = parts[0];
				truncated = parts[1];
			} else {
				key = "";
				truncated = parts[0];
			}

			Collection<String> coll = result.get(key);
			if (coll == null) {
				coll = useSet ? new HashSet() : new ArrayList();
				result.put(key, coll);
			}

			coll.add(truncatePrefix ? truncated : i);
		}

		return result;
	}

	/**
	 * Dumps properties for logging.
	 * 
         * @param <K> type in map
         * @param <V> type in map
	 * @param map to be dumped
	 * @param indentSpaceCount is leading space count
	 * @param dumpClassName if dump the full class name
	 * @param verbose if dump more information for each sub map
	 * @return dumped string builder
	 */
	public static <K, V> StringBuilder dumpMap(Map<K, V> map, int indentSpaceCount, boolean dumpClassName, boolean verbose) {
		StringBuilder sb = new StringBuilder();
		char[] indent = new char[indentSpaceCount];
		Arrays.fill(indent, ' ');

		int level = indentSpaceCount + 4;
		for (Map.Entry<K, V> i : map.entrySet()) {
			boolean isMap = i.getValue() instanceof Map;

			sb.append(indent).append(" + ").append(i.getKey());
			if (!isMap || verbose || dumpClassName) {
				sb.append(" = ");
			}
			if (dumpClassName) {
				sb.append('{').append(i.getValue().getClass().getName()).append('}');	
			}
			if (isMap) {
				if (verbose) {
					sb.append(((Map)i.getValue()).size()).append(" entries");
				}
				sb.append(':').append('\n')
						.append(dumpMap((Map)i.getValue(), level, dumpClassName, verbose));
			} else {
				sb.append(i.getValue()).append('\n');
			}
		}

		return sb;
	}

	public static class MandatoryPropertyNotDefinedOrInvalid extends Exception {
		private String propertyName = null;

		public MandatoryPropertyNotDefinedOrInvalid(String propName) {
			super("Mandatory property not defined or invalid, propertyName=" + propName);

			propertyName = propName;
		}
	}

	/**
         * parse a string into a map
         * String schema is:
         * {key1=value1,key2=value2,key3=value3,...keyN=valueN}
         * 
         *    
         * @param entries str
         * @return HashMap
         */
        public static Map<String,String> parseToMap(String entries){
        	final String UNICODE_NULL="\u0000"+"0";
        	final String EQ_SIGN="=";
               
                Map<String,String> returnedMap = new HashMap<String,String>();
                if (entries == null) return null;
                // split by comma
                String[] stringEntries=entries.split(",");
                int i=0;
                for (String stringEntry : stringEntries){
                        // strip the leading "{" and the trailing "}"
                        if (i==0)
                                stringEntry=stringEntry.substring(1);
                        if (i==stringEntries.length-1 && stringEntry.length()>0)
                                stringEntry=stringEntry.substring(0, stringEntry.length()-1); 
                        stringEntry=stringEntry.trim();
                        stringEntry=stringEntry.replaceFirst(EQ_SIGN, UNICODE_NULL);
                        String[] mapEntries=stringEntry.split(UNICODE_NULL);
                        if (mapEntries.length==2)
                                returnedMap.put(mapEntries[0], mapEntries[1]);
                        i++;
                }
        return returnedMap;
        }
	/*
	 * Test example
	 */
	public static void main(String[] args) {
		List<String> list = Arrays.asList("test:123", "test:456", "testA:111", "testB:222", "123456", "testB:222" );
		System.out.println(list);		
		System.out.println(MapUtil.categorizeByPrefix(list, "\\:", false, true));
	}
}
