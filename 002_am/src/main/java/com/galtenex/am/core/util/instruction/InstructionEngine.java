/*
 * Runs requests described as InstructionBean trees. The name of each root bean selects a top-level
 * instruction class and the name of each child selects a dependent instruction class from static
 * registries. Every lookup creates a fresh instance. process drives one tree through init,
 * execute, the dependents, then commit, and calls cancel plus any failure callback when it does
 * not get through commit. processAll validates a batch, opens one writable persistence session
 * wrapper, processes each tree in order and commits the wrapper only after all of them have
 * succeeded.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Server entry point for instructions, processing an InstructionBean tree.
 * 
 * TopLevelInstructions are used as main point of decoding the request, and then run zero or more dependent instructions,
 * which are either handled by the top level instruction itself or looked up by name.
 *
 */
public class InstructionEngine {
 
	/**
	 * Name-to-class registries, filled once in the static block and only read afterwards; because
	 * each lookup creates a new instance, no instruction object is shared between requests.
	 */
	private static HashMap<String, Class> topLevelInstructions = new HashMap<String, Class>();
	private static HashMap<String, Class> dependentInstructions = new HashMap<String, Class>();

	static {
		topLevelInstructions.put("ModifyUser", TI_ModifyUser.class);
		topLevelInstructions.put("CreateUser", TI_CreateUser.class);
		topLevelInstructions.put("CreateGroup", TI_CreateGroup.class);
		topLevelInstructions.put("ModifyGroup", TI_ModifyGroup.class);

		dependentInstructions.put("setId", DI_Setters.SetId.class);
		dependentInstructions.put("setName", DI_Setters.SetName.class);
		dependentInstructions.put("setDescription", DI_Setters.SetDescription.class);
		dependentInstructions.put("setDN", DI_Setters.SetDN.class);
		dependentInstructions.put("setStatusEnabled", DI_Setters.SetStatusEnabled.class);
		dependentInstructions.put("setStatusDisabled", DI_Setters.SetStatusDisabled.class);
		dependentInstructions.put("setSegment", DI_Setters.SetSegment.class);
		dependentInstructions.put("setAttribute", DI_Setters.SetAttribute.class);
		dependentInstructions.put("setStringAttribute", DI_Setters.SetStringAttribute.class);
		dependentInstructions.put("setStringArrayAttribute", DI_Setters.SetStringArrayAttribute.class);
		dependentInstructions.put("setIntAttribute", DI_Setters.SetIntAttribute.class);
		dependentInstructions.put("setTimestampAttribute", DI_Setters.SetTimestampAttribute.class);
		dependentInstructions.put("setBooleanAttribute", DI_Setters.SetBooleanAttribute.class);
		dependentInstructions.put("setBinaryAttribute", DI_Setters.SetBinaryAttribute.class);
		dependentInstructions.put("removeAttribute", DI_Setters.RemoveAttribute.class);
		dependentInstructions.put("assignGroup", DI_Setters.AssignGroup.class);
		dependentInstructions.put("unassignGroup", DI_Setters.UnassignGroup.class);
		dependentInstructions.put("modifyLoginAccount", DI_Setters.ModifyLoginAccount.class);
		dependentInstructions.put("modifyRealmAccount", DI_Setters.ModifyRealmAccount.class);
		dependentInstructions.put("addLoginEvent", DI_Setters.AddLoginEvent.class);
		dependentInstructions.put("assignRealm", DI_Setters.AssignRealm.class);
		dependentInstructions.put("unassignRealm", DI_Setters.UnassignRealm.class);
		dependentInstructions.put("assignESSOApplication", DI_Setters.AssignESSOApplication.class);
		// Two bean names map to the same class, so the class receives both names through the bean.
		dependentInstructions.put("assignESSOApplicationWithPasswordSharing", DI_Setters.AssignESSOApplication.class);
		dependentInstructions.put("unassignESSOApplication", DI_Setters.UnassignESSOApplication.class);
		dependentInstructions.put("assignAdminRole", DI_Setters.AssignAdminRole.class);
		dependentInstructions.put("unassignAdminRole", DI_Setters.UnassignAdminRole.class);
		dependentInstructions.put("assignUserSamlApp", DI_Setters.AssignUserSamlApplication.class);
		dependentInstructions.put("unassignUserSamlApp", DI_Setters.UnassignUserSamlApplication.class);
		
		//token
		topLevelInstructions.put("WriteAuditInstruction", TI_WriteAudit.class);
		topLevelInstructions.put("ModifyToken", TI_ModifyToken.class);
		dependentInstructions.put("clearStatusHistory", DI_Setters.ClearStatusHistory.class);
		dependentInstructions.put("assignToken", DI_SubCommands.AssignToken.class);
		dependentInstructions.put("setTokenSharingGroupId", DI_Setters.SetTokenSharingId.class);
	
		// Adding Application, UserApplication
		topLevelInstructions.put("CreateApplication", TI_CreateApplication.class); 
		topLevelInstructions.put("ModifyApplication", TI_ModifyApplication.class); 
		dependentInstructions.put("assignUserApplication", DI_Setters.AssignUserApplication.class);
		dependentInstructions.put("unassignUserApplication", DI_Setters.UnassignUserApplication.class);

		// Segment
		topLevelInstructions.put("CreateSegment", TI_CreateSegment.class);
		topLevelInstructions.put("ModifySegment", TI_ModifySegment.class);

		// Token Assignment
		topLevelInstructions.put("TokenAssignmentInstructionForUser", TI_TokenAssignmentInstructionForUser.class); 

		// Token Grouping
		topLevelInstructions.put("CreateTokenGroup", TI_CreateTokenGroup.class); 
		topLevelInstructions.put("DeleteTokenGroup", TI_DeleteTokenGroup.class); 
		topLevelInstructions.put("AssignTokenGroup", TI_AssignTokenGroup.class); 
		topLevelInstructions.put("CreateTokenBatch", TI_CreateTokenBatch.class);
		topLevelInstructions.put("DeleteTokenBatch", TI_DeleteTokenBatch.class);
		dependentInstructions.put("setBaseObjectAttribute", DI_Setters.SetBaseObjectAttribute.class);

		// Import a token
		topLevelInstructions.put("ImportToken", TI_ImportToken.class); 

		// Password Handling
		dependentInstructions.put("resetPassword", DI_SubCommands.ResetPassword.class);

		// Adding OAuthClient
		topLevelInstructions.put("CreateOAuthClient", TI_CreateOAuthClient.class); 
		topLevelInstructions.put("ModifyOAuthClient", TI_ModifyOAuthClient.class); 

	}
	

	/**
	 * Returns null for an unregistered name; process turns that into MethodNotSupported.
	 */
	private static ITopLevelInstruction getTopLevelInstruction(InstructionBean b) {
		Class clazz = topLevelInstructions.get(b.getName());
		if (clazz == null) {
			return null;
		}
		return (ITopLevelInstruction) newInstance(clazz);
	}
	

	
	/**
	 * Returns null for an unregistered child name; process turns that into MethodNotSupported.
	 */
	private static IDependentInstruction getDependentInstruction(InstructionBean b) {
		Class clazz = dependentInstructions.get(b.getName());
		if (clazz == null) {
			return null;
		}
		return (IDependentInstruction) newInstance(clazz);
	}

	/**
	 * Checks only the top-level registry; dependent names are checked later, during process.
	 */
	public static boolean isSupported(InstructionBean b) {
		return topLevelInstructions.containsKey(b.getName());
	}

	/**
	 * Class.newInstance needs an accessible no-argument constructor; any failure is wrapped in a
	 * runtime exception.
	 */
	private static Object newInstance(Class c) {
		try {
			return c.newInstance();
		} catch(Exception e) {
			// Wrap any reflection failure in a runtime exception
			throw new SystemException.JavaRuntimeException("Failed to instantiate", e);
		}
	}

	/**
	 * Batch processing of >=1 top level instructions, and therefore this must be one transaction.
	 */
	public List<ResultTO> processAll(ISession session, List<InstructionBean> beans, Map<String, String> params) throws BaseException {
		// At most ten top-level instructions per transaction: a batch of 11 is rejected before
		// anything runs.
		if (beans.size() > 10) {
			throw new UpdateException.ConstraintViolated("Too many instructions per transaction: " + beans.size());
		}
		// Every root name is validated before the persistence session is opened, so one unknown
		// name fails the batch without touching storage.
		for (int i = 0; i < beans.size(); i++) {
			if (!isSupported(beans.get(i))) {
				throw new SystemException.JavaRuntimeException.MethodNotSupported("No top level instruction to handle instructionName=" + beans.get(i).getName());
			}			
		}
		
		boolean isReadOnly = false;
		IServerContext cx = J2seServerContext.getInstance();
		// Gets the provider for the domain store; the casts require the server's persistence
		// manager and provider to be these concrete types.
		HibernatePersistenceProvider provider = (HibernatePersistenceProvider)((PersistenceManager)cx.getPersistenceManager()).getProvider(cx.getServerSession(), IUserStore.DOMAIN_STORE_ID, null);
		// Opens a writable wrapper (isReadOnly is false) and passes it the request params.
		HibernatePersistenceProvider.SessionWrapper sessionWrapper = provider.getSessionWrapper(isReadOnly, params);

		try {
			ArrayList<ResultTO> results = new ArrayList<ResultTO>();
			for (int i = 0; i < beans.size(); i++) {
				// Null results are dropped, so the list does not line up with the beans: of three
				// beans where one returns null, two results come back.
				ResultTO result = process(session, beans.get(i), params);
				if (result != null) {
					results.add(result);
				}
			}
			// Reached only if every process call returned; any exception skips the commit, and the
			// finally block still closes the wrapper.
			sessionWrapper.commit();
			return results;
		
		} finally {
			// always release the session wrapper
			if (sessionWrapper != null) {
				sessionWrapper.close();
			}
		}
	}


	
	// single top level instruction
	
	public ResultTO process(ISession session, InstructionBean bean, Map<String, String> params) throws BaseException {
		
		// A fresh instance per call; an unknown name fails here, before any callback or cancel can
		// run.
		ITopLevelInstruction top = getTopLevelInstruction(bean);
		if (top == null) {
			throw new SystemException.JavaRuntimeException.MethodNotSupported("No top level instruction to handle instructionName=" + bean.getName());
		}
		
		// Set only after commit succeeds; the finally block uses it to decide whether to cancel.
		boolean committed = false;
		
		Throwable thrown = null;
		
		// Set to callbacks if applicable
		ICallbacks.Success cbSuccess = null;
		ICallbacks.Failure cbFailure = null;
		// Callbacks are optional and are found by the type of the instance.
		if (top instanceof ICallbacks.Success) {
			cbSuccess = (ICallbacks.Success) top;
		}
		if (top instanceof ICallbacks.Failure) {
			cbFailure = (ICallbacks.Failure) top;
		}
		
		try {
			// Init the top level instruction
			IServerContext cx = J2seServerContext.getInstance();
			// init must come first, since it stores the context, session and params that execute
			// and the dependents read.
			top.init(cx, session, bean, params);
			
			// Perform core processing
			top.execute();
			
			// Process any dependent instructions
			InstructionBean[] deps = bean.getInstructions();
			for (int i=0; i<deps.length; i++) {
				
				ITopLevelInstruction.HandlesDependentInstruction hdi;
				// When isHandled returns true the engine does nothing more with that child;
				// otherwise the child must match a registered dependent name.
				if (top instanceof ITopLevelInstruction.HandlesDependentInstruction &&
						(hdi = (ITopLevelInstruction.HandlesDependentInstruction) top).isHandled(deps[i])) {
					// The top level instruction handles this dependent instruction
				} else {
					IDependentInstruction depInst = getDependentInstruction(deps[i]);
					if (depInst == null) {
						throw new SystemException.JavaRuntimeException.MethodNotSupported("No dependent instruction to handle instructionName=" + deps[i].getName());
					}
					// Dependents run after execute and before commit, one at a time in bean order,
					// so later ones see the effects of earlier ones on the top-level instruction.
					depInst.exec(top, deps[i]);
				}
			}
			top.commit();
			committed = true;
			// committed is already true here, so an exception thrown by onSuccess propagates
			// without cancel or the failure callback.
			if (cbSuccess != null) {
				cbSuccess.onSuccess();
			}
		
		} catch (BaseException e) {
			// Checked and unchecked exceptions from the instruction's own hierarchy, and other
			// runtime exceptions, are recorded for the failure callback and rethrown unchanged.
			thrown = e;
			throw e;
			
		} catch (BaseRuntimeException e) {
			thrown = e;
			throw e;
			
		} catch (RuntimeException e) {
			thrown = e;
			throw e;
			
		} catch (Throwable e) {
			thrown = e;
			// Errors and any other throwable are wrapped in a runtime exception; the original is
			// still what the failure callback receives.
			throw new SystemException.JavaRuntimeException("Unhandled error: " + e.getClass() + ": " + e.getMessage(), e);
		
		} finally {
			if (!committed) {
				// Runs on any failure after the instance was created, including a failure in init
				// or execute, so cancel must cope with a partly initialized instruction.
				top.cancel();
				if (cbFailure != null) {
					cbFailure.onFailure(thrown);
				}
			}
		}
		
		// Only reached after a successful commit; it may return null, which processAll skips.
		return top.getResult();
		
	}

}
