/*
 * Maps a base object info bean to and from JSON. get copies the identity, audit, class, status and
 * attribute fields, nesting attributes in their own object; set reads back only the identity and
 * parent fields plus attributes, leaving audit and status fields unchanged.
 */
package com.galtenex.am.server.rest;

import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.bean.BaseObjectInfoBean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JsonBaseObjectInfoBean implements IJsonObject {
	private BaseObjectInfoBean bo;

	public JsonBaseObjectInfoBean(BaseObjectInfoBean b) {
		this.bo = b;
	}

	public JSONObject get() {
		JSONObject json = new JSONObject();
		JSONUtil.put(json, "uuid", bo.uuid);
		JSONUtil.put(json, "id", bo.id);
		JSONUtil.put(json, "name", bo.name);
		JSONUtil.put(json, "description", bo.description);
		JSONUtil.put(json, "dn", bo.dn);
		JSONUtil.put(json, "adminModifiedTime", bo.adminModifiedTime);
		JSONUtil.put(json, "createdTime", bo.createdTime);
		JSONUtil.put(json, "modifiedTime", bo.modifiedTime);
		JSONUtil.put(json, "version", bo.version);
		JSONUtil.put(json, "adminModifierId", bo.adminModifierId);
		JSONUtil.put(json, "adminModifierUUID", bo.adminModifierUUID);
		JSONUtil.put(json, "creatorId", bo.creatorId);
		JSONUtil.put(json, "creatorUUID", bo.creatorUUID);
		JSONUtil.put(json, "modifierId", bo.modifierId);
		JSONUtil.put(json, "modifierUUID", bo.modifierUUID);
		// objectClass is written as its name and omitted when null.
		if (bo.objectClass != null)
			JSONUtil.put(json, "objectClass", bo.objectClass.name());
		JSONUtil.put(json, "parentId", bo.parentId);
		JSONUtil.put(json, "parentUUID", bo.parentUUID);
		JSONUtil.put(json, "status", bo.status);
		JSONUtil.put(json, "reserved1", bo.reserved1);
		// An empty or null attribute map yields no "attributes" key at all.
		if (bo.attributes!=null && bo.attributes.size()>0) {
			JSONObject j = new JSONObject();
			for (Map.Entry<String,Serializable> ent : bo.attributes.entrySet()) 
				JSONUtil.put(j, ent.getKey(), ent.getValue());
			JSONUtil.put(json, "attributes", j);
		}
		return json;
	}

	public void set(JSONObject jo) {
		// optString yields an empty string for a missing key, so {"name":"n"} leaves uuid, id and
		// the other fields read here as empty strings rather than null.
		bo.uuid = jo.optString("uuid");
		bo.id = jo.optString("id");
		bo.name = jo.optString("name");
		bo.description = jo.optString("description");
		bo.dn = jo.optString("dn");
		bo.parentId = jo.optString("parentId");
		bo.parentUUID = jo.optString("parentUUID");
		// When "attributes" is missing or not an object the current map is kept; otherwise it is
		// replaced by a new map, dropping keys absent from the JSON.
		JSONObject o = jo.optJSONObject("attributes");
		if (o != null) {
			bo.attributes = new HashMap<String,Serializable>();
			Iterator<String> keys = o.keys();
			String k = null;
			while (keys.hasNext()) {
				k = keys.next();
				// JSON null is stored as null; values that are not Serializable (such as nested
				// objects) are stored as their JSON text.
				Object v = o.opt(k);
				if (v == null || JSONObject.NULL.equals(v))
					bo.attributes.put(k, null);
				else
					bo.attributes.put(k, v instanceof Serializable ? (Serializable)v : v.toString());
			}
		}
	}
}
