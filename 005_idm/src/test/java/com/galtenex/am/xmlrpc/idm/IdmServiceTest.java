/*
 * Runs the IDM client API end to end. It starts an Apache XML-RPC WebServer on loopback with
 * IdmServiceStandIn mapped under "IdmService" and builds the client through API.ProxyFactory
 * against that URL. The single test creates two users, then looks up hal by id without an OU. It
 * gives hal gus's first business role, saves him, and counts hal's roles in the full user list.
 * Finally it expects a lookup by an unknown UUID to fail with fault code 30001, and the server is
 * shut down in every case.
 */
package com.galtenex.am.xmlrpc.idm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;
import org.junit.Test;

import com.galtenex.am.xmlrpc.api.API;
import com.galtenex.idm.serverService.IdmServiceStandIn;

/**
 * The IDM client API's user calls, through 001_am's proxy over XML-RPC, against the handler the
 * server registers as IdmService (the IDM server's stand-in).
 */
public class IdmServiceTest {

    @Test
    public void usersAreCreatedSavedAndListedAndAnUnknownOneIsNotFound() throws Exception {
        // Port 0 lets the system choose a free port; server.getPort() then supplies the real port
        // for the client URL.
        WebServer server = new WebServer(0, InetAddress.getLoopbackAddress());
        PropertyHandlerMapping handlers = new PropertyHandlerMapping();
        handlers.addHandler("IdmService", IdmServiceStandIn.class);
        server.getXmlRpcServer().setHandlerMapping(handlers);
        server.start();
        try {
            IdmService idm = IdmServiceFactory.getIdmService(API.ProxyFactory.registerFactory("idm-test",
                new String[] {"http://localhost:" + server.getPort() + "/xmlrpc"}, 10).createProxy());
            // The same empty options map is passed to every call.
            Map o = new HashMap();
            IdmUserBean gus = idm.createIdmUser("s", IdentifierBean.newInstanceById("AM", "Lab", "gus"),
                IdentifierBean.newInstanceById("AM", "Lab", "Chemist"), o);
            idm.createIdmUser("s", IdentifierBean.newInstanceById("AM", "Lab", "hal"),
                IdentifierBean.newInstanceById("AM", "Lab", "Physicist"), o);

            // The OU is null here, yet hal is expected to be found by domain and id alone.
            IdmUserBean hal = idm.findIdmUser("s", IdentifierBean.newInstanceById("AM", null, "hal"), new IdmUserBean(), o);
            // This is hal's own role from createIdmUser plus gus's, so the count asserted below is
            // 2.
            hal.addBizRole(gus.getBizRoles()[0].getRoleUUID());
            idm.saveIdmUser("s", hal, o);

            int roles = 0;
            for (IdmUserBean u : idm.findIdmUsers("s", o)) {
                roles += "hal".equals(u.getUserId()) ? u.getBizRoles().length : 0;
            }
            assertEquals(2, roles);
            try {
                idm.findIdmUser("s", IdentifierBean.newInstanceByUUID("no-such-user"), new IdmUserBean(), o);
                fail();
            } catch (XmlRpcException e) {
                // 30001 is the fault code the test requires for a user that does not exist.
                assertEquals(30001, e.code);
            }
        } finally {
            // Shutting down in finally frees the port and server threads even when an assertion
            // fails.
            server.shutdown();
        }
    }
}
