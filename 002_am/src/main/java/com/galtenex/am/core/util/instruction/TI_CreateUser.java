/*
 * Creates a user principal together with follow-up commands. init builds the user, using an
 * external store and an attribute template when given and an optional caller uuid. add collects
 * sub-commands of two accepted kinds, and commit passes the user and those commands in one
 * addPrincipalsEx1 call. Commands must be added before commit to take part, and commit replaces
 * the initial empty result with the repository's converted Result.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.ICommand;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.tokenmgmt.CmdAssignToken;
import com.galtenex.am.core.workflow.WorkflowRequest;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.UUIDUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class TI_CreateUser extends AbstractTopLevelInstruction implements
ITopLevelInstruction.SupportsSubCommands
{

	private User user;
	private InstructionBean currentInstruction;

	@Override
	void init(InstructionBean bean)
	{
		currentInstruction = bean;

		String storeId = bean.getStringParam("storeId");
		String attrTemplateId = bean.getStringParam("attrTemplateId");

		HashMap<String, String> parms = new HashMap<String, String>();

		// Empty strings count as absent, so the user then gets the default store and template.
		if (storeId != null && storeId.length() > 0)
			parms.put("persistence.store.id", storeId);
		if (attrTemplateId!=null && attrTemplateId.length()>0)
			parms.put("_AttrTemplateId", attrTemplateId);

		this.user = (User)Utils.createObject(this.getSession(), EnumConstant.ObjectClass.User, parms);

		String uuid = bean.getStringParam("uuid");
		if (uuid != null)
		{
			// special initialization for uuid field
			if (storeId != null && storeId.length() > 0)
				uuid = UUIDUtil.getUUIDForExternalStore(storeId, uuid);
			// With an external store, the supplied uuid is first converted by UUIDUtil using the
			// store id; without a store it is used as given.
			user.setUUID(uuid);
		}
	}

	@Override
	public void cancel()
	{

	}

	@Override
	public void commit() throws BaseException
	{

		Collection<IPrincipal> prns = new ArrayList<IPrincipal>();
		prns.add(user);

		String storeId = currentInstruction.getStringParam("storeId");
		UserRepository repo = Utils.getUserRepository(storeId);
		try
		{
			// The user and every command collected by add go in one call, along with getParams.
			Result rs = repo.addPrincipalsEx1(this.getSession(), prns, cmds, getParams());
			this.result = rs.toResultTO();
			// The workflow request is taken from the raw Result and set onto the converted one.
			WorkflowRequest w = (WorkflowRequest)rs.getWorkflowRequest();
			if (w!=null)
			{
				result.setWorkflowRequest(w.toWorkflowRequestTO());
			}
		}catch (BaseRuntimeException e)
		{
			// The project's own runtime exceptions pass through unchanged; anything else is
			// wrapped, with only its class name as the message.
			throw e;
		}catch (Throwable e)
		{
			throw new SystemException.JavaRuntimeException(e.getClass().getName(), e);
		}
	}

	@Override
	public void execute()
	{

	}

	@Override
	public Object getObject()
	{
		return this.user;
	}

	/**
	 * Starts empty so getResult is non-null before commit, which replaces it.
	 */
	private ResultTO result = new ResultTO();
	@Override
	public ResultTO getResult() {		
		return result;
	}

	/**
	 * Holds commands in the order add received them, and only the two accepted kinds.
	 */
	private ArrayList<ICommand> cmds = new ArrayList<ICommand>();
	@Override
	public void add(ICommand cmd)
	{
		// Only CmdAssignToken and DI_SubCommands.CmdResetPwd are accepted; any other command type
		// throws a system exception naming its class.
		if (cmd instanceof CmdAssignToken || cmd instanceof DI_SubCommands.CmdResetPwd)
			cmds.add(cmd);
		else
			throw new SystemException.JavaRuntimeException("ICommand type not supported: "+cmd.getClass());
	}
}
