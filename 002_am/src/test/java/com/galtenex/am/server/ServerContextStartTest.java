package com.galtenex.am.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galtenex.am.core.IDomain;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.IUser;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the server context on a fresh embedded Derby database in an empty home directory, as
 * J2seServerContext.main does on a first start, and checks what InitData creates.
 */
public class ServerContextStartTest {

    private static J2seServerContext server;
    private static File home;

    @BeforeClass
    public static void startOnFreshDatabase() throws Exception {
        // The home directory is read once, when SystemProperties is loaded (the pom sets it for
        // the tests); without it a new temporary directory is used.
        String dir = System.getProperty("ACMATRIX_HOME");
        if (dir == null) {
            dir = Files.createTempDirectory("am-home").toString();
            System.setProperty("ACMATRIX_HOME", dir);
        }
        home = new File(dir);
        FileUtils.deleteDirectory(home);
        assertTrue(home.mkdirs());
        // first start on an empty database: Hibernate creates the schema
        System.setProperty("am.domain.store.hibernate.hbm2ddl.auto", "create");

        server = J2seServerContext.getInstance();
        ServletUtil.setServerContext(server);
        server.start(new HashMap<String, String>());
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startsWithTheInitialData() {
        assertTrue(server.isServerStarted());
        assertTrue(new File(home, "db").isDirectory());

        IDomain domain = server.getDomain();
        assertNotNull(domain);

        IServer s = server.getCompleteServer();
        assertNotNull(s);
        assertEquals(server.getServerId(), s.getId());

        IUser admin = server.getQueryService().findUserById(server.getServerSession(), "amadmin", null);
        assertNotNull("InitData's initial administrator", admin);
        assertEquals("amadmin", admin.getId());
    }
}
