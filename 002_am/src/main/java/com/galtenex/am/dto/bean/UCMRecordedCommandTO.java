/*
 * Records one command typed in a session: the session's short id, the process id, the time and the
 * command text. equals and hashCode are built from shortSessionId, pid and commandTime and ignore
 * the command text. Two commands from the same process at the same instant therefore compare
 * equal. toString lists all four fields.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;

public class UCMRecordedCommandTO implements ITransferObject {

    private static final long serialVersionUID = 1L;

    private String shortSessionId;
    private Integer pid;
    private Date commandTime;
    private String command;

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

    public Date getCommandTime() {
        return commandTime;
    }

    public void setCommandTime(Date commandTime) {
        this.commandTime = commandTime;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    @Override
    public String toString() {
        String res = "";
        res += "shortSessionId=" + getShortSessionId() + ";";
        res += "pid=" + getPid() + ";";
        res += "commandTime=" + getCommandTime() + ";";
        res += "command=" + getCommand() + "";
        return res;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof UCMRecordedCommandTO)) {
            return false;
        }
        // This check runs before the early return for null shortSessionIds. In that case the hash,
        // which includes pid and commandTime, is what separates records.
        if (this.hashCode() != obj.hashCode()) {
            return false;
        }
        
        UCMRecordedCommandTO o = (UCMRecordedCommandTO)obj;
        if (this.shortSessionId == null) {
            if (o.shortSessionId != null) {
                return false;
            }
            return true;
        } else if (!this.shortSessionId.equals(o.shortSessionId)) {
            return false;
        }
        
        if (!(this.pid.intValue() == o.pid.intValue())) {
            return false;
        }
        
        // Date.equals compares millisecond values, so command times equal to the millisecond
        // match.
        if (!this.commandTime.equals(o.commandTime)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Sums the three parts after 31*1. A null shortSessionId, pid 2 and a commandTime whose
     * hashCode is 5 give 31+0+2+5=38.
     */
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((this.shortSessionId == null) ? 0 : this.shortSessionId.hashCode()) +
                 this.pid.intValue() + this.commandTime.hashCode();
        return result;
    }
    
}
