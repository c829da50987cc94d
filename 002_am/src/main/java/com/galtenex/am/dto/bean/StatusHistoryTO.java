package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;

/**
 * One status change of an object (a token): the status before and after, when, by whom and why.
 */
public class StatusHistoryTO implements ITransferObject {

	/**
	 * Changing this makes instances serialized with 1L unreadable by this class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * UUID of the object the history belongs to.
	 */
	@Property
	private String uuid;
	@Property
	private EnumConstant.ObjectClass objectClass;
	/**
	 * Null until set; nothing here requires it to differ from status.
	 */
	@Property
	private EnumConstant.ObjectStatus previousStatus;
	@Property
	private EnumConstant.ObjectStatus status;
	@Property
	private Date time;
	@Property
	private String remark;
	@Property
	private String actorUUID;
	/**
	 * An int defaulting to zero, so an unset code cannot be told from a code of zero.
	 */
	@Property
	private int reasonCode;
	/**
	 * Maker of the workflow request that made the change, if any.
	 */
	@Property
	private String maker;
	/**
	 * Checker of the workflow request that made the change, if any.
	 */
	@Property
	private String checker;

	public StatusHistoryTO() {
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public EnumConstant.ObjectClass getObjectClass() {
		return objectClass;
	}

	public void setObjectClass(EnumConstant.ObjectClass objectClass) {
		this.objectClass = objectClass;
	}

	public EnumConstant.ObjectStatus getPreviousStatus() {
		return previousStatus;
	}

	public void setPreviousStatus(EnumConstant.ObjectStatus previousStatus) {
		this.previousStatus = previousStatus;
	}

	public EnumConstant.ObjectStatus getStatus() {
		return status;
	}

	public void setStatus(EnumConstant.ObjectStatus status) {
		this.status = status;
	}

	public Date getTime() {
		return time;
	}

	/**
	 * Keeps the caller's Date object, not a copy, so later changes to it show here.
	 */
	public void setTime(Date time) {
		this.time = time;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getActorUUID() {
		return actorUUID;
	}

	public void setActorUUID(String actorUUID) {
		this.actorUUID = actorUUID;
	}

	public int getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(int reasonCode) {
		this.reasonCode = reasonCode;
	}

	public String getMaker() {
		return maker;
	}

	public void setMaker(String maker) {
		this.maker = maker;
	}

	public String getChecker() {
		return checker;
	}

	public void setChecker(String checker) {
		this.checker = checker;
	}
}
