/*
 * Groups named field values used as condition parameters, with each value wrapped in a BasicType.
 * put adds values and can be chained; the getters unwrap them and cast them to the type asked for.
 * The map is bound to XML through BasicTypeMapXmlAdapter. equals compares the name and the map,
 * and toString prints a nested form in parentheses.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.server.soap.dto.BasicTypeSoapMap;
import com.galtenex.am.server.soap.util.BasicTypeMapXmlAdapter;

import java.io.Serializable;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Container for a set of attribute-value pairs, which are used as parameters
 * for condition evaluation
 */
public class AntecedentTO implements ITransferObject {

	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String name;

	public AntecedentTO() {
	}

	public AntecedentTO(String name) {
		this.name = name;
	}

	@XmlJavaTypeAdapter(type = BasicTypeSoapMap.class, value = BasicTypeMapXmlAdapter.class)
	private HashMap<String, BasicType> fields = new HashMap<String, BasicType>();

	public String getName() {
		return name;
	}

	/**
	 * Replaces any earlier value for the same field and returns this, so calls can be chained.
	 */
	public AntecedentTO put(String field, Serializable value) {
		fields.put(field, new BasicType(value));
		return this;
	}

	public HashMap<String, BasicType> getFields() {
		return fields;
	}

	public Serializable getField(String name) {
		// A missing field gives null instead of failing on the unwrap.
		if (fields.get(name) == null) {
			return null;
		}
		return (Serializable) fields.get(name).getValue();
	}

	/**
	 * A stored value that is not a String throws ClassCastException; a missing field gives null.
	 */
	public String getFieldString(String field) {
		return (String) getField(field);
	}

	/**
	 * Only a stored Boolean.TRUE counts as true; a missing field, false or the string "true" all
	 * give false.
	 */
	public boolean getFieldBool(String field) {
		Object s = getField(field);
		return Boolean.TRUE.equals(s);
	}

	public int getFieldCount() {
		return fields.size();
	}

	@Override
	public boolean equals(Object o) {
		// The fields are compared as maps, so the order of entries does not matter.
		if (o instanceof AntecedentTO) {
			AntecedentTO a = (AntecedentTO) o;
			return name.equals(a.name) && fields.equals(a.fields);
		}

		return false;
	}

	@Override
	public String toString() {
		// For name "cond" with user="bob" this gives "(cond (user bob))"; fields appear in HashMap
		// iteration order.
		StringBuilder s = new StringBuilder("(").append(name).append(' ');
		for (String i : fields.keySet()) {
			String lbl = toString(getField(i));
			s.append('(').append(i).append(' ').append(lbl).append(')');
		}
		s.append(')');

		return s.toString();
	}

	/**
	 * A String[] is joined with spaces inside brackets, for example "[p q]". A null value prints
	 * as "null".
	 */
	public static String toString(Serializable val) {
		if (val instanceof String[]) {
			StringBuilder s = new StringBuilder("[");
			String[] vv = (String[]) val;
			for (int i = 0; i < vv.length; ++i) {
				if (i > 0)
					s.append(' ');
				s.append(vv[i]);
			}
			return s.append("]").toString();
		} else {
			return String.valueOf(val);
		}

	}
}
