package com.galtenex.am.server;

import com.galtenex.am.core.SystemProperties;

import java.util.HashMap;

/**
 * J2SE Server Context.
 */
public class J2seServerContext extends BaseServerContext {

    /**
     * Eager singleton, created when the class loads. getInstance() casts it back to this type.
     */
    static final BaseServerContext server = new J2seServerContext();

    private J2seServerContext() { // cannot be instantiated
    }

    /**
     * Get the singleton instance.
     * 
     * @return J2seServerContext
     */
    public static J2seServerContext getInstance() {
        return (J2seServerContext) server;
    }

    /**
     * Use to start Embeddable Server.
     * 
     * @param args main arguments.
     * @throws Exception Failed loading the embedable server.
     */
    public static final void main(String[] args) throws Exception {
        // show version request
        SystemProperties.getBuildVersion();
        // "-version" returns right after the build version lookup, without starting anything.
        if (args.length >= 1 && (args[0].equals("-version"))) {
            return;
        }

        try {
            ServletUtil.setServerContext(server);

            server.start(new HashMap<>());

        } catch (Throwable t) {
            t.printStackTrace(System.err);
            System.err.println("Failed to start server: " + t.getMessage());
            // A start failure ends the whole JVM, including any container that started it through
            // EmbeddableServerContextFilter.start().
            System.exit(1);
        }

        // Shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread() {
            // Registered only after a successful start. Each successful call of main adds another
            // hook.
            @Override
            public void run() {
                server.stop();
            }
        });
    }
}
