package com.galtenex.am.dto.ui;

import java.io.Serializable;
import java.util.Set;

/**
 * Interface for UI definition classes
 */
public interface UIDefinition extends Serializable
{
	/**
	 * Retrieves the value of a named parameter
	 * 
	 * @param name
	 *            a String specifying the name of the parameter
	 * @return a String representing the single value of the parameter
	 */
	public String getParam(String name);

	/**
	 * Returns a set containing all the names of the parameters stored in this object
	 * 
	 * @return a set with the names of the parameters. If this definition object has no parameters, returns an empty set
	 */
	public Set<String> getParamNames();
}
