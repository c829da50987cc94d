/*
 * Converts Java objects to a tagged JSON envelope and back, using the fields marked with Property.
 * Each envelope keeps the data under "json", the runtime class name under "class", and, only when
 * some type was recorded, runtime class names under "jsonType". Collection and map envelopes have
 * the same shape but no "class" key. Writing goes through toJSONObject and translateToJSONable,
 * which recurse into nested values; reading goes through toObject, translateFromJSON, toCollection
 * and toMap, which rebuild values from declared or recorded types. Password objects, and
 * AttributeTO objects flagged for encryption, have "json" replaced by an "encrypted" string from
 * the server crypto service, and decrypt reverses that before reading.
 */
package com.galtenex.am.core.util;

import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.bean.Property;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.ClassUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Serialize to / deserialize from JSONObject
 *
 */
public class JSONSerializer {
    /** Builds a JSON object from an arbitrary object. */
    public static JSONObject toJSONObject(Object obj) {
        if (obj == null) {
            return null;
        }
        // Containers go to the private overloads with type recording on, so their envelope has no
        // "class" key; toObject(JSONObject) cannot read them back, and the two-argument toObject
        // with the container class must be used instead.
        if (obj instanceof Collection) {
            return toJSONObject((Collection) obj, true);
        } else if (obj.getClass().isArray()) {
            // Object arrays are wrapped as a list and written like a collection, e.g.
            // String[]{"a","b"} becomes
            // {"json":["a","b"],"jsonType":["java.lang.String","java.lang.String"]}.
            return toJSONObject(Arrays.asList((Object[]) obj), true);
        } else if (obj instanceof Map) {
            return toJSONObject((Map) obj, true);
        }

        // jsonData collects field values by JSON key, and jsonType collects the runtime class of
        // each field whose annotation asks for it, under the same key.
        JSONObject jsonData = new JSONObject();
        JSONObject jsonType = new JSONObject();
        List<Field> fields = ClassUtil.getAllFieldsHavingAnnotations(obj.getClass(), Property.class);

        for (Field field : fields) {
            Property anno = field.getAnnotation(Property.class);
            if (anno == null) {
                continue;
            }
            String name = anno.name();
            boolean recordActualType = anno.recordActualType();
            // An empty annotation name falls back to the Java field name, here and in toObject, so
            // renaming a field changes its JSON key unless a name is set.
            if ("".equals(name)) {
                name = field.getName();
            }
            try {
                field.setAccessible(true);
                Object value = field.get(obj);
                field.setAccessible(false);
                // A class is recorded only for non-null values, so a null field leaves no jsonType
                // entry and reading falls back to the annotation or declared type.
                if (recordActualType && value != null) {
                    jsonType.put(name, value.getClass().getName());
                }
                // recordActualType is passed down so that elements inside collection, array or map
                // fields also get their runtime classes recorded.
                value = translateToJSONable(value, recordActualType);
                JSONUtil.put(jsonData, name, value);
            } catch (Exception e) {
                throw new SystemException.JavaRuntimeException(
                        "Failed to serialize to JSON, msg=" + e.getMessage(), e);
            }
        }

        JSONObject json = new JSONObject();
        JSONUtil.put(json, "json", jsonData);
        JSONUtil.put(json, "class", obj.getClass().getName());
        if (jsonType.length() > 0) {
            JSONUtil.put(json, "jsonType", jsonType);
        }

        // Encryption runs last, on the finished envelope, so "class" and "jsonType" stay readable
        // and only the field data is hidden; nested objects pass through this method too, so they
        // can be encrypted inside their parent.
        if (obj instanceof Password) {
            json = encrypt(json);
        } else if (obj instanceof AttributeTO) {
            if (AttributeTO.EncryptionFlag.YES
                    .equals(((AttributeTO) obj).getEncryptionFlag())) {
                json = encrypt(json);
            }
        }

        return json;
    }

    /** Instantiates a java object from an JSON object. */
    public static Object toObject(JSONObject json) {
        String className;
        try {
            // getString throws when "class" is absent, as in container envelopes, and that becomes
            // an IllegalArgumentException.
            className = json.getString("class");
        } catch (JSONException e) {
            throw new IllegalArgumentException(
                    "The JSON must be built using this JSONSerializer.toJSONObject as well, msg="
                            + e.getMessage(), e);
        }
        Class<?> clazz;
        try {
            // The class is loaded by its recorded name, so it must keep that name between writing
            // and reading and be reachable from this class's loader.
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new SystemException.JavaRuntimeException(
                    "Failed to get class with name=" + className + ", msg=" + e.getMessage(),
                    e);
        }

        return toObject(json, clazz);
    }

    /** Instantiates a java object from an JSON object. */
    public static <E> E toObject(JSONObject json, Class<E> objectClass) {
        if (json == null) {
            return null;
        }
        if (objectClass == null) {
            throw new IllegalArgumentException("obj should not be NULL");
        }

        E obj;
        try {
            // Arrays have no constructor, so a zero-length array is made only to reach the array
            // branch below; any other class needs an accessible no-argument constructor.
            obj = objectClass.isArray() ? (E) Array.newInstance(objectClass.getComponentType(), 0) : objectClass.newInstance();
        } catch (Exception e) {
            throw new SystemException.JavaRuntimeException(
                    "Failed to create new instance of " + objectClass.getName() + ", msg="
                            + e.getMessage() + ", json=" + json, e);
        }
        // Container branches return before the decrypt check; toJSONObject never encrypts
        // container envelopes.
        if (obj instanceof Collection) {
            return (E) toCollection(json, (Collection) obj, null);
        } else if (obj.getClass().isArray()) {
            Collection value = toCollection(json, new ArrayList(), objectClass.getComponentType());
            // Elements are gathered in a list, then copied into an array of the component type,
            // e.g. the list ["a","b"] for String[] becomes a String[2].
            return (E) value.toArray((Object[]) Array.newInstance(objectClass.getComponentType(), 0));
        } else if (obj instanceof Map) {
            return (E) toMap(json, (Map) obj, null);
        }
        JSONObject jsonData;
        try {
            // An "encrypted" key means encrypt moved the data there; decrypt puts it back under
            // "json" before it is read.
            if (!json.isNull("encrypted")) {
                json = decrypt(json);
            }
            jsonData = json.getJSONObject("json");
        } catch (JSONException e) {
            throw new IllegalArgumentException(
                    "The JSON must be built using this JSONUtil.toJSONObject as well, msg="
                            + e.getMessage(), e);
        }
        JSONObject jsonType = json.optJSONObject("jsonType");
        List<Field> fields = ClassUtil.getAllFieldsHavingAnnotations(obj.getClass(), Property.class);
        for (Field field : fields) {
            Property anno = field.getAnnotation(Property.class);
            if (anno == null) {
                continue;
            }
            String name = anno.name();
            // Type choice: the annotation type, or the declared field type when the annotation
            // gives Object; a recorded runtime class then overrides both.
            Class type = anno.type();
            Class entryType = anno.entryType();
            if ("".equals(name)) {
                name = field.getName();
            }
            if (Object.class.equals(type)) {
                type = field.getType();
            }
            // An Object entryType is treated as unset and becomes null, so toCollection and toMap
            // use the per-entry recorded types instead.
            if (Object.class.equals(entryType)) {
                entryType = (Class) null;
            }
            try {
                // The recorded class wins, so a field declared as an interface is rebuilt as the
                // concrete class that was written, e.g. a List field holding an ArrayList.
                if (jsonType != null && jsonType.has(name)) {
                    String className = jsonType.getString(name);
                    type = Class.forName(className);
                }
                // Absent keys and JSON null both become Java null, so the field is set to null
                // rather than keeping its initialized value.
                Object value = !jsonData.isNull(name) ? jsonData.opt(name) : null;
                value = translateFromJSON(value, type, entryType);
                field.setAccessible(true);
                field.set(obj, value);
                field.setAccessible(false);
            } catch (Exception e) {
                throw new SystemException.JavaRuntimeException(
                        "Failed to deserialize from JSON, name=" + name + ", type=" + type
                                + ", msg=" + e.getMessage() + ", json=" + json, e);
            }
        }
        return obj;
    }

    /**
     * Map keys become JSON keys directly, and each non-null value's runtime class is stored under
     * the same key in "jsonType".
     */
    private static <V> JSONObject toJSONObject(Map<String, V> map, boolean recordEntryType) {
        if (map == null) {
            return null;
        }
        JSONObject jsonData = new JSONObject();
        JSONObject jsonType = new JSONObject();
        for (Map.Entry<String, V> entry : map.entrySet()) {
            V value = entry.getValue();
            if (recordEntryType && value != null) {
                JSONUtil.put(jsonType, entry.getKey(), value.getClass().getName());
            }
            Object jsonValue = translateToJSONable(value, recordEntryType);
            JSONUtil.put(jsonData, entry.getKey(), jsonValue);
        }
        JSONObject json = new JSONObject();
        JSONUtil.put(json, "json", jsonData);
        if (jsonType.length() > 0) {
            JSONUtil.put(json, "jsonType", jsonType);
        }
        return json;
    }

    /**
     * A non-null entryType applies to every value; otherwise each key's recorded class is used,
     * and with neither, the raw JSON value is stored.
     */
    private static Map toMap(JSONObject json, Map map, Class entryType) {
        if (json == null) {
            return null;
        }
        JSONObject jsonData;
        try {
            jsonData = json.getJSONObject("json");
        } catch (JSONException e) {
            throw new IllegalArgumentException(
                    "The JSON must be built using this JSONUtil.toJSONObject as well, msg="
                            + e.getMessage(), e);
        }
        JSONObject jsonType = json.optJSONObject("jsonType");
        for (Iterator<String> i = jsonData.keys(); i.hasNext(); ) {
            String key = i.next();
            Object jsonValue = !jsonData.isNull(key) ? jsonData.opt(key) : null;
            Object value = jsonValue;
            Class type = entryType;
            try {
                if (type == null && jsonType != null && jsonType.has(key)) {
                    String className = jsonType.getString(key);
                    type = Class.forName(className);
                }

                // without a recorded type the plain JSON value (string, number, boolean) is kept
                if (value != null && type != null) {
                    if (Date.class.equals(type)) {
                        // Dates were written as epoch milliseconds, so 0 becomes new Date(0).
                        value = new Date(((Number) value).longValue());
                    } else if (String.class.equals(type)) {
                        ;
                    } else if (Integer.class.equals(type)) {
                        // The parsed number may be a different Number subclass than was written,
                        // so it is converted to the recorded wrapper, e.g. 5 read for a Long entry
                        // becomes Long 5.
                        value = ((Number) value).intValue();
                    } else if (Long.class.equals(type)) {
                        value = ((Number) value).longValue();
                    } else if (Boolean.class.equals(type)) {
                        ;
                    } else if (type.isEnum()) {
                        // Enums are rebuilt by name with Enum.valueOf, which needs the value to be
                        // a String.
                        value = Enum.valueOf(type, (String) value);
                    } else if (Collection.class.isAssignableFrom(type)) {
                        // Nested containers are created with newInstance, so the recorded class
                        // must be concrete and have a no-argument constructor.
                        value = toCollection((JSONObject) value, (Collection) type.newInstance(),
                                null);
                    } else if (type.isArray()) {
                        value =
                                toCollection((JSONObject) value, new ArrayList(),
                                        type.getComponentType());
                        value = ((Collection) value).toArray((Object[]) Array.newInstance(type.getComponentType(), 0));
                    } else if (Map.class.isAssignableFrom(type)) {
                        value = toMap((JSONObject) value, (Map) type.newInstance(), null);
                    } else if (value instanceof JSONObject) {
                        // Any other recorded type with an object value is rebuilt by toObject with
                        // that class, which also handles an encrypted envelope.
                        value = toObject((JSONObject) value, type);
                    }
                }
            } catch (Exception e) {
                throw new SystemException.JavaRuntimeException(
                        "Failed to deserialize from JSON to Map, name=" + key + ", type=" + type
                                + ", msg=" + e.getMessage(), e);
            }
            // Entries are added in jsonData's key order, so the resulting order depends on the
            // target map's own ordering.
            map.put(key, value);
        }
        return map;
    }

    private static <E> JSONObject toJSONObject(Collection<E> collection, boolean recordActualType) {
        if (collection == null) {
            return null;
        }
        JSONArray jsonData = new JSONArray();
        JSONArray jsonType = new JSONArray();
        for (E item : collection) {
            if (recordActualType) {
                // A null element still adds a slot to jsonType, keeping its indices aligned with
                // "json".
                jsonType.put(item != null ? item.getClass().getName() : ((String) null));
            }
            Object value = translateToJSONable(item, recordActualType);
            jsonData.put(value);
        }
        JSONObject json = new JSONObject();
        JSONUtil.put(json, "json", jsonData);
        // An empty collection, or recording turned off, leaves jsonType empty, and then the key is
        // left out.
        if (jsonType.length() > 0) {
            JSONUtil.put(json, "jsonType", jsonType);
        }

        return json;
    }

    private static Collection toCollection(JSONObject json, Collection collection, Class entryType) {
        if (json == null) {
            // Unlike toMap, a null envelope returns the given collection unchanged rather than
            // null.
            return collection;
        }
        if (collection == null) {
            throw new IllegalArgumentException("collection should not be NULL");
        }

        JSONArray jsonData;
        try {
            jsonData = json.getJSONArray("json");
        } catch (JSONException e) {
            throw new IllegalArgumentException(
                    "The JSON must be built using this JSONUtil.toJSONObject as well, msg="
                            + e.getMessage(), e);
        }
        JSONArray jsonType = json.optJSONArray("jsonType");
        for (int i = 0; i < jsonData.length(); i++) {
            Class type = entryType;
            try {
                // Each index uses entryType when given, else its recorded class; with neither,
                // translateFromJSON gets a null type and keeps the raw JSON value.
                if (type == null && jsonType != null && !jsonType.isNull(i)) {
                    String className = jsonType.getString(i);
                    type = Class.forName(className);
                }
                Object value = !jsonData.isNull(i) ? jsonData.opt(i) : null;
                // No entry type is passed further down, so elements nested inside an element are
                // typed only by that inner envelope's own jsonType.
                value = translateFromJSON(value, type, null);
                collection.add(value);
            } catch (Exception e) {
                throw new SystemException.JavaRuntimeException(
                        "Failed to deserialize from JSONArray, type=" + type + ", msg="
                                + e.getMessage(), e);
            }
        }

        return collection;
    }

    /**
     * Encrypts the value associated with key "json" in an JSONObject built using
     * {@link #toJSONObject(Object)}. <br>
     * <br>
     * The resulting JSONObject will hold:
     * <ul>
     * <li>The same key "class"</li>
     * <li>The same key "jsonType" (if any)</li>
     * <li>Key "encrypted" holds the encrypted value</li>
     * </ul>
     *
     * @param json
     */
    private static JSONObject encrypt(JSONObject json) {
        if (json == null) {
            return null;
        }
        JSONObject jsonData;
        try {
            jsonData = json.getJSONObject("json");
        } catch (JSONException e) {
            throw new IllegalArgumentException(
                    "The JSON must be built using this JSONUtil.toJSONObject as well, msg="
                            + e.getMessage(), e);
        }

        // The copy keeps "class" and "jsonType". Only the "json" text is encrypted under the
        // attribute-encryption key purpose, and it is stored as "encrypted" in place of "json".
        JSONObject encrypted = JSONUtil.copy(json);
        String result =
                J2seServerContext.getInstance().getCryptoService().encryptValue(
                        KeyInfo.Purpose.AttributeEncryption, jsonData.toString(),
                        "Protected By Mirage", null);
        JSONUtil.put(encrypted, "encrypted", result);
        encrypted.remove("json");

        return encrypted;
    }

    /**
     * If the JSONObject is encrypted, decrypt and replace the "encrypted" key with "json" key.
     *
     * @param json
     */
    private static JSONObject decrypt(JSONObject json) {
        // Input that is not encrypted is returned as is, so callers may call this without checking
        // first.
        if (json == null || json.isNull("encrypted")) {
            return json;
        }

        String encrypted = json.optString("encrypted");
        String result =
                J2seServerContext.getInstance().getCryptoService().decryptValue(
                        encrypted, "Protected By Mirage", null);

        JSONObject decrypted = JSONUtil.copy(json);
        try {
            // The decrypted text must parse as the JSON object that encrypt received; a parse
            // failure is wrapped.
            JSONUtil.put(decrypted, "json", new JSONObject(result));
        } catch (JSONException e) {
            throw new SystemException.JavaRuntimeException.JSONException(
                    "Failed to create JSONObject from json string, msg=" + e.getMessage(), e);
        }
        decrypted.remove("encrypted");

        return decrypted;
    }

    /**
     * Strings, numbers, booleans, enums, JSON values and null pass through unchanged; dates become
     * epoch milliseconds, and containers and other objects become nested envelopes.
     */
    private static Object translateToJSONable(Object obj, boolean recordActualType) {
        Object value = obj;
        if (value instanceof String) {
            ;
        } else if (value instanceof Date) {
            value = ((Date) value).getTime();
        } else if (value instanceof Number) {
            ;
        } else if (value instanceof Boolean) {
            ;
        } else if (value instanceof Enum) {
            ;
        } else if (value instanceof JSONObject) {
            ;
        } else if (value instanceof JSONArray) {
            ;
        } else if (value == null) {
            ;
        } else if (value instanceof Collection) {
            value = toJSONObject((Collection) value, recordActualType);
        } else if (value.getClass().isArray()) {
            // arrayToList reads by reflection, so primitive arrays work here, e.g. int[]{1,2}
            // becomes {"json":[1,2]} with jsonType ["java.lang.Integer","java.lang.Integer"] when
            // recording.
            value = toJSONObject(arrayToList(value), recordActualType);
        } else if (value instanceof Map) {
            value = toJSONObject((Map) value, recordActualType);
        } else {
            // Any other object goes through the public serializer, so it gets its own "class" key
            // and, when it applies, its own encryption.
            value = toJSONObject(value);
        }

        return value;
    }

    private static Object translateFromJSON(Object value, Class<?> type, Class<?> entryType)
            throws Exception {
        // The target type picks the conversion; a null value or a null type returns the value
        // unchanged, and so does any type no branch matches unless the value is a JSONObject.
        if (value != null && type != null) {
            if (Date.class.equals(type)) {
                value = new Date(((Number) value).longValue());
            } else if (String.class.equals(type)) {
                ;
            } else if (Integer.class.equals(type)) {
                value = ((Number) value).intValue();
            } else if (Long.class.equals(type)) {
                value = ((Number) value).longValue();
            } else if (Boolean.class.equals(type)) {
                ;
            } else if (JSONObject.class.equals(type)) {
                ;
            } else if (JSONArray.class.equals(type)) {
                ;
            } else if (type.isEnum()) {
                value = Enum.valueOf((Class) type, (String) value);
            } else if (Collection.class.isAssignableFrom(type)) {
                value =
                        toCollection((JSONObject) value, (Collection) type.newInstance(),
                                entryType);
            } else if (type.isArray()) {
                if (entryType == null) {
                    // Without an entry type, elements take the array's component type, e.g.
                    // numbers for an Integer[] are converted to Integer.
                    entryType = type.getComponentType();
                }
                value = toCollection((JSONObject) value, new ArrayList(), entryType);
                value = ((Collection) value).toArray((Object[]) Array.newInstance(type.getComponentType(), 0));
            } else if (Map.class.isAssignableFrom(type)) {
                value = toMap((JSONObject) value, (Map) type.newInstance(), entryType);
            } else if (value instanceof JSONObject) {
                JSONObject json = (JSONObject) value;
                // support encryption
                if (!json.isNull("encrypted")) {
                    // A nested object may have been encrypted on its own, and it must be decrypted
                    // before "class" can be read.
                    json = decrypt(json);
                }

                String className;
                try {
                    className = json.getString("class");
                } catch (JSONException e) {
                    throw new IllegalArgumentException(
                            "The JSON must be built using this JSONSerializer.toJSONObject as well, msg="
                                    + e.getMessage(), e);
                }
                Class<?> clazz;
                try {
                    clazz = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    throw new SystemException.JavaRuntimeException(
                            "Failed to get class with name=" + className + ", msg="
                                    + e.getMessage(), e);
                }
                /**
                 * to support using base class for declaration, we give higher priority to value declared with concrete sub
                 * class.
                 */
                type = type.isAssignableFrom(clazz) ? clazz : type;
                // The class named in the envelope replaces the declared type only when it is a
                // subtype; otherwise the declared type is used. toObject sees the already
                // decrypted envelope, so it does not decrypt again.
                value = toObject(json, type);
            }
        }

        return value;
    }

    private static List<Object> arrayToList(Object array) {
        // Elements are read by reflection, so both Object and primitive arrays work, with
        // primitives boxed.
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < Array.getLength(array); i++) {
            list.add(Array.get(array, i));
        }
        return list;
    }

    public static void main(String[] args) throws Exception {
    }
}
