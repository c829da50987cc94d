/*
 * Creates a token group. init builds the group from id and name and sets its description and its
 * vendor, the vendor being stored as the first discriminator. commit adds the group to the token
 * repository, and the result then carries any workflow request plus a value whose "uuid" attribute
 * holds the group's UUID.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.tokenmgmt.TokenGroup;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.core.workflow.IWorkflowRequest;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;

public class TI_CreateTokenGroup extends AbstractTopLevelInstruction
{
	private TokenGroup tokenGroup;
	private ResultTO result;
	private InstructionBean bean;

	private TokenRepository ts;

	@Override
	void init(InstructionBean bean)
	{
		this.bean = bean;
		result = new ResultTO();
		ts = new TokenRepository();

		tokenGroup = ts.createTokenGroup(getSession(), bean.getStringParam("id"), bean.getStringParam("name"), getParams());
		tokenGroup.setDescription(bean.getStringParam("description"));
		// The vendor becomes discriminator1, which TI_AssignTokenGroup's count mode passes on to
		// its unassigned-token search.
		tokenGroup.setDiscriminator1(bean.getStringParam("vendor"));
	}

	@Override
	public void cancel()
	{
	}

	@Override
	public void commit()
	{
		IWorkflowRequest wf = ts.addTokenGroup(getSession(), tokenGroup);
		if (wf!=null)
			result.setWorkflowRequest(wf.toWorkflowRequestTO());

		ChallengeTO c = new ChallengeTO();
		// The UUID is read after addTokenGroup returns.
		c.setAttribute("uuid", tokenGroup.getUUID());
		result.setValue(c);
	}

	@Override
	public void execute()
	{
	}

	@Override
	public Object getObject()
	{
		return tokenGroup;
	}

	@Override
	public ResultTO getResult()
	{
		return result;
	}

}
