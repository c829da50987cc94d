/*
 * Carries a server job's id, message, progress, status, three timestamps and a nested result. Each
 * property is read and written through the inherited typed accessors under one key.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;

public class Job extends DataTransferObject {
    public String getId() {
        return getString("id");
    }
    public void setId(String value) {
        set("id", value);
    }
    public String getMessage() {
        return getString("message");
    }
    public void setMessage(String value) {
        set("message", value);
    }
    public int getProgress() {
        return getint("progress");
    }
    public void setProgress(int value) {
        set("progress", value);
    }
    public String getStatus() {
        return getString("status");
    }
    public void setStatus(String value) {
        set("status", value);
    }
    public Date getStartTime() {
        return getDate("startTime");
    }
    public void setStartTime(Date value) {
        set("startTime", value);
    }
    public Date getTerminateTime() {
        return getDate("terminateTime");
    }
    public void setTerminateTime(Date value) {
        set("terminateTime", value);
    }
    public Date getCompleteTime() {
        return getDate("completeTime");
    }
    public void setCompleteTime(Date value) {
        set("completeTime", value);
    }
    /**
     * Builds a new DataTransferObject on every call and fills it from the map stored under
     * "result". setResult stores that map form, so values pass between the two through that map.
     */
    public DataTransferObject getResult() {
        DataTransferObject result = new DataTransferObject();
        result.setFrom(getMap("result"));
        return result;
    }
    /**
     * A null value stores null under "result" instead of calling toMap on it.
     */
    public void setResult(DataTransferObject value) {
        set("result", value == null ? null : value.toMap());
    }
}
