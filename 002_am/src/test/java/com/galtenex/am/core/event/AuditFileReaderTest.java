package com.galtenex.am.core.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galtenex.am.dto.bean.EnumConstant.EventCategoryTO;
import com.galtenex.am.server.StartedServer;
import com.galtenex.am.server.xmlrpc.XmlRpcQueryService;
import com.galtenex.am.server.xmlrpc.XmlRpcUpdateService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * A login the audit policy redirects to file lands in the home's logs/audit.csv, where
 * AuditFileReader reads it back and verifies its signature.
 */
public class AuditFileReaderTest {

    @Test
    public void loginIsInTheAuditFileAndATamperedLineFailsVerification() throws Exception {
        StartedServer.context();
        String admin = StartedServer.login("amadmin", "password");
        // The attributes map is replaced as a whole, so the saved policy carries only these two
        // attributes.
        Map<String, Object> policy = new XmlRpcQueryService().findCompletePolicyById(admin, "DefaultAuditPolicy", "AuditPolicy");
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("auditFilterAll", Boolean.TRUE);
        attributes.put("auditRedirectTarget", "File_and_DB");
        policy.put("attributes", attributes);
        new XmlRpcUpdateService().saveModifiedPolicy(admin, policy);
        // This second login comes after the policy change, so its record is the one written to the
        // file.
        StartedServer.login("amadmin", "password");

        // the event workers write the audit records
        File file = new File(StartedServer.home(), "logs/audit.csv");
        String line = null;
        // Polls up to 100 × 100 ms = 10 s. The inner loop keeps the last matching line, the newest
        // login. readAllLines throws if the file does not exist yet.
        for (int i = 0; i < 100 && line == null; i++) {
            Thread.sleep(100);
            for (String l : Files.readAllLines(file.toPath())) {
                line = l.contains(",Authentication,Login,") ? l : line;
            }
        }
        File record = new File(StartedServer.home(), "login.csv");
        // If no login line turned up in time, line is still null and this call fails the test.
        Files.write(record.toPath(), line.getBytes("UTF-8"));
        Audit audit = read(record).get(0);
        assertEquals("amadmin", audit.getActorId());
        assertEquals(EventCategoryTO.Authentication, audit.getCategory());
        assertTrue(audit.verify());

        // Only the actor field changes, and that alone must make the signature check fail.
        Files.write(record.toPath(), line.replace(",amadmin,", ",alice,").getBytes("UTF-8"));
        assertFalse(read(record).get(0).verify());
    }

    private static List<Audit> read(File file) {
        AuditFileReader reader = new AuditFileReader(file.getPath(), AuditFileReader.DEFAULT_HEADER);
        List<Audit> audits = new ArrayList<Audit>();
        for (Audit a = (Audit) reader.readNext(); a != null; a = (Audit) reader.readNext()) {
            audits.add(a);
        }
        reader.close();
        return audits;
    }
}
