/*
 * Parameter bean for gateway session and recording lookups. It adds these fields to BaseObjectTO:
 * session and requester ids, a Windows account, gateway and remote desktop addresses, a sort key,
 * a session time range, application and command details, and a set of integer status fields. It
 * only stores values; callers decide how each one is used. The status fields start at -1, 0 or 1
 * rather than all at Java's default 0, so code that reads them must expect those starting values
 * from an untouched object.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;

public class UCMGwParams extends BaseObjectTO{
    private static final long serialVersionUID = 1L;

    private String shortSessionId;
    private String requesterId;
    private String windowsAccount;
    private String gatewayIp;
    private String remoteDesktopIp;
    /**
     * Free-form text; this class does not restrict it to known values.
     */
    private String sortBy;
    /**
     * Either end of the session range may be null, and no order between the two ends is enforced.
     */
    private Date sessionStarttime;
    private Date sessionEndTime;
    
    private String appPath;
    private String title;
    private Date recordedAppStartTime;
    private Date commandTime;
    private String command;
    
    /**
     * Primitive, so it reads 0 until set.
     */
    private int pid;
    
    private int hasFinishRecording = -1;
    private int inactiveDuration =1;
    private int isConverting =-1;
    private int isRaw=-1;
    private int numberOfChunk=0;
    /**
     * The field name starts with a capital I, while its accessors are getIsBeingProcessed and
     * setIsBeingProcessed. If the field is renamed to isBeingProcessed, the setter must gain
     * this., or the parameter would be assigned to itself.
     */
    private int IsBeingProcessed =-1;
    private int isVideoExisted = 0;
    private int isHasFailed = -1;
    /**
     * Plain String with no default, so it is null until set.
     */
    private String processedBy;
	
	public String getShortSessionId() {
		return shortSessionId;
	}
	public void setShortSessionId(String shortSessionId) {
		this.shortSessionId = shortSessionId;
	}
	public String getRequesterId() {
		return requesterId;
	}
	public void setRequesterId(String requesterId) {
		this.requesterId = requesterId;
	}
	public String getWindowsAccount() {
		return windowsAccount;
	}
	public void setWindowsAccount(String windowsAccount) {
		this.windowsAccount = windowsAccount;
	}
	public String getGatewayIp() {
		return gatewayIp;
	}
	public void setGatewayIp(String gatewayIp) {
		this.gatewayIp = gatewayIp;
	}
	public String getRemoteDesktopIp() {
		return remoteDesktopIp;
	}
	public void setRemoteDesktopIp(String remoteDesktopIp) {
		this.remoteDesktopIp = remoteDesktopIp;
	}
	public String getSortBy() {
		return sortBy;
	}
	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}
	public Date getSessionStarttime() {
		return sessionStarttime;
	}
	public Date getSessionEndTime() {
		return sessionEndTime;
	}
	public void setSessionStarttime(Date sessionStarttime) {
		this.sessionStarttime = sessionStarttime;
	}
	public void setSessionEndTime(Date sessionEndTime) {
		this.sessionEndTime = sessionEndTime;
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
	public Date getRecordedAppStartTime() {
		return recordedAppStartTime;
	}
	public void setRecordedAppStartTime(Date recordedAppStartTime) {
		this.recordedAppStartTime = recordedAppStartTime;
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
	public int getPid() {
		return pid;
	}
	public void setPid(int pid) {
		this.pid = pid;
	}
	public int getHasFinishRecording() {
		return hasFinishRecording;
	}
	public void setHasFinishRecording(int hasFinishRecording) {
		this.hasFinishRecording = hasFinishRecording;
	}
	public int getInactiveDuration() {
		return inactiveDuration;
	}
	public void setInactiveDuration(int inactiveDuration) {
		this.inactiveDuration = inactiveDuration;
	}
	public int getIsConverting() {
		return isConverting;
	}
	public void setIsConverting(int isConverting) {
		this.isConverting = isConverting;
	}
	public int getIsRaw() {
		return isRaw;
	}
	public void setIsRaw(int isRaw) {
		this.isRaw = isRaw;
	}
	public int getNumberOfChunk() {
		return numberOfChunk;
	}
	public void setNumberOfChunk(int numberOfChunk) {
		this.numberOfChunk = numberOfChunk;
	}
	public int getIsBeingProcessed() {
		return IsBeingProcessed;
	}
	public void setIsBeingProcessed(int isBeingProcessed) {
		IsBeingProcessed = isBeingProcessed;
	}
	public int getIsVideoExisted() {
		return isVideoExisted;
	}
	public void setIsVideoExisted(int isVideoExisted) {
		this.isVideoExisted = isVideoExisted;
	}
	public int getIsHasFailed() {
		return isHasFailed;
	}
	public void setIsHasFailed(int isHasFailed) {
		this.isHasFailed = isHasFailed;
	}
	public String getProcessedBy() {
		return processedBy;
	}
	public void setProcessedBy(String processedBy) {
		this.processedBy = processedBy;
	}
}
