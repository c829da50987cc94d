/*
 * Tests the idmcore client over XML-RPC against IdmServiceStandIn registered as "IdmService". The
 * tests cover users, the OU tree, entitlement and role-conflict policies, and event-started tasks.
 * A single WebServer and proxy are created once in start and shared by every test, then shut down
 * in stop. Each test works on its own users and OUs (ann/ben, cy, dee/eve, fay), so no test
 * depends on data another one leaves behind. Every call passes the same session string and empty
 * options map.
 */
package com.galtenex.am.xmlrpc.idmcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galtenex.am.xmlrpc.clientcore.ApiProxyFactory;
import com.galtenex.am.xmlrpc.clientcore.UserIdentifier;
import com.galtenex.idm.serverService.IdmServiceStandIn;

/**
 * The IDM client's calls, over XML-RPC, against the handler the server registers as IdmService
 * (the IDM server's stand-in).
 */
public class IdmServiceTest {

    /**
     * Shared by all tests, so this is set up once before any of them and closed after all of them.
     */
    private static WebServer server;
    private static IdmService idm;
    /**
     * Passed as the first argument of every service call.
     */
    private static final String S = "session";
    /**
     * Never filled by the tests; it is passed as the options argument of every call.
     */
    private static final Map O = new HashMap();

    @BeforeClass
    public static void start() throws Exception {
        server = new WebServer(0, InetAddress.getLoopbackAddress());
        PropertyHandlerMapping handlers = new PropertyHandlerMapping();
        handlers.addHandler("IdmService", IdmServiceStandIn.class);
        server.getXmlRpcServer().setHandlerMapping(handlers);
        server.start();
        idm = IdmServiceFactory.getIdmService(ApiProxyFactory.registerFactory("idmcore-test",
            new String[] {"http://localhost:" + server.getPort() + "/xmlrpc"}, 10).createProxy());
    }

    @AfterClass
    public static void stop() {
        server.shutdown();
    }

    /**
     * Creates a user whose id and business role are both in domain "AM" under the same OU. Callers
     * read the role that was created from the returned bean's first business role.
     */
    private static IdmUserBean create(String ou, String id, String role) throws XmlRpcException {
        return idm.createIdmUser(S, IdentifierBean.newInstanceById("AM", ou, id), IdentifierBean.newInstanceById("AM", ou, role), O);
    }

    @Test
    public void usersAreCreatedFoundUpdatedAndListed() throws Exception {
        IdmUserBean ann = create("Ops", "ann", "Operator");
        create("Ops", "ben", "Planner");
        // The Operator role's UUID is reused below both as the entitlement's business role and as
        // the role assigned to ben.
        String operator = ann.getBizRoles()[0].getRoleUUID();

        // The lookup is by the UUID that createIdmUser returned, not by id.
        IdmUserBean found = idm.findIdmUser(S, IdentifierBean.newInstanceByUUID(ann.getUserUUID()), new IdmUserBean(), O);
        assertEquals("ann", found.getUserId());
        // addEntitlement returns the entitlement, so the privilege is added to it in the same
        // statement.
        found.addEntitlement("res-1", "acct-1", operator).addPrivilege("role-1", 'a', "req-1");
        // The lower-case 's' is expected back unchanged after the save.
        found.setUserStatus('s');
        idm.saveIdmUser(S, found, O);

        // The attribute definition is built from a map that holds only "uuid", through setFrom.
        Map def = new HashMap();
        def.put("uuid", "attr-shift");
        AttributeDefinitionBean shift = new AttributeDefinitionBean();
        shift.setFrom(def);
        InstructionSetAttribute night = new InstructionSetAttribute(shift);
        night.setValue("night");
        // Ben is addressed by user id through UserIdentifier. One business-role instruction and
        // one attribute instruction are applied in a single call, which is expected to answer
        // true.
        assertTrue(idm.updateIdmUser(S, UserIdentifier.byUserId("ben"),
            new AbstractBusinessRoleInstruction[] {new InstructionAssignBusinessRole(operator)},
            new AbstractAttributeInstruction[] {night}, O));

        Map ben = new HashMap();
        // Filtering on PARAM_ID_EQ narrows the list to ben alone, so exactly one user is expected.
        ben.put(IdmService.PARAM_ID_EQ, "ben");
        IdmUserBean[] listed = idm.findIdmUsers(S, ben);
        assertEquals(1, listed.length);
        // Ben's own Planner role plus the assigned Operator role gives the 2 asserted here.
        assertEquals(2, listed[0].getBizRoles().length);
        assertArrayEquals(new String[] {"night"}, listed[0].getAttributes()[0].getStringValues());
        IdmUserBean saved = idm.findIdmUser(S, IdentifierBean.newInstanceById("AM", null, "ann"), new IdmUserBean(), O);
        assertEquals('s', saved.getUserStatus());
        assertEquals("role-1", saved.getEntitlement("res-1", "acct-1").getPrivileges()[0].getRoleUUID());
        // Version 2 is expected after one save following creation.
        assertEquals(2, saved.getVersion());
    }

    @Test
    public void unknownUserAnswersObjectNotFound() throws Exception {
        try {
            idm.findIdmUser(S, IdentifierBean.newInstanceById("AM", null, "nobody"), new IdmUserBean(), O);
            fail();
        } catch (XmlRpcException e) {
            assertEquals(30001, e.code);
        }
    }

    @Test
    public void ouTreeIsReadFromTheRoot() throws Exception {
        // Cy is created in HQ and then moved to the OU Branch under HQ, with an empty array of
        // extra business roles.
        create("HQ", "cy", "Clerk");
        idm.changeIdmUserOUBusinessRoles(S, IdentifierBean.newInstanceById("AM", null, "cy"),
            IdentifierBean.newInstanceById("AM", "HQ", "Branch"), new IdentifierBean[0], O);

        OrganizationalUnitBean hq = null;
        // Picks the root OU whose id is "HQ" from all root OUs.
        for (OrganizationalUnitBean ou : idm.findRootOUs(S, O)) {
            hq = "HQ".equals(ou.getId()) ? ou : hq;
        }
        // The first identifier carries only the id "AM"; the parent OU is given by its UUID.
        OrganizationalUnitBean[] children = idm.findChildOUs(S, IdentifierBean.newInstanceById(null, null, "AM"),
            IdentifierBean.newInstanceByUUID(hq.getUUID()), O);
        assertEquals(1, children.length);
        // The DN is expected child first, as "ou=Branch,ou=HQ".
        assertEquals("ou=Branch,ou=HQ", children[0].getDN());
        // Cy's OU UUID must equal Branch's UUID, which shows that the move took effect.
        assertEquals(children[0].getUUID(),
            idm.findIdmUser(S, IdentifierBean.newInstanceById("AM", null, "cy"), new IdmUserBean(), O).getOuUUID());
    }

    @Test
    public void policiesAreEvaluatedAgainstTheUsersRoles() throws Exception {
        // Dee's Auditor role becomes the rule's business role, so only a user holding that role
        // should match.
        String auditor = create("Audit", "dee", "Auditor").getBizRoles()[0].getRoleUUID();
        create("Audit", "eve", "Assistant");
        EntitlementRuleBean rule = new EntitlementRuleBean();
        rule.setId("audit-log");
        rule.setBusinessRoleUUID(auditor);
        EntitlementPolicyBean policy = new EntitlementPolicyBean();
        policy.setId("audit-policy");
        policy.setRules(new EntitlementRuleBean[] {rule});
        idm.createEntitlementPolicy(S, policy, O);

        // Dee holds the rule's role and gets the rule id back; eve does not, and gets an empty
        // array.
        assertEquals("audit-log", idm.evaluateEntitlementPolicy(S, IdentifierBean.newInstanceById("AM", null, "dee"),
            "audit-policy", O)[0].getRuleId());
        assertEquals(0, idm.evaluateEntitlementPolicy(S, IdentifierBean.newInstanceById("AM", null, "eve"),
            "audit-policy", O).length);

        RoleConflictSetBean.RoleBean pay = new RoleConflictSetBean.RoleBean(), approve = new RoleConflictSetBean.RoleBean();
        pay.setResourceUUID("erp");
        pay.setRoleUUID("pay");
        approve.setResourceUUID("erp");
        approve.setRoleUUID("approve");
        RoleConflictSetBean set = new RoleConflictSetBean();
        // At most one of the two ERP roles, pay and approve, may be held at once.
        set.setMaxRolesAllowed(1);
        set.setRoles(new RoleConflictSetBean.RoleBean[] {pay, approve});
        RoleConflictPolicyBean sod = new RoleConflictPolicyBean();
        sod.setId("erp-sod");
        sod.setSets(new RoleConflictSetBean[] {set});
        idm.createRoleConflictPolicy(S, sod, O);
        MultiStringMapBean both = new MultiStringMapBean();
        both.setValues("erp", new String[] {"pay", "approve"});
        MultiStringMapBean one = new MultiStringMapBean();
        one.setValues("erp", new String[] {"pay"});

        IdentifierBean eve = IdentifierBean.newInstanceById("AM", null, "eve");
        // Holding both roles exceeds the limit of 1, so one conflict is reported with 2 roles
        // granted; holding pay alone gives no conflict.
        assertEquals(2, idm.evaluateRoleConflictPolicy(S, eve, both, "erp-sod", O)[0].getTotalActualRolesGranted());
        assertEquals(0, idm.evaluateRoleConflictPolicy(S, eve, one, "erp-sod", O).length);
    }

    @Test
    public void eventStartsATaskThatItsCriteriaFindUntilDeleted() throws Exception {
        // Fay is never created as a user; the event alone is expected to start a process keyed by
        // "req-fay".
        IdmEventParamBean event = new IdmEventParamBean();
        event.setBeneficiaryId("fay");
        event.setExternalBizkey("req-fay");
        assertTrue(idm.onCreateUserEvent(S, event, O));

        IdmProcessSearchCriteriaBean criteria = new IdmProcessSearchCriteriaBean();
        criteria.setBusinessKey("req-fay");
        // A search on the business key alone is expected to find exactly the one task the event
        // started.
        IdmUserTaskBean[] tasks = idm.getTasksByCriteria(S, criteria, O);
        assertEquals(1, tasks.length);
        assertEquals("CreateUser", tasks[0].getEvent().getEventType());
        // The first delete removes the process and answers true; a second delete finds nothing and
        // answers false.
        assertTrue(idm.deleteProcessInstance(S, criteria, "withdrawn", O));
        assertFalse(idm.deleteProcessInstance(S, criteria, "withdrawn", O));
    }
}
