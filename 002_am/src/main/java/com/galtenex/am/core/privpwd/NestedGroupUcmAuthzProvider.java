/*
 * Decides whether a user may act on a credential workflow request, trying a nested group path
 * before the default rules. checkRoleValidator authorizes at once when the request has no
 * credentials. When nested group workflow is enabled, the required roles name an approver,
 * approver selection is not allowed and the user is not the creator, it runs
 * passesConditionForNestedGroup, which loads the configured group tree and checks membership and
 * approval rights. Every case the nested path does not grant falls through to the inherited
 * validator.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.accmgmt.AuthorizationResult;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.server.J2seServerContext;

import org.apache.log4j.Logger;

public class NestedGroupUcmAuthzProvider extends DefaultUcmAuthzProvider {

	private static final Logger logger = Logger.getLogger(NestedGroupUcmAuthzProvider.class);

	/*
	 * Validator that authorizes approvers through the nested group workflow,
	 * falling back to the default validator otherwise
	 * @param UCMAuthzContext
	 * @return AuthorizationResult
	 */
	@Override
	public AuthorizationResult checkRoleValidator(UCMAuthzContext ucmAuthzCtx) {
		ISession userSession = ucmAuthzCtx.getUserSession();
		UCMRequestTO request = ucmAuthzCtx.getWorkflowRequest();
		String requiredRolesSpec = ucmAuthzCtx.getRequiredRolesSpec();
		LazyLoadedList<UCMCredentialTO> credentials = request.getCredentials();
		// A request with no credentials is authorized outright; otherwise only the first
		// credential is used for the approver selection check.
		if (credentials.size() < 1) {
			return new AuthorizationResult(true);
		}
		UCMCredentialTO credential = credentials.get(0);
		//Getting configuration attributes
		UCMConfiguration configuration = J2seServerContext.getInstance().getUCMConfguration();
		// Check if nested group workflow is enabled
		if (configuration.isEnableNestedGroupWorkflow() && requiredRolesSpec.contains("Approver") 
			&& !approverSelectionAllowed(userSession, credential, null)
			&& !request.getCreatorUUID().equals(userSession.getUserUUID())) {
			// Check if nested group workflow condition is satisfied
			logger.info("Nested group workflow is enabled");
			// Reached only when all four conditions hold; a false result here never denies, it
			// just leaves the decision to the default validator below.
			boolean nestedGroupCondition = passesConditionForNestedGroup(userSession, request);
			if (nestedGroupCondition) {
				logger.info("Nested group passes condition");
				return new AuthorizationResult(true);
			}
		}
		return super.checkRoleValidator(ucmAuthzCtx);
	}

	/*
	 * Checks that requester and approver are both members of the nested group
	 * and that the approver has approval rights at the current level
	 * @param ISession
	 * @param UCMRequestTO
	 * @return boolean
	 */
	public boolean passesConditionForNestedGroup(ISession userSession, UCMRequestTO request) {
		logger.info("Entering method passesConditionForNestedGroup");
		IUCMService service = ctx.getUCMService();
		IQueryService queryService = ctx.getQueryService();
		IUser requester = queryService.getUserByUUID(ctx.getServerSession(), request.getCreatorUUID(), null);
		IUser approver = userSession.getUser();
		// With zero required approval levels the level is forced to 0; with, say, 3 required and
		// current level 2, the value 2 is used.
		int currentLevel = (request.getRequiredApprovalLevels() == 0) ? 0 : request.getCurrentApprovalLevel();
		// Looks up the stored nested group definition under the fixed id NestedGroupId, then loads
		// its full attributes so the user store and top group ids can be read.
		INestedGroup nestedGroup = (INestedGroup) queryService.findObjectByIdClass(ctx.getServerSession(),
				"NestedGroupId", EnumConstant.ObjectClass.NestedGroup, null);
		nestedGroup = (INestedGroup) queryService.getCompleteObject(ctx.getServerSession(), nestedGroup, null, null);
		String userStoreId = nestedGroup.getAttributeStringValueWithDefault("UserStoreId");
		String topGroupId = nestedGroup.getAttributeStringValueWithDefault("TopGroupId");
		// The user store's handler class is passed to the service that builds the complete group
		// hierarchy, and that tree replaces the definition object held in nestedGroup.
		String handlerClass = RealmRepository.getInstance().getCompleteUserStore(userStoreId).getHandlerClass();
		nestedGroup = service.findNestedGroupCompleteTreeByUserStoreIdAndTopGroupId(ctx.getServerSession(),
				handlerClass, userStoreId, topGroupId);
		// Both requester and approver must be members; only then are the approver's rights over
		// the requester at the current level checked.
		if (!nestedGroup.isMember(requester)) {
			logger.info("Requester is not member of nested group");
			return false;
		}
		if (!nestedGroup.isMember(approver)) {
			logger.info("Approver is not member of nested group");
			return false;
		}
		return nestedGroup.isHasApprovalRights(requester, approver, currentLevel);
	}

}
