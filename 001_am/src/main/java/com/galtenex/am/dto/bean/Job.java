/*
 * Bean for a job record with an id, a message, progress, status, three timestamps and a result,
 * all kept in a client-core Job that convertJob caches lazily in $to. Every accessor reads or
 * writes that cached object. The result field is wrapped and unwrapped between the bean and
 * client-core DataTransferObject types.
 */
package com.galtenex.am.dto.bean;

public final class Job extends com.galtenex.am.dto.bean.DataTransferObject {
	public Job() {
		super();
	}

	public Job(com.galtenex.am.xmlrpc.clientcore.Job target) {
		super();
		setFrom(target);
	}

	public com.galtenex.am.xmlrpc.clientcore.Job convertJob() {
		// A null or non-Job $to is replaced by a new Job filled from toMap. After that, every call
		// returns the same object, so setters and getters share it.
		if (!(super.$to instanceof com.galtenex.am.xmlrpc.clientcore.Job)) {
			java.util.Map m = toMap();
			super.$to = new com.galtenex.am.xmlrpc.clientcore.Job();
			super.$to.setFrom(m);
		}
		return (com.galtenex.am.xmlrpc.clientcore.Job) super.$to;
	}

	/**
	 * Null in gives null out, and a null element throws NullPointerException. Each slot holds that
	 * element's cached Job.
	 */
	public static com.galtenex.am.xmlrpc.clientcore.Job[] convertJobs(Job[] sources) {
		if (sources == null) {
			return null;
		} else {
			com.galtenex.am.xmlrpc.clientcore.Job[] targets = new com.galtenex.am.xmlrpc.clientcore.Job[sources.length];
			for (int i = 0; i < targets.length; i++) {
				targets[i] = sources[i].convertJob();
			}
			return targets;
		}
	}

	/**
	 * Wraps each client-core Job in a new bean at the same index, and null stays null.
	 */
	public static Job[] readJobs(com.galtenex.am.xmlrpc.clientcore.Job[] sources) {
		if (sources == null) {
			return null;
		} else {
			Job[] targets = new Job[sources.length];
			for (int i = 0; i < targets.length; i++) {
				targets[i] = new Job(sources[i]);
			}
			return targets;
		}
	}

	public java.lang.String getId() {
		return convertJob().getId();
	}

	public void setId(java.lang.String id) {
		convertJob().setId(id);
	}

	public java.lang.String getMessage() {
		return convertJob().getMessage();
	}

	public void setMessage(java.lang.String message) {
		convertJob().setMessage(message);
	}

	public int getProgress() {
		return convertJob().getProgress();
	}

	/**
	 * Any int is passed on, and no range is enforced here.
	 */
	public void setProgress(int progress) {
		convertJob().setProgress(progress);
	}

	public java.lang.String getStatus() {
		return convertJob().getStatus();
	}

	public void setStatus(java.lang.String status) {
		convertJob().setStatus(status);
	}

	public java.util.Date getStartTime() {
		return convertJob().getStartTime();
	}

	public void setStartTime(java.util.Date startTime) {
		convertJob().setStartTime(startTime);
	}

	public java.util.Date getTerminateTime() {
		return convertJob().getTerminateTime();
	}

	public void setTerminateTime(java.util.Date terminateTime) {
		convertJob().setTerminateTime(terminateTime);
	}

	public java.util.Date getCompleteTime() {
		return convertJob().getCompleteTime();
	}

	public void setCompleteTime(java.util.Date completeTime) {
		convertJob().setCompleteTime(completeTime);
	}

	public com.galtenex.am.dto.bean.DataTransferObject getResult() {
		// A new bean wrapper is made on each call, so two calls return distinct objects over the
		// same client-core result. A null result maps to null.
		com.galtenex.am.xmlrpc.clientcore.DataTransferObject result = convertJob().getResult();
		return (result == null) ? null : new com.galtenex.am.dto.bean.DataTransferObject(result);
	}

	public void setResult(com.galtenex.am.dto.bean.DataTransferObject result) {
		// Null clears the result. Otherwise the bean is passed on in the client-core form returned
		// by its convertDataTransferObject.
		convertJob().setResult((result == null) ? null : result.convertDataTransferObject());
	}
}
