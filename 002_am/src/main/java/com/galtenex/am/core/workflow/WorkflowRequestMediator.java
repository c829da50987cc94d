/*
 * Each static method sets one property on the WorkflowRequest passed in and returns that same
 * instance, so calls can be nested, as in setStatus(setVersion(request, 2), status), to fill a
 * request in one expression. No copy is made and nothing is kept here, so every change lands on
 * the caller's object; when two calls set the same property, the later value wins.
 */
package com.galtenex.am.core.workflow;

import java.util.Date;

public class WorkflowRequestMediator {

	/**
	 * Private so the class is never instantiated; it only holds static helpers.
	 */
	private WorkflowRequestMediator(){
		
	}
	
	/**
	 * A null request throws NullPointerException at the setter call before anything is returned,
	 * and the same holds for every helper below.
	 */
	public static WorkflowRequest setComplete(WorkflowRequest workflowRequest,boolean isComplete){
		workflowRequest.setComplete(isComplete);
		return workflowRequest;
	}
	
	public static WorkflowRequest setEditable(WorkflowRequest workflowRequest, boolean isEditable){
		workflowRequest.setEditable(isEditable);
		return workflowRequest;
	}
	
	public static WorkflowRequest setNew(WorkflowRequest workflowRequest,boolean isNew){
		workflowRequest.setNew(isNew);
		return workflowRequest;
	}
	
	public static WorkflowRequest setUUID(WorkflowRequest workflowRequest,String uuid){
		workflowRequest.setUUID(uuid);
		return workflowRequest;
	}
	
	public static WorkflowRequest setEntryUId(WorkflowRequest workflowRequest,String entryUId){
		workflowRequest.setEntryUId( entryUId);
		return workflowRequest;
	}
	
	public static WorkflowRequest setCheckedTime(WorkflowRequest workflowRequest, Date checktime){
		workflowRequest.setCheckedTime(checktime);
		return workflowRequest;
	}
	
	public static WorkflowRequest setChecker(WorkflowRequest workflowRequest,String checker){
		workflowRequest.setChecker(checker);
		return workflowRequest;
	}
	
	public static WorkflowRequest setCreatedTime(WorkflowRequest workflowRequest,Date createdtime){
		workflowRequest.setCreatedTime( createdtime);
		return workflowRequest;
	}
	
	public static WorkflowRequest setCreator(WorkflowRequest workflowRequest,String creator){
		workflowRequest.setCreator(creator);
		return workflowRequest;
	}
	
	public static WorkflowRequest setTemplateId(WorkflowRequest workflowRequest,String templateId){
		workflowRequest.setTemplateId(templateId);
		return workflowRequest;
	}
	
	public static WorkflowRequest setMadeTime(WorkflowRequest workflowRequest,Date madeTime){
		workflowRequest.setMadeTime( madeTime);
		return workflowRequest;
	}
	
	public static WorkflowRequest setMaker(WorkflowRequest workflowRequest,String maker){
		workflowRequest.setMaker( maker);
		return workflowRequest;
	}
	
	public static WorkflowRequest setModifiedTime(WorkflowRequest workflowRequest,Date modifiedTime){
		workflowRequest.setModifiedTime( modifiedTime);
		return workflowRequest;
	}
	
	public static WorkflowRequest setModifier(WorkflowRequest workflowRequest,String modifier){
		workflowRequest.setModifier( modifier);
		return workflowRequest;
	}
	
	public static WorkflowRequest setStatus(WorkflowRequest workflowRequest,String status){
		workflowRequest.setStatus( status);
		return workflowRequest;
	}
	
	/**
	 * Version is a primitive long, so unlike the String and Date helpers it cannot be given null,
	 * and the value is passed through unchanged.
	 */
	public static WorkflowRequest setVersion(WorkflowRequest workflowRequest,long version){
		workflowRequest.setVersion(version);
		return workflowRequest;
	}
}
