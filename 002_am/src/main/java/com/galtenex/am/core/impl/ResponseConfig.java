/*
 * Stores a ResponseConfigTO's field and attribute response lists as one JSON object in the "_blob"
 * attribute. merge serializes both lists into "fields" and "attrs" arrays of short-keyed entries
 * (k response key, d delimiter, f field, e enabled, a attribute name). toTO parses them back into
 * a new transfer object, but only when the object is complete; otherwise both lists stay as the
 * constructor leaves them.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.ResponseConfigTO;
import com.galtenex.am.dto.bean.ResponseConfigTO.BaseObjectField;
import com.galtenex.am.dto.bean.ResponseConfigTO.ObjectAttribute;
import com.galtenex.am.dto.bean.ResponseConfigTO.ObjectField;
import com.galtenex.am.infra.BaseObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Response configuration for the persistence layer. The field and attribute
 * responses are stored as a JSON blob in the "_blob" attribute.
 * 
 */
public class ResponseConfig extends BaseObject {

	private static final long serialVersionUID = 1L;

	@Override
	public ObjectClass getObjectClass() {
		return ObjectClass.ResponseConfig;
	}

	@Override
	public BaseObjectTO toBaseObjectTO() {
		return toTO();
	}

	@Override
	public BaseObjectTO toTO() {
		ResponseConfigTO to = new ResponseConfigTO(super.toBaseObjectTO());
		updateTO(to);
		return to;
	}

	private void updateTO(ResponseConfigTO to) {
		if (isComplete()) {
			JSONObject json = getAttributeJSONValue("_blob");
			// A missing blob becomes an empty object, so both loops below run zero times and the
			// lists stay empty.
			if (json == null)
				json = new JSONObject();
			JSONArray arr;
			arr = json.optJSONArray("fields");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				JSONObject o = arr.optJSONObject(i);
				ObjectField f = new ObjectField();
				f.responseKey = o.optString("k");
				// An entry stored without "d" reads back with a comma delimiter.
				f.delimiter = o.optString("d", ",");
				// "f" is only written when a field is set
				String fieldName = o.optString("f");
				// valueOf throws IllegalArgumentException if the stored name matches no
				// BaseObjectField constant.
				f.field = fieldName.isEmpty() ? null : BaseObjectField.valueOf(fieldName);
				f.enabled = o.optBoolean("e");
				to.fieldResponses.add(f);
			}
			arr = json.optJSONArray("attrs");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				JSONObject o = arr.optJSONObject(i);
				ObjectAttribute f = new ObjectAttribute();
				f.responseKey = o.optString("k");
				f.delimiter = o.optString("d", ",");
				f.attributeName = o.optString("a");
				to.attributeResponses.add(f);
			}
		}
	}

	private JSONObject toJSON(ObjectField f) {
		JSONObject o = new JSONObject();
		JSONUtil.put(o, "k", f.responseKey);
		JSONUtil.put(o, "d", f.delimiter);
		// Leaving "f" out for a null field is what lets updateTO turn the empty string back into
		// null.
		if (f.field != null)
			JSONUtil.put(o, "f", f.field.name());
		JSONUtil.put(o, "e", f.enabled);
		return o;
	}

	@Override
	public void merge(ITransferObject to) {
		super.merge(to);
		ResponseConfigTO cfg = (ResponseConfigTO) to;
		// The blob is rebuilt from scratch on every merge, so entries missing from the incoming
		// transfer object are dropped, not kept.
		JSONObject json = new JSONObject();
		JSONArray arr = new JSONArray();
		JSONUtil.put(json, "fields", arr);
		for (ObjectField f : cfg.fieldResponses)
			arr.put(toJSON(f));
		arr = new JSONArray();
		JSONUtil.put(json, "attrs", arr);
		for (ObjectAttribute f : cfg.attributeResponses) {
			JSONObject o = new JSONObject();
			JSONUtil.put(o, "k", f.responseKey);
			JSONUtil.put(o, "d", f.delimiter);
			JSONUtil.put(o, "a", f.attributeName);
			arr.put(o);
		}
		setAttribute("_blob", json, AttributeTO.DataType.JSON);
	}
}
