/*
 * Edits an OAuth client. init checks an optional ExpiryInSecs value found among the nested
 * setIntAttribute instructions, finds the client by "clientId" and replaces it with an editable
 * copy from the update service. commit writes that copy back through the OAuth repository and
 * builds the result, and execute does nothing.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.Result;
import com.galtenex.am.core.oauth.OAuthClient;
import com.galtenex.am.core.oauth.OAuthRepository;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.J2seServerContext;

public class TI_ModifyOAuthClient extends AbstractTopLevelInstruction {

	private OAuthClient oauthclient;
	private OAuthRepository repo;
	private ResultTO result;

	@Override
	void init(InstructionBean bean) {

		Object expInSecs = null;
		int expiryInSecs = 0;

		// If several matching sub-instructions exist, the value of the last one is kept. The value
		// is only read here to check it, not applied.
		for (InstructionBean b : bean.getInstructions()) {
			if (b.toMap().get("instructionName").equals("setIntAttribute")
					&& b.toMap().get("name").equals("ExpiryInSecs")) {
				expInSecs = b.toMap().get("value");
			}
		}
		
		if (expInSecs != null) {
			// The value must be an Integer or the cast fails. The range includes both ends: 600
			// and 7200 pass, while 599 or 7201 throw DataValidationException before any client
			// lookup.
			expiryInSecs = ((Integer) expInSecs).intValue();

			if (expiryInSecs < 600 || expiryInSecs > 7200)
				throw new DataValidationException("ExpiryInSecs is not in the range between 600 and 7200.");
		}

		String clientId = bean.getStringParam("clientId");

		repo = new OAuthRepository(getServerContext());
		oauthclient = (OAuthClient) repo.findClientByClientId(getSession(), clientId, true, null);

		if (oauthclient == null)
			throw new UpdateException.ObjectNotFound("Cannot find OAuthClient with clientId=" + clientId);

		oauthclient = (OAuthClient) J2seServerContext.getInstance().getUpdateService().edit(getSession(), oauthclient,
				null);
	}

	@Override
	public void cancel() {
		// nothing to do here - it's ok to discard temporary transfer objects
	}

	@Override
	public void commit() {
		try {
			Result rs = repo.addOAuthClient(getSession(), oauthclient, null);
			// result stays null until this succeeds, so getResult returns null before commit.
			result = rs.toResultTO();
		} catch (BaseException e) {
			// Any BaseException from saving or converting is rethrown as a runtime
			// JavaRuntimeException that carries the original class name and message.
			throw new SystemException.JavaRuntimeException(e.getClass() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void execute() {

	}

	@Override
	public Object getObject() {
		return oauthclient;
	}

	@Override
	public ResultTO getResult() {
		return result;
	}
}
