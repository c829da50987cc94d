// Stand-in for OSWorkflow 2.8's Hibernate 3 store (com.opensymphony.workflow.spi.hibernate3
// .HibernateWorkflowStore), which no registry serves: a WorkflowStore of osworkflow 2.7 that keeps
// the workflow entries and their current and history steps, as osworkflow 2.7's own
// spi.hibernate entity classes, in the Hibernate 3 session given under the persistence argument
// "session". The session's owner opens, commits and closes it; this store only reads and writes
// through it. Each entry's property set is a propertyset "memory" set kept per entry id for the
// life of the JVM (the schema has no property set table).
package com.opensymphony.workflow.spi.hibernate3;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;
import com.opensymphony.workflow.QueryNotSupportedException;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.query.Expression;
import com.opensymphony.workflow.query.FieldExpression;
import com.opensymphony.workflow.query.NestedExpression;
import com.opensymphony.workflow.query.WorkflowExpressionQuery;
import com.opensymphony.workflow.query.WorkflowQuery;
import com.opensymphony.workflow.spi.Step;
import com.opensymphony.workflow.spi.WorkflowEntry;
import com.opensymphony.workflow.spi.WorkflowStore;
import com.opensymphony.workflow.spi.hibernate.HibernateCurrentStep;
import com.opensymphony.workflow.spi.hibernate.HibernateHistoryStep;
import com.opensymphony.workflow.spi.hibernate.HibernateStep;
import com.opensymphony.workflow.spi.hibernate.HibernateWorkflowEntry;

public class HibernateWorkflowStore implements WorkflowStore {

	private static final Map<Long, PropertySet> propertySets = new HashMap<Long, PropertySet>();

	private Session session;

	public void init(Map props) throws StoreException {
		session = (Session) props.get("session");
		if (session == null) {
			throw new StoreException("No Hibernate session under the persistence argument \"session\"");
		}
	}

	public PropertySet getPropertySet(long entryId) throws StoreException {
		synchronized (propertySets) {
			PropertySet ps = propertySets.get(entryId);
			if (ps == null) {
				ps = PropertySetManager.getInstance("memory", null);
				propertySets.put(entryId, ps);
			}
			return ps;
		}
	}

	public WorkflowEntry createEntry(String workflowName) throws StoreException {
		HibernateWorkflowEntry entry = new HibernateWorkflowEntry();
		entry.setWorkflowName(workflowName);
		entry.setState(WorkflowEntry.CREATED);
		entry.setCurrentSteps(new ArrayList());
		entry.setHistorySteps(new ArrayList());
		try {
			session.save(entry);
		} catch (HibernateException e) {
			throw new StoreException("Cannot create workflow entry " + workflowName, e);
		}
		return entry;
	}

	public WorkflowEntry findEntry(long entryId) throws StoreException {
		return loadEntry(entryId);
	}

	public void setEntryState(long entryId, int state) throws StoreException {
		loadEntry(entryId).setState(state);
	}

	// The step's previous steps are not kept: the os_currentstep/os_historystep mapping has no
	// previous step table.
	public Step createCurrentStep(long entryId, int stepId, String owner, Date startDate, Date dueDate, String status, long[] previousIds) throws StoreException {
		HibernateWorkflowEntry entry = loadEntry(entryId);
		HibernateCurrentStep step = new HibernateCurrentStep();
		step.setEntry(entry);
		step.setStepId(stepId);
		step.setOwner(owner);
		step.setStartDate(startDate);
		step.setDueDate(dueDate);
		step.setStatus(status);
		entry.getCurrentSteps().add(step);
		try {
			session.save(step);
		} catch (HibernateException e) {
			throw new StoreException("Cannot create current step " + stepId + " of workflow entry " + entryId, e);
		}
		return step;
	}

	public List findCurrentSteps(long entryId) throws StoreException {
		// A copy, as the engine moves steps to the history while it walks this list.
		return new ArrayList(loadEntry(entryId).getCurrentSteps());
	}

	public List findHistorySteps(long entryId) throws StoreException {
		return new ArrayList(loadEntry(entryId).getHistorySteps());
	}

	public Step markFinished(Step step, int actionId, Date finishDate, String status, String caller) throws StoreException {
		HibernateStep hStep = (HibernateStep) step;
		hStep.setActionId(actionId);
		hStep.setFinishDate(finishDate);
		hStep.setStatus(status);
		hStep.setCaller(caller);
		return hStep;
	}

	public void moveToHistory(Step step) throws StoreException {
		HibernateCurrentStep currentStep = (HibernateCurrentStep) step;
		HibernateWorkflowEntry entry = currentStep.getEntry();
		HibernateHistoryStep historyStep = new HibernateHistoryStep(currentStep);
		entry.getHistorySteps().add(historyStep);
		entry.getCurrentSteps().remove(currentStep);
		try {
			// Deleted here, not left to the orphan removal: a step created and moved before the
			// next flush was never in the list Hibernate knows.
			session.delete(currentStep);
			session.save(historyStep);
		} catch (HibernateException e) {
			throw new StoreException("Cannot move step " + currentStep.getStepId() + " of workflow entry " + entry.getId() + " to the history", e);
		}
	}

	/**
	 * Returns the ids (Long) of the entries matching the expression. A field of the current or
	 * history steps matches an entry that has such a step; the name and state are the entry's own.
	 */
	public List query(WorkflowExpressionQuery query) throws StoreException {
		List<Object> params = new ArrayList<Object>();
		String where = toHql(query.getExpression(), params);
		String hql = "select e.id from HibernateWorkflowEntry e where " + where;
		try {
			Query q = session.createQuery(hql);
			for (int i = 0; i < params.size(); i++) {
				q.setParameter("p" + i, params.get(i));
			}
			return q.list();
		} catch (HibernateException e) {
			throw new StoreException("Workflow query failed: " + hql, e);
		}
	}

	public List query(WorkflowQuery query) throws StoreException {
		throw new QueryNotSupportedException("Only WorkflowExpressionQuery is supported");
	}

	private HibernateWorkflowEntry loadEntry(long entryId) throws StoreException {
		HibernateWorkflowEntry entry;
		try {
			entry = (HibernateWorkflowEntry) session.get(HibernateWorkflowEntry.class, entryId);
		} catch (HibernateException e) {
			throw new StoreException("Cannot load workflow entry " + entryId, e);
		}
		if (entry == null) {
			throw new StoreException("No workflow entry " + entryId);
		}
		return entry;
	}

	private String toHql(Expression expression, List<Object> params) throws StoreException {
		String hql;
		if (expression.isNested()) {
			NestedExpression nested = (NestedExpression) expression;
			String op = (nested.getExpressionOperator() == NestedExpression.OR) ? " or " : " and ";
			StringBuilder sb = new StringBuilder("(");
			for (int i = 0; i < nested.getExpressionCount(); i++) {
				if (i > 0) {
					sb.append(op);
				}
				sb.append(toHql(nested.getExpression(i), params));
			}
			hql = sb.append(")").toString();
		} else {
			FieldExpression field = (FieldExpression) expression;
			String name = "p" + params.size();
			params.add(field.getValue());
			boolean entryField = field.getField() == FieldExpression.NAME || field.getField() == FieldExpression.STATE;
			String condition = property(field) + operator(field) + ":" + name;
			switch (field.getContext()) {
			case FieldExpression.CURRENT_STEPS:
				hql = "exists (select s.id from HibernateCurrentStep s where s.entry = e and " + condition + ")";
				break;
			case FieldExpression.HISTORY_STEPS:
				hql = "exists (select s.id from HibernateHistoryStep s where s.entry = e and " + condition + ")";
				break;
			case FieldExpression.ENTRY:
				if (!entryField) {
					throw new StoreException("Field " + field.getField() + " is no field of the workflow entry");
				}
				hql = condition;
				break;
			default:
				throw new StoreException("Unknown query context " + field.getContext());
			}
		}
		return expression.isNegate() ? "not (" + hql + ")" : hql;
	}

	private static String property(FieldExpression field) throws StoreException {
		switch (field.getField()) {
		case FieldExpression.NAME:
			return "e.workflowName";
		case FieldExpression.STATE:
			return "e.state";
		case FieldExpression.OWNER:
			return "s.owner";
		case FieldExpression.START_DATE:
			return "s.startDate";
		case FieldExpression.FINISH_DATE:
			return "s.finishDate";
		case FieldExpression.ACTION:
			return "s.actionId";
		case FieldExpression.STEP:
			return "s.stepId";
		case FieldExpression.CALLER:
			return "s.caller";
		case FieldExpression.STATUS:
			return "s.status";
		default:
			throw new StoreException("Unknown query field " + field.getField());
		}
	}

	private static String operator(FieldExpression field) throws StoreException {
		switch (field.getOperator()) {
		case FieldExpression.EQUALS:
			return " = ";
		case FieldExpression.NOT_EQUALS:
			return " <> ";
		case FieldExpression.LT:
			return " < ";
		case FieldExpression.GT:
			return " > ";
		default:
			throw new StoreException("Unknown query operator " + field.getOperator());
		}
	}
}
