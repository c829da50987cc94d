/*
 * Tests the client core's conversions and builders. A credential bean graph is turned into XML-RPC
 * types by ApiProxy, written out as real XML, parsed back and turned into beans again. An SSL
 * socket factory is built from a freshly generated PKCS12 keystore. The instruction lists of
 * CreateGroup, CreateUser, ModifyUser and ModifyGroup are checked for how repeated and cancelling
 * calls collapse. Tests share no state beyond the per-test temporary folder.
 */
package com.galtenex.am.xmlrpc.clientcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.apache.ws.commons.serialize.XMLWriterImpl;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientRequestImpl;
import org.apache.xmlrpc.parser.XmlRpcRequestParser;
import org.apache.xmlrpc.serializer.XmlRpcWriter;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ApiProxyTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards; the keystore test
     * writes its file here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Beans with nested beans and arrays go through the XML-RPC codec and read back the same. */
    @Test
    public void credentialSurvivesXmlRpcWire() throws Exception {
        UCMCredential cred = new UCMCredential();
        cred.setId("root@db1");
        cred.setCommandAccessControl(new String[] { "ls", "cat" });
        UCMTag tag = new UCMTag();
        tag.setId("t1");
        tag.setTags(new String[] { "prod" });
        cred.setTaggedBy(new UCMTag[] { tag });
        UCMPasswordSafe safe = new UCMPasswordSafe();
        safe.setName("vault");
        cred.setPasswordSafe(safe);
        UCMCredentialPrivilege priv = new UCMCredentialPrivilege();
        priv.setPrincipalId("alice");
        priv.setRole("owner");
        cred.setPrivileges(new UCMCredentialPrivilege[] { priv });

        // The whole argument list goes through the translation, so the credential nested inside
        // the inner array must be converted too; the test relies on an array input coming back as
        // an Object[].
        Object[] params = (Object[]) ApiProxy.translateToXmlRpcType(new Object[] { "token", new Object[] { cred } });

        XmlRpcClient client = new XmlRpcClient();
        XmlRpcClientConfigImpl cfg = new XmlRpcClientConfigImpl();
        StringWriter xml = new StringWriter();
        XMLWriterImpl out = new XMLWriterImpl();
        out.setWriter(xml);
        // Writes a complete methodCall document into the StringWriter, so the round trip crosses
        // actual XML text rather than passing objects in memory.
        new XmlRpcWriter(cfg, out, client.getTypeFactory()).write(new XmlRpcClientRequestImpl(cfg, "UCMService.save", params));
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Set before newSAXParser, because the factory's settings apply only to parsers created
        // after them.
        spf.setNamespaceAware(true);
        XMLReader reader = spf.newSAXParser().getXMLReader();
        XmlRpcRequestParser parser = new XmlRpcRequestParser(cfg, client.getTypeFactory());
        reader.setContentHandler(parser);
        reader.parse(new InputSource(new StringReader(xml.toString())));
        // Parameters come back in call order: index 0 is the token string, and index 1 is the
        // decoded array whose only element is the credential's struct.
        List<?> got = parser.getParams();

        assertEquals("token", got.get(0));
        // The struct is mapped back onto UCMCredential with null as the second argument, and
        // nested tags, safe and privileges must be rebuilt as their own types for the getters
        // below to work.
        UCMCredential back = (UCMCredential) ApiProxy.fromXmlRpcType(UCMCredential.class, null, ((Object[]) got.get(1))[0]);
        assertEquals("root@db1", back.getId());
        assertArrayEquals(new String[] { "ls", "cat" }, back.getCommandAccessControl());
        assertEquals("t1", back.getTaggedBy()[0].getId());
        assertArrayEquals(new String[] { "prod" }, back.getTaggedBy()[0].getTags());
        assertEquals("vault", back.getPasswordSafe().getName());
        assertEquals("alice", back.getPrivileges()[0].getPrincipalId());
        assertEquals("owner", back.getPrivileges()[0].getRole());
    }

    @Test
    public void sslFactoryLoadsAliasKeyAndRejectsUnknownAlias() throws Exception {
        // keytool is looked up under java.home, and Assume skips the test instead of failing it
        // when the tool is absent or not executable.
        File keytool = new File(System.getProperty("java.home"), "bin/keytool");
        Assume.assumeTrue("no keytool in this JDK", keytool.canExecute());
        String ks = new File(tmp.getRoot(), "client.p12").getPath();
        // Generates a one-day RSA 2048 key pair under alias "client" in a PKCS12 store; output is
        // merged and discarded so the process cannot stall on a full pipe.
        Process p = new ProcessBuilder(keytool.getPath(), "-genkeypair", "-alias", "client", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=client", "-validity", "1", "-storetype", "PKCS12",
                "-keystore", ks, "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A nonzero exit means no usable keystore, so the test stops here.
        assertEquals(0, p.waitFor());

        assertNotNull(new SSLSocketFactoryGenerator("client", ks, "changeit").getSSLSocketFactory());
        try {
            // The keystore holds no "other" alias, so a GeneralSecurityException is expected, and
            // its message must name the missing alias.
            new SSLSocketFactoryGenerator("other", ks, "changeit").getSSLSocketFactory();
            fail("unknown alias accepted");
        } catch (GeneralSecurityException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("other"));
        }
    }

    /** A role is assigned once however often it is asked for, and other roles stay; assigning cancels a pending unassignment. */
    @Test
    public void createGroupKeepsEachAdminRoleAndCancelsPendingUnassign() {
        // Trace: A twice and B give one A and one B entry, while unassigning C and then assigning
        // C cancel each other, leaving exactly two entries.
        CreateGroup g = new CreateGroup().assignAdminRole("A").assignAdminRole("A").assignAdminRole("B")
                .unassignAdminRole("C").assignAdminRole("C");
        assertEquals(List.of(Map.of("instructionName", "assignAdminRole", "roleId", "A"),
                Map.of("instructionName", "assignAdminRole", "roleId", "B")), g.toMap().get("listOfInstructions"));
    }

    /** Unassigning cancels a pending assignment, and a repeated unassignment stays. */
    @Test
    public void createGroupUnassignCancelsPendingAssignAndStaysWhenRepeated() {
        // Assigning and then unassigning A cancel out, and two unassignments of B leave a single B
        // entry.
        CreateGroup g = new CreateGroup().assignAdminRole("A").unassignAdminRole("A").unassignAdminRole("B")
                .unassignAdminRole("B");
        assertEquals(List.of(Map.of("instructionName", "unassignAdminRole", "roleId", "B")), g.toMap().get("listOfInstructions"));
    }

    /** Assigning or unassigning a second role, application or client keeps the first one's entry. */
    @Test
    public void assignmentsOfDifferentIdsStaySideBySide() {
        // Four distinct ids across two instruction kinds give four entries, since only the same id
        // and kind collapse.
        assertEquals(4, ((List<?>) new CreateGroup().assignUserSamlApplication("a").assignUserOAuthClient("c")
                .assignUserSamlApplication("b").assignUserOAuthClient("d").toMap().get("listOfInstructions")).size());
        assertEquals(2, ((List<?>) new CreateUser().assignAdminRole("A").assignAdminRole("B").toMap().get("listOfInstructions")).size());
        assertEquals(2, ((List<?>) new ModifyUser("DefaultStore", "RootSegment", "u").unassignAdminRole("A").unassignAdminRole("B").toMap().get("listOfInstructions")).size());
        assertEquals(2, ((List<?>) new ModifyGroup("DefaultStore", "RootSegment", "g").assignUserSamlApplication("a").assignUserSamlApplication("b").toMap().get("listOfInstructions")).size());
    }
}
