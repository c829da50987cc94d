/*
 * Edits one user. init gets the user repository from "storeId", builds a segment criterion from
 * the store, segment and user ids, finds the user and keeps an editable copy. commit saves that
 * copy through the repository for the same store and copies any returned workflow request into the
 * result, and execute does nothing.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.workflow.WorkflowRequest;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.exception.UpdateException;

public class TI_ModifyUser extends AbstractTopLevelInstruction {

	private User user;
	private InstructionBean currentInstruction;

	@Override
	void init(InstructionBean bean) {
		this.currentInstruction = bean;
		String storeId = bean.getStringParam("storeId");
		String segmentId = bean.getStringParam("segmentId");
		String userId = bean.getStringParam("userId");
		UserRepository repo = Utils.getUserRepository(storeId);
		IPersistenceProvider.SegmentCriterionFlag flag = Utils.getSegmentCriterionFlag(storeId, segmentId, userId);
		this.user = (User) repo.findUserById(getSession(), flag, userId, true);
		// A missing user throws ObjectNotFound with no message.
		if (this.user == null)
			throw new UpdateException.ObjectNotFound();
		this.user = (User)this.user.edit();
	}

	@Override
	public void cancel() {
		// nothing to do here - it's ok to discard temporary transfer objects
	}

	@Override
	public void commit() {
		// Now, save the changes
		String storeId = currentInstruction.getStringParam("storeId");
		// The repository is looked up again from the same "storeId" parameter instead of being
		// kept from init.
		UserRepository repo = Utils.getUserRepository(storeId);
		WorkflowRequest w = (WorkflowRequest)repo.saveEditablePrincipal(getSession(), user);
		// Without a workflow request the result stays an empty ResultTO.
		if (w != null)
			result.setWorkflowRequest(w.toWorkflowRequestTO());
	}

	@Override
	public void execute() {
		
	}

	@Override
	public Object getObject() {
		return this.user;
	}

	private ResultTO result = new ResultTO();

	@Override
	public ResultTO getResult() {
		return result;
	}

}
