/*
 * Runs the sample migration against a server started by StartedServer. The group module runs
 * before the user module, and both are initialised with the same server context, service factory
 * and loaded configuration. The first test then checks alice's email and group membership, and
 * that both users log in with their old passwords. The second test feeds a hand-written directory
 * file whose group id contains a quote and expects the group module's migrate to throw
 * MigrationException instead of returning.
 */
package com.galtenex.am.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtenex.accessmatrix.serviceapi.ServiceFactory;
import com.galtenex.accessmatrix.serviceapi.ServiceProperties;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.auth.UserCredential;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.StartedServer;
import com.galtenex.am.server.service.AuthenticationService;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The sample migration (src/main/migration): the old server's stand-in directory is filled from its
 * data file, then the group and user modules move the group and the two principals into the
 * started server, where the users log in with their old passwords.
 */
public class Am4ToAm5MigrationTest {

    @Test
    public void migratedUsersLogInWithTheirOldPasswords() throws Exception {
        J2seServerContext server = StartedServer.context();
        // The paths are relative, so these tests must run from the directory that holds 002_am.
        MigrationConfig conf = MigrationConfigurator.load("002_am/src/main/migration/ammigration.xml");
        ServiceProperties sp = new ServiceProperties();
        sp.setProperty("DIRECTORY_FILE", "002_am/src/main/migration/am4-directory.csv");
        // The factory is built from these properties, so DIRECTORY_FILE decides which data file
        // the modules read.
        ServiceFactory sf = ServiceFactory.getInstance(sp);

        // Groups go first; the membership check below expects Staff to exist when alice is
        // migrated.
        GroupModule groups = new GroupModule();
        groups.init(server, sf, conf);
        groups.migrate(new HashMap<String, String>());
        UserModule users = new UserModule();
        users.init(server, sf, conf);
        users.migrate(new HashMap<String, String>());

        IUser alice = server.getQueryService().findUserById(server.getServerSession(), "alice", null);
        // The found user is swapped for its complete object before any attribute is read from it.
        alice = (IUser) server.getQueryService().getCompleteObject(server.getServerSession(), alice, null, null);
        assertEquals("alice@example.test", alice.getAttributeStringValue("email"));
        IGroup[] groupsOfAlice = server.getQueryService().getGroups(server.getServerSession(), alice, null);
        assertEquals(1, groupsOfAlice.length);
        assertEquals("Staff", groupsOfAlice[0].getId());

        // Both users must log in with their current old passwords.
        assertTrue(login("alice", "Alice-Old-1"));
        assertTrue(login("bob", "Bob-Old-2"));
        // An earlier password is refused by throwing, so returning normally means the test failed.
        try {
            login("alice", "Alice-Older-0");
            fail("a password before the current one");
        } catch (AuthenticationException e) {
            // refused
        }
    }

    @Test
    public void aGroupThatCannotBeQueriedFailsTheMigration() throws Exception {
        // The file is deleted when the JVM exits.
        File data = File.createTempFile("am4-directory", ".csv");
        data.deleteOnExit();
        // Each section is a bracketed name, a header line and one row; the group id G'00002 holds
        // a single quote.
        Files.write(data.toPath(), ("[segments]\nseg_id,seg_uid\nS000000001,HQ\n[groups]\ngrp_id,grp_name\n"
                + "G'00002,Night shift\n[logins]\npam,seg_uid,prn_login_id,password\n40151,HQ,am4admin,Am4-Admin-1\n")
                .getBytes("UTF-8"));
        ServiceProperties sp = new ServiceProperties();
        sp.setProperty("DIRECTORY", "quoted-group-id");
        sp.setProperty("DIRECTORY_FILE", data.getPath());
        GroupModule groups = new GroupModule();
        groups.init(StartedServer.context(), ServiceFactory.getInstance(sp),
                MigrationConfigurator.load("002_am/src/main/migration/ammigration.xml"));
        try {
            groups.migrate(new HashMap<String, String>());
            fail("the group's query failed, yet the migration ended normally");
        } catch (MigrationException e) {
            // reported
        }
    }

    /**
     * A refused login comes out of this helper as an AuthenticationException, not as false; the
     * first test relies on that.
     */
    private static boolean login(String userId, String password) throws AuthenticationException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("realmId", "40151");
        return new AuthenticationService().login(null, userId, new UserCredential(new Password(password)), params)
                .getSession().isAuthenticated();
    }
}
