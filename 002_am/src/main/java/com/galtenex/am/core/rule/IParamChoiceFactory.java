package com.galtenex.am.core.rule;

import com.galtenex.am.server.IServerContext;

import java.io.Serializable;
import java.util.Map;

/**
 * Object that supplies choice values and labels of a parameter in an antecedent or a 
 * consequent.
 */
public interface IParamChoiceFactory {

	/**
	 * Returns rows of {value, label}. lastOnCurrentPage is the last value already shown and
	 * supports paging, with up to limit rows.
	 */
	String[][] getChoiceValuesAndLabels(IServerContext cx, Serializable lastOnCurrentPage,int limit, Map<String, String> params);

	/**
	 * Maps stored values to display labels.
	 */
	Map<String, String> getValueLabelMap(IServerContext cx, String[] values, Map<String, String> params);

}
