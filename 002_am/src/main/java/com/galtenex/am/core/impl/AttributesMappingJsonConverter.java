/*
 * Converts an AttributesMapping to and from a JSON object whose "attributes" array holds
 * {"attrName", "mappedTo"} pairs. In both directions the outer method loops over the entries and
 * hands each one to a private helper. The helper returns null when either name is empty, and the
 * loop then skips that entry, so incomplete pairs are dropped both ways.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IJsonableTOConverter;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.UserStoreTO.AttrMapEntry;
import com.galtenex.am.dto.bean.UserStoreTO.AttributesMapping;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttributesMappingJsonConverter implements IJsonableTOConverter<AttributesMapping> {

	@Override
	public AttributesMapping convertToTransferObject(JSONObject json) {
		if(json == null)
			return null;
		
		AttributesMapping attributesMapping = new AttributesMapping();		
		// optJSONArray yields null when the key is missing or is not an array, so such input gives
		// an empty mapping rather than null.
		JSONArray jsonAttrs = json.optJSONArray("attributes");
		if(jsonAttrs != null) {
			for(int i = 0; i < jsonAttrs.length(); i++) {
				JSONObject jsonEntry = jsonAttrs.optJSONObject(i);
				AttrMapEntry attrMapEntry = convertToAttrMapEntry(jsonEntry);
				if(attrMapEntry != null)
					attributesMapping.setAttrMapEntry(attrMapEntry);
			}
		}

		return attributesMapping;
	}

	@Override
	public JSONObject convertToJson(AttributesMapping to) {
		if(to == null)
			return null;

		JSONObject json = new JSONObject();
		Collection<AttrMapEntry> entries = to.getAttributes().values();
		JSONArray jsonAttrs = new JSONArray();
		for(AttrMapEntry entry: entries) {
			JSONObject jsonEntry = convertAttrMapEntryToJson(entry);
			if(jsonEntry != null)
				jsonAttrs.put(jsonEntry);
		}
		JSONUtil.put(json, "attributes", jsonAttrs);

		return json;
	}

	private JSONObject convertAttrMapEntryToJson(AttrMapEntry entry) {
		if(TypeUtil.stringEmpty(entry.amAttrName, true) || TypeUtil.stringEmpty(entry.mappedTo, true))
			return null;
		JSONObject json = new JSONObject();
		// Values are trimmed on output but not on input, so an attrName read in as " mail " is
		// kept as is and written back as "mail".
		JSONUtil.put(json, "attrName", entry.amAttrName.trim());
		JSONUtil.put(json, "mappedTo", entry.mappedTo.trim());
		return json;
	}

	private AttrMapEntry convertToAttrMapEntry(JSONObject json) {
		if(json == null)
			return null;
		AttrMapEntry attrMapEntry = new AttrMapEntry();
		// optString returns "" for a missing key, so {"attrName":"cn"} gets mappedTo "" and is
		// rejected below.
		attrMapEntry.amAttrName = json.optString("attrName");
		attrMapEntry.mappedTo = json.optString("mappedTo");

		if(TypeUtil.stringEmpty(attrMapEntry.amAttrName, true) || TypeUtil.stringEmpty(attrMapEntry.mappedTo, true))
			return null;

		return attrMapEntry;
	}

}
