package com.galtenex.am.core;

import com.galtenex.am.server.IServerContext;

import java.util.Map;

/**
 * Unlike IEditableInstanceSession implying no persistence,
 * IBulkJob and its parent interface IWorkflowObject, represent the object that
 * needs to be persisted to some "workflow staging table", that is created by
 * interceptor and may be deleted by external processes only, e.g. after
 * successful or failed update on the managed side.
 */
public interface IEditableBulkJob extends IEditableBaseObject, IBulkJob {

	/**
	 * Editable view of a bulk job, including where it runs and its attributes.
	 */
	public void setType(String type);

	public void setServerUUID(String serverUUID);

	/**
	 * Replaces the attributes with the map given, whose values may be of any type.
	 */
	public void setAttributes(Map<String, ?> attrs);

	/**
	 * Copies the command file into this job's directory and returns the path as a String.
	 */
	public String copyFilesToBulkJobDirectory(IServerContext serverContext, String commandFileSrcPath);

	/**
	 * Returns whether deleting this job's directory succeeded.
	 */
	public boolean deleteBulkJobDirectory(IServerContext serverContext);

}
