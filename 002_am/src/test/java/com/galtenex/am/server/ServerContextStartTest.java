/*
 * Checks the shared server context after its start: the context reports itself started, the home
 * directory holds a db directory, the domain and the complete server exist, the complete server's
 * id matches the context's server id, and the amadmin user can be found through the query service.
 */
package com.galtenex.am.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galtenex.am.core.IDomain;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.IUser;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Checks what InitData creates on the first start of the server context.
 */
public class ServerContextStartTest {

    private static J2seServerContext server;

    @BeforeClass
    public static void startOnFreshDatabase() throws Exception {
        server = StartedServer.context();
    }

    @Test
    public void startsWithTheInitialData() {
        assertTrue(server.isServerStarted());
        // The embedded database sits in db under the home directory that StartedServer emptied and
        // set up.
        assertTrue(new File(StartedServer.home(), "db").isDirectory());

        IDomain domain = server.getDomain();
        assertNotNull(domain);

        IServer s = server.getCompleteServer();
        assertNotNull(s);
        assertEquals(server.getServerId(), s.getId());

        // The lookup runs with the server session and null as its last argument; a missing user
        // would come back as null.
        IUser admin = server.getQueryService().findUserById(server.getServerSession(), "amadmin", null);
        assertNotNull("InitData's initial administrator", admin);
        assertEquals("amadmin", admin.getId());
    }
}
