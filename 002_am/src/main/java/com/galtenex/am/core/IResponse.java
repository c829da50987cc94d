/*
 * Named attribute bag for a response: values are stored and read by name as String, int, Date,
 * String array, boolean or Password, and getKeySet lists the names present.
 */
package com.galtenex.am.core;

import com.galtenex.am.dto.Password;

import java.util.Date;
import java.util.Set;

public interface IResponse {
	
	public void setAttribute (String attrName, String attrValue);
	public String getAttribute (String attrName);
	
	/**
	 * Secret values travel as Password rather than String and have their own getter and setter
	 * pair.
	 */
	public Password getSecureAttribute (String attrName);
	public void setSecureAttribute (String attrName, Password attrValue);
	
	// get attribute by parsing with the delimit
	public String getAttribute (String attrName, char delimit, char tokenIndex);
	
	/**
	 * Setters are overloaded on the value type, but getters carry the type in their names because
	 * Java cannot overload on return type alone.
	 */
	public void setAttribute (String attrName, int attrValue);
	public int getIntAttribute (String attrName);
	
	public void setAttribute (String attrName, Date attrValue);
	public Date getDateAttribute (String attrName);
	
	public void setAttribute (String attrName, String[] attrValues);
	public String[] getStringArrayAttribute (String attrName);
	
	public void setAttribute (String attrName, boolean attrValue);
	public boolean getBooleanAttribute (String attrName);
	
	public Set<String> getKeySet();
	/**
	 * This method gets the raw attribute without conversion.
	 */
	public Object getAttributeRaw(String attrName);
}
