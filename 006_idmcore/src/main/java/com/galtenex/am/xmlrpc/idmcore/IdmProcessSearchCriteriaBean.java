/*
 * Collects criteria for searching processes and their tasks as a typed view over a backing map.
 * These include a logical operator string and process fields such as business key, id, title,
 * event type, beneficiary and requester. Task fields cover id or ids, assignee, candidate groups
 * or user, name, state, priority and date bounds. Each getter and setter pair reads and writes one
 * key named like the property, and no accessor validates its value or relates it to another.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Date;

public class IdmProcessSearchCriteriaBean extends AbstractMapTO
{
	/**
	 * Kept as a free-form string; nothing in this bean restricts it to particular operators.
	 */
	public String getLogicalOperator() { return $m.getString("logicalOperator"); 	}
	public void 	setLogicalOperator(String op) { $m.set("logicalOperator", op); 	}
	
	public String getBusinessKey() { return $m.getString("businessKey"); 	}
	public void 	setBusinessKey(String value) { $m.set("businessKey", value); 	}
	
	public String getProcessId() { return $m.getString("processId"); 	}
	public void 	setProcessId(String value) { $m.set("processId", value); 	}
	
	public String getProcessTitle() { return $m.getString("processTitle"); 	}
	public void 	setProcessTitle(String value) { $m.set("processTitle", value); 	}
	
	public String getProcessEventType() { return $m.getString("processEventType"); 	}
	public void 	setProcessEventType(String value) { $m.set("processEventType", value); 	}
	
	public String getProcessBeneficiaryId() { return $m.getString("processBeneficiaryId"); 	}
	public void 	setProcessBeneficiaryId(String value) { $m.set("processBeneficiaryId", value); 	}

	public String getProcessRequesterId() { return $m.getString("processRequesterId"); 	}
	public void 	setProcessRequesterId(String value) { $m.set("processRequesterId", value); 	}

	public String getTaskId() { return $m.getString("taskId"); 	}
	public void 	setTaskId(String value) { $m.set("taskId", value); 	}

	/**
	 * A list of task ids under 'taskIds', kept apart from the single 'taskId'; setting one leaves
	 * the other unchanged.
	 */
	public String [] getTaskIds() { return $m.getStrings("taskIds"); 	}
	public void 	setTaskIds(String []  value) { $m.set("taskIds", value); 	}
	
	public String getTaskAssignee() { return $m.getString("taskAssignee"); 	}
	public void 	setTaskAssignee(String value) { $m.set("taskAssignee", value); 	}
	
	/**
	 * Candidate groups are held as an array of strings, while the candidate user below is a single
	 * string.
	 */
	public String [] getTaskCandidateGroups() { return $m.getStrings("taskCandidateGroups"); 	}
	public void  setTaskCandidateGroups(String[] value) { $m.set("taskCandidateGroups", value); 	}

	public String getTaskCandidateUser() { return $m.getString("taskCandidateUser"); 	}
	public void  setTaskCandidateUser(String value) { $m.set("taskCandidateUser", value); 	}
	
	public String getTaskName() { return $m.getString("taskName"); 	}
	public void 	setTaskName(String value) { $m.set("taskName", value); 	}
	
	public String getTaskState() { return $m.getString("taskState"); 	}
	public void 	setTaskState(String value) { $m.set("taskState", value); 	}
	
	/**
	 * Exact priority, minimum and maximum are three separate int keys, and nothing checks that the
	 * minimum is not above the maximum.
	 */
	public int getTaskPriority() { return $m.getint("taskPriority"); 	}
	public void 	setTaskPriority(int value) { $m.set("taskPriority", value); 	}
	
	public int getTaskPriorityMin() { return $m.getint("taskPriorityMin"); 	}
	public void 	setTaskPriorityMin(int value) { $m.set("taskPriorityMin", value); 	}
	
	public int getTaskPriorityMax() { return $m.getint("taskPriorityMax"); 	}
	public void 	setTaskPriorityMax(int value) { $m.set("taskPriorityMax", value); 	}
	
	/**
	 * Due-date and creation-time bounds come in After and Before pairs under distinct keys, and
	 * the order within a pair is not checked.
	 */
	public Date getTaskDueDateAfter() { return $m.getDate("taskDueDateAfter"); 	}
	public void 	setTaskDueDateAfter(Date value) { $m.set("taskDueDateAfter", value); 	}
	
	public Date getTaskDueDateBefore() { return $m.getDate("taskDueDateBefore"); 	}
	public void 	setTaskDueDateBefore(Date value) { $m.set("taskDueDateBefore", value); 	}
	
	public Date getTaskCreationTimeAfter() { return $m.getDate("taskCreationTimeAfter"); 	}
	public void 	setTaskCreationTimeAfter(Date value) { $m.set("taskCreationTimeAfter", value); 	}
	
	public Date getTaskCreationTimeBefore() { return $m.getDate("taskCreationTimeBefore"); 	}
	public void 	setTaskCreationTimeBefore(Date value) { $m.set("taskCreationTimeBefore", value); 	}
}
