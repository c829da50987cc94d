package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Date;

/**
 * Describes one scheduled task: its title, next execution, result, start and end times and elapsed
 * time, each held through plain getters and setters.
 */
public class ScheduledTaskTO implements ITransferObject, Comparable<ScheduledTaskTO>
{
	private static final long serialVersionUID = 1L;

	private String title;
	private Date nextExecution;
	private EnumConstant.EventResultTO result;
	private Date startTime;
	private Date endTime;
	private long elapsedTime;

	public ScheduledTaskTO()
	{
	}

	public ScheduledTaskTO(String title, Date nextExecution, EnumConstant.EventResultTO result, Date startTime, Date endTime, long elapsedTime)
	{
		this.title = title;
		this.nextExecution = nextExecution;
		this.result = result;
		this.startTime = startTime;
		this.endTime = endTime;
		this.elapsedTime = elapsedTime;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	public void setNextExecution(Date nextExecution)
	{
		this.nextExecution = nextExecution;
	}

	public void setResult(EnumConstant.EventResultTO result)
	{
		this.result = result;
	}

	public EnumConstant.EventResultTO getResult()
	{
		return result;
	}

	public Date getNextExecution()
	{
		return nextExecution;
	}

	public void setStartTime(Date startTime)
	{
		this.startTime = startTime;
	}

	public Date getStartTime()
	{
		return startTime;
	}

	public void setEndTime(Date endTime)
	{
		this.endTime = endTime;

	}

	public Date getEndTime()
	{
		return endTime;

	}

	public void setElapsedTime(long elapsedTime)
	{
		this.elapsedTime = elapsedTime;
	}

	public long getElapsedTime()
	{
		return elapsedTime;
	}

	/**
	 * Orders tasks by title, then by next execution, then by start time, using the natural String
	 * and Date orderings. For example, two tasks both titled "A" that share a next execution are
	 * ordered by start time, the earlier one first. The title, next execution and start time of
	 * both objects must be non-null, since compareTo is called on them directly.
	 */
	@Override
	public int compareTo(ScheduledTaskTO schedBean)
	{
		int cmp = title.compareTo(schedBean.title);
		if (cmp != 0)
			return cmp;

		cmp = nextExecution.compareTo(schedBean.nextExecution);
		if (cmp != 0)
			return cmp;

		return startTime.compareTo(schedBean.startTime);
	}
}
