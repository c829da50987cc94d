/*
 * Runs UCM credential operations against a server started once for the class. unixTarget logs in
 * as amadmin and saves a Unix password target whose port has no listener. The credential helper
 * then builds activated credentials on that target and grants amadmin the Requester role. The
 * tests drive checkout, the checked-out list and checkin through XmlRpcUCMService with the shared
 * token, and they also cover the available-credential index, a gateway date conversion, requests
 * seen by an approver or by a custodian group, video-archiving housekeeping and a JDBC reset
 * procedure on in-memory Derby. The static fields are filled by unixTarget before any test runs,
 * and each test makes its credentials under their own ids.
 */
package com.galtenex.am.core.privpwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.housekeeping.ArchiveUCMVideos;
import com.galtenex.am.core.housekeeping.HousekeepingPolicy;
import com.galtenex.am.core.housekeeping.IHousekeepingPolicy;
import com.galtenex.am.core.housekeeping.IHousekeepingTask;
import com.galtenex.am.core.housekeeping.IHousekeepingTaskRuntime;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCredentialSearchResultTO;
import com.galtenex.am.dto.bean.UCMSaveParamCredentialTO;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.StartedServer;
import com.galtenex.am.server.ThreadLocalClientInfo;
import com.galtenex.am.server.xmlrpc.XmlRpcUCMService;
import com.galtenex.am.server.xmlrpc.XmlRpcUpdateService;
import com.galtenex.am.util.DatabaseUtil;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.IndexWriterConfig;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * UCM credentials on a Unix target: checkout, the checked-out list and checkin over the XML-RPC
 * service, and the password update on the target.
 */
public class UCMCheckoutTest {

    /**
     * Server context shared by every test; set once in unixTarget before anything else uses it.
     */
    private static J2seServerContext cx;
    /**
     * amadmin's session token, passed to each XML-RPC call and restored into a session where a
     * core service needs one.
     */
    private static String token;
    /**
     * The stored Unix target, read back by id after saving, on which credential() prepares every
     * credential.
     */
    private static PasswordTargetResource unix;

    @BeforeClass
    public static void unixTarget() throws Exception {
        // The client type is set after the context exists and before login, so the login below is
        // made as an XML-RPC client.
        cx = StartedServer.context();
        // an XML-RPC request, as the server's filter marks it
        ThreadLocalClientInfo.getInstance().setClientType(2);
        token = StartedServer.login("amadmin", "password");

        int closedPort;
        // Port 0 lets the operating system pick a free port, and try-with-resources closes the
        // socket at once, so nothing listens there; the password update test relies on the SSH
        // login to it failing.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        ISession session = cx.getServerSession();
        Map<String, String> params = new HashMap<String, String>();
        // The handler class is given by simple name, which makes create return a Unix target
        // resource.
        params.put("_HandlerClass", UnixTargetResource.class.getSimpleName());
        PasswordTargetResource res = (PasswordTargetResource) cx.getUpdateService().create(session, EnumConstant.ObjectClass.PasswordTargetResource, params);
        res.setMandatoryFields("TestUnix", "TestUnix", UnixTargetResource.class);
        res.setAttribute("host", "127.0.0.1");
        res.setAttribute("port", closedPort);
        res.setAttribute("type", "Linux");
        cx.getUpdateService().save(session, res, null);
        // Reads the target back by the id "TestUnix" passed to setMandatoryFields, so credentials
        // are prepared against the saved object.
        unix = (PasswordTargetResource) cx.getQueryService().findObjectByIdClass(session, "TestUnix", EnumConstant.ObjectClass.PasswordTargetResource, null);
    }

    /** An activated credential that amadmin may check out, its password updated on checkin. */
    private static IUCMCredential credential(String id) throws Exception {
        ISession session = cx.getServerSession();
        PasswordSafe safe = (PasswordSafe) cx.getQueryService().findObjectByIdClass(session, "DefaultSafe", EnumConstant.ObjectClass.PasswordSafe, null);
        // Prepares the credential in DefaultSafe on the shared Unix target, using the given id as
        // the credential's id.
        IUCMCredential c = cx.getUCMService().prepareNewCredential(session, unix, safe, EnumConstant.ObjectClass.UCMCredential, id);
        c.toCredentialTO().setUserId(id);
        c.toCredentialTO().setPassword(new Password("Old-pass1"));
        c.toCredentialTO().setAutoPasswordUpdate(true);
        // Zero approval levels let amadmin check out without a request being approved; the
        // approver test raises this to 1 and saves again.
        c.toCredentialTO().setRequiredApprovalLevels(0);
        c.toCredentialTO().setStatus(EnumConstant.ObjectStatus.Activated.name());
        IPrincipal admin = (IPrincipal) cx.getQueryService().findObjectByIdClass(session, "amadmin", EnumConstant.ObjectClass.User, null);
        // amadmin gets the Requester role at level 0, which the checkout and list calls made with
        // the shared token rely on.
        c.assignRoleToPrincipal(com.galtenex.am.core.auth.Session.SERVER_SESSION, new UCMCredentialPrivilege(c, admin, IUCMConstant.Role.Requester, 0, System.currentTimeMillis()));
        UCMSaveParamCredentialTO save = new UCMSaveParamCredentialTO(false);
        // Without this flag the Requester assignment made above would not be part of the save.
        save.setSaveRoleAssignment(true);
        cx.getUCMService().updateCredential(session, c, save);
        // Returns the credential read back by id, not c, so callers work on what was stored.
        return cx.getUCMService().findCredentialById(session, id, null);
    }

    /** amadmin1 approves the credential at the given level. */
    private static void assignApprover(IUCMCredential c, int level) throws Exception {
        IPrincipal approver = (IPrincipal) cx.getQueryService().findObjectByIdClass(cx.getServerSession(), "amadmin1", EnumConstant.ObjectClass.User, null);
        // Only changes c in memory; a caller that needs the approver stored must save it with
        // updateCredential, as the approval test does.
        c.assignRoleToPrincipal(com.galtenex.am.core.auth.Session.SERVER_SESSION, new UCMCredentialPrivilege(c, approver, IUCMConstant.Role.Approver, level, System.currentTimeMillis()));
    }

    private static Object[] listCheckedOut(XmlRpcUCMService ucm) throws Exception {
        // Empty filter and template maps: callers only use the length of the result.
        return ucm.listCheckedOutCredentials(token, new HashMap<String, Object>(), new HashMap<String, Object>(), null);
    }

    @Test
    public void checkedOutCredentialIsListedUntilCheckin() throws Exception {
        credential("listed1");
        XmlRpcUCMService ucm = new XmlRpcUCMService();
        Map<String, Object> template = new HashMap<String, Object>();
        template.put("id", "");
        template.put("status", "");
        // Precondition: no credential is checked out yet, so the count after checkout is exactly
        // this test's credential.
        assertEquals(0, listCheckedOut(ucm).length);

        // The same "EXT-1" value is passed again to both checkin calls below.
        Map<?, ?> out = ucm.checkout(token, "", "listed1", "EXT-1", 1, template, null);
        assertEquals("CHECKED_OUT", out.get("status"));
        Object[] listed = ucm.listCheckedOutCredentials(token, new HashMap<String, Object>(), template, null);
        assertEquals(1, listed.length);
        assertEquals("listed1", ((Map<?, ?>) listed[0]).get("id"));

        // Checkin takes listed1 off the checked-out list, which the empty list on the next line
        // shows.
        ucm.checkin(token, "", "listed1", "EXT-1", template, null);
        assertEquals(0, listCheckedOut(ucm).length);
        // A second checkin of a credential no longer checked out must fail, with
        // CredCheckinException named in the message.
        try {
            ucm.checkin(token, "", "listed1", "EXT-1", template, null);
            fail("a credential that is not checked out is checked in");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("CredCheckinException"));
        }
    }

    @Test
    public void savingTheIndexAgainWithReplaceExistingKeepsOneEntryPerCredential() throws Exception {
        // The session restored from the token supplies amadmin's user UUID, under which both saves
        // and the lookup run.
        ISession admin = com.galtenex.am.core.auth.Session.restore(token);
        UCMCredentialSearchResultTO found = new UCMCredentialSearchResultTO();
        found.setId("indexed1");
        UCMRepositoryIndex index = new UCMRepositoryIndex(cx);
        // The first save opens the index with CREATE; the second appends the same entry with the
        // replace flag set to true.
        index.saveIndexUCMAvailableCredentialTO(admin, Collections.singletonList(found), admin.getUserUUID(), IndexWriterConfig.OpenMode.CREATE, false);
        index.saveIndexUCMAvailableCredentialTO(admin, Collections.singletonList(found), admin.getUserUUID(), IndexWriterConfig.OpenMode.APPEND, true);
        // Replacing keeps a single entry, so the lookup returns one id; a duplicated entry would
        // give a two-element list.
        assertEquals(Collections.singletonList("indexed1"), index.getIndexAvailableCredentialIDs(admin, "indexed1"));
    }

    @Test
    public void gatewayUtcDateTakesOffTheSummerTimeOffset() {
        // The default zone is saved and restored in finally, because setDefault changes it for the
        // whole JVM and the other tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        try {
            Date july = new Date(1751328000000L);
            // In Europe/London summer time, genUTCDate must return the instant one hour (3600000
            // ms) earlier.
            assertEquals(july.getTime() - 3600000L, UCMRepositoryHelper.genUTCDate(july).getTime());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void assigningAnotherRoleKeepsTheEarlierOnesOnce() throws Exception {
        // credential() already gave amadmin the Requester role, so adding the Approver role must
        // leave two assignments, with none repeated.
        IUCMCredential c = credential("roles1");
        assignApprover(c, 0);
        assertEquals(2, c.getRoleAssignments().size());
    }

    @Test
    public void passwordUpdateWritesTheRecoveryFileThenLogsInToTheTarget() throws Exception {
        IUCMCredential c = credential("rotated1");
        try {
            // The update has to log in to the target over SSH, and the closed port makes that fail
            // with a UCMException.
            cx.getUCMService().updatePasswordAndClearCheckOutEntries(cx.getServerSession(), c, null);
            fail("the target's port is closed");
        } catch (UCMException e) {
            // The message must report the SSH login failure and must not contain "ARIALUNI".
            assertFalse(e.getMessage(), e.getMessage().contains("ARIALUNI"));
            assertTrue(e.getMessage(), e.getMessage().contains("sshLogin failed"));
        }
        // The backup PDF, named after the credential id and placed under ucm/BackupFiles/<safe> in
        // the server home, exists although the login failed, so it is written before the target is
        // contacted.
        assertTrue(new File(StartedServer.home(), "ucm/BackupFiles/DefaultSafe/newPasswordPriorToUpdateTargetResource_rotated1.pdf").isFile());
    }

    @Test
    public void approverSeesTheRequestedCredentialWithoutItsPassword() throws Exception {
        IUCMCredential c = credential("approval1");
        ISession session = cx.getServerSession();
        // A level-1 approver and one required approval level are saved together, so a request now
        // waits for amadmin1.
        assignApprover(c, 1);
        c.toCredentialTO().setRequiredApprovalLevels(1);
        UCMSaveParamCredentialTO save = new UCMSaveParamCredentialTO(false);
        save.setSaveRoleAssignment(true);
        cx.getUCMService().updateCredential(session, c, save);

        XmlRpcUCMService ucm = new XmlRpcUCMService();
        Map<String, Object> template = new HashMap<String, Object>();
        template.put("uuid", "");
        template.put("id", "");
        Map<String, Object> request = new HashMap<String, Object>();
        // Picks approval1's map (uuid and id, per the template) from amadmin's available
        // credentials as the request's credential; if it is missing, the request has none.
        for (Object o : ucm.listAvailableCredentials(token, new HashMap<String, Object>(), template, null)) {
            if ("approval1".equals(((Map<?, ?>) o).get("id"))) {
                request.put("credential", o);
            }
        }
        request.put("title", "approval1");
        // The checkout duration is sent as a string, as XML-RPC clients send it.
        request.put("checkoutDuration", "2");
        assertTrue(ucm.submitRequestAction(token, request, "Request"));

        // amadmin1 logs in and must see exactly the one request submitted above.
        Object[] requests = ucm.getNewRequestsForApproval(StartedServer.login("amadmin1", "password"), "");
        assertEquals(1, requests.length);
        Map<?, ?> credential = (Map<?, ?>) ((Map<?, ?>) requests[0]).get("credential");
        assertEquals("approval1", credential.get("id"));
        // The approver sees the credential with an empty password.
        assertEquals("", credential.get("password"));
    }

    /** Runs the housekeeping function that archives UCM videos with the given policy. */
    private static void archiveVideos(final IHousekeepingPolicy policy, final boolean simulation) {
        // The runtime answers each call from the arguments and the shared context; getTaskObject
        // reads DefaultHousekeepingTask from the cache on every call.
        ArchiveUCMVideos archive = new ArchiveUCMVideos();
        archive.initialize(new IHousekeepingTaskRuntime() {
            public IHousekeepingPolicy getPolicy() {
                return policy;
            }
            public IHousekeepingTask getTaskObject() {
                return (IHousekeepingTask) cx.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.HousekeepingTask, "DefaultHousekeepingTask", null);
            }
            public boolean isSimulation() {
                return simulation;
            }
            public IServerContext getServerContext() {
                return cx;
            }
        }, null);
        // housekeep runs before returning, so callers check the file system right after it.
        archive.housekeep();
    }

    @Test
    public void videoArchivingInSimulationChangesNothing() throws Exception {
        ISession session = cx.getServerSession();
        // Both directories are temporary and are deleted in finally.
        File tmp = Files.createTempDirectory("ucm-tmp").toFile();
        File archived = Files.createTempDirectory("ucm-archive").toFile();
        File oldTmp = new File(tmp, "old.tmp");
        // old.tmp is aged ten days (10 × 86400000 ms), so the housekeeping run is expected to
        // treat it as old.
        assertTrue(oldTmp.createNewFile() && oldTmp.setLastModified(System.currentTimeMillis() - 10L * 86400000L));
        File video = new File(tmp, "recording.mp4");
        FileUtils.writeStringToFile(video, "a recorded gateway session", "UTF-8");
        UCMGwSessionTO gw = new UCMGwSessionTO();
        gw.setShortSessionId("video1");
        // The session ended 30 days ago, recording finished and conversion flagged, which is the
        // state the archiving step is expected to pick up.
        gw.setEndTime(new Date(System.currentTimeMillis() - 30L * 86400000L));
        gw.setHasFinishRecording(true);
        gw.setConverting(true);
        UCMRepositoryGateway gateway = new UCMRepositoryGateway(cx);
        gateway.saveGwSession(session, gw);
        // Attaches recording.mp4 to the gateway session with short id video1.
        gateway.updateVideoGwSession(session, "video1", video);
        // The default policy is edited and given the archive folder; it is not saved, only handed
        // to the runtime.
        IHousekeepingPolicy policy = (IHousekeepingPolicy) cx.getUpdateService().edit(session,
                cx.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.HousekeepingPolicy, "DefaultHousekeepingPolicy", null), null);
        ((HousekeepingPolicy) policy).setAttribute(IHousekeepingPolicy.ATTR_video_archiving_folder, archived.getPath());

        String tmpdir = System.getProperty("java.io.tmpdir");
        // java.io.tmpdir is pointed at tmp so housekeeping looks at old.tmp there; the old value
        // is restored in finally.
        System.setProperty("java.io.tmpdir", tmp.getPath());
        try {
            // In simulation old.tmp stays and the archive folder stays empty.
            archiveVideos(policy, true);
            assertTrue(oldTmp.exists());
            assertEquals(0, archived.list().length);
            // The real run deletes old.tmp and archives the video as video1.mp4, named by the
            // short session id.
            archiveVideos(policy, false);
            assertFalse(oldTmp.exists());
            assertTrue(new File(archived, "video1.mp4").isFile());
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
            FileUtils.deleteQuietly(tmp);
            FileUtils.deleteQuietly(archived);
        }
    }

    @Test
    public void custodianRequestsAreThoseOfTheCredentialsTheUsersGroupKeeps() throws Exception {
        ISession session = cx.getServerSession();
        XmlRpcUpdateService update = new XmlRpcUpdateService();
        // Creates the group custodians1 over XML-RPC and adds it to DefaultStore.
        update.addGroup(token, "DefaultStore", update.createGroup(token, "custodians1", "custodians1", new HashMap<String, String>()));
        IPrincipal group = (IPrincipal) cx.getQueryService().findObjectByIdClass(session, "custodians1", EnumConstant.ObjectClass.Group, null);
        IUCMCredential c = credential("custodian1");
        // The group, not amadmin, gets the Custodian role at level 0, and the save below stores it
        // with amadmin's Requester role.
        c.assignRoleToPrincipal(com.galtenex.am.core.auth.Session.SERVER_SESSION, new UCMCredentialPrivilege(c, group, IUCMConstant.Role.Custodian, 0, System.currentTimeMillis()));
        UCMSaveParamCredentialTO save = new UCMSaveParamCredentialTO(false);
        save.setSaveRoleAssignment(true);
        cx.getUCMService().updateCredential(session, c, save);
        XmlRpcUCMService ucm = new XmlRpcUCMService();
        Map<String, Object> request = new HashMap<String, Object>();
        // The request refers to the credential by uuid alone.
        request.put("credential", Collections.singletonMap("uuid", c.getUUID()));
        request.put("title", "custodian1");
        request.put("checkoutDuration", "2");
        assertTrue(ucm.submitRequestAction(token, request, "Request"));
        // Finds the new request by credential id, returning only its uuid.
        Object[] requests = ucm.getRequests(token, Collections.<String, Object>singletonMap("credentialId_eq", "custodian1"), Collections.singletonMap("uuid", ""));

        // The Hibernate session is opened for getCustodianUuid and closed in finally.
        HibernatePersistenceProvider.SessionWrapper sw = UCMRepositoryHelper.getSessionWrapper(cx, true, null, null);
        try {
            // amadmin only requests the credential; its group keeps it
            assertEquals(Collections.singletonList(((Map<?, ?>) requests[0]).get("uuid")), new UCMRepositoryRelation(cx).getCustodianUuid(sw.getSession(),
                    Collections.singletonList(group.getUUID()), null, com.galtenex.am.core.auth.Session.restore(token).getUserUUID()));
        } finally {
            UCMRepositoryHelper.closeSessionWrapper(sw);
        }
    }

    /** A reset procedure of a JDBC target that reports failure in its :res output. */
    public static void failedReset(String userId, String newPassword, int[] res) {
        // With PARAMETER STYLE JAVA, Derby passes an OUT parameter as a one-element array, so
        // res[0] sets R, and 0 is read as failure.
        res[0] = 0;
    }

    @Test
    public void jdbcResetReportsTheProceduresFailure() throws Exception {
        // The in-memory database is created on first connection and lives only in this JVM.
        String url = "jdbc:derby:memory:ucmReset;create=true";
        try (Connection c = DriverManager.getConnection(url, "app", "app"); Statement s = c.createStatement()) {
            // Binds SP_RESET_PASSWORD to failedReset by its fully qualified class name.
            s.execute("CREATE PROCEDURE SP_RESET_PASSWORD(IN U VARCHAR(64), IN P VARCHAR(64), OUT R INTEGER)"
                    + " PARAMETER STYLE JAVA LANGUAGE JAVA EXTERNAL NAME '" + UCMCheckoutTest.class.getName() + ".failedReset'");
        }
        // :userid, :newpwd and :res are bound to user1, New-pass1 and the OUT value; because the
        // procedure reports failure, dbResetPassword must return false.
        assertFalse(DatabaseUtil.dbResetPassword("org.apache.derby.jdbc.EmbeddedDriver", url, "SP_RESET_PASSWORD(:userid,:newpwd,:res)",
                "app", "app", "user1", "New-pass1", 30, null));
    }
}
