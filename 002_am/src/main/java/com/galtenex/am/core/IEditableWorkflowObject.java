package com.galtenex.am.core;

/**
 * An object that can be persisted / saved into some object database table.
 * So, it must have a table ID, created time / creator and modified time / m
 * odifier.
 * These attributes do not belong to the WorkflowObject itself, but are maintained
 * by implementors, by using their own assigned tables, and these attributes
 * are usually not known to the object itself.
 */
public interface IEditableWorkflowObject extends IWorkflowObject, IEditable {

	/**
	 * The id and the content type and action are set here; their meaning comes from the
	 * implementing class.
	 */
	public void setId(String id);

	/**
	 * The content type and the content action together describe what this workflow object carries.
	 */
	public void setContentType(String contentType);

	public void setContentAction(String contentAction);
}
