/*
 * Edits one group: init finds it with Utils.findGroup and keeps an editable copy, commit saves
 * that copy through the user repository chosen by the "storeId" parameter, and execute does
 * nothing.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.impl.Group;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.workflow.WorkflowRequest;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;

public class TI_ModifyGroup extends AbstractTopLevelInstruction {

	private InstructionBean currentInstruction;
	private Group group;

	@Override
	void init(InstructionBean bean) {
		this.currentInstruction = bean;
		this.group = Utils.findGroup(getSession(), currentInstruction);
		// Replaces the looked-up group with its editable copy, which is the object commit saves.
		this.group = (Group)group.edit();
	}

	@Override
	public void cancel() {
		// nothing to do here - it's ok to discard temporary transfer objects
	}

	@Override
	public void commit() {
		// Now, save the changes
		String storeId = currentInstruction.getStringParam("storeId");
		UserRepository repo = Utils.getUserRepository(storeId);
		// Only a non-null workflow request is copied into the result; otherwise the result stays
		// an empty ResultTO.
		WorkflowRequest w = (WorkflowRequest)repo.saveEditablePrincipal(getSession(), group);
		if (w != null)
			result.setWorkflowRequest(w.toWorkflowRequestTO());
	}

	@Override
	public void execute() {
		
	}

	@Override
	public Object getObject() {
		return this.group;
	}

	private ResultTO result = new ResultTO();

	@Override
	public ResultTO getResult() {
		return result;
	}

}
