/*
 * Record of one gateway session report: who connected, through which gateway, to which remote
 * desktop, and the session times. It also holds the heartbeat, the recording and conversion state,
 * a video status code and the review details. Apart from videoStatus, values are fixed at
 * construction, either by the field defaults on the no-arg path or by the full constructor, which
 * sets every field from its arguments.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;

/**
 * 影片查詢-離開原系統紀錄 Table
 */
public class UCMGwSessionReportTO implements ITransferObject {

    private static final long serialVersionUID = 1L;
    
    @Property
    private String shortSessionId;
    
    @Property
    private String requesterId;
    
    @Property
    private String windowsAccount;
    
    @Property
    private String gatewayIp;
    
    @Property
    private String remoteDesktopIp;
    
    /**
     * Field initialisers give a no-arg object its creation time here and in lastHeartbeat. The
     * full constructor overwrites both, so a null argument leaves them null.
     */
    @Property
    private Date startTime = new Date();
    
    @Property
    private Date endTime;
    
    @Property
    private Date lastHeartbeat = new Date();
    
    /**
     * These are Boolean objects rather than primitives: they start false, but hasFailed has no
     * initialiser and stays null on the no-arg path, so readers must handle null.
     */
    @Property
    private Boolean hasFinishRecording = false;
    
    @Property
    private Boolean converting = false;
    
    /**
     * Starts at -1, which matches none of the VIDEO_STATUS constants below.
     */
    @Property
    private Integer videoStatus = -1;
    
    @Property
    private String reviewedBy;
    
    @Property
    private Date reviewTime;
    
    @Property
    private Boolean hasFailed;

    public UCMGwSessionReportTO() {
    }
    
    /**
     * Assigns each argument directly, so the Date objects passed in are the same ones the getters
     * later return.
     */
    public UCMGwSessionReportTO(String shortSessionId, String requesterId, String windowsAccount, String gatewayIp,
            String remoteDesktopIp, Date startTime, Date endTime, Date lastHeartbeat, Boolean hasFinishRecording,
            Boolean converting, Integer videoStatus, String reviewedBy, Date reviewTime, Boolean hasFailed) {
        this.shortSessionId = shortSessionId;
        this.requesterId = requesterId;
        this.windowsAccount = windowsAccount;
        this.gatewayIp = gatewayIp;
        this.remoteDesktopIp = remoteDesktopIp;
        this.startTime = startTime;
        this.endTime = endTime;
        this.lastHeartbeat = lastHeartbeat;
        this.hasFinishRecording = hasFinishRecording;
        this.converting = converting;
        this.videoStatus = videoStatus;
        this.reviewedBy = reviewedBy;
        this.reviewTime = reviewTime;
        this.hasFailed = hasFailed;
    }

    public String getShortSessionId() {
        return shortSessionId;
    }

    public String getRequesterId() {
        return requesterId;
    }

    public String getWindowsAccount() {
        return windowsAccount;
    }

    public String getGatewayIp() {
        return gatewayIp;
    }

    public String getRemoteDesktopIp() {
        return remoteDesktopIp;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Date getLastHeartbeat() {
        return lastHeartbeat;
    }
    
    public Boolean getHasFinishRecording() {
        return hasFinishRecording;
    }

    public Boolean getConverting() {
        return converting;
    }
    
    public Integer getVideoStatus() {
        return videoStatus;
    }
    
    /**
     * The only setter; it accepts any Integer, including null or a value outside the four
     * constants.
     */
    public void setVideoStatus(Integer videoStatus) {
        this.videoStatus = videoStatus;
    }

    public String getReviewedBy() {
        return reviewedBy;
    }

    public Date getReviewTime() {
        return reviewTime;
    }

    public Boolean getHasFailed() {
        return hasFailed;
    }

    /**
     * Declared as boxed Integer, so they compare by value with equals against videoStatus, which
     * may itself be null.
     */
    public static final Integer VIDEO_STATUS_OK = 0;            // 已遠端
    public static final Integer VIDEO_STATUS_FAILED = 1;        // 無法取得
    public static final Integer VIDEO_STATUS_PROCESSING = 2;    // 讀取中
    public static final Integer VIDEO_STATUS_NO_VIDEO = 3;      // 無影片內容
    
    /**
     * Appends every field as name=value followed by "; ", including after the last one; null
     * fields print as null and dates use Date.toString.
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("shortSessionId=").append(shortSessionId).append("; ");
        str.append("requesterId=").append(requesterId).append("; ");
        str.append("windowsAccount=").append(windowsAccount).append("; ");
        str.append("gatewayIp=").append(gatewayIp).append("; ");
        str.append("remoteDesktopIp=").append(remoteDesktopIp).append("; ");
        str.append("startTime=").append(startTime).append("; ");
        str.append("endTime=").append(endTime).append("; ");
        str.append("lastHeartbeat=").append(lastHeartbeat).append("; ");
        str.append("hasFinishRecording=").append(hasFinishRecording).append("; ");
        str.append("converting=").append(converting).append("; ");
        str.append("videoStatus=").append(videoStatus).append("; ");
        str.append("reviewedBy=").append(reviewedBy).append("; ");
        str.append("reviewTime=").append(reviewTime).append("; ");
        str.append("hasFailed=").append(hasFailed).append("; ");
        return str.toString();
    }

}
