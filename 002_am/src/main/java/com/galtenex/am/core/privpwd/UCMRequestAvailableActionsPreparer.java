/*
 * Sorts the workflow actions currently available on a credential request into the validated and
 * invalidated lists of the request's workflow info. For each available action id from the
 * OpenSymphony workflow engine, the code maps the id to a WorkflowAction and decides
 * authorization. Non-credential actions are authorized by the action's configured validators that
 * are also Conditions. Credential actions are checked against their role ids, either through
 * stored role rights or through RoleValidator.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.accmgmt.IRight;
import com.galtenex.am.core.accmgmt.IRole;
import com.galtenex.am.core.accmgmt.RoleRepository;
import com.galtenex.am.core.privpwd.oswf.RoleValidator;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.Workflow;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UCMRequestAvailableActionsPreparer {


	private UCMRequestTO requestTO;

	public UCMRequestAvailableActionsPreparer(UCMRequestTO requestTO) {
		super();
		this.requestTO = requestTO;
	}

	/**
	 * Both getAvailableActions and every condition read the given transientMap. Clearing the two
	 * lists first means repeated calls replace the earlier results instead of appending to them.
	 */
	void injectAvailableActions(ISession session, Workflow workflow, Map transientMap) throws Exception {
		requestTO.getWorkflowInfo().getValidatedActions().clear();
		requestTO.getWorkflowInfo().getInvalidatedActions().clear();

		int[] availableActions = workflow.getAvailableActions(requestTO.getWorkflowId(), transientMap);
		for (int i = 0; i < availableActions.length; i++) {
			ActionDescriptor actionDescriptor = workflow.getWorkflowDescriptor(workflow.getWorkflowName(requestTO.getWorkflowId())).getAction(availableActions[i]);
			IUCMConstant.WorkflowAction action = IUCMConstant.WorkflowAction.valueOf(actionDescriptor.getId());

			// Starts false, so a non-credential action with no validators, or with no Condition
			// among them, lands in the invalidated list.
			boolean authorized = false;
			if (!action.isCredentialAction()) {
				for (Object validators : actionDescriptor.getValidators()) {
					// Must be a ValidatorDescriptor
					ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) validators;
					// Each validator is instantiated reflectively from its class.name argument on
					// every call, and any instantiation failure propagates out of this method.
					Validator validator = (Validator) Class.forName(validatorDescriptor.getArgs().get("class.name").toString()).newInstance();

					if (validator instanceof Condition) {
						authorized = ((Condition) validator).passesCondition(transientMap, validatorDescriptor.getArgs(), null);

						// The first failing condition stops the loop and leaves the action
						// unauthorized.
						if (!authorized)
							break;
					}
				}
			} else {
				String[] roles = action.getRoles();
				if (roles == null || roles.length < 1)
					authorized = false;
				else {
					// Builds an OR of id equality tests over the action's role ids and loads the
					// matching roles. It authorizes only if one of them holds a right whose admin
					// operation is ResetPassword_UCMObject.
					if (action.isRequireAm5Role()) {

						Collection<IRole> am5Roles = new ArrayList<IRole>();
						Disjunction criteria = Restrictions.disjunction();
						for (String role : roles) {
							criteria.add(Restrictions.eq("id", role));
						}
						if (!criteria.getCriteria().isEmpty()) {
							am5Roles = RoleRepository.getInstance().findRolesByCriteria(session, criteria, true, null);
							if (!am5Roles.isEmpty()) {
								roleLoop: for (IRole role : am5Roles) {
									List<? extends IRight> rights = role.getRights();
									for (final IRight right : rights) {
										AdminOperationTO.OpIdTO opId = right.getAdminOperation();
										if (AdminOperationTO.OpIdTO.ResetPassword_UCMObject == opId) {
											authorized = true;
											break roleLoop;
										}
									}
								}
							}
						}
					} else {
						// Otherwise the role ids are joined into a single "roles" argument and
						// passed to RoleValidator.
						Map<String, String> roleArgs = new HashMap<String, String>();
						roleArgs.put("roles", TypeUtil.stringJoin(roles));
						if ((new RoleValidator()).passesCondition(transientMap, roleArgs, null))
							authorized = true;
					}
				}
			}

			if (authorized)
				requestTO.getWorkflowInfo().getValidatedActions().add(action);
			else
				requestTO.getWorkflowInfo().getInvalidatedActions().add(action);
		}
	}

}
