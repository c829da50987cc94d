/*
 * Gives read-write access to a bulk job record held in the inherited $m store: identity, type,
 * description, status string, start and end dates, a result map and an optional nested exception
 * map. The exception accessors rebuild a DataTransferObject from the "exception" map on every
 * call, so repeated reads always reflect the current map.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

public class BulkJob extends AbstractMapTO {

    public String getUUID() {
        return $m.getString("uuid");
    }

    public void setUUID(String value) {
        $m.set("uuid", value);
    }

    public String getId() {
        return $m.getString("id");
    }

    public void setId(String value) {
        $m.set("id", value);
    }

    public String getType() {
        return $m.getString("type");
    }

    public void setType(String value) {
        $m.set("type", value);
    }

    public String getDesc() {
        return $m.getString("desc");
    }

    public void setDesc(String value) {
        $m.set("desc", value);
    }

    public String getStatus() {
        return $m.getString("status");
    }

    public void setStatus(String value) {
        $m.set("status", value);
    }

    public java.util.Date getStartTime() {
        return $m.getDate("startTime");
    }

    public void setStartTime(java.util.Date value) {
        $m.set("startTime", value);
    }

    public java.util.Date getEndTime() {
        return $m.getDate("endTime");
    }

    public void setEndTime(java.util.Date value) {
        $m.set("endTime", value);
    }

    public java.util.Map getResult() {
        return $m.getMap("result");
    }

    public void setResult(java.util.Map value) {
        $m.set("result", value);
    }

    /**
     * Copies the nested map into a new DataTransferObject through setFrom. Returns null when the
     * store holds no "exception" map.
     */
    private DataTransferObject getException() {
        Map except = $m.getMap("exception");
        if (except == null)
            return null;
        DataTransferObject dto = new DataTransferObject();
        dto.setFrom(except);
        return dto;
    }

    public boolean hasException() {
        return getException() != null;
    }

    /**
     * Call only when hasException() is true. Otherwise getException() returns null and this call
     * throws NullPointerException, and the same holds for each exception getter below.
     */
    public String getExceptionClassName() {
        return getException().getString("className");
    }

    public int getExceptionCode() {
        return getException().getint("code");
    }

    public String getExceptionMessage() {
        return getException().getString("message");
    }

    public int getExceptionExtendedCode() {
        return getException().getint("extendedCode");
    }

    public String getExceptionExtendedMessage() {
        return getException().getString("extendedMessage");
    }
}
