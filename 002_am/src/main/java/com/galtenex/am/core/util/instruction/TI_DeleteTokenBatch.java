/*
 * Deletes a token batch named by uuid or id: init only reads the parameters, and commit looks the
 * batch up, deletes it and puts any returned workflow request into the result.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.tokenmgmt.ITokenBatch;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.core.workflow.IWorkflowRequest;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.exception.UpdateException;

public class TI_DeleteTokenBatch extends AbstractTopLevelInstruction
{
	private ResultTO result;
	private String uuid;
	private String id;

	@Override
	void init(InstructionBean bean)
	{
		uuid = bean.getStringParam("uuid");
		id = bean.getStringParam("id");
		result = new ResultTO();
	}

	@Override
	public void cancel()
	{
	}

	@Override
	public void commit()
	{
		TokenRepository repo = new TokenRepository();
		// The uuid wins when both are given; the id is used only when uuid is null.
		ITokenBatch b = uuid != null ? repo.findTokenBatchByUUID(getSession(), uuid, true, getParams())
				: repo.findTokenBatchById(getSession(), id, true, getParams());
		// A missing batch throws ObjectNotFound naming the key that was used, e.g. "TokenBatch
		// id=b1", and nothing is deleted.
		if (b == null)
			throw new UpdateException.ObjectNotFound("TokenBatch " + (uuid != null ? "uuid=" + uuid : "id=" + id));
		IWorkflowRequest wf = repo.deleteTokenBatch(getSession(), b);
		if (wf!=null)
			result.setWorkflowRequest(wf.toWorkflowRequestTO());
	}

	@Override
	public void execute()
	{
	}

	@Override
	public Object getObject()
	{
		// No object is kept for a deletion, so this returns null.
		return null;
	}

	@Override
	public ResultTO getResult()
	{
		return result;
	}
}
