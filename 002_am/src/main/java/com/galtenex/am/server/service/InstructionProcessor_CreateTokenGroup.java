/*
 * Creates a token group whose id, name and description come from the instruction; the
 * instruction's vendor becomes the group's discriminator1. TokenService first builds the group
 * object, then submits it as a workflow request. The result carries that request and the new
 * group's UUID, stored as the uuid attribute of a ChallengeTO.
 */
package com.galtenex.am.server.service;

import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.TokenGroupTO;
import com.galtenex.am.dto.bean.WorkflowRequestTO;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

public class InstructionProcessor_CreateTokenGroup implements InstructionProcessor {

	@Override
	public ResultTO process(IServerContext cx, String sessionToken, InstructionBean ib, Map<String,String> params) {
		
		ResultTO rs = new ResultTO();
		TokenService ts = new TokenService();
		TokenGroupTO to = ts.createTokenGroup(sessionToken, params);
		to.setId(ib.getStringParam("id"));
		to.setName(ib.getStringParam("name"));
		to.setDescription(ib.getStringParam("description"));
		to.setDiscriminator1(ib.getStringParam("vendor"));
		
		WorkflowRequestTO wf = ts.addTokenGroup(sessionToken, to, params);
		rs.setWorkflowRequest(wf);
		
		ChallengeTO c = new ChallengeTO();
		// The UUID is read from the object that createTokenGroup built.
		c.setAttribute("uuid", to.getUUID());
		rs.setValue(c);
		
		return rs;
	}
}
