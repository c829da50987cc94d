/*
 * Sets up the shared RADIUS server object from the running server's settings and keeps its NAS
 * table in step with stored NAS clients. AMRadiusServer.go builds this configurator around a new
 * RADIUSServer and calls readConfig before it installs the access and proxy factories and starts
 * authentication. readConfig resolves the host realm, wires SNMP, the server info and both log
 * factories, subscribes NASEventListener to persistence events, starts debugging and then loads
 * every NAS client found. After readConfig returns, go reads maxSessions and allowEmpty from here
 * to set the packet limits and the empty-attribute policy, so both must be assigned inside
 * readConfig.
 */
package com.galtenex.am.server.radius;

import com.galtenex.am.core.IEventListener;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.event.EventCategoryTypePair;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.impl.NASClient;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.J2seServerContext;
import com.theorem.radserver3.NAS;
import com.theorem.radserver3.RADIUSServer;
import com.theorem.radserver3.RADIUSServerException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Timer;

import org.apache.log4j.Logger;

public class AMRadiusConfigurator {
    private static Logger logger = Logger.getLogger(AMRadiusConfigurator.class);

    // Files used by the server
    protected String debugLogFile;
    protected String serverLogFile;
    protected String authLogFile;
    protected int authLogLevel;
    protected String acctLogFile;
    protected String passwordFile;
    protected String accessClassName;
    protected String configFile;

    /** Inet address of the Syslog Daemon to log to (if the use is desired)    */
    protected InetAddress[] syslogd;

    /** Array of authentication packet attributes to log                        */
    protected int[] logAuthAttributes;
    /** Array of accounting packet attributes to log                            */
    protected int[] logAcctAttributes;

    protected boolean SNMPEnabled;
    protected String SNMPRead;
    protected String SNMPWrite;
    protected String SNMPTrap;

    protected InetAddress SNMPManager;
    protected int SNMPPort;

    /// Timer used to monitor the server
    protected Timer timer;
    /**
     * Read by AMRadiusServer.go as the maximum packet count, with half of it (at least 1) as the
     * minimum, so 50 gives limits of 50 and 25.
     */
    protected int maxSessions;
    /**
     * Passed by AMRadiusServer.go to allowEmptyAttributes once readConfig has returned.
     */
    protected boolean allowEmpty;
    protected String clientMsg1;
    protected String clientMsg2;

    /**
     * The same instance that AMRadiusServer later starts and stops, so every setting applied here
     * reaches the running server.
     */
    private RADIUSServer rs;

    public AMRadiusConfigurator(RADIUSServer rs) {
        this.rs = rs;
    }

    /**
     * Configures the RADIUS server from the server settings and registers the NAS clients
     */
    public void readConfig() throws RADIUSServerException, IOException {
        IServer server = J2seServerContext.getInstance().getCompleteServer();
        String ip = J2seServerContext.getInstance().getCompleteServer().getIpAddress();
        logger.info("RADIUS server ip is " + ip);

        int authPort = server.getRadiusAuthPort();
        // The accounting port is fixed here rather than taken from the server settings, unlike the
        // authentication port.
        int acctPort = 1813;
        // This local is copied to maxSessions, which the packet limits are built from.
        int maxSession = 50;
        maxSessions = maxSession;
        InetAddress hostAddr = InetAddress.getByName(ip);
        // The local realm is the name resolved from the configured IP; when the reverse lookup
        // fails, Java returns the textual IP instead.
        String localRealm = hostAddr.getHostName();
        logger.info("Host realm set to " + localRealm);
        rs.startSNMP();
        rs.setServerInfo(hostAddr, localRealm, authPort, acctPort);
        logger.info("RADIUS server tries to listen to port " + authPort);
        rs.setServerLogImplFactory(new MakeServerLog(this));
        rs.setDebugLogImplFactory(new MakeDebugLog(this));

        //Register event listener for all persistent events on NAS Client object 
        logger.info("Register event listener for all NAS client changes...");
        IEventListener eventListener = new NASEventListener();
        // The subscription covers every persistence event type, so NASEventListener must filter by
        // target class itself.
        J2seServerContext.getInstance().getEventService().addEventListener(
                new EventCategoryTypePair[] { EventCategoryTypePair.valueOf(
                        EnumConstant.EventCategoryTO.Persistence,
                        EnumConstant.EventTypeTO.All) }, eventListener);

        rs.startDebug();
        // Loads the initial NAS table once the listener is in place, so later client edits replace
        // this list through the listener.
        registerNAS();

        authLogLevel = 0;

        allowEmpty = true;
    }

    /**
     * Queries the repository with null criteria and, before converting each result to a NAS entry,
     * reloads it as a complete object through the query service; a failed address lookup or server
     * error stops the loop and propagates out of readConfig.
     */
    private void registerNAS() throws UnknownHostException, RADIUSServerException {
        ISession session = J2seServerContext.getInstance().getServerSession();
        Collection<NASClient> clients = RealmRepository.getInstance()
                .findNASClientsByCriteria(session, null);
        logger.info("Registering NAS clients:");
        for (NASClient client : clients) {
            NASClient completeClient = (NASClient) J2seServerContext.getInstance()
                    .getQueryService().getCompleteObject(session, client, null, null);
            NAS nas = completeClient.toNAS();
            rs.addNAS(nas);
            logger.info("NAS with ip " + nas.NAS_Address + " added");
        }
    }

    public void log(String msg) {
        logger.debug(msg);
    }

    public void close() {
    }
    
    /**
     * Rebuilds the server's whole NAS table whenever a stored NAS client is persisted, instead of
     * applying the single change.
     */
    class NASEventListener implements IEventListener {
        @Override
        public void eventReported(IEvent event) {
            // Both checks are needed because the subscription delivers persistence events for
            // every object class.
            if (EnumConstant.EventCategoryTO.Persistence.equals(event.getCategory())
                    && EnumConstant.ObjectClass.NASClient.equals(event.getTargetClass())) {
                try {
                    logger.info("Event reported for NAS client. Replacing list of NAS Clients ...");
                    ISession session = J2seServerContext.getInstance().getServerSession();
                    // Unlike registerNAS, this path converts the query results directly, without
                    // first reloading complete objects.
                    rs.replaceNASList(NASClient.toNASArray(RealmRepository.getInstance()
                            .findNASClientsByCriteria(session, null)));
                } catch (Exception e) {
                    // The error is logged and not rethrown, so it never reaches the event service
                    // that reported the event.
                    logger.error(e);
                }
            }
        }
    }
}
