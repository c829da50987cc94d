/*
 * Carries the status of one bulk job as a transfer object, with one field per item and plain
 * getters and setters; the copy constructor makes a shallow copy.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;
import java.util.List;

/**
 * Status of a bulk job: which job, on which server and by whom, its status and times, and the
 * messages it has logged so far.
 */
public class BulkJobStatus implements ITransferObject {

	private static final long serialVersionUID = 1L;

	@Property
	private String id;
	@Property
	private String UUID;
	@Property
	private String serverUUID;
	@Property
	private String serverId;
	@Property
	private EnumConstant.ObjectStatus status;
	@Property
	private String creatorUUID;
	@Property
	private String creatorId;
	@Property
	private Date startTime;
	@Property
	private Date endTime;
	/**
	 * Null until set; the copy constructor and setMessages keep the caller's list rather than a
	 * copy, so a change made through one holder shows in every other.
	 */
	@Property
	private List<String> messages;

	/**
	 * Leaves every field null until a setter is called.
	 */
	public BulkJobStatus() {
	}

	/**
	 * Copies the fields of the other status; the messages list is shared, not copied.
	 */
	public BulkJobStatus(BulkJobStatus other) {
		this.id = other.id;
		this.UUID = other.UUID;
		this.serverUUID = other.serverUUID;
		this.serverId = other.serverId;
		this.status = other.status;
		this.creatorUUID = other.creatorUUID;
		this.creatorId = other.creatorId;
		// The Date objects are shared as well, so calling setTime on one changes the copy too.
		this.startTime = other.startTime;
		this.endTime = other.endTime;
		this.messages = other.messages;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String uuid) {
		this.UUID = uuid;
	}

	public String getServerUUID() {
		return serverUUID;
	}

	public void setServerUUID(String serverUUID) {
		this.serverUUID = serverUUID;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public EnumConstant.ObjectStatus getStatus() {
		return status;
	}

	public void setStatus(EnumConstant.ObjectStatus status) {
		this.status = status;
	}

	public String getCreatorUUID() {
		return creatorUUID;
	}

	public void setCreatorUUID(String creatorUUID) {
		this.creatorUUID = creatorUUID;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public List<String> getMessages() {
		// Returns the held list itself, so a caller can add messages in place; it is null when
		// none was set.
		return messages;
	}

	public void setMessages(List<String> messages) {
		// Keeps the given list, not a copy of it.
		this.messages = messages;
	}
}
