package com.galtenex.am.server.radius;

import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.impl.NASClient;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.theorem.radserver3.LogImpl;
import com.theorem.radserver3.NAS;
import com.theorem.radserver3.NASCallBack;
import com.theorem.radserver3.NASCallBackFactory;
import com.theorem.radserver3.NASInfo;
import com.theorem.radserver3.RADIUSServer;
import com.theorem.radserver3.RADIUSServerException;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A singleton wrapper around the radius server. This class provides start and stop methods
 * representing radius server start and stop respectively.
 * 
 * @see NASCallBack
 */

public class AMRadiusServer implements NASCallBackFactory {
    /**
     * The logger is named after BaseServerContext, so output from this class appears under that
     * category.
     */
    static Logger logger = Logger.getLogger(BaseServerContext.class);

    public static final String Version = "3.0";

    /**
     * Radius server
     */
    private RADIUSServer rs;

    /**
     * Singleton instance
     */
    private static AMRadiusServer singleton = new AMRadiusServer();

    private boolean isStarted = false;

    private LogImpl svrLog;
    private LogImpl debugLog;

    /**
     * Private constructor
     */
    private AMRadiusServer() {
    }

    /**
     * Get singleton instance
     *
     * @return AMRadiusServer
     */
    public static AMRadiusServer getInstance() {
        return singleton;
    }

    public boolean isStarted() {
        return isStarted;
    }

    public void start() throws RADIUSServerException, IOException {
        go(false);
    }

    /**
     * The order matters: configuration, which also registers NAS clients, must finish before the
     * authentication server starts, and the factories must be set before it starts.
     */
    private void go(boolean waitServer) throws RADIUSServerException, IOException {
        AMRadiusConfigurator conf = null;
        logger.info("Radius Server is starting ...");
        rs = new RADIUSServer();
        rs.setMultihome(true);
        conf = new AMRadiusConfigurator(rs);
        conf.readConfig();
        MakeAccess macc = new MakeAccess(conf);
        rs.setAccessImplFactory(macc);
        rs.setProxyImplFactory(new MakeProxy(conf));
        // With fast NAS the table loaded at launch is used; changes reach it through
        // replaceNASList from the event listener.
        rs.setFastNAS(true); // maintain NAS table loaded at launch TIME
        rs.setNASCallBackFactory(this); // generate NASCallBacks on creation
        rs.startAuthenticationServer();
        rs.setMaximumPackets(conf.maxSessions);
        // Half the maximum packet count, floored at 1; for example 50 gives 25 and 1 gives 1
        // instead of 0.
        int minSessions = conf.maxSessions / 2;
        if (minSessions == 0)
            minSessions = 1;
        rs.setMinimumPackets(minSessions);
        // Duplicate authentication packets are tracked for 15 and state for 30, in the library's
        // time units.
        rs.setAuthDuplicateTTL(15);
        rs.setStateTTL(30);
        rs.allowEmptyAttributes(conf.allowEmpty);
        logger.info("Radius Server started");
        isStarted = true;
    }

    public void stop() throws RADIUSServerException {
        logger.info("Stopping AM Radius Server");
        // Duplicate checking is turned off before the servers stop; stop assumes start ran, since
        // rs is only set there.
        rs.disableAcctDuplicateChecking();
        rs.stopServer();
        rs.stopAuthenticationServer();
        isStarted = false;
    }

    /**
     * Public inner class that provides server callbacks including ones for NAS and user identification
     *
     * @see NASCallBack
     */
    public class Callback extends NASCallBack {
        /**
         * Associates the server and debug loggers with the implementation
         *
         * @param svrLog
         *            the server log instance
         * @param dbgLog
         *            the debugging log instance
         */
        public void logs(LogImpl svrLog, LogImpl dbgLog) {
            // The server and debug logs are stored on the outer instance, shared by the single
            // callback.
            AMRadiusServer.this.svrLog = svrLog;
            AMRadiusServer.this.debugLog = dbgLog;
        }

        /**
         * Dynamically handles an unknown NAS that communicates with the server
         *
         * @param info
         * @return
         * @see NASCallBack
         */
        public NAS unknownNAS(NASInfo info) {
            String ipAddress = info.getSourceAddress().getHostAddress();
            NASClient c = RealmRepository.getInstance().findNASClientByIpAddress(
                            J2seServerContext.getInstance().getServerSession(), ipAddress, 1);

            if (c != null) {
                String msg = "NASCallBack.unknownNAS resolve NASClient: " + ipAddress + " to client "
                        + c.getId();
                // debugLog is set only through logs(); if the server calls unknownNAS before that,
                // this write fails.
                debugLog.write(msg);
                logger.debug(msg);
                // The matched client is converted using the packet's actual source address.
                return c.toNAS(info.getSourceAddress());
            }

            String msg = "NASCallBack.unknownNAS unable to resolve NASClient: " + ipAddress;
            debugLog.write(msg);
            logger.info(msg);
            return null;
        }
    }

    /**
     * One callback instance is returned for every request, so all NAS callbacks share its state.
     */
    private Callback callback = new Callback();

    /**
     * Creates NASCallBacks
     *
     * @return NASCallBack
     */
    public NASCallBack createNASCallBack() {
        return callback;
    }
}
