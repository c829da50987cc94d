/*
 * Checks that the audit service returns only the caller's own audit records. It also checks that
 * two logins show up as Authentication records once the event workers have written them, and that
 * a single record can be fetched in full or fails with code 30001 when its id is unknown.
 */
package com.galtenex.am.server.xmlrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtenex.am.server.StartedServer;

import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The caller's audit records through the XML-RPC AuditService the clients' AuditSvc calls.
 */
public class XmlRpcAuditServiceTest {

    private static String session;

    /**
     * Two logins give at least two Login audit events for the polling below; only the second
     * session is kept for the calls.
     */
    @BeforeClass
    public static void loginTwice() throws Exception {
        StartedServer.context();
        StartedServer.login("amadmin", "password");
        session = StartedServer.login("amadmin", "password");
    }

    @Test
    public void callerReadsOwnRecordsAndOneInFull() throws Exception {
        XmlRpcAuditService service = new XmlRpcAuditService();
        // An empty filter map returns every record the session can see, and each one must belong
        // to amadmin.
        for (Object record : service.queryAudits(session, new HashMap<String, Object>(), new HashMap<String, String>())) {
            assertEquals("amadmin", ((Map<?, ?>) record).get("actorId"));
        }
        Map<String, Object> q = new HashMap<String, Object>();
        q.put("eventType_contains", new Object[] { "Login" });
        Object[] records = {};
        // Polls up to 100 times, 100 ms apart (about 10 seconds), until at least two matching
        // records exist.
        for (int i = 0; i < 100 && records.length < 2; i++) {
            // the event workers write the audit records
            Thread.sleep(100);
            records = service.queryAudits(session, q, new HashMap<String, String>());
        }
        assertTrue(records.length >= 2);
        Map<?, ?> newest = (Map<?, ?>) records[0];
        assertEquals("Authentication", newest.get("eventCategory"));

        Map<String, Object> full = service.getAuditRecord(session, newest.get("serverId").toString(), newest.get("id").toString(),
                new HashMap<String, String>());
        assertEquals(newest.get("signature"), full.get("signature"));
        assertNotNull(full.get("attributes"));

        try {
            service.getAuditRecord(session, newest.get("serverId").toString(), "999999", new HashMap<String, String>());
            fail("no such audit record");
        } catch (XmlRpcException e) {
            assertEquals(30001, e.code);
        }
    }
}
