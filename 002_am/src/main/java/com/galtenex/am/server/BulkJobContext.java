/*
 * Holds the running state of one bulk job, namely its accumulated messages and pending attributes,
 * and writes them through BulkJobService. The constructor copies the job's identity into a
 * template, and getResult returns a copy of it marked Running with a snapshot of the messages.
 * Messages and pending attributes are replaced with new copies under the object's lock, so the
 * unsynchronized getResult reads a list that never changes after publication. commitChanges
 * flushes pending attributes without a status change. onSuccess or onFailure writes the final
 * status, end time and messages, deletes the job files and sets the completed flag, after which
 * both return at once.
 */
package com.galtenex.am.server;

import com.galtenex.am.core.IBulkJob;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.bean.BulkJobStatus;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * A Bulk Job Context is used to manage the status of a Bulk Job,
 * including execution message logs and exceptions.
 */
public class BulkJobContext
{
    private static final Logger log = LogManager.getLogger(BulkJobContext.class);
    private final IServerContext serverContext;
    private final BulkJobService bulkJobManager;
    private final IBulkJob job;
    /**
     * Built once in the constructor; getResult copies it so callers never modify the template.
     */
    private final BulkJobStatus resultTemplate;
    
    /**
     * Copy-on-write holder: each update installs a new list, so a list already read is never
     * modified.
     */
    private final AtomicReference<LinkedList<String>> messagesRef = new AtomicReference<LinkedList<String>>(new LinkedList<String>());
    /**
     * Null means no attributes are pending.
     */
    private final AtomicReference<Map<String,?>> attributesToSaveRef = new AtomicReference<Map<String,?>>();
    /**
     * Becomes true only after a final status was written successfully.
     */
    private final AtomicBoolean markedAsCompleted = new AtomicBoolean(false);


    public BulkJobContext(IServerContext serverContext, BulkJobService bulkJobManager, IBulkJob job)
    {
        this.serverContext = serverContext;
        this.bulkJobManager = bulkJobManager;
        this.job = job;
        
        BulkJobStatus result = new BulkJobStatus();
        result.setCreatorUUID(job.getCreator());
        // The creator's id is resolved from its UUID through the cached object repository.
        result.setCreatorId(serverContext.getCachedObjectRepository().getId(EnumConstant.ObjectClass.User, job.getCreator()));
        result.setId(job.getId());
        result.setUUID(job.getUUID());
        result.setServerUUID(serverContext.getCompleteServer().getUUID());
        result.setServerId(serverContext.getCompleteServer().getId());
        result.setStartTime(job.getAttributeDateValueWithDefault("JobStartTime"));
        
        resultTemplate = result;
    }

    public IServerContext getServerContext()
    {
        return serverContext;
    }

    public BulkJobService getBulkJobManager()
    {
        return bulkJobManager;
    }

    public IBulkJob getJob()
    {
        return job;
    }
    
    /**
     * The status is always Running here, whatever markedAsCompleted holds.
     */
    public BulkJobStatus getResult()
    {
        BulkJobStatus result = new BulkJobStatus(resultTemplate);
        result.setStatus(EnumConstant.ObjectStatus.Running);
        result.setMessages(new ArrayList<String>(messagesRef.get()));
        return result;
    }

    /**
     * Merges into a new map so existing keys are overwritten by the new ones; e.g. pending {a=1}
     * plus {a=2, b=3} gives {a=2, b=3}.
     */
    public synchronized void addAttributesToSave(Map<String, ?> attributesToSave)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        
        Map<String, ?> existing = attributesToSaveRef.get();
        if (existing != null)
            map.putAll(existing);
        
        map.putAll(attributesToSave);

        attributesToSaveRef.set(map);
    }

    /**
     * Copies the list, appends and republishes, so earlier snapshots from getResult stay
     * unchanged.
     */
    public synchronized void updateMessage(String message)
    {
        LinkedList<String> list = messagesRef.get();
        LinkedList<String> newlist = new LinkedList<String>(list);
        newlist.add(message);
        messagesRef.set(newlist);
    }

    /**
     * Passes a null status so that only the attributes are written; pending attributes are cleared
     * only if the update returns normally.
     */
    synchronized void commitChanges()
    {
        Map<String, ?> attrs = attributesToSaveRef.get();
        if (attrs != null)
        {
            bulkJobManager.updateBulkJob(job, null, attrs);
            attributesToSaveRef.set(null);
        }
    }

    /**
     * Completes the bulk job as a successful job.
     * @throws UpdateException job could not be marked as successful
     */
    public synchronized void onSuccess()
    {
        if(markedAsCompleted.get())
            return;
        
        try
        {
            // The map is the HashMap built by addAttributesToSave, so adding entries to it is
            // allowed.
            Map<String, Object> attrs = (Map<String, Object>)attributesToSaveRef.get();
            if (attrs == null)
                attrs = new HashMap<String,Object>();
            
            // Update messages and end time
            attrs.put("JobEndTime", new Date());
            
            List<String> messages = messagesRef.get();
            if (messages != null)
            {
            	JSONObject json = new JSONObject();
                // Messages are stored as a JSON object under the key "messages".
                JSONUtil.put(json, "messages", messages);
                attrs.put("JobMessages", json);
            }
            
            bulkJobManager.updateBulkJob(job, EnumConstant.ObjectStatus.Completed, attrs);
            
            // Files are deleted only after the Completed status is written.
            bulkJobManager.deleteBulkJobFiles(job);
            
            attributesToSaveRef.set(null);
        }
        catch(Exception e)
        {
            log.error("Failed to update BulkJob as a success, job="+job, e);
            // The flag stays false, so a later onSuccess or onFailure call tries again.
            throw new UpdateException("Failed to update BulkJob as a success, job="+job, e);
        }
        
        // Reached only when the update and the file deletion both succeeded.
        markedAsCompleted.set(true);
    }

    /**
     * Completes the bulk job as a failed job.
     * @throws UpdateException job could not be marked as failed
     */
    public synchronized void onFailure(Throwable t)
    {
        if(markedAsCompleted.get())
            return;
        
        try
        {
            Map<String, Object> attrs = (Map<String, Object>)attributesToSaveRef.get();
            if (attrs == null)
                attrs = new HashMap<String,Object>();
            
            // Update messages and end time
            attrs.put("JobEndTime", new Date());
            
            List<String> messages = messagesRef.get();
            if (messages != null)
            {
            	JSONObject json = new JSONObject();
                JSONUtil.put(json, "messages", messages);
            	attrs.put("JobMessages", json);
            }
            
            // A null throwable leaves out the JobException attribute; otherwise the full stack
            // trace is stored as text.
            if(t != null)
            {
                StringBuilder stackTrace = ExceptionUtil.printStackTraceToString(t);
                attrs.put("JobException", stackTrace.toString());
            }
            
            // Failed jobs are recorded as Terminated, and their files are deleted afterwards as on
            // success.
            bulkJobManager.updateBulkJob(job, EnumConstant.ObjectStatus.Terminated, attrs);
            
            bulkJobManager.deleteBulkJobFiles(job);
            
            attributesToSaveRef.set(null);
        }
        catch(Exception e)
        {
            log.error("Failed to update BulkJob as a failure, job="+job, e);
            throw new UpdateException("Failed to update BulkJob as a failure, job="+job, e);
        }
        
        markedAsCompleted.set(true);
    }

    public boolean hasBeenMarkedAsCompleted()
    {
        return markedAsCompleted.get();
    }

    
}
