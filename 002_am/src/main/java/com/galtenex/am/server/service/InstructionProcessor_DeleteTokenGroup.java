/*
 * Deletes a token group named either directly by its uuid parameter or, when uuid is absent, by
 * its id. The id is looked up to get the UUID. When the repository returns a workflow request, it
 * is copied into the result; otherwise the result carries none.
 */
package com.galtenex.am.server.service;

import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.tokenmgmt.TokenGroup;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.core.workflow.IWorkflowRequest;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

public class InstructionProcessor_DeleteTokenGroup implements InstructionProcessor {

	@Override
	public ResultTO process(IServerContext cx, String sessionToken, InstructionBean instruction, Map<String,String> params) {
		ResultTO rs = new ResultTO();
		TokenRepository repo = new TokenRepository();
		String tokenGroupUUID = instruction.getStringParam("uuid");
		Session s = Session.restore(sessionToken);
		// uuid takes precedence, and id is used only when uuid is null. An unknown id fails with
		// ObjectNotFound before any delete is attempted.
		if (tokenGroupUUID == null) {
			TokenGroup g = repo.findTokenGroupById(s, instruction.getStringParam("id"), false, params);
			if (g == null) {
				throw new UpdateException.ObjectNotFound("TokenGroup id="+instruction.getStringParam("id"));
			}
			tokenGroupUUID = g.getUUID();
		}
		IWorkflowRequest wf = repo.deleteTokenGroup(s, tokenGroupUUID);
		if (wf != null) { rs.setWorkflowRequest(wf.toWorkflowRequestTO()); }
		return rs;
	}
}
