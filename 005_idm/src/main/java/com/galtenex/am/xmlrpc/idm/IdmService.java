package com.galtenex.am.xmlrpc.idm;

import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.WorkflowRequestTO;
import com.galtenex.am.xmlrpc.idmcore.IdmEventParamBean;
import com.galtenex.am.xmlrpc.idmcore.IdmExecutionBean;
import com.galtenex.am.xmlrpc.idmcore.IdmExecutionSearchCriteriaBean;
import com.galtenex.am.xmlrpc.idmcore.IdmProcessSearchCriteriaBean;
import com.galtenex.am.xmlrpc.idmcore.IdmResourceInfoBean;
import com.galtenex.am.xmlrpc.idmcore.MultiStringMapBean;
import com.galtenex.am.xmlrpc.idmcore.RoleConflictPolicyBean;
import com.galtenex.am.xmlrpc.idmcore.RoleConflictSetBean;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Client interface of the IDM service.
 * 
 * @see IdmServiceFactory
 */
public interface IdmService {
	/**
	 * Option key used in idmOptions maps passed to the methods below; the constant keeps callers
	 * and the server spelling it the same way.
	 */
	public static final String PARAM_ID_EQ = "id_eq";
	/**
	 * Option key for scope evaluation of entitlement policies; its value in idmOptions is read by
	 * the server side, not by this interface.
	 */
	public static final String PARAM_EVALUATE_ROLE_SCOPE = "EntitlementPolicy.evaluateScopes";

	

/**
* Gets the IdmService (core) of this service.
*/
public com.galtenex.am.xmlrpc.idmcore.IdmService getIdmService();

	// Event
	/**
	* Called when a new user is created.
	*/
	public boolean onCreateUserEvent(String userUUID,  
	                                 IdmEventParamBean eventParams, 
	                                 Map idmOptions) throws XmlRpcException;

	/**
	* called when a user is deactivated, i.e., a user is no longer active
	*/
	public boolean onDisableUserEvent(String userUUID, 
	                                  IdmEventParamBean eventParams, 
	                                  Map idmOptions) throws XmlRpcException;

	/**
	* Called when a user change entitlement
	*/
	public boolean onEvaluateEntitlementPolicyEvent(String userUUID, 
	                                                IdmEventParamBean eventParams, 
	                                                Map idmOptions) throws XmlRpcException;

	/**
	* called when a user completes a provision/deprovision process.
	*/
	public boolean onChangeEntitlementEvent(String userUUID,  
	                                        IdmEventParamBean eventParams,
	                                        AbstractIdmInstruction[] instructions,
	                                        Map idmOptions) throws XmlRpcException;

	/**
	* called when an account has been restored to a running state from 'rejected' due to administrator intervention.
	*/
	public boolean onRestoreEntitlementEvent(String userUUID, IdmEventParamBean eventParams, 
	                                         String resourceUUID, Map idmOptions) throws XmlRpcException;

	/**
	* Get the various scope combination to account store and resource of an IT role according to an OU.
	*
	*/
	public Map[] getITRoleScopeValues(String organizationUUID, IdentifierBean[] scopes, 
	                                  Map idmOptions) throws XmlRpcException;
			
	// Entitlement Policy
	/**
	* create a new entitlement policy
	*/
	public WorkflowRequestTO createEntitlementPolicy(String proxyUserId,
	                                                   EntitlementPolicyBean entitlementPolicyBean,
	                                                   Map idmOptions) throws XmlRpcException;

	/**
	* update an existing entitlement policy
	*/
	public WorkflowRequestTO updateEntitlementPolicy(String proxyUserId,
	                                                   EntitlementPolicyBean entitlementPolicyBean,
	                                                   Map idmOptions) throws XmlRpcException;

	/**
	* delete an existing entitlement policy
	*/
	public WorkflowRequestTO deleteEntitlementPolicy(String proxyUserId,
	                                                   IdentifierBean entitlementPolicyIdentifierBean,
	                                                   Map idmOptions) throws XmlRpcException;

	/**
	* get an existing entitlement policy
	*/
	public EntitlementPolicyBean getEntitlementPolicy(String proxyUserId,
	                                                   String entitlementPolicyUUID,
	                                                   Map idmOptions) throws XmlRpcException;

	/**
	* list all existing entitlement policies
	*/
	public IdentityBean[] listEntitlementPolicies(String proxyUserId,
	                                               Map idmOptions) throws XmlRpcException;


	// Role Conflict Policy.
	
	/**
	* Create a new role conflict policy
	*/
	public WorkflowRequestTO createRoleConflictPolicy(String proxyUserId,
	                                                    RoleConflictPolicyBean roleConflictPolicyBean,
	                                                    Map idmOptions) throws XmlRpcException;

	/**
	* Update a new role conflict policy
	*/
	public WorkflowRequestTO updateRoleConflictPolicy(String proxyUserId,
	                                                    RoleConflictPolicyBean roleConflictPolicyBean,
	                                                    Map idmOptions) throws XmlRpcException;

	/**
	* Delete an existing role conflict policy
	*/
	public WorkflowRequestTO deleteRoleConflictPolicy(String proxyUserId,
	                                                    IdentifierBean roleConflictPolicyIdentifierBean,
	                                                    Map idmOptions) throws XmlRpcException;

	/**
	* get an existing role conflict policy
	*/
	public RoleConflictPolicyBean getRoleConflictPolicy(String proxyUserId,
	                                                    String roleConflictPolicyUUID,
	                                                    Map idmOptions) throws XmlRpcException;

	/**
	* list all existing role conflict policies
	*/
	public IdentityBean[] listRoleConflictPolicies(String proxyUserId,
	                                                Map idmOptions) throws XmlRpcException;


	/**
	* list all business roles
	*/
	public IdentityBean[] listBusinessRoles(String proxyUserId,
	                                         Map idmOptions) throws XmlRpcException;

	/**
	* get identity details based on the UUID
	*/
	public IdentityBean[] getIdentityByUUID(String proxyUserId,
	                                         String[] UUIDS,
	                                         String[] attributeNames,
	                                         Map idmOptions) throws XmlRpcException;

	/**
	* find user at business view level.
	*/
	public IdmUserBean[] findIdmUsers(String proxyUserId,
	                                        Map idmOptions) throws XmlRpcException;

	/**
	* find user at business view level.
	*/
	public IdmUserBean findIdmUser(String proxyUserId,
                                   IdentifierBean policyOuIdentifier,
                                   IdmUserBean idmUserBean,
                                   Map idmOptions) throws XmlRpcException;

	/**
	* evaluate an entitement policy without applying the suggestion
	*/
	public EntitlementPolicyEvaluatedRuleBean[] evaluateEntitlementPolicy(String proxyUserId,
	                                         IdentifierBean userIdentifier,
	                                         String entitlementPolicyUUID,
	                                         Map idmOptions) throws XmlRpcException;

	/**
	* evaluate an role conflict policy without applying the suggestion
	*/
	public RoleConflictSetBean[] evaluateRoleConflictPolicy(String proxyUserId,
	                                         IdentifierBean organizationIdentifier,
	                                         MultiStringMapBean ITRoles,
	                                         String ruleSetUUID,
	                                         Map idmOptions) throws XmlRpcException;

	/**
	* find resources of an organization.
	*/
	public IdmResourceInfoBean[] findIdmResources(String proxyUserId,
	                                            IdmResourceInfoBean idmResourceInfoBean,
	                                            Map idmOptions) throws XmlRpcException;

	/**
	* Save an user at business view
	*/
	public ResultTO saveIdmUser(String proxyUserId,
                                  IdmUserBean idmUserBean,
                                  Map idmOptions) throws XmlRpcException; 
	/**
	* Create an user at business view
	*/
	public IdmUserBean createIdmUser(String proxyUserId,
                                      IdentifierBean userIdentifier,
                                      IdentifierBean organizationIdentifier,
                                      Map idmOptions) throws XmlRpcException; 

	/**
	* Change an IDM User (User View) business role
	*/
	public ResultTO changeIdmUserBusinessRole(String proxyUserId,
                                                IdentifierBean userIdentifier,
                                                IdentifierBean roleIdentifierBean,
                                                Map idmOptions) throws XmlRpcException; 

	/**
	* Update business role
	*/
	public ResultTO updateBusinessRole(String proxyUserId,
                                         IdentifierBean roleIdentifierBean,
                                         IdentifierBean userIdentifier,
                                         Map idmOptions) throws XmlRpcException; 

	/**
	* Back up the entitlements of an user at business view
	*/
	public ResultTO backupIdmUserEntitlements (String proxyUserId,
                                                 IdentifierBean userIdentifier,
                                                 String backupName,
                                                 Map idmOptions) throws XmlRpcException; 

	/**
	* Update object name.
	*/
	public ResultTO updateObjectName (String proxyUserId,
	                                    String objectType,
                                        IdentifierBean objectIdentifier,
                                        String name,
                                        Map idmOptions) throws XmlRpcException;


	/**
	 * Return an array of user tasks specified in the given {@link IdmProcessSearchCriteriaBean} which 
	 * meets the criteria.
	 * 
	 * @param userId ID of the logged in user.
	 * 
	 * @return The array of IdmUserTaskBean which meets the given search criteria.
	 * @throws XmlRpcException
	 */
	public IdmUserTaskBean[] getTasksByCriteria(String userId, IdmProcessSearchCriteriaBean idmProcessSearchCriteria, Map idmOptions) throws XmlRpcException;

	/**
	 * Delete a process instance specified in the given {@link IdmProcessSearchCriteriaBean}. 
	 * 
	 * @param userId ID of the logged in user.
	 * 
	 * @return True, if the process instance is deleted successfully. False, otherwise. 
	 * @throws XmlRpcException
	 */	
	public boolean deleteProcessInstance(String userId, IdmProcessSearchCriteriaBean idmProcessSearchCriteria, String comment, Map idmOptions) throws XmlRpcException;
	
	/**
	 * Return an array of all the active execution of business process instances in the system specified in the given 
	 * {@link IdmExecutionSearchCriteriaBean} which meets the criteria.
	 * 
	 * @param userId ID of the logged in user.
	 * 
	 * @return The array of {@link IdmExecutionBean} which meets the given search criteria.
	 * @throws XmlRpcException
	 */
	public IdmExecutionBean[] getActiveProcessByCriteria(String userId, IdmExecutionSearchCriteriaBean idmExecutionSearchCriteria, Map idmOptions) throws XmlRpcException;
	
	/**
	 * Method to be called upon the deletion of an account/resource.
	 * 
	 * @param userId ID of the logged in user.
	 * 
	 * @return True, if it has been deleted successfully. 
	 * False, otherwise. 
	 * @throws XmlRpcException
	 */
	public boolean onDeleteResourceInstanceEvent(String userId, String resourceUUID, IdmEventParamBean eventParams, String accountName, Map idmOptions) throws XmlRpcException;
	
	/*
	 * Method to be called upon the deletion of the IT Role
	 * 
	 * @param userId ID of the logged in user.
	 * 
	 * @return True, if it has been deleted successfully. 
	 * False, otherwise. 
	 * @throws XmlRpcException
	 */
	public boolean onDeleteITRoleEvent(String userId, String roleUUID, IdmEventParamBean eventParams, String roleName, Map idmOptions) throws XmlRpcException;
	
	/*
	 * Method to be called upon the deletion of the IT Role Scope
	 * 
	 * @param userId ID of the logged in user.
	 * 
	 * @return True, if it has been deleted successfully. 
	 * False, otherwise. 
	 * @throws XmlRpcException
	 */
	public boolean onDeleteITRoleScopeEvent(String userId, String scopeUUID, IdmEventParamBean eventParams, String roleName, Map idmOptions) throws XmlRpcException;
	
	/**
	 * Method to start the policy change re-evaluation
	 * 
	 * @param userId ID of the logged in user.
	 * 
	 * @return return the result of the method.
	 * 
	 * @throws XmlRpcException
	 */
	public boolean onPolicyChangeReEvaluation(String userId, Map idmOptions) throws XmlRpcException;
}
