/*
 * Carries one flattened row that joins a request, one approval-history entry, the credential and
 * the requested resource. Each field is private and reached only through its own getter and
 * setter, with no checks, defaults or links between fields, so callers may fill any subset in any
 * order. The only logic is toString, which reads the values back through the getters to build a
 * brace-wrapped debug line.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;

public class UCMReqApprovalTO implements ITransferObject
{
	private static final long serialVersionUID = 1L;
    /*
	 * Request's UUID
	 */
	@Property
	private String reqUuid;
	/*
	 * Request's Title
	 */
	@Property
	private String reqTitle;
	/*
	 * Request's Created Time
	 */
	@Property
	private Date reqCreatedTime;
	/*
	 * Requester's UUID
	 */
	@Property
	private String reqRequesterUuid;
	/*
     * Requester's ID
     */
    @Property
    private String reqRequesterId;
	/*
	 * Request State
	 */
	@Property
	private int reqState;
	/*
	 * Request Approver UUID
	 */
	@Property
	private String histActorUuid;
	/*
     * Request Approver ID
     */
    @Property
    private String histActorId;
	/*
     * Request Approver NAME
     */
    @Property
    private String histActorName;
	/*
     * Approval Action
     */
    @Property
    private String histAction;
	/*
	 * Request Approval Level
	 */
	@Property
	private int histApprovalLevel;
	/*
	 * Request History's Approval Time
	 */
	@Property
	private Date histTime;
	/*
	 * Credential's UUID
	 */
	@Property
	private String credUuid;
	/*
     * Credential's ID
     */
    @Property
    private String credId;
    /*
     * Credential's UserName
     */
    @Property
    private String credUserId;
	/*
	 * Requested Resource's UUID
	 */
	@Property
	private String trUuid;
	/*
     * Requested Resource's ID
     */
    @Property
    private String trId;
	/*
	 * Requested Resource's Handler
	 */
	@Property
	private String trHandler;
	
	/**
	 * Plain accessor pairs follow; setters store the value as given, so null or empty strings are
	 * kept and returned unchanged.
	 */
	public String getReqUuid()
    {
        return reqUuid;
    }

    public void setReqUuid(String reqUuid)
    {
        this.reqUuid = reqUuid;
    }

    public String getReqTitle()
    {
        return reqTitle;
    }

    public void setReqTitle(String reqTitle)
    {
        this.reqTitle = reqTitle;
    }

    /**
     * Returns the stored Date reference itself, not a copy, so a caller that mutates it changes
     * this object's value too.
     */
    public Date getReqCreatedTime()
    {
        return reqCreatedTime;
    }

    public void setReqCreatedTime(Date reqCreatedTime)
    {
        this.reqCreatedTime = reqCreatedTime;
    }

    public String getReqRequesterUuid()
    {
        return reqRequesterUuid;
    }

    public void setReqRequesterUuid(String reqRequesterUuid)
    {
        this.reqRequesterUuid = reqRequesterUuid;
    }

    public String getReqRequesterId()
    {
        return reqRequesterId;
    }

    public void setReqRequesterId(String reqRequesterId)
    {
        this.reqRequesterId = reqRequesterId;
    }

    /**
     * The state is a primitive int, so an object whose state was never set reports 0 and cannot be
     * told apart from a real state of 0.
     */
    public int getReqState()
    {
        return reqState;
    }

    public void setReqState(int reqState)
    {
        this.reqState = reqState;
    }

    public String getHistActorUuid()
    {
        return histActorUuid;
    }

    public void setHistActorUuid(String histActorUuid)
    {
        this.histActorUuid = histActorUuid;
    }

    public String getHistActorId()
    {
        return histActorId;
    }

    public void setHistActorId(String histActorId)
    {
        this.histActorId = histActorId;
    }

    public String getHistActorName()
    {
        return histActorName;
    }

    public void setHistActorName(String histActorName)
    {
        this.histActorName = histActorName;
    }

    public String getHistAction()
    {
        return histAction;
    }

    public void setHistAction(String histAction)
    {
        this.histAction = histAction;
    }

    /**
     * Like the request state, an approval level that was never set reads as 0.
     */
    public int getHistApprovalLevel()
    {
        return histApprovalLevel;
    }

    public void setHistApprovalLevel(int histApprovalLevel)
    {
        this.histApprovalLevel = histApprovalLevel;
    }

    /**
     * Returns the same mutable Date instance held in the field, so changes made by the caller are
     * visible here.
     */
    public Date getHistTime()
    {
        return histTime;
    }

    public void setHistTime(Date histTime)
    {
        this.histTime = histTime;
    }

    public String getCredUuid()
    {
        return credUuid;
    }

    public void setCredUuid(String credUuid)
    {
        this.credUuid = credUuid;
    }

    public String getCredId()
    {
        return credId;
    }

    public void setCredId(String credId)
    {
        this.credId = credId;
    }

    public String getCredUserId()
    {
        return credUserId;
    }

    public void setCredUserId(String credUserId)
    {
        this.credUserId = credUserId;
    }

    public String getTrUuid()
    {
        return trUuid;
    }

    public void setTrUuid(String trUuid)
    {
        this.trUuid = trUuid;
    }

    public String getTrId()
    {
        return trId;
    }

    public void setTrId(String trId)
    {
        this.trId = trId;
    }

    public String getTrHandler()
    {
        return trHandler;
    }

    public void setTrHandler(String trHandler)
    {
        this.trHandler = trHandler;
    }

    /**
     * Builds a summary from twelve of the eighteen fields. Requester ID, approver ID and name,
     * approval action, credential user name and resource ID are not printed, so they do not show
     * in log output.
     */
    @Override
    public String toString()
	{
		// Plain string concatenation turns null fields into the text "null" and prints dates in
		// Date's default format, for example "{ReqUuid:null, ReqTitle:null, ...}" for a new
		// object.
		String str = "{";
		str += "ReqUuid:" + getReqUuid() + ", ";
		str += "ReqTitle:" + getReqTitle() + ", ";
		str += "ReqCreatedTime:" + getReqCreatedTime() + ", ";
		str += "RequesterUuid:" + getReqRequesterUuid() + ", ";
		// The state is printed as a raw number, with no mapping to a name.
		str += "ReqState:" + getReqState() + ", ";
		str += "HistActorUuid:" + getHistActorUuid() + ", ";
		// Labels do not always match the field names; approval level and history time get a
		// "ReqHist" prefix, and the requester's UUID is labelled "RequesterUuid".
		str += "ReqHistApprovalLevel:" + getHistApprovalLevel() + ", ";
		str += "ReqHistTime:" + getHistTime() + ", ";
		str += "CredUuid:" + getCredUuid() + ", ";
		str += "CredId:" + getCredId() + ", ";
		str += "TrUuid:" + getTrUuid() + ", ";
		// The last entry has no trailing separator, so the closing brace comes right after the
		// handler value.
		str += "TrHandler:" + getTrHandler();
        str += "}";
		return str;
	}
}
