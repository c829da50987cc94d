package com.galtenex.am.core;

import java.util.Date;

/**
 * An object that is in process of persistence state. 
 * So, it must have a table ID, created time / creator and modified time / modifier.
 * These attributes do not belong to the WorkflowObject itself, but are maintained
 * by implementors, by using their own assigned tables, and these attributes
 * are usually not known to the object itself.
 */
public interface IEditableWorkflowObjectInternal extends IEditableWorkflowObject {
	
	/**
	 * The status value is free-form text here rather than an enum.
	 */
	public void setStatus(String status);
	
	/**
	 * The checker and checked time record the approver, while the maker and made time record who
	 * created the request.
	 */
	public void setCheckedTime(Date checkedTime);
	
	public void setChecker(String checker);
	
	/**
	 * The creator, created time, modifier and modified time record when the stored row was made
	 * and changed.
	 */
	public void setCreatedTime(Date createdTime);
	
	public void setCreator(String creator);
	
	public void setMadeTime(Date madeTime);
	
	public void setMaker(String maker);
	
	public void setModifiedTime(Date modifiedTime);
	
	public void setModifier(String modifier);

}
