/*
 * Describes the schedule of one job as data that the class itself never changes: the constructor
 * sets all six fields, the getters return them, and toString renders them on one line.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;

/**
 * Status of a scheduled job: the scheduler running it, its name and group, and the start, next and
 * last fire times of its trigger.
 */
public class ScheduledJobStatus implements ITransferObject {

	private static final long serialVersionUID = 1L;

	@Property
	private String schedulerName;
	@Property
	private String jobName;
	@Property
	private String jobGroupName;
	@Property
	private Date startTime;
	@Property
	private Date nextFireTime;
	@Property
	private Date lastFireTime;

	public ScheduledJobStatus() {
	}

	/**
	 * The dates are stored by reference, so changing a passed Date afterwards changes what the
	 * getters return.
	 */
	public ScheduledJobStatus(String schedulerName, String jobName, String jobGroupName, Date startTime,
			Date nextFireTime, Date lastFireTime) {
		this.schedulerName = schedulerName;
		this.jobName = jobName;
		this.jobGroupName = jobGroupName;
		this.startTime = startTime;
		this.nextFireTime = nextFireTime;
		this.lastFireTime = lastFireTime;
	}

	public String getSchedulerName() {
		return schedulerName;
	}

	public String getJobName() {
		return jobName;
	}

	public String getJobGroupName() {
		return jobGroupName;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getNextFireTime() {
		return nextFireTime;
	}

	public Date getLastFireTime() {
		return lastFireTime;
	}

	@Override
	public String toString() {
		// String concatenation prints a null field as "null" and each Date in its default toString
		// form, giving for example "ScheduledJobStatus {scheduler=S1, job=J1, group=null, ...}".
		return "ScheduledJobStatus {scheduler=" + schedulerName + ", job=" + jobName + ", group=" + jobGroupName
				+ ", startTime=" + startTime + ", nextFireTime=" + nextFireTime + ", lastFireTime=" + lastFireTime
				+ "}";
	}
}
