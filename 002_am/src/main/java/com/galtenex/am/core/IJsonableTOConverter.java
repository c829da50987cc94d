/*
 * Converts one kind of JSON-capable transfer object to and from an org.json JSONObject.
 */
package com.galtenex.am.core;

import com.galtenex.am.dto.bean.IJsonableTO;

import org.json.JSONObject;

public interface IJsonableTOConverter<E extends IJsonableTO> {
    public E convertToTransferObject(JSONObject jsonObject);
    public JSONObject convertToJson(E transferObject);
}
