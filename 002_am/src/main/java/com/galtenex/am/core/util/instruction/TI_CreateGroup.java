/*
 * Creates a new group principal. init builds the group, using an external store and an attribute
 * template when those params are given and applying a caller-supplied uuid. commit adds the group
 * through the user repository for that store and copies any returned workflow request into the
 * result. getObject returns the group built in init.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.impl.Group;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.workflow.WorkflowRequest;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.util.UUIDUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class TI_CreateGroup extends AbstractTopLevelInstruction
{
	private InstructionBean currentInstruction;
	private Group group;

	/**
	 * Created up front, so getResult returns an empty result rather than null before commit or
	 * when no workflow request comes back.
	 */
	private ResultTO result = new ResultTO();

	@Override
	void init(InstructionBean bean)
	{
		currentInstruction = bean;

		String storeId = bean.getStringParam("storeId");
		String attrTemplateId = bean.getStringParam("attrTemplateId");

		HashMap<String, String> parms = new HashMap<String, String>();

		// Empty strings count as absent, so the group then gets the default store and template.
		if (storeId != null && storeId.length() > 0)
			parms.put("persistence.store.id", storeId);
		if (attrTemplateId!=null && attrTemplateId.length()>0)
			parms.put("_AttrTemplateId", attrTemplateId);

		this.group = (Group)Utils.createObject(this.getSession(), EnumConstant.ObjectClass.Group, parms);

		String uuid = bean.getStringParam("uuid");
		if (uuid != null)
		{
			// special initialization for uuid field
			if (storeId != null && storeId.length() > 0)
				uuid = UUIDUtil.getUUIDForExternalStore(storeId, uuid);
			// With an external store, the supplied uuid is first converted by UUIDUtil using the
			// store id; without a store it is used as given.
			group.setUUID(uuid);
		}
	}

	@Override
	public void cancel()
	{

	}

	@Override
	public void commit()
	{

		Collection<IPrincipal> prns = new ArrayList<IPrincipal>();
		prns.add(group);

		// The store id is read again from the bean, so the repository matches the store the group
		// was created in during init.
		String storeId = currentInstruction.getStringParam("storeId");
		UserRepository repo = Utils.getUserRepository(storeId);
		WorkflowRequest w = (WorkflowRequest)repo.addPrincipals(this.getSession(), prns);
		if (w!=null)
		{
			result.setWorkflowRequest(w.toWorkflowRequestTO());
		}

	}

	@Override
	public void execute()
	{

	}

	@Override
	public Object getObject()
	{
		return this.group;
	}

	@Override
	public ResultTO getResult()
	{
		return result;
	}

}
