/*
 * Tracks one background task run on a worker thread: its id, timing, progress, status, message,
 * failure and result, plus the principals that asked for it. The worker calls start, then updates
 * progress, and finally calls complete or terminate. Both of those end with notifyAll on the job,
 * so any thread waiting on the job's monitor wakes and can read the final state. complete accepts
 * only the thread recorded at start or construction. toJobTO copies the state into a transfer
 * object, optionally without the result.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.JobTO;
import com.galtenex.am.dto.bean.PrincipalTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.SystemException;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A job describes a background task is to be launched and runs. It represents an instance of running task.
 *
 */
public class Job implements ITransferObject {

    private final static long serialVersionUID = 1L;

    /**
     * The volatile fields are written by the worker and read by other threads without locking;
     * requesters, status, message and the two exceptions below are plain fields.
     */
    volatile String id;
    volatile Date startTime;
    volatile Date completeTime;
    volatile Date terminateTime;
    volatile Thread thread;
    volatile int progress;
    volatile ITransferObject result;
    List<IPrincipal> requesters;
    JobTO.Status status;
    String message;
    BaseException baseException;
    BaseRuntimeException baseRuntimeException;

    public Job()
    {}

    /**
     * Construct an empty instance with a thread.
     *
     * @param thread
     */
    public Job(Thread thread)
    {
        // Recording the thread here lets complete accept calls from it even if start is never
        // called.
        this.thread = thread;
    }

    public Date getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(Date completeTime) {
        this.completeTime = completeTime;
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
    public Collection<IPrincipal> getRequesters() {
        return requesters;
    }
    public void setRequesters(List<IPrincipal> requesters)
    {
        this.requesters = requesters;
    }
    public ITransferObject getResult() {
        return result;
    }
    public void setResult(ITransferObject result) {
        this.result = result;
    }
    public Date getStartTime() {
        return startTime;
    }
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }
    public JobTO.Status getStatus() {
        return status;
    }
    public void setStatus(JobTO.Status status) {
        this.status = status;
    }
    public Date getTerminateTime() {
        return terminateTime;
    }
    public void setTerminateTime(Date terminateTime) {
        this.terminateTime = terminateTime;
    }
    public Thread getThread()
    {
        return thread;
    }
    public void setThread(Thread thread)
    {
        this.thread = thread;
    }
    public Exception getException()
    {
        // If both kinds were recorded, the BaseException is returned.
        if( baseException != null ) return baseException;
        return baseRuntimeException;
    }

    public void setException(Exception e)
    {
        // Sorts the exception into one of two slots by type; any other exception is wrapped in a
        // new BaseException with the same message and the original as cause. A later call of the
        // same kind replaces the earlier value, and e must not be null because the fallback reads
        // its message.
        if( e instanceof BaseException ) baseException = (BaseException) e;
        else
        if( e instanceof BaseRuntimeException ) baseRuntimeException = (BaseRuntimeException) e;
        else
        baseException = new BaseException(e.getMessage(), e);
    }

    public void start(Thread thread, String id)
    {
        this.thread = thread;
        this.id = id;
        // Starting resets progress to 0 and status to Running, but leaves any earlier completion
        // or termination fields as they were.
        startTime = new Date(System.currentTimeMillis());
        status = JobTO.Status.Running;
        progress = 0;
    }

    /**
     * Unlike complete, terminate has no thread check, so any thread may stop the job; a null
     * exception leaves the recorded one unchanged.
     */
    public void terminate(String message, Exception e, ITransferObject result) {
        setStatus(JobTO.Status.Terminated);
        setMessage(message);
        if( e != null ) setException(e);
        this.result = result;
        setTerminateTime(new Date(System.currentTimeMillis()));
        // The notify runs last, after every field is set, so a woken waiter sees the terminated
        // state; notifyAll needs the monitor, hence the synchronized block.
        synchronized( this ) { this.notifyAll(); }
    }

    public void complete(ITransferObject result) {
        // Do not allow modification from the others thread except the creator thread
        if( thread != Thread.currentThread() ) throw new SystemException.JavaRuntimeException("Failed to modify job because not the same thread.");
        setProgress(100);
        setStatus(JobTO.Status.Completed);
        setMessage("Completed");
        setCompleteTime(new Date(System.currentTimeMillis()));
        setResult(result);
        synchronized( this ) { this.notifyAll(); }
    }

    public JobTO toJobTO() {
        return toJobTO(true);
    }

    public JobTO toJobTO(boolean isIncludeResult) {
        JobTO to = new JobTO();
        to.setId(getId());
        to.setCompleteTime(getCompleteTime());
        to.setException(getException());
        to.setMessage(getMessage());
        to.setProgress(getProgress());
        if( requesters != null )
        {
            Map<String, PrincipalTO> map = new HashMap<String, PrincipalTO>();
            // Requesters are keyed by UUID, so two principals with the same UUID leave only the
            // later one in the map; a null list leaves requesters unset.
            for( IPrincipal prn : requesters ) { map.put(prn.getUUID(), prn.toPrincipalTO()); }
            to.setRequesters(map);
        }
        // With isIncludeResult false, the result stays unset in the transfer object.
        if( isIncludeResult ) { to.setResult(result); }
        to.setStartTime(getStartTime());
        to.setStatus(getStatus());
        to.setTerminateTime(getTerminateTime());
        return to;
    }

}
