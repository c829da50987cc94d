/*
 * Views a BaseObjectTO as a bulk job. The two discriminators give the job type and the server id.
 * Start and end times, result, stopwatch text, exception text and the time restriction are read by
 * name through the base class's WithDefault getters. A list of message strings travels beside them
 * as a plain field.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.List;

public class BulkJobTO extends BaseObjectTO {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Attribute names that the getters below use as keys, so a writer must store values under
	 * exactly these strings.
	 */
	public static final String ATTR_JobStartTime = "JobStartTime";
	public static final String ATTR_JobEndTime = "JobEndTime";
	public static final String ATTR_JobResult = "JobResult";
	public static final String ATTR_JobStopWatch = "JobStopWatch";
	public static final String ATTR_JobMessages = "JobMessages";
	public static final String ATTR_JobException = "JobException";
	public static final String ATTR_TimeRestriction = "TimeRestriction";
	
	
	private List<String> messages;
	
	public BulkJobTO() {
	}
	
	public BulkJobTO(BaseObjectTO to, List<String> messages) {
		super(to);
		this.messages = messages;
	}
	
	/**
	 * The type comes from discriminator2, while getServerUUID reads discriminator1.
	 */
	public String getType() {
		return getDiscriminator2();
	}
	
	public String getServerUUID() {
		return getDiscriminator1();
	}
	
	public List<String> getMessages() {
		return messages;
	}
	
	public Date getJobStartTime() {
		return getAttributeDateValueWithDefault(ATTR_JobStartTime);
	}
	
	public Date getJobEndTime() {
		return getAttributeDateValueWithDefault(ATTR_JobEndTime);
	}

	public String getJobException() {
		return getAttributeStringValueWithDefault(ATTR_JobException);
	}
	
	public String getJobResult() {
		return getAttributeStringValueWithDefault(ATTR_JobResult);
	}
	
	public String getJobStopWatch() {
		return getAttributeStringValueWithDefault(ATTR_JobStopWatch);
	}

	public String getTimerestriction() {
    	return getAttributeStringValueWithDefault(ATTR_TimeRestriction);
    }
	
	/**
	 * Returns the whole AttributeTO stored under TimeRestriction rather than only its string
	 * value.
	 */
	public AttributeTO getTimerestrictionTO() {
    	return getAttribute(ATTR_TimeRestriction);
    }
	
}
