/*
 * Holds the state of one background job as a mutable bean: every field has a plain getter and
 * setter with no checks, so progress, status, the three times, the message and the result can be
 * set in any order and hold whatever the caller puts in. A job built with the no-argument
 * constructor starts with progress 0 and every other field null.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;
import java.util.Map;

/**
 * Transfer form of a job (a running background task): its progress, status, times, message and
 * result. Requesters and exception are kept on the server side only.
 */
public class JobTO implements ITransferObject {

    /**
     * Java serialization compares this value when it reads a serialized copy, so changing it stops
     * older copies from loading.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Status of a job.
     */
    public enum Status {
        /**
         * The constants are in mixed case, so name() and valueOf() use exactly these spellings,
         * for example valueOf("Running") works and valueOf("RUNNING") throws.
         */
        Running,
        Completed,
        Terminated;
    }

    @Property
    private String id;
    @Property
    private String message;
    /**
     * No range is enforced, so a caller can store a negative value or one above 100.
     */
    @Property
    private int progress;
    @Property
    private Status status;
    /**
     * The three times are independent fields, and nothing here stops a job from having both a
     * terminate time and a complete time.
     */
    @Property
    private Date startTime;
    @Property
    private Date terminateTime;
    @Property
    private Date completeTime;
    /**
     * Typed as the transfer interface, so any transfer object can serve as the result.
     */
    @Property
    private ITransferObject result;

    /**
     * Requesters keyed by UUID.
     */
    private Map<String, PrincipalTO> requesters;
    private Exception exception;

    public JobTO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getTerminateTime() {
        return terminateTime;
    }

    public void setTerminateTime(Date terminateTime) {
        this.terminateTime = terminateTime;
    }

    public Date getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(Date completeTime) {
        this.completeTime = completeTime;
    }

    public ITransferObject getResult() {
        return result;
    }

    public void setResult(ITransferObject result) {
        this.result = result;
    }

    /**
     * Returns the stored map itself, so a caller that changes it changes this job's requesters.
     */
    public Map<String, PrincipalTO> getRequesters() {
        return requesters;
    }

    public void setRequesters(Map<String, PrincipalTO> requesters) {
        this.requesters = requesters;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
