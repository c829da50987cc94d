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
 * <code>ConsequentTO</code> represents a named consequent result.
 * A consequent has a number of fields, which can be anything.
 */
public class ConsequentTO implements ITransferObject {

	private static final long serialVersionUID = 1L;

	@XmlAttribute private String name;

	public ConsequentTO() {
	}

	public ConsequentTO(String name) {
		this.name = name;
	}

	@XmlJavaTypeAdapter(type=BasicTypeSoapMap.class, value=BasicTypeMapXmlAdapter.class)
	private HashMap<String, BasicType> fields = new HashMap<String, BasicType>();

	public String getName() {
		return name;
	}

	public HashMap<String, BasicType> getFields() {
		return fields;
	}

	/**
	 * Add a consequent field named <code>field</code> with value of <code>val</code>.
	 * @param field -- a consequent field
	 * @param val -- the field value
	 * @return the consequent instance itself
	 */
	public ConsequentTO put(String field, Serializable val) {
		fields.put(field, new BasicType(val));
		return this;
	}

	/**
	 * Get the value of a field, which can be a string, a string array, or even null.
	 * @param field -- name of a field
	 * @return the value of the field named <code>field</code>
	 */
	public Serializable getField(String field) {
		// The stored value is cast to Serializable; a missing field yields null.
		return fields.get(field)==null? null :(Serializable) fields.get(field).getValue();
	}

	/**
	 * Get field value of type String
	 * @param field -- a string field
	 * @return a <code>String</code> object if the string field exists, otherwise <code>null</code>
	 */
	public String getFieldString(String field) {
		// Throws ClassCastException if the field holds a non-string value such as a string array.
		return (String) getField(field);
	}

	/**
	 * Get field value of type boolean
	 * @param field -- a string field
	 * @return if the boolean value exists, return it, otherwise return <code>false</code>
	 */
	public boolean getFieldBool (String field) {
		BasicType value = fields.get(field);
		// A missing field reads as false.
		return value != null ? value.getBooleanValue() : false;
	}


	/**
	 * Get count of fields within this consequent
	 * @return the number of fields
	 */
	public int getFieldCount() {
		return fields.size();
	}

	@Override
	public boolean equals(Object other) {
		// Throws NullPointerException if this consequent has a null name; a null other is never
		// equal.
		if (other instanceof ConsequentTO) {
			ConsequentTO cto = (ConsequentTO) other;
			return
				name.equals(cto.name) &&
				fields.equals(cto.fields);
		}
		else
			return false;
	}

	@Override
	public String toString() {
		// Produces forms like "(name (field value)\n)", one line per field.
		StringBuilder sb = new StringBuilder("(").append(name).append(' ');
		for (String field : fields.keySet()) {
			sb.append('(').append(field).append(' ').append(toString(getField(field))).append(")\n");
		}
		sb.append(')');
		return sb.toString();
	}

	/**
	 * Get a string representation of the given serializable object.
	 * String arrays are written as their space-separated items in brackets.
	 * @param val
	 * @return the string representation
	 */
	static String toString(Serializable val) {
		// A string array prints as its items in brackets, separated by spaces, e.g. "[a b]".
		if (val instanceof String[]) {
			StringBuilder sb = new StringBuilder("[");
			String[] values = (String[]) val;
			for (int i=0; i<values.length; i++) {
				if (i > 0)
					sb.append(' ');
				sb.append(values[i]);
			}
			return sb.append("]").toString();
		}
		else {
			// A null value prints as "null".
			return String.valueOf(val);
		}
	}
}
