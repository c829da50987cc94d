/*
 * Records one application run seen in a session: process id, executable path, window title, start
 * and end times, target resource and its address, SSO protocol and credential. Identity rests only
 * on shortSessionId and pid, because equals and hashCode ignore every other field. Two records of
 * the same process with different titles or times are therefore equal. toString lists all fields
 * in a fixed order for logging.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;

public class UCMRecordedAppTO implements ITransferObject {

    private static final long serialVersionUID = 1L;

    private String shortSessionId;
    private Integer pid;
    private String appPath;
    private String title;
    private Date startTime;
    private Date endTime;
    private String targetResourceId;
    private String targetResourceIp;
    private Integer targetResourcePort;
    private String ssoProtocol;
    private String credentialId;

    public String getShortSessionId() {
        return shortSessionId;
    }

    public void setShortSessionId(String shortSessionId) {
        this.shortSessionId = shortSessionId;
    }

    public Integer getPid() {
        return pid;
    }

    public void setPid(Integer pid) {
        this.pid = pid;
    }

    public String getAppPath() {
        return appPath;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getTargetResourceId() {
        return targetResourceId;
    }

    public void setTargetResourceId(String targetResourceId) {
        this.targetResourceId = targetResourceId;
    }

    public String getTargetResourceIp() {
        return targetResourceIp;
    }

    public void setTargetResourceIp(String targetResourceIp) {
        this.targetResourceIp = targetResourceIp;
    }

    public Integer getTargetResourcePort() {
        return targetResourcePort;
    }

    public void setTargetResourcePort(Integer targetResourcePort) {
        this.targetResourcePort = targetResourcePort;
    }

    public String getSsoProtocol() {
        return ssoProtocol;
    }

    public void setSsoProtocol(String ssoProtocol) {
        this.ssoProtocol = ssoProtocol;
    }

    public String getCredentialId() {
        return credentialId;
    }

    public void setCredentialId(String credentialId) {
        this.credentialId = credentialId;
    }

    /**
     * Null fields print as "null", and the last field has no trailing semicolon.
     */
    @Override
    public String toString() {
        String res = "";
        res += "shortSessionId=" + getShortSessionId() + ";";
        res += "pid=" + getPid() + ";";
        res += "appPath=" + getAppPath() + ";";
        res += "title=" + getTitle() + ";";
        res += "startTime=" + getStartTime() + ";";
        res += "endTime=" + getEndTime() + ";";
        res += "targetResourceId=" + getTargetResourceId() + ";";
        res += "targetResourceIp=" + getTargetResourceIp() + ";";
        res += "targetResourcePort=" + getTargetResourcePort() + ";";
        res += "ssoProtocol=" + getSsoProtocol() + ";";
        res += "credentialId=" + getCredentialId() + "";
        return res;
    }

    /**
     * Equal records always share shortSessionId and pid and so hash alike. That makes the early
     * hash comparison a cheap way to reject most unequal pairs before comparing fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof UCMRecordedAppTO)) {
            return false;
        }
        if (this.hashCode() != obj.hashCode()) {
            return false;
        }
        
        UCMRecordedAppTO o = (UCMRecordedAppTO)obj;
        // Two null shortSessionIds count as a match, and then only pid decides.
        if (this.shortSessionId == null) {
            if (o.shortSessionId != null) {
                return false;
            }
            
        } else if (!this.shortSessionId.equals(o.shortSessionId)) {
            return false;
        }
        
        // Compares unboxed values, since == on two Integer objects compares references and can
        // fail for equal values outside the boxing cache.
        if (!(this.pid.intValue() == o.pid.intValue())) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Adds pid to the shortSessionId hash instead of multiplying it in. A null shortSessionId with
     * pid 7 gives 31*1+0+7=38, and pairs whose string hash and pid add to the same total collide,
     * which equals then separates.
     */
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((this.shortSessionId == null) ? 0 : this.shortSessionId.hashCode()) +
                 this.pid.intValue();
        return result;
    }
    
}
