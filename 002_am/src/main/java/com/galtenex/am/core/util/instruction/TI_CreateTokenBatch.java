/*
 * Creates a token batch as a top-level instruction: init builds the batch from the bean's id, name
 * and description without storing it, and commit stores it and fills the result.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.tokenmgmt.ITokenBatch;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.core.workflow.IWorkflowRequest;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;

public class TI_CreateTokenBatch extends AbstractTopLevelInstruction
{
	private ITokenBatch tokenBatch;
	private ResultTO result;
	private TokenRepository repo;

	@Override
	void init(InstructionBean bean)
	{
		result = new ResultTO();
		repo = new TokenRepository();
		// The batch exists only in memory here and reaches the repository in commit, so commit
		// must run after init.
		tokenBatch = repo.createTokenBatch(getSession(), bean.getStringParam("id"), bean.getStringParam("name"), getParams());
		tokenBatch.setDescription(bean.getStringParam("description"));
	}

	@Override
	public void cancel()
	{
	}

	@Override
	public void commit()
	{
		IWorkflowRequest wf = repo.addTokenBatch(getSession(), tokenBatch);
		// When the repository returns a workflow request, its transfer form goes into the result
		// next to the uuid.
		if (wf!=null)
			result.setWorkflowRequest(wf.toWorkflowRequestTO());
		ChallengeTO c = new ChallengeTO();
		// Callers read the new batch's uuid from the result's value under the attribute "uuid".
		c.setAttribute("uuid", tokenBatch.getUUID());
		result.setValue(c);
	}

	@Override
	public void execute()
	{
	}

	@Override
	public Object getObject()
	{
		return tokenBatch;
	}

	@Override
	public ResultTO getResult()
	{
		return result;
	}
}
