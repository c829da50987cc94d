/*
 * Renders a BaseRuntimeException as JSON with the same keys as the checked-exception wrapper, so
 * either kind of fault reads the same way; set ignores its input.
 */
package com.galtenex.am.server.rest;

import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.exception.BaseRuntimeException;

import java.util.Map;

import org.json.JSONObject;

public class JsonBaseRuntimeException implements IJsonObject {
	private BaseRuntimeException xe;

	public JsonBaseRuntimeException(BaseRuntimeException x) {
		this.xe = x;
	}

	public JSONObject get() {
		JSONObject x = new JSONObject();
		JSONUtil.put(x, "code", xe.getCode());
		JSONUtil.put(x, "extendedCode", xe.getExtendedCode());
		JSONUtil.put(x, "extendedMessage", xe.getExtendedMessage());
		JSONUtil.put(x, "message", xe.getMessage());
		// Records the runtime class, so a subclass shows under its own name rather than
		// BaseRuntimeException.
		JSONUtil.put(x, "class", xe.getClass().getName());
		Map<String,BasicType> parms = xe.getParams();
		// Parameters are flattened with a "param." prefix; none are written when the map is null.
		if (parms != null) {
			for (Map.Entry<String,BasicType> ent : parms.entrySet())
				JSONUtil.put(x, "param."+ent.getKey(), ent.getValue());
		}
		return x;
	}

	public void set(JSONObject jo) {
	}
}
