/*
 * Creates a new user application as an instruction. init refuses an id that already has an
 * application, then builds a fresh application of the requested type and gives it that id. It
 * prepares currentInstruction, updateSvc, genericRepository and application for the members
 * inherited from TI_ModifyApplication.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.accmgmt.Application;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.service.UpdateService;
import com.galtenex.am.util.QueryUtil;

public class TI_CreateApplication extends TI_ModifyApplication
{

	@Override
	void init(InstructionBean bean)
	{
		currentInstruction = bean;
		updateSvc = getServerContext().getUpdateService();
		genericRepository = GenericRepository.getInstance();
		application = prepareApp(bean);
	}

	private Application prepareApp(InstructionBean bean){
		// throw Exception when application is found
		// else add application

		String appId = bean.getStringParam("id");
		String appType = bean.getStringParam("type");

		// A complete lookup by id, where any hit means the id is taken and creation stops with a
		// constraint violation.
		Application app = (Application)QueryUtil.getCompleteObject(appId, EnumConstant.ObjectClass.UserApplication);
		if (app!=null){			
			// application is found			
			throw new UpdateException.ConstraintViolated("Application exists for appId="+appId);
		}

		// Creation of this object class is validated before the object is built, so a rejection
		// leaves no object behind.
		UpdateService.baseobject_new_Validate(EnumConstant.ObjectClass.UserApplication);
		app = (Application)genericRepository.create(getSession(), EnumConstant.ObjectClass.UserApplication, appType, null, getParams());
		// The requested id is set on the object after the repository creates it.
		app.setId(appId);

		return app;
	}
}
