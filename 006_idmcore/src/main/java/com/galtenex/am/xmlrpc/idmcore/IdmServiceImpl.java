/*
 * Client-side stub for the IdmService operations: each method makes one remote call through a
 * shared ApiProxy and turns the reply into typed beans. The argument array is built in a fixed
 * order: the session token, then scalar arguments and bean arguments flattened with toMap(), with
 * bean arrays flattened element by element, and finally the caller's parameters map. It is sent
 * with execWithTimeout under a method-name constant. Replies are cast to Boolean, Map or Object[],
 * and maps are loaded into fresh beans through setFrom. The only instance state is the proxy
 * supplied at construction, and no method stores results between calls.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.ApiProxy;
import com.galtenex.am.xmlrpc.clientcore.ResultTO;
import com.galtenex.am.xmlrpc.clientcore.UserIdentifier;
import com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Concrete implementation of IdmService.
 * Each call is forwarded through the ApiProxy, with the sessionToken passed as the first parameter.
 */
class IdmServiceImpl implements IdmService {

    /**
     * Shared by every method; only the constructor assigns it, so one IdmServiceImpl always talks
     * through the proxy it was built with.
     */
    private ApiProxy proxy;
    static final String MODULE = "IdmService";
    /**
     * Remote method names passed as the first argument of execWithTimeout, each formed as
     * "IdmService." plus the operation name. Changing a string changes the name sent through the
     * proxy, while renaming a Java method does not, so keep the two in step by hand.
     */
    static final String M_onCreateUserEvent = "IdmService.onCreateUserEvent";
    static final String M_onCreateIdmUserEvent = "IdmService.onCreateIdmUserEvent";
    static final String M_onDisableUserEvent = "IdmService.onDisableUserEvent";
    static final String M_onEnableUserEvent = "IdmService.onEnableUserEvent";
    static final String M_onDeleteUserEvent = "IdmService.onDeleteUserEvent";
    static final String M_onEvaluateEntitlementPolicyEvent = "IdmService.onEvaluateEntitlementPolicyEvent";
    static final String M_onChangeEntitlementEvent = "IdmService.onChangeEntitlementEvent";
    static final String M_updateIdmUser = "IdmService.updateIdmUser";
    static final String M_onRestoreEntitlementEvent = "IdmService.onRestoreEntitlementEvent";
    static final String M_getITRoleScopeValues = "IdmService.getITRoleScopeValues";
    static final String M_getRoleConflictPolicy = "IdmService.getRoleConflictPolicy";
    static final String M_createRoleConflictPolicy = "IdmService.createRoleConflictPolicy";
    static final String M_updateRoleConflictPolicy = "IdmService.updateRoleConflictPolicy";
    static final String M_deleteRoleConflictPolicy = "IdmService.deleteRoleConflictPolicy";
    static final String M_getEntitlementPolicy = "IdmService.getEntitlementPolicy";
    static final String M_createEntitlementPolicy = "IdmService.createEntitlementPolicy";
    static final String M_updateEntitlementPolicy = "IdmService.updateEntitlementPolicy";
    static final String M_deleteEntitlementPolicy = "IdmService.deleteEntitlementPolicy";    
    static final String M_listRoleConflictPolicies = "IdmService.listRoleConflictPolicies";
    static final String M_listEntitlementPolicies = "IdmService.listEntitlementPolicies";
    static final String M_listBusinessRoles = "IdmService.listBusinessRoles";
    static final String M_getIdentityByUUID = "IdmService.getIdentityByUUID";
    static final String M_findIdmUser = "IdmService.findIdmUser";
    static final String M_findIdmUsers = "IdmService.findIdmUsers";
    static final String M_evaluateEntitlementPolicy = "IdmService.evaluateEntitlementPolicy";
    static final String M_evaluateRoleConflictPolicy = "IdmService.evaluateRoleConflictPolicy";
    static final String M_findIdmResources = "IdmService.findIdmResources";
    static final String M_saveIdmUser = "IdmService.saveIdmUser";
    static final String M_createIdmUser = "IdmService.createIdmUser";
    static final String M_changeIdmUserBusinessRole = "IdmService.changeIdmUserBusinessRole";
    static final String M_changeIdmUserOUBusinessRoles = "IdmService.changeIdmUserOUBusinessRoles";
    static final String M_updateBusinessRole = "IdmService.updateBusinessRole";
    static final String M_backupIdmUserEntitlements = "IdmService.backupIdmUserEntitlements";
    static final String M_getTasksByCriteria = "IdmService.getTasksByCriteria";
    static final String M_deleteProcessInstance = "IdmService.deleteProcessInstance";
    static final String M_getActiveProcessByCriteria = "IdmService.getActiveProcessByCriteria";
    static final String M_onDeleteResourceInstanceEvent = "IdmService.onDeleteResourceInstanceEvent";
    static final String M_onDeleteITRoleEvent = "IdmService.onDeleteITRoleEvent";
    static final String M_onDeleteITRoleScopeEvent = "IdmService.onDeleteITRoleScopeEvent";
    static final String M_onPolicyChangeReEvaluation = "IdmService.onPolicyChangeReEvaluation";
    static final String M_updateObjectName = "IdmService.updateObjectName";
    static final String M_findRootOUs = "IdmService.findRootOUs";
    static final String M_findOU = "IdmService.findOU";
    static final String M_findChildOUs = "IdmService.findChildOUs";
    static final String M_listUserAttributeDefinitions = "IdmService.listUserAttributeDefinitions";
    static final String M_listBusinessRolePolicyRules = "IdmService.listBusinessRolePolicyRules";
    static final String M_listAccountAttributeDefinitions = "IdmService.listAccountAttributeDefinitions";

    /**
     * Common prefix shared by every method-name constant above.
     */
    static final String M_ = "IdmService.";
    
    /**
     * create an instance of IdmService
     * @param proxy a ApiProxy object
     */
    IdmServiceImpl(ApiProxy proxy) {
        // The proxy is stored without a null check; a null proxy only fails later, with a
        // NullPointerException on the first remote call.
        this.proxy=proxy;
    }
    
    /**
     * see javadoc of IdmService interface
     */
    public boolean onCreateUserEvent(String sessionToken, IdmEventParamBean event, Map parameters) 
        throws XmlRpcException 
    {
        // The reply is cast straight to Boolean, so a non-Boolean reply throws ClassCastException
        // and a null reply throws NullPointerException at booleanValue(). A null event also throws
        // before any remote call is made, because event.toMap() is evaluated while the argument
        // array is built.
        Boolean b = (Boolean)proxy.execWithTimeout(M_onCreateUserEvent, 
                new Object[] { sessionToken, event.toMap(), parameters});
        return b.booleanValue();
    }

    /**
     * see javadoc of IdmService interface
     */
    public boolean onCreateIdmUserEvent(String sessionToken, IdmEventParamBean event, Map parameters) 
        throws XmlRpcException 
    {
        // Arguments are identical to onCreateUserEvent; only the constant differs, so swapping the
        // two constants would silently invoke the other remote operation.
        Boolean b = (Boolean)proxy.execWithTimeout(M_onCreateIdmUserEvent, 
                new Object[] { sessionToken, event.toMap(), parameters});
        return b.booleanValue();
    }

    /**
     * see javadoc of IdmService interface
     */
    public boolean onDisableUserEvent(String sessionToken, IdmEventParamBean event, Map parameters) 
        throws XmlRpcException
    {
        // Same three-argument shape and Boolean unwrapping as the other user events.
        Boolean b = (Boolean)proxy.execWithTimeout(M_onDisableUserEvent, 
                new Object[] { sessionToken, event.toMap(), parameters});
        return b.booleanValue();
    }

    /**
     * see javadoc of IdmService interface
     */
    public boolean onEnableUserEvent(String sessionToken, IdmEventParamBean event,
            AbstractAttributeInstruction[] instructions, Map parameters) throws XmlRpcException 
    {
        // Each instruction is flattened to a map before the call, because the argument array
        // carries maps rather than instruction objects. For example, two instructions give ii =
        // {map0, map1}, and an empty array sends an empty array. A null array or null element
        // throws NullPointerException before anything is sent.
        Object[] ii = new Object[instructions.length];
        for (int i=0; i<ii.length; i++) {
            ii[i]=instructions[i].toMap();
        }
        // The instruction array sits between the event map and the parameters map; the remote side
        // reads arguments by position, so this order must not change.
        Boolean b = (Boolean)proxy.execWithTimeout(M_onEnableUserEvent, 
                new Object[] { sessionToken, event.toMap(), ii, parameters});
        return b.booleanValue();
    }

    /**
     * see javadoc of IdmService interface
     */
    public boolean onDeleteUserEvent(String sessionToken, IdmEventParamBean event,
            Map parameters) throws XmlRpcException 
    {
        // Same pattern as the other event methods: the event is flattened to a map and a Boolean
        // reply is unwrapped.
        Boolean b = (Boolean)proxy.execWithTimeout(M_onDeleteUserEvent, 
                new Object[] { sessionToken, event.toMap(), parameters});
        return b.booleanValue();
    }

    /**
     * see javadoc of IdmService interface
     */
    public boolean onEvaluateEntitlementPolicyEvent(String sessionToken, IdmEventParamBean event,
            Map parameters) throws XmlRpcException 
    {
        // The event is flattened and the parameters map is passed through unchanged; only the
        // Boolean reply is returned.
        Boolean b = (Boolean)proxy.execWithTimeout(M_onEvaluateEntitlementPolicyEvent, 
                new Object[] { sessionToken, event.toMap(), parameters});
        return b.booleanValue();
    }

    /**
     * see javadoc of IdmService interface
     */
    public boolean onChangeEntitlementEvent(String sessionToken, IdmEventParamBean event,
            AbstractIdmInstruction[] instructions, Map parameters) throws XmlRpcException 
    {
        // Each element's own toMap() produces its map, so the array may mix instruction subtypes.
        // Three instructions give inmaps of length 3, in the same order as the input.
        Object[] inmaps = new Object[instructions.length];
        for (int i=0; i<inmaps.length; i++) {
            inmaps[i] = instructions[i].toMap();
        }
        Boolean b = (Boolean)proxy.execWithTimeout(M_onChangeEntitlementEvent, 
                new Object[] { sessionToken, event.toMap(), inmaps, parameters});
        return b.booleanValue();
    }

    /**
     * see javadoc of IdmService interface
     */
    public boolean updateIdmUser(String sessionToken, UserIdentifier idmUser,
            AbstractBusinessRoleInstruction[] businessRoles,
            AbstractAttributeInstruction[] attributes, Map parameters)
            throws XmlRpcException 
    {
        // Both arrays are converted before the call, so a null element in either one aborts with
        // NullPointerException and nothing is sent. For example, one business role and three
        // attributes give brs of length 1 and ats of length 3.
        Object[] brs = new Object[businessRoles.length];
        for (int i=0; i<brs.length; i++) {
            brs[i]=businessRoles[i].toMap();
        }
        Object[] ats = new Object[attributes.length];
        for (int i=0; i<ats.length; i++) {
            ats[i]=attributes[i].toMap();
        }
        // Positional order is token, user map, business-role maps, attribute maps, parameters;
        // swapping brs and ats would send attributes where roles are expected.
        Boolean b = (Boolean)proxy.execWithTimeout(M_updateIdmUser, 
                new Object[] { sessionToken, idmUser.toMap(), brs, ats, parameters});
        return b.booleanValue();
    }

    /**
     * see javadoc of IdmService interface
     */
    public boolean onRestoreEntitlementEvent(String sessionToken, IdmEventParamBean event,
            String backupSetBusinessKey, Map parameters) throws XmlRpcException 
    {
        // The backup key travels as a plain string between the event map and the parameters, not
        // wrapped in a bean.
        Boolean b = (Boolean)proxy.execWithTimeout(M_onRestoreEntitlementEvent, 
                new Object[] { sessionToken, event.toMap(), backupSetBusinessKey, parameters});
        return b.booleanValue();
    }

    /**
     * see javadoc of IdmService interface
     */
    public Map[] getITRoleScopeValues(String sessionToken, IdentifierBean[] scopes, Map parameters) 
        throws XmlRpcException 
    {
        // Scopes are flattened to maps in input order; an empty scopes array sends an empty array.
        Object[] sm = new Object[scopes.length];
        for (int i=0; i<sm.length; i++) {
            sm[i]=scopes[i].toMap();
        }
        // The reply must be an Object[]; any other type throws ClassCastException here.
        Object[] oo=(Object[])proxy.execWithTimeout(M_getITRoleScopeValues, 
                new Object[] { sessionToken, sm, parameters});
        // Rebuilds the reply as Map[] element by element, because the Object[] returned cannot
        // itself be cast to Map[]. An element that is not a Map throws ClassCastException, and a
        // reply of length 0 yields an empty Map[].
        Map[] mm = new Map[oo.length];
        for (int i=0; i<mm.length; i++) {
            mm[i]=(Map)oo[i];
        }
        return mm;
    }

    /**
     * see javadoc of IdmService interface
     */
    public RoleConflictPolicyBean getRoleConflictPolicy(String sessionToken, String policyId,
            Map parameters) throws XmlRpcException 
    {
        // The reply map is copied into a fresh bean through setFrom, so each call returns a new
        // object independent of earlier results.
        Map m=(Map)proxy.execWithTimeout(M_getRoleConflictPolicy, 
                new Object[] { sessionToken, policyId, parameters});
        RoleConflictPolicyBean b=new RoleConflictPolicyBean();
        b.setFrom(m);
        return b;
    }

    /**
     * see javadoc of IdmService interface
     */
    public EntitlementPolicyBean getEntitlementPolicy(String sessionToken, String policyId,
            Map parameters) throws XmlRpcException 
    {
        
        // Same shape as getRoleConflictPolicy: the policy id is sent as a raw string and the
        // single reply map fills a new EntitlementPolicyBean.
        Map m=(Map)proxy.execWithTimeout(M_getEntitlementPolicy, 
                new Object[] { sessionToken, policyId, parameters});
        EntitlementPolicyBean b=new EntitlementPolicyBean();
        b.setFrom(m);
        return b;
    }


    /**
     * see javadoc of IdmService interface
     */
    public IdentityBean[] listRoleConflictPolicies(String sessionToken, Map parameters) 
        throws XmlRpcException 
    {
        // List pattern used throughout: cast the reply to Object[], then create one bean per
        // element and fill it with setFrom. Result length equals reply length, so an empty reply
        // gives an empty array rather than null.
        Object[] oo=(Object[])proxy.execWithTimeout(M_listRoleConflictPolicies, 
                new Object[] { sessionToken, parameters});
        IdentityBean[] ii=new IdentityBean[oo.length];
        for(int i=0;i<ii.length;i++){
            ii[i]=new IdentityBean();
            ii[i].setFrom((Map)oo[i]);
        }
        return ii;
    }

    /**
     * see javadoc of IdmService interface
     */
    public IdentityBean[] listBusinessRoles(String sessionToken, Map parameters) 
        throws XmlRpcException 
    {
        // Only the token and parameters are sent, so any filtering must come through the
        // parameters map.
        Object[] oo=(Object[])proxy.execWithTimeout(M_listBusinessRoles, 
                new Object[] { sessionToken, parameters});
        IdentityBean[] ii=new IdentityBean[oo.length];
        for(int i=0;i<ii.length;i++){
            ii[i]=new IdentityBean();
            ii[i].setFrom((Map)oo[i]);
        }
        return ii;
    }

    /**
     * see javadoc of IdmService interface
     */
    public IdentityBean[] listEntitlementPolicies(String sessionToken, Map parameters) 
        throws XmlRpcException 
    {
        // Identical to listRoleConflictPolicies apart from the method name.
        Object[] oo=(Object[])proxy.execWithTimeout(M_listEntitlementPolicies, 
                new Object[] { sessionToken, parameters});
        IdentityBean[] ii=new IdentityBean[oo.length];
        for(int i=0;i<ii.length;i++){
            ii[i]=new IdentityBean();
            ii[i].setFrom((Map)oo[i]);
        }
        return ii;
    }

    /**
     * Widens a String[] to an Object[] with the same elements in the same order. A null input
     * returns null rather than an empty array.
     */
    private Object[] toObjectArray(String[] ss) {
        if (ss==null) { return null; }
        Object[] oo=new Object[ss.length];
        // Only references are copied; the String elements themselves are shared. The copy is
        // allowed because String is assignable to Object.
        System.arraycopy(ss, 0, oo, 0, ss.length);
        return oo;
    }
    
    /**
     * A null uuids or objectClasses array throws NullPointerException in the checking loops below,
     * before toObjectArray or the remote call is reached.
     */
    public IdentityBean[] getIdentityByUUID(String sessionToken,
            String[] uuids, String[] objectClasses, Map parameters)
            throws XmlRpcException {
        // These loops only report null elements on standard error, as in "uuid.2 is null" for
        // index 2. The call still goes ahead with the nulls in place.
        for (int i=0;i<uuids.length;i++) {
            if (uuids[i]==null) System.err.println("uuid."+i+" is null");
        }
        for (int i=0;i<objectClasses.length;i++) {
            if (objectClasses[i]==null) System.err.println("objectClasses."+i+" is null");
        }

        // Both string arrays are sent as Object[] copies, and the reply maps become IdentityBeans
        // in reply order.
        Object[] oo=(Object[])proxy.execWithTimeout(M_getIdentityByUUID, 
                new Object[] { sessionToken, toObjectArray(uuids), toObjectArray(objectClasses), parameters});
        IdentityBean[] ii=new IdentityBean[oo.length];
        for(int i=0;i<ii.length;i++){
            ii[i]=new IdentityBean();
            ii[i].setFrom((Map)oo[i]);
        }
        return ii;
    }

    /**
     * No criteria object is sent; the reply array is mapped one-to-one onto new IdmUserBeans.
     */
    public IdmUserBean[] findIdmUsers(String sessionToken, Map parameters) throws XmlRpcException {
        Object[] oo=(Object[])proxy.execWithTimeout(M_findIdmUsers, 
                new Object[] { sessionToken, parameters});
        IdmUserBean[] uu=new IdmUserBean[oo.length];
        for(int i=0;i<uu.length;i++) {
            uu[i]=new IdmUserBean();
            uu[i].setFrom((Map)oo[i]);
        }
        return uu;
    }

    /**
     * Both the identifier and the template are flattened, so neither may be null. The single reply
     * map fills one new IdmUserBean.
     */
    public IdmUserBean findIdmUser(String sessionToken, IdentifierBean iden, 
            IdmUserBean template, Map parameters) throws XmlRpcException {
        Map o=(Map)proxy.execWithTimeout(M_findIdmUser, 
                new Object[] { sessionToken, iden.toMap(), template.toMap(), parameters});
        IdmUserBean u=new IdmUserBean();
        u.setFrom(o);
        return u;
    }

    /**
     * The policy id is sent as a string after the identifier map; each reply element becomes one
     * evaluated-rule bean in reply order.
     */
    public EntitlementPolicyEvaluatedRuleBean[] evaluateEntitlementPolicy(String sessionToken, 
            IdentifierBean iden, String policyId, Map parameters) throws XmlRpcException {

        Object[] oo=(Object[])proxy.execWithTimeout(M_evaluateEntitlementPolicy, 
                new Object[] { sessionToken, iden.toMap(), policyId, parameters});
        EntitlementPolicyEvaluatedRuleBean[] bb=new EntitlementPolicyEvaluatedRuleBean[oo.length];
        for(int i=0;i<bb.length;i++) {
            bb[i]=new EntitlementPolicyEvaluatedRuleBean();
            bb[i].setFrom((Map)oo[i]);
        }
        return bb;
    }
    
    /**
     * The hypothetical privileges are flattened like any other bean and sit between the identifier
     * and the policy id; each returned map becomes one RoleConflictSetBean.
     */
    public RoleConflictSetBean[] evaluateRoleConflictPolicy(String sessionToken, 
            IdentifierBean iden, MultiStringMapBean hypotheticalPrivileges, 
            String policyId, Map parameters) throws XmlRpcException {
        Object[] oo=(Object[])proxy.execWithTimeout(M_evaluateRoleConflictPolicy, 
                new Object[] { sessionToken, iden.toMap(), hypotheticalPrivileges.toMap(), policyId, parameters});
        RoleConflictSetBean[] bb=new RoleConflictSetBean[oo.length];
        for(int i=0;i<bb.length;i++) {
            bb[i]=new RoleConflictSetBean();
            bb[i].setFrom((Map)oo[i]);
        }
        return bb;
    }

    /**
     * The template bean is flattened for the request, and the same bean type is used for each
     * result element.
     */
    public IdmResourceInfoBean[] findIdmResources(String sessionToken, IdmResourceInfoBean template, 
            Map parameters) throws XmlRpcException {
        Object[] oo=(Object[])proxy.execWithTimeout(M_findIdmResources, 
                new Object[] { sessionToken, template.toMap(), parameters});
        IdmResourceInfoBean[] uu=new IdmResourceInfoBean[oo.length];
        for(int i=0;i<uu.length;i++) {
            uu[i]=new IdmResourceInfoBean();
            uu[i].setFrom((Map)oo[i]);
        }
        return uu;
    }

    /**
     * The user is sent as a map and the reply is read into a ResultTO rather than a user bean.
     */
    public ResultTO saveIdmUser(String sessionToken, IdmUserBean user, Map parameters) throws XmlRpcException {
        Map m=(Map)proxy.execWithTimeout(M_saveIdmUser, 
                new Object[] { sessionToken, user.toMap(), parameters});
        ResultTO rs=new ResultTO();
        rs.setFrom(m);
        return rs;
    }

    /**
     * Unlike the other user mutators, the reply is read into an IdmUserBean, not a ResultTO.
     */
    public IdmUserBean createIdmUser(String sessionToken, IdentifierBean user, IdentifierBean businessRole, 
            Map parameters) throws XmlRpcException {
        Map m=(Map)proxy.execWithTimeout(M_createIdmUser, 
                new Object[] { sessionToken, user.toMap(), businessRole.toMap(), parameters});
        IdmUserBean rs=new IdmUserBean();
        rs.setFrom(m);
        return rs;
    }

    /**
     * Both identifiers are flattened; argument order is user, then business role.
     */
    public ResultTO changeIdmUserBusinessRole(String sessionToken, IdentifierBean user, 
            IdentifierBean businessRole, Map parameters) throws XmlRpcException {
        Map m=(Map)proxy.execWithTimeout(M_changeIdmUserBusinessRole, 
                new Object[] { sessionToken, user.toMap(), businessRole.toMap(), parameters});
        ResultTO rs=new ResultTO();
        rs.setFrom(m);
        return rs;
    }
    
    /**
     * Business roles are flattened in input order before the call. For example, {roleA, roleB}
     * sends {mapA, mapB} after the OU map; an empty array sends an empty array.
     */
    public ResultTO changeIdmUserOUBusinessRoles(String sessionToken, IdentifierBean user, 
            IdentifierBean userOU, IdentifierBean[] businessRoles, Map parameters) throws XmlRpcException {
        Object[] brs = new Object[businessRoles.length];
        for (int i=0; i<brs.length; i++) {
            brs[i]=businessRoles[i].toMap();
        }
        Map m=(Map)proxy.execWithTimeout(M_changeIdmUserOUBusinessRoles, 
                new Object[] { sessionToken, user.toMap(), userOU.toMap(), brs, parameters});
        ResultTO rs=new ResultTO();
        rs.setFrom(m);
        return rs;
    }

    /**
     * The business key is sent as a raw string after the user map; the outcome comes back as a
     * ResultTO.
     */
    public ResultTO backupIdmUserEntitlements(String sessionToken, IdentifierBean user, 
            String businessKey, Map parameters) throws XmlRpcException {
        Map m=(Map)proxy.execWithTimeout(M_backupIdmUserEntitlements, 
                new Object[] { sessionToken, user.toMap(), businessKey, parameters});
        ResultTO rs=new ResultTO();
        rs.setFrom(m);
        return rs;
    }

    /**
     * The business role goes before the segment; both are flattened identifiers.
     */
    public ResultTO updateBusinessRole(String sessionToken, IdentifierBean businessRole, 
            IdentifierBean segment, Map parameters) throws XmlRpcException {
        Map m=(Map)proxy.execWithTimeout(M_updateBusinessRole, 
                new Object[] { sessionToken, businessRole.toMap(), segment.toMap(), parameters});
        ResultTO rs=new ResultTO();
        rs.setFrom(m);
        return rs;
    }
    
    /**
     * The object class is a plain string placed before the identity map, and the new name follows
     * it.
     */
    public ResultTO updateObjectName(String sessionToken, String objectClass,
            IdentifierBean identity, String name, Map parameters) throws XmlRpcException {
        Map m=(Map)proxy.execWithTimeout(M_updateObjectName, 
                new Object[] { sessionToken, objectClass, identity.toMap(), name, parameters});
        ResultTO rs=new ResultTO();
        rs.setFrom(m);
        return rs;
    }

    /**
     * Policy create, update and delete return a WorkflowRequestTO built from the reply map instead
     * of the changed policy.
     */
    public WorkflowRequestTO createEntitlementPolicy(String sessionToken, 
            EntitlementPolicyBean policy, Map parameters) throws XmlRpcException {
        Map m=(Map)proxy.execWithTimeout(M_createEntitlementPolicy, 
                new Object[] { sessionToken, policy.toMap(), parameters});
        WorkflowRequestTO wf=new WorkflowRequestTO();
        wf.setFrom(m);
        return wf;
    }
    
    public WorkflowRequestTO updateEntitlementPolicy(String sessionToken, 
            EntitlementPolicyBean policy, Map parameters) throws XmlRpcException {
        Map m=(Map)proxy.execWithTimeout(M_updateEntitlementPolicy, 
                new Object[] { sessionToken, policy.toMap(), parameters});
        WorkflowRequestTO wf=new WorkflowRequestTO();
        wf.setFrom(m);
        return wf;
    }

    /**
     * Deletion sends only an identifier, whereas create and update send the full policy bean.
     */
    public WorkflowRequestTO deleteEntitlementPolicy(String sessionToken, 
            IdentifierBean policy, Map parameters) throws XmlRpcException {
        Map m=(Map)proxy.execWithTimeout(M_deleteEntitlementPolicy, 
                new Object[] { sessionToken, policy.toMap(), parameters});
        WorkflowRequestTO wf=new WorkflowRequestTO();
        wf.setFrom(m);
        return wf;
    }
    
    /**
     * Same shape as createEntitlementPolicy, applied to role conflict policies.
     */
    public WorkflowRequestTO createRoleConflictPolicy(String sessionToken, 
            RoleConflictPolicyBean policy, Map parameters) throws XmlRpcException {
        Map m=(Map)proxy.execWithTimeout(M_createRoleConflictPolicy, 
                new Object[] { sessionToken, policy.toMap(), parameters});
        WorkflowRequestTO wf=new WorkflowRequestTO();
        wf.setFrom(m);
        return wf;
    }
    
    /**
     * The full policy bean is flattened and sent; the reply fills a new WorkflowRequestTO.
     */
    public WorkflowRequestTO updateRoleConflictPolicy(String sessionToken, 
            RoleConflictPolicyBean policy, Map parameters) throws XmlRpcException {
        Map m=(Map)proxy.execWithTimeout(M_updateRoleConflictPolicy, 
                new Object[] { sessionToken, policy.toMap(), parameters});
        WorkflowRequestTO wf=new WorkflowRequestTO();
        wf.setFrom(m);
        return wf;
    }

    /**
     * Only the identifier is sent, mirroring deleteEntitlementPolicy.
     */
    public WorkflowRequestTO deleteRoleConflictPolicy(String sessionToken, 
            IdentifierBean policy, Map parameters) throws XmlRpcException {
        Map m=(Map)proxy.execWithTimeout(M_deleteRoleConflictPolicy, 
                new Object[] { sessionToken, policy.toMap(), parameters});
        WorkflowRequestTO wf=new WorkflowRequestTO();
        wf.setFrom(m);
        return wf;
    }

    /**
     * The criteria bean is flattened, and each reply map becomes one task bean in reply order.
     */
    public IdmUserTaskBean[] getTasksByCriteria(String sessionToken, 
            IdmProcessSearchCriteriaBean criteria, Map params) throws XmlRpcException {
        Object[] oo = (Object[]) proxy.execWithTimeout(M_getTasksByCriteria, 
                new Object[] { sessionToken, criteria.toMap(), params});
        IdmUserTaskBean[] tt=new IdmUserTaskBean[oo.length];
        for (int i=0;i<tt.length;i++) {
            tt[i]=new IdmUserTaskBean();
            tt[i].setFrom((Map)oo[i]);
        }
        return tt;
    }

    /**
     * Same list pattern as getTasksByCriteria, but with execution criteria and IdmExecutionBean
     * results.
     */
    public IdmExecutionBean[] getActiveProcessByCriteria(String sessionToken, 
            IdmExecutionSearchCriteriaBean criteria, Map params) throws XmlRpcException {
        Object[] oo = (Object[]) proxy.execWithTimeout(M_getActiveProcessByCriteria, 
                new Object[] { sessionToken, criteria.toMap(), params});
        IdmExecutionBean[] tt=new IdmExecutionBean[oo.length];
        for (int i=0;i<tt.length;i++) {
            tt[i]=new IdmExecutionBean();
            tt[i].setFrom((Map)oo[i]);
        }
        return tt;
    }

    /**
     * Shares the IdmProcessSearchCriteriaBean type with getTasksByCriteria. The reason string is
     * sent after the criteria map, and a Boolean reply is unwrapped.
     */
    public boolean deleteProcessInstance(String sessionToken, 
            IdmProcessSearchCriteriaBean criteria, String reason, Map params) throws XmlRpcException {
        Boolean b = (Boolean)proxy.execWithTimeout(M_deleteProcessInstance, 
                new Object[] { sessionToken, criteria.toMap(), reason, params});
        return b.booleanValue();
    }
 
    /**
     * Unlike the other event methods, the business key comes before the event map and the object
     * UUID after it.
     */
    public boolean onDeleteResourceInstanceEvent(String sessionToken, String businessKey, 
            IdmEventParamBean event, String objUUID, Map params) throws XmlRpcException {
        Boolean b = (Boolean)proxy.execWithTimeout(M_onDeleteResourceInstanceEvent, 
                new Object[] { sessionToken, businessKey, event.toMap(), objUUID, params});
        return b.booleanValue();
    }

    /**
     * Same argument layout as onDeleteResourceInstanceEvent: business key, event map, object UUID,
     * parameters.
     */
    public boolean onDeleteITRoleEvent(String sessionToken, String businessKey, 
            IdmEventParamBean event, String objUUID, Map params) throws XmlRpcException {
        Boolean b = (Boolean)proxy.execWithTimeout(M_onDeleteITRoleEvent, 
                new Object[] { sessionToken, businessKey, event.toMap(), objUUID, params});
        return b.booleanValue();
    }

    /**
     * Same layout again; only the method-name constant differs.
     */
    public boolean onDeleteITRoleScopeEvent(String sessionToken, String businessKey, 
            IdmEventParamBean event, String objUUID, Map params) throws XmlRpcException {
        Boolean b = (Boolean)proxy.execWithTimeout(M_onDeleteITRoleScopeEvent, 
                new Object[] { sessionToken, businessKey, event.toMap(), objUUID, params});
        return b.booleanValue();
    }

    /**
     * Sends no event or bean, only the token and parameters.
     */
    public boolean onPolicyChangeReEvaluation(String sessionToken, Map parameters) 
        throws XmlRpcException {
        Boolean b = (Boolean)proxy.execWithTimeout(M_onPolicyChangeReEvaluation, 
                new Object[] { sessionToken, parameters});
        return b.booleanValue();
    }
    
    /**
     * The loop is bounded by the reply length, which equals the result length, so each reply map
     * fills exactly one OU bean.
     */
    public OrganizationalUnitBean[] findRootOUs(String sessionToken, Map parameters) 
        throws XmlRpcException {
        Object[] oo=(Object[])proxy.execWithTimeout(M_findRootOUs, 
                new Object[] { sessionToken, parameters});
        OrganizationalUnitBean[] bb = new OrganizationalUnitBean[oo.length];
        for (int i=0; i<oo.length; i++) {
            bb[i]=new OrganizationalUnitBean();
            bb[i].setFrom((Map)oo[i]);
        }
        return bb;
    }

    /**
     * A single identifier is flattened and the single reply map fills one OrganizationalUnitBean.
     */
    public OrganizationalUnitBean findOU(String sessionToken, IdentifierBean ouIdentifier,
            Map parameters) 
        throws XmlRpcException {
        Map m=(Map)proxy.execWithTimeout(M_findOU, 
                new Object[] { sessionToken, ouIdentifier.toMap(), parameters});
        OrganizationalUnitBean ou=new OrganizationalUnitBean();
        ou.setFrom(m);
        return ou;
    }

    /**
     * The account store is sent before the parent OU; both must be non-null because toMap() is
     * called on each.
     */
    public OrganizationalUnitBean[] findChildOUs(String sessionToken, IdentifierBean accountStore,
            IdentifierBean parentOU, Map parameters) throws XmlRpcException {
        Object[] oo=(Object[])proxy.execWithTimeout(M_findChildOUs, 
                new Object[] { sessionToken, accountStore.toMap(), parentOU.toMap(), parameters});
        OrganizationalUnitBean[] bb = new OrganizationalUnitBean[oo.length];
        for (int i=0; i<oo.length; i++) {
            bb[i]=new OrganizationalUnitBean();
            bb[i].setFrom((Map)oo[i]);
        }
        return bb;
    }

    /**
     * The String[] is placed in the argument array as is, with no toObjectArray conversion, and a
     * null array is sent as null.
     */
    public AttributeDefinitionBean[] listUserAttributeDefinitions(String sessionToken,
            String[] uuidsToList, Map parameters) 
        throws XmlRpcException {
        Object[] oo=(Object[])proxy.execWithTimeout(M_listUserAttributeDefinitions, 
                new Object[] { sessionToken, uuidsToList, parameters});
        AttributeDefinitionBean[] bb = new AttributeDefinitionBean[oo.length];
        for (int i=0; i<oo.length; i++) {
            bb[i]=new AttributeDefinitionBean();
            bb[i].setFrom((Map)oo[i]);
        }
        return bb;
    }

    /**
     * The resource identifier is flattened; the reply is rebuilt as attribute definition beans in
     * reply order.
     */
    public AttributeDefinitionBean[] listAccountAttributeDefinitions(String sessionToken,
            IdentifierBean resourceIdentifier, Map parameters) 
        throws XmlRpcException {
        Object[] oo=(Object[])proxy.execWithTimeout(M_listAccountAttributeDefinitions, 
                new Object[] { sessionToken, resourceIdentifier.toMap(), parameters});
        AttributeDefinitionBean[] bb = new AttributeDefinitionBean[oo.length];
        for (int i=0; i<oo.length; i++) {
            bb[i]=new AttributeDefinitionBean();
            bb[i].setFrom((Map)oo[i]);
        }
        return bb;
    }

    /**
     * As in listUserAttributeDefinitions, the id array is passed through unchanged, and each reply
     * map becomes one rule bean.
     */
    public BusinessRolePolicyRuleBean[] listBusinessRolePolicyRules(String sessionToken,
            String[] ruleIdsToList, Map parameters) 
        throws XmlRpcException {
        Object[] oo=(Object[])proxy.execWithTimeout(M_listBusinessRolePolicyRules, 
                new Object[] { sessionToken, ruleIdsToList, parameters});
        BusinessRolePolicyRuleBean[] bb = new BusinessRolePolicyRuleBean[oo.length];
        for (int i=0; i<oo.length; i++) {
            bb[i]=new BusinessRolePolicyRuleBean();
            bb[i].setFrom((Map)oo[i]);
        }
        return bb;
    }

}
