/*
 * Calls the session-related XML-RPC service classes directly, with the arguments XmlRpcServlet
 * would pass. One test builds an application with a reader role through GeneralizedUpdateService
 * instructions and grants it to a user. It then checks that the dynamic-cookie services issue a
 * renewed token on every authorisation. The other tests check short session ids, the session key
 * and ending sessions by user UUID, each of which is refused without a valid session.
 */
package com.galtenex.am.server.xmlrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.server.StartedServer;
import com.galtenex.am.server.service.AuthenticationService;
import com.galtenex.am.server.service.GeneralizedUpdateService;

import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The secure (dynamic session cookie) services and the short session id, called as XmlRpcServlet
 * calls its handlers.
 */
public class SessionServicesTest {

    @BeforeClass
    public static void start() throws Exception {
        // Called only for its side effect before any test runs.
        StartedServer.context();
    }

    /** An instruction as UpdateService.execute receives it: its name and parameters in one map. */
    private static Map<String, Object> map(Object... nameValues) {
        Map<String, Object> m = new HashMap<String, Object>();
        // Reads the arguments as name, value pairs, so ("instructionName", "setName", "value",
        // "x") gives two entries; an odd count throws ArrayIndexOutOfBoundsException, and a
        // repeated name keeps the later value.
        for (int i = 0; i < nameValues.length; i += 2) {
            m.put((String) nameValues[i], nameValues[i + 1]);
        }
        return m;
    }

    /**
     * Wraps the same pair list in an InstructionBean through init, the form execute takes at the
     * top level; nested instructions stay plain maps.
     */
    private static InstructionBean instruction(Object... nameValues) {
        InstructionBean b = new InstructionBean();
        b.init(map(nameValues));
        return b;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void secureLoginHandsOutCookiesThatAuthorize() throws Exception {
        String admin = new AuthenticationService().loginEx2(null, "amadmin", "password", null, new HashMap<String, String>(), null)
                .getSession().getSessionToken();
        GeneralizedUpdateService update = new GeneralizedUpdateService();
        // Creates an enabled web application with one resource, method and role, and a permission
        // granting GET on /orders to reader; the permission names the resource, method and role
        // added before it in the list.
        update.execute(admin, instruction("instructionName", "CreateApplication", "id", "SessionServicesTestApp", "type", "WebApp",
                "listOfInstructions", new Object[] {
                    map("instructionName", "setName", "value", "SessionServicesTestApp"),
                    map("instructionName", "setStatusEnabled"),
                    map("instructionName", "addResource", "id", "/orders"),
                    map("instructionName", "addMethod", "id", "GET"),
                    map("instructionName", "addRole", "id", "reader"),
                    map("instructionName", "addPermission", "resource", "/orders", "method", "GET", "roles", new Object[] { "reader" }) }), null);
        // Assigns that application's reader role to the user who logs in below, with an empty
        // storeId.
        update.execute(admin, instruction("instructionName", "ModifyUser", "userId", "amadmin1", "storeId", "", "listOfInstructions",
                new Object[] { map("instructionName", "assignUserApplication", "appId", "SessionServicesTestApp", "role", "reader") }), null);

        DynSesXmlRpcAuthnService authn = new DynSesXmlRpcAuthnService();
        // The dynamic-session login returns its token inside the session map, and verifySession
        // must accept it before any authorisation.
        Map<String, Object> rs = authn.loginEx("", "amadmin1", "password", null, new HashMap<String, String>(), null);
        String cookie = (String) ((Map<String, Object>) rs.get("session")).get("sessionToken");
        assertTrue(authn.verifySession(cookie, new HashMap<String, String>()));

        // each answer hands on a renewed cookie; the usage counter refuses a cookie more than 5 uses behind
        DynSesXmlRpcAuthzService authz = new DynSesXmlRpcAuthzService();
        // Eight rounds go past the five-use window, so the loop passes only if each renewed token
        // is used next; every answer must allow the call and carry a token different from the one
        // sent.
        for (int i = 0; i < 8; i++) {
            Map<String, Object> z = authz.authorizeForApplication(cookie, "SessionServicesTestApp", "/orders", "GET", new HashMap<String, String>());
            assertEquals(Boolean.TRUE, z.get("allowed"));
            assertNotEquals(cookie, z.get("refreshedSessionToken"));
            cookie = (String) z.get("refreshedSessionToken");
        }
        // Logout takes the last renewed token.
        assertTrue(authn.logout(cookie, new HashMap<String, String>()));

        try {
            authn.loginEx("", "amadmin1", "wrong", null, new HashMap<String, String>(), null);
            fail("a wrong password logs in");
        } catch (XmlRpcException e) {
            // A wrong password must fail with XML-RPC fault code 10020 instead of answering.
            assertEquals(10020, e.code);
        }
    }

    @Test
    public void shortSessionIdVerifiesUntilLogout() throws Exception {
        Map<String, String> mapShort = new HashMap<String, String>();
        // With mapShortSessionId set to true, the login also maps a short id, read back as the
        // IId; the test requires it to be at most 32 characters.
        mapShort.put("mapShortSessionId", "true");
        String iid = new AuthenticationService().loginEx2(null, "amadmin", "password", null, mapShort, null).getSession().getIId();
        assertTrue(iid.length() < 33);

        XmlRpcAuthnService authn = new XmlRpcAuthnService();
        assertTrue(authn.verifySession(iid, new HashMap<String, String>()));
        // The short id works where a session token is expected, here in a query whose answer
        // includes am.cachedSession.
        assertTrue(new XmlRpcQueryService().getSystemInfo(iid, new HashMap<String, String>()).containsKey("am.cachedSession"));
        assertFalse("a bogus short token", authn.verifySession("abc123", new HashMap<String, String>()));

        // Logout is given the same flag, and afterwards the short id no longer verifies.
        assertTrue(authn.logout(iid, mapShort));
        assertFalse(authn.verifySession(iid, new HashMap<String, String>()));
    }

    @Test
    public void sessionKeyIsGivenOnlyToAValidSession() throws Exception {
        String admin = new AuthenticationService().loginEx2(null, "amadmin", "password", null, new HashMap<String, String>(), null)
                .getSession().getSessionToken();
        XmlRpcAuthnService authn = new XmlRpcAuthnService();
        // With a valid token the answer carries the key; an empty token must throw
        // SecurityException, and the empty catch is the expected path.
        assertTrue(authn.getSecurityInfo(admin, map("what", "SessionKey")).containsKey("key"));
        try {
            authn.getSecurityInfo("", map("what", "SessionKey"));
            fail("the session key is given without a session");
        } catch (SecurityException e) {
        }
    }

    @Test
    public void sessionsByUserUUIDAreEndedOnlyWithAValidSession() throws Exception {
        XmlRpcAuthnService authn = new XmlRpcAuthnService();
        String admin = StartedServer.login("amadmin", "password");
        // A second user logs in only so its userUUID can be read from the session map.
        Map<?, ?> user = (Map<?, ?>) authn.login(null, "backupadmin", "password", new HashMap<String, String>()).get("session");
        String uuid = (String) user.get("userUUID");
        // With the admin token, ending that user's sessions answers true; with an empty token the
        // call must throw XmlRpcException instead.
        assertTrue(authn.invalidateSessionByUserUUID(admin, uuid, new HashMap<String, String>()));
        try {
            authn.invalidateSessionByUserUUID("", uuid, new HashMap<String, String>());
            fail("persistent sessions are ended without a session");
        } catch (XmlRpcException e) {
        }
    }
}
