/*
 * Declares a service interface for user lifecycle events, upkeep of entitlement and role-conflict
 * policies, user search and save, business-role and OU lookups, and workflow task and process
 * queries. Every method takes a session id first and a properties map last, and every method
 * declares Apache XML-RPC's XmlRpcException. Data crosses the interface as map-backed beans such
 * as IdmUserBean, as instruction objects such as the Instruction classes in this package, or as
 * raw Map arrays. IdmServiceFactory returns an implementation built around an ApiProxy.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.ResultTO;
import com.galtenex.am.xmlrpc.clientcore.UserIdentifier;
import com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public interface IdmService {
	public static final String PARAM_ID_EQ = "id_eq";
	public static final String PARAM_EVALUATE_ROLE_SCOPE = "EntitlementPolicy.evaluateScopes";

    /**
     * Each method named on...Event receives the event details as an IdmEventParamBean and reports
     * back only a boolean, not a result object.
     */
    boolean onCreateUserEvent(String sessionId, IdmEventParamBean param, Map properties) throws XmlRpcException;
    
    boolean onDisableUserEvent(String sessionId, IdmEventParamBean param, Map properties) throws XmlRpcException;
    
    boolean onEvaluateEntitlementPolicyEvent(String sessionId, IdmEventParamBean param, Map properties) throws XmlRpcException;
    
    /**
     * The array's element type is AbstractIdmInstruction, and the entitlement, role and role-scope
     * instruction classes in this package extend types nested in it, so a mix of them can go in
     * one call.
     */
    boolean onChangeEntitlementEvent(String sessionId, IdmEventParamBean param, AbstractIdmInstruction[] instructions, Map properties) throws XmlRpcException;
    
    /**
     * The user is named by a UserIdentifier rather than an IdentifierBean. Changes come as two
     * arrays: business-role instructions such as InstructionAssignBusinessRole, and attribute
     * instructions such as InstructionSetAttribute.
     */
    boolean updateIdmUser(String sessionId, UserIdentifier userIdentifier, AbstractBusinessRoleInstruction[] instructions,AbstractAttributeInstruction[] attributeInstructions,Map properties) throws XmlRpcException;
    
    boolean onRestoreEntitlementEvent(String sessionId, IdmEventParamBean param, String restoredEntitlementUUID, Map properties) throws XmlRpcException;
    
    boolean onCreateIdmUserEvent(String sessionId, IdmEventParamBean param, Map properties) throws XmlRpcException;
    
    /**
     * Of the user events, only enabling also accepts attribute instructions in the same call.
     */
    boolean onEnableUserEvent(String sessionId, IdmEventParamBean param, AbstractAttributeInstruction[] instructions, Map properties) throws XmlRpcException;
    
    boolean onDeleteUserEvent(String sessionId, IdmEventParamBean param, Map properties) throws XmlRpcException;
    
    Map[] getITRoleScopeValues(String sessionId, IdentifierBean[] scopDefIdentifiers, Map properties) throws XmlRpcException;

    /**
     * Create, update and delete for entitlement policies, and the same three for role-conflict
     * policies, return a WorkflowRequestTO instead of the changed policy; get takes a UUID string,
     * while delete takes an IdentifierBean.
     */
    WorkflowRequestTO createEntitlementPolicy(String sessionId, EntitlementPolicyBean policy, Map properties) throws XmlRpcException;

    WorkflowRequestTO updateEntitlementPolicy(String sessionId, EntitlementPolicyBean policy, Map properties) throws XmlRpcException;

    WorkflowRequestTO deleteEntitlementPolicy(String sessionId, IdentifierBean policy, Map properties) throws XmlRpcException;

    EntitlementPolicyBean getEntitlementPolicy(String sessionId, String uuid, Map properties) throws XmlRpcException;

    IdentityBean[] listEntitlementPolicies(String sessionId, Map properties) throws XmlRpcException;

    WorkflowRequestTO createRoleConflictPolicy(String sessionId, RoleConflictPolicyBean policy, Map properties) throws XmlRpcException;

    WorkflowRequestTO updateRoleConflictPolicy(String sessionId, RoleConflictPolicyBean policy, Map properties) throws XmlRpcException;

    WorkflowRequestTO deleteRoleConflictPolicy(String sessionId, IdentifierBean policy, Map properties) throws XmlRpcException;

    RoleConflictPolicyBean getRoleConflictPolicy(String sessionId, String uuid, Map properties) throws XmlRpcException;

    IdentityBean[] listRoleConflictPolicies(String sessionId, Map properties) throws XmlRpcException;

    IdentityBean[] listBusinessRoles(String sessionId, Map properties) throws XmlRpcException;

    IdentityBean[] getIdentityByUUID(String sessionId, String[] uuid, String[] types, Map properties) throws XmlRpcException;

    /**
     * findIdmUsers has no criteria parameter of its own, so anything that narrows the search must
     * travel in properties.
     */
    IdmUserBean[] findIdmUsers(String sessionId, Map properties) throws XmlRpcException;

    /**
     * The template's asTemplateRetrieve methods put placeholder entries into its map before the
     * call.
     */
    IdmUserBean findIdmUser(String sessionId, IdentifierBean accountStore, IdmUserBean template, Map properties) throws XmlRpcException;

    EntitlementPolicyEvaluatedRuleBean[] evaluateEntitlementPolicy(String sessionId, IdentifierBean user, String reasoningScope, Map properties) throws XmlRpcException;

    /**
     * Conflicts are evaluated against the caller-supplied assigned roles within the given
     * reasoning scope string.
     */
    RoleConflictSetBean[] evaluateRoleConflictPolicy(String sessionId, IdentifierBean user, MultiStringMapBean assignedRoles, String reasoningScope, Map properties) throws XmlRpcException;

    IdmResourceInfoBean[] findIdmResources(String sessionId, IdmResourceInfoBean template, Map properties) throws XmlRpcException;

    /**
     * From here to updateObjectName the calls return a ResultTO, except createIdmUser, which
     * returns an IdmUserBean from OU and account store identifiers.
     */
    ResultTO saveIdmUser(String sessionId, IdmUserBean user, Map properties) throws XmlRpcException;

    IdmUserBean createIdmUser(String sessionId, IdentifierBean ouIdentifier, IdentifierBean acctStoreIdentifier, Map properties) throws XmlRpcException;

    ResultTO changeIdmUserBusinessRole(String sessionId, IdentifierBean user, IdentifierBean newBusinessRoleIdentifier, Map properties) throws XmlRpcException;

    ResultTO changeIdmUserOUBusinessRoles(String sessionId, IdentifierBean user, IdentifierBean ouIdentifier, IdentifierBean[] bizRoleIdentifiers, Map properties) throws XmlRpcException;

    ResultTO updateBusinessRole(String sessionId, IdentifierBean role, IdentifierBean newOu, Map properties) throws XmlRpcException;

    ResultTO backupIdmUserEntitlements(String sessionId, IdentifierBean user, String reason, Map properties) throws XmlRpcException;

    ResultTO updateObjectName(String sessionId, String oldObjName, IdentifierBean id, String newObjName, Map properties) throws XmlRpcException;

    /**
     * Task search and process deletion share IdmProcessSearchCriteriaBean; deletion adds a reason
     * string.
     */
    IdmUserTaskBean[] getTasksByCriteria(String sessionId, IdmProcessSearchCriteriaBean criteria, Map properties) throws XmlRpcException;

    boolean deleteProcessInstance(String sessionId, IdmProcessSearchCriteriaBean criteria, String reason, Map properties) throws XmlRpcException;

    IdmExecutionBean[] getActiveProcessByCriteria(String sessionId, IdmExecutionSearchCriteriaBean criteria, Map properties) throws XmlRpcException;

    /**
     * These three deletion events name the deleted item by a UUID string and carry a reason
     * alongside the event bean.
     */
    boolean onDeleteResourceInstanceEvent(String sessionId, String accountUUID, IdmEventParamBean param, String reason, Map properties) throws XmlRpcException;

    boolean onDeleteITRoleEvent(String sessionId, String roleUUID, IdmEventParamBean param, String reason, Map properties) throws XmlRpcException;

    boolean onDeleteITRoleScopeEvent(String sessionId, String roleUUID, IdmEventParamBean param, String reason, Map properties) throws XmlRpcException;

    boolean onPolicyChangeReEvaluation(String sessionId, Map properties) throws XmlRpcException;

    OrganizationalUnitBean[] findRootOUs(String sessionId, Map properties) throws XmlRpcException;

    OrganizationalUnitBean findOU(String sessionId, IdentifierBean branch, Map properties) throws XmlRpcException;
    
    OrganizationalUnitBean[] findChildOUs(String sessionId, IdentifierBean rootBranch, IdentifierBean startBranch, Map properties) throws XmlRpcException;

    AttributeDefinitionBean[] listUserAttributeDefinitions(String sessionId, String[] attributes, Map properties) throws XmlRpcException;

    BusinessRolePolicyRuleBean[] listBusinessRolePolicyRules(String sessionId, String[] attributes, Map properties) throws XmlRpcException;

    /**
     * Account attribute definitions are listed per resource identifier; the two lists above take a
     * String[] of attributes instead.
     */
    AttributeDefinitionBean[] listAccountAttributeDefinitions(String sessionId, IdentifierBean resource, Map properties) throws XmlRpcException;

}
