/*
 * Deletes a token group named by uuid or, when no uuid is given, by id. init only reads both
 * params. commit turns an id into a UUID when needed, asks the token repository to delete the
 * group and keeps any workflow request in the result.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.tokenmgmt.TokenGroup;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.core.workflow.IWorkflowRequest;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.exception.UpdateException;

public class TI_DeleteTokenGroup extends AbstractTopLevelInstruction
{
	private ResultTO result;
	private String tokenGroupUUID;
	private String tokenGroupId;

	@Override
	void init(InstructionBean bean)
	{
		tokenGroupUUID = bean.getStringParam("uuid");
		tokenGroupId = bean.getStringParam("id");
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
		// A given uuid wins: the id is then ignored, no lookup is done, and the uuid goes straight
		// to deleteTokenGroup.
		if (tokenGroupUUID==null)
		{
			TokenGroup g = repo.findTokenGroupById(this.getSession(), this.tokenGroupId, false, getParams());
			if (g == null){
				throw new UpdateException.ObjectNotFound("TokenGroup id="+tokenGroupId);
			}
			// Stored back into the field, so a second commit skips the lookup.
			tokenGroupUUID = g.getUUID();
		}
		IWorkflowRequest wf = repo.deleteTokenGroup(this.getSession(), tokenGroupUUID);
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
		return null;
	}

	@Override
	public ResultTO getResult()
	{
		return result;
	}

}
