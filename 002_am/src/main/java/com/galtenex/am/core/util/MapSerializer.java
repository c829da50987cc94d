/*
 * Converts transfer objects to and from the nested maps, arrays and scalars carried by XML-RPC,
 * and turns exceptions into XML-RPC faults. On the way out, translateToXmlRpcType walks a value
 * recursively and hands each ITransferObject to toMap, which reads its @Property fields by
 * reflection and records the concrete class under "_class". On the way in, convertFromXmlRpcType
 * picks a branch from the target type and builds transfer objects from "_class". It fills their
 * fields through setBaseObjectTOFields and setField, which call back into it for nested values. A
 * Long field travels twice, narrowed to an int and as a string under its name plus "_L_", and for
 * long fields the reader prefers the string. handleException logs a throwable and always rethrows
 * it as an XmlRpcException whose message comes from buildFaultString.
 */
package com.galtenex.am.core.util;

import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeDefinitionTO;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.ESSOApplicationGroupTO;
import com.galtenex.am.dto.bean.ESSOApplicationTO;
import com.galtenex.am.dto.bean.ESSOResourceTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.GroupTO;
import com.galtenex.am.dto.bean.HousekeepingTaskTO;
import com.galtenex.am.dto.bean.IJsonableTO;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.LoginModuleTO;
import com.galtenex.am.dto.bean.LookupModuleTO;
import com.galtenex.am.dto.bean.NAFTokenRequestTO;
import com.galtenex.am.dto.bean.PolicyTO;
import com.galtenex.am.dto.bean.Property;
import com.galtenex.am.dto.bean.UserStoreTO;
import com.galtenex.am.dto.bean.UserTO;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.ClassUtil;
import com.galtenex.am.util.hsm.HostCommException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public class MapSerializer {

	static Logger logger = Logger.getLogger(MapSerializer.class);

	private static Map<String, ?> toMap(Object to) {
        if (to == null) {
			return null;
		}
        Map<String,Object> map = new HashMap<String,Object>();;
        map.put("_class", to.getClass().getName());
        List<Field> fields = ClassUtil.getAllFieldsHavingAnnotations(to.getClass(), Property.class);
		for (Field field: fields) {
			Property anno = field.getAnnotation(Property.class);
			logger.trace(" .... field " + field.getName() + " -> " + anno);
			if (anno == null) {
				continue;
			}
			String name = anno.name();
			anno.recordActualType();

			if ("".equals(name)) {
				name = field.getName();
			}
			try {
				field.setAccessible(true);
				Object value = field.get(to);
				field.setAccessible(false);
				Object v2 = translateToXmlRpcType(value);
				logger.trace(" .... translate " + name + " -> " + value);

				// Fields whose translation is null are left out of the map rather than stored as
				// null, so on the way back the reader finds no key and leaves that field
				// untouched.
				if (v2 != null) {
					map.put(name, v2);
				}
				// Longs are narrowed to int by translateToXmlRpcType, so the exact value is also
				// kept as a string: for 5000000000L the map gets 705032704 under the name and
				// "5000000000" under name + "_L_", and setBaseObjectTOFields reads the latter
				// back.
				if (value instanceof Long) {
					map.put(name + "_L_", value.toString());
				}
			} catch (Exception e) {
				throw new SystemException.JavaRuntimeException("Failed to serialize to Map, msg=" + e.getMessage(), e);
			}
		}

		// The handler hook runs after every field is in the map, so it can add, replace or remove
		// entries before the map is returned.
		if (to instanceof ITransferObject.IMapSerializationHandler) {
			((ITransferObject.IMapSerializationHandler)to).serialized(map);
		}

		return map;
	}

	/**
	 * Returns the attribute's object value as is, or null for a null attribute.
	 */
	public static Object getValue(AttributeTO attr) {
		if (attr == null) {
			return null;
		}
		return attr.getObjectValue();
	}

	/**
	 * Recursively maps a Java value onto the types XML-RPC carries. Integer, String, Double,
	 * Boolean, Date and byte[] pass through; Long becomes Integer and Character a one-character
	 * String. Arrays and collections become Object arrays and maps become new maps. Enums become
	 * their toString and transfer objects become nested maps via toMap. Null becomes null, and any
	 * other class throws SystemException.JavaRuntimeException.
	 */
	public static Object translateToXmlRpcType(Object obj) {
		if (obj instanceof Integer) {
			return obj;
		}
		if (obj instanceof Long) {
			// intValue keeps only the low 32 bits, so values outside the int range come out
			// different.
			return new Integer(((Long) obj).intValue());
		}
		if (obj instanceof String) {
			return obj;
		}
		if (obj instanceof Double) {
			return obj;
		}
		if (obj instanceof Boolean) {
			return obj;
		}
		if (obj instanceof Date) {
			return obj;
		}
		if (obj instanceof byte[]) {
			return obj;
		}
		if (obj instanceof Character) {
			return new String(new char[] { (Character)obj } );
		}
		if (obj instanceof BasicType) {
			BasicType b = (BasicType) obj;
			return translateToXmlRpcType(b.getValue());
		}
		// The attribute's object value is returned without being translated further.
		if (obj instanceof AttributeTO) {
			AttributeTO a = (AttributeTO) obj;
			return MapSerializer.getValue(a);
		}
		// Only reference-type arrays match here; primitive arrays other than byte[] fall through
		// to the exception below.
		if (obj instanceof Object[]) {
			Object[] v1 = (Object[]) obj;
			Object[] v2 = new Object[v1.length];
			for (int i = 0; i < v1.length; i++) {
				v2[i] = translateToXmlRpcType(v1[i]);
			}
			return v2;
		}
		// Keys are taken to be Strings; entries whose value translates to null are dropped, and
		// the result is always a new HashMap.
		if (obj instanceof Map<?,?>) {
			Map<String,Object> m1 = (Map<String,Object>) obj;
			Map<String,Object> m2 = new HashMap<String,Object>();
			for (String key : m1.keySet()) {
				Object v = MapSerializer.translateToXmlRpcType(m1.get(key));
				if (v != null) {
					m2.put(key, v);
				}
			}
			return m2;
		}
		// Collections are checked after maps and arrays and come out as Object arrays, so their
		// collection type is not kept.
		if (obj instanceof Collection) {
			Collection c = (Collection) obj;
			return translateToXmlRpcType(c.toArray());
		}
		if (obj != null) {
			if (obj.getClass().isEnum()) {
				return obj.toString();
			} else if (ITransferObject.class.isAssignableFrom(obj.getClass())) {
				return MapSerializer.toMap(obj);
			} else {
				throw new SystemException.JavaRuntimeException("Don't know how to translate to XMLRPC type for class " + obj.getClass());
			}
		}
		return null;
	}

	/**
	 * Each typed reader below passes no element type and casts the result; when the map carries
	 * "_class", a subclass of the named type may be built instead.
	 */
	public static Criterion toCriterionTO(Map map) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
		return (Criterion) convertFromXmlRpcType(Criterion.class, null, map);
	}

	public static ESSOApplicationTO toESSOApplicationTO(Map map) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
		return (ESSOApplicationTO) convertFromXmlRpcType(ESSOApplicationTO.class, null, map);
	}

	public static ESSOApplicationGroupTO toESSOApplicationGroupTO(Map map) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
		return (ESSOApplicationGroupTO) convertFromXmlRpcType(ESSOApplicationGroupTO.class, null, map);
	}

	public static ESSOResourceTO toESSOResourceTO(Map map) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
		return (ESSOResourceTO) convertFromXmlRpcType(ESSOResourceTO.class, null, map);
	}

	public static NAFTokenRequestTO toNAFTokenRequestTO(Map map) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
		return (NAFTokenRequestTO) convertFromXmlRpcType(NAFTokenRequestTO.class, null, map);
	}

	public static GroupTO toGroupTO(Map map) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
		return (GroupTO) convertFromXmlRpcType(GroupTO.class, null, map);
	}

	/**
	 * Every element must be a Map, or the cast throws ClassCastException.
	 */
	public static GroupTO[] toGroupTOArray(Object[] maps) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
		GroupTO[] result = new GroupTO[maps.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = toGroupTO((Map)maps[i]);
		}
		return result;
	}

	public static UserTO toUserTO(Map map) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
		return (UserTO) convertFromXmlRpcType(UserTO.class, null, map);
	}

	public static UserTO[] toUserTOArray(Object[] maps) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
		UserTO[] result = new UserTO[maps.length];
		for (int i = 0; i < result.length; i++){
			result[i] = toUserTO((Map)maps[i]);
		}
		return result;
	}

	public static UserStoreTO toUserStoreTO(Map map) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
		return (UserStoreTO) convertFromXmlRpcType(UserStoreTO.class, null, map);
	}

	public static PolicyTO toPolicyTO(Map map) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
		return (PolicyTO) convertFromXmlRpcType(PolicyTO.class, null, map);
	}

	public static BaseObjectTO toBaseObjectTO(Map map) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
		return (BaseObjectTO) convertFromXmlRpcType(BaseObjectTO.class, null, map);
	}

	public static LoginModuleTO toLoginModuleTO(Map map) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
		return (LoginModuleTO) convertFromXmlRpcType(LoginModuleTO.class, null, map);
	}

	public static LookupModuleTO toLookupModuleTO(Map map) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
		return (LookupModuleTO) convertFromXmlRpcType(LookupModuleTO.class, null, map);
	}

	public static HousekeepingTaskTO toHousekeepingTaskTO(Map map) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
		return (HousekeepingTaskTO) convertFromXmlRpcType(HousekeepingTaskTO.class, null, map);
	}

	static void setBaseObjectTOFields(ITransferObject obj, Map map) {
		List<Field> fields = ClassUtil.getAllFieldsHavingAnnotations(obj.getClass(), Property.class);
		for (Field field: fields) {
			Property anno = field.getAnnotation(Property.class);
			logger.trace(" .... field " + field.getName() + " -> " + anno);
			if (anno == null) {
				continue;
			}
			String name = anno.name();
			anno.recordActualType();
			Class entryType = anno.entryType();
			Class type = anno.type();

			if ("".equals(name)) {
				name = field.getName();
			}
			try {
				// For long and Long fields the exact string written by toMap under name + "_L_"
				// takes precedence over the narrowed int, and the loop moves on without reading
				// the plain key.
				if ((field.getType() == long.class || field.getType() == Long.class) && map.get(name + "_L_") != null) {
					field.setAccessible(true);
					long lv = Long.parseLong(map.get(name + "_L_").toString());
					field.set(obj, lv);
					field.setAccessible(false);
					continue;
				}
				if (map.get(name) != null) {
					field.setAccessible(true);
					setField(field, type, obj, map.get(name), entryType);
					field.setAccessible(false);
				}
			} catch (Exception e) {
				String msg = "Failed to deserialize field " + field.getName() + " in object " + obj.getClass() + ", type=" + type + ", entryType=" + entryType;
				logger.error(msg, e);
				throw new SystemException.JavaRuntimeException(msg + ", msg=" + e.getMessage(), e);
			}			
		}
	}

	/**
	 * A given class is instantiated directly through its no-argument constructor; otherwise
	 * "_class" is resolved and must name an ITransferObject. Returns null when neither is
	 * available.
	 */
	static ITransferObject newBaseObjectTO(Class fieldType, Map map) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
		if (fieldType != null) {
			return (ITransferObject) fieldType.newInstance();
		}
		String c = (String) map.get("_class");
		if (c != null) {
			return (ITransferObject) resolveClass(c, ITransferObject.class).newInstance();
		}
		return null;
	}

	/**
	 * Loads the class without initializing it, through this class's loader, and reports any class
	 * not assignable to expectedType as ClassNotFoundException, so a "_class" value can only
	 * produce subtypes of what the caller expects.
	 */
	private static Class resolveClass(String name, Class expectedType) throws ClassNotFoundException {
		Class cl = Class.forName(name, false, MapSerializer.class.getClassLoader());
		if (!expectedType.isAssignableFrom(cl)) {
			throw new ClassNotFoundException("Class " + name + " is not a " + expectedType.getName());
		}
		return cl;
	}

	/**
	 * Throws and catches an exception only to print the current call stack, headed by msg, to
	 * standard error; the logger gets just a fixed marker line.
	 */
	static void stackTrace(String msg) {
		try {
			throw new RuntimeException(msg);
		} catch (Exception e) {
			logger.error("stackTrace .... ");
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Converts a value received over XML-RPC to targetType, with elmType naming the element type
	 * of maps and collections. xmlrpcValue must not be null, since its class is read first.
	 * Branches are tried in order and the first match wins. A target that no branch handles is
	 * logged as a warning and gives null, which setField treats as leaving the field alone.
	 */
	public static Object convertFromXmlRpcType(Class targetType, Class elmType, Object xmlrpcValue) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
	
		Class targetClass = targetType;
		Class valueClass  = xmlrpcValue.getClass();

		if (targetClass.equals(String.class)) {
			return xmlrpcValue.toString();
		}
		// Dates, doubles and ints are returned unchanged, without checking that the value really
		// has that type.
		if (Date.class.equals(targetClass)) {
			return xmlrpcValue;
		}
		if (double.class.equals(targetClass) || Double.class.equals(targetClass)) {
			return xmlrpcValue;
		}
		if (int.class.equals(targetClass) || Integer.class.equals(targetClass)) {
			return xmlrpcValue;
		}
		// Numbers are returned as received, not converted: a Long target fed an Integer gets the
		// Integer back.
		if (long.class.equals(targetClass) && Number.class.isAssignableFrom(valueClass)) {
			return xmlrpcValue;
		}
		if (Number.class.isAssignableFrom(targetClass) && Number.class.isAssignableFrom(valueClass)) {
			return xmlrpcValue;
		}
		// Elements are turned into strings with "" + element, so a null element becomes "null".
		if (targetClass.equals(String[].class) && valueClass.isAssignableFrom(Object[].class)) {
			Object[] o = (Object[]) xmlrpcValue;
			String[] s = new String[o.length];
			for (int i = 0; i < s.length; i++) {
				s[i] = "" + o[i];
			}
			return s;
		}
		if (boolean.class.equals(targetClass) || Boolean.class.equals(targetClass)) {
			return xmlrpcValue;
		}
		if (char.class.equals(targetClass) || Character.class.equals(targetClass)) {
			// An empty string here throws StringIndexOutOfBoundsException.
			return xmlrpcValue.toString().charAt(0);
		}
		if (byte[].class.equals(targetClass) && byte[].class.equals(valueClass)) {
			return xmlrpcValue;
		}
		// Each value is converted to elmType, or to its own class when elmType is null or Object.
		// With AttributeTO as the element type, the entry becomes an untyped, unencrypted
		// attribute named by its key. Values that convert to null are dropped.
		if (Map.class.isAssignableFrom(targetClass) && Map.class.isAssignableFrom(valueClass)) {
			Map<String, ?> v1 = (Map) xmlrpcValue;
			Map<String, Object> v2 = new HashMap<String, Object>();
			for (String k : v1.keySet()) {
				Object value = v1.get(k);				
				Class elmType2 = elmType != null? elmType : value.getClass();
				if (Object.class.equals(elmType)) {
					elmType2 = value.getClass();
				}				
				Object conv = AttributeTO.class.equals(elmType2) ? toAttributeTO(k, value, null, AttributeTO.EncryptionFlag.NO) : convertFromXmlRpcType(elmType2, null, value);
				if (conv != null) {
					v2.put(k, conv);
				}
			}
			return v2;
		}
		// A map is read as a Password and an array as a String array; anything else is wrapped as
		// received.
		if (BasicType.class.isAssignableFrom(targetType)) {
			Object btvalue;
			if (xmlrpcValue instanceof Map) {
				btvalue = (Password)convertFromXmlRpcType(Password.class, null, xmlrpcValue);
			} else if (xmlrpcValue instanceof Object[]) {
				Object[] oo = (Object[]) xmlrpcValue;
				String[] ss = new String[oo.length];
				for (int i = 0; i <oo.length; i++) {
					ss[i] = "" + oo[i];
				}
				btvalue = ss;
			} else {
				btvalue = xmlrpcValue;
			}
			BasicType bt = new BasicType(btvalue);
			return bt;
		}
		// "_class" may name a subclass of the target, checked by resolveClass; without it the
		// target itself is built. Fields are set before the attributes pass, so the attribute
		// definitions read there are the ones just deserialized.
		if (ITransferObject.class.isAssignableFrom(targetClass) && Map.class.isAssignableFrom(valueClass)) {
			Map map = (Map) xmlrpcValue;
			Class cl;
			if (map.get("_class") == null) {
				cl = targetClass;
			} else {
				cl = resolveClass((String) map.get("_class"), targetClass);
			}
			ITransferObject o = newBaseObjectTO(cl, (Map) xmlrpcValue);
			setBaseObjectTOFields(o, map);
			if (o instanceof BaseObjectTO && map.get("attributes") instanceof Map) {
				// attributes take the data type and encryption of the definitions sent with them
				Map attrs = (Map) map.get("attributes");
				// Only attribute names that have a definition are rebuilt, replacing any entry of
				// the same name already in the object's attributes map.
				for (AttributeDefinitionTO d : ((BaseObjectTO) o).getAttributeDefinitions().values()) {
					if (attrs.get(d.getName()) != null) {
						((BaseObjectTO) o).getAttributes().put(d.getName(), toAttributeTO(d.getName(), attrs.get(d.getName()), d.getDataType(), d.getEncryptionFlag()));
					}
				}
			}
			// The deserialized hook runs last, on the fully populated object.
			if (o instanceof ITransferObject.IMapSerializationHandler) {
				((ITransferObject.IMapSerializationHandler)o).deserialized(map);
			}
			return o;
		}
		// The target must be a concrete collection class, since it is instantiated with
		// newInstance; an interface such as List throws InstantiationException. Elements that
		// convert to null are skipped.
		if (Collection.class.isAssignableFrom(targetClass) && Object[].class.equals(valueClass)) {
			Collection col = (Collection) targetClass.newInstance();
			Object[] vals = (Object[]) xmlrpcValue;
			for (int i = 0; i < vals.length; i++) {
				// an element map that names its own class (a Junction's criteria) is read as that class
				boolean typed = Object.class.equals(elmType) && vals[i] instanceof Map && ((Map) vals[i]).get("_class") != null;
				Object v = convertFromXmlRpcType(typed ? ITransferObject.class : elmType, null, vals[i]);
				if (v != null) {
					col.add(v);
				}
			}
			return col;
		}
		// Matches by constant name; a name with no such constant throws IllegalArgumentException.
		if (targetClass.isEnum()) {
			return Enum.valueOf(targetClass, xmlrpcValue.toString());
		}
		if (targetClass == Serializable.class && Serializable.class.isAssignableFrom(valueClass)) {
			return xmlrpcValue;
		}
		logger.warn(" - - - - - dont know how to convert target type " + targetClass + " from " + valueClass + " in fld");
		return null;
	}

	/**
	 * An attribute of a BaseObjectTO's attributes map, named by its key; without a data type, the
	 * one translateToXmlRpcType gave its value.
	 */
	static AttributeTO toAttributeTO(String name, Object value, AttributeTO.DataType type, AttributeTO.EncryptionFlag encryption) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
		// With no type given, Integer 7 becomes LONG, a Date becomes TIMESTAMP, {"a","b"} becomes
		// MULTISTRING, and a String or a map becomes STRING; Boolean is tested before Number.
		if (type == null) {
			type = value instanceof Boolean ? AttributeTO.DataType.BOOLEAN
				: value instanceof Number ? AttributeTO.DataType.LONG
				: value instanceof Date ? AttributeTO.DataType.TIMESTAMP
				: value instanceof Object[] ? AttributeTO.DataType.MULTISTRING : AttributeTO.DataType.STRING;
		}
		// Arrays are stored as String arrays, and a map is turned into a transfer object only when
		// the type is JSON; other values are kept as received.
		Object v = value instanceof Object[] ? convertFromXmlRpcType(String[].class, null, value)
				: value instanceof Map && type == AttributeTO.DataType.JSON ? convertFromXmlRpcType(IJsonableTO.class, null, value) : value;
		return new AttributeTO(null, EnumConstant.ObjectClass.BaseObject, name, v, type, encryption);
	}

	/**
	 * The annotation's type decides the conversion unless it is null or Object, in which case the
	 * field's declared type is used. A null conversion result leaves the field unchanged, and the
	 * caller must have made the field accessible.
	 */
	static void setField(Field field, Class fieldType, Object o, Object value, Class entryType) throws IllegalArgumentException, IllegalAccessException, InstantiationException, ClassNotFoundException {
		if (fieldType == null || fieldType.equals(Object.class)) {
			fieldType = field.getType();
		}
		Object v = convertFromXmlRpcType(fieldType, entryType, value);
		logger.trace(" - setField " + field.getName() + ' ' + fieldType + " entrytype=" + entryType + " to " + value + ' ' + value.getClass() + " -> " + v);
		
		if (v != null) {
			field.set(o, v);
		}
	}

	/**
	 * Appends name=value with both parts URL-encoded as UTF-8, prefixed by '&' unless buf is
	 * empty; a null name or value appends nothing. For example "msg" and "a b&c" become
	 * "msg=a+b%26c".
	 */
	public static void urlEncode(StringBuffer buf, String name, String value) {
		try {
			if (name == null || value == null) {
				return;
			}
			if (buf.length() > 0) {
				buf.append('&');
			}
			buf.append(URLEncoder.encode(name, "UTF-8"));
			buf.append('=');
			buf.append(URLEncoder.encode(value, "UTF-8"));			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the fault message as URL-encoded pairs. Class and message are always included. For
	 * the two base exception types it adds code, extended code and message, message label, one
	 * "msgArg" pair per argument in order and one "param.<key>" pair per parameter. Null fields
	 * such as a null message are omitted by urlEncode, while a null parameter value is written as
	 * "null".
	 */
	public static String buildFaultString(Throwable t) {
		StringBuffer buf = new StringBuffer();
		if (t instanceof BaseException) {
			BaseException e = (BaseException) t;
			urlEncode(buf, "class", t.getClass().getName());
			urlEncode(buf, "message", t.getMessage());
			urlEncode(buf, "code", "" + e.getCode());
			urlEncode(buf, "extendedCode", "" + e.getExtendedCode());
			urlEncode(buf, "extendedMessage", e.getExtendedMessage());
			urlEncode(buf, "msgLabel", e.getMessageLabel());
			List<String> args = e.getMessageArgs();
			if (args != null) {
				for(String a : args) {
					urlEncode(buf, "msgArg", a);
				}
			}
			for(String pkey : e.getParams().keySet()) {
				BasicType pval = e.getParams().get(pkey);
				urlEncode(buf, "param." + pkey, "" + pval.getValue());
			}
		} else if (t instanceof BaseRuntimeException) {
			BaseRuntimeException e = (BaseRuntimeException) t;
			urlEncode(buf, "class", t.getClass().getName());
			urlEncode(buf, "message", t.getMessage());
			urlEncode(buf, "code", "" + e.getCode());
			urlEncode(buf, "extendedCode", "" + e.getExtendedCode());
			urlEncode(buf, "extendedMessage", e.getExtendedMessage());
			urlEncode(buf, "msgLabel", e.getMessageLabel());
			List<String> args = e.getMessageArgs();
			if (args != null) {
				for(String a : args) {
					urlEncode(buf, "msgArg", a);
				}
			}
			for(String pkey : e.getParams().keySet()) {
				BasicType pval = e.getParams().get(pkey);
				urlEncode(buf, "param." + pkey, "" + pval.getValue());
			}
		} else {
			urlEncode(buf, "class", t.getClass().getName());
			urlEncode(buf, "message", t.getMessage());
		}
		// The login-failure counters are appended after the general pairs.
		if (t instanceof AuthenticationException.VerificationFailed) {
			AuthenticationException.VerificationFailed e = (AuthenticationException.VerificationFailed)t;
			urlEncode(buf, "badLoginCount", String.valueOf(e.getBadLoginCount()));
			urlEncode(buf, "lastTry", String.valueOf(e.isLastTry()));
			urlEncode(buf, "badLoginCountForChgPwd", String.valueOf(e.getBadLoginCountForChgPwd()));
		} else if (t instanceof AuthenticationException.DeniedByPolicyMaxFailedAttemptsReached) {
			AuthenticationException.DeniedByPolicyMaxFailedAttemptsReached e = (AuthenticationException.DeniedByPolicyMaxFailedAttemptsReached)t;
			urlEncode(buf, "badLoginCount", String.valueOf(e.getBadLoginCount()));			
		}
		return buf.toString();
	}
	
	
	/**
	 * log returns true when the handler has logged the throwable itself, which stops
	 * handleException from logging it again.
	 */
	public static interface IExceptionHandler {
		public boolean log(Logger logger, Throwable t);
	}
	
	public static void handleException(Throwable t) throws XmlRpcException {
		handleException(t, null);
	}
	
	/**
	 * Never returns normally: XmlRpcException is rethrown unchanged, and every other throwable
	 * becomes an XmlRpcException carrying a fault code, the buildFaultString message and the
	 * throwable as cause.
	 */
	public static void handleException(Throwable t, IExceptionHandler handler) throws XmlRpcException {
		String msg;
		int code;
		HostCommException hce;
		boolean logged = false;
		if (handler != null) {
			logged = handler.log(logger, t);
		}
		if (t instanceof HostCommException) {
			hce = (HostCommException) t;
			if (!logged) logger.error("HostCommException", hce);
			code = hce.getCode();
			msg = MapSerializer.buildFaultString(hce);
		} else if (t.getCause() instanceof HostCommException) {
			hce = (HostCommException) t.getCause();
			if (!logged) logger.error("HostCommException", hce);
			code = hce.getCode();
			msg = MapSerializer.buildFaultString(hce);
		} else if (t instanceof BaseException) {
			// These routine authentication failures are logged as a warning without a stack trace.
			if (t instanceof AuthenticationException.VerificationFailed || t instanceof AuthenticationException.OldPasswordNotMatched || t instanceof AuthenticationException.PasswordReusedNotAllowed) {
				if (!logged) logger.warn("BaseException - " + t.getClass().getSimpleName());
			} else if (t instanceof HostCommException) {
				if (!logged) logger.error("HostCommException", t);
			} else {
				if (!logged) logger.warn("BaseException", t);
			}
			BaseException e = (BaseException) t;
			code = e.getCode();
			msg = MapSerializer.buildFaultString(e);
		} else if (t instanceof BaseRuntimeException) {
			if (!logged) logger.warn("BaseRuntimeException", t);
			BaseRuntimeException e = (BaseRuntimeException) t;
			code = ((BaseRuntimeException)t).getCode();
			msg = MapSerializer.buildFaultString(e);
		} else if (t instanceof XmlRpcException) {
			//this is rethrown without logging
			throw (XmlRpcException)t;
		} else {
			// Throwables outside the known hierarchies get fault code 500.
			code = 500;
			msg = MapSerializer.buildFaultString(t);
			if (!logged) {logger.error("Unhandled exception", t);}
		}
		throw new XmlRpcException(code, msg, t);
	}

	/**
	 * Accepts three shapes: a nested "InstructionBeanMap", a flattened form counted by
	 * "instructions", or the map itself. The flattened form is rewritten in place, so the caller's
	 * map changes: with instructions=2, instruction0 and instruction1 are removed and put in order
	 * into an array under "listOfInstructions". A missing instructionN leaves a null slot.
	 */
	public static InstructionBean toInstructionBean(Map instruction) {
        InstructionBean bean = new InstructionBean();
        if (instruction.get("InstructionBeanMap") instanceof Map) {
            bean.init((Map)instruction.get("InstructionBeanMap"));
        } else if (instruction.get("instructions") instanceof Integer) {
            int total = ((Integer)instruction.get("instructions")).intValue();
            Object[] oo = new Object[total];
            for (int i = 0; i < total; i++) {
                String key = "instruction" + i;
                oo[i] = instruction.get(key);
                instruction.remove(key);
            }
            instruction.remove("instructions");
            instruction.put("listOfInstructions", oo);
            bean.init(instruction);
        } else {
            bean.init(instruction);
        }
        return bean;
    }
}
