/*
 * Singleton repository for user applications. Add, edit and delete each run a local validation
 * first and then hand the object to one shared GenericRepository, which returns the workflow
 * request for the change. Validation rejects ids longer than 16 characters. For applications whose
 * handler class is WebApp, it also rejects any other stored application with the same host that
 * resolves to the same port and context. Lookups query all UserApplication records, and
 * findAllAppRoles builds on findAllApplications to map each application id to its local role ids.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IApplication;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.core.workflow.IWorkflowRequest;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.DataValidationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class UAMRepository {
	private static final Logger logger = Logger.getLogger(UAMRepository.class);
	
	/**
	 * One GenericRepository is shared by every call made through the singleton; it is created
	 * before instance because static fields initialise in textual order.
	 */
	private static final GenericRepository genericRepository = new GenericRepository(); 
	private static final UAMRepository instance = new UAMRepository();
	
	public static UAMRepository getInstance() {
		return instance;
	}
	
	/**
	 * Adds a user application to the system.
	 */
	public IWorkflowRequest addUserApplication(ISession session, UserApplication userApp) {
		// validate inputs
		this.validate(session, userApp);

		// Reached only if validate did not throw, so a rejected application never produces a
		// workflow request; the Create action marks the object as new.
		IWorkflowRequest req = genericRepository.save(session, AdminOperationTO.ActionTO.Create, EnumConstant.ObjectClass.UserApplication,
				userApp);

		return req;
	}

	/**
	 * Saves a user application which is already persisted to the system before.
	 */
	public IWorkflowRequest saveEditableUserApplication(ISession session, UserApplication userApp) {
		this.validate(session, userApp);
		
		// Same flow as addUserApplication but with the Edit action; validate skips the stored
		// record with this object's UUID, so an edit never clashes with itself.
		IWorkflowRequest req = genericRepository.save(session, AdminOperationTO.ActionTO.Edit, EnumConstant.ObjectClass.UserApplication, userApp);

		return req;
	}
	
	public IWorkflowRequest deleteUserApplication(ISession session, UserApplication userApp) {
		this.validate(session, userApp);
		
		// Deletion runs the same validation as create and edit, so an over-long id or a host, port
		// and context clash also blocks a delete.
		IWorkflowRequest req =  genericRepository.delete(session, AdminOperationTO.ActionTO.Delete, EnumConstant.ObjectClass.UserApplication, userApp);
		
		return req;
	}
	
	/**
	 * Perform a few data validations in addition to the validation done by the workflow engine.
	 */
	private void validate(ISession session, UserApplication userApp) throws DataValidationException {
		// validate the user application
		if (userApp.getId().length() > 16) {
			DataValidationException e = new DataValidationException("Id " + userApp.getId() + " exceeded 16 characters or id includes invalid characters");
			e.setMessageLabel("Err_AppIdInvalid");
			ArrayList<String> args = new ArrayList<String>();
			// The limit is passed as a message argument so the Err_AppIdInvalid label can show it.
			args.add("16");
			e.setMessageArgs(args);
			throw e;
		}
		
		if ("WebApp".equals(userApp.getHandlerClass())) {
			// check duplicate host, port and context			
			boolean isDuplicate = false;
			Criterion criteria = null;
			// Only the host goes into the query; with a null or empty host, criteria stays null
			// and the search runs without it.
			String host = userApp.getAttributeStringValue(WebApp.DEF_Host.getName());
			if (host != null && host.length() > 0) {
				criteria = Restrictions.eq("attr_" + WebApp.DEF_Host.getName(), host);
			}
			Collection<? extends IBaseObject> result = genericRepository.findObjectsByCriteria(
					session,
					null, 
					criteria, 
					EnumConstant.ObjectClass.UserApplication, 
					true, 
					true, 
					null);
			
			if (result != null && result.size() != 0) {
				// has some record exist with the same host, check port and context
				Collection<IApplication> apps = TypeUtil.castBaseObjects(result, IApplication.class, true);
				logger.debug("apps size=" + apps.size());
				
				// if there is any record exists with:
				// 1. current app uuid <> searched app in queue, AND
				// 2. port, context for current app = searched app in queue
				// => this is a duplicated one => error
				for (IApplication app : apps) {						
					// 1.
					if (app.getUUID().equals(userApp.getUUID())) {
						continue;
					}						
					
					// Port and context come from the application being saved, falling back to the
					// WebApp defaults (port 80, empty context) when unset; they do not depend on
					// app, so each pass recomputes the same values.
					int port = 0;
					String context = null;
					
					// 2.
					if (userApp.getAttribute("Port") != null) {
						port = userApp.getAttributeIntegerValue("Port");
					} else {
						port = WebApp.DEF_Port.getIntegerValue();
					}
					if (userApp.getAttribute("Context") != null) {
						context = userApp.getAttributeStringValue("Context");
					} else {
						context = WebApp.DEF_Context.getStringValue();
					}
					
					logger.debug("current app port=" + port + ", searched app port=" + app.getAttributeIntegerValueWithDefault("Port"));
					logger.debug("current app context=" + context + ", searched app context=" + app.getAttributeStringValueWithDefault("Context"));
					
					// Example: saving host h with Port 8080 and no Context resolves to 8080 and
					// the empty string, so a different stored record on host h with port 8080 and
					// empty context matches and ends the loop.
					if (port == app.getAttributeIntegerValueWithDefault("Port") &&
							context.equals(app.getAttributeStringValueWithDefault("Context"))) {	
						isDuplicate = true;
						break;
					}
				}
				
			} else {
				isDuplicate = false;
			}
			
			if (isDuplicate) {
				String lbl = "Exc_CouldNotSaveWebApp_HostPortContext";
				DataValidationException exception = new DataValidationException("Couldn't save User Application because User Application with same Host, Port and Context is found.");
				exception.setMessageLabel(lbl);
				throw exception;
			}
		} 
	}
		
	public List<Application> findAllApplications(ISession session, boolean makeComplete, Map<String, String> params) {		
		// The raw List cast lets the generic result be returned as List<Application>; makeComplete
		// and params pass through unchanged.
		return (List) genericRepository.findByQuery(
				session, 
				AdminOperationTO.ActionTO.View, 
				EnumConstant.ObjectClass.UserApplication, 
				"", 
				"from UserApplication", 
				null, 
				makeComplete, 
				params);
	}

	public Map<String, String[]> findAllAppRoles(ISession session, Map<String, String> params) {
		// makeComplete is passed as true here before getLocalRoles is read on each result.
		List<Application> apps = this.findAllApplications(session, true, params);		
		
		Map<String, String[]> appRoleMap = new HashMap<String, String[]>();
		for (Application app : apps) {
			List<BaseObjectTO> roleList = app.getLocalRoles();
			
			String[] roles = new String[roleList.size()];
			for (int i = 0; i < roles.length; i ++) {
				roles[i] = roleList.get(i).getId();
			}
			
			// Keyed by application id, so two applications with the same id leave only the later
			// one's roles.
			appRoleMap.put(app.getId(), roles);
		}
		return appRoleMap;
	}

}
