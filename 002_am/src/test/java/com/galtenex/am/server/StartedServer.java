package com.galtenex.am.server;

import com.galtenex.am.server.xmlrpc.XmlRpcAuthnService;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * The server context the tests run against: started once for the whole test run on a fresh
 * embedded Derby database in an empty home directory, as J2seServerContext.main does on a first
 * start, and stopped when the test JVM ends.
 */
public final class StartedServer {

    private static J2seServerContext server;
    private static File home;

    private StartedServer() {
    }

    /**
     * Synchronized, so concurrent first callers start the server only once.
     */
    public static synchronized J2seServerContext context() throws Exception {
        if (server == null) {
            // The home directory is read once, when SystemProperties is loaded (the pom sets it
            // for the tests); without it a new temporary directory is used.
            String dir = System.getProperty("ACMATRIX_HOME");
            if (dir == null) {
                dir = Files.createTempDirectory("am-home").toString();
                System.setProperty("ACMATRIX_HOME", dir);
            }
            home = new File(dir);
            // Whatever the home directory holds is deleted, even when ACMATRIX_HOME was set from
            // outside.
            FileUtils.deleteDirectory(home);
            home.mkdirs();
            // first start on an empty database: Hibernate creates the schema
            System.setProperty("am.domain.store.hibernate.hbm2ddl.auto", "create");

            J2seServerContext context = J2seServerContext.getInstance();
            // The context is registered with ServletUtil before it starts.
            ServletUtil.setServerContext(context);
            context.start(new HashMap<String, String>());
            // Assigned only after start returns; a failed start leaves it null, and the next call
            // deletes home and tries again.
            server = context;
            Runtime.getRuntime().addShutdownHook(new Thread(context::stop));
        }
        return server;
    }

    /** The session token of a password login over the XML-RPC authentication service. */
    public static String login(String userId, String password) throws Exception {
        Map<?, ?> result = new XmlRpcAuthnService().login(null, userId, password, new HashMap<String, String>());
        // A result without a session map ends in a NullPointerException here.
        return (String) ((Map<?, ?>) result.get("session")).get("sessionToken");
    }

    public static File home() {
        // Null until context has been called.
        return home;
    }
}
