/*
 * Holds workflow output as named fields, with per-function results in a map stored under the
 * functionResults field. That map is created on first access and then reused, so later reads and
 * writes share it.
 */
package com.galtenex.am.core.workflow;

import com.galtenex.am.core.FieldBasedObject;

import java.util.HashMap;
import java.util.Map;

public class WorkflowResult extends FieldBasedObject {

	public static final String FIELD_functionResults = "functionResults";

	public WorkflowResult setField(String name, Object value) {
		setFieldInternal(name, value);
		return this;
	}

	/**
	 * Looks up by the class's fully qualified name, so only results stored under cls.getName() are
	 * found; any other key gives null.
	 */
	public Object getFunctionResult(Class<?> function) {
		return getFunctionResultInternal().get(function.getName());
	}

	public WorkflowResult setFunctionResult(String functionName, Object result) {
		getFunctionResultInternal().put(functionName, result);
		return this;
	}

	private Map<String, Object> getFunctionResultInternal() {
		Map<String, Object> map = getFieldAndCast(FIELD_functionResults);
		if (map == null) {
			map = new HashMap<String, Object>();
			setField(FIELD_functionResults, map);
		}
		return map;
	}

}
