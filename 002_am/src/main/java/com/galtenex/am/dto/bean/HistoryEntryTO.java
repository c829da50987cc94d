/*
 * Holds one workflow history record that is set only through the constructor and read through
 * getters, with each field mapped to an XML attribute.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

public class HistoryEntryTO implements ITransferObject {

	private static final long serialVersionUID = 1L;
	
	@XmlAttribute
	@Property 
	private long index;
	
	@XmlAttribute
	@Property 
	private Date workflowActionTime;
	
	@XmlAttribute
	@Property 
	private String workflowAction;
	
	@XmlAttribute
	@Property 
	private String actorUUID;
	
	@XmlAttribute
	@Property 
	private String comment;
	
	/**
	 * Defaults to index 0 and null for every other field.
	 */
	public HistoryEntryTO() {
		this(0, null, null, null, null);
	}
	
	/**
	 * The version argument is stored as the entry's index.
	 */
	public HistoryEntryTO(long version, Date workflowActionTime, String workflowAction, String actorUUID, String comment) {
		this.index = version;
		this.workflowActionTime = workflowActionTime;
		this.workflowAction = workflowAction;
		this.actorUUID = actorUUID;
		this.comment = comment;
	}

	public String getActorUUID() {
		return actorUUID;
	}
	
	public String getComment() {
		return comment;
	}

	public long getIndex() {
		return index;
	}

	
	public String getWorkflowAction() {
		return workflowAction;
	}
	
	/**
	 * Returns a fresh Date copy, so callers cannot change the stored time; null stays null.
	 */
	public Date getWorkflowActionTime() {
		return workflowActionTime != null ? new Date(workflowActionTime.getTime()) : null;
	}
}
