/*
 * Builds read-only lookup tables from a workflow descriptor, treating steps as statuses. Step ids
 * and names map to each other, and each step maps its action names to ids. Global actions serve as
 * a fallback when a step lacks an action of the requested name. extractWorkflowTypeInfos walks
 * every workflow name in a configuration, builds one instance per name and logs a dump. All tables
 * are filled in the constructor and then wrapped unmodifiable, so the getters hand out views that
 * cannot be changed.
 */
package com.galtenex.am.core.workflow;

import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.util.TwoWayMap;
import com.galtenex.am.util.MapUtil;
import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.config.Configuration;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TypeInfo {
	final private static Logger log = LogManager.getLogger(TypeInfo.class);
	/**
	 * Step meta attribute read to decide whether a step that has actions counts as pending, with
	 * true as the default when read.
	 */
	public static final String META_IS_PENDING = "isPending";
	private final String name;

	private final Map<Integer, String> statusNameById;
	private final Map<String, Integer> statusIdByName;
	/**
	 * Per step, action name to action id; keyed by step id here and by step name below, both
	 * pointing at the same read-only inner map.
	 */
	private final Map<Integer, Map<String, Integer>> actionsByStatusId;
	private final Map<String, Map<String, Integer>> actionsByStatusName;
	private final Map<Integer, String> actionNameById;
	private final Map<String, Integer> globalActionIdByName;
	/**
	 * Names of steps that have at least one action and whose isPending attribute does not read as
	 * false.
	 */
	private final Set<String> pendingStatuses;
	
	public TypeInfo(String name, WorkflowDescriptor wd) {

		TwoWayMap<Integer, String> statusNameById = new TwoWayMap<Integer, String>();
		Map<Integer, Map<String, Integer>> actionsByStatusId = new HashMap<Integer, Map<String, Integer>>();
		Map<String, Map<String, Integer>> actionsByStatusName = new HashMap<String, Map<String, Integer>>();
		Map<Integer, String> actionNameById = new HashMap<Integer, String>();
		Map<String, Integer> globalActionIdByName = new HashMap<String, Integer>();
		Set<String> pendingStatuses = new HashSet<String>();
		
		@SuppressWarnings("unchecked")
		List<StepDescriptor> steps = wd.getSteps();
		for(StepDescriptor step : steps) {
			int id = step.getId();
			statusNameById.put(id, step.getName());
			TwoWayMap<Integer, String> stepActionNameById = extractActionsIdName(step.getActions());
			Map<String, Integer> finalActionIdByName = Collections.unmodifiableMap(stepActionNameById.getReversedTwoWayMap());
			actionsByStatusId.put(id, finalActionIdByName);
			// If two steps share a name, the later step's action map replaces the earlier one in
			// this name-keyed table.
			actionsByStatusName.put(step.getName(), finalActionIdByName);
			// Action ids from all steps go into one id-to-name map, so an id reused across steps
			// keeps the last step's name, and global actions below overwrite any step entry with
			// the same id.
			actionNameById.putAll(stepActionNameById);
			if (!step.getActions().isEmpty()) {
				/*
				 * Either no ({}) actions (final, failed, ...) or
				 * at least one action (initialized, pending, ...)
				 */
				
				boolean isPending = MapUtil.getPropertyAsBoolean(step.getMetaAttributes(), META_IS_PENDING, true);
				// E.g. a step with an approve action and no isPending attribute gets the default
				// true and lands in pendingStatuses.
				if (isPending) {
					pendingStatuses.add(step.getName());
				}
			}
		}
		
		@SuppressWarnings("unchecked")
		List<ActionDescriptor> globalActions = wd.getGlobalActions();
		// Global actions belong to no step; they are kept by name for the fallback lookups and
		// also added to the id-to-name map.
		for(ActionDescriptor globalAction : globalActions) {
			globalActionIdByName.put(globalAction.getName(), globalAction.getId());
			actionNameById.put(globalAction.getId(), globalAction.getName());
		}
		
		this.name = name;
		this.statusNameById = Collections.unmodifiableMap(statusNameById);
		this.statusIdByName = Collections.unmodifiableMap(statusNameById.getReversedTwoWayMap());
		this.actionsByStatusId = Collections.unmodifiableMap(actionsByStatusId);
		this.actionsByStatusName = Collections.unmodifiableMap(actionsByStatusName);
		this.actionNameById = Collections.unmodifiableMap(actionNameById);
		this.globalActionIdByName = Collections.unmodifiableMap(globalActionIdByName);
		this.pendingStatuses = Collections.unmodifiableSet(pendingStatuses);
	}
	
	@SuppressWarnings("unchecked")
	private static TwoWayMap<Integer, String> extractActionsIdName(List<ActionDescriptor> actions) {
		TwoWayMap<Integer, String> result = new TwoWayMap<Integer, String>();
		for(ActionDescriptor action : actions) {
			int actionId = action.getId();
			result.put(actionId, action.getName());
		}
		return result;
	}
	
	public String getStatusName(int id) {
		return statusNameById.get(id);
	}

	public Integer getStatusId(String name) {
		return statusIdByName.get(name);
	}

	/**
	 * Returns null for an unknown status id; otherwise the step's own action of that name wins,
	 * then a global action of that name, else null. E.g. a known step with no cancel action but a
	 * global cancel with id 99 yields 99.
	 */
	public Integer getActionIdByStatusIdActionName(int statusId, String actionName) {
		Map<String, Integer> actionIdByName = actionsByStatusId.get(statusId);
		if (actionIdByName == null) {
			return null;
		} else {
			Integer actionId = actionIdByName.get(actionName);
			if (actionId == null) {
				actionId = globalActionIdByName.get(actionName);
			}
			return actionId;
		}
	}

	/**
	 * Same lookup and fallback as above, keyed by step name instead of step id.
	 */
	public Integer getActionIdByStatusNameActionName(String statusName, String actionName) {
		Map<String, Integer> actionIdByName = actionsByStatusName.get(statusName);
		if (actionIdByName == null) {
			return null;
		} else {
			Integer actionId = actionIdByName.get(actionName);
			if (actionId == null) {
				actionId = globalActionIdByName.get(actionName);
			}
			return actionId;
		}
	}

	public String getActionName(int id) {
		return actionNameById.get(id);
	}

	// Getters
	
	public String getName() {
		return name;
	}

	/**
	 * The Raw getters return the unmodifiable views built in the constructor; any attempt to
	 * change them throws UnsupportedOperationException.
	 */
	public Map<Integer, String> getRawStatusNameById() {
		return statusNameById;
	}

	public Map<String, Integer> getRawStatusIdByName() {
		return statusIdByName;
	}

	public Map<Integer, Map<String, Integer>> getRawActionsByStatusId() {
		return actionsByStatusId;
	}

	public Map<String, Map<String, Integer>> getRawActionsByStatusName() {
		return actionsByStatusName;
	}

	public Map<Integer, String> getRawActionNameById() {
		return actionNameById;
	}

	/**
	 * Null when no step has this id; the returned map is the step's read-only name-to-id map.
	 */
	public Map<String, Integer> getRawActionIdNameMappingByStatusId(int id) {
		return actionsByStatusId.get(id);
	}

	public Map<String, Integer> getRawActionIdNameMappingByStatusName(String name) {
		return actionsByStatusName.get(name);
	}

	public Set<String> getPendingStatuses() {
		return pendingStatuses;
	}

	// Misc
	
	public StringBuilder dump(boolean all) {
		// With all false the dump keeps only status-by-id, pending statuses, actions by status
		// name and global actions; all adds the reverse and id-keyed tables.
		StringBuilder sb = new StringBuilder();
		sb.append("** Workflow name: " + name).append('\n');
		sb.append("+ Status name by id: ").append('\n').append(MapUtil.dumpMap(statusNameById, 4, false, false));
		if (all) {
			sb.append("+ Status id by name: ").append('\n').append(MapUtil.dumpMap(statusIdByName, 4, false, false));
		}
		sb.append("+ Pending statuses: ").append(pendingStatuses).append('\n');
		if (all) {
			sb.append("+ Actions by status id: ").append('\n').append(MapUtil.dumpMap(actionsByStatusId, 4, false, false));
		}
		sb.append("+ Actions by status name: ").append('\n').append(MapUtil.dumpMap(actionsByStatusName, 4, false, false));
		if (all) {
			sb.append("+ Action name by id: ").append('\n').append(MapUtil.dumpMap(actionNameById, 4, false, false));
		}
		sb.append("+ Global actions id by name: ").append('\n').append(MapUtil.dumpMap(globalActionIdByName, 4, false, false));
		return sb;
	}
	
	
	// Factory.

	/**
	 * Extract workflow types from existing workflows.
	 * @param conf workflow configuration
	 * @return map of workflow type information
	 */
	public static Map<String, TypeInfo> extractWorkflowTypeInfos(Configuration conf) {
		String[] names;
		// Any factory failure is rethrown unchecked, so one unreadable workflow aborts the whole
		// extraction and no partial map is returned.
		try {
			names = conf.getWorkflowNames();
		} catch (FactoryException e) {
			throw new SystemException.JavaRuntimeException("Failed to get workflow names, msg=" + e.getMessage(), e);
		}
		Map<String, TypeInfo> workflowTypes = new HashMap<String, TypeInfo>();
		for(String workflowName : names) {
			WorkflowDescriptor wd;
			try {
				wd = conf.getWorkflow(workflowName);
			} catch (FactoryException e) {
				throw new SystemException.JavaRuntimeException("Failed to get workflow descriptor with name=" + workflowName + ", msg=" + e.getMessage(), e);
			}
			TypeInfo typeInfo = new TypeInfo(workflowName, wd);
			// Keyed by the configured workflow name, which is also the name stored inside the
			// TypeInfo.
			workflowTypes.put(workflowName, typeInfo);
			// Trace level logs the full dump, debug level only the shorter one, and neither level
			// skips building the instance.
			if (log.isTraceEnabled()) {
				log.trace(typeInfo.dump(true).toString());
			} else if (log.isDebugEnabled()) {
				log.debug(typeInfo.dump(false).toString());
			}
		}
		return workflowTypes;
	}
}
