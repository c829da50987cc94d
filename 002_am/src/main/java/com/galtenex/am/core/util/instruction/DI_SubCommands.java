/*
 * Turns dependent instructions into commands and queues them on the top-level instruction instead
 * of running them at once. Each exec reads its parameters from the child InstructionBean, takes
 * the target object from top.getObject(), configures a command and passes it to the top-level
 * instruction's add method, which must come from SupportsSubCommands. AssignToken builds a
 * CmdAssignToken for one token found by serial number or for a token-group search. ResetPassword
 * builds a CmdResetPwd, which looks up its login module only when executed and then calls the
 * password, authorization and workflow services with the target user. The top-level instruction
 * decides when the queued commands run.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.CommandResult;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.impl.AbstractCommand;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.tokenmgmt.CmdAssignToken;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.core.tokenmgmt.TokenGroup;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.TokenConsts;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;

import java.util.HashMap;

public class DI_SubCommands {

	/**
	 * Fails fast with a runtime error when the top-level instruction cannot collect commands,
	 * before any parameter is read or any command is built.
	 */
	private static ITopLevelInstruction.SupportsSubCommands getSubCommands(ITopLevelInstruction top)  {
		if (top instanceof ITopLevelInstruction.SupportsSubCommands) {
			return (ITopLevelInstruction.SupportsSubCommands) top;
		} else {
			throw new SystemException.JavaRuntimeException("SubCommands are not supported by top level instruction: " + top.getClass());
		}
	}
	
	/**
	 * serialNum takes precedence over groupId; when both are null no token or group is set, but
	 * the holder and movement options are still applied and the command is still queued.
	 */
	static class AssignToken implements IDependentInstruction {
		
		@Override
		public void exec(ITopLevelInstruction top, InstructionBean bean) {
				
			ITopLevelInstruction.SupportsSubCommands topsc = getSubCommands(top);
			
			String storeId = bean.getStringParam("storeId");
			String vendor = bean.getStringParam("vendor");
			String serialNum = bean.getStringParam("serialNum");
			String model = bean.getStringParam("model");
			String moveGroupIdFromAfterAssignment = bean.getStringParam("moveGroupIdFromAfterAssignment");
			String moveGroupIdToAfterAssignment = bean.getStringParam("moveGroupIdToAfterAssignment");
			String tokenStatusAfterUnassignment = bean.getStringParam("tokenStatusAfterUnassignment");
			String groupId = bean.getStringParam("groupId");
			
			TokenRepository tokenRepository = new TokenRepository();
			Token token = null;
			
			CmdAssignToken cmd = new CmdAssignToken();
			
			if(null != serialNum){
				// Looks up one token by store, vendor and serial number; a miss raises
				// ObjectNotFound, so nothing is queued.
				token = tokenRepository.findTokenBySerialNumber(top.getSession(), storeId, vendor, serialNum, false,null);
				if (null == token) {
					throw new QueryException.ObjectNotFound("Token with vendor=" +vendor + " serialNum="+ serialNum);
				}
				// The bean name picks the direction: "assignToken" fills the assign list and
				// "unassignToken" the unassign list, while any other name leaves both lists unset.
				if(bean.getName().equals("assignToken")){
					cmd.setTokensToAssign(new String[]{token.getUUID()});
				}else if(bean.getName().equals("unassignToken")){
					cmd.setTokensToUnassign(new String[]{token.getUUID()});
				}
			}else if(null != groupId){
				TokenGroup grp = tokenRepository.findTokenGroupById(top.getSession(), groupId,false,null);
				if(null == grp){
					throw new QueryException.ObjectNotFound("Token group with id=" + groupId);
				}
				
				// In the group path the assign list holds a single empty string, and the tokens
				// are picked by the "params" map of search keys: group UUID and vendor always,
				// model only when it is given.
				cmd.setTokensToAssign(new String[]{""});								
				
				HashMap<String, String> params = new HashMap<String, String>();		
				params.put(TokenConsts.TokenSearchKeys.GROUP_UUID_EQUALS.name(), grp.getUUID());
				params.put(TokenConsts.TokenSearchKeys.VENDOR_EQUALS.name(), vendor);	
				
				if(model != null){
					params.put(TokenConsts.TokenSearchKeys.MODEL_EQUALS.name(), model);
				}
				// Copies only the "simulation" entry from the top-level params into the token
				// search; a null params map is tolerated.
				if(top.getParams() != null && top.getParams().containsKey("simulation")) {
					params.put("simulation", top.getParams().get("simulation"));
				}
				cmd.setParameter("params", params);										
			}
						
			// The top-level object must be a User or the cast fails; when that user has not been
			// saved yet, the unsaved object itself is also handed to the command along with its
			// UUID.
			User holder = (User) top.getObject();
			cmd.setHolderUUID(holder.getUUID());
			if (holder.isNew()) {
				cmd.setHolderForNewUserNotYetSaved(holder);
			}
			
			if(tokenStatusAfterUnassignment != null){
				cmd.setTokenStatusAfterUnassignment(tokenStatusAfterUnassignment);	
			}		
			// Movement is configured when either group id is present; the missing side is passed
			// on as null.
			if(moveGroupIdFromAfterAssignment != null || 
					moveGroupIdToAfterAssignment != null){
				cmd.setTokenGroupMovementAfterAssignment("", moveGroupIdFromAfterAssignment, "", moveGroupIdToAfterAssignment);
			}
			
			String moveGroupIdFromAfterUnassignment = bean.getStringParam("moveGroupIdFromAfterUnassignment");
			String moveGroupIdToAfterUnassignment = bean.getStringParam("moveGroupIdToAfterUnassignment");
			
			// Read and applied the same way as the after-assignment movement, but for
			// unassignment.
			if(moveGroupIdFromAfterUnassignment != null || 
					  moveGroupIdToAfterUnassignment != null){
				cmd.setTokenGroupMovementAfterUnassignment("", moveGroupIdFromAfterUnassignment, "", moveGroupIdToAfterUnassignment);
			}
			
			topsc.add(cmd);

		}
		
	}

	/**
	 * Sub command for password reset
	 *
	 */
	static class CmdResetPwd extends AbstractCommand {
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * Must be set at ctor time.
		 */
		private IUser user;
		
		/**
		 * Calculated at execute() time
		 */
		private ILoginModule loginModule;
		
		/**
		 * New password to set.
		 */
		private Password password;
		
		private String passwordGenerationOption;
		
		/**
		 * The login module id is kept as a command parameter rather than a field and is only
		 * resolved in execute.
		 */
		CmdResetPwd(IUser targetUser, String loginModuleId,  Password newPassword) {
			super();
			this.user = targetUser;
			this.password = newPassword;
			setParameter("loginModuleId", loginModuleId);
		}
		
		@Override
		public CommandResult execute(ISession session) throws BaseException {
			
			String loginModuleId = getParameterAsString("loginModuleId");
			
			// A missing login module raises ObjectNotFound before any password change is
			// attempted.
			loginModule = (ILoginModule)serverContext.getCachedObjectRepository().getObjectById(
					EnumConstant.ObjectClass.LoginModule, loginModuleId, null);
			if(loginModule == null){
				throw new QueryException.ObjectNotFound("loginModule " + loginModuleId);
			}
			
			CommandResult cr = new CommandResult();
			// Passes the "params" map set by ResetPassword to the password service; the returned
			// CommandResult carries nothing.
			serverContext.getPasswordService().resetPasswordEx(session, loginModule,	user, password, passwordGenerationOption, getParameterAsMap("params"));
			
			return cr;
		}
		
		
		@Override
		public IAuthorizationResult checkAuthorization(ISession session) {
			// Authorization checks the ResetPassword_User operation against the target user and
			// its own object class.
			return serverContext.getAuthorizationService().authorize(session, AdminOperationTO.OpIdTO.ResetPassword_User, user, user.getObjectClass(), null); 
		}

		@Override
		public String evaluateWorkflowType(ISession session) {
			// Workflow rules are evaluated as a User ResetPassword action on the target user,
			// matching the type, action and content reported below.
			return serverContext.getWorkflowService().evaluateWorkflowRules(session, user, EnumConstant.ObjectClass.User, AdminOperationTO.ActionTO.ResetPassword, null);
		}

		@Override
		public String getWorkflowAction() {
			return AdminOperationTO.ActionTO.ResetPassword.name();
		}

		@Override
		public String getWorkflowType() {
			return EnumConstant.ObjectClass.User.name();
		}

		@Override
		public String getWorkflowContent() {
			return user.getId();
		}

	}
	
	static class ResetPassword implements IDependentInstruction {

		@Override
		public void exec(ITopLevelInstruction top, InstructionBean bean) {
			
			ITopLevelInstruction.SupportsSubCommands topsc = getSubCommands(top);
			
			// Wraps the raw "password" parameter from the child bean.
			Password newPassword = new Password(bean.getStringParam("password"));
			
			IUser user = (IUser) top.getObject(); 
			
			CmdResetPwd cmd = new CmdResetPwd(user, bean.getStringParam("loginModuleId"), newPassword);
		
			HashMap<String, String> params = new HashMap<String, String>();
			// Each of these three flags is added as "true" only when set, so an absent or false
			// flag leaves its key out of the map.
			if( bean.getBooleanParam("checkPasswordHistory") ){
				params.put("checkPasswordHistory", "true");				
			}
			if( bean.getBooleanParam("checkPasswordQuality") ){
				params.put("checkPasswordQuality", "true");	
			}
			if( bean.getBooleanParam("updateLastPasswordChangeTime")){
				params.put("updateLastPasswordChangeTime", "true");	
			}
			
			// When forcePasswordChange is present, its boolean value is passed on.
			if(bean.getParam("forcePasswordChange") != null){
				params.put("forcePasswordChange", String.valueOf(bean.getBooleanParam("forcePasswordChange"))); 
			}
			
			// The map is always set, even when it is empty.
			cmd.setParameter("params", params);
			
			topsc.add(cmd);
			
		}
		
	}
	

}
