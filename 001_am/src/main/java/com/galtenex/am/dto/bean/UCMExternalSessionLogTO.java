/*
 * Holds the details of one external session log record as named entries in the key-value store
 * inherited from DataTransferObject. These details are session timing, connection, screen and log
 * file data, and account, host and work order ids. The constructor that takes the XML-RPC client
 * type of the same name copies that object in through setFrom. convertUCMExternalSessionLogTO
 * copies this bean out through toMap into a client object, which is kept in $to. The two static
 * methods apply these conversions to whole arrays, element by element.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

public final class UCMExternalSessionLogTO extends DataTransferObject {   

    public UCMExternalSessionLogTO() {
    }
    /**
     * Fills this bean from a client object, with the copying done by the inherited setFrom.
     */
    public UCMExternalSessionLogTO(com.galtenex.am.xmlrpc.clientcore.UCMExternalSessionLogTO to) {
        setFrom(to);
    }
    /**
     * Returns the client form of this bean and builds it only when $to does not already hold a
     * client object of this type. Example: the first call copies the current entries into a new
     * object and stores it. A second call finds the instanceof test true and returns that same
     * object without copying again.
     */
    public com.galtenex.am.xmlrpc.clientcore.UCMExternalSessionLogTO convertUCMExternalSessionLogTO() {
        if (!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.UCMExternalSessionLogTO)) {
            com.galtenex.am.xmlrpc.clientcore.AbstractTransferObject o;
            // The entries are captured before $to is replaced and are then loaded into the new
            // object.
            Map map_instance = this.toMap();
            this.$to = (o = new com.galtenex.am.xmlrpc.clientcore.UCMExternalSessionLogTO());
            ((com.galtenex.am.xmlrpc.clientcore.UCMExternalSessionLogTO) o).setFrom(map_instance);
        }
        return (com.galtenex.am.xmlrpc.clientcore.UCMExternalSessionLogTO) this.$to;
    }
    /**
     * Converts each element in order into a result array of the same length. A null array gives
     * null and an empty array gives an empty array. A null element throws NullPointerException
     * because the conversion is called on it.
     */
    public static com.galtenex.am.xmlrpc.clientcore.UCMExternalSessionLogTO[]
            convertUCMExternalSessionLogTOs(UCMExternalSessionLogTO[] object_instances) {
        if (object_instances == null) return null;
        com.galtenex.am.xmlrpc.clientcore.UCMExternalSessionLogTO[] result =
                new com.galtenex.am.xmlrpc.clientcore.UCMExternalSessionLogTO[object_instances.length];
        for (int __pw_i = 0; __pw_i < result.length; __pw_i++) {
            result[__pw_i] = object_instances[__pw_i].convertUCMExternalSessionLogTO();
        }
        return result;
    }
    /**
     * Wraps each client object in a new bean through the copying constructor. A null array gives
     * null.
     */
    public static UCMExternalSessionLogTO[]
            readUCMExternalSessionLogTOs(com.galtenex.am.xmlrpc.clientcore.UCMExternalSessionLogTO[] object_instances) {
        if (object_instances == null) return null;
        UCMExternalSessionLogTO[] result = new UCMExternalSessionLogTO[object_instances.length];
        for (int __pw_i = 0; __pw_i < result.length; __pw_i++) {
            result[__pw_i] = new UCMExternalSessionLogTO(object_instances[__pw_i]);
        }
        return result;
    }

    /**
     * Each accessor reads or writes one key in the inherited store, so the key string must match
     * exactly between a getter and its setter.
     */
    public String getSessionId() {
        return getString("sessionId");
    }
    public void setSessionId(String sessionId) {
        set("sessionId", sessionId);
    }

    public Date getBeginTime() {
        return getDate("beginTime");
    }
    public void setBeginTime(Date beginTime) {
        set("beginTime", beginTime);
    }

    public Date getEndTime() {
        return getDate("endTime");
    }
    public void setEndTime(Date endTime) {
        set("endTime", endTime);
    }

    /**
     * The port is read back through getint as a primitive int, unlike the String port kept by
     * UCMTargetResource.
     */
    public int getPort() {
        return getint("port");
    }
    public void setPort(int port) {
        set("port", port);
    }

    public String getProtocol() {
        return getString("protocol");
    }
    public void setProtocol(String protocol) {
        set("protocol", protocol);
    }

    public String getScreenFile() {
        return getString("screenFile");
    }
    public void setScreenFile(String screenFile) {
        set("screenFile", screenFile);
    }

    public String getScreenType() {
        return getString("screenType");
    }
    public void setScreenType(String screenType) {
        set("screenType", screenType);
    }

    public String getPid() {
        return getString("pid");
    }
    public void setPid(String pid) {
        set("pid", pid);
    }

    /**
     * The account id is also handled as a primitive int.
     */
    public int getAccountId() {
        return getint("accountId");
    }
    public void setAccountId(int accountId) {
        set("accountId", accountId);
    }

    /**
     * No hashing is done here; the value is stored and returned exactly as given.
     */
    public String getCommLogFileMd5() {
        return getString("commLogFileMd5");
    }
    public void setCommLogFileMd5(String commLogFileMd5) {
        set("commLogFileMd5", commLogFileMd5);
    }

    public String getCommLogFile() {
        return getString("commLogFile");
    }
    public void setCommLogFile(String commLogFile) {
        set("commLogFile", commLogFile);
    }

    public String getMoniLogFile() {
        return getString("moniLogFile");
    }
    public void setMoniLogFile(String moniLogFile) {
        set("moniLogFile", moniLogFile);
    }

    public String getScreenLogFileMd5() {
        return getString("screenLogFileMd5");
    }
    public void setScreenLogFileMd5(String screenLogFileMd5) {
        set("screenLogFileMd5", screenLogFileMd5);
    }

    public String getOnOffFlag() {
        return getString("onOffFlag");
    }
    public void setOnOffFlag(String onOffFlag) {
        set("onOffFlag", onOffFlag);
    }

    public String getHostId() {
        return getString("hostId");
    }
    public void setHostId(String hostId) {
        set("hostId", hostId);
    }

    public String getWorkOrderNo() {
        return getString("workOrderNo");
    }
    public void setWorkOrderNo(String workOrderNo) {
        set("workOrderNo", workOrderNo);
    }

    public String getLoginId() {
        return getString("loginId");
    }
    public void setLoginId(String loginId) {
        set("loginId", loginId);
    }
}
