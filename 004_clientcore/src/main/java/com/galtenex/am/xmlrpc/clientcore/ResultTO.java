/*
 * Wraps the result of a call, which holds a generic value, an optional workflow request stored as
 * a map, and a list of responses. Helpers turn those maps back into typed objects, and each getter
 * builds a new object on every call.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

@SuppressWarnings({"rawtypes","unchecked"})
public class ResultTO extends DataTransferObject {
	public ResultTO() {
	}
	
	public Object getValue() {
		return getObject("value");
	}
	
	public void  setValue(Object value) {
		set("value", value);
	}

	public WorkflowRequestTO getWorkflowRequest() {
		WorkflowRequestTO workflowRequest = new WorkflowRequestTO();
		workflowRequest.setFrom(getMap("workflowRequest"));
		return workflowRequest;
	}
	
	public void  setWorkflowRequest(WorkflowRequestTO value) {
		set("workflowRequest", value == null ? null : value.toMap());
	}
	
	// Returns a ChallengeTO only when the value is a Map whose "_class" entry equals the
	// ChallengeTO class name shown; any other value, including null, gives null.
	public ChallengeTO getChallenge() {
		Object value = getValue();
		if (value instanceof Map) {
			Map map = (Map) value;
			if ("com.galtenex.am.dto.bean.ChallengeTO".equals(map.get("_class"))) {
				ChallengeTO challenge = new ChallengeTO();
				challenge.setFrom(map);
				return challenge;
			}
		}
		return null;
	}
	
	public Map[] getAllResponses() {
		// Returns null when getObjects finds no responses; otherwise each element is cast to Map,
		// so an element that is not a map throws ClassCastException.
		Object[] objects = getObjects("responses");
		if (objects == null)
			return null;
		Map[] responses = new Map[objects.length];
		for (int i = 0; i < responses.length; i++) {
			responses[i] = (Map) objects[i];
		}
		return responses;
	}
}
