/*
 * Runs approval workflows through the server services and the XML-RPC classes that clients call,
 * using tokens for amadmin and amadmin1 obtained once in logIn. PIN mailers, admin user creation
 * and UCM requests are each submitted by one of the two accounts and approved by the other, and
 * each approval test first checks that the submitter cannot approve its own item. Admin workflow
 * rules are stored in the AdminWorkflowConfiguration by setWorkflowRules, which waits for the
 * configuration handler to be rebuilt. Tests that change the rules put back empty rules in
 * finally. newTO builds transfer objects from maps, in the form XML-RPC clients send.
 */
package com.galtenex.am.core.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IEditableConfiguration;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IWorkflowService;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.ServerRepository;
import com.galtenex.am.core.pinmailer.IEditablePinMailer;
import com.galtenex.am.core.pinmailer.IPinMailer;
import com.galtenex.am.core.pinmailer.IPinMailerModule;
import com.galtenex.am.core.pinmailer.IPinMailerService;
import com.galtenex.am.core.privpwd.IUCMCredential;
import com.galtenex.am.core.privpwd.IUCMService;
import com.galtenex.am.core.privpwd.UCMCredential;
import com.galtenex.am.core.privpwd.UCMCredentialPrivilege;
import com.galtenex.am.core.util.JSONSerializer;
import com.galtenex.am.core.util.MapSerializer;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.AdminWorkflowRules;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.PinMailerTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.bean.UCMSaveParamCredentialTO;
import com.galtenex.am.dto.bean.UserTO;
import com.galtenex.am.dto.bean.WorkflowRequestTO;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.StartedServer;
import com.galtenex.am.server.ThreadLocalClientInfo;
import com.galtenex.am.server.service.AuthenticationService;
import com.galtenex.am.server.service.PinMailerService;
import com.galtenex.am.server.service.TokenService;
import com.galtenex.am.server.service.UpdateService;
import com.galtenex.am.server.xmlrpc.XmlRpcPasswordService;
import com.galtenex.am.server.xmlrpc.XmlRpcUCMService;
import com.galtenex.am.server.xmlrpc.XmlRpcUpdateService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The approval workflows of the descriptors the server ships, each run by one administrator
 * (amadmin) and approved by another (amadmin1, or amadmin for UCM), through the services the
 * clients call.
 */
public class WorkflowApprovalTest {

    /**
     * Shared server context, set in logIn.
     */
    private static J2seServerContext server;
    /**
     * amadmin's session token; amadmin submits PIN mailers and user creations and approves UCM
     * requests.
     */
    private static String amadmin;
    /**
     * amadmin1's session token; amadmin1 approves PIN mailers and user creations and requests the
     * UCM credential.
     */
    private static String amadmin1;

    @BeforeClass
    public static void logIn() throws Exception {
        server = StartedServer.context();
        // as for XML-RPC clients, whose login sets up the UCM authorization provider
        ThreadLocalClientInfo.getInstance().setClientType(2);
        // Only the user id and password are given; the token comes from the session in the login
        // result.
        amadmin = new AuthenticationService().loginEx2(null, "amadmin", "password", null, null, null).getSession().getSessionToken();
        amadmin1 = new AuthenticationService().loginEx2(null, "amadmin1", "password", null, null, null).getSession().getSessionToken();
    }

    @Test
    public void pinMailerIsApprovedOrRejectedByAnotherAdministrator() {
        IPinMailerService pms = server.getPinMailerService();
        // Registers a module whose hooks do nothing, under the name that createPinMailer uses
        // below.
        pms.registerModule("TestModule", new IPinMailerModule() {
            public void prepareTransientVars(IPinMailer pinMailer, String action) {
            }
            public void onBeforePrint(ISession session, IPinMailer pinMailer) {
            }
            public void onAfterPrint(ISession session, IPinMailer pinMailer) {
            }
        });
        ISession maker = Session.restore(amadmin);
        // Two mailers under PinMailerSingleControl: the first is approved and the second rejected.
        IEditablePinMailer first = pms.createPinMailer(maker, "PinMailerSingleControl", null, null, "TestModule", null);
        String approved = pms.submit(maker, first, null).getUUID();
        IEditablePinMailer second = pms.createPinMailer(maker, "PinMailerSingleControl", null, null, "TestModule", null);
        String rejected = pms.submit(maker, second, null).getUUID();

        PinMailerService service = new PinMailerService();
        // A submitted mailer is Pending until another administrator acts on it.
        assertEquals("Pending", service.findPinMailerByUUID(amadmin, approved, true, null).getStatus());
        try {
            // The maker's own approval must throw, and the later approval by amadmin1 shows the
            // mailer was still open.
            service.doAction(amadmin, approved, "Approve", null);
            fail("the maker approved the PIN mailer");
        } catch (RuntimeException e) {
            // only another administrator approves
        }
        // Approval both sets the status and ends the mailer.
        PinMailerTO pinMailer = service.doAction(amadmin1, approved, "Approve", null);
        assertEquals("Approved", pinMailer.getStatus());
        assertTrue(pinMailer.isEnded());
        assertEquals("Rejected", service.doAction(amadmin1, rejected, "Reject", null).getStatus());
        // Reading the mailer again as the maker shows that the approval was stored.
        assertEquals("Approved", service.findPinMailerByUUID(amadmin, approved, true, null).getStatus());
        try {
            // An unknown UUID raises ObjectNotFound instead of returning null.
            service.findPinMailerByUUID(amadmin, "no-such-pin-mailer", true, null);
            fail("found an unknown PIN mailer");
        } catch (QueryException.ObjectNotFound e) {
            // expected
        }
    }

    @Test
    public void adminRequestSavesTheUserOnlyWhenApproved() throws Exception {
        // User creation now needs approval; finally puts back empty rules so later tests create
        // users directly.
        setWorkflowRules(createUserRules());
        try {
            // addUser returns a pending workflow request, and the user does not exist until the
            // request is approved.
            WorkflowRequestTO request = new UpdateService().addUser(amadmin, "DefaultStore", newTO(UserTO.class, "wfuser"));
            assertEquals("Pending", request.getStatus());
            assertNull(server.getQueryService().findUserById(server.getServerSession(), "wfuser", null));

            IWorkflowService ws = server.getWorkflowService();
            try {
                // The maker approving its own request raises InvalidAction.
                ws.approve(Session.restore(amadmin), ws.findByUUID(server.getServerSession(), request.getUUID(), null), null);
                fail("the maker approved the request");
            } catch (com.galtenex.am.dto.exception.WorkflowException.InvalidAction e) {
                // only another administrator approves
            }
            // amadmin1's approval carries out the creation, so wfuser can then be found.
            assertEquals("Approved", ws.approve(Session.restore(amadmin1), ws.findByUUID(server.getServerSession(), request.getUUID(), null), null).getStatus());
            assertNotNull(server.getQueryService().findUserById(server.getServerSession(), "wfuser", null));

            // creating a token batch is no operation an admin workflow takes: it is saved at once
            BaseObjectTO batch = newTO(BaseObjectTO.class, "wfbatch");
            // A token batch needs its TokenPolicy attribute set to the UUID of
            // DefaultOATHTokenPolicy.
            batch.setAttributeValue("TokenPolicy", server.getQueryService().findObjectByIdClass(server.getServerSession(),
                    "DefaultOATHTokenPolicy", ObjectClass.TokenPolicy, null).getUUID(), AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO);
            TokenService tokens = new TokenService();
            // A null result means no workflow request was made, and the batch can be found at
            // once.
            assertNull(tokens.addTokenBatch(amadmin, batch, null));
            assertEquals("wfbatch", tokens.findCompleteTokenBatchById(amadmin, "wfbatch", null).getId());
        } finally {
            setWorkflowRules(new AdminWorkflowRules());
        }
    }

    @Test
    public void onlyAUserWithTheRightToViewRequestsFindsThem() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        // wfnoright is created in SystemRealm and given a password so that it can log in.
        new XmlRpcUpdateService().createUser(amadmin, "wfnoright", "wfnoright", new Object[] {"SystemRealm"}, new Object[0], new Object[0], params);
        new XmlRpcPasswordService().resetPassword(amadmin, "wfnoright", "DefaultStore", "SystemPasswordBasic", "wfnoright#Pass1", params);
        ISession noRight = Session.restore(StartedServer.login("wfnoright", "wfnoright#Pass1"));
        setWorkflowRules(createUserRules());
        try {
            // With the rules set, addUser leaves a pending request whose UUID both users then look
            // up.
            String uuid = new UpdateService().addUser(amadmin, "DefaultStore", newTO(UserTO.class, "wfhidden")).getUUID();
            IWorkflowService ws = server.getWorkflowService();
            IWorkflowRequest found = ws.findByUUID(Session.restore(amadmin1), uuid, null);
            assertEquals(uuid, found.getUUID());
            // amadmin1 finds the request by UUID and by its id with status Pending, once.
            assertEquals(1, ws.listByIdStatusType(Session.restore(amadmin1), found.getId(), "Pending", null, null).size());
            try {
                // Looking up by UUID without the right throws AuthorizationException, while the
                // list call further down returns an empty list instead.
                ws.findByUUID(noRight, uuid, null);
                fail("a user without the right to view requests found one");
            } catch (AuthorizationException e) {
                // expected
            }
            assertTrue(ws.listByIdStatusType(noRight, "", "Pending", null, null).isEmpty());
        } finally {
            setWorkflowRules(new AdminWorkflowRules());
        }
    }

    @Test
    public void ucmRequestIsApprovedByAnotherUserThenCheckedOut() throws Exception {
        ISession serverSession = server.getServerSession();
        IUCMService ucm = server.getUCMService();
        // amadmin approves the credential (InitData); amadmin1 may request it
        IUCMCredential credential = ucm.findCredentialById(serverSession, "DefaultUnixCredential", null);
        UCMCredentialTO to = credential.toCredentialTO();
        to.setStatus("Activated");
        credential = new UCMCredential(to);
        IPrincipal requester = (IPrincipal) server.getQueryService().findObjectByIdClass(serverSession, "amadmin1", ObjectClass.User, null);
        // amadmin1 becomes Requester at level 0 and is saved together with the existing
        // assignments.
        credential.assignRoleToPrincipal(Session.SERVER_SESSION, new UCMCredentialPrivilege(credential, requester, IUCMConstant.Role.Requester, 0, System.currentTimeMillis()));
        UCMSaveParamCredentialTO save = new UCMSaveParamCredentialTO(false);
        save.setSaveRoleAssignment(true);
        ucm.updateCredential(serverSession, credential, save);

        // a new request as the clients send it: no uuid, the credential and a title
        XmlRpcUCMService client = new XmlRpcUCMService();
        Map<String, Object> newRequest = new HashMap<String, Object>();
        newRequest.put("title", "test request");
        // The credential is given as a map holding only its uuid.
        newRequest.put("credential", Collections.singletonMap("uuid", credential.getUUID()));
        newRequest.put("checkoutDuration", "2");
        assertTrue(client.submitRequestAction(amadmin1, newRequest, IUCMConstant.WorkflowAction.REQUEST.getName()));
        // amadmin must see exactly this one request waiting for approval.
        Object[] pending = client.getNewRequestsForApproval(amadmin, null);
        assertEquals(1, pending.length);
        UCMRequestTO request = ucm.findCompleteUCMRequestByUUID(serverSession, (String) ((Map<?, ?>) pending[0]).get("uuid"));
        // The stored request is pending approval, with the title kept and the duration "2" read as
        // 2.
        assertEquals(IUCMConstant.WorkflowState.PENDING_APPROVAL.code(), request.getIntWorkflowState());
        assertEquals("test request", request.getTitle());
        assertEquals(2, request.getCheckOutDuration());
        Map<String, Object> byUUID = new HashMap<String, Object>();
        byUUID.put("uuid", request.getUUID());
        try {
            // The requester's own approval must fail.
            client.approveRequest(amadmin1, byUUID);
            fail("the requester approved the request");
        } catch (Exception e) {
            // amadmin1 holds no Approver role
        }
        // amadmin's approval moves the request to APPROVED_FOR_CHECKOUT.
        assertTrue(client.approveRequest(amadmin, byUUID));
        // the requester finds its request by the credential's id
        Map<String, String> uuidOnly = Collections.singletonMap("uuid", "");
        Object[] mine = client.getRequests(amadmin1, Collections.<String, Object>singletonMap("credentialId_eq", "DefaultUnixCredential"), uuidOnly);
        assertEquals(1, mine.length);
        assertEquals(request.getUUID(), ((Map<?, ?>) mine[0]).get("uuid"));
        // A credential id with no requests yields an empty array, not an error.
        assertEquals(0, client.getRequests(amadmin1, Collections.<String, Object>singletonMap("credentialId_eq", "NoSuchCredential"), uuidOnly).length);
        assertEquals(IUCMConstant.WorkflowState.APPROVED_FOR_CHECKOUT.code(), ucm.findCompleteUCMRequestByUUID(serverSession, request.getUUID()).getIntWorkflowState());
        // The checkout action, given only the request's uuid, moves both the request and the
        // credential to CHECKED_OUT.
        assertTrue(client.submitRequestAction(amadmin1, byUUID, IUCMConstant.WorkflowAction.CHECKOUT_REQUEST.getName()));
        assertEquals(IUCMConstant.WorkflowState.CHECKED_OUT.code(), ucm.findCompleteUCMRequestByUUID(serverSession, request.getUUID()).getIntWorkflowState());
        assertEquals(IUCMConstant.WorkflowState.CHECKED_OUT, ucm.findCredentialById(serverSession, "DefaultUnixCredential", null).getWorkflowState());
    }

    /** Rules that send each user creation through the SingleControl workflow. */
    private static AdminWorkflowRules createUserRules() {
        // One rule sends User Create operations to the SingleControl workflow type; no other
        // resource class or operation is affected.
        AdminWorkflowRules.Rule rule = new AdminWorkflowRules.Rule();
        rule.setResourceClass(ObjectClass.User);
        rule.setResourceOperation(AdminOperationTO.ActionTO.Create);
        rule.setWorkflowType("SingleControl");
        AdminWorkflowRules rules = new AdminWorkflowRules();
        rules.getRules().add(rule);
        return rules;
    }

    private static void setWorkflowRules(AdminWorkflowRules rules) throws InterruptedException {
        ISession serverSession = server.getServerSession();
        // The current handler is kept so the loop below can tell when it has been replaced.
        Object handler = server.getModuleHandler(ObjectClass.Configuration, "AdminWorkflowConfiguration");
        IConfiguration conf = ServerRepository.getInstance().findConfigurationById(serverSession, "AdminWorkflowConfiguration", true, null);
        IEditableConfiguration edit = (IEditableConfiguration) server.getUpdateService().edit(serverSession, conf, null);
        // The rules are stored as JSON in the configuration's workflow-rules attribute.
        edit.setAttribute(AdminWorkflowConfiguration.ATTR_WorkflowRules, JSONSerializer.toJSONObject(rules), AttributeTO.DataType.JSON);
        new GenericRepository().save(serverSession, edit);
        // an event worker drops the handler, which the next call builds again with the new rules
        for (int i = 0; i < 50 && handler == server.getModuleHandler(ObjectClass.Configuration, "AdminWorkflowConfiguration"); i++) {
            Thread.sleep(100);
        }
    }

    /** A new object's transfer object, as the clients send it. */
    private static <T> T newTO(Class<T> type, String id) throws Exception {
        // id and name both take the given id, and isNew marks the object as new; MapSerializer
        // converts the map as it would an XML-RPC struct.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("name", id);
        map.put("isNew", Boolean.TRUE);
        return type.cast(MapSerializer.convertFromXmlRpcType(type, null, map));
    }
}
