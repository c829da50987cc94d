/*
 * Creates an OAuth client. init scans the sub-instructions for the client name and the
 * ExpiryInSecs attribute, checks the expiry range, validates creation of the class and builds the
 * client through OAuthRepository. commit adds the client through the same repository and converts
 * the repository's Result into the ResultTO. The result stays null until commit succeeds.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.Result;
import com.galtenex.am.core.oauth.OAuthClient;
import com.galtenex.am.core.oauth.OAuthRepository;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.service.UpdateService;
import com.galtenex.am.util.Preconditions;

public class TI_CreateOAuthClient extends AbstractTopLevelInstruction
{
	private OAuthClient oauthclient;
	private OAuthRepository repo;
	private ResultTO result;

	@Override
	void init(InstructionBean bean)
	{
		Object name = null;
		Object expInSecs = null;
		int expiryInSecs = 0;
		// Only setName and setIntAttribute named ExpiryInSecs are read; when several
		// sub-instructions match, the last one wins.
		for (InstructionBean b : bean.getInstructions()) {
			if (b.toMap().get("instructionName").equals("setName")) {
				name =b.toMap().get("value");
			}
			if (b.toMap().get("instructionName").equals("setIntAttribute") && b.toMap().get("name").equals("ExpiryInSecs")) {
				expInSecs =b.toMap().get("value");
			}			
		}
		Preconditions.checkNull(name, "Name must be specified.");
		Preconditions.checkNull(expInSecs, "ExpiryInSecs must be specified.");
		if (expInSecs != null) {
			// The value must be an Integer; any other type fails this cast with
			// ClassCastException.
			expiryInSecs = (Integer)expInSecs;
			// The range is inclusive: 600 and 7200 pass, while 599 or 7201 throw.
			if (expiryInSecs<600 || expiryInSecs>7200) {
				throw new DataValidationException("ExpiryInSecs is not in the range between 600 and 7200.");
			}
		}
		UpdateService.baseobject_new_Validate(EnumConstant.ObjectClass.OAuthClient);
		repo = new OAuthRepository(getServerContext());
		// The client is built from getParams; the name and expiry scanned above are only used for
		// the checks.
		oauthclient = repo.createOAuthClient(getSession(), getParams());
	}

	@Override
	public void cancel()
	{
	}

	@Override
	public void commit()
	{
		Result rs;
		try {
			rs = repo.addOAuthClient(getSession(), oauthclient, null);
			result = rs.toResultTO();
		} catch (BaseException e) {
			// Checked repository exceptions become an unchecked system exception whose message
			// starts with the original exception's class.
			throw new SystemException.JavaRuntimeException(e.getClass()+": "+e.getMessage(), e);
		}		
	}

	@Override
	public void execute()
	{
	}

	@Override
	public Object getObject()
	{
		return oauthclient;
	}

	@Override
	public ResultTO getResult()
	{
		return result;
	}

}
