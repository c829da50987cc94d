/*
 * Abstract instruction that carries one attribute and the values added to it. The constructor
 * copies uuid, name, target name and data type from an AttributeDefinitionBean into an
 * AttributeBean and stores that bean's map under "attribute". getAttribute builds a new bean from
 * that entry on every call. Each setValue overload reads the current typed array, appends one
 * element, and passes the longer array to a bean from getAttribute, so string, int, time and
 * boolean values stay in separate arrays.
 */
package com.galtenex.am.xmlrpc.idmcore;

import java.util.Date;
import java.util.Map;

public abstract class AbstractAttributeInstruction extends AbstractIdmInstruction {

	AbstractAttributeInstruction(AttributeDefinitionBean attrDef) {
		AttributeBean bean = new AttributeBean();
		bean.setUUID(attrDef.getUUID());
		bean.setName(attrDef.getName());
		bean.setTargetName(attrDef.getTargetName());
		bean.setDataType(attrDef.getDataType());
		
		$m.set("attribute", bean.toMap());
	}
	
	public AttributeBean getAttribute() {
		Map m = $m.getMap("attribute");
		AttributeBean bean = new AttributeBean();
		bean.setFrom(m);
		return bean;
	}
	
	/**
	 * Grows the string array by one and puts the new value last: for existing {"a","b"} and value
	 * "c" the result is {"a","b","c"}, and with no existing array it is {"c"}.
	 */
	public void setValue(String value) {
		String[] stringValues = getAttribute().getStringValues();
		String[] newValues;
		if (stringValues != null) {
			newValues = new String[stringValues.length + 1];
		} else {
			newValues = new String[1];
		}
		
		// The length check only skips an empty copy; a zero-length existing array still yields a
		// one-element result.
		if (stringValues != null && stringValues.length > 0) {
			System.arraycopy(stringValues, 0, newValues, 0, stringValues.length);
		}
		
		newValues[newValues.length -1] = value;
		
		getAttribute().setStringValues(newValues);
	}
	
	/**
	 * Same append scheme as the string overload, boxing the int into an Integer.
	 */
	public void setValue(int value) {
		Integer[] intValues = getAttribute().getIntValues();
		Integer[] newValues;
		if (intValues != null) {
			newValues = new Integer[intValues.length + 1];
		} else {
			newValues = new Integer[1];
		}
		
		if (intValues != null && intValues.length > 0) {
			System.arraycopy(intValues, 0, newValues, 0, intValues.length);
		}
		
		newValues[newValues.length -1] = new Integer(value);
		
		getAttribute().setIntValues(newValues);
	}
	
	public void setValue(Date value) {
		Date[] timeValues = getAttribute().getTimeValues();
		Date[] newValues;
		if (timeValues != null) {
			newValues = new Date[timeValues.length + 1];
		} else {
			newValues = new Date[1];
		}
		
		if (timeValues != null && timeValues.length > 0) {
			System.arraycopy(timeValues, 0, newValues, 0, timeValues.length);
		}
		
		newValues[newValues.length -1] = value;
		
		getAttribute().setTimeValues(newValues);
	}
	
	public void setValue(boolean value) {
		Boolean[] booleanValues = getAttribute().getBooleanValues();
		Boolean[] newValues;
		if (booleanValues != null) {
			newValues = new Boolean[booleanValues.length + 1];
		} else {
			newValues = new Boolean[1];
		}
		
		if (booleanValues != null && booleanValues.length > 0) {
			System.arraycopy(booleanValues, 0, newValues, 0, booleanValues.length);
		}
		
		newValues[newValues.length -1] = new Boolean(value);
		
		getAttribute().setBooleanValues(newValues);
	}

}
