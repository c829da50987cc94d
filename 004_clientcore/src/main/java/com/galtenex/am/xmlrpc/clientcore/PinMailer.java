/*
 * Holds a record as key-value entries in the inherited DataTransferObject store rather than in
 * fields of its own. Each getter and setter reads or writes one key through getString, getDate,
 * getboolean, getlong or set, and the FIELD_ constants give callers key names. Histories are kept
 * in the store as an array of maps. They become HistoryEntryTO objects on every read and are
 * turned back into maps on every write. getAttribute looks up one entry of a nested map.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;
import java.util.Map;

/**
 * Has only a no-argument constructor, so values are filled in afterwards through the setters or
 * the inherited store.
 */
public class PinMailer extends DataTransferObject {
	public PinMailer() {
    }
	
	public static final String FIELD_UUID = "UUID";

	public String getUuid() {
		return getString("uuid");
	}

	public void setUuid(String uuid) {
		set("uuid", uuid);
	}

	public static final String FIELD_id = "id";

	public String getId() {
		return getString("id");
	}

	public void setId(String id) {
		set("id", id);
	}

	public static final String FIELD_entryUId = "entryUId";

	public String getEntryUId() {
		return getString("entryUId");
	}

	public void setEntryUId(String entryUId) {
		set("entryUId", entryUId);
	}

	public static final String FIELD_workflowType = "workflowType";

	public String getWorkflowType() {
		return getString("workflowType");
	}

	public void setWorkflowType(String workflowType) {
		set("workflowType", workflowType);
	}

	public static final String FIELD_moduleId = "moduleId";

	public String getContentType() {
		return getString("contentType");
	}

	public void setContentType(String contentType) {
		set("contentType", contentType);
	}

	public static final String FIELD_contentType = "contentType";

	public String getModuleId() {
		return getString("moduleId");
	}

	public void setModuleId(String moduleId) {
		set("moduleId", moduleId);
	}

	public static final String FIELD_contentAction = "contentAction";

	public String getContentAction() {
		return getString("contentAction");
	}

	public void setContentAction(String contentAction) {
		set("contentAction", contentAction);
	}

	public static final String FIELD_contentUUID = "contentUUID";

	public String getContentUUID() {
		return getString("contentUUID");
	}

	public void setContentUUID(String contentUUID) {
		set("contentUUID", contentUUID);
	}

	public static final String FIELD_status = "status";

	public String getStatus() {
		return getString("status");
	}

	public void setStatus(String status) {
		set("status", status);
	}

	public static final String FIELD_maker = "maker";

	public String getMaker() {
		return getString("maker");
	}

	public void setMaker(String maker) {
		set("maker", maker);
	}

	public Date getMadeTime() {
		return getDate("madeTime");
	}

	public void setMadeTime(Date madeTime) {
		set("madeTime", madeTime);
	}

	public static final String FIELD_checker = "checker";

	public String getChecker() {
		return getString("checker");
	}

	public void setChecker(String checker) {
		set("checker", checker);
	}

	public Date getCheckedTime() {
		return getDate("checkedTime");
	}

	public void setCheckedTime(Date checkedTime) {
		set("checkedTime", checkedTime);
	}

	public static final String FIELD_creator = "creator";

	public String getCreator() {
		return getString("creator");
	}

	public void setCreator(String creator) {
		set("creator", creator);
	}

	public Date getCreatedTime() {
		return getDate("createdTime");
	}

	public void setCreatedTime(Date createdTime) {
		set("createdTime", createdTime);
	}

	public static final String FIELD_modifier = "modifier";

	public String getModifier() {
		return getString("modifier");
	}

	public void setModifier(String modifier) {
		set("modifier", modifier);
	}

	public Date getModifiedTime() {
		return getDate("modifiedTime");
	}

	public void setModifiedTime(Date modifiedTime) {
		set("modifiedTime", modifiedTime);
	}

	public static final String FIELD_contentSummary = "contentSummary";

	public String getContentSummary() {
		return getString("contentSummary");
	}

	public void setContentSummary(String contentSummary) {
		set("contentSummary", contentSummary);
	}

	public static final String FIELD_deliverySummary = "deliverySummary";

	public String getDeliverySummary() {
		return getString("deliverySummary");
	}

	public void setDeliverySummary(String deliverySummary) {
		set("deliverySummary", deliverySummary);
	}

	public static final String FIELD_templateUUID = "templateUUID";

	public String getTemplateUUID() {
		return getString("templateUUID");
	}

	public void setTemplateUUID(String templateUUID) {
		set("templateUUID", templateUUID);
	}

	public static final String FIELD_deliveryChannelUUID = "deliveryChannelUUID";

	public String getDeliveryChannelUUID() {
		return getString("deliveryChannelUUID");
	}

	public void setDeliveryChannelUUID(String deliveryChannelUUID) {
		set("deliveryChannelUUID", deliveryChannelUUID);
	}

	public static final String FIELD_attr1Char16 = "attr1Char16";

	public String getAttr1() {
		return getString("attr1");
	}

	public static final String FIELD_attr2Char16 = "attr2Char16";

	public String getAttr2() {
		return getString("attr2");
	}

	public static final String FIELD_attr3Char32 = "attr3Char32";

	public String getAttr3() {
		return getString("attr3");
	}

	public static final String FIELD_attr4Char32 = "attr4Char32";

	public String getAttr4() {
		return getString("attr4");
	}

	public static final String FIELD_attr5Char64 = "attr5Char64";

	public String getAttr5() {
		return getString("attr5");
	}

	public static final String FIELD_attr6Char64 = "attr6Char64";

	public String getAttr6() {
		return getString("attr6");
	}

	public static final String FIELD_attr7Char128 = "attr7Char128";

	public String getAttr7() {
		return getString("attr7");
	}

	public static final String FIELD_attr8Char256 = "attr8Char256";

	public String getAttr8() {
		return getString("attr8");
	}

	/**
	 * Flags and numbers come back as primitives through getboolean and getlong, so a caller never
	 * sees null here; how an absent key is handled is decided by those helpers.
	 */
	public boolean getFlag1() {
		return getboolean("flag1");
	}

	public boolean getFlag2() {
		return getboolean("flag2");
	}

	public long getNumber1() {
		return getlong("number1");
	}

	public long getNumber2() {
		return getlong("number2");
	}

	/**
	 * Looks up name in a map stored under attributes. It returns null both when no such map is
	 * stored and when the map lacks name, so a caller cannot tell a missing map from a missing
	 * entry or from a stored null value.
	 */
	public Object getAttribute(String name) {
		Map attributes = getMap("attributes");
		if (attributes !=null ) return attributes.get(name);
		return null;
	}
	

	/**
	 * Rebuilds typed entries from the stored array of maps: each map becomes a new HistoryEntryTO
	 * filled by setFrom, so two stored maps give a two-element array in the same order. A fresh
	 * array is built on every call.
	 */
	public HistoryEntryTO[] getHistories() {
		Object[] in = getObjects("histories");
		// When getObjects yields null the result is null rather than an empty array, so callers
		// must check for null before looping.
		if (in ==null) return null;
		HistoryEntryTO[] to = new HistoryEntryTO[in.length];
		for (int i=0;i<to.length;i++) {
			to[i] = new HistoryEntryTO();
			// A non-null element that is not a Map fails here with a ClassCastException.
			to[i].setFrom((Map) in[i]);
		}
		return to;
	}

	/**
	 * Flattens the entries into maps with toMap and stores them under histories, replacing what
	 * was there. A null array stores null, an empty array stores an empty one, and a null element
	 * fails at toMap with a NullPointerException.
	 */
	public void setHistories(HistoryEntryTO[] to) {
		Object[] in = to==null?null:new Object[to.length];
		// The in!=null test skips the loop when to is null, so null reaches set unchanged.
		for (int i=0;in!=null && i<in.length;i++) {
			in[i] = to[i].toMap();
		}
		set("histories",in);
	}

	
}
