/*
 * One recorded workflow action (index, time, action, actor UUID, comment) in a request's history,
 * built from values or from JSON. toJsonObject writes the same keys the JSON constructor reads,
 * with the time as a GMT string through TypeUtil, so entries round-trip. Only the comment can
 * change after construction, and toTO copies all five fields into a HistoryEntryTO.
 */
package com.galtenex.am.core.workflow;

import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.HistoryEntryTO;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class HistoryEntry implements IHasTO {

	private static final long serialVersionUID = 1L;

	private final static String
		JSON_comment = "comment",
		JSON_actorUUID = "actorUUID",
		JSON_index = "index",
		JSON_workflowAction = "workflowAction",
		JSON_workflowActionTime = "workflowActionTime";

	private final long index;
	private final Date workflowActionTime;
	private final String workflowAction;
	private final String actorUUID;
	private String comment;

	/**
	 * The version argument is stored as the entry's index.
	 */
	public HistoryEntry(long version, Date workflowActionTime, String workflowAction, String actorUUID, String comment) {
		this.index = version;
		this.workflowActionTime = workflowActionTime;
		this.workflowAction = workflowAction;
		this.actorUUID = actorUUID;
		this.comment = comment;
	}

	/**
	 * Any missing required key or unparsable time is rethrown as IllegalArgumentException carrying
	 * the JSON text and the cause.
	 */
	public HistoryEntry(JSONObject json) {
		try {
			this.index = json.getLong(JSON_index);
			this.workflowActionTime = TypeUtil.gmtStringToDate(json.getString(JSON_workflowActionTime));
			this.workflowAction = json.getString(JSON_workflowAction);
			this.actorUUID = json.getString(JSON_actorUUID);
			// The comment is optional; org.json's optString yields an empty string when the key is
			// absent.
			this.comment = json.optString(JSON_comment);
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to parse json workflow.HistoryEntry, json=" + json + ", msg=" + e.getMessage(), e);
		}
	}

	public String getActorUUID() {
		return actorUUID;
	}

	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}

	public long getIndex() {
		return index;
	}

	public String getWorkflowAction() {
		return workflowAction;
	}

	public Date getWorkflowActionTime() {
		return workflowActionTime;
	}

	/**
	 * The output is the input format of the JSON constructor above.
	 */
	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject();

		JSONUtil.put(json, JSON_actorUUID, actorUUID);
		JSONUtil.put(json, JSON_comment, comment);
		JSONUtil.put(json, JSON_index, index);
		JSONUtil.put(json, JSON_workflowAction, workflowAction);
		JSONUtil.put(json, JSON_workflowActionTime, TypeUtil.dateToGMTString(workflowActionTime));

		return json;
	}

	@Override
	public void merge(ITransferObject to) {
		this.merge(to, null, null);
	}

	@Override
	public void merge(ITransferObject to, Map<String, String> params, Map<String, Object> cachedObjects) {
	}

	@Override
	public ITransferObject toTO() {
		// The transfer object gets the current comment, including any change made through
		// setComment.
		return new HistoryEntryTO(this.index, this.workflowActionTime, this.workflowAction, this.actorUUID, this.comment);
	}
}
